/*
 * Holds a DigestInfo, which is an algorithm identifier plus a digest value. It is either built
 * from a digest name or parsed from DER. The name is resolved through AlgorithmId.get, with
 * optional replacement parameters. decode reads the two fields in order and rejects trailing data,
 * and encode writes them back in the same order inside a SEQUENCE. The digest array is copied both
 * at construction and in getDigest.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * A digest and the algorithm that made it (PKCS #7, PKCS #12 MacData):
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *     digestAlgorithm  DigestAlgorithmIdentifier,
 *     digest           OCTET STRING }
 * </pre>
 */
public class DigestInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.DigestInfo";

    private AlgorithmId digestAlgorithm;
    private byte[] digest;

    /**
     * Makes a DigestInfo from a digest algorithm name such as "SHA1".
     *
     * @param digestAlgorithm the digest algorithm name, as AlgorithmId.get takes it.
     * @param algorithmParameters the DER encoding of the algorithm parameters, or null for the
     *     algorithm's usual ones (NULL for digests).
     * @param digest the digest value.
     * @param provider the name of the crypto provider, or null.
     * @exception IllegalArgumentException if the algorithm name is unknown.
     */
    public DigestInfo(String digestAlgorithm, byte[] algorithmParameters, byte[] digest,
                      String provider) {
        super(provider);
        if (debug != null) {
            Object[] args = { digestAlgorithm, algorithmParameters, digest, provider };
            debug.entry(16384L, className, "DigestInfo", args);
        }
        AlgorithmId id;
        try {
            // An unknown name is turned into an unchecked IllegalArgumentException, so this
            // constructor declares no checked exception.
            id = AlgorithmId.get(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) debug.exception(16384L, className, "DigestInfo", e);
            throw new IllegalArgumentException(e.getMessage());
        }
        // When parameters are given, only the OID of the looked-up identifier is kept, and the
        // caller's bytes become its parameters as they are.
        if (algorithmParameters != null)
            id = new AlgorithmId(id.getOID(), algorithmParameters, provider);
        this.digestAlgorithm = id;
        // A null digest fails here with NullPointerException; the copy keeps later changes by the
        // caller out.
        this.digest = digest.clone();
        if (debug != null) debug.exit(16384L, className, "DigestInfo");
    }

    /**
     * Decodes a DigestInfo.
     *
     * @exception IOException if the bytes are not a DigestInfo.
     */
    public DigestInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "DigestInfo", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "DigestInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("DigestInfo is not a SEQUENCE");
        DerInputStream in = new DerInputStream(value.getContents());
        // The algorithm must come first and the digest second; AlgorithmId parses its own SEQUENCE
        // from the stream.
        digestAlgorithm = new AlgorithmId(in.getDerValue());
        digest = in.getOctetString();
        // Nothing may follow the digest.
        if (in.available() != 0)
            throw new IOException("Extra data at the end of a DigestInfo");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        // The algorithm is written before the digest, the same order decode reads them in.
        digestAlgorithm.encode(tmp);
        tmp.putOctetString(digest);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    public byte[] getDigest() {
        if (debug != null) {
            debug.entry(16384L, className, "getDigest");
            debug.exit(16384L, className, "getDigest", digest);
        }
        return digest.clone();
    }

    public AlgorithmId getDigestAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, "getDigestAlgorithm");
            debug.exit(16384L, className, "getDigestAlgorithm", digestAlgorithm);
        }
        // Returned as is, not copied.
        return digestAlgorithm;
    }

    public String toString() {
        // A SHA-1 digest shows as "digest 20 bytes".
        return "DigestInfo: " + digestAlgorithm + ", digest " + digest.length + " bytes";
    }
}
