/*
 * Round-trips PKCS #7 ContentInfo through encode() and the byte-array constructor. Each check
 * confirms that the decoded object yields the same content and that re-encoding reproduces the
 * input bytes exactly. One test wraps 7 data bytes in AES-128 EncryptedData and checks the
 * ciphertext length and the IV carried in the algorithm parameters. Another feeds a certificate to
 * the parser and expects it to be refused. The last proves that a password-based
 * EncryptedContentInfo, after DER encoding, still holds enough to decrypt its own content.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;

class ContentInfoTest {

    @Test
    void dataRoundTrip() throws Exception {
        byte[] data = { 1, 2, 3 };
        // The DER produced here is the reference that the re-encoding at the end must match byte
        // for byte.
        byte[] der = new ContentInfo(PKCSOID.DATA_OID, data, null).encode();
        ContentInfo back = new ContentInfo(der, null);
        assertArrayEquals(data, ((Data) back.getContent()).getData());
        // Byte equality of the re-encoding shows that decoding keeps every field of the structure,
        // not just the data octets.
        assertArrayEquals(der, back.encode());
    }

    @Test
    void aesEncryptedDataRoundTrip() throws Exception {
        // 7 data octets: only the OCTET STRING's contents are encrypted, so one AES block results
        ContentInfo data = new ContentInfo(PKCSOID.DATA_OID, new byte[7], null);
        EncryptedContentInfo eci = new EncryptedContentInfo(data, "AES", 128, null);
        assertEquals(16, eci.getEncryptedContent().length);
        AlgorithmId alg = eci.getContentEncryptionAlgorithm();
        assertEquals("AES128-CBC", alg.getName());
        // The parameters are an OCTET STRING of 16 bytes, one AES block, which is the IV size CBC
        // mode needs.
        assertEquals(16, new DerValue(alg.getParameters()).getOctetString().length);

        // Wrapping EncryptedData in a ContentInfo supplies its content type, which is checked
        // after decoding as the encrypted-data OID.
        byte[] der = new ContentInfo(new EncryptedData(eci, null, null), null).encode();
        ContentInfo back = new ContentInfo(der, null);
        assertEquals(PKCSOID.ENCRYPTED_DATA_OID, back.getContentType());
        EncryptedContentInfo eci2 = ((EncryptedData) back.getContent()).getEncryptedContent();
        // AlgorithmId equality after decoding shows the parameters, and so the IV, survive the
        // round trip; the next line covers the ciphertext.
        assertEquals(alg, eci2.getContentEncryptionAlgorithm());
        assertArrayEquals(eci.getEncryptedContent(), eci2.getEncryptedContent());
        assertArrayEquals(der, back.encode());
    }

    @Test
    void rejectsOtherStructures() throws Exception {
        // a certificate, like a PKCS #10 request, is a SEQUENCE that starts with a SEQUENCE
        byte[] cert;
        // The resource is read relative to this package, so it is the same certificate fixture
        // EnvelopedDataTest uses.
        try (InputStream in = getClass().getResourceAsStream("envCert.der")) {
            cert = in.readAllBytes();
        }
        // A ContentInfo begins with an OID, so an outer SEQUENCE whose first element is another
        // SEQUENCE has to fail with IOException rather than be misread.
        assertThrows(IOException.class, () -> new ContentInfo(cert, null));
    }

    // the PBE AlgorithmId as PFX.protectWithPasswordPrivacy builds it, opened as BasicPFX.getBags does
    @Test
    void pbeAlgorithmIdOpensWhatItDescribes() throws Exception {
        char[] pw = "pw".toCharArray();
        Cipher c = Cipher.getInstance("PBEWithSHAAnd3KeyTripleDES");
        AlgorithmParameters p = AlgorithmParameters.getInstance("PBE");
        // A 20-byte salt and 2048 iterations; both must come back unchanged from the encoded
        // parameters further down.
        p.init(new PBEParameterSpec(new byte[20], 2048));
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(c.getAlgorithm())
               .generateSecret(new PBEKeySpec(pw)), p);
        byte[] ct = c.doFinal(new byte[5]);
        // The AlgorithmId takes the OID looked up from the cipher's algorithm name plus the
        // cipher's own encoded parameters, so it describes exactly what the encryption used.
        AlgorithmId id = new AlgorithmId(AlgorithmId.get(c.getAlgorithm()).getOID(),
                                         c.getParameters().getEncoded(), null);

        // Encoding and re-parsing through DerValue means the assertions below see only what
        // survived DER, not the objects passed in.
        EncryptedContentInfo eci = new EncryptedContentInfo(new DerValue(
            new EncryptedContentInfo(PKCSOID.DATA_OID, id, ct, null).encode()), null);
        AlgorithmId alg = eci.getContentEncryptionAlgorithm();
        assertEquals("1.2.840.113549.1.12.1.3", alg.getOID().toString());
        DerValue params = new DerValue(alg.getParameters());
        // Salt is read first, then the iteration count, in the order the PBE parameters SEQUENCE
        // holds them.
        byte[] salt = params.getData().getDerValue().getOctetString();
        int iterations = params.getData().getDerValue().getInteger().intValue();
        // alg.getName() must map the OID back to a name that both Cipher and SecretKeyFactory
        // accept; the five zero bytes come back only if name, salt and count all survived.
        Cipher d = Cipher.getInstance(alg.getName());
        d.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg.getName())
               .generateSecret(new PBEKeySpec(pw)), new PBEParameterSpec(salt, iterations));
        assertArrayEquals(new byte[5], d.doFinal(eci.getEncryptedContent()));
    }
}
