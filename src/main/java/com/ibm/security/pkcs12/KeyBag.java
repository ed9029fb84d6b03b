/*
 * Holds a PKCS #8 PrivateKeyInfo as a PKCS #12 key bag. The bag value is the PrivateKeyInfo
 * itself, so parsing and writing are handed straight to PrivateKeyInfo with the same provider
 * name.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A key bag (RFC 7292 section 4.2.1): KeyBag ::= PrivateKeyInfo, so the bag
 * value is the PKCS #8 PrivateKeyInfo encoding itself.
 */
public class KeyBag extends Bag
{
  private PrivateKeyInfo key;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.KeyBag";

  public KeyBag(PrivateKeyInfo key)
  {
    this(key, null);
  }

  public KeyBag(PrivateKeyInfo key, String provider)
  {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "KeyBag", key, provider);
      debug.exit(16384L, className, "KeyBag");
    }
    // Stored as given, without a copy.
    this.key = key;
  }

  // Parse the PrivateKeyInfo encoding of a KeyBag.
  public KeyBag(byte[] encoding, String provider) throws IOException
  {
    super(provider);
    if (debug != null)
      debug.entry(16384L, className, "KeyBag", encoding, provider);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "KeyBag");
  }

  protected void decode(DerValue value) throws IOException
  {
    // The value is re-encoded and parsed by PrivateKeyInfo, which does all the structure checks;
    // decode adds no tag check or trace of its own.
    key = new PrivateKeyInfo(value.toByteArray(), provider);
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);
    // Writes the PrivateKeyInfo encoding directly, with no wrapper around it.
    key.encode(out);
    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Return the private key.
   * @return a PrivateKeyInfo.
   */
  public Object getValue()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getValue");
      debug.exit(16384L, className, "getValue", key);
    }
    return key;
  }

  ObjectIdentifier getBagType()
  {
    return PKCSOID.KEYBAG_OID;
  }

  public String toString()
  {
    return "KeyBag: PrivateKeyInfo (" + key.getAlgorithm() + ")";
  }
}
