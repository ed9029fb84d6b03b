/*
 * Builds and reads PFX files for the tools on top of BasicPFX, to which most methods here
 * delegate, adding tracing and fixing the iteration count at 2048. Writing has an order: bags are
 * added as unencrypted or password-encrypted contents, and applyMac is called once everything has
 * been added. Reading first checks integrity, either the MAC with a password or a signature with a
 * certificate. It then asks for certificates or keys one pass at a time, where the arguments given
 * select which kind of protected contents is searched. protectWithPasswordPrivacy performs the
 * password encryption of one SafeContents and builds its EncryptedData wrapper.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.EncryptedContentInfo;
import com.ibm.security.pkcs7.EncryptedData;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A PKCS #12 PFX as the genPKCS12PFX and parsePKCS12PFX tools use it: bags are
 * added unencrypted or with password privacy, then the MAC is applied; a read
 * PFX is checked by its MAC or by its SignedData signature, and its contents
 * are read back in separate unprotected, password and public-key passes.
 */
public class PKCS12PFX extends BasicPFX
{
  // The iteration count PFX uses for bag encryption and the MAC.
  private static final int ITERATION_COUNT = 2048;
  /**
   * Bytes of random salt drawn for each password encryption.
   */
  private static final int SALT_LENGTH = 20;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.PKCS12PFX";

  /**
   * For building a new PFX: add bags, then call applyMac.
   */
  public PKCS12PFX()
  {
    if (debug != null) {
      debug.entry(16384L, className, "PKCS12PFX");
      debug.exit(16384L, className, "PKCS12PFX");
    }
  }

  // Parse the DER encoding of a PFX.
  public PKCS12PFX(byte[] encoding) throws IOException
  {
    // Parsing is done by BasicPFX.
    super(encoding);
    if (debug != null) {
      debug.entry(16384L, className, "PKCS12PFX", encoding);
      debug.exit(16384L, className, "PKCS12PFX");
    }
  }

  /**
   * Add the bags as one unencrypted SafeContents (a Data ContentInfo).
   */
  public synchronized void addSafeBags(SafeBag[] bags)
    throws IOException, PKCSException
  {
    if (debug != null)
      debug.entry(16384L, className, "addSafeBags", bags);

    // The bags go into one SafeContents, and protect(1) turns it into the ContentInfo added to the
    // authSafe.
    addContentToAuthSafe(new SafeContents(bags, provider).protect(1));

    if (debug != null)
      debug.exit(16384L, className, "addSafeBags");
  }

  /**
   * Add the bags as one SafeContents encrypted with "PBEWithSHAAnd" + algorithm
   * (e.g. 40BitRC2, 128BitRC2, 40BitRC4, 128BitRC4, 2KeyTripleDES,
   * 3KeyTripleDES) under the password.
   */
  public synchronized void addSafeBagsWithPasswordPrivacy(SafeBag[] bags,
                                                          String algorithm,
                                                          char[] password)
    throws NoSuchAlgorithmException, IOException, PKCSException
  {
    if (debug != null) {
      Object[] args = {bags, algorithm, password};
      debug.entry(16384L, className, "addSafeBagsWithPasswordPrivacy", args);
    }

    // Delegates unchanged; this override adds only tracing and synchronization.
    super.addSafeBagsWithPasswordPrivacy(bags, algorithm, password);

    if (debug != null)
      debug.exit(16384L, className, "addSafeBagsWithPasswordPrivacy");
  }

  /**
   * Apply the password integrity MAC (HMAC-SHA1) over everything added so far.
   */
  public synchronized void applyMac(char[] password)
    throws PKCSException, NoSuchAlgorithmException, IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "applyMac", password);

    // The MAC key is derived with 2048 iterations; call this after the last add, since it covers
    // only what the PFX holds at this point.
    super.applyMac(password, ITERATION_COUNT);

    if (debug != null)
      debug.exit(16384L, className, "applyMac");
  }

  /**
   * Return a copy of the MacData.
   * @return the MacData, or null if this PFX has none.
   */
  public MacData getMacData()
  {
    if (debug != null)
      debug.entry(16384L, className, "getMacData");

    MacData result = super.getMacData();

    if (debug != null)
      debug.exit(16384L, className, "getMacData", result);
    return result;
  }

  public boolean verifyMac(char[] password) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "verifyMac", password);

    boolean result = super.verifyMac(password);

    if (debug != null)
      debug.exit(16384L, className, "verifyMac", new Boolean(result));
    return result;
  }

  /**
   * @return true if the authSafe is SignedData (public-key integrity mode).
   */
  public boolean hasDigitalSignature()
  {
    if (debug != null)
      debug.entry(16384L, className, "hasDigitalSignature");

    // A PFX with no authSafe counts as unsigned rather than failing.
    boolean result = authSafe != null
                     && authSafe.getContentType().equals(PKCSOID.SIGNED_DATA_OID);

    if (debug != null)
      debug.exit(16384L, className, "hasDigitalSignature", new Boolean(result));
    return result;
  }

  /**
   * Verify the SignedData authSafe with the certificate's public key.
   * @return true if a signature verifies; false if it does not, if the PFX is
   *         not signed or if no certificate is given.
   */
  public boolean verifySignature(Certificate certificate) throws Exception
  {
    if (debug != null)
      debug.entry(16384L, className, "verifySignature", certificate);

    boolean result = false;
    // The certificate is checked first, so a null certificate returns false without reading the
    // authSafe; the cast is reached only when the content type is SignedData.
    if (certificate != null && hasDigitalSignature())
      result = ((SignedData) authSafe.getContent()).verify(certificate);

    if (debug != null)
      debug.exit(16384L, className, "verifySignature", new Boolean(result));
    return result;
  }

  /**
   * Return the certificates of one pass: with neither password nor private key
   * those in unencrypted contents; with a password those in password-encrypted
   * contents; with a private key and its certificate those in public-key
   * encrypted contents.
   * @return the certificates, or null if there are none.
   */
  public Certificate[] getCertificates(char[] password, PrivateKey privateKey,
                                       Certificate certificate)
    throws IOException, PKCSException
  {
    if (debug != null) {
      Object[] args = {password, privateKey, certificate};
      debug.entry(16384L, className, "getCertificates", args);
    }

    // The last argument is true when a password or a private key is given; with both null it is
    // false, and the unencrypted pass is read.
    Certificate[] result = super.getCertificates(password, privateKey, certificate,
                                                 password != null || privateKey != null);

    if (debug != null)
      debug.exit(16384L, className, "getCertificates", result);
    return result;
  }

  /**
   * Return the shrouded keys of one pass (see getCertificates), still encrypted.
   * @return the keys, or null if there are none.
   */
  public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password, PrivateKey privateKey,
                                                   Certificate certificate)
    throws IOException, PKCSException
  {
    if (debug != null) {
      Object[] args = {password, privateKey, certificate};
      debug.entry(16384L, className, "getShroudedKeys", args);
    }

    // Same pass selection as getCertificates.
    EncryptedPrivateKeyInfo[] result =
      super.getShroudedKeys(password, privateKey, certificate,
                            password != null || privateKey != null);

    if (debug != null)
      debug.exit(16384L, className, "getShroudedKeys", result);
    return result;
  }

  /**
   * Return the private keys of the key bags of one pass (see getCertificates).
   * @return the keys, or null if there are none.
   */
  public PrivateKeyInfo[] getPrivateKeys(char[] password, PrivateKey privateKey,
                                         Certificate certificate)
    throws IOException, PKCSException
  {
    if (debug != null) {
      Object[] args = {password, privateKey, certificate};
      debug.entry(16384L, className, "getPrivateKeys", args);
    }

    // Same pass selection as getCertificates.
    PrivateKeyInfo[] result = super.getPrivateKeys(password, privateKey, certificate,
                                                   password != null || privateKey != null);

    if (debug != null)
      debug.exit(16384L, className, "getPrivateKeys", result);
    return result;
  }

  /*
   * Encrypt the SafeContents encoding with "PBEWith" + hash + "And" +
   * algorithm, a fresh random salt and ITERATION_COUNT iterations, and wrap it
   * in an EncryptedData ContentInfo. BasicPFX.getBags reads it back with the
   * same name for SecretKeyFactory and Cipher.
   */
  ContentInfo protectWithPasswordPrivacy(byte[] derBytes, String hash,
                                         String algorithm, char[] password)
    throws IOException, PKCSException, NoSuchAlgorithmException
  {
    if (debug != null) {
      Object[] args = {derBytes, hash, algorithm, password};
      debug.entry(8192L, className, "protectWithPasswordPrivacy", args);
    }

    // For example, hash SHA and algorithm 40BitRC2 give PBEWithSHAAnd40BitRC2; the same name
    // drives the OID lookup, the key factory and the cipher.
    String transformation = "PBEWith" + hash + "And" + algorithm;
    // Fails with NoSuchAlgorithmException for a name without a PKCS #12 OID.
    AlgorithmId algorithmId = AlgorithmId.get(transformation);

    // A fresh salt for each call, so encrypting the same contents twice gives different
    // ciphertext.
    byte[] salt = new byte[SALT_LENGTH];
    new SecureRandom().nextBytes(salt);

    byte[] encrypted;
    try {
      SecretKeyFactory factory;
      Cipher cipher;
      // A named provider is used for both the factory and the cipher; otherwise the platform picks
      // one for each.
      if (provider != null) {
        factory = SecretKeyFactory.getInstance(transformation, provider);
        cipher = Cipher.getInstance(transformation, provider);
      } else {
        factory = SecretKeyFactory.getInstance(transformation);
        cipher = Cipher.getInstance(transformation);
      }
      // Only the password goes into the key spec; the salt and the iteration count reach the
      // cipher through the PBE parameters.
      SecretKey key = factory.generateSecret(new PBEKeySpec(password));
      cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, ITERATION_COUNT));
      encrypted = cipher.doFinal(derBytes);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null)
        debug.exception(8192L, className, "protectWithPasswordPrivacy", e);
      // NoSuchAlgorithmException keeps its type, so callers can tell an unavailable algorithm from
      // other failures, which become a PKCSException holding the cause.
      throw e;
    } catch (Exception e) {
      if (debug != null)
        debug.exception(8192L, className, "protectWithPasswordPrivacy", e);
      throw new PKCSException(e, "Unable to encrypt bag contents (" + e.toString() + ")");
    }

    // pkcs-12PbeParams ::= SEQUENCE { salt OCTET STRING, iterations INTEGER }
    DerOutputStream params = new DerOutputStream();
    // The salt and count written here are the ones given to cipher.init, so a reader can derive
    // the same key.
    params.putOctetString(salt);
    params.putInteger(ITERATION_COUNT);
    DerOutputStream paramsSeq = new DerOutputStream();
    // Wrapping in a SEQUENCE gives the encoded parameters stored in the AlgorithmIdentifier.
    paramsSeq.write(DerValue.tag_Sequence, params);

    // The OID comes from the name lookup, so the algorithm written matches the cipher used.
    AlgorithmId contentAlgId =
      new AlgorithmId(algorithmId.getOID(), paramsSeq.toByteArray(), provider);
    // The content type DATA labels what the ciphertext holds: the encoded SafeContents passed in
    // as derBytes.
    EncryptedContentInfo info =
      new EncryptedContentInfo(PKCSOID.DATA_OID, contentAlgId, encrypted, provider);
    ContentInfo result = new ContentInfo(new EncryptedData(info, null, provider), provider);

    if (debug != null)
      debug.exit(8192L, className, "protectWithPasswordPrivacy", result);
    return result;
  }
}
