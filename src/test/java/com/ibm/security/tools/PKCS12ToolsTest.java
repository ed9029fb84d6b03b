/*
 * Runs the PKCS #12 command-line tools as child JVMs and checks their printed output and the files
 * they leave. A typical test generates a PFX with genPKCS12PFX in the temporary directory, parses
 * it with parsePKCS12PFX, and compares the extracted files with the fixtures the PFX was built
 * from. Other tests parse fixed PFX files protected by passwords or by public keys. The child's
 * classpath is built from the code sources of the tools and of the Bouncy Castle provider.
 */
package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * genPKCS12PFX and parsePKCS12PFX end to end. They write to the working directory and call
 * System.exit, so each run is a child JVM in a temporary directory.
 */
class PKCS12ToolsTest {

    /**
     * JUnit supplies a fresh directory for each test, so output counts never include files from
     * another test.
     */
    @TempDir
    Path dir;

    private static Path fixture(String name) throws Exception {
        return Paths.get(PKCS12ToolsTest.class.getResource("/com/ibm/security/pkcs12/" + name).toURI());
    }

    private String run(String tool, String... args) throws Exception {
        // The classpath comes from the locations the tool class and the provider class were loaded
        // from, so the child runs the same build as the test.
        String cp = Paths.get(genPKCS12PFX.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            + File.pathSeparator
            + Paths.get(BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.security.properties=" + Paths.get("stubs/java.security").toAbsolutePath(),
            "-cp", cp, "com.ibm.security.tools." + tool));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read drain the process and puts both streams in the
        // failure message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Output is also searched for ERROR, so a failure reported only as text still fails the
        // test even with exit code 0.
        assertFalse(out.contains("ERROR"), out);
        return out;
    }

    // count files are written (the passes do not repeat bags); the named ones byte for byte as
    // the fixture that went in.
    private void assertOutputs(int count, String... expected) throws Exception {
        List<String> names = new ArrayList<>();
        // Only names with the p12pfx prefix are counted, which leaves out the .p12 file the
        // generator writes.
        for (File f : dir.toFile().listFiles())
            if (f.getName().startsWith("p12pfx"))
                names.add(f.getName());
        assertEquals(count, names.size(), names.toString());
        // expected holds pairs: an output file name, then the fixture it must equal.
        for (int i = 0; i < expected.length; i += 2)
            assertArrayEquals(Files.readAllBytes(fixture(expected[i + 1])),
                              Files.readAllBytes(dir.resolve(expected[i])), expected[i]);
    }

    @Test
    void genThenParseWithPasswordPrivacy() throws Exception {
        run("genPKCS12PFX", "-m", "pw", "-c", fixture("cert.der").toString(), "-k",
            fixture("key.der").toString(), "-s", fixture("skey.der").toString(), "-p", "3KeyTripleDES");
        // The generator leaves genPKCS12PFX.p12 in the shared working directory, which this parse
        // step reads by relative name.
        String out = run("parsePKCS12PFX", "-f", "genPKCS12PFX.p12", "-m", "pw", "-p", "pw");
        assertTrue(out.contains("HMAC is verified."), out);
        // p12pfx0.pri is the decrypted shrouded key, p12pfx1.pri the key bag's key
        assertOutputs(4, "p12pfx0.cer", "cert.der", "p12pfx0.epri", "skey.der",
                      "p12pfx0.pri", "key.der", "p12pfx1.pri", "key.der");
    }

    @Test
    void genWithoutCertificateAndWithOneOption() throws Exception {
        // the local key ID has no certificate to come from
        run("genPKCS12PFX", "-m", "pw", "-k", fixture("key.der").toString());
        String out = run("parsePKCS12PFX", "-f", "genPKCS12PFX.p12", "-m", "pw");
        assertTrue(out.contains("HMAC is verified."), out);
        // With no certificate in the PFX, the single key is the only output, as p12pfx0.pri.
        assertOutputs(1, "p12pfx0.pri", "key.der");
        // a bare file counts as a cert file, so three arguments are enough
        run("genPKCS12PFX", fixture("cert.der").toString(), "-m", "pw");
    }

    @Test
    void parseOpensslPfx() throws Exception {
        String out = run("parsePKCS12PFX", "-f", fixture("openssl.p12").toString(), "-m", "pw", "-p", "pw");
        assertTrue(out.contains("HMAC is verified."), out);
        // plus p12pfx0.epri, openssl's own encryption of the key
        assertOutputs(3, "p12pfx0.cer", "cert.der", "p12pfx0.pri", "key.der");
    }

    @Test
    void parseSignedPfxWithEnvelopedContent() throws Exception {
        // No passwords are passed; the certificate and key given let the parser check the
        // signature and open the enveloped content.
        String out = run("parsePKCS12PFX", "-f", fixture("pk.p12").toString(),
                         "-c", fixture("cert.der").toString(), "-k", fixture("key.der").toString());
        assertTrue(out.contains("Signature is verified."), out);
        assertTrue(out.contains("Found 1 pubkey-protected private keys."), out);
        // Two files: the certificate and the private key recovered with the given key.
        assertOutputs(2, "p12pfx0.cer", "cert.der", "p12pfx0.pri", "key.der");
    }
}
