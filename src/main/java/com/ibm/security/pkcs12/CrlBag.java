package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * A CRL bag (RFC 7292 section 4.2.4):
 *
 * CRLBag ::= SEQUENCE {
 *     crlId    BAG-TYPE.&id  ({CRLTypes}),
 *     crlValue [0] EXPLICIT BAG-TYPE.&Type ({CRLTypes}{@crlId})
 * }
 *
 * Only x509CRL (1.2.840.113549.1.9.23.1) is handled; its value is an OCTET
 * STRING holding the DER CRL.
 */
public class CrlBag extends Bag
{
  private CRL crl;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.CrlBag";

  public CrlBag(CRL crl, String provider)
  {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "CrlBag", crl, provider);
      debug.exit(16384L, className, "CrlBag");
    }
    this.crl = crl;
  }

  /**
   * Parse the DER encoding of a CRLBag held by a SafeBag of the given bagId
   * (crlBag, or x509CRL as some writers put it). The CRL is read here.
   */
  public CrlBag(ObjectIdentifier bagType, byte[] encoding, String provider)
    throws IOException
  {
    super(provider);
    if (debug != null) {
      Object[] args = {bagType, encoding, provider};
      debug.entry(16384L, className, "CrlBag", args);
    }
    if (!PKCSOID.CRLBAG_OID.equals(bagType) && !PKCSOID.X509CRLBAG_OID.equals(bagType))
      throw new IOException("Not a CRL bag type: " + bagType);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "CrlBag");
  }

  protected void decode(DerValue value) throws IOException
  {
    if (debug != null)
      debug.entry(8192L, className, "decode", value);

    if (value.getTag() != DerValue.tag_Sequence)
      throw new IOException("CRLBag parsing error, not a SEQUENCE");

    DerInputStream in = value.getData();
    ObjectIdentifier crlId = in.getOID();
    if (!crlId.equals(PKCSOID.X509CRLBAG_OID))
      throw new IOException("Unsupported CRL type " + crlId);

    DerValue explicit = in.getDerValue();
    if (!explicit.isContextSpecific(0) || !explicit.isConstructed())
      throw new IOException("CRLBag parsing error, crlValue is not [0] EXPLICIT");
    byte[] der = explicit.getData().getOctetString();
    if (explicit.getData().available() != 0 || in.available() != 0)
      throw new IOException("CRLBag parsing error, extra data");

    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      crl = factory.generateCRL(new ByteArrayInputStream(der));
    } catch (Exception e) {
      if (debug != null)
        debug.exception(8192L, className, "decode", e);
      throw new IOException("Unable to parse CRL (" + e.toString() + ")");
    }

    if (debug != null)
      debug.exit(8192L, className, "decode");
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);

    // Only an X.509 CRL has an encoding.
    if (!(crl instanceof X509CRL))
      throw new IOException("Only X.509 CRLs can be encoded");
    byte[] der;
    try {
      der = ((X509CRL) crl).getEncoded();
    } catch (Exception e) {
      throw new IOException("Unable to encode CRL (" + e.toString() + ")");
    }

    DerOutputStream octets = new DerOutputStream();
    octets.putOctetString(der);

    DerOutputStream tmp = new DerOutputStream();
    tmp.putOID(PKCSOID.X509CRLBAG_OID);
    tmp.write((byte) 0xA0, octets);

    DerOutputStream bag = new DerOutputStream();
    bag.write(DerValue.tag_Sequence, tmp);
    out.write(bag.toByteArray());

    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Return the CRL.
   * @return a java.security.cert.CRL.
   */
  public Object getValue()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getValue");
      debug.exit(16384L, className, "getValue", crl);
    }
    return crl;
  }

  ObjectIdentifier getBagType()
  {
    return PKCSOID.CRLBAG_OID;
  }

  public String toString()
  {
    if (crl instanceof X509CRL)
      return "CrlBag: x509CRL " + ((X509CRL) crl).getIssuerX500Principal();
    return "CrlBag: " + crl;
  }
}
