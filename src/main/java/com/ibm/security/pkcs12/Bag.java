/*
 * Holds what the bag types share. They are built through the package-private constructor and
 * report the bagId a SafeBag files them under. CertBag and CrlBag read and write their typed
 * wrapper, an OID followed by an explicitly tagged OCTET STRING, through the two static helpers
 * here.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The parent of the PKCS #12 bag values (RFC 7292 section 4.2): a KeyBag, a
 * PKCS8ShroudedKeyBag, a CertBag or a CRLBag. encode writes the bag value,
 * which a SafeBag puts inside its bagValue [0] EXPLICIT.
 */
public abstract class Bag extends PKCSDerObject
{
  /**
   * Package-private, so only classes in this package can extend Bag.
   */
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

  /*
   * Read a CertBag or CRLBag value, SEQUENCE { type, [0] EXPLICIT OCTET STRING },
   * of the given type and return the DER held in the OCTET STRING.
   */
  static byte[] decodeTypedValue(DerValue value, ObjectIdentifier type, String bagName)
    throws IOException
  {
    if (value.getTag() != DerValue.tag_Sequence)
      throw new IOException(bagName + " parsing error, not a SEQUENCE");

    DerInputStream in = value.getData();
    ObjectIdentifier id = in.getOID();
    // Only the one expected type is accepted; any other OID is an error rather than being skipped.
    if (!id.equals(type))
      throw new IOException(bagName + " parsing error, unsupported type " + id);

    DerValue explicit = in.getDerValue();
    // Both the context number 0 and the constructed bit are required, since EXPLICIT tagging wraps
    // a complete inner TLV.
    if (!explicit.isContextSpecific(0) || !explicit.isConstructed())
      throw new IOException(bagName + " parsing error, value is not [0] EXPLICIT");
    byte[] der = explicit.getData().getOctetString();
    // Trailing bytes inside the [0] wrapper, or after it in the SEQUENCE, are rejected.
    if (explicit.getData().available() != 0 || in.available() != 0)
      throw new IOException(bagName + " parsing error, extra data");
    return der;
  }

  // Write SEQUENCE { type, [0] EXPLICIT OCTET STRING der }.
  static void encodeTypedValue(OutputStream out, ObjectIdentifier type, byte[] der)
    throws IOException
  {
    DerOutputStream octets = new DerOutputStream();
    octets.putOctetString(der);

    DerOutputStream tmp = new DerOutputStream();
    tmp.putOID(type);
    // 0xA0 is context-specific, constructed, number 0, matching what decodeTypedValue checks.
    tmp.write((byte) 0xA0, octets);

    DerOutputStream bag = new DerOutputStream();
    bag.write(DerValue.tag_Sequence, tmp);
    out.write(bag.toByteArray());
  }
}
