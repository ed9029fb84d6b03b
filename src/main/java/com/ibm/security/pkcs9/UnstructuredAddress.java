/*
 * Holds one or more addresses and the single string tag they are all written with, and converts
 * them to and from the DER Attribute. With the array constructor the caller supplies the tag. The
 * byte constructor goes through the inherited decode(byte[]) to decode(DerValue), which reads
 * every value as text and keeps only the first value's tag. encode writes each address with that
 * tag and hands the values to encodeAttribute, which sorts them.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 unstructuredAddress attribute: one or more DirectoryString addresses, all
 * written with one string tag.
 */
public class UnstructuredAddress extends PKCS9DerObject {

    private String [] addresses;
    private byte tag;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.UnstructuredAddress";

    /**
     * @param tag the string type the addresses are written in, e.g. DerValue.tag_PrintableString.
     */
    public UnstructuredAddress(String [] addresses, byte tag, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "UnstructuredAddress", addresses, provider);
        // The array is cloned, so later changes to the caller's array do not reach this attribute.
        // A null array throws NullPointerException here.
        this.addresses = addresses.clone();
        this.tag = tag;
        if (debug != null)
            debug.exit(16384L, className, "UnstructuredAddress");
    }

    /**
     * Parses the encoding of the whole Attribute; the string tag of the first value is kept
     * for encoding.
     * @exception IOException if it is not an unstructuredAddress attribute.
     */
    public UnstructuredAddress(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "UnstructuredAddress", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "UnstructuredAddress");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.UNSTRUCTURED_ADDRESS_OID, false);
        // decodeValues has already rejected an empty SET, so values[0] below always exists.
        String [] a = new String [values.length];
        for (int i = 0; i < values.length; i++)
            a[i] = values[i].getAsString();
        addresses = a;
        // Only the first value's tag is kept, in the decoded order. A SET that mixes a
        // PrintableString and a UTF8String is therefore re-encoded with both values under the
        // first one's tag.
        tag = values[0].getTag();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    /** Writes the Attribute SEQUENCE, the addresses as a DER SET (sorted). */
    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerValue [] values = new DerValue [addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Each address goes into its own buffer, so it becomes a separate DerValue that
            // encodeAttribute can sort.
            DerOutputStream v = new DerOutputStream();
            v.putString(tag, addresses[i]);
            values[i] = new DerValue(v.toByteArray());
        }
        encodeAttribute(out, PKCSOID.UNSTRUCTURED_ADDRESS_OID, values);
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The addresses, a String []. */
    public Object getValue() {
        return addresses.clone();
    }

    public String toString() {
        // The addresses are joined with ", ", so {"a", "b"} prints as "UnstructuredAddress: a, b".
        return "UnstructuredAddress: " + String.join(", ", addresses);
    }
}
