/*
 * Holds one or more names and converts them to and from the DER Attribute. The byte constructor
 * goes through the inherited decode(byte[]) to decode(DerValue). That method reads every value as
 * text, whatever its string type, and drops the tag. encode picks a tag for each name from its
 * characters, so names in one attribute can get different tags. It then hands the values to
 * encodeAttribute, which sorts them.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 unstructuredName attribute: one or more PKCS9String names, written as IA5String
 * when the name is ASCII and as UTF8String otherwise.
 */
public class UnstructuredName extends PKCS9DerObject {

    private String [] names;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.UnstructuredName";

    public UnstructuredName(String [] names, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "UnstructuredName", names, provider);
        // The array is cloned, so later changes to the caller's array do not reach this attribute.
        // A null array throws NullPointerException here.
        this.names = names.clone();
        if (debug != null)
            debug.exit(16384L, className, "UnstructuredName");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not an unstructuredName attribute.
     */
    public UnstructuredName(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "UnstructuredName", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "UnstructuredName");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.UNSTRUCTURED_NAME_OID, false);
        String [] n = new String [values.length];
        for (int i = 0; i < values.length; i++)
            n[i] = values[i].getAsString();
        // The string type is not kept, so a name read from a PrintableString, which is all ASCII,
        // is written back as an IA5String.
        names = n;
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    /** Writes the Attribute SEQUENCE, the names as a DER SET (sorted). */
    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerValue [] values = new DerValue [names.length];
        for (int i = 0; i < names.length; i++) {
            // The tag starts as IA5String and becomes UTF8String if any char is above 0x7f. "abc"
            // stays IA5String. "café" has é at 0xE9 and becomes UTF8String.
            byte tag = DerValue.tag_IA5String;
            for (int j = 0; j < names[i].length(); j++)
                if (names[i].charAt(j) > 0x7f)
                    tag = DerValue.tag_UTF8String;
            DerOutputStream v = new DerOutputStream();
            v.putString(tag, names[i]);
            values[i] = new DerValue(v.toByteArray());
        }
        encodeAttribute(out, PKCSOID.UNSTRUCTURED_NAME_OID, values);
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The names, a String []. */
    public Object getValue() {
        return names.clone();
    }

    public String toString() {
        return "UnstructuredName: " + String.join(", ", names);
    }
}
