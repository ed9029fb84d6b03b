/*
 * Holds a password-encrypted private key as an algorithm identifier plus ciphertext. The
 * constructors parse it from DER through decode, and encode writes it back. decrypt reads the salt
 * and iteration count from the algorithm parameters and derives a key from the password with a
 * SecretKeyFactory. It then runs the matching Cipher over the ciphertext and parses the result as
 * a PrivateKeyInfo to show the password was right. The provider name given to the constructor
 * drives every crypto lookup and that check; null means the JCA default provider search.
 */
package com.ibm.security.pkcs8;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A password-encrypted PKCS #8 private key (RFC 5208 section 6):
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *     encryptionAlgorithm  AlgorithmIdentifier,
 *     encryptedData        OCTET STRING }
 * </pre>
 * The encryption algorithm is one of the PKCS #12 PBE algorithms, whose parameters are
 * SEQUENCE { salt OCTET STRING, iterations INTEGER } (RFC 7292 appendix C).
 */
public class EncryptedPrivateKeyInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs8.EncryptedPrivateKeyInfo";

    /**
     * Both are filled by decode from the parsed SEQUENCE and have no setter, so after construction
     * they change only if decode runs again.
     */
    private AlgorithmId algorithm;
    private byte[] encryptedData;

    /**
     * Parses the DER encoding of an EncryptedPrivateKeyInfo.
     *
     * @exception IOException if the encoding is not an EncryptedPrivateKeyInfo.
     */
    public EncryptedPrivateKeyInfo(byte[] encoding) throws IOException {
        this(encoding, null);
    }

    /**
     * Parses the DER encoding of an EncryptedPrivateKeyInfo.
     *
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not an EncryptedPrivateKeyInfo.
     */
    public EncryptedPrivateKeyInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "EncryptedPrivateKeyInfo", encoding, provider);
        // A malformed encoding throws IOException out of the constructor, so no partly parsed
        // object reaches the caller.
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "EncryptedPrivateKeyInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        // Fields are read in SEQUENCE order, the AlgorithmIdentifier first and then the OCTET
        // STRING; read the other way round, the first tag would not match.
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = value.getData();
        algorithm = new AlgorithmId(in.getDerValue());
        encryptedData = in.getOctetString();
        // Trailing bytes after encryptedData are rejected rather than ignored, so an encoding
        // carrying more than the two fields does not parse.
        if (in.available() != 0)
            throw new IOException("Extra data at the end of an EncryptedPrivateKeyInfo");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the EncryptedPrivateKeyInfo SEQUENCE.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        // The two fields go into a scratch stream first because the SEQUENCE header must carry the
        // total length of its contents before they follow it.
        DerOutputStream tmp = new DerOutputStream();
        algorithm.encode(tmp);
        tmp.putOctetString(encryptedData);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * The encryption algorithm.
     */
    public AlgorithmId getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, "getAlgorithm");
            debug.exit(16384L, className, "getAlgorithm", algorithm);
        }
        return algorithm;
    }

    /**
     * Decrypts the private key with the PBE algorithm its AlgorithmId names, salt and iteration
     * count taken from the algorithm parameters.
     *
     * @return the DER encoding of the PrivateKeyInfo.
     * @exception Exception if the algorithm is not available, or the password is wrong (the
     *            padding does not check out or the result is not a PrivateKeyInfo).
     */
    public byte[] decrypt(char[] password) throws Exception {
        if (debug != null) debug.entry(16384L, className, "decrypt");
        String name = algorithm.getName();
        byte[] parameters = algorithm.getParameters();
        // Parameters must be present and begin with a SEQUENCE tag, since salt and iteration count
        // are read out of that SEQUENCE; an AlgorithmId without parameters fails here, before any
        // provider lookup.
        if (parameters == null || parameters[0] != DerValue.tag_Sequence)
            throw new IOException("No PBE parameters in " + algorithm);
        DerInputStream in = new DerValue(parameters).getData();
        byte[] salt = in.getOctetString();
        int iterations = in.getInteger().intValue();

        // One algorithm name selects both the key factory and the cipher, so the PBE key produced
        // is of the kind the cipher expects; with a null provider the JCA provider order decides
        // which implementation answers.
        SecretKeyFactory skf = provider == null ? SecretKeyFactory.getInstance(name)
            : SecretKeyFactory.getInstance(name, provider);
        // PBEKeySpec carries only the password; salt and iterations reach the cipher separately
        // through the PBEParameterSpec given to init.
        SecretKey key = skf.generateSecret(new PBEKeySpec(password));
        Cipher cipher = provider == null ? Cipher.getInstance(name)
            : Cipher.getInstance(name, provider);
        cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, iterations));
        // With a block cipher a wrong password normally surfaces here as a BadPaddingException
        // from doFinal.
        byte[] plain = cipher.doFinal(encryptedData);

        // a wrong password with a stream cipher gives no padding error, only bytes that do not parse
        new PrivateKeyInfo(plain, provider);
        if (debug != null) debug.exit(16384L, className, "decrypt");
        // The caller gets the raw decrypted DER, not the PrivateKeyInfo built above; if any step
        // above throws, the debug exit is not logged.
        return plain;
    }

    public String toString() {
        // Reports only the ciphertext length, never its bytes.
        return "EncryptedPrivateKeyInfo: " + algorithm + ", " + encryptedData.length + " bytes";
    }
}
