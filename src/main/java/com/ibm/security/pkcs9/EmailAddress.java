/*
 * Holds one or more email addresses as a PKCS #9 Attribute that may carry several values. The
 * single-address constructor wraps its argument in a one-element array, so both constructors and
 * decode fill the same String array. decode accepts only IA5String values, and encode writes every
 * address as one. getValue hides the array when there is just one address.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 emailAddress attribute: one or more IA5String addresses.
 */
public class EmailAddress extends PKCS9DerObject {

    private String [] addresses;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.EmailAddress";

    public EmailAddress(String address, String provider) {
        // A null address becomes a one-element array holding null.
        this(new String [] { address }, provider);
    }

    public EmailAddress(String [] addresses, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "EmailAddress", addresses, provider);
        // Copies the array so later changes to the caller's array do not show here; the Strings
        // themselves are immutable.
        this.addresses = addresses.clone();
        if (debug != null)
            debug.exit(16384L, className, "EmailAddress");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not an emailAddress attribute.
     */
    public EmailAddress(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "EmailAddress", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "EmailAddress");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.EMAIL_ADDRESS_OID, false);
        String [] a = new String [values.length];
        for (int i = 0; i < values.length; i++) {
            // Every value must carry the IA5String tag; a value of any other type rejects the
            // whole attribute rather than being skipped.
            if (values[i].getTag() != DerValue.tag_IA5String)
                throw new IOException("EmailAddress value is not an IA5String");
            a[i] = values[i].getAsString();
        }
        addresses = a;
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    /** Writes the Attribute SEQUENCE, the addresses as a DER SET (sorted). */
    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerValue [] values = new DerValue [addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            DerOutputStream v = new DerOutputStream();
            v.putIA5String(addresses[i]);
            values[i] = new DerValue(v.toByteArray());
        }
        encodeAttribute(out, PKCSOID.EMAIL_ADDRESS_OID, values);
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** A String when there is one address, a String [] when there are several. */
    public Object getValue() {
        // Callers must check the runtime type: exactly one address gives a String, while zero, two
        // or more give a copy of the array, so an empty attribute yields an empty String [].
        if (addresses.length == 1)
            return addresses[0];
        return addresses.clone();
    }

    public String toString() {
        // Joins with a comma and space; for example, addresses a@x and b@y give EmailAddress: a@x,
        // b@y.
        return "EmailAddress: " + String.join(", ", addresses);
    }
}
