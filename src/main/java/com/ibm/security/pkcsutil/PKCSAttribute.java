/*
 * Wraps one attribute as its exact DER bytes plus its type OID, so an attribute of any type can be
 * held, compared and written back unchanged. Building from a type and a value goes through PKCS9:
 * the PKCS #9 object is made and encoded, and those bytes are parsed back through decode. Both
 * constructors therefore end with the same stored form. Reading the value goes the other way and
 * hands the stored bytes to PKCS9 on every call.
 */
package com.ibm.security.pkcsutil;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One attribute: Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }.
 * Values are built and read back through the PKCS #9 attribute classes; an attribute of a type
 * PKCS #9 does not know is kept as it was encoded.
 */
public class PKCSAttribute extends PKCSDerObject {

    private ObjectIdentifier type;
    private byte[] encoding;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcsutil.PKCSAttribute";

    public PKCSAttribute(ObjectIdentifier type, Object value) throws IOException {
        this(type, value, null);
    }

    /**
     * Builds the attribute of the given type and value.
     * @exception IllegalArgumentException if the type is unknown or the value of the wrong class.
     */
    public PKCSAttribute(ObjectIdentifier type, Object value, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "PKCSAttribute", type, value);
        // Encoding and then decoding makes decode the only place that sets type and encoding.
        decode(PKCS9.getPKCS9Attribute(type, value, provider).encode());
        if (debug != null)
            debug.exit(16384L, className, "PKCSAttribute");
    }

    /** Parses the encoding of an Attribute. */
    public PKCSAttribute(byte[] encoding, String provider) throws IOException {
        super(provider);
        decode(encoding);
    }

    protected void decode(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("Attribute is not a SEQUENCE");
        DerInputStream in = value.getData();
        ObjectIdentifier oid = in.getOID();
        // Only the SET tag is checked here; the values inside it are not looked at until
        // getAttributeValue. available() != 0 rejects anything after the SET.
        if (in.getDerValue().getTag() != DerValue.tag_Set || in.available() != 0)
            throw new IOException("Attribute values are not a single SET");
        // The fields are set only after every check passes, so a failed decode leaves them as they
        // were.
        type = oid;
        // The whole SEQUENCE is kept, header included, so encode writes it back byte for byte.
        encoding = value.toByteArray();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoding);
    }

    public ObjectIdentifier getAttributeType() {
        return type;
    }

    /**
     * The decoded value, as the PKCS #9 class of the type gives it back (a String for a
     * friendly name, a byte[] for a local key id).
     * @exception IOException if the type is not a PKCS #9 one or the value cannot be decoded.
     */
    public Object getAttributeValue() throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "getAttributeValue");
        Object value = PKCS9.getPKCS9Attribute(encoding, provider).getValue();
        if (debug != null)
            debug.exit(16384L, className, "getAttributeValue", value);
        return value;
    }

    public boolean equals(Object other) {
        // Equality is by exact encoding, so two attributes with the same values in a different SET
        // order are unequal. hashCode uses the same bytes, which keeps it consistent with equals.
        return other instanceof PKCSAttribute
            && java.util.Arrays.equals(encoding, ((PKCSAttribute) other).encoding);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(encoding);
    }

    public String toString() {
        String name = PKCS9.getName(type);
        String value;
        try {
            Object v = getAttributeValue();
            // A byte[] value is shown as unsigned hex, so {0x01, 0xff} prints as "1ff". Other
            // values go through String.valueOf, which prints "null" for null.
            value = v instanceof byte[] ? new java.math.BigInteger(1, (byte[]) v).toString(16)
                : String.valueOf(v);
        } catch (IOException e) {
            // A value that cannot be decoded is shown by size only. A 20-byte attribute prints as
            // "(20 bytes)".
            value = "(" + (encoding.length) + " bytes)";
        }
        // When PKCS9.getName gives null, the OID's own toString names the attribute.
        return (name != null ? name : type.toString()) + ": " + value;
    }
}
