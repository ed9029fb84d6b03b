package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class AuthenticatedSafe extends PKCSDerObject implements Cloneable {

    // private data
    private ContentInfo[] cinfos;

    // debug facility
    private static Debug debug = Debug.getInstance(
            "ibmpkcs"
    );
    private static String className = "com.ibm.security.pkcs12.AuthenticatedSafe";

    /**
     * Constructs an AuthenticatedSafe, passing the arguments on to the
     * parent class.
     * 
     * @param filename
     *            passed on to the parent class constructor
     * @param flag
     *            passed on to the parent class constructor
     * 
     * @exception IOException
     *                if an error occurs during decode
     * @see #AuthenticatedSafe(String, boolean, String)
     */
    public AuthenticatedSafe(String filename, boolean flag) throws IOException {
        super(filename, flag);
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "AuthenticatedSafe", filename, Boolean.valueOf(flag));

            // method exit
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
    }

    /**
     * Constructs an AuthenticatedSafe, passing the arguments on to the
     * parent class.
     * 
     * @param filename
     *            passed on to the parent class constructor
     * @param flag
     *            passed on to the parent class constructor
     * @param provName
     *            The provider name to be used for all operations carried out
     *            by this class
     * 
     * @exception IOException
     *                if an error occurs during decode
     * @see #AuthenticatedSafe(String, boolean)
     */
    public AuthenticatedSafe(String filename, boolean flag, String provName) throws IOException {
        super(filename, flag, provName);
        if (debug != null) {
            // debug output
            Object[] entryParms = {
                                   filename,
                                   new Boolean(flag),
                                   provName};
            
            debug.entry(16384L, className, "AuthenticatedSafe", entryParms);

            // method exit
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
    }

    /**
     * Constructs an AuthenticatedSafe using the raw data.
     * 
     * @param encoding
     *            The byte array containing the raw data.
     * 
     * @exception IOException
     *                if an error occurs during decode
     * @see #AuthenticatedSafe(byte[], String)
     */
    public AuthenticatedSafe(byte[] encoding) throws IOException {
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "AuthenticatedSafe", encoding);
        }
        decode(encoding);
        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
    }

    /**
     * Constructs an AuthenticatedSafe using the given provider.
     * 
     * @param encoding
     *            The byte array contains the raw data.
     * @param provName
     *            The provider name to be used for all operations carried out
     *            by this class
     * 
     * @exception IOException
     *                if an error occurs during decode
     * @see #AuthenticatedSafe(byte[])
     */
    public AuthenticatedSafe(byte[] encoding, String provName) throws IOException {
        super(provName);
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "AuthenticatedSafe", encoding, provName);
        }

        decode(encoding);
        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
    }

    /**
     * Constructs an AuthenticatedSafe based on the given
     * <code>ContentInfo</code> objects.
     * 
     * @param cinfos
     *            The objects comprising the authenticated safe
     * 
     * @exception IOException
     *                if an error occurs while forming the object
     * @see #AuthenticatedSafe(ContentInfo[], String)
     */
    public AuthenticatedSafe(ContentInfo[] cinfos) throws IOException {
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "AuthenticatedSafe", cinfos);
            
            // method exit
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
        // The array is kept by reference, so the caller and this object share it.
        this.cinfos = cinfos;
    }

    /**
     * Constructs an AuthenticatedSafe based on the given
     * <code>ContentInfo</code> objects and using the given provider.
     * 
     * @param cinfos
     *            The objects comprising the authenticated safe
     * @param provName
     *            The provider name to be used for all operations carried out
     *            by this class
     * 
     * @exception IOException
     *                if an error occurs while forming the object
     * @see #AuthenticatedSafe(ContentInfo[])
     */
    public AuthenticatedSafe(ContentInfo[] cinfos, String provName) throws IOException {
        super(provName);
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "AuthenticatedSafe", cinfos, provName);
            
            // method exit
            debug.exit(16384L, className, "AuthenticatedSafe");
        }
        // The array is kept by reference, as in the constructor without a provider.
        this.cinfos = cinfos;
    }

    /**
     * Add the given <code>ContentInfo</code>s to the set of contents of
     * the authenticated safe. No contents are added for a null or zero length
     * array passed in (the returned authenticated safe will have the same
     * contents as the original). Otherwise the existing set of contents is
     * simply augmented by the addition of the specified contents. If the
     * authenticated safe has no preexisting contents the given ones
     * effectively replace the (non-existing) old ones.
     * <p> 
     * The original authenticated safe is not modified.
     * 
     * @param cinfos
     *            The new contents to add to the authenticated safe
     * 
     * @return the new authenticated safe containing the old contents (if any)
     *         and the added ones
     */
    public AuthenticatedSafe addContentInfo(ContentInfo[] cinfos) {
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "addContentInfo", cinfos);
        }

        // copy this AuthenticatedSafe so that the original instance
        // will be unchanged
        AuthenticatedSafe newObj = (AuthenticatedSafe) this.clone();

        // add the new content infos
        if (cinfos == null || cinfos.length == 0) {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "addContentInfo_1", newObj);
            }
            return newObj;
        } else if (newObj.cinfos != null) {
            // Existing contents come first, then the new ones in the order given. For example, 2
            // existing plus 3 added gives an array of 5 with the added ones at indexes 2 to 4.
            ContentInfo[] concatInfos =
                    new ContentInfo[newObj.cinfos.length + cinfos.length];
            int p = 0;
            for (int i = 0; i < newObj.cinfos.length; i++) {
                concatInfos[p++] = newObj.cinfos[i];
            }
            for (int j = 0; j < cinfos.length; j++) {
                concatInfos[p++] = cinfos[j];
            }
            newObj.cinfos = concatInfos;
        } else {
            // With no existing contents the caller's array is stored as given, not copied, so
            // later writes into that array show up in the returned object.
            newObj.cinfos = cinfos;
        }

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "addContentInfo_2", newObj);
        }
        return newObj;
    }

    /**
     * Produces a deep copy of the current object.
     * 
     * @return the cloned version of this object or null if an error occurred
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // The deep copy is a DER round trip: encode this object, then decode the bytes into a new
        // instance built with the same provider. Any failure in either step returns null instead
        // of throwing.
        try {
            if (debug != null) {
                // debug output
                debug.entry(16384L, className, "clone");
            }
            DerOutputStream deros = new DerOutputStream();
            encode(deros);
            AuthenticatedSafe newObj = new AuthenticatedSafe(deros.toByteArray(), provider);
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "clone_1", newObj);
            }
            return newObj;
        } catch (Exception e) {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "clone_2", null);
            }
            return null;
        }
    }

    /**
     * Method to decode the ASN.1 encoding for an authenticated safe.
     * 
     * @param derval
     *            the DER encoded form of the object
     * 
     * @exception IOException
     *                if an error occurs processing the encoding
     */
    protected void decode(DerValue derval) throws IOException {
        Vector cis = new Vector();

        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "decode", derval);
        }

        // Only a SEQUENCE is accepted; any other outer tag fails before any element is read.
        if (derval.getTag() != DerValue.tag_Sequence) {
            if (debug != null) {
                // debug output
                debug.text(16384L, className, "decode", 
                        "AuthenticatedSafe parsing error, not a SEQUENCE OF");
            }
            throw new IOException(
                    "AuthenticatedSafe parsing error, not a SEQUENCE OF");
        }

        // Elements are read one after another from the data stream of derval until it is
        // exhausted. The loop depends on getData() handing back the same stream each time, so that
        // each read advances past the previous element.
        while (derval.getData().available() != 0) {
            DerValue dval = derval.getData().getDerValue();
            // Each element is re-encoded and parsed as a ContentInfo with this object's provider.
            // A malformed element aborts the whole decode with an IOException.
            cis.add(new ContentInfo(dval.toByteArray(), provider)); // throws
                                                              // IOException
        }

        // An empty SEQUENCE leaves cinfos unchanged, which is null for a freshly constructed
        // object. After a round trip, an empty array therefore comes back as null.
        if (cis.size() > 0) {
            this.cinfos = new ContentInfo[cis.size()];
            for (int i = 0; i < cis.size(); i++) {
                this.cinfos[i] = (ContentInfo) cis.elementAt(i);
            }
        }

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "decode");
        }
    }

    /**
     * Method to write the ASN.1 encoded form of the authenticated safe.
     * 
     * @param out
     *            the output stream to write the encoding to
     * 
     * @exception IOException
     *                if an error occurs while writing the encoding
     * @see PKCSDerObject#encode(java.io.OutputStream)
     */
    public void encode(OutputStream out) throws IOException {
        // deros collects the concatenated ContentInfo encodings, and temp wraps them in the outer
        // SEQUENCE header.
        DerOutputStream deros = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();

        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "encode", out);
        }

        // without contents an empty SEQUENCE is written
        if (this.cinfos != null && this.cinfos.length != 0) {
            for (int i = 0; i < this.cinfos.length; i++) {
                this.cinfos[i].encode(deros);
            }
        }
        temp.write(DerValue.tag_Sequence, deros);

        out.write(temp.toByteArray());

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "encode");
        }
    }

    /**
     * Performs a check of equality with a given authenticated safe.
     * 
     * @param obj
     *            the Object to be compared with this
     * 
     * @return true if <code>obj</code> is an identical authenticated
     *         safe to this one, false otherwise
     */
    private boolean equals(AuthenticatedSafe obj) {
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "equals", obj);
        }

        if (obj == this) {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "equals_1", true);
            }
            return true;
        }
        DerValue dv1, dv2;
        // If either object cannot be encoded, the objects are reported as unequal rather than the
        // exception being passed on.
        try {
            DerOutputStream deros1 = new DerOutputStream();
            DerOutputStream deros2 = new DerOutputStream();

            encode(deros1); // throws IOException
            dv1 =
                    new DerValue(deros1.toByteArray());

            obj.encode(deros2); // throws IOException
            dv2 =
                    new DerValue(deros2.toByteArray());
        } catch (Exception e) {
            if (debug != null) {
                // debug output
                debug.exception(16384L, className, "equals", e);
                debug.exit(16384L, className, "equals_1", false);
            }
            return false;
        }
        if (!dv1.equals(dv2)) {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "equals_2", false);
            }
            return false;
        }

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "equals_3", true);
        }
        return true;
    }

    /**
     * Returns a boolean indicating whether or not the specified object
     * is equal to this authenticated safe.
     * 
     * @param obj
     *            the reference object with which to compare.
     * 
     * @return <code>true</code> if <code>obj</code> is an identical
     *         authenticated safe to this one, <code>false</code>
     *         otherwise
     * 
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj) {
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "equals", obj);
        }
        // Any object that is not an AuthenticatedSafe, including null, is unequal.
        if (obj instanceof AuthenticatedSafe) {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "equals_1", equals((AuthenticatedSafe) obj));
            }
            return equals((AuthenticatedSafe) obj);
        } else {
            if (debug != null) {
                // debug output
                debug.exit(16384L, className, "equals_2", false);
            }
            return false;
        }
    }

    /**
     * Returns the objects for this authenticated safe.
     * 
     * @return the content objects (<code>ContentInfo</code>) for this
     *         object
     */
    public ContentInfo[] getContentInfos() {
        // An empty SEQUENCE, or a null array, leaves cinfos null: that is no contents.
        ContentInfo[] result = (this.cinfos == null) ? new ContentInfo[0] : this.cinfos.clone();
        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "getContentInfos");
            debug.exit(16384L, className, "getContentInfos", result);
        }

        return result;
    }

    /**
     * Make a content info out of the authenticated safe, wrapping its
     * encoding as data content.
     * 
     * @return the content info corresponding to the authenticated safe
     * 
     * @exception IOException
     *                if an error occurs while constructing the
     *                <code>ContentInfo</code>
     */
    public ContentInfo toContentInfo() throws IOException {
        DerOutputStream deros = new DerOutputStream();

        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "toContentInfo");
        }

        encode(deros);
        ContentInfo newObj = 
                new ContentInfo(PKCSOID.DATA_OID, deros.toByteArray(), provider);

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "toContentInfo", newObj);
        }

        return newObj;
    }

    /**
     * Returns a printable representation of a authenticated safe.
     * 
     * @return a printable representation of the authenticated safe
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {

        String result = "";

        if (debug != null) {
            // debug output
            debug.entry(16384L, className, "toString");
        }

        result = result + "AuthenticatedSafe:\r\n";
        if (cinfos == null || cinfos.length == 0) {

            result = result + "No contents";

        } else {

            for (int i = 0; i < cinfos.length; i++) {
                result = result + "ContentInfo[" + i + "]\r\n";
                result = result + cinfos[i].toString() + "\r\n";
            }
        }

        if (debug != null) {
            // debug output
            debug.exit(16384L, className, "toString", result);
        }

        return result;
    }
}
