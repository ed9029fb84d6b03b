/*
 * Wraps a PKCSAttributes collection as the one value of an extendedCertificateAttributes
 * Attribute, so attributes nest inside an attribute. decode hands the full encoding of values[0]
 * to PKCSAttributes with this object's provider. encode serialises the collection into a buffer
 * that becomes the Attribute's single value. The collection is stored and returned by reference.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 extendedCertificateAttributes attribute: its one value is a SET OF Attribute.
 */
public class ExtendedCertificateAttributes extends PKCS9DerObject {

    private PKCSAttributes attributes;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.ExtendedCertificateAttributes";

    public ExtendedCertificateAttributes(PKCSAttributes attributes, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ExtendedCertificateAttributes", attributes, provider);
        // Stored by reference, so any later change to that object shows up in what encode writes
        // and getValue returns.
        this.attributes = attributes;
        if (debug != null)
            debug.exit(16384L, className, "ExtendedCertificateAttributes");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not an extendedCertificateAttributes attribute.
     */
    public ExtendedCertificateAttributes(byte [] encodedAttribute, String provider)
    throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ExtendedCertificateAttributes",
                        encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "ExtendedCertificateAttributes");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        // With the flag true only values[0] is read; the nested SET OF Attribute lives there.
        DerValue [] values = decodeValues(encoding,
                                           PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID, true);
        // toByteArray keeps the SET tag and length, so PKCSAttributes gets a complete encoding to
        // parse, with the same provider as this attribute.
        attributes = new PKCSAttributes(values[0].toByteArray(), provider);
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        // The nested set is encoded into its own buffer first so it can be wrapped as one complete
        // DerValue for encodeAttribute.
        DerOutputStream value = new DerOutputStream();
        attributes.encode(value);
        encodeAttribute(out, PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The attributes, a PKCSAttributes. */
    public Object getValue() {
        return attributes;
    }

    public String toString() {
        // The contents shown come from PKCSAttributes.toString.
        return "ExtendedCertificateAttributes: " + attributes;
    }
}
