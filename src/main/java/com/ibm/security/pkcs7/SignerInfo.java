/*
 * Parses one signer's entry of a signed-data value, writes it back, and checks its signature over
 * given content with a public key. decode keeps the signer identifier and the signed and unsigned
 * attribute sets as the raw encodings read, and parses the version, the two algorithm identifiers
 * and the signature value. verify uses the raw signed attributes in two ways: getMessageDigest
 * pulls the messageDigest value out of them to compare with a fresh digest of the content, and
 * their bytes, retagged as a SET, are what the signature is checked over.
 * getSignatureAlgorithmName turns the two algorithm identifiers into a name that
 * Signature.getInstance accepts.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * One signer of a SignedData (RFC 5652 section 5.3, RFC 2315 section 9.2):
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *     version             CMSVersion,
 *     sid                 SignerIdentifier,   -- IssuerAndSerialNumber or [0] SubjectKeyIdentifier
 *     digestAlgorithm     DigestAlgorithmIdentifier,
 *     signedAttrs         [0] IMPLICIT SignedAttributes OPTIONAL,
 *     signatureAlgorithm  SignatureAlgorithmIdentifier,
 *     signature           OCTET STRING,
 *     unsignedAttrs       [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * </pre>
 * The signer identifier and both attribute sets are kept exactly as they were read, so the
 * signed attributes can be verified over their original encoding.
 */
public class SignerInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.SignerInfo";

    /**
     * Both are compared against the signature algorithm OID in getSignatureAlgorithmName; on a
     * match the digest algorithm supplies the rest of the name.
     */
    private static final ObjectIdentifier RSA_OID = new ObjectIdentifier("1.2.840.113549.1.1.1");
    private static final ObjectIdentifier EC_OID = new ObjectIdentifier("1.2.840.10045.2.1");

    private BigInteger version;
    /**
     * The SignerIdentifier TLV as read; it is written back unchanged and is not used by verify.
     */
    private DerValue signerIdentifier;
    private AlgorithmId digestAlgorithm;
    private byte[] signedAttributes;     // the [0] TLV as read, or null
    private AlgorithmId signatureAlgorithm;
    /**
     * The raw signature bytes from the OCTET STRING, passed unchanged to Signature.verify.
     */
    private byte[] signature;
    private DerValue unsignedAttributes; // the [1] TLV as read, or null

    /**
     * Parses the DER encoding of a SignerInfo.
     *
     * @param encoding the SignerInfo SEQUENCE.
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not a SignerInfo.
     */
    public SignerInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "SignerInfo", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "SignerInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("SignerInfo is not a SEQUENCE");
        DerInputStream in = value.getData();
        version = in.getInteger();
        signerIdentifier = in.getDerValue();
        // Only the two SignerIdentifier forms are accepted, a SEQUENCE or a context-specific [0];
        // any other tag fails the decode here.
        if (signerIdentifier.getTag() != DerValue.tag_Sequence
            && !signerIdentifier.isContextSpecific(0))
            throw new IOException("SignerInfo has no valid signer identifier");
        digestAlgorithm = new AlgorithmId(in.getDerValue());
        signedAttributes = null;
        // 0xA0 and 0xA1 are the first bytes of the context-specific constructed [0] and [1]
        // elements; when an optional element is absent, the next element's tag byte differs and it
        // is skipped.
        if (in.peekByte() == 0xA0)
            signedAttributes = in.getDerValue().toByteArray();
        signatureAlgorithm = new AlgorithmId(in.getDerValue());
        signature = in.getOctetString();
        unsignedAttributes = null;
        if (in.peekByte() == 0xA1)
            unsignedAttributes = in.getDerValue();
        if (in.available() != 0)
            throw new IOException("Extra data at the end of a SignerInfo");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the SignerInfo SEQUENCE, its parts as they were read.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);
        tmp.putDerValue(signerIdentifier);
        digestAlgorithm.encode(tmp);
        if (signedAttributes != null)
            tmp.write(signedAttributes, 0, signedAttributes.length);
        signatureAlgorithm.encode(tmp);
        tmp.putOctetString(signature);
        if (unsignedAttributes != null)
            tmp.putDerValue(unsignedAttributes);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * Checks this signer's signature on the content with the given key. Without signed
     * attributes the signature is over the content; with them, their messageDigest must be the
     * digest of the content, and the signature is over the attributes' DER with the SET tag.
     *
     * @param content the content octets that were signed.
     * @return false if the digest or signature does not match or the key does not fit.
     */
    boolean verify(byte[] content, PublicKey key) throws IOException, GeneralSecurityException {
        if (debug != null) debug.entry(8192L, className, "verify", content, key);
        byte[] signed = content;
        if (signedAttributes != null) {
            // This needs the messageDigest attribute; a missing one, or one with other than
            // exactly one value, gives null and fails the check below.
            byte[] expected = getMessageDigest();
            // The digest is looked up by the dotted OID string of the digest algorithm, not by its
            // name.
            String digestOID = digestAlgorithm.getOID().toString();
            MessageDigest md = provider == null ? MessageDigest.getInstance(digestOID)
                : MessageDigest.getInstance(digestOID, provider);
            // A digest mismatch returns false before any signature work, so changed content is
            // reported without using the key.
            if (expected == null || !MessageDigest.isEqual(expected, md.digest(content))) {
                if (debug != null) {
                    debug.text(8192L, className, "verify", "message digest does not match");
                    debug.exit(8192L, className, "verify_1", Boolean.FALSE);
                }
                return false;
            }
            // the signature covers the attributes as a SET OF, not as [0] IMPLICIT
            signed = signedAttributes.clone();
            // Working on a copy keeps the stored [0] encoding intact for encode; only the tag byte
            // changes, since the length and contents are the same under either tag, so the leading
            // 0xA0 becomes the SET tag 0x31.
            signed[0] = DerValue.tag_Set;
        }

        // E.g. with RSA_OID as the signature algorithm and a digest named "SHA-256", the name is
        // "SHA256withRSA".
        Signature sig = provider == null ? Signature.getInstance(getSignatureAlgorithmName())
            : Signature.getInstance(getSignatureAlgorithmName(), provider);
        boolean result;
        try {
            sig.initVerify(key);
            sig.update(signed);
            result = sig.verify(signature);
        } catch (InvalidKeyException e) {
            // a key of another type or size is a key this signature was not made with
            if (debug != null) debug.exception(8192L, className, "verify", e);
            result = false;
        } catch (SignatureException e) {
            if (debug != null) debug.exception(8192L, className, "verify", e);
            // A malformed signature value counts as a failed check instead of being thrown to
            // SignedData.verify.
            result = false;
        }
        if (debug != null) debug.exit(8192L, className, "verify_2", Boolean.valueOf(result));
        return result;
    }

    /**
     * The Signature algorithm: "&lt;digest&gt;withRSA" or "&lt;digest&gt;withECDSA" when the
     * signature algorithm names only the key type, else the signature algorithm's OID, which the
     * providers know as an alias (sha256WithRSAEncryption, ecdsa-with-SHA256, ...).
     */
    private String getSignatureAlgorithmName() {
        ObjectIdentifier oid = signatureAlgorithm.getOID();
        // Hyphens are dropped, so a digest name such as "SHA-256" becomes "SHA256" for names of
        // the form "SHA256withRSA".
        String digest = digestAlgorithm.getName().replace("-", "");
        if (oid.equals(RSA_OID))
            return digest + "withRSA";
        if (oid.equals(EC_OID))
            return digest + "withECDSA";
        // Any other OID is passed as its dotted string, and the provider must resolve it; an
        // unknown one makes Signature.getInstance throw NoSuchAlgorithmException.
        return oid.toString();
    }

    /**
     * The value of the messageDigest signed attribute, or null if there is none.
     */
    private byte[] getMessageDigest() throws IOException {
        // getData walks the contents whatever the outer tag is, so the [0] tag needs no change
        // here; each element is an Attribute SEQUENCE holding a type OID and a SET of values.
        DerInputStream attrs = new DerValue(signedAttributes).getData();
        while (attrs.available() != 0) {
            DerInputStream attr = attrs.getDerValue().getData();
            // The first messageDigest attribute wins, and a later duplicate is never looked at;
            // for other attributes only the OID is read before the loop moves to the next element
            // of attrs.
            if (attr.getOID().equals(PKCSOID.MESSAGE_DIGEST_OID)) {
                DerValue[] values = attr.getSet(1);
                return values.length == 1 ? values[0].getOctetString() : null;
            }
        }
        return null;
    }

    public String toString() {
        return "SignerInfo: version " + version + ", digest " + digestAlgorithm.getName()
            + ", signature " + signatureAlgorithm.getName() + " (" + signature.length + " bytes)"
            + (signedAttributes == null ? "" : ", signed attributes")
            + (unsignedAttributes == null ? "" : ", unsigned attributes");
    }
}
