/*
 * Parses a PKCS #8 PrivateKeyInfo only far enough to learn its version and key algorithm. It
 * checks the field order, rejects trailing data and keeps the whole original DER. That stored
 * encoding is what encode writes and getEncoded returns, so as a java.security.PrivateKey it
 * round-trips byte for byte. getAlgorithm turns the algorithm OID into a JCA name. The private key
 * octets are skipped and not kept in a field of their own.
 */
package com.ibm.security.pkcs8;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * A PKCS #8 private key (RFC 5208, RFC 5958):
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *     version              INTEGER,
 *     privateKeyAlgorithm  AlgorithmIdentifier,
 *     privateKey           OCTET STRING,
 *     attributes           [0] IMPLICIT Attributes OPTIONAL,
 *     publicKey            [1] IMPLICIT BIT STRING OPTIONAL }   -- version 1 only
 * </pre>
 * As a java.security.PrivateKey its encoding is the DER it was made from, so the JCA key
 * factories accept it as a PKCS #8 key.
 */
public class PrivateKeyInfo extends PKCSDerObject implements PrivateKey {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs8.PrivateKeyInfo";

    private BigInteger version;
    private AlgorithmId algorithm;
    /**
     * The exact bytes of the SEQUENCE as parsed, tag and length included; the only field that
     * holds the key material.
     */
    private byte[] encoding;

    /**
     * Parses the DER encoding of a PrivateKeyInfo.
     *
     * @exception IOException if the encoding is not a PrivateKeyInfo.
     */
    public PrivateKeyInfo(byte[] encoding) throws IOException {
        this(encoding, null);
    }

    /**
     * Parses the DER encoding of a PrivateKeyInfo.
     *
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not a PrivateKeyInfo.
     */
    public PrivateKeyInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "PrivateKeyInfo", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "PrivateKeyInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = value.getData();
        // Any version number is accepted; it is kept only for toString.
        version = in.getInteger();
        algorithm = new AlgorithmId(in.getDerValue());
        // The private key OCTET STRING is read just to advance the stream; its bytes survive only
        // inside encoding.
        in.getOctetString();
        // 0xA0 is the constructed context tag [0] of attributes and 0x81 the primitive context tag
        // [1] of publicKey. Because they are checked in this order, a publicKey before attributes
        // stays unread and trips the trailing-data check. Both contents are skipped, not parsed.
        if (in.peekByte() == 0xA0)
            in.getDerValue();
        if (in.peekByte() == 0x81)
            in.getDerValue();
        if (in.available() != 0)
            throw new IOException("Extra data at the end of a PrivateKeyInfo");
        // Stored only after every check passes, so a rejected encoding never becomes this key's
        // encoding.
        encoding = value.toByteArray();
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the PrivateKeyInfo as it was read.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        out.write(encoding);
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * The standard name of the key algorithm ("RSA", "EC", "DSA"), or the AlgorithmId name for
     * other algorithms.
     */
    public String getAlgorithm() {
        // Comparing dotted OID strings maps the three listed OIDs to names JCA KeyFactory accepts;
        // any other OID falls through to the AlgorithmId's own name.
        String oid = algorithm.getOID().toString();
        if (oid.equals("1.2.840.113549.1.1.1"))
            return "RSA";
        if (oid.equals("1.2.840.10045.2.1"))
            return "EC";
        if (oid.equals("1.2.840.10040.4.1"))
            return "DSA";
        return algorithm.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * The DER encoding of the PrivateKeyInfo.
     */
    public byte[] getEncoded() {
        // A copy, so callers can wipe or change their array without touching this key.
        return encoding.clone();
    }

    public String toString() {
        return "PrivateKeyInfo: version " + version + ", algorithm " + algorithm;
    }
}
