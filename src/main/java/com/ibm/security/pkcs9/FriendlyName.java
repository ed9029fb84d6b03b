/*
 * Reads and writes a friendlyName Attribute whose single value is a BMPString, keeping the text as
 * a java.lang.String. It can only be built from an existing encoding. decode insists on the
 * BMPString tag and encode always writes that tag, so a parsed attribute is written back with the
 * same string type.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 friendlyName attribute: a BMPString, read back as a java.lang.String.
 */
public class FriendlyName extends PKCS9DerObject {

    private String name;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.FriendlyName";

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a friendlyName attribute.
     */
    public FriendlyName(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "FriendlyName", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "FriendlyName");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        // Only values[0] is used; a value of another string type, such as UTF8String, rejects the
        // attribute with IOException instead of being converted.
        DerValue [] values = decodeValues(encoding, PKCSOID.FRIENDLY_NAME_OID, true);
        if (values[0].getTag() != DerValue.tag_BMPString)
            throw new IOException("FriendlyName value is not a BMPString");
        name = values[0].getAsString();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerOutputStream value = new DerOutputStream();
        // The BMPString tag written here is the one decode demands, so encode's output parses
        // again.
        value.putString(DerValue.tag_BMPString, name);
        encodeAttribute(out, PKCSOID.FRIENDLY_NAME_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The name, a java.lang.String. */
    public Object getValue() {
        return name;
    }

    public String toString() {
        // Shows the name itself, unlike ChallengePassword, which shows only a length.
        return "FriendlyName: " + name;
    }
}
