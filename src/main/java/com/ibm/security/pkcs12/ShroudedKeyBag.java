/*
 * Wraps a PKCS #8 EncryptedPrivateKeyInfo as a PKCS #12 shrouded key bag. The bag encoding is
 * exactly the EncryptedPrivateKeyInfo encoding, so decode parses the whole value as one and encode
 * writes it out with no extra wrapper. getBagType supplies the OID that SafeBag records next to
 * that encoding. The key stays encrypted throughout.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A shrouded key bag (RFC 7292 section 4.2.2):
 * PKCS8ShroudedKeyBag ::= EncryptedPrivateKeyInfo, so the bag value is the
 * PKCS #8 EncryptedPrivateKeyInfo encoding itself.
 */
public class ShroudedKeyBag extends Bag
{
  private EncryptedPrivateKeyInfo key;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.ShroudedKeyBag";

  public ShroudedKeyBag(EncryptedPrivateKeyInfo key)
  {
    this(key, null);
  }

  public ShroudedKeyBag(EncryptedPrivateKeyInfo key, String provider)
  {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "ShroudedKeyBag", key, provider);
      debug.exit(16384L, className, "ShroudedKeyBag");
    }
    // Stored as given, neither copied nor re-encoded.
    this.key = key;
  }

  // Parse the EncryptedPrivateKeyInfo encoding of a shrouded key bag.
  public ShroudedKeyBag(byte[] encoding, String provider) throws IOException
  {
    super(provider);
    if (debug != null)
      debug.entry(16384L, className, "ShroudedKeyBag", encoding, provider);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "ShroudedKeyBag");
  }

  protected void decode(DerValue value) throws IOException
  {
    // The whole value, tag included, goes to the EncryptedPrivateKeyInfo parser, which does all
    // the format checks.
    key = new EncryptedPrivateKeyInfo(value.toByteArray(), provider);
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);
    // Unlike SafeBag, no wrapper is added here; SafeBag puts this output inside its [0].
    key.encode(out);
    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Return the encrypted private key.
   * @return an EncryptedPrivateKeyInfo, still encrypted.
   */
  public Object getValue()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getValue");
      debug.exit(16384L, className, "getValue", key);
    }
    return key;
  }

  /**
   * Package-private; SafeBag calls it to fill bagId when wrapping this bag.
   */
  ObjectIdentifier getBagType()
  {
    return PKCSOID.SHROUDEDKEYBAG_OID;
  }

  public String toString()
  {
    // Only the algorithm is shown, never any key bytes.
    return "ShroudedKeyBag: EncryptedPrivateKeyInfo (" + key.getAlgorithm() + ")";
  }
}
