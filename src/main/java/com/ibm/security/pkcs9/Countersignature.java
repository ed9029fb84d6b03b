/*
 * Holds the SignerInfos of a countersignature attribute, which may carry several values. decode
 * turns every value of the parsed Attribute into a SignerInfo built with this object's provider.
 * encode re-encodes each SignerInfo into a complete DerValue and passes the whole array to
 * encodeAttribute. The array is copied on input and output, but the SignerInfo objects inside are
 * shared.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.SignerInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 countersignature attribute: one or more SignerInfo values.
 */
public class Countersignature extends PKCS9DerObject {

    private SignerInfo [] signerInfos;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.Countersignature";

    public Countersignature(SignerInfo [] signerInfos, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "Countersignature", signerInfos, provider);
        // clone copies only the array, not the SignerInfo objects; a null array throws
        // NullPointerException here.
        this.signerInfos = signerInfos.clone();
        if (debug != null)
            debug.exit(16384L, className, "Countersignature");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a countersignature attribute.
     */
    public Countersignature(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "Countersignature", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "Countersignature");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        // With the flag false every returned value is used, not just the first.
        DerValue [] values = decodeValues(encoding, PKCSOID.COUNTERSIGNATURE_OID, false);
        SignerInfo [] s = new SignerInfo [values.length];
        for (int i = 0; i < values.length; i++)
            s[i] = new SignerInfo(values[i].toByteArray(), provider);
        // Assigned only after every SignerInfo has parsed, so an IOException partway through never
        // leaves a partly filled array in the field.
        signerInfos = s;
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    /** Writes the Attribute SEQUENCE, the SignerInfos as a DER SET (sorted). */
    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerValue [] values = new DerValue [signerInfos.length];
        for (int i = 0; i < signerInfos.length; i++) {
            // Each SignerInfo gets its own buffer so values[i] holds exactly that one encoding.
            DerOutputStream v = new DerOutputStream();
            signerInfos[i].encode(v);
            values[i] = new DerValue(v.toByteArray());
        }
        encodeAttribute(out, PKCSOID.COUNTERSIGNATURE_OID, values);
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The SignerInfos, a SignerInfo []. */
    public Object getValue() {
        // Replacing entries in the returned array leaves this object alone, but the SignerInfo
        // objects in it are the stored ones.
        return signerInfos.clone();
    }

    public String toString() {
        return "Countersignature: " + signerInfos.length + " SignerInfo(s)";
    }
}
