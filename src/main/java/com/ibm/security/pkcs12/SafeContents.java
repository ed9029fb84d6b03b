/*
 * Holds the list of SafeBag entries of a PKCS#12 SafeContents and converts it to and from its DER
 * form, which is a SEQUENCE holding each bag's encoding in turn. The byte-array constructors parse
 * through decode, which builds one SafeBag per element with the inherited provider. The array
 * constructors store the given array as it is. clone, equals and addBags all go through encode, so
 * two instances are equal exactly when their encodings match, and addBags changes a re-parsed copy
 * rather than this object. protect encodes the bags and wraps them in a ContentInfo, either plain
 * or encrypted.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.EncryptedContentInfo;
import com.ibm.security.pkcs7.EncryptedData;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents the ASN.1 SafeContents of a PKCS#12 file. It holds SafeBag instances.
 */
public final class SafeContents extends PKCSDerObject implements Cloneable {
    /**
     * Bags in encoding order. Null stands for no bags, and decode leaves it null when the SEQUENCE
     * is empty; encode, toString and getSafeBags treat null and an empty array the same way.
     */
    private SafeBag [] bags;
    
    /**
     * Tracing hook. Every entry, exit and text call below sits behind a null check, so tracing
     * work is done only when getInstance gave back an instance.
     */
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs12.SafeContents";

    /**
     * Constructs a new PKCS#12 SafeContents instance.
     *
     * @param filename Name of a file holding the DER encoding. 
     * @exception IOException
     */
    public SafeContents(String filename, boolean flag) 
    throws IOException {
        // The file name and flag are handled entirely by the superclass constructor; nothing in
        // this constructor sets bags.
        super(filename, flag);
        if (debug != null) {
            debug.entry(16384L, className, "SafeContents",
                        filename, new Boolean(flag));
            debug.exit(16384L, className, "SafeContents");
        }
    }

    /**
     * Constructs a new PKCS#12 SafeContents instance.
     *
     * @param providerName Name of a Crypto Provider. 
     * @exception IOException
     */
    public SafeContents(String filename, boolean flag, String providerName) 
    throws IOException {
        // Same as the two-argument form, except that the provider name is also passed up to the
        // superclass.
        super(filename, flag, providerName);
        if (debug != null) {
            Object[] args = new Object[3]; 
            args[0] = filename;
            args[1] = new Boolean(flag);
            args[2] = providerName;
            debug.entry(16384L, className, "SafeContents", args);
            debug.exit(16384L, className, "SafeContents");
        }
    }

    /**
     * Parses the specified ASN.1 encoding into an instance of this class. 
     * @param encoding The ASN.1 encoding of the instance.
     * @exception IOException If the encoding does not represent a valid instance. 
     */
    public SafeContents(byte [] encoding) 
    throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "SafeContents", encoding);
        // No provider is named here, so each SafeBag built by decode gets whatever provider the
        // implicit no-argument superclass constructor leaves.
        decode(encoding);
        if (debug != null)
            debug.exit(16384L, className, "SafeContents");
    }

    /**
     * Parses the specified ASN.1 encoding into an instance of this class. 
     * @param encoding The ASN.1 encoding of the instance.
     * @param providerName Name of a Crypto Provider.
     * @exception IOException If the encoding does not represent a valid instance. 
     */
    public SafeContents(byte [] encoding, String providerName) 
    throws IOException {
        // The provider must be set before decode runs, because decode hands it to every SafeBag it
        // builds.
        super(providerName);
        if (debug != null)
            debug.entry(16384L, className, "SafeContents",
                        encoding, providerName);
        decode(encoding);
        if (debug != null)
            debug.exit(16384L, className, "SafeContents");
    }

    /**
     * Construct a SafeContents given an array of SafeBag. 
     */
    public SafeContents(SafeBag [] bags) 
    throws IOException {
        super();
        if (debug != null) {
            debug.entry(16384L, className, "SafeContents", bags);
            debug.exit(16384L, className, "SafeContents");
        }
        // The array is stored without copying, so later changes to the caller's array show up in
        // this instance and in its encoding.
        this.bags = bags;
    }

    /**
     * Construct a SafeContents given an array of SafeBag. 
     */
    public SafeContents(SafeBag [] bags, String providerName) 
    throws IOException {
        super(providerName);
        if (debug != null) {
            debug.entry(16384L, className, "SafeContents",
                        bags, providerName);
            debug.exit(16384L, className, "SafeContents");
        }
        this.bags = bags;
    }

    /**
     * Returns a new SafeContents holding this instance's bags followed by the given ones, and
     * leaves this instance unchanged; a null or empty argument gives a plain copy. Example: two
     * existing bags plus three new ones give a five-element array, with the new bags at indexes 2
     * to 4.
     */
    public SafeContents addBags(SafeBag [] bags) {
        if (debug != null)
            debug.entry(16384L, className, "addBags", bags);
        // The copy comes from clone, which re-encodes and re-parses, so its bags are fresh SafeBag
        // objects rather than shared ones.
        SafeContents s = (SafeContents)clone();
        if (bags == null || bags.length == 0) {
            if (debug != null)
                debug.exit(16384L, className, "addBags_1", s);
            return s;
        }
        if (s.bags != null) {
            SafeBag [] newBags = new SafeBag[s.bags.length + bags.length];
            int i;
            for (i = 0; i < s.bags.length; i++)
                newBags[i] = s.bags[i];
            int j;
            // i carries on from where the first loop stopped, so the added bags fill the slots
            // after the existing ones while j walks the argument from 0.
            for (j = 0; i < newBags.length; i++, j++)
                newBags[i] = bags[j];
            s.bags = newBags;
        } else {
            // When the copy has no bags, the argument array itself becomes its array, with no copy
            // made.
            s.bags = bags;
        }
        if (debug != null)
            debug.exit(16384L, className, "addBags_2", s);
        return s; 
    }

    /**
     * Returns a clone of this SafeContents. 
     */
    public Object clone() {
        try {
            if (debug != null)
                debug.entry(16384L, className, "clone");
            // The copy is made by a full encode and parse with the same provider, so it shares no
            // objects with this instance.
            ByteArrayOutputStream baos = new DerOutputStream();
            encode(baos);
            SafeContents s = new SafeContents(baos.toByteArray(), provider);
            if (debug != null)
                debug.exit(16384L, className, "clone_1", s);
            return s;
        }
        catch (Exception e) {
            if (debug != null)
                debug.exit(16384L, className, "clone_2", null);
            // Any failure in encoding or re-parsing is caught and reported as a null result, so
            // callers get null rather than an exception.
            return null;
        }
    }

    /**
     * Reads a SEQUENCE OF SafeBag. Each element is re-encoded to bytes and parsed by the SafeBag
     * constructor with this instance's provider. Any other outer tag raises an IOException.
     */
    protected void decode(DerValue encoding)
    throws IOException 
    {
        Vector v = new Vector();
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        if (encoding.getTag() != DerValue.tag_Sequence) {
            if (debug != null)
               debug.text(16384L, className, "decode",
                          "SafeContents parsing error, not a SEQUENCE OF");
            throw new IOException("SafeContents parsing error, not a SEQUENCE OF");
        }
        // Takes one DER element per pass and stops once the SEQUENCE content stream has nothing
        // left.
        while (encoding.getData().available() != 0) {
            DerValue val = encoding.getData().getDerValue();
            v.add(new SafeBag(val.toByteArray(), provider));
        }
        // An empty SEQUENCE assigns nothing, so bags keeps its earlier value, which is null for a
        // newly built instance.
        if (v.size() > 0) {
            bags = new SafeBag[v.size()];
            for (int i = 0; i < v.size(); i++)
                bags[i] = (SafeBag)v.elementAt(i);
        }
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    /**
     * Writes the bags in array order inside one SEQUENCE. With no bags the output is an empty
     * SEQUENCE, which decode reads back as no bags.
     */
    public void encode(OutputStream out)
    throws IOException 
    {
        DerOutputStream tmpOut = new DerOutputStream();
        DerOutputStream bytesOut = new DerOutputStream();
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        if (bags != null && bags.length != 0) {
            for (int i = 0; i < bags.length; i++)
                bags[i].encode(tmpOut);
        }
        // The bag encodings are collected first so that the SEQUENCE length can be written ahead
        // of them.
        bytesOut.write(DerValue.tag_Sequence, tmpOut);
        out.write(bytesOut.toByteArray());
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /**
     * Compares by encoding both instances and comparing the parsed DER values. Bag order therefore
     * matters: the same bags in a different order are unequal. An encoding failure on either side
     * gives false rather than an exception.
     */
    private boolean equals(SafeContents val) {
        if (debug != null)
            debug.entry(16384L, className, "equals", val);
        if (val == this) {
            if (debug != null)
                debug.exit(16384L, className, "equals_1", true);
            return true;
        }
        DerValue val1, val2;
        try {
            ByteArrayOutputStream val1Encoding = new DerOutputStream();
            ByteArrayOutputStream val2Encoding = new DerOutputStream();
            encode(val1Encoding);
            val1 = new DerValue(val1Encoding.toByteArray());
            val.encode(val2Encoding);
            val2 = new DerValue(val2Encoding.toByteArray());
        }
        catch (Exception e) { 
            if (debug != null) {
                debug.exception(16384L, className, "equals", e);
                debug.exit(16384L, className, "equals_2", false);
            }
            return false; 
        }
        if (!val1.equals(val2)) {
            if (debug != null)
                debug.exit(16384L, className, "equals_3", false);
            return false;
        }
        if (debug != null)
            debug.exit(16384L, className, "equals_4", true);
        return true;
    }

    /**
     * Any object that is not a SafeContents, null included, is unequal; otherwise the private
     * encoding comparison decides. With tracing on, that comparison runs twice, once for the trace
     * and once for the result.
     */
    public boolean equals(Object val) {
        if (debug != null)
            debug.entry(16384L, className, "equals", val);
        if (val instanceof SafeContents) {
            if (debug != null)
                debug.exit(16384L, className, "equals_1",
                           equals((SafeContents)val));
            return equals((SafeContents)val);
        }
        if (debug != null)
            debug.exit(16384L, className, "equals_2", false);
        return false;
    }
    
    /**
     * Returns a fresh array, never null, so callers cannot replace entries in this instance; the
     * SafeBag objects inside it are still shared.
     */
    public SafeBag [] getSafeBags() {
        // An empty SEQUENCE, or a null array, leaves bags null: that is no bags.
        SafeBag [] result = (bags == null) ? new SafeBag[0] : bags.clone();
        if (debug != null) {
            debug.entry(16384L, className, "getSafeBags");
            debug.exit(16384L, className, "getSafeBags", result);
        }
        return result;
    }

    /**
     * Wraps the encoded SafeContents in a ContentInfo.
     * Mode 1 stores it unencrypted, mode 2 encrypts it with AES,
     * mode 3 (public-key encryption) is not supported.
     */
    public ContentInfo protect(int protModeFlag)
    throws IOException, PKCSException {
        ByteArrayOutputStream bytes = new DerOutputStream();
        ContentInfo cInfo = null;
        if (debug != null)
            debug.entry(16384L, className, "protect", 
                        new Integer(protModeFlag));
        // The bags are encoded once at the start, and both supported modes begin from these bytes.
        encode(bytes);
        byte [] b = bytes.toByteArray();
        switch (protModeFlag) {
            // Mode 2 nests three layers. The bytes first become a DATA ContentInfo,
            // EncryptedContentInfo then encrypts that ContentInfo using "AES" and 128, and
            // EncryptedData wraps the result. The EncryptedData encoding becomes the content of an
            // ENCRYPTED_DATA ContentInfo.
            case 2:
                ContentInfo cI = 
                    new ContentInfo(PKCSOID.DATA_OID, b, provider);
                EncryptedContentInfo eCI = 
                    new EncryptedContentInfo(cI, "AES", 128, provider);
                EncryptedData eD = 
                    new EncryptedData(eCI, null, provider);
                ByteArrayOutputStream newBytes = new DerOutputStream();
                eD.encode(newBytes);
                cInfo = new ContentInfo(PKCSOID.ENCRYPTED_DATA_OID,
                                        newBytes.toByteArray(),
                                        provider);
                break;
            case 1:
                // Mode 1 puts the encoded SEQUENCE directly into a DATA ContentInfo, with no
                // encryption.
                cInfo = new ContentInfo(PKCSOID.DATA_OID, b, provider);
                break;
            case 3:
                if (debug != null)
                    debug.text(16384L, className, "protect",
                               "Public-key encryption is not supported.");
                throw new IllegalArgumentException("Public-key encryption is not supported.");
            // Any flag other than 1, 2 or 3, including 0 or a negative value, is rejected.
            default:
                if (debug != null)
                    debug.text(16384L, className, "protect",
                               "Invalid data protection mode.");
                throw new IllegalArgumentException("Invalid data protection mode.");
        }
        if (debug != null)
            debug.exit(16384L, className, "protect", cInfo);
        return cInfo;
    }

    /**
     * Lists each bag under its index, separated by CRLF. When bags is null or empty, the text ends
     * with "No safe bags" instead.
     */
    public String toString() {
        String s = "";
        if (debug != null)
            debug.entry(16384L, className, "toString");
        s += "SafeContents:\r\n";
        if (bags != null && bags.length != 0) {
            for (int i = 0; i < bags.length; i++) {
                s += "SafeBag[" + i + "]\r\n";
                s += bags[i].toString();
                s += "\r\n";
            }
        }
        else {
            s += "No safe bags";
        }
        if (debug != null)
            debug.exit(16384L, className, "toString", s);
        return s;
    }
}
