/*
 * Wraps one CRL as a PKCS #12 CRLBag value. A bag is built around a CRL object or parsed from DER.
 * When parsing, the constructor first checks the bagId the bag was found under. The shared reader
 * then extracts the bytes held for the x509CRL type, and the platform X.509 CertificateFactory
 * parses them immediately. encode writes only X.509 CRLs, re-wrapping the CRL's encoding under the
 * same x509CRL type OID.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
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
    // Stored as given; a CRL that is not an X509CRL is accepted here but refused by encode.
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
    // Either bagId is accepted, yet the inner type checked in decode is always x509CRL.
    if (!PKCSOID.CRLBAG_OID.equals(bagType) && !PKCSOID.X509CRLBAG_OID.equals(bagType))
      throw new IOException("Not a CRL bag type: " + bagType);
    // Runs only after the bagId check, so a wrong bagId fails before any parsing.
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "CrlBag");
  }

  protected void decode(DerValue value) throws IOException
  {
    if (debug != null)
      debug.entry(8192L, className, "decode", value);

    byte[] der = decodeTypedValue(value, PKCSOID.X509CRLBAG_OID, "CRLBag");

    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      crl = factory.generateCRL(new ByteArrayInputStream(der));
    } catch (Exception e) {
      if (debug != null)
        debug.exception(8192L, className, "decode", e);
      // Any failure, including a missing X.509 factory, becomes an IOException carrying the
      // cause's text.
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

    encodeTypedValue(out, PKCSOID.X509CRLBAG_OID, der);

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
    // Always the crlBag OID, even for a bag read under the x509CRL bagId, so writing such a bag
    // back changes its bagId.
    return PKCSOID.CRLBAG_OID;
  }

  public String toString()
  {
    // Only an X509CRL shows its issuer; other CRLs fall back to their own toString.
    if (crl instanceof X509CRL)
      return "CrlBag: x509CRL " + ((X509CRL) crl).getIssuerX500Principal();
    return "CrlBag: " + crl;
  }
}
