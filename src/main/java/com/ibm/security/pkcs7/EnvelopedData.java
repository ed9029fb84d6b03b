/*
 * Parses an enveloped-data value and decrypts its content for one recipient. decode checks the
 * structure, keeps the recipient infos as raw DER values and the EncryptedContentInfo as an
 * object, and saves the whole input so that encode can write it back byte for byte; the version,
 * originator info and unprotected attributes are not kept as fields. decrypt walks the raw
 * recipient infos to find the key transport entry that names the caller's certificate, unwraps the
 * content-encryption key with the caller's RSA private key, and uses that key with the algorithm
 * and IV from the EncryptedContentInfo to return the plaintext as a Data ContentInfo. decrypt
 * relies on decode having run, which the only constructor ensures.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The enveloped-data content type (RFC 5652, RFC 2315):
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version               CMSVersion,
 *     originatorInfo        [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos        RecipientInfos,
 *     encryptedContentInfo  EncryptedContentInfo,
 *     unprotectedAttrs      [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 *
 * KeyTransRecipientInfo ::= SEQUENCE {
 *     version                 CMSVersion,
 *     rid                     RecipientIdentifier,   -- issuerAndSerialNumber here
 *     keyEncryptionAlgorithm  KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey            OCTET STRING }
 * </pre>
 * decrypt opens the content for a recipient whose RSA key was used to transport the
 * content-encryption key.
 */
public class EnvelopedData extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.EnvelopedData";

    /**
     * Context-specific constructed [0], the first byte of an OriginatorInfo element.
     */
    private static final byte ORIGINATOR_INFO_TAG = (byte) 0xA0;

    /**
     * The complete SEQUENCE TLV saved by decode; encode writes exactly these bytes, so the parsed
     * fields never affect the output.
     */
    private byte[] encoding;
    /**
     * Each entry is one RecipientInfo still in DER form; decrypt parses them when it searches for
     * a recipient.
     */
    private DerValue[] recipientInfos;
    private EncryptedContentInfo encryptedContentInfo;

    /**
     * Decodes an EnvelopedData.
     *
     * @exception IOException if the bytes are not an EnvelopedData.
     */
    public EnvelopedData(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "EnvelopedData", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "EnvelopedData");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EnvelopedData is not a SEQUENCE");
        DerInputStream in = new DerInputStream(value.getContents());
        // The version is read only to move past it; its value is neither checked nor kept.
        in.getInteger();
        // peekByte returns the byte as an unsigned value, hence the mask on the tag constant; a
        // matching originator info is read and dropped.
        if (in.peekByte() == (ORIGINATOR_INFO_TAG & 0xff))
            in.getDerValue();
        recipientInfos = in.getSet(1);
        // At least one RecipientInfo is required, so decrypt and toString always work on a
        // non-empty array.
        if (recipientInfos.length == 0)
            throw new IOException("EnvelopedData has no recipients");
        encryptedContentInfo = new EncryptedContentInfo(in.getDerValue(), provider);
        // the optional unprotectedAttrs [1] are kept only as part of the encoding
        if (in.available() != 0 && !in.getDerValue().isContextSpecific(1))
            throw new IOException("Unexpected element in EnvelopedData");
        if (in.available() != 0)
            throw new IOException("Extra data at the end of an EnvelopedData");
        encoding = value.toByteArray();
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the EnvelopedData as it was decoded.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        out.write(encoding);
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * Decrypts the content for the recipient named by the certificate. The recipient info whose
     * issuerAndSerialNumber matches the certificate's issuer and serial number is taken, the
     * content-encryption key is unwrapped with RSA (PKCS #1 v1.5) and the private key, and the
     * content is decrypted with the algorithm and IV of the contentEncryptionAlgorithm
     * (DES-CBC, DES-EDE3-CBC or AES-CBC).
     *
     * @param privateKey the recipient's RSA private key.
     * @param certificate the recipient's X.509 certificate.
     * @return a ContentInfo of Data holding the decrypted content.
     * @exception PKCSException if no recipient matches the certificate, the content is absent
     *     or its algorithm is not supported.
     * @exception Exception if the key cannot be unwrapped or the content not decrypted.
     */
    public ContentInfo decrypt(PrivateKey privateKey, Certificate certificate) throws Exception {
        if (debug != null) debug.entry(16384L, className, "decrypt", privateKey, certificate);
        if (!(certificate instanceof X509Certificate)) {
            if (debug != null) debug.text(16384L, className, "decrypt", "not an X.509 certificate");
            throw new PKCSException("The certificate is not an X.509 certificate");
        }
        X509Certificate cert = (X509Certificate) certificate;

        // find the key transport recipient info for this issuer and serial number
        byte[] encryptedKey = null;
        AlgorithmId keyEncryptionAlgorithm = null;
        // The loop stops at the first matching entry, because encryptedKey then becomes non-null;
        // later entries for the same certificate are never examined.
        for (int i = 0; i < recipientInfos.length && encryptedKey == null; i++) {
            // the other RecipientInfo choices are context-tagged
            if (recipientInfos[i].getTag() != DerValue.tag_Sequence)
                continue;
            DerInputStream ri = new DerInputStream(recipientInfos[i].getContents());
            // Skips the RecipientInfo version; the next element is the recipient identifier.
            ri.getInteger();
            DerValue rid = ri.getDerValue();
            // a subjectKeyIdentifier [0] is not matched
            if (rid.getTag() != DerValue.tag_Sequence)
                continue;
            DerInputStream ias = new DerInputStream(rid.getContents());
            // The issuer is compared as an X500Principal built from the DER Name, so the match
            // follows X500Principal.equals rather than a raw byte comparison.
            X500Principal issuer = new X500Principal(ias.getDerValue().toByteArray());
            BigInteger serial = ias.getInteger();
            if (issuer.equals(cert.getIssuerX500Principal())
                && serial.equals(cert.getSerialNumber())) {
                // The algorithm and the encrypted key are read only on a match; for other entries
                // the rest of ri is left unread.
                keyEncryptionAlgorithm = new AlgorithmId(ri.getDerValue());
                encryptedKey = ri.getOctetString();
            }
        }
        if (encryptedKey == null) {
            if (debug != null) debug.text(16384L, className, "decrypt", "no matching recipient");
            throw new PKCSException("No recipient matches the certificate");
        }
        // Only the algorithm whose OID equals that of AlgorithmId.get("RSA") is accepted; any
        // other key transport stops here with NoSuchAlgorithmException.
        if (!keyEncryptionAlgorithm.getOID().equals(AlgorithmId.get("RSA").getOID())) {
            if (debug != null) debug.text(16384L, className, "decrypt", "unsupported key encryption");
            throw new NoSuchAlgorithmException("Unsupported key encryption algorithm: "
                                               + keyEncryptionAlgorithm);
        }

        // unwrap the content-encryption key
        Cipher rsa = provider != null ? Cipher.getInstance("RSA/ECB/PKCS1Padding", provider)
                                      : Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // The unwrapped bytes become the content key as they are, and their length sets the key
        // size; e.g. 16 bytes give an AES-128 key and 24 bytes a three-key DESede key.
        byte[] cek = rsa.doFinal(encryptedKey);

        // decrypt the content with the algorithm and IV the EncryptedContentInfo names
        AlgorithmId contentAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
        String name = contentAlgorithm.getName();
        String keyAlgorithm;
        // Maps the content algorithm's name to the key algorithm used for SecretKeySpec and the
        // transformation; e.g. a name such as "AES256-CBC" starts with "AES" and ends with "-CBC",
        // so it maps to "AES".
        if (name.equals("DES-CBC"))
            keyAlgorithm = "DES";
        else if (name.equals("DES-EDE3-CBC"))
            keyAlgorithm = "DESede";
        else if (name.startsWith("AES") && name.endsWith("-CBC"))
            keyAlgorithm = "AES";
        else {
            if (debug != null) debug.text(16384L, className, "decrypt", "unsupported content encryption");
            throw new PKCSException("Unsupported content encryption algorithm: " + contentAlgorithm);
        }
        byte[] encryptedContent = encryptedContentInfo.getEncryptedContent();
        byte[] parameters = contentAlgorithm.getParameters();
        if (encryptedContent == null || parameters == null) {
            if (debug != null) debug.text(16384L, className, "decrypt", "no content or no IV");
            throw new PKCSException("The encrypted content or its IV is absent");
        }
        // The algorithm parameters must be a DER OCTET STRING holding the IV; its length is
        // checked by the Cipher at init, e.g. 16 bytes for AES-CBC.
        byte[] iv = new DerValue(parameters).getOctetString();
        // Gives e.g. "DESede/CBC/PKCS5Padding"; doFinal strips the padding, so plaintext holds
        // only the original content.
        String transformation = keyAlgorithm + "/CBC/PKCS5Padding";
        Cipher cipher = provider != null ? Cipher.getInstance(transformation, provider)
                                         : Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, keyAlgorithm),
                    new IvParameterSpec(iv));
        byte[] plaintext = cipher.doFinal(encryptedContent);

        // The result is always typed as Data and uses the same provider as this object.
        ContentInfo result = new ContentInfo(PKCSOID.DATA_OID, plaintext, provider);
        if (debug != null) debug.exit(16384L, className, "decrypt", result);
        return result;
    }

    public String toString() {
        // The count includes every RecipientInfo choice, not only the key transport entries that
        // decrypt can use.
        return "EnvelopedData: " + recipientInfos.length + " recipient(s), " + encryptedContentInfo;
    }
}
