/*
 * Holds encrypted content together with its original type OID and the algorithm identifier needed
 * to decrypt it, and converts this to and from DER. It can be filled three ways: from bytes that
 * are already encrypted, by encrypting a ContentInfo's content with a fresh AES key, or by
 * decoding. The encrypting constructor takes the encoding from ContentInfo.getContentEncoding,
 * strips its tag and length, encrypts the rest, and records the cipher's IV as the algorithm
 * parameters. decode and encode treat the encrypted octets as a primitive [0] IMPLICIT field, so
 * no OCTET STRING tag appears inside it.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypted content with its type and encryption algorithm (RFC 5652, RFC 2315):
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType                 ContentType,
 *     contentEncryptionAlgorithm  ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent            [0] IMPLICIT OCTET STRING OPTIONAL }
 * </pre>
 */
public class EncryptedContentInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.EncryptedContentInfo";

    /**
     * A context-specific primitive tag 0; IMPLICIT replaces the OCTET STRING tag, so the octets
     * follow it directly.
     */
    private static final byte ENCRYPTED_CONTENT_TAG = (byte) 0x80;   // [0] IMPLICIT OCTET STRING

    /**
     * The type of the plaintext, not of the encrypted form.
     */
    private ObjectIdentifier contentType;
    private AlgorithmId contentEncryptionAlgorithm;
    private byte[] encryptedContent;    // null when absent

    /**
     * Makes an EncryptedContentInfo around content that is already encrypted.
     *
     * @param contentType the type of the content before encryption.
     * @param contentEncryptionAlgorithm the algorithm and parameters used.
     * @param encryptedContent the encrypted content, or null if absent.
     * @param provider the name of the crypto provider, or null.
     */
    public EncryptedContentInfo(ObjectIdentifier contentType,
                                AlgorithmId contentEncryptionAlgorithm,
                                byte[] encryptedContent, String provider) {
        super(provider);
        if (debug != null) {
            Object[] args = { contentType, contentEncryptionAlgorithm, encryptedContent, provider };
            debug.entry(16384L, className, "EncryptedContentInfo", args);
        }
        this.contentType = contentType;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        // Copied so the caller's array can change without altering this object; the algorithm
        // identifier is kept by reference.
        this.encryptedContent =
            encryptedContent == null ? null : encryptedContent.clone();
        if (debug != null) debug.exit(16384L, className, "EncryptedContentInfo");
    }

    /**
     * Encrypts a content with a newly generated key. Only "AES" with a 128-bit key is supported:
     * the content is encrypted with AES-CBC and PKCS #5 padding, and the random IV is recorded
     * as the AES128-CBC parameters. As RFC 2315 and RFC 5652 prescribe, only the contents octets of
     * the content's encoding are encrypted (for Data, the data octets). The key is not kept.
     *
     * @param content the content to encrypt.
     * @param encryptionAlgorithm "AES".
     * @param keyLength 128.
     * @param provider the name of the crypto provider, or null.
     * @exception PKCSException if the algorithm is not supported, the content is absent or the
     *     encryption fails.
     */
    public EncryptedContentInfo(ContentInfo content, String encryptionAlgorithm, int keyLength,
                                String provider) throws IOException, PKCSException {
        super(provider);
        if (debug != null) {
            Object[] args = { content, encryptionAlgorithm, Integer.valueOf(keyLength), provider };
            debug.entry(16384L, className, "EncryptedContentInfo", args);
        }
        // Checked before any work: the name is compared without regard to case, so "aes" passes,
        // but a 256-bit AES key is refused.
        if (!"AES".equalsIgnoreCase(encryptionAlgorithm) || keyLength != 128) {
            if (debug != null)
                debug.text(16384L, className, "EncryptedContentInfo", "unsupported algorithm");
            throw new PKCSException("Unsupported content encryption: " + encryptionAlgorithm
                                    + " with a " + keyLength + "-bit key");
        }
        byte[] contentEncoding = content.getContentEncoding();
        // A ContentInfo whose content is absent cannot be encrypted.
        if (contentEncoding == null) {
            if (debug != null)
                debug.text(16384L, className, "EncryptedContentInfo", "no content");
            throw new PKCSException("No content to encrypt");
        }
        // For Data holding 61 62 63 the encoding is 04 03 61 62 63, so 3 bytes go in; PKCS #5
        // padding fills them out to one 16-byte ciphertext block.
        byte[] plaintext = new DerValue(contentEncoding).getContents();
        try {
            KeyGenerator keyGenerator;
            Cipher cipher;
            // A named provider is used for both the key generator and the cipher; without one, the
            // JCA default provider order applies.
            if (provider != null) {
                keyGenerator = KeyGenerator.getInstance("AES", provider);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
            } else {
                keyGenerator = KeyGenerator.getInstance("AES");
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            keyGenerator.init(keyLength);
            SecretKey key = keyGenerator.generateKey();
            // No IV is passed, so in encrypt mode the CBC cipher generates one, which getIV reads
            // back below.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedContent = cipher.doFinal(plaintext);
            // The IV is wrapped as a DER OCTET STRING and used as the algorithm parameters, so
            // whoever decrypts can recover it; a 16-byte IV becomes 18 bytes.
            DerOutputStream iv = new DerOutputStream();
            iv.putOctetString(cipher.getIV());
            contentEncryptionAlgorithm = new AlgorithmId(
                AlgorithmId.get("AES128-CBC").getOID(), iv.toByteArray(), provider);
        } catch (GeneralSecurityException e) {
            // Every JCA failure, including an unknown provider name, comes out as a PKCSException
            // that carries the cause.
            if (debug != null) debug.exception(16384L, className, "EncryptedContentInfo", e);
            throw new PKCSException(e, "Unable to encrypt the content (" + e + ")");
        }
        // The original type is recorded so the decrypted bytes can be read as that type.
        contentType = content.getContentType();
        if (debug != null) debug.exit(16384L, className, "EncryptedContentInfo");
    }

    /**
     * Decodes an EncryptedContentInfo.
     *
     * @exception IOException if the value is not an EncryptedContentInfo.
     */
    public EncryptedContentInfo(DerValue value, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "EncryptedContentInfo", value, provider);
        decode(value);
        if (debug != null) debug.exit(16384L, className, "EncryptedContentInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedContentInfo is not a SEQUENCE");
        DerInputStream in = new DerInputStream(value.getContents());
        contentType = in.getOID();
        // The algorithm must follow the type directly, and its parameters, such as an IV, are read
        // along with it.
        contentEncryptionAlgorithm = new AlgorithmId(in.getDerValue());
        encryptedContent = null;
        if (in.available() != 0) {
            DerValue v = in.getDerValue();
            // Exactly 0x80 is required, so a constructed [0] (0xA0) is refused.
            if (v.getTag() != ENCRYPTED_CONTENT_TAG)
                throw new IOException("Encrypted content is not a primitive [0]");
            // The contents of this field are the encrypted bytes themselves, because IMPLICIT
            // tagging left no OCTET STRING inside.
            encryptedContent = v.getContents();
        }
        // Nothing may follow the encrypted content.
        if (in.available() != 0)
            throw new IOException("Extra data at the end of an EncryptedContentInfo");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(contentType);
        contentEncryptionAlgorithm.encode(tmp);
        if (encryptedContent != null)
            tmp.write(ENCRYPTED_CONTENT_TAG, encryptedContent);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    public ObjectIdentifier getContentType() {
        if (debug != null) {
            debug.entry(16384L, className, "getContentType");
            debug.exit(16384L, className, "getContentType", contentType);
        }
        return contentType;
    }

    public AlgorithmId getContentEncryptionAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, "getContentEncryptionAlgorithm");
            debug.exit(16384L, className, "getContentEncryptionAlgorithm",
                       contentEncryptionAlgorithm);
        }
        // Returned by reference, not copied.
        return contentEncryptionAlgorithm;
    }

    /**
     * The encrypted content, or null when absent.
     */
    public byte[] getEncryptedContent() {
        if (debug != null) {
            debug.entry(16384L, className, "getEncryptedContent");
            debug.exit(16384L, className, "getEncryptedContent", encryptedContent);
        }
        // A copy, so callers cannot change what encode writes.
        return encryptedContent == null ? null : encryptedContent.clone();
    }

    public String toString() {
        // Shows only the ciphertext length, such as 16 encrypted bytes for 3 plaintext bytes.
        return "EncryptedContentInfo: type " + contentType + ", " + contentEncryptionAlgorithm
            + ", " + (encryptedContent == null ? "no content"
                      : encryptedContent.length + " encrypted bytes");
    }
}
