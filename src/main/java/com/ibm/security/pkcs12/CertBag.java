/*
 * Wraps one certificate as a PKCS #12 CertBag value. A bag is either built around a Certificate
 * held as given, or parsed from DER. When parsing, the shared typed-value reader extracts the
 * certificate bytes and the platform X.509 CertificateFactory turns them into a Certificate at
 * once. encode goes the other way, taking the certificate's own encoding and wrapping it with the
 * same x509Certificate type OID.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * A certificate bag (RFC 7292 section 4.2.3):
 *
 * CertBag ::= SEQUENCE {
 *     certId    BAG-TYPE.&id   ({CertTypes}),
 *     certValue [0] EXPLICIT BAG-TYPE.&Type ({CertTypes}{@certId})
 * }
 *
 * Only x509Certificate (1.2.840.113549.1.9.22.1) is handled; its value is an
 * OCTET STRING holding the DER certificate.
 */
public class CertBag extends Bag
{
  private Certificate certificate;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.CertBag";

  public CertBag(Certificate certificate)
  {
    // No provider name is passed on.
    this(certificate, null);
  }

  public CertBag(Certificate certificate, String provider)
  {
    super(provider);
    if (debug != null) {
      debug.entry(16384L, className, "CertBag", certificate, provider);
      debug.exit(16384L, className, "CertBag");
    }
    // Stored as given, without a copy or a null check.
    this.certificate = certificate;
  }

  /**
   * Parse the DER encoding of a CertBag. The certificate is read here, so
   * getValue does not fail later.
   */
  public CertBag(byte[] encoding, String provider) throws IOException
  {
    super(provider);
    if (debug != null)
      debug.entry(16384L, className, "CertBag", encoding, provider);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "CertBag");
  }

  protected void decode(DerValue value) throws IOException
  {
    if (debug != null)
      debug.entry(8192L, className, "decode", value);

    // Fails unless the inner type is x509Certificate and the structure has no extra bytes.
    byte[] der = decodeTypedValue(value, PKCSOID.X509CERTBAG_OID, "CertBag");

    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      certificate = factory.generateCertificate(new ByteArrayInputStream(der));
    } catch (Exception e) {
      if (debug != null)
        debug.exception(8192L, className, "decode", e);
      // Any parsing failure, including a missing X.509 factory, becomes an IOException carrying
      // the cause's text but not the cause itself.
      throw new IOException("Unable to parse certificate (" + e.toString() + ")");
    }

    if (debug != null)
      debug.exit(8192L, className, "decode");
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);

    byte[] der;
    try {
      // The certificate's current getEncoded result is wrapped, not bytes kept from parsing.
      der = certificate.getEncoded();
    } catch (Exception e) {
      throw new IOException("Unable to encode certificate (" + e.toString() + ")");
    }

    encodeTypedValue(out, PKCSOID.X509CERTBAG_OID, der);

    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Return the certificate.
   * @return a java.security.cert.Certificate.
   */
  public Object getValue()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getValue");
      debug.exit(16384L, className, "getValue", certificate);
    }
    return certificate;
  }

  ObjectIdentifier getBagType()
  {
    // The outer bagId, distinct from the x509Certificate type OID written inside the value.
    return PKCSOID.CERTBAG_OID;
  }

  public String toString()
  {
    // Only an X509Certificate shows its subject; other types fall back to their own toString.
    if (certificate instanceof java.security.cert.X509Certificate)
      return "CertBag: x509Certificate "
             + ((java.security.cert.X509Certificate) certificate).getSubjectX500Principal();
    return "CertBag: " + certificate;
  }
}
