/*
 * Parses a signed-data value into its fields, writes it back, and checks its signatures against
 * one certificate. decode reads the fields in schema order, turning the digest algorithms and
 * signer infos into objects and keeping the certificates and CRLs as the raw tagged values read.
 * encode writes the same fields in the same order, so a decoded value re-encodes with its original
 * tags. verify hands the encapsulated content octets and the certificate's public key to each
 * SignerInfo in turn and succeeds on the first one that verifies.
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
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * The signed-data content type (RFC 5652 section 5.1, RFC 2315 section 9.1):
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version           CMSVersion,
 *     digestAlgorithms  SET OF DigestAlgorithmIdentifier,
 *     encapContentInfo  EncapsulatedContentInfo,
 *     certificates      [0] IMPLICIT CertificateSet OPTIONAL,
 *     crls              [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *     signerInfos       SET OF SignerInfo }
 * </pre>
 * Certificates and CRLs are kept as they were encoded.
 */
public class SignedData extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.SignedData";

    /**
     * Kept as the BigInteger read, so encode writes back the same value without any int range
     * limit.
     */
    private BigInteger version;
    private AlgorithmId[] digestAlgorithms;
    private EncapsulatedContentInfo encapContentInfo;
    private DerValue certificates;   // the [0] TLV as read, or null
    private DerValue crls;           // the [1] TLV as read, or null
    private SignerInfo[] signerInfos;

    /**
     * Parses the DER encoding of a SignedData.
     *
     * @param encoding the SignedData SEQUENCE.
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not a SignedData.
     */
    public SignedData(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "SignedData", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "SignedData");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("SignedData is not a SEQUENCE");
        DerInputStream in = value.getData();
        version = in.getInteger();

        // Each element of the SET becomes an AlgorithmId in encoding order; encode writes them
        // back in that same order.
        DerValue[] algs = in.getSet(1);
        digestAlgorithms = new AlgorithmId[algs.length];
        for (int i = 0; i < algs.length; i++)
            digestAlgorithms[i] = new AlgorithmId(algs[i]);

        // The whole TLV is passed as bytes, so EncapsulatedContentInfo does its own parsing.
        encapContentInfo = new EncapsulatedContentInfo(in.getDerValue().toByteArray(), provider);

        certificates = null;
        crls = null;
        // Optional elements are recognised by their first byte: 0xA0 is context-specific
        // constructed [0] and 0xA1 is [1]. [0] is looked for before [1], the order the schema
        // gives them.
        if (in.peekByte() == 0xA0)
            certificates = in.getDerValue();
        if (in.peekByte() == 0xA1)
            crls = in.getDerValue();

        // signerInfos is the last element; each SignerInfo is built from its own complete TLV
        // bytes.
        DerValue[] infos = in.getSet(1);
        signerInfos = new SignerInfo[infos.length];
        for (int i = 0; i < infos.length; i++)
            signerInfos[i] = new SignerInfo(infos[i].toByteArray(), provider);

        // Anything after the signer infos is rejected rather than ignored.
        if (in.available() != 0)
            throw new IOException("Extra data at the end of a SignedData");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the SignedData SEQUENCE, its parts in the order they were read.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);

        DerOutputStream algs = new DerOutputStream();
        for (int i = 0; i < digestAlgorithms.length; i++)
            digestAlgorithms[i].encode(algs);
        tmp.write(DerValue.tag_Set, algs);

        encapContentInfo.encode(tmp);
        // The stored values carry their own tags, so the [0] and [1] IMPLICIT tags survive a
        // decode and encode round trip.
        if (certificates != null)
            tmp.putDerValue(certificates);
        if (crls != null)
            tmp.putDerValue(crls);

        DerOutputStream infos = new DerOutputStream();
        for (int i = 0; i < signerInfos.length; i++)
            signerInfos[i].encode(infos);
        tmp.write(DerValue.tag_Set, infos);

        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * The signed content.
     */
    public EncapsulatedContentInfo getEncapsulatedContentInfo() {
        if (debug != null) {
            debug.entry(16384L, className, "getEncapsulatedContentInfo");
            debug.exit(16384L, className, "getEncapsulatedContentInfo", encapContentInfo);
        }
        return encapContentInfo;
    }

    /**
     * Checks the signatures with the public key of the given certificate.
     *
     * @return true when a SignerInfo's signature on the encapsulated content verifies with the
     *         certificate's public key; false otherwise, also when the content is absent
     *         (a detached signature).
     * @exception GeneralSecurityException if a digest or signature algorithm is not available.
     */
    public boolean verify(Certificate cert) throws IOException, GeneralSecurityException {
        if (debug != null) debug.entry(16384L, className, "verify", cert);
        // A null here means no content is encapsulated; the signature cannot be checked without
        // it, so the answer is false rather than an exception.
        byte[] content = encapContentInfo.getContentOctets();
        if (content == null) {
            if (debug != null) {
                debug.text(16384L, className, "verify", "no encapsulated content");
                debug.exit(16384L, className, "verify_1", Boolean.FALSE);
            }
            return false;
        }
        PublicKey key = cert.getPublicKey();
        // The same key is tried against every signer, and the signer identifier is not matched to
        // the certificate; e.g. with two signers where only the second was made with this key, the
        // first returns false, the second true, and verify returns true. An IOException or
        // GeneralSecurityException from a SignerInfo ends the loop and propagates.
        for (int i = 0; i < signerInfos.length; i++) {
            if (signerInfos[i].verify(content, key)) {
                if (debug != null) debug.exit(16384L, className, "verify_2", Boolean.TRUE);
                return true;
            }
        }
        if (debug != null) debug.exit(16384L, className, "verify_3", Boolean.FALSE);
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("SignedData: version " + version + "\n  ");
        sb.append(encapContentInfo);
        if (certificates != null)
            sb.append("\n  certificates");
        if (crls != null)
            sb.append("\n  CRLs");
        for (int i = 0; i < signerInfos.length; i++)
            sb.append("\n  ").append(signerInfos[i]);
        return sb.toString();
    }
}
