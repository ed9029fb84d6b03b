/*
 * Wraps one object identifier as a PKCS #9 Attribute with a single value, taken either from the
 * caller or from a parsed Attribute encoding. encode writes the OID as the attribute's lone value
 * through encodeAttribute, and decode reads it back from values[0], so the two are inverses for
 * one OID.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 contentType attribute: the object identifier of the signed content's type.
 */
public class ContentType extends PKCS9DerObject {

    private ObjectIdentifier contentType;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.ContentType";

    public ContentType(ObjectIdentifier contentType, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ContentType", contentType, provider);
        // The ObjectIdentifier is stored as given, not copied, and getValue returns this same
        // instance.
        this.contentType = contentType;
        if (debug != null)
            debug.exit(16384L, className, "ContentType");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a contentType attribute.
     */
    public ContentType(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ContentType", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "ContentType");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        // With the flag true only values[0] is read, and it must hold an OBJECT IDENTIFIER for
        // getOID to succeed.
        DerValue [] values = decodeValues(encoding, PKCSOID.CONTENT_TYPE_OID, true);
        contentType = values[0].getOID();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        // The OID is DER-encoded into its own buffer so it can become one complete DerValue, tag
        // and length included, for encodeAttribute.
        DerOutputStream value = new DerOutputStream();
        value.putOID(contentType);
        encodeAttribute(out, PKCSOID.CONTENT_TYPE_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The content type, an ObjectIdentifier. */
    public Object getValue() {
        // Callers cast the result to ObjectIdentifier.
        return contentType;
    }

    public String toString() {
        return "ContentType: " + contentType;
    }
}
