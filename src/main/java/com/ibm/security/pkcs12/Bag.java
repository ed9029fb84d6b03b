package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.ObjectIdentifier;

/**
 * The parent of the PKCS #12 bag values (RFC 7292 section 4.2): a KeyBag, a
 * PKCS8ShroudedKeyBag, a CertBag or a CRLBag. encode writes the bag value,
 * which a SafeBag puts inside its bagValue [0] EXPLICIT.
 */
public abstract class Bag extends PKCSDerObject
{
  Bag(String provider)
  {
    super(provider);
  }

  /**
   * Return the value held in this bag.
   * @return a Certificate, a PrivateKeyInfo, an EncryptedPrivateKeyInfo or a CRL.
   */
  public abstract Object getValue();

  // The bagId under which a SafeBag holds this bag.
  abstract ObjectIdentifier getBagType();
}
