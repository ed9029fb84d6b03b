/*
 * Tests the PKCS #12 classes against fixture files on the class path and against Bouncy Castle.
 * The tests read an existing MAC-protected file through PFX, build bag sets and show that one
 * encryption path throws, and round-trip a CRL bag, SafeContents and AuthenticatedSafe through
 * their encodings. They also compare PKCS12.genKey with Bouncy Castle's PKCS #12 key derivation
 * and check that a wrong password or a changed signed file is detected.
 */
package com.ibm.security.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.EncryptedData;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class PKCS12Test {

    /**
     * Password used for every MAC and encryption call; openssl.p12 verifies under it.
     */
    private static final char[] PW = "pw".toCharArray();

    private static byte[] read(String name) throws Exception {
        // Resources resolve relative to this class's package; a missing file makes
        // getResourceAsStream return null, so the test fails with NullPointerException.
        return PKCS12Test.class.getResourceAsStream(name).readAllBytes();
    }

    private static Certificate cert() throws Exception {
        // A fresh platform certificate from cert.der, used as the expected value; Certificate
        // equality compares encodings, so it matches any certificate with the same DER.
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(read("cert.der")));
    }

    @Test
    void pfxReadsAnOpensslFile() throws Exception {
        PFX pfx = new PFX(Paths.get(PKCS12Test.class.getResource("openssl.p12").toURI()).toString(), false);
        assertTrue(pfx.verifyMac(PW));
        Certificate[] certs = pfx.getCertificates(PW);
        assertEquals(1, certs.length);
        assertEquals(cert(), certs[0]);
        assertEquals(1, pfx.getShroudedKeys(PW).length);
        // Absent bag kinds come back as null rather than as empty arrays, for plain keys and CRLs
        // alike.
        assertNull(pfx.getPrivateKeys(PW));
        assertNull(pfx.getCRLs(PW));
        assertArrayEquals(new String[] {"test key"}, pfx.getFriendlyNames(PW));
        assertEquals(cert(), pfx.getCertificatesByFriendlyName(PW, "test key")[0]);
        assertEquals(1, pfx.getShroudedKeysByFriendlyName(PW, "test key").length);
        assertNull(pfx.getPrivateKeysByFriendlyName(PW, "test key"));
        // clone and a second read from raw bytes must both compare equal to the file-based
        // instance.
        assertEquals(pfx, pfx.clone());
        assertEquals(pfx, new PFX(read("openssl.p12")));
        assertTrue(pfx.toString().contains("macdata"));
    }

    @Test
    void pfxBuildsButProtectFails() throws Exception {
        PFX pfx = new PFX();
        byte[] id = {1};
        // Every bag kind is added under the same local key id, and all four additions succeed
        // before protect is attempted.
        pfx.addCertificate(cert(), "c", id);
        pfx.addPrivateKey(new PrivateKeyInfo(read("key.der")), "k", id);
        pfx.addShroudedKey(new EncryptedPrivateKeyInfo(read("skey.der")), "s", id);
        pfx.addCRL(CertificateFactory.getInstance("X.509")
                   .generateCRL(new ByteArrayInputStream(read("crl.der"))), "r", id);
        // PFX's own bag encryption asks for a name no provider knows
        assertThrows(PKCSException.class, () -> pfx.protect("3KeyTripleDES", PW));
    }

    @Test
    void crlBagComesBackThroughPfx() throws Exception {
        CRL crl = CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(read("crl.der")));
        PKCS12PFX out = new PKCS12PFX();
        // With null second arguments to CrlBag and SafeBag, the CRL still comes back through the
        // PKCS12PFX encoding, the MAC and a PFX read.
        out.addSafeBags(new SafeBag[] {new SafeBag(new CrlBag(crl, null), null)});
        out.applyMac(PW);
        PFX in = new PFX(out.encode());
        assertTrue(in.verifyMac(PW));
        assertEquals(crl, in.getCRLs(PW)[0]);
    }

    @Test
    void safeContentsAndAuthenticatedSafe() throws Exception {
        SafeBag bag = new SafeBag(new CertBag(cert()), null);
        bag.addAttributes(new PKCSAttribute[] {new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, "c")});
        SafeContents sc = new SafeContents(new SafeBag[] {bag});
        SafeContents decoded = new SafeContents(sc.encode());
        assertEquals(sc, decoded);
        assertEquals(sc, decoded.clone());
        assertEquals("c", decoded.getSafeBags()[0].getAttributes()
                     .getAttribute(PKCSOID.FRIENDLY_NAME_OID).getAttributeValue());
        // addBags returns a new SafeContents with both bags, while sc keeps its single bag.
        assertEquals(2, sc.addBags(new SafeBag[] {bag}).getSafeBags().length);
        assertEquals(1, sc.getSafeBags().length);

        // Mode 1 stores the encoding unencrypted inside Data, mode 2 wraps it in EncryptedData
        // with AES128-CBC, and any other mode number is refused.
        ContentInfo data = sc.protect(1);
        assertEquals(PKCSOID.DATA_OID, data.getContentType());
        assertArrayEquals(sc.encode(), ((Data) data.getContent()).getData());
        assertEquals(PKCSOID.ENCRYPTED_DATA_OID, sc.protect(2).getContentType());
        assertEquals("AES128-CBC", ((EncryptedData) sc.protect(2).getContent()).getEncryptedContent()
                     .getContentEncryptionAlgorithm().getName());
        assertThrows(IllegalArgumentException.class, () -> sc.protect(3));

        AuthenticatedSafe as = new AuthenticatedSafe(new ContentInfo[] {data});
        // Like addBags, addContentInfo leaves as unchanged and returns a longer copy.
        AuthenticatedSafe more = as.addContentInfo(new ContentInfo[] {sc.protect(2)});
        assertEquals(1, as.getContentInfos().length);
        assertEquals(2, more.getContentInfos().length);
        assertEquals(more, new AuthenticatedSafe(more.encode()));
        assertEquals(more, more.clone());
        // toContentInfo wraps exactly the bytes that encode produces.
        assertArrayEquals(more.encode(), ((Data) more.toContentInfo().getContent()).getData());

        // an empty SEQUENCE OF holds no bags
        byte[] empty = {0x30, 0};
        assertEquals(0, new SafeContents(empty).getSafeBags().length);
    }

    @Test
    void genKeyIsThePkcs12Kdf() throws Exception {
        char[] password = "smeg".toCharArray();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        PKCS12ParametersGenerator bc = new PKCS12ParametersGenerator(new SHA1Digest());
        bc.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, 1000);
        // ID 1 over two hash blocks, and the ID 3 MAC key
        assertArrayEquals(((KeyParameter) bc.generateDerivedParameters(192)).getKey(),
                          PKCS12.genKey((byte) 1, "SHA", password, salt, 1000, 24));
        assertArrayEquals(((KeyParameter) bc.generateDerivedMacParameters(160)).getKey(),
                          PKCS12.genKey((byte) 3, "SHA1", password, salt, 1000, 20));
    }

    @Test
    void wrongPasswordFailsTheMacAndOpensNothing() throws Exception {
        PKCS12PFX pfx = new PKCS12PFX(read("openssl.p12"));
        char[] wrong = "wrong".toCharArray();
        assertFalse(pfx.verifyMac(wrong));
        // Opening bags with a wrong password yields null instead of throwing.
        assertNull(pfx.getCertificates(wrong, null, null));
    }

    @Test
    void signedPfxHasNoMacAndRejectsChangedContent() throws Exception {
        byte[] p12 = read("pk.p12");
        PKCS12PFX pfx = new PKCS12PFX(p12);
        assertNull(pfx.getMacData());
        assertTrue(pfx.hasDigitalSignature());
        assertTrue(pfx.verifySignature(cert()));
        byte[] der = read("cert.der");
        // The loop has no bound of its own; if cert.der were not embedded, the range form of
        // Arrays.equals would end it with an exception once i + der.length passes the end.
        for (int i = 0; ; i++) {
            if (java.util.Arrays.equals(p12, i, i + der.length, der, 0, der.length)) {
                // XOR with 1 flips the lowest bit, which is enough to make the signature check
                // below fail.
                p12[i + der.length - 1] ^= 1;   // the last signature byte of the signed certificate
                break;
            }
        }
        assertFalse(new PKCS12PFX(p12).verifySignature(cert()));
    }
}
