/*
 * Holds one message digest as raw bytes and converts it to and from the DER Attribute that carries
 * it as an OCTET STRING. The byte constructor calls the inherited decode(byte[]), which wraps the
 * bytes in a DerValue and then reaches decode(DerValue) here. decodeValues checks the type and
 * demands exactly one value in the SET. encode builds the OCTET STRING and lets encodeAttribute
 * add the SEQUENCE and SET around it.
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
 * The PKCS #9 messageDigest attribute: the digest of the signed content, an OCTET STRING.
 */
public class MessageDigest extends PKCS9DerObject {

    private byte [] digest;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.MessageDigest";

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a messageDigest attribute.
     */
    public MessageDigest(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "MessageDigest", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "MessageDigest");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.MESSAGE_DIGEST_OID, true);
        digest = values[0].getOctetString();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerOutputStream value = new DerOutputStream();
        value.putOctetString(digest);
        encodeAttribute(out, PKCSOID.MESSAGE_DIGEST_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The digest, a byte []. */
    public Object getValue() {
        // Returns a clone, so a caller that changes the returned array does not change the stored
        // digest.
        return digest.clone();
    }

    public String toString() {
        // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte prints no minus sign.
        // Leading zero bytes are dropped, so the digest {0x00, 0x0a} prints as "a".
        return "MessageDigest: " + new BigInteger(1, digest).toString(16);
    }
}
