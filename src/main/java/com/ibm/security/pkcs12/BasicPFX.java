package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.DigestInfo;
import com.ibm.security.pkcs7.EncryptedContentInfo;
import com.ibm.security.pkcs7.EncryptedData;
import com.ibm.security.pkcs7.EnvelopedData;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The personal information exchange structure (abbreviated PFX) is used to 
 * transfer personal information from one platform to another.  
 * The information is protected by password privacy and/or password integrity.
 *
 * Defined in PKCS #12 v1.0 as follows:
 *
 * PFX ::= SEQUENCE {
 *         version         INTEGER {v3 -- (3)(1)},
 *         authSafe        ContentInfo,   -- password privacy/integrity mode
 *         macData         MacData OPTIONAL      -- password integrity mode
 * }
 */
abstract class BasicPFX extends PKCSDerObject
{
  // PFX version
  private BigInteger version = BigInteger.valueOf(3);

  /**
   * The encoded authSafe that encode writes and the MAC covers. It is set by a constructor, by
   * decode or by applyMac.
   */
  ContentInfo authSafe;         // ContainInfo for AuthenticatedSafe material
  MacData macData;              // MacData digest for AuthSafe material
  /**
   * Built up by the add methods. It becomes authSafe only when applyMac runs.
   */
  AuthenticatedSafe authSafeContents;	// parsed contents 
  /**
   * Set only by a successful verifyMac, and preferred by getPFXContents from then on.
   */
  AuthenticatedSafe verifiedContents;	// parsed contents verified with MAC

  /* Debug config options */
  private static Debug debug  = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.BasicPFX";

  BasicPFX() 
  {
    if (debug != null) { 
      debug.entry(16384L, className, "BasicPFX");
      debug.exit(16384L, className, "BasicPFX");
    }
  }

  // Constructor from an authSafe ContentInfo and its MacData
  BasicPFX(ContentInfo contentInfo, MacData macData)
  {
    // Validation runs in the three-argument constructor with a null provider. The debug entry here
    // is logged only after it has passed.
    this(contentInfo, macData, null);
    
    if (debug != null) debug.entry(16384L, className, "BasicPFX",
                                   contentInfo, macData);
    if (debug != null) debug.exit(16384L, className, "BasicPFX");
  }

  // Constructor from an authSafe ContentInfo and its MacData, using the
  // given provider
  BasicPFX(ContentInfo contentInfo, MacData macData, 
           String provider)
  {
    super(provider);

    if (debug != null) {
      Object[] args = {contentInfo, macData, provider};
      debug.entry(16384L, className, "BasicPFX", args);
    }

    // Only Data (password integrity) and SignedData (public-key integrity) may carry the authSafe.
    // Anything else is rejected before any field is set.
    ObjectIdentifier identifier = contentInfo.getContentType();

    if (!identifier.equals(PKCSOID.SIGNED_DATA_OID) && 
        !identifier.equals(PKCSOID.DATA_OID)) {
      if (debug != null)
        debug.text(16384L, className, "BasicPFX",
                   "Content type must be Data or SignedData.");
      throw new IllegalArgumentException(
            "Content type must be Data or SignedData.");
    }

    // Data requires MacData. SignedData accepts a null macData.
    if (identifier.equals(PKCSOID.DATA_OID)) {
      if (macData == null) {
        if (debug != null)
          debug.text(16384L, className, "BasicPFX",
              "MacData value must be specified for password-integrity mode "+
              "(content type Data)."); 
        throw new IllegalArgumentException(
            "MacData value must be specified for password-integrity mode "+
            "(content type Data)."); 
      }
    }

    this.authSafe = contentInfo;
    this.macData = macData;

    if (debug != null) debug.exit(16384L, className, "BasicPFX");
  }

  BasicPFX(String provider) 
  {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "BasicPFX", provider);
      debug.exit(16384L, className, "BasicPFX");
    }
  }

  BasicPFX(String filename, boolean useNative) throws IOException
  {
    super(filename, useNative);

    if (debug != null) {
      Object[] args = {filename, new Boolean(useNative)};
      debug.entry(16384L, className, "BasicPFX", args);
      debug.exit(16384L, className, "BasicPFX");
    }
  }

  BasicPFX(String filename, boolean useNative, String provider) 
    throws IOException
  {
    super(filename, useNative, provider);

    if (debug != null) {
      Object[] args = {filename, new Boolean(useNative), provider};
      debug.entry(16384L, className, "BasicPFX", args);
      debug.exit(16384L, className, "BasicPFX");
    }
  }

  // Constructor from DER encoded bytes
  BasicPFX(byte[] data) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "BasicPFX", data);

    // Parsing happens during construction, so malformed bytes surface as IOException from the
    // constructor.
    decode(data);

    if (debug != null)
      debug.exit(16384L, className, "BasicPFX");
  }

  // Constructor from DER encoded bytes, using the given provider
  BasicPFX(byte[] data, String provider) throws IOException
  {
    super(provider);

    if (debug != null)
      debug.entry(16384L, className, "BasicPFX", data, provider);

    decode(data);

    if (debug != null)
      debug.exit(16384L, className, "BasicPFX");
  }

  // adds a ContentInfo to the authSafeContents object
  synchronized void addContentToAuthSafe(ContentInfo contentInfo)
    throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "addContentToAuthSafe", 
                  contentInfo);

    // The single ContentInfo is wrapped in an array because both the AuthenticatedSafe constructor
    // and addContentInfo take arrays.
    ContentInfo[] contentInfos = new ContentInfo[1];
    contentInfos[0] = contentInfo;

    // Adding content never touches authSafe. encode and getPFXContents see the additions only
    // after applyMac rebuilds authSafe from authSafeContents. addContentInfo's result is assigned
    // back, so the field always holds the AuthenticatedSafe it returns.
    if (authSafeContents == null) {
      authSafeContents = new AuthenticatedSafe(contentInfos, provider);
    } else {
      authSafeContents =  authSafeContents.addContentInfo(contentInfos);
    }

    if (debug != null)
      debug.exit(16384L, className, "addContentToAuthSafe");
  }

  // adds the safeBags to the authSafeContents object
  synchronized void addSafeBagsWithPasswordPrivacy(SafeBag[] safeBags,
                                                   String algOID,
                                                   char[] password)
    throws NoSuchAlgorithmException, IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {safeBags, algOID, password};
      debug.entry(16384L, className, "addSafeBagsWithPasswordPrivacy",
                  args);
    }

    // All given bags become one SafeContents. It is encrypted by the subclass with the "SHA" hash
    // name and the caller's algorithm OID, then appended as one ContentInfo.
    byte[] derSafeContents = (new SafeContents(safeBags, provider)).encode();

    ContentInfo contentInfo = protectWithPasswordPrivacy(derSafeContents, "SHA",
                                                         algOID, password);
    addContentToAuthSafe(contentInfo);

    if (debug != null)
      debug.exit(16384L, className, "addSafeBagsWithPasswordPrivacy");
  }

  //  This method will take the AuthSafe object and treat it as data
  // by turning it into a Data ContentInfo object and apply a MAC to it.
  //@iteration the number of iterations used to obtain the key for HMAC
  synchronized void applyMac(char[] password, int iteration)
    throws PKCSException, NoSuchAlgorithmException, IOException
  {
    int useIteration = 1;

    if (debug != null) {
      debug.entry(16384L, className, "applyMac", password,
                  new Integer(iteration));
    }

    // An iteration count of zero or below falls back to 1, so applyMac(pw, 0) and applyMac(pw, 1)
    // both record 1. The count used is stored in MacData, and verifyMac reads it from there.
    if (iteration > 0) useIteration = iteration;

    // get authSafe bytes
    authSafe = authSafeContents.toContentInfo();
    // authSafe has just been rebuilt from authSafeContents, which must be non-null, so at least
    // one addContentToAuthSafe call has to come first. The cast requires Data content. verifyMac
    // later reads these same bytes back out of authSafe.
    byte[] data = ((Data)authSafe.getContent()).getData();

    // generate the digest
    byte[] salt = new byte[20];

    // A fresh 20-byte salt is drawn on every call. Applying the MAC twice to the same contents
    // gives different MacData, and so different encodings under equals.
    SecureRandom secureRandom = null;
    // If the IBMSecureRandom algorithm is missing, the default SecureRandom is used instead. A
    // named provider that is not installed has no fallback and fails with PKCSException.
    try {
      if (provider != null) {
        secureRandom = SecureRandom.getInstance("IBMSecureRandom", provider);
      } else {
        secureRandom = SecureRandom.getInstance("IBMSecureRandom");
      }
    } catch (NoSuchAlgorithmException nsae) {
      if (debug != null)
        debug.exception(16384L, className, "applyMac", nsae);
      secureRandom = new SecureRandom();
    } catch (NoSuchProviderException nspe) {
      if (debug != null)
        debug.exception(16384L, className, "applyMac", nspe);
      throw new PKCSException("provider "+provider+" not found: "+nspe);
    }

    secureRandom.nextBytes(salt);

    // This name is used for the HMAC here and is also recorded in the DigestInfo. verifyMac passes
    // the recorded name back to calculateMac, so both sides must map it to the same HMAC.
    String digestAlgorithm = "SHA1";
    byte[] mac = calculateMac(data, digestAlgorithm, password, salt,
                              useIteration);

    DigestInfo digestInfo = new DigestInfo(digestAlgorithm, null, mac,
                                           provider);
    // Any previous MacData is replaced whole. The new MAC covers the authSafe rebuilt above.
    macData = new MacData(digestInfo, salt, useIteration, provider);

    if (debug != null) debug.exit(16384L, className, "applyMac");
  }

  /**
   * Calculate the HMAC value using the specified data, digest algorithm, 
   * password, salt and number of iterations.
   *
   * @param data the data to derive the HMAC for.
   * @param digestAlgorithm MD2, MD5, or SHA1.
   * @param password the password to derive the key from.
   * @param salt the salt to use when deriving the key bytes.
   * @param iteration the number of iterations to use when deriving the 
   *     key bytes.
   *
   * @exception PKCSException if the HMAC cannot be instantiated or 
   *     initialized.
   */
  private byte[] calculateMac(byte[] data, String digestAlgorithm, 
                              char[] password, byte[] salt, int iteration)
    throws PKCSException, NoSuchAlgorithmException
  {
    if (debug != null) {
      Object[] args = {data, digestAlgorithm, password, salt, 
        new Integer(iteration)};
      debug.entry(16384L, className, "calculateMac", args);
    }

    // These defaults apply to any name containing SHA. The key length equals the SHA-1 output size
    // of 20 bytes; MD2 and MD5 use 16.
    String derivedKeyBytesDigestAlgorithm = "SHA";
    int derivedKeyByteLength = 20; // 160 bits (bytes) for SHA1

    // Matching is case-insensitive and by substring, checked in the order MD2, MD5, SHA. For
    // example "sha1" becomes "SHA1" and takes the SHA defaults: SHA key derivation, a 20-byte key
    // and HmacSHA1. "MD5" gives MD5 derivation, a 16-byte key and HmacMD5.
    String upperDigestAlgorithm = digestAlgorithm.toUpperCase();
    if (upperDigestAlgorithm.indexOf("MD2") != -1) {
      derivedKeyBytesDigestAlgorithm = "MD2";
      derivedKeyByteLength = 16;  // 128 bits (bytes) for MD2
    } else if (upperDigestAlgorithm.indexOf("MD5") != -1) {
      derivedKeyBytesDigestAlgorithm = "MD5";
      derivedKeyByteLength = 16;
    } else if (upperDigestAlgorithm.indexOf("SHA") != -1) {
      // use the defaults
    } else {
      if (debug != null)
        debug.text(16384L, className, "calculateMac", 
                    "Unsupported MAC algorithm: " + digestAlgorithm 
                    + ".  Digest algorithm must be one of SHA, MD2 or MD5.");
      // An unsupported name is an unchecked IllegalArgumentException, not the declared
      // PKCSException. verifyMac catches it and reports false.
      throw new IllegalArgumentException(
              "Unsupported MAC algorithm: " + digestAlgorithm 
              + ".  Digest algorithm must be one of SHA, MD2 or MD5.");
    }

    // The HMAC key is derived from password, salt and iteration count with the PKCS#12 key
    // generation in PKCS12.genKey. The same three inputs must be supplied on verification to get
    // the same key.
    byte[] derivedKeyBytes = 
               PKCS12.genKey((byte) 3, 
                             derivedKeyBytesDigestAlgorithm, password, 
                             salt, iteration, derivedKeyByteLength); 

    SecretKeySpec secretKey = new SecretKeySpec(derivedKeyBytes, 
                                                digestAlgorithm);

    String algorithm;
    // The HMAC name is built from the derivation digest, not from the caller's string. So "SHA1",
    // "SHA-1" and "sha" all select HmacSHA1.
    if (derivedKeyBytesDigestAlgorithm.toUpperCase().indexOf("SHA") != -1) {
      algorithm = "HmacSHA1";
    } else {
      algorithm = "Hmac" + derivedKeyBytesDigestAlgorithm;
    }

    Mac mac = null;
    // Any lookup failure, including a missing provider, is wrapped in PKCSException.
    try {
      if (provider != null) {
        mac = Mac.getInstance(algorithm, provider);
      } else {
        mac = Mac.getInstance(algorithm);
      }
    } catch (Exception e) {
      if (debug != null)
        debug.text(16384L, className, "calculateMac", 
                   "Unable to instantiate HMAC (" + e.toString() + ")");
      throw new PKCSException(e, "Unable to instantiate HMAC (" 
                              + e.toString() + ")");
    }

    try {
      mac.init(secretKey, null);
    } catch (Exception e) {
      if (debug != null)
        debug.exception(16384L, className, "calculateMac", e);
      throw new PKCSException(e, "Unable to initialize HMAC (" 
                              + e.toString() + ")");
    }

    // The whole array is authenticated. Empty data still yields a full-length MAC.
    mac.update(data, 0, data.length);

    byte[] ret = mac.doFinal();

    if (debug != null) debug.exit(16384L, className, "calculateMac",
                                  ret);
    return ret;
  }

  // Decode the PFX SEQUENCE.
  protected void decode(DerValue derValue) throws IOException
  {
    if (debug != null) debug.entry(16384L, className, "decode", 
                                   derValue);

    // The outer element must be the PFX SEQUENCE itself.
    if (derValue.getTag() != DerValue.tag_Sequence) {
      if (debug != null)
        debug.text(16384L, className, "decode", 
                   "PFX parsing error, not a SEQUENCE.");
      throw new IOException("PFX parsing error, not a SEQUENCE.");
    }

    // Default version is 3
    if (version == null) version = BigInteger.valueOf(3);

    // Verify it's version 3 PFX
    BigInteger value = derValue.getData().getInteger();
    // The first element must equal the version field, which holds 3. Any other value, for example
    // 1, is an IOException. The field is never overwritten from input, so getVersion stays 3.
    if (!version.equals(value)) {
      if (debug != null)
        debug.text(16384L, className, "decode", 
                   "Invalid version: "+value+". Must be 3.");
      throw new IOException("Invalid version: "+value+". Must be 3.");     
    }

    // Get authSafe content info
    DerValue contentInfoDerValue = derValue.getData().getDerValue();

    authSafe = new ContentInfo(contentInfoDerValue.toByteArray(), provider);
    ObjectIdentifier identifier = authSafe.getContentType();

    // This is the same content-type rule the constructor applies.
    if (!identifier.equals(PKCSOID.SIGNED_DATA_OID) && 
        !identifier.equals(PKCSOID.DATA_OID)) {
      if (debug != null)
        debug.text(16384L, className, "decode", 
                   "Content type must be Data or SignedData");
      throw new IOException("Content type must be Data or SignedData");
    }

    // Optionally get MacData
    if (identifier.equals(PKCSOID.SIGNED_DATA_OID)) {
      // SignedData carries its integrity in the signature, so no MacData is read. Any bytes after
      // the ContentInfo are rejected.
      if (derValue.getData().available() != 0) {
        if (debug != null)
          debug.text(16384L, className, "decode", 
                     "PFX parsing error - data overrun, bytes = " + 
                     derValue.getData().available());  
        throw new IOException("PFX parsing error - data overrun, bytes = " + 
                              derValue.getData().available());
      }
    } else {
      // Data content means password integrity, so a MacData element is read unconditionally as the
      // next element. Anything after it is rejected.
      DerValue macDataDerValue = derValue.getData().getDerValue();
      macData = new MacData(macDataDerValue.toByteArray(), provider);

      if (derValue.getData().available() != 0) {
        if (debug != null)
          debug.text(16384L, className, "decode", 
                     "PFX parsing error - data overrun, bytes = " + 
                     derValue.getData().available());  
        throw new IOException("PFX parsing error - data overrun, bytes = " + 
                              derValue.getData().available());
      }
    }
  
    if (debug != null) debug.exit(16384L, className, "decode");
  }

  /**
   * Write the DER encoded representation of this object to the stream.
   *
   * @param stream the OutputStream to write the DER encoding to.
   *
   * @exception IOException if data overflow, missing data, or the encoding
   *    of contained objects fails.
   */
  public void encode(OutputStream stream) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", stream);

    // There is nothing to write until a constructor, decode or applyMac has set authSafe.
    if (authSafe == null) {
      if (debug != null)
        debug.text(16384L, className, "encode", "No data to encode.");
      throw new IOException("No data to encode.");
    }

    ObjectIdentifier identifier = authSafe.getContentType();
    // This mirrors decode. Data content without a MAC would produce a PFX that decode rejects, so
    // applyMac must run first.
    if (identifier.equals(PKCSOID.DATA_OID) && macData == null) {
      if (debug != null)
        debug.text(16384L, className, "encode", 
                   "Integrity protection must be applied before encoding.");
      throw new IOException(
            "Integrity protection must be applied before encoding.");
    }
    
    // Fields go into derFields in the ASN.1 order version, authSafe, macData, and derOut
    // wraps them in the outer SEQUENCE. macData is left out when null, as for SignedData content.
    DerOutputStream derOut = new DerOutputStream();
    DerOutputStream derFields = new DerOutputStream();

    // Set the version 
    derFields.putInteger(version);
    
    // Set the authSafe to the DER-encoded input stream
    authSafe.encode(derFields);

    // Set the optional macData
    if (macData != null) macData.encode(derFields);
    
    // Wrap the entire sequence of PFX fields
    derOut.write(DerValue.tag_Sequence, derFields);

    // Write the final data out to output stream
    stream.write(derOut.toByteArray());

    if (debug != null) debug.exit(16384L, className, "encode");
  }

  // Compare the encoded data values.
  boolean equals(BasicPFX otherPFX)
  {
    if (debug != null) debug.entry(16384L, className, "equals", 
                                   otherPFX);

    // Check for reflexivity (x = x)
    if (otherPFX == this) {
      if (debug != null)
        debug.exit(16384L, className, "equals_1", true);
      return true;
    }
  
    // Equality is by complete DER encoding, so MacData salt and iteration differences make two PFX
    // objects unequal.
    DerValue value1;
    DerValue value2;

    // Check that the objects are equivalent.
    try {
      // Get the encoded data from this object
      ByteArrayOutputStream thisOut = new DerOutputStream();
      ByteArrayOutputStream thatOut = new DerOutputStream();

      // Encode this object
      encode(thisOut);
      value1 = new DerValue(thisOut.toByteArray());

      // Encode the input object
      otherPFX.encode(thatOut);
      value2 = new DerValue(thatOut.toByteArray());
    } catch(Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, "equals", e);
        debug.exit(16384L, className, "equals_2", false);
      }
      // An encode failure on either side gives false. Two distinct objects that cannot be encoded
      // are never equal, although the same reference returned true above.
      return false;
    }

    if (!value1.equals(value2)) {
      if (debug != null) debug.exit(16384L, className, "equals_3", 
                                    false);
      return false;
    }

    if (debug != null) debug.exit(16384L, className, "equals_4", 
                                  true);
    return true;
  }

  /**
   * Compares this BasicPFX for equality with the specified object.
   *
   * @param otherObject the object to compare with.
   *
   * @return true if the objects are the same; false otherwise.
   */
  public boolean equals(Object otherObject)
  {
    if (debug != null) debug.entry(16384L, className, "equals", 
                                   otherObject);

    // A non-BasicPFX argument, including null, gives false.
    if (otherObject instanceof BasicPFX) {
      if (debug != null)
        debug.exit(16384L, className, "equals_1", 
                   equals((BasicPFX)otherObject));
      return equals((BasicPFX)otherObject);
    } else {
      if (debug != null) debug.exit(16384L, className, "equals_2", 
                                    false);
      return false;
    }
  }

  /**
   * Return the AuthSafe value.
   * @return the ContentInfo that represents the AuthenticatedSafe.
   */
  ContentInfo getAuthenticatedSafe()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getAuthenticatedSafe");
      debug.exit(16384L, className, "getAuthenticatedSafe", authSafe);
    }

    return authSafe;
  }

  /**
   * Return all the SafeBag values contained within the PFX.
   *
   * @param passwordChars the password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return the SafeBag objects contained within this PFX.
   *
   * @exception IOException if the SafeBag values cannot be parsed from 
   *     the PFX structure.
   */
  private SafeBag[] getBags(char[] passwordChars, PrivateKey privateKey, 
                            Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException
  {
    if (debug != null) { 
      Object[] args = {passwordChars, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(8192L, className, "getBags", args);
    }

    // Process each component in turn
    Vector bags = new Vector();
    ContentInfo[] contentInfos = getPFXContents();
    // Bags are collected in ContentInfo order, then in SafeContents order. ContentInfo types other
    // than Data, EncryptedData and EnvelopedData are ignored.
    for (int i=0; i < contentInfos.length; i++) {
      // Data holds an unencrypted SafeContents. It is skipped when passwordPrivacyOnly is true.
      if (contentInfos[i].getContentType().equals(PKCSOID.DATA_OID)) {
        if (passwordPrivacyOnly == false) {
          // Get the SafeContents
          byte[] safeContentData=((Data)contentInfos[i].getContent()).getData();

          SafeContents safeContents = new SafeContents(safeContentData, provider);

          // Add each SafeBag separately
          SafeBag[] safeBags = safeContents.getSafeBags();
          for (int j=0; j < safeBags.length; j++) {
            bags.add(safeBags[j]);
          }
        }
      } else if (contentInfos[i].getContentType().equals(
	                                          PKCSOID.ENCRYPTED_DATA_OID)) {
          // Try to  decrypt it
        try {
          // EncryptedData is opened with the password. Any failure (wrong password, unknown
          // algorithm, corrupt data) skips only this ContentInfo. A wrong password therefore
          // yields fewer bags, or null, rather than an exception.
          EncryptedData encryptedData = (EncryptedData)contentInfos[i].getContent();
          EncryptedContentInfo encryptedContentInfo = 
                                  encryptedData.getEncryptedContent();

          // Get the encrypted data to decrypt
          AlgorithmId algorithmId = 
                     encryptedContentInfo.getContentEncryptionAlgorithm();
          byte[] encryptedBytes = encryptedContentInfo.getEncryptedContent();

          // Construct a Cipher object and decrypt
          String transform =  algorithmId.getName();

          byte[] parameterData = algorithmId.getParameters();

          // Get the parameter for PBE
          DerValue derValue = new DerValue(parameterData);
          DerValue[] values = new DerValue[2];
          values[0] = derValue.getData().getDerValue();
          values[1] = derValue.getData().getDerValue();

          // The PBE parameters are read as a SEQUENCE of salt OCTET STRING then iteration INTEGER.
          // intValue keeps only the low 32 bits of the count.
          byte[] salt = values[0].getOctetString();
          int iterations = values[1].getInteger().intValue();

          // Instantiate a PBEParameterSpec object withe the parameter
          PBEParameterSpec pbeParameterSpec = 
                           new PBEParameterSpec(salt, iterations);

          AlgorithmParameters algorithmParameters = null;
          if (provider != null)
            algorithmParameters = AlgorithmParameters.getInstance("PBE", 
                                                                  provider);
          else
            algorithmParameters = AlgorithmParameters.getInstance("PBE");

          algorithmParameters.init(pbeParameterSpec);

          // Construct a PBEKeySpec using the char password
          PBEKeySpec pbeKeySpec = new PBEKeySpec(passwordChars);

          // Get the key
          SecretKeyFactory skf = null;
          // The AlgorithmId name serves as both the SecretKeyFactory and the Cipher
          // transformation. The provider must register the PBE algorithm under that name for both.
          if (provider != null)
            skf = SecretKeyFactory.getInstance(transform, provider);
          else
            skf = SecretKeyFactory.getInstance(transform);

          SecretKey sk = skf.generateSecret(pbeKeySpec);
  
          // Get the cipher
          Cipher cipher = null;
          if (provider != null)
            cipher = Cipher.getInstance(transform, provider);
          else
            cipher = Cipher.getInstance(transform);

          // The parameters carrying salt and count reach the cipher here. The key from the factory
          // holds only the password.
          cipher.init(Cipher.DECRYPT_MODE, sk, algorithmParameters);

          byte[] decryptedData = cipher.doFinal(encryptedBytes);
          // Get the SafeContents
          SafeContents safeContents = new SafeContents(decryptedData, provider);
          // Add each SafeBag separately from the SafeContents
          SafeBag[] safeBags = safeContents.getSafeBags();
          for (int j=0; j < safeBags.length; j++) {
            bags.add(safeBags[j]);
          }
        } catch (Exception e) {
          if (debug != null)
            debug.exception(8192L, className, "getBags", e);
          continue;
        }
      } else if (contentInfos[i].getContentType().equals(
                                          PKCSOID.ENVELOPED_DATA_OID)) {
        // EnvelopedData is tried only when both a private key and its certificate are given;
        // otherwise it is passed over. A decryption failure skips this ContentInfo only.
        if (privateKey != null && certificate != null) {
          // Try to  decrypt it
          try {
            EnvelopedData envelopedData = 
                     (EnvelopedData)(contentInfos[i].getContent());
            byte[] safeContentData=
                     ((Data)envelopedData.decrypt(privateKey, certificate)
                                         .getContent()).getData();
            SafeContents safeContents = 
                          new SafeContents(safeContentData, provider);
            // Add each SafeBag separately
            SafeBag[] safeBags = safeContents.getSafeBags();
            for (int j=0; j < safeBags.length; j++) {
              bags.add(safeBags[j]);
            }
          } catch (Exception e) {
            if (debug != null)
              debug.exception(8192L, className, "getBags", e);
            continue;
          }
        }
      }
    }

    // If no SafeBags then return null
    if (bags.size() == 0) {
      // No bags gives null, not an empty array. getTypedBags, getFriendlyNames and
      // getSafeBagsByFriendlyName turn null into an empty array themselves.
      if (debug != null) debug.exit(8192L, className, "getBags_1", 
                                    null);
      return null;
    } else {
      // Put the results in an array
      SafeBag[] safeBags = new SafeBag[bags.size()];
      for (int i=0; i < bags.size(); i++) {
        safeBags[i] = (SafeBag)bags.elementAt(i);
      }
      if (debug != null) debug.exit(8192L, className, "getBags_2", 
                                    safeBags);
      return safeBags;
    }
  }

  /**
   * Return all the CRL values contained within the PFX.
   *
   * @param password the password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return the CRLs contained within this PFX.
   *
   * @exception IOException if the CRL values cannot be parsed from the PFX.
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  CRL[] getCRLs(char[] password, PrivateKey privateKey, 
                Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getCRLs", args);
    }

    // Each getTypedBags call runs getBags again, decrypting every ContentInfo anew. This method
    // makes two such calls and getCertificates makes three.
    SafeBag[] x509CrlSafeBags = getTypedBags(PKCSOID.X509CRLBAG_OID, 
                                             password,
                                             privateKey,
                                             certificate,
                                             passwordPrivacyOnly);

    SafeBag[] genericCrlSafeBags = getTypedBags(PKCSOID.CRLBAG_OID, 
                                             password,
                                             privateKey,
                                             certificate,
                                             passwordPrivacyOnly);

    // null only when neither type is present. Otherwise X.509 CRL bags come first; for example 2
    // X.509 and 1 generic give a 3-element array with the generic CRL at index 2.
    if (x509CrlSafeBags == null && genericCrlSafeBags == null) {
      if (debug != null) debug.exit(16384L, className, "getCRLs_1", 
                                    null);
      return null;
    } else {
      int len1 = 0;
      int len2 = 0;

      // Count the SafeBags
      if (x509CrlSafeBags != null) len1 = x509CrlSafeBags.length;
      if (genericCrlSafeBags != null) len2 = genericCrlSafeBags.length;

      SafeBag[] bags = new SafeBag[len1 + len2];   

      // Copy the  SafeBag to an array
      int fillLevel = 0;
      if (x509CrlSafeBags != null) {
        System.arraycopy(x509CrlSafeBags, 0, bags, fillLevel, 
                         x509CrlSafeBags.length);
        fillLevel = x509CrlSafeBags.length;
      }

      // Copy the  SafeBag to an array
      if (genericCrlSafeBags != null) {
        System.arraycopy(genericCrlSafeBags, 0, bags, fillLevel, 
                         genericCrlSafeBags.length);
        fillLevel += genericCrlSafeBags.length;
      }

      // An array of CRLs
      CRL[] crl = new CRL[bags.length];
      byte[] encodedCRLBytes;

      // Put the CRLs into the array
      for (int i=0; i < bags.length; i++) {
        // Each CrlBag is built from the bag's own OID together with its value.
        encodedCRLBytes = bags[i].getValue();

        // Get the CRL
        CrlBag crlBag = new CrlBag(bags[i].getObjectIdentifier(), 
                                     encodedCRLBytes, provider);
        crl[i] = (CRL)crlBag.getValue();
      }

      if (debug != null) debug.exit(16384L, className, "getCRLs_2", 
                                    crl);
      return crl;
    }
  }

  /**
   * Return all the Certificate values contained within the PFX.
   *
   * @param password a password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return the Certificates contained within this PFX.
   *
   * @exception IOException if the Certificate values cannot be parsed from 
   *     the PFX.
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  Certificate[] getCertificates(char[] password, PrivateKey privateKey, 
                                Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getCertificates", args);
    }

    SafeBag[] x509SafeBags = getTypedBags(PKCSOID.X509CERTBAG_OID, 
                                          password,
                                          privateKey,
                                          certificate,
                                          passwordPrivacyOnly);

    SafeBag[] sdsiSafeBags = getTypedBags(PKCSOID.SDSICERTBAG_OID, 
                                          password,
                                          privateKey,
                                          certificate,
                                          passwordPrivacyOnly);

    SafeBag[] genericSafeBags = getTypedBags(PKCSOID.CERTBAG_OID, 
                                          password,
                                          privateKey,
                                          certificate,
                                          passwordPrivacyOnly);

    // null only when all three types are absent. Otherwise the order is X.509, then SDSI, then
    // generic.
    if (x509SafeBags == null && sdsiSafeBags == null &&
        genericSafeBags == null)  {
      if (debug != null) debug.exit(16384L, className, 
                                    "getCertificates_1", null);
      return null;
    } else {
      int len1 = 0;
      int len2 = 0;
      int len3 = 0;

      // Count the SafeBags
      if (x509SafeBags != null) len1 = x509SafeBags.length;
      if (sdsiSafeBags != null) len2 = sdsiSafeBags.length;
      if (genericSafeBags != null) len3 = genericSafeBags.length;

      SafeBag[] bags = new SafeBag[len1 + len2 + len3];   

      // Copy the  SafeBag to an array
      int fillLevel = 0;
      if (x509SafeBags != null) {
        System.arraycopy(x509SafeBags, 0, bags, fillLevel, x509SafeBags.length);
        // Assigned rather than added because fillLevel is still 0 at this point.
        fillLevel = x509SafeBags.length;
      }

      if (sdsiSafeBags != null) {
        System.arraycopy(sdsiSafeBags, 0, bags, fillLevel, sdsiSafeBags.length);
        fillLevel += sdsiSafeBags.length;
      }

      // The last copy needs no fillLevel update.
      if (genericSafeBags != null) {
        System.arraycopy(genericSafeBags, 0, bags, fillLevel, genericSafeBags.length);
      }

      // An array of certificates
      Certificate[] cert = new Certificate[bags.length];

      byte[] encodedCertBytes;

      // Put the certificates into the array
      for (int i=0; i < bags.length; i++) {
        encodedCertBytes = bags[i].getValue();

        // Get the certificate
        CertBag certBag = new CertBag(encodedCertBytes, provider);
        cert[i] = (Certificate)certBag.getValue();
      }

      if (debug != null) 
        debug.exit(16384L, className, "getCertificates_2", cert);
      return cert;
    }
  }

  /**
   * Return the Certificate values within the PFX that carry the given 
   * friendly name.
   *
   * @param password a password used to encrypt the data.
   * @param name the name of the object (specified by the friendlyName 
   *        attribute)
   * @return the value of the named Certificate, or null if a SafeBag cannot 
   *     be found matching the specified name
   *
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  Certificate[] getCertificatesByFriendlyName(char[] password, String name) 
    throws PKCSException
  {
    if (debug != null) {
      debug.entry(16384L, className, "getCertificatesByFriendlyName",
                  password, name);
    }

    // getSafeBagsByFriendlyName never returns null, so size() is safe.
    Vector validSafeBags = getSafeBagsByFriendlyName(password, name);

    // If no SafeBags then return null
    if (validSafeBags.size() == 0) {
      if (debug != null)
        debug.exit(16384L, className, 
                   "getCertificatesByFriendlyName_1", null);
      return null;
    } else {

      // Only pick out the CertBags
      Vector certSafeBags = new Vector();

      for (int i=0; i<validSafeBags.size(); i++) {
        ObjectIdentifier oid = ((SafeBag)validSafeBags.elementAt(i)).getObjectIdentifier();

        // Both CERTBAG_OID and CERT_TYPES_OID count as certificates. Other bags carrying the same
        // name are dropped.
        if (oid.equals(PKCSOID.CERTBAG_OID) ||
             oid.equals(PKCSOID.CERT_TYPES_OID))
          certSafeBags.add(validSafeBags.elementAt(i));
      }

      // If no CertBags then return null
      if (certSafeBags.size() == 0) {
        if (debug != null)
          debug.exit(16384L, className, 
                     "getCertificatesByFriendlyName_2", null);
        return null;
      } else {
        // An array of Certificates 
        Certificate[] certificates = new Certificate[certSafeBags.size()];

        for (int i=0; i < certSafeBags.size(); ++i) {
          SafeBag safeBag = (SafeBag)certSafeBags.elementAt(i);
  
          // Construct a CertBag from the SafeBag value
          CertBag certBag;
          try {
            certBag = new CertBag(safeBag.getValue(), provider);
          } catch (IOException e) {
            if (debug != null)
              debug.exception(16384L, className, 
                              "getCertificatesByFriendlyName", e);
            // As in the typed getters, a parse failure aborts the whole lookup, here with
            // PKCSException.
            throw new PKCSException(e, 
                             "Error extracting CertBags from PFX ("+e.toString()+")");
          }

          certificates[i] = (Certificate)certBag.getValue();
        }
        if (debug != null)
          debug.exit(16384L, className, 
                     "getCertificatesByFriendlyName_3", certificates);
        return certificates;
      }
    }
  }

  /**
   * List out the names of the objects contained within the PFX. 
   *
   * @param password the password used to encrypt the data.
   * @return an array of names already in use in the PFX.
   */
  String[] getFriendlyNames(char[] password) throws PKCSException
  {
    Vector friendlyNames = new Vector();
    String ret[] = null;

    if (debug != null) debug.entry(16384L, className, 
                                   "getFriendlyNames", password);

    // Get the SafeBags 
    SafeBag[] safeBags = null;

    try {
      // No key or certificate is passed, so names inside EnvelopedData are not listed.
      safeBags = getSafeBags(password, null, null, false);
    } catch (IOException e) {
      if (debug != null)
        debug.exception(16384L, className, "getFriendlyNames", e);
      throw new PKCSException(e, 
                       "Error extracting SafeBags from PFX ("+e.toString()+")");
    }

    // No SafeBags found
    if (safeBags == null) safeBags = new SafeBag[0];

    // Check each SafeBag for a friendlyname
    for (int i=0; i<safeBags.length; i++) {
      PKCSAttributes attributes = safeBags[i].getAttributes();
      if (attributes != null) {
        PKCSAttribute attribute = attributes.getAttribute(
                                           PKCSOID.FRIENDLY_NAME_OID);
        if (attribute != null) {
          Object friendlyName = null;
          try {
            friendlyName = attribute.getAttributeValue();
          } catch (IOException e) {
            if (debug != null)
              debug.exception(16384L, className, "getFriendlyNames", e);
            // A bag whose name value cannot be read is skipped, not reported.
            continue;
          }

          // Don't duplicate friendly names
          if (!friendlyNames.contains(friendlyName)) friendlyNames.add(friendlyName);
        }
      }
    }

    // If no SafeBags are hits then return null
    if (friendlyNames.size() > 0) {
      // Names keep the order of first occurrence. Vector.contains drops repeats, so two bags named
      // "key1" give one entry. No names at all gives null, not an empty array.
      ret = new String[friendlyNames.size()];
      for (int i=0; i < friendlyNames.size(); ++i) {
        ret[i] = (String)friendlyNames.elementAt(i);
      }
    }

    if (debug != null) 
      debug.exit(16384L, className, "getFriendlyNames", ret);
    return ret;
  }

  /**
   * Return a MacData object that is stored within the basic PFX object.
   * @return a MacData object that is stored within the basic PFX object, or null if it has none.
   */
  MacData getMacData()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getMacData");
      debug.exit(16384L, className, "getMacData", macData == null ? null : macData.clone());
    }

    // A clone is returned, so changes by the caller do not alter this PFX's MacData. A PFX with
    // SignedData content, or one not yet MAC'd, has none: then the result is null.
    return macData == null ? null : (MacData)macData.clone();
  }

  /**
   * Get all of the contents of the authsafe, or AuthenticatedSafe object.
   */ 
  private ContentInfo[] getPFXContents() throws IOException
  {
    if (debug != null) debug.entry(8192L, className, 
                                   "getPFXContents");

    // Sources are tried in a fixed order. verifiedContents comes first, so after a successful
    // verifyMac the contents are exactly the bytes the MAC covered. Next the encoded authSafe is
    // parsed again on every call. authSafeContents is used only while no authSafe exists, as when
    // a PFX is still being built before applyMac. With none of the three set, the result is an
    // empty array, never null.
    if (verifiedContents != null) {
      if (debug != null)
        debug.exit(8192L, className, "getPFXContents_1", 
                   verifiedContents.getContentInfos());
      return verifiedContents.getContentInfos();
    } else if (authSafe != null) {
      Data content;

      // Is the authSafe content info DATA or SignedData?
      if (authSafe.getContentType().equals(PKCSOID.DATA_OID)) {
        content = (Data)authSafe.getContent();
      } else {
        // Unwrap the signed data
        SignedData signedData = (SignedData)authSafe.getContent();
        content = (Data)signedData.getEncapsulatedContentInfo()
                                  .getContentInfo().getContent();
      }

      AuthenticatedSafe safeContents = 
                   new AuthenticatedSafe(content.getData(), provider);

      if (debug != null)
        debug.exit(8192L, className, "getPFXContents_2", 
                   safeContents.getContentInfos());
      return safeContents.getContentInfos();
    } else if (authSafeContents != null) {
      if (debug != null) 
        debug.exit(8192L, className, "getPFXContents_3", 
                   authSafeContents.getContentInfos());
      return authSafeContents.getContentInfos();
    } else {
      if (debug != null)
        debug.exit(8192L, className, "getPFXContents_4", 
                   new ContentInfo[0]);
      return new ContentInfo[0];
    }
  }

  /**
   * Get an PrivateKeyInfo PKCS8Object contained within the PKCS12 object.
   * @param password a password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return the PrivateKeyInfo objects contained within this PFX.  If 
   *     no KeyBag objects are found, null is returned.
   *
   * @exception IOException if the PrivateKeyInfo objects cannot be parsed from
   *     the PFX.
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  PrivateKeyInfo[] getPrivateKeys(char[] password, PrivateKey privateKey, 
                                  Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getPrivateKeys", args);
    }

    // Pick out the KeyBags 
    SafeBag[] bags = getTypedBags(PKCSOID.KEYBAG_OID, password, privateKey, 
                                  certificate, passwordPrivacyOnly);
    
    // Return if no valid keybag objects
    if (bags == null) {
      if (debug != null) debug.exit(16384L, className, 
                                    "getPrivateKeys_1", null);
      return null;
    }

    // Only KEYBAG_OID bags are read here. Shrouded keys come from getShroudedKeys.
    PrivateKeyInfo[] privateKeyInfos = new PrivateKeyInfo[bags.length];
    byte[] encodedKeyBytes;
  
    // Put the keys into the array
    for (int i=0; i < bags.length; i++) {
        encodedKeyBytes = bags[i].getValue();

        // Get the key object
        try {
          privateKeyInfos[i] = new PrivateKeyInfo(encodedKeyBytes, provider);
        } catch (IOException e) {
          if (debug != null)
            debug.exception(16384L, className, "getPrivateKeys", e);
          throw e;
        }
    }
    if (debug != null)
      debug.exit(16384L, className, "getPrivateKeys_2", 
                 privateKeyInfos);
    return privateKeyInfos;
  }

  /**
   * Return the PrivateKeyInfo values within the PFX that carry the given 
   * friendly name.
   *
   * @param password a password used to encrypt the data.
   * @param name the name of the object (specified by the friendlyName 
   *        attribute)
   * @return the value of the named PrivateKeyInfo, or null if a SafeBag 
   *     cannot be found matching the specified name
   *
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) 
    throws PKCSException
  {
    if (debug != null) {
      debug.entry(16384L, className, "getPrivateKeysByFriendlyName",
                  password, name);
    }

    Vector validSafeBags = getSafeBagsByFriendlyName(password, name);

    // If no SafeBags then return null
    if (validSafeBags.size() == 0) {
      if (debug != null)
        debug.exit(16384L, className, 
                   "getPrivateKeysByFriendlyName_1", null);
      return null;
    } else {

      // Only pick out the KeyBags
      Vector keySafeBags = new Vector();

      for (int i=0; i<validSafeBags.size(); i++) {
        ObjectIdentifier oid = ((SafeBag)validSafeBags.elementAt(i)).getObjectIdentifier();

        // Only KEYBAG_OID matches. A shrouded key with the same name is not returned here.
        if (oid.equals(PKCSOID.KEYBAG_OID))
          keySafeBags.add(validSafeBags.elementAt(i));
      }

      // If no KeyBags then return null
      if (keySafeBags.size() == 0) {
        if (debug != null)
          debug.exit(16384L, className, 
                     "getPrivateKeysByFriendlyName_2", null);
        return null;
      } else {
        // An array of PrivateKeyInfoObjects 
        PrivateKeyInfo[] keys = new PrivateKeyInfo[keySafeBags.size()];

        for (int i=0; i < keySafeBags.size(); ++i) {
          SafeBag safeBag = (SafeBag)keySafeBags.elementAt(i);
  
          // Construct a KeyBag from the SafeBag value
          KeyBag keyBag;
          try {
            keyBag = new KeyBag(safeBag.getValue(), provider); 
          } catch (IOException e) {
            if (debug != null)
              debug.exception(16384L, className, 
                              "getPrivateKeysByFriendlyName", e);
            throw new PKCSException(e, 
                             "Error extracting KeyBags from PFX ("+e.toString()+")");
          }

          keys[i] = (PrivateKeyInfo)keyBag.getValue();
        }
        if (debug != null)
          debug.exit(16384L, className, 
                     "getPrivateKeysByFriendlyName_3", keys);
        return keys;
      }
    }
  }

  /**
   * Return all the SafeBag values contained within the PFX.
   *
   * @param password the password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return an array of the SafeBag objects contained within the PFX.
   *
   * @exception IOException if the SafeBag objects cannot be parsed from the 
   *     PFX.
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  SafeBag[] getSafeBags(char[] password, PrivateKey privateKey, 
                        Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getSafeBags", args);
      debug.exit(16384L, className, "getSafeBags", 
                 getBags(password, privateKey, certificate, passwordPrivacyOnly));
    }

    // null when no bag could be read, for the reasons described in getBags.
    return (getBags(password, privateKey, certificate, passwordPrivacyOnly));
  }

  /**
   * Return all the SafeBag values contained within the PFX that carry the 
   * given friendly name.
   *
   * @param password a password used to encrypt the data.
   * @param name the name of the object (specified by the friendlyName 
   *        attribute)
   * @return the named SafeBags; empty if no SafeBag can be found matching 
   *     the specified name
   *
   * @exception PKCSException if the SafeBag objects cannot be parsed from 
   *     the PFX.
   */
  Vector getSafeBagsByFriendlyName(char[] password, String name) 
    throws PKCSException
  {
    if (debug != null) {
      debug.entry(16384L, className, "getSafeBagsByFriendlyName",
                  password, name);
    }

    // Get the SafeBags 
    SafeBag[] safeBags = null;

    try {
      // No key or certificate is passed, so bags inside EnvelopedData are never matched by name.
      safeBags = getSafeBags(password, null, null, false);
    } catch (IOException e) {
      if (debug != null)
        debug.exception(16384L, className, "getSafeBagsByFriendlyName", e);
      throw new PKCSException(e, 
                       "Error extracting SafeBags from PFX ("+e.toString()+")");
    }

    // No SafeBags found
    if (safeBags == null) safeBags = new SafeBag[0];

    // Check each SafeBag for a friendlyname
    Vector validSafeBags = new Vector();
    for (int i=0; i<safeBags.length; i++) {
      PKCSAttributes attributes = safeBags[i].getAttributes();
      if (attributes != null) {
        PKCSAttribute attribute = attributes.getAttribute(
                                           PKCSOID.FRIENDLY_NAME_OID);
        if (attribute != null) {
          String friendlyName;
          try {
            // The match is exact and case-sensitive, and a null name matches nothing. A bag whose
            // name is unreadable or not a String is skipped.
            friendlyName = (String)attribute.getAttributeValue();

            // Test for the name match
            if (friendlyName.equals(name)) {
              validSafeBags.add(safeBags[i]); 
            }
          } catch (Exception e) {
            if (debug != null)
              debug.exception(16384L, className, "getSafeBagsByFriendlyName", e);
          }
        }
      }
    }

    if (debug != null)
      debug.exit(16384L, className, "getSafeBagsByFriendlyName", 
                 validSafeBags);
    // An empty Vector when nothing matches, never null.
    return validSafeBags;
  }

  /**
   * Return all of the SafeContents objects retrieved from SafeContentsBag 
   * objects contained within the PFX.
   *
   * @param password  The password used to encrypt and sign for privacy
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return an array of SafeContents objects contained sequentially within 
   *     this PFX object, or NULL if no SafeContentsBags are found.
   *
   * @exception IOException if the SafeContents objects cannot be parsed 
   *     from the PFX object.
   * @exception PKCSException if an error occurs processing a PKCS object 
   *     such as PKCS12.
   */
  SafeContents[] getSafeContents(char[] password, PrivateKey privateKey, 
                                 Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getSafeContents", args);
    }

    // Pick out the SafeContentsBags 
    SafeBag[] bags = getTypedBags(PKCSOID.SAFECONTENTSBAG_OID, password, 
                                  privateKey, certificate, passwordPrivacyOnly);
    
    // Return if no valid safebag objects
    if (bags == null) {
      if (debug != null) debug.exit(16384L, className, 
                                    "getSafeContents_1", null);
      return null;
    }

    SafeContents[] safeContents = new SafeContents[bags.length];
    byte[] encodedSafeContentsBytes;
  
    // Put the safe contents into the array
    for (int i=0; i < bags.length; i++) {
        encodedSafeContentsBytes = bags[i].getValue();

        // Get the safe contents object
        try {
          safeContents[i] = new SafeContents(encodedSafeContentsBytes, provider);
        } catch (IOException e) {
          if (debug != null)
            debug.exception(16384L, className, "getSafeContents", e);
          throw e;
        }
    }

    if (debug != null) debug.exit(16384L, className, 
                                  "getSafeContents_2", safeContents);
    return safeContents;
  }

  /**
   * Return all of the EncryptedPrivateKeyInfo objects retrieved from 
   * ShroudedKeyBag objects contained within the PFX.
   *
   * @param password the password used to encrypt the data.
   * @param privateKey a non-null PrivateKey object to use to decrypt 
   *        data protected in Public Key mode.
   * @param certificate a Certificate associated with the privateKey to be 
   *        used for decryption in Public Key mode.
   * @param passwordPrivacyOnly true if only data in password privacy mode 
   *        is to be extracted.  Data protected in public key privacy mode 
   *        or integrity without privacy will not be returned.
   * @return the EncryptedPrivateKeyInfo object contained within this PFX.  
   *
   * @exception IOException if the EncryptedPrivateKeyInfo objects cannot be parsed 
   *     from the PFX.
   */
  EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password, PrivateKey privateKey, 
                                            Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException, PKCSException
  {
    if (debug != null) { 
      Object[] args = {password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(16384L, className, "getShroudedKeys", args);
    }

    // Get the ShroudedKeyBags 
    SafeBag[] bags = getTypedBags(PKCSOID.SHROUDEDKEYBAG_OID, password, 
                                  privateKey, certificate, passwordPrivacyOnly);
    
    // Return if no valid keybag objects
    if (bags == null) {
      if (debug != null) debug.exit(16384L, className, 
                                    "getShroudedKeys_1", null);
      return null;
    }

    // Values stay encrypted. The password given here opens only EncryptedData containers, not the
    // keys themselves.
    EncryptedPrivateKeyInfo[] encryptedPrivateKeyInfos = new EncryptedPrivateKeyInfo[bags.length];
    byte[] encodedKeyBytes;
  
    // Put the keys into the array
    for (int i=0; i < bags.length; i++) {
        encodedKeyBytes = bags[i].getValue();

        // Get the key object
        try {
          encryptedPrivateKeyInfos[i] = 
            new EncryptedPrivateKeyInfo(encodedKeyBytes, provider);
        } catch (IOException e) {
          if (debug != null)
            debug.exception(16384L, className, "getShroudedKeys", e);
          throw e;
        }
    }
    if (debug != null) debug.exit(16384L, className, "getShroudedKeys_2", 
                                  encryptedPrivateKeyInfos);
    return encryptedPrivateKeyInfos;
  }

  /**
   * Return the EncryptedPrivateKeyInfo values within the PFX that carry 
   * the given friendly name.
   *
   * @param password the password used to encrypt the data.
   * @param name the name of the object (specified by the friendlyName 
   *        attribute)
   * @return the value of the named EncryptedPrivateKeyInfo, or 
   *     null if a SafeBag cannot be found matching the 
   *     specified name
   *
   * @exception PKCSException if the EncryptedPrivateKeyInfo objects cannot 
   *     be parsed from the PFX.
   */
  EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name) 
    throws PKCSException
  {
    if (debug != null) {
      debug.entry(16384L, className, 
                  "getShroudedKeysByFriendlyName", password, name);
    }

    Vector validSafeBags = getSafeBagsByFriendlyName(password, name);

    // If no SafeBags then return null
    if (validSafeBags.size() == 0) {
      if (debug != null)
        debug.exit(16384L, className, 
                   "getShroudedKeysByFriendlyName_1", null);
      return null;
    } else {

      // Only pick out the ShroudedKeyBags
      Vector shroudedKeySafeBags = new Vector();

      for (int i=0; i<validSafeBags.size(); i++) {
        ObjectIdentifier oid = ((SafeBag)validSafeBags.elementAt(i)).getObjectIdentifier();

        if (oid.equals(PKCSOID.SHROUDEDKEYBAG_OID))
          shroudedKeySafeBags.add(validSafeBags.elementAt(i));
      }

      // If no ShroudedKeyBags then return null
      if (shroudedKeySafeBags.size() == 0) {
        if (debug != null)
          debug.exit(16384L, className, 
                     "getShroudedKeysByFriendlyName_2", null);
        return null;
      } else {
        // An array of EncryptedPrivateKeyInfo objects 
        EncryptedPrivateKeyInfo[] encryptedPrivateKeyInfos = new EncryptedPrivateKeyInfo[shroudedKeySafeBags.size()];

        for (int i=0; i < shroudedKeySafeBags.size(); ++i) {
          SafeBag safeBag = (SafeBag)shroudedKeySafeBags.elementAt(i);
  
          // Construct a ShroudedKeyBag from the SafeBag value
          ShroudedKeyBag shroudedKeyBag;
          try {
            shroudedKeyBag = new ShroudedKeyBag(safeBag.getValue(), provider); 
          } catch (IOException e) {
            if (debug != null)
              debug.exception(16384L, className, 
                              "getShroudedKeysByFriendlyName", e);
            throw new PKCSException(e, 
                             "Error extracting ShroudedKeyBags from PFX ("+e.toString()+")");
          }

          encryptedPrivateKeyInfos[i] = (EncryptedPrivateKeyInfo)shroudedKeyBag.getValue();
        }
        if (debug != null)
          debug.exit(16384L, className, 
                     "getShroudedKeysByFriendlyName_3", encryptedPrivateKeyInfos);
        return encryptedPrivateKeyInfos;
      }
    }
  }

  /**
   * Retrieve all the SafeBag objects contained within the PFX whose 
   * ObjectIdentifier matches the <code>objectID</code> parameter.
   *
   * @param objectId the OjbectIdentifier to match.
   * @param password the password to use for encryption.
   * @param privateKey the private key to use for encryption.
   * @param certificate the certificate to use for encryption.
   * @param passwordPrivacyOnly only get objects that are in password 
   *        privacy mode.
   * @return objects contained within this PasswordPrivacyPFX object, 
   *     or null if the no SafeBags of the specified OID cannot be found.
   *
   * @exception IOException if objects of the specified OID cannot be parsed 
   *     from the PFX object.
   */
  private SafeBag[] getTypedBags(ObjectIdentifier objectId, char[] password, 
                                 PrivateKey privateKey, 
                                 Certificate certificate, boolean passwordPrivacyOnly) 
    throws IOException
  {
    Vector typedSafeBags = new Vector();

    if (debug != null) {
      Object[] args = {objectId, password, privateKey, certificate, 
                        new Boolean(passwordPrivacyOnly)};
      debug.entry(8192L, className, "getTypedBags", args);
    }

    SafeBag[] safeBags = getBags(password, privateKey, certificate, passwordPrivacyOnly);

    // If it is null use an empty array of SafeBags to work with
    if (safeBags == null) safeBags = new SafeBag[0];

    for (int i=0; i<safeBags.length; i++) {
      // Matching is by exact OID equality.
      if (safeBags[i].getObjectIdentifier().equals(objectId)) {
        typedSafeBags.add(safeBags[i]);
      }
    }

    if (typedSafeBags.size() == 0) {
      // null rather than an empty array when no bag has the OID.
      if (debug != null)
        debug.exit(8192L, className, "getTypedBags_1", null);
      return null;
    }

    // Put the results in an array
    safeBags = new SafeBag[typedSafeBags.size()];
    for (int i=0; i < typedSafeBags.size(); i++) {
      safeBags[i] = (SafeBag)typedSafeBags.elementAt(i);
    }

    if (debug != null) debug.exit(8192L, className, "getTypedBags_2", 
                                  safeBags);
    return safeBags;
  }

  /**
   * Return the version number of this PFX.
   * @return the version number of this PFX.
   */
  int getVersion()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getVersion");
      debug.exit(16384L, className, "getVersion", version.intValue());
    }

    // Always 3, since the field starts at 3 and decode rejects any other version.
    return version.intValue();
  }

  // To be implemented by subclasses
  abstract ContentInfo protectWithPasswordPrivacy(byte[] derBytes, 
                                                  String hashOID, String encryptionOID, 
                                                  char[] password) 
    throws IOException, PKCSException, NoSuchAlgorithmException;

  // Output this object as a string
  public String toString()
  {
    String out = "";

    if (debug != null) debug.entry(16384L, className, "toString");

    // Do the PFX
    out += "PFX:";
    // Lines are separated with CRLF and nested parts are indented by a tab.
    out += "\r\n\tversion: "+version;

    // Do the authsafe
    out += "\r\n\tauthsafe: ";
    if (authSafe == null)
      out += "null";
    else
      out += "\r\n"+ authSafe.toString();


    // Do the MACdata
    out += "\r\n\tmacdata: "; 
    if (macData == null)
      out += "null";
    else
      out += "\r\n"+ macData.toString();


    if (debug != null) debug.exit(16384L, className, "toString", out);
    return out;
  }

  /**
   * Verify the MAC (Message Authentication Code)value for the PFX object.
   *
   * @param password the password that is used to derive the key for the MAC.
   * @return True if the MAC value matches; false otherwise.
   *
   * @exception IOException if the verified contents cannot be parsed. 
   */
  boolean verifyMac(char[] password) throws IOException
  {
    if (debug != null) debug.entry(16384L, className, "verifyMac", 
                                   password);

    // Without MacData there is no password integrity to check. A PFX decoded from SignedData
    // content leaves macData unset and reports false here.
    if (macData == null) {
      if (debug != null) debug.exit(16384L, className, "verifyMac_1", 
                                    false);
      return false;
    }

    // Get the digest
    DigestInfo digestInfo = macData.getMac();
    byte[] expectedDigest = digestInfo.getDigest();
    
    // Get digest algorithm
    AlgorithmId digestAlgorithm = digestInfo.getDigestAlgorithm();

    byte[] salt = macData.getSalt();

    // Salt, iteration count and digest name all come from the stored MacData, so the MAC is
    // recomputed with the same inputs applyMac used.
    int iteration = macData.getIterations();

    byte[] data;
    byte[] calculatedDigest;

    // Any failure here returns false rather than throwing. This covers an unsupported digest name
    // from calculateMac and authSafe content that is not Data. A caller therefore cannot tell a
    // wrong password from an unreadable MAC.
    try {
      data = ((Data)(authSafe.getContent())).getData();

      calculatedDigest = calculateMac(data, digestAlgorithm.getName(),
                                      password, salt, iteration);
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, "verifyMac", e);
        debug.exit(16384L, className, "verifyMac_2", false);
      }
      return false;
    }

    // The digests must be the same length
    if (expectedDigest.length != calculatedDigest.length) {
      if (debug != null) debug.exit(16384L, className, "verifyMac_3", 
                                    false);
      return false;
    }

    // Test each byte of the digest
    for (int i=0; i<expectedDigest.length; i++) {
      if (expectedDigest[i] != calculatedDigest[i]) {
        if (debug != null) debug.exit(16384L, className, "verifyMac_3", 
                                      false);
        return false;
      }
    }

    // We can parse the PFX from the data that was just verified
    verifiedContents = new AuthenticatedSafe(data, provider);

    if (debug != null) debug.exit(16384L, className, "verifyMac_4", 
                                  true);
    return true;
  }
}
