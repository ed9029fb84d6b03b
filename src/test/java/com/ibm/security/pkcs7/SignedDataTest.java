/*
 * Verifies fixed signed-data messages against certificates, both with and without signed
 * attributes. It checks that flipping one bit in the content or in a signed attribute makes verify
 * return false rather than throw. tamper locates the byte to change through the first occurrence
 * of a byte pattern in the DER, so each fixture must contain that pattern before the target byte.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import org.junit.jupiter.api.Test;

// Fixtures from openssl: rsa-signed.der = `cms -sign -nodetach` (signed attributes, rsaEncryption),
// ec-noattr.der = `cms -sign -nodetach -noattr` (ecdsa-with-SHA256); the content is "hello".
class SignedDataTest {

    static byte[] read(String name) throws Exception {
        try (InputStream in = SignedDataTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    static Certificate cert(String name) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(
            SignedDataTest.class.getResourceAsStream(name));
    }

    static SignedData signedData(byte[] contentInfo) throws Exception {
        return (SignedData) new ContentInfo(contentInfo, null).getContent();
    }

    /** A copy with the byte at offset (from the first occurrence of pattern) changed. */
    static byte[] tamper(byte[] der, String pattern, int offset) {
        // ISO-8859-1 maps each char to one byte of the same value, so control characters such as
        // 0x17 can appear in a pattern.
        byte[] p = pattern.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i + p.length <= der.length; i++) {
            for (int j = 0; j < p.length; j++)
                if (der[i + j] != p[j])
                    continue outer;
            byte[] copy = der.clone();
            // XOR with 1 flips the lowest bit, e.g. 'h' (0x68) becomes 'i' (0x69), so lengths and
            // structure stay valid and only the value changes.
            copy[i + offset] ^= 1;
            return copy;
        }
        throw new AssertionError("pattern not found");
    }

    @Test
    void signedAttributesVerifyAndEncodeBack() throws Exception {
        byte[] der = read("rsa-signed.der");
        SignedData sd = signedData(der);
        assertTrue(sd.verify(cert("rsa.cer")));
        // A certificate holding a different key yields false, not an exception.
        assertFalse(sd.verify(cert("ec.cer")));

        // Skipping the contentType OID and stepping into the explicit [0] wrapper leaves the inner
        // SignedData SEQUENCE, which encode() must reproduce exactly.
        DerInputStream in = new DerValue(der).getData();
        in.getOID();
        assertArrayEquals(in.getDerValue().getData().getDerValue().toByteArray(), sd.encode());
        Data data = (Data) sd.getEncapsulatedContentInfo().getContentInfo().getContent();
        assertEquals("hello", new String(data.getData(), "ISO-8859-1"));
    }

    @Test
    void tamperedContentOrSignedAttributeFails() throws Exception {
        byte[] der = read("rsa-signed.der");
        // content no longer matches the messageDigest attribute
        assertFalse(signedData(tamper(der, "hello", 0)).verify(cert("rsa.cer")));
        // a digit of the signingTime attribute: the signature over the attributes breaks
        assertFalse(signedData(tamper(der, "\u0017\r", 5)).verify(cert("rsa.cer")));
    }

    @Test
    void withoutSignedAttributesSignatureCoversContent() throws Exception {
        byte[] der = read("ec-noattr.der");
        assertTrue(signedData(der).verify(cert("ec.cer")));
        // Without attributes there is no messageDigest to compare, so the same one-bit change in
        // "hello" is caught only by the signature itself.
        assertFalse(signedData(tamper(der, "hello", 0)).verify(cert("ec.cer")));
    }
}
