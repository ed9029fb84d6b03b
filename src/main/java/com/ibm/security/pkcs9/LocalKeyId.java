/*
 * Reads and writes a localKeyId Attribute whose single value is an OCTET STRING of key id bytes.
 * It can only be built from an existing encoding. decode keeps the octets of values[0], encode
 * wraps them back into one OCTET STRING value, and getValue hands out a copy.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The PKCS #9 localKeyId attribute: an OCTET STRING that ties a key to its certificate.
 */
public class LocalKeyId extends PKCS9DerObject {

    private byte [] keyId;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.LocalKeyId";

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a localKeyId attribute.
     */
    public LocalKeyId(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "LocalKeyId", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "LocalKeyId");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.LOCAL_KEY_ID_OID, true);
        // Only the content bytes of values[0] are kept; encode adds the OCTET STRING tag and
        // length back.
        keyId = values[0].getOctetString();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerOutputStream value = new DerOutputStream();
        value.putOctetString(keyId);
        encodeAttribute(out, PKCSOID.LOCAL_KEY_ID_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The key id, a byte []. */
    public Object getValue() {
        // A copy, so callers cannot change the id this attribute encodes.
        return keyId.clone();
    }

    public String toString() {
        // Reads the bytes as an unsigned big-endian number in hex, so leading zero bytes vanish:
        // bytes 0x00 0x0A print a, and an empty id prints 0.
        return "LocalKeyId: " + new BigInteger(1, keyId).toString(16);
    }
}
