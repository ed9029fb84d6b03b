/*
 * Wraps an X509Certificate produced by the platform's X.509 CertificateFactory and forwards every
 * X509Certificate method to it. Construction is the only point where parsing can fail. The
 * checking methods, checkValidity and verify, log entry and exit through Debug, while the getters
 * forward without logging. Certificate.equals and hashCode work on getEncoded, which is forwarded,
 * so an instance compares equal to the certificate it wraps.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate read from its DER encoding. Parsing and every check are handed on to the
 * certificate that the JDK's X.509 CertificateFactory makes from the same bytes.
 */
public class X509CertImpl extends X509Certificate {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.x509.X509CertImpl";

    /**
     * Set once by the constructor and never reassigned; every method takes its answer from here.
     */
    private X509Certificate cert;

    /**
     * Reads one certificate from the stream.
     *
     * @exception CertificateException if the stream does not hold an X.509 certificate.
     */
    public X509CertImpl(InputStream in) throws CertificateException {
        // A new factory is fetched on each construction. generateCertificate takes the first
        // certificate from the stream, and a stream holding no certificate ends in
        // CertificateException.
        if (debug != null) debug.entry(16384L, className, "X509CertImpl", in);
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        if (debug != null) debug.exit(16384L, className, "X509CertImpl");
    }

    /**
     * Reads the certificate from its encoding.
     *
     * @exception CertificateException if the bytes are not an X.509 certificate.
     */
    public X509CertImpl(byte[] encoding) throws CertificateException {
        // A null array fails inside ByteArrayInputStream with NullPointerException before the
        // factory is reached.
        this(new ByteArrayInputStream(encoding));
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        if (debug != null) debug.entry(16384L, className, "checkValidity");
        // Checks against the current time; the exceptions pass straight through, so exit is logged
        // only when the certificate is within its validity period.
        cert.checkValidity();
        if (debug != null) debug.exit(16384L, className, "checkValidity");
    }

    public void checkValidity(Date date)
        throws CertificateExpiredException, CertificateNotYetValidException {
        if (debug != null) debug.entry(16384L, className, "checkValidity", date);
        // Compares date with the notBefore and notAfter of the wrapped certificate; an expired or
        // not-yet-valid result propagates unchanged.
        cert.checkValidity(date);
        if (debug != null) debug.exit(16384L, className, "checkValidity");
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        if (debug != null) debug.entry(16384L, className, "verify", key);
        // Verification throws on failure instead of returning false, so reaching the exit log
        // means the signature checked out under key.
        cert.verify(key);
        if (debug != null) debug.exit(16384L, className, "verify");
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
        SignatureException {
        if (debug != null) debug.entry(16384L, className, "verify", key, sigProvider);
        // Uses the named provider for the signature; an unknown name gives
        // NoSuchProviderException.
        cert.verify(key, sigProvider);
        if (debug != null) debug.exit(16384L, className, "verify");
    }

    public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (debug != null) debug.entry(16384L, className, "verify", key, sigProvider);
        // This overload does not declare NoSuchProviderException, because the provider object is
        // passed in directly.
        cert.verify(key, sigProvider);
        if (debug != null) debug.exit(16384L, className, "verify");
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public int getVersion() {
        // X509Certificate numbers versions from 1, so a v3 certificate returns 3.
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }

    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    public Principal getSubjectDN() {
        return cert.getSubjectDN();
    }

    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        // Null when the certificate has no key usage extension, otherwise one flag per KeyUsage
        // bit.
        return cert.getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    public int getBasicConstraints() {
        // Gives the path length constraint for a CA, Integer.MAX_VALUE for a CA with no limit, and
        // -1 for a certificate that is not a CA.
        return cert.getBasicConstraints();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        // The result is the DER OCTET STRING that wraps the extension value, not the bare value,
        // and it is null when oid is absent.
        return cert.getExtensionValue(oid);
    }

    public String toString() {
        // The text is delegated, so the output format is that of the wrapped platform certificate.
        return cert.toString();
    }
}
