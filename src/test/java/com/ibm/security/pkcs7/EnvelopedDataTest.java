/*
 * Opens a fixed enveloped-data message with the recipient's RSA private key and certificate, and
 * checks the recovered plaintext. It also checks two failures: a certificate that matches no
 * recipient entry, and the right certificate paired with an unrelated key. Each call reparses the
 * fixture through the helpers, so no state is shared between cases.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.x509.X509CertImpl;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.jupiter.api.Test;

// envelope.der: openssl cms -encrypt -binary -outform DER -des3 -recip envCert.der on
// "hello, pkcs7"; envKey.der is the recipient's RSA key (PKCS #8), envOtherCert.der a
// certificate of another issuer with the same serial number.
class EnvelopedDataTest {

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = EnvelopedDataTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static EnvelopedData envelope() throws Exception {
        // The cast holds only because the fixture's content type is enveloped data; any other type
        // would fail here with ClassCastException.
        return (EnvelopedData) new ContentInfo(resource("envelope.der"), null).getContent();
    }

    private static PrivateKey key() throws Exception {
        return KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(resource("envKey.der")));
    }

    @Test
    void decryptsForMatchingRecipient() throws Exception {
        Certificate cert = new X509CertImpl(resource("envCert.der"));
        // The private key unwraps the content-encryption key, and the certificate selects the
        // recipient entry it belongs to.
        ContentInfo ci = envelope().decrypt(key(), cert);
        assertArrayEquals("hello, pkcs7".getBytes("US-ASCII"), ((Data) ci.getContent()).getData());
    }

    @Test
    void rejectsOtherRecipientAndWrongKey() throws Exception {
        Certificate other = new X509CertImpl(resource("envOtherCert.der"));
        // The other certificate has the same serial number but a different issuer. Since no
        // recipient is found, matching evidently compares the issuer as well as the serial, and
        // the failure comes as PKCSException.
        assertThrows(PKCSException.class, () -> envelope().decrypt(key(), other));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        PrivateKey wrong = kpg.generateKeyPair().getPrivate();
        Certificate cert = new X509CertImpl(resource("envCert.der"));
        // With a freshly generated key the recipient is found but unwrapping fails, which surfaces
        // as a GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> envelope().decrypt(wrong, cert));
    }
}
