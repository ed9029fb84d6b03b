/*
 * Extracts the certificates, shrouded keys and private keys from a PKCS #12 PFX file named on the
 * command line and writes each one to its own file in the working directory. main first parses the
 * flags into a PFX file name, an optional MAC password, a list of decryption passwords and
 * optional certificate and private key files, then builds a PKCS12PFX from the file's bytes. It
 * checks integrity by HMAC or signature, then pools each kind of item from three lookups:
 * unprotected content, each password in turn, and public-key-protected content. convertPrivateKey
 * turns the raw key file into the PrivateKey that last lookup needs, and usage prints the command
 * syntax on argument errors.
 */
package com.ibm.security.tools;

import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.x509.X509CertImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;

/*
 * To parse PKCS #12 PFX files.
 */

public class parsePKCS12PFX {
    /**
     * Parser states: each flag selects which value the following arguments fill, and the switch in
     * main dispatches on the current state.
     */
    final static int CERT = 1;
    final static int KEY = 2;
    final static int PWD = 3;
    final static int MAC = 4;
    final static int INP = 5;

    /*
     * To create a private key object from an array of bytes.
     */
    private static PrivateKey convertPrivateKey(byte[] keyBytes)
            throws PKCSException {
        // Tries the bytes first as a PKCS #8 encoding of an RSA key through the JCA KeyFactory.
        // Any failure there, including a key of another algorithm, falls through to parsing them
        // as a PrivateKeyInfo. Only a failure of both reaches the caller, as a PKCSException
        // wrapping the second error.
        PrivateKey pri = null;
        try {
            System.out.println("Trying to create the private key as a " +
                    "PKCS8EncodedKeySpec.");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            pri = factory.generatePrivate(keySpec);
        } catch (Exception ex) {
            try {
                System.out.println("Trying to create the private key as a " +
                        "PrivateKeyInfo.");
                // PrivateKeyInfo is assigned straight to the PrivateKey result, so the fallback
                // needs no further conversion.
                pri = new PrivateKeyInfo(keyBytes);
            } catch (Exception ex2) {
                throw new PKCSException(ex2, "Couldn't create private key.");
            }
        }
        // Guards against a null key so callers never receive null from this method.
        if (pri == null) {
            throw new PKCSException("ERROR:  Could not create private key.");
        }
        return pri;
    }

    /**
     * Exits with status 1 for argument errors and 2 when the integrity check fails; an exception
     * after parsing starts is printed and main returns normally.
     */
    public static void main(String[] args) {
        // Starts in CERT, so a leading argument given without any flag is taken as the certificate
        // file name.
        int state = CERT;

        String pfxFileStr = null;
        char[] hmacPwd = null;
        // Holds one char array per -p value in command-line order, and that order fixes the order
        // of password-protected items in the output.
        Vector decryptorPwds = new Vector();
        String certFileStr = null;
        String keyFileStr = null;

        // Fewer than two arguments cannot hold even -f and a file name.
        if (args.length < 2) {
            usage();
            System.exit(1);
        }

        try {
            for (int argNum = 0; argNum < args.length; argNum++) {
                String arg = args[argNum];

                // Each flag switches state and skips itself, so the switch reads the argument
                // after it. For example, with -f a.p12 -p x y, a.p12 becomes the PFX file, and
                // both x and y are added as passwords because the state stays PWD until another
                // flag appears.
                if (arg.equals("-c")) {
                    state = CERT;
                    ++argNum;
                }

                if (arg.equals("-k")) {
                    state = KEY;
                    ++argNum;
                }

                if (arg.equals("-p")) {
                    state = PWD;
                    ++argNum;
                }

                if (arg.equals("-m")) {
                    state = MAC;
                    ++argNum;
                }

                if (arg.equals("-f")) {
                    state = INP;
                    ++argNum;
                }

                // Every state except PWD accepts one value; a second value, from a repeated flag
                // or an extra bare argument, prints an error and exits with status 1.
                switch (state) {
                    case CERT:
                        if (certFileStr != null) {
                            System.out.println("ERROR: Certificate has already " +
                                    "been specified.");
                            usage();
                            System.exit(1);
                        }
                        certFileStr = args[argNum];
                        break;

                    case KEY:
                        if (keyFileStr != null) {
                            System.out.println("ERROR: Private key has already " +
                                    "been specified.");
                            usage();
                            System.exit(1);
                        }
                        keyFileStr = args[argNum];
                        break;

                    case PWD:
                        System.out.println("adding password to pwd vector");
                        decryptorPwds.addElement(args[argNum].toCharArray());
                        break;

                    case MAC:
                        if (hmacPwd != null) {
                            System.out.println("ERROR: HMAC password has already " +
                                    "been specified.");
                            usage();
                            System.exit(1);
                        }
                        hmacPwd = args[argNum].toCharArray();
                        break;

                    case INP:
                        if (pfxFileStr != null) {
                            System.out.println("ERROR: PFX file has already " +
                                    "been specified.");
                            usage();
                            System.exit(1);
                        }
                        pfxFileStr = args[argNum];
                        break;
                }
            }
            // Only the PFX file is required; the other inputs just enable the integrity and
            // decryption paths below.
            if (pfxFileStr == null) {
                System.out.println("ERROR: PFX file must be specified!");
                usage();
                System.exit(1);
            }

            /*
             * To create the PKCS #12 PFX object.
             */
            System.out.println("Creating a PKCS #12 PFX from " + pfxFileStr);
            FileInputStream fi = new FileInputStream(pfxFileStr);
            // The buffer is sized from available() and filled with one read, and the whole
            // encoding goes to the PKCS12PFX constructor to parse.
            byte[] pfxBytes = new byte[fi.available()];
            fi.read(pfxBytes);
            fi.close();
            PKCS12PFX pfx = new PKCS12PFX(pfxBytes);

            /*
             * To create the certificate and private key objects.
             */
            X509CertImpl cert = null;
            PrivateKey pri = null;
            // The certificate and key are loaded only when named; the public-key-protected lookups
            // later need both.
            if (certFileStr != null) {
                System.out.println("Creating certificate from " +
                        certFileStr);
                fi = new FileInputStream(certFileStr);
                cert = new X509CertImpl(fi);
                fi.close();
            }

            if (keyFileStr != null) {
                System.out.println("Creating private key from " + keyFileStr);
                fi = new FileInputStream(keyFileStr);
                byte[] keyBytes = new byte[fi.available()];
                fi.read(keyBytes);
                fi.close();
                pri = convertPrivateKey(keyBytes);
            }

            /*
             * To verify the integrity of the PFX PDU.
             */
            if (pfx.getMacData() != null) {
                // MAC data takes precedence. When it is present only the HMAC is checked, with the
                // -m password, which is null if -m was not given. The signature branch runs only
                // for files without MAC data, and a file with neither is processed with no check.
                System.out.println("Verifying HMAC.");
                if (pfx.verifyMac(hmacPwd)) {
                    System.out.println("HMAC is verified.");
                } else {
                    System.out.println("HMAC is not verified.");
                    System.exit(2);
                }
            } else if (pfx.hasDigitalSignature()) {
                System.out.println("Verifying digital signature.");
                // cert is null here unless -c was given; a failed check exits with status 2 before
                // anything is extracted.
                if (pfx.verifySignature(cert)) {
                    System.out.println("Signature is verified.");
                } else {
                    System.out.println("Signature is not verified.");
                    System.exit(2);
                }
            }

            /*
             * To get all certificates from the PFX PDU.
             */
            System.out.println("Getting all certificates.");
            // Results from every lookup are appended to one vector, so the output order is
            // unprotected items, then each password's items, then public-key-protected items; the
            // same pattern repeats for shrouded and private keys.
            Vector certVector = new Vector();
            Certificate[] certs = null;

            // Null for all three arguments asks for content that needs no decryption; a null
            // result means none was found and is skipped.
            Certificate[] certArray = pfx.getCertificates(null, null, null);
            if (certArray != null) {
                System.out.println("Found " + certArray.length +
                        " unprotected certificates.");
                for (int i = 0; i < certArray.length; i++) {
                    certVector.addElement(certArray[i]);
                }
            }

            if (decryptorPwds.size() > 0) {
                for (int i = 0; i < decryptorPwds.size(); i++) {
                    // Each password is passed on its own and its results appended, so items come
                    // out grouped by password in command-line order.
                    certArray = pfx.getCertificates((char[])
                            decryptorPwds.elementAt(i), null, null);
                    if (certArray != null) {
                        System.out.println("Found " + certArray.length +
                                " password-protected certificates.");
                        for (int j = 0; j < certArray.length; j++) {
                            certVector.addElement(certArray[j]);
                        }
                    }
                }
            }

            // The public-key lookup needs both -c and -k; with only one of them it is skipped.
            if ((cert != null) && (pri != null)) {
                certArray = pfx.getCertificates(null, pri, cert);
                if (certArray != null) {
                    System.out.println("Found " + certArray.length +
                            " pubkey-protected certificates.");
                    for (int i = 0; i < certArray.length; i++) {
                        certVector.addElement(certArray[i]);
                    }
                }
            }

            // certs stays null when nothing was found, which the output step reports as no
            // certificates.
            if (certVector.size() > 0) {
                certs = new Certificate[certVector.size()];
                for (int i = 0; i < certVector.size(); i++) {
                    certs[i] = (Certificate) certVector.elementAt(i);
                }
            }

            /*
             * To get all shrouded private keys from the PFX PDU.
             */
            System.out.println("Getting all shrouded keys.");
            Vector shrKeyVector = new Vector();
            EncryptedPrivateKeyInfo[] shrKeys = null;

            EncryptedPrivateKeyInfo[] shrKeyArray =
                    pfx.getShroudedKeys(null, null, null);
            if (shrKeyArray != null) {
                System.out.println("Found " + shrKeyArray.length +
                        " unprotected shrouded keys.");
                for (int i = 0; i < shrKeyArray.length; i++) {
                    shrKeyVector.addElement(shrKeyArray[i]);
                }
            }

            if (decryptorPwds.size() > 0) {
                for (int i = 0; i < decryptorPwds.size(); i++) {
                    shrKeyArray =
                            pfx.getShroudedKeys((char[]) decryptorPwds.elementAt(i),
                                    null, null);
                    if (shrKeyArray != null) {
                        System.out.println("Found " + shrKeyArray.length +
                                " password-protected shrouded keys.");
                        for (int j = 0; j < shrKeyArray.length; j++) {
                            shrKeyVector.addElement(shrKeyArray[j]);
                        }
                    }
                }
            }

            if ((cert != null) && (pri != null)) {
                // Same public-key lookup as for certificates, now returning shrouded keys.
                shrKeyArray = pfx.getShroudedKeys(null, pri, cert);
                if (shrKeyArray != null) {
                    System.out.println("Found " + shrKeyArray.length +
                            " pubkey-protected shrouded keys.");
                    for (int i = 0; i < shrKeyArray.length; i++) {
                        shrKeyVector.addElement(shrKeyArray[i]);
                    }
                }
            }

            if (shrKeyVector.size() > 0) {
                shrKeys = new EncryptedPrivateKeyInfo[shrKeyVector.size()];
                for (int i = 0; i < shrKeyVector.size(); i++) {
                    shrKeys[i] = (EncryptedPrivateKeyInfo) shrKeyVector.elementAt(i);
                }
            }

            /*
             * To get all private keys from the PFX PDU.
             */
            System.out.println("Getting all private keys.");
            Vector priKeyVector = new Vector();
            PrivateKeyInfo[] priKeys = null;

            // Shrouded keys are decrypted with the -m password, not the -p passwords, and each
            // result is parsed as a PrivateKeyInfo. A key whose decryption or parsing throws is
            // left out without a message. These decrypted keys come first in the private-key list,
            // ahead of those returned directly below.
            if (shrKeys != null) {
                System.out.println("Converting " + shrKeys.length +
                        " shrouded keys to private keys.");
                for (int i = 0; i < shrKeys.length; i++) {
                    try {
                        byte[] priKeyBytes = shrKeys[i].decrypt(hmacPwd);
                        priKeyVector.addElement(new PrivateKeyInfo(priKeyBytes));
                    } catch (Exception ex) {
                    }
                }
            }

            // Unlike the decrypted keys above, these PrivateKeyInfo objects come straight from the
            // PFX.
            PrivateKeyInfo[] priKeyArray = pfx.getPrivateKeys(null, null, null);
            if (priKeyArray != null) {
                System.out.println("Found " + priKeyArray.length +
                        " unprotected private keys.");
                for (int i = 0; i < priKeyArray.length; i++) {
                    priKeyVector.addElement(priKeyArray[i]);
                }
            }

            if (decryptorPwds.size() > 0) {
                for (int i = 0; i < decryptorPwds.size(); i++) {
                    priKeyArray = pfx.getPrivateKeys((char[])
                            decryptorPwds.elementAt(i), null, null);
                    if (priKeyArray != null) {
                        System.out.println("Found " + priKeyArray.length +
                                " password-protected private keys.");
                        for (int j = 0; j < priKeyArray.length; j++) {
                            priKeyVector.addElement(priKeyArray[j]);
                        }
                    }
                }
            }

            if ((cert != null) && (pri != null)) {
                priKeyArray = pfx.getPrivateKeys(null, pri, cert);
                if (priKeyArray != null) {
                    System.out.println("Found " + priKeyArray.length +
                            " pubkey-protected private keys.");
                    for (int i = 0; i < priKeyArray.length; i++) {
                        priKeyVector.addElement(priKeyArray[i]);
                    }
                }
            }

            // Copied into an array so that output indexes follow the collection order built above.
            if (priKeyVector.size() > 0) {
                priKeys = new PrivateKeyInfo[priKeyVector.size()];
                for (int i = 0; i < priKeyVector.size(); i++) {
                    priKeys[i] = (PrivateKeyInfo) priKeyVector.elementAt(i);
                }
            }

            /*
             * To write the objects to disk.
             */
            if (certs != null) {
                System.out.println("Found " + certs.length + " certificates.");
                for (int i = 0; i < certs.length; i++) {
                    // Indexes restart at zero for each kind, so names differ only by extension;
                    // two certificates and one private key give p12pfx0.cer, p12pfx1.cer and
                    // p12pfx0.pri. Existing files with these names in the working directory are
                    // overwritten.
                    String outputStr = "p12pfx" + i + ".cer";
                    System.out.println("Writing certificate to " + outputStr);
                    // Writes the certificate's encoded bytes exactly as getEncoded returns them.
                    byte[] encoding = certs[i].getEncoded();
                    FileOutputStream op = new FileOutputStream(outputStr);
                    op.write(encoding);
                    op.close();
                }
            } else
                System.out.println("Found no certificates.");

            if (shrKeys != null) {
                System.out.println("Found " + shrKeys.length + " shrouded keys.");
                for (int i = 0; i < shrKeys.length; i++) {
                    String outputStr = "p12pfx" + i + ".epri";
                    System.out.println("Writing shrouded key to " + outputStr);
                    // Each shrouded key is written still encrypted, through its own write method.
                    shrKeys[i].write(outputStr, false);
                }
            } else
                System.out.println("Found no shrouded keys.");

            if (priKeys != null) {
                System.out.println("Found " + priKeys.length + " private keys.");
                for (int i = 0; i < priKeys.length; i++) {
                    String outputStr = "p12pfx" + i + ".pri";
                    System.out.println("Writing private key to " + outputStr);
                    // When every shrouded key decrypted, shrouded key N also appears here as
                    // p12pfxN.pri, because the decrypted keys lead this list.
                    priKeys[i].write(outputStr, false);
                }
            } else
                System.out.println("Found no private keys.");
        } catch (Exception ex) {
            // Unreadable files, parse errors and a flag given as the last argument with no value
            // after it all land here. The error and stack trace are printed and main returns
            // without a nonzero exit status.
            System.out.println("ERROR: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Prints the command syntax; each caller then exits with status 1.
     */
    private static void usage() {
        System.out.println("Usage: parsePKCS12PFX -f PFX_file [-m mac_pwd] [-p pwd1 pwd2...]");
        System.out.println("                      [-c cf] [-k kf]");
        System.out.println("  where PFX_file is the PFX-containing file");
        System.out.println("        mac_pwd is the password used for data integrity");
        System.out.println("        -p is followed by one or more passwords to decrypt data with ");
        System.out.println("        -c is followed by a certificate file used to decrypt data ");
        System.out.println("           or verify a digital signature");
        System.out.println("        -k is followed by a private key file corresponding to the");
        System.out.println("           certificate's public key");
    }
}
