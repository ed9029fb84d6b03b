/*
 * Parses S/MIME messages from a file path, a stream and a byte array, and checks which of two
 * results is filled: a PKCS #7 ContentInfo or a PKCS #10 certification request, with the other
 * left null. Cases cover a stream whose available() undercounts its length, and a multipart/signed
 * message whose boundary parameter sits on a folded header line. Others cover cloning and a base64
 * body that decodes to neither structure.
 */
package com.ibm.security.smime;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSOID;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.cert.CertificateFactory;
import org.junit.jupiter.api.Test;

// signed.eml = `openssl cms -sign -nodetach -outform SMIME` of "hello";
// request.eml holds an openssl PKCS #10 request as a base64 body.
class SMIMEMessageTest {

    static byte[] read(String name) throws Exception {
        try (InputStream in = SMIMEMessageTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void pkcs7MimeMessageGivesSignedData() throws Exception {
        // The resource URL is turned into a file path through a URI, so that the String
        // constructor, which reads the file itself, is exercised.
        String file = new File(SMIMEMessageTest.class.getResource("signed.eml").toURI()).getPath();
        SMIMEMessage smime = new SMIMEMessage(file);
        ContentInfo ci = smime.getContentInfo();
        assertEquals(PKCSOID.SIGNED_DATA_OID, ci.getContentType());
        // A PKCS #7 body leaves the certification request null.
        assertNull(smime.getCertificationRequest());

        SignedData sd = (SignedData) ci.getContent();
        Data data = (Data) sd.getEncapsulatedContentInfo().getContentInfo().getContent();
        assertEquals("hello", new String(data.getData(), "ISO-8859-1"));
        // The signer certificate belongs to the pkcs7 test resources, so it is loaded by absolute
        // resource path.
        assertTrue(sd.verify(CertificateFactory.getInstance("X.509").generateCertificate(
            SMIMEMessageTest.class.getResourceAsStream("/com/ibm/security/pkcs7/rsa.cer"))));
    }

    @Test
    void streamIsReadToItsEnd() throws Exception {
        // a stream in two pieces: available() counts only the first
        byte[] msg = read("signed.eml");
        // The first piece is 100 bytes. A reader that stopped once available() reached zero would
        // see only the start of the message and find no ContentInfo.
        SMIMEMessage smime = new SMIMEMessage(new SequenceInputStream(
            new ByteArrayInputStream(msg, 0, 100), new ByteArrayInputStream(msg, 100, msg.length - 100)));
        assertEquals(PKCSOID.SIGNED_DATA_OID, smime.getContentInfo().getContentType());
    }

    @Test
    void boundaryOnASpaceFoldedLine() throws Exception {
        String signed = new String(read("signed.eml"), "ISO-8859-1");
        // The second part reuses the fixture from its transfer-encoding header onward, so it
        // carries the same base64 signature under a signature content type.
        String part2 = "Content-Type: application/pkcs7-signature\r\n"
            + signed.substring(signed.indexOf("Content-Transfer-Encoding"));
        // The boundary parameter is on a continuation line starting with a space; the header must
        // be unfolded to find boundary "b".
        byte[] msg = ("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\";\r\n"
                      + " boundary=\"b\"\r\n\r\n--b\r\nhello\r\n--b\r\n" + part2 + "--b--\r\n")
            .getBytes("ISO-8859-1");
        SMIMEMessage smime = new SMIMEMessage(msg);
        // getMessage gives the first part's body without the CRLF that precedes the next
        // delimiter.
        assertEquals("hello", new String(smime.getMessage(), "ISO-8859-1"));
        assertEquals(PKCSOID.SIGNED_DATA_OID, smime.getContentInfo().getContentType());
    }

    @Test
    void pkcs10BodyGivesCertificationRequest() throws Exception {
        SMIMEMessage smime = new SMIMEMessage(read("request.eml"));
        assertNotNull(smime.getCertificationRequest());
        // A PKCS #10 body leaves the ContentInfo null, the reverse of the signed case.
        assertNull(smime.getContentInfo());
    }

    @Test
    void cloneKeepsTheBody() throws Exception {
        // getBytes must put the blank line back between header and body for the reparse
        SMIMEMessage smime = new SMIMEMessage(read("request.eml"));
        // If the blank line were lost, the reparsed copy would read the whole message as header,
        // and its body would differ from the original's.
        assertArrayEquals(smime.getBody(), ((SMIMEMessage) smime.clone()).getBody());
    }

    @Test
    void base64BodyOfNeitherTypeIsRejected() {
        // the body is SEQUENCE { INTEGER 1 }
        byte[] msg = ("Content-Type: application/pkcs7-mime\r\nContent-Transfer-Encoding: base64\r\n"
                      + "\r\nMAMCAQE=\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // The base64 decodes to valid DER, so the IOException must come from the structure
        // matching neither a ContentInfo nor a certification request.
        assertThrows(IOException.class, () -> new SMIMEMessage(msg));
    }
}
