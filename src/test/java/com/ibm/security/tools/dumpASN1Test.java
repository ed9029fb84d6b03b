/*
 * Runs the dumpASN1 command-line tool in-process and checks its printed dump twice: once on a DER
 * certificate file from the test resources, and once on raw bytes fed through standard input. The
 * tool looks up OID names over HTTP, so a loopback server is started once before any test and
 * stopped after all of them. Every run goes through dump, which swaps the standard streams and
 * clears the tool's static counters before calling main.
 */
package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import oidserver.OidServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class dumpASN1Test {

    private static HttpServer server;

    // Port 80: the OID file URL in dumpASN1OidList has no port, and stubs/hosts
    // (-Djdk.net.hosts.file, set for surefire) maps oids.example to 127.0.0.1.
    @BeforeAll
    static void startOidServer() throws Exception {
        server = OidServer.start(80);
    }

    @AfterAll
    static void stopOidServer() {
        server.stop(0);
    }

    // Runs dumpASN1.main with stdin as standard input and returns what it printed.
    private static String dump(byte[] stdin, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        System.setOut(new PrintStream(out, true));
        System.setIn(new ByteArrayInputStream(stdin));
        // The counters are static and survive between runs. Without this reset, the second dump in
        // reportsInconsistentLength would print a summary that also counted the first run's error.
        dumpASN1.noErrors = 0;
        dumpASN1.noWarnings = 0;
        try {
            dumpASN1.main(args);
        } finally {
            // Restored in finally so that a main that throws does not leave later tests printing
            // into this buffer or reading this input.
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        return out.toString();
    }

    @Test
    void dumpsCertificate() throws Exception {
        // openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -subj /CN=t, PrintableString names
        String file = Paths.get(dumpASN1Test.class.getResource("cert.der").toURI()).toString();
        // An empty standard input is passed, since the certificate is named by the path argument.
        String out = dump(new byte[0], file);
        // Each line shows offset, length and type. The inner SEQUENCE starts at offset 4 because a
        // length of 332 needs the long form: tag, 0x82 and two length octets make a 4-byte header.
        assertTrue(out.startsWith("    0    332: SEQUENCE {\n"
                + "    4    242:   SEQUENCE {\n"
                + "    7      3:     [0] {\n"
                + "    9      1:       INTEGER 2\n"
                + "            :       }\n"), out);
        // descriptions from the served dumpasn1.cfg; the curve is not in it
        assertTrue(out.contains("   52      3:           OBJECT IDENTIFIER commonName (2 5 4 3)\n"
                + "   57      1:           PrintableString 't'\n"), out);
        // A known OID is printed with its name from the served file and its arcs in parentheses.
        // The curve OID, absent from that file, is printed only as a quoted arc string.
        assertTrue(out.contains("  110      7:         OBJECT IDENTIFIER ecPublicKey (1 2 840 10045 2 1)\n"
                + "  119      8:         OBJECT IDENTIFIER '1 2 840 10045 3 1 7'\n"), out);
        assertTrue(out.contains("   62     13:       UTCTime '261215093106Z'\n"), out);
        assertTrue(out.contains("  211      5:           OCTET STRING, encapsulates {\n"
                + "  213      3:               SEQUENCE {\n"
                + "  215      1:                 BOOLEAN TRUE\n"), out);
        assertTrue(out.endsWith("            :   }\n\n0 warnings, 0 errors.\n"), out);
    }

    @Test
    void reportsInconsistentLength() {
        // SEQUENCE declares 4 content bytes, but its INTEGER and NULL take 5; read from standard input
        String out = dump(new byte[] { 0x30, 0x04, 0x02, 0x01, 0x05, 0x05, 0x00 });
        // The offsets trace as follows: the INTEGER sits at 2, after the two-byte SEQUENCE header,
        // and the NULL at 5, after the INTEGER's three bytes. The contents end at 7, one past the
        // declared 2 + 4 = 6, which gives the -1.
        assertEquals("    0      4: SEQUENCE {\n"
                + "    2      1:   INTEGER 5\n"
                + "    5      0:   NULL\n"
                + "Error: Inconsistent object length, -1 byte difference.\n"
                + "            :   }\n"
                + "\n0 warnings, 1 error.\n", out);
        // nine length octets overflow a long to 2; the length is bad, not 2
        out = dump(new byte[] { 0x04, (byte) 0x89, 1, 0, 0, 0, 0, 0, 0, 0, 2, 'h', 'i' });
        // Tag 0x04 with 0x89 is the long form with nine length octets. Had the overflowed value
        // been used, it would have matched the two remaining bytes 'h' 'i' and passed without any
        // error.
        assertTrue(out.contains("Error: Object length -1 goes past the end of the data."), out);
    }
}
