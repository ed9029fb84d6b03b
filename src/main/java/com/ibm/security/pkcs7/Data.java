/*
 * Holds the octets of a PKCS #7 Data content and converts them to and from a DER OCTET STRING. The
 * array is copied on the way in and on the way out, so no caller shares it. ContentInfo builds and
 * reads Data through these methods.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #7 data content type: Data ::= OCTET STRING. The object is built around the data
 * octets themselves.
 */
public class Data extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.Data";

    /**
     * The bare octets, without the OCTET STRING tag and length.
     */
    private byte[] data;

    /**
     * Makes a Data content around the given octets.
     */
    public Data(byte[] octets) {
        this(octets, null);
    }

    /**
     * Makes a Data content around the given octets.
     *
     * @param provider the name of the crypto provider, or null.
     */
    public Data(byte[] octets, String provider) {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "Data", octets, provider);
        // The array is cloned, so a caller changing it afterwards does not change the content; a
        // null array fails here with NullPointerException.
        data = octets.clone();
        if (debug != null) debug.exit(16384L, className, "Data");
    }

    /**
     * Reads the OCTET STRING.
     */
    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        // Keeps only the contents of the OCTET STRING: 04 02 AB CD gives AB CD.
        data = value.getOctetString();
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the OCTET STRING.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        // Adds the tag 04 and the length, the reverse of decode.
        tmp.putOctetString(data);
        out.write(tmp.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * The data octets.
     */
    public byte[] getData() {
        if (debug != null) {
            debug.entry(16384L, className, "getData");
            debug.exit(16384L, className, "getData", data);
        }
        return data.clone();
    }

    public String toString() {
        // Reports only the count, never the data itself.
        return "Data: " + data.length + " bytes";
    }
}
