/*
 * Decrypts fixed password-encrypted private keys and compares the result byte for byte with the
 * plaintext key encoding. A password that differs in the case of one letter must fail both for a
 * padded block cipher and for a stream cipher that has no padding to check.
 */
package com.ibm.security.pkcs8;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

// key.p8 is an EC key; key.epk = `openssl pkcs8 -topk8 -v1 PBE-SHA1-3DES`, key-rc4.epk the same
// with PBE-SHA1-RC4-128, both with password "secret".
class EncryptedPrivateKeyInfoTest {

    static byte[] read(String name) throws Exception {
        try (InputStream in = EncryptedPrivateKeyInfoTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void rightPasswordGivesThePrivateKeyInfo() throws Exception {
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(read("key.epk"));
        assertArrayEquals(read("key.p8"), epki.decrypt("secret".toCharArray()));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(read("key.epk"));
        // Any exception is accepted, since a wrong key may show up either in the padding check or
        // when the garbage is parsed.
        assertThrows(Exception.class, () -> epki.decrypt("secreT".toCharArray()));
    }

    @Test
    void wrongPasswordWithoutPaddingFails() throws Exception {
        // RC4 has no padding to check: only the result not parsing shows the password is wrong
        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(read("key-rc4.epk"));
        assertArrayEquals(read("key.p8"), epki.decrypt("secret".toCharArray()));
        // The same object is reused after a successful decrypt, so a first success must not let a
        // later wrong password through.
        assertThrows(IOException.class, () -> epki.decrypt("secreT".toCharArray()));
    }
}
