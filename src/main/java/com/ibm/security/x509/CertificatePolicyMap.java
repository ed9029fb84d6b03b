/*
 * Parses and writes one issuer-to-subject policy pair. The constructor pulls two OIDs out of a DER
 * SEQUENCE in order and refuses trailing elements, encode rebuilds the same SEQUENCE from the
 * stored pair, and toString renders both on one line ending in CRLF. Only the constructor sets the
 * two fields, so encode always writes what was decoded.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One element of the policy mappings extension:
 * <pre>
 * SEQUENCE {
 *     issuerDomainPolicy    CertPolicyId,
 *     subjectDomainPolicy   CertPolicyId }
 * </pre>
 */
public class CertificatePolicyMap {

	/**
	 * Read first from the SEQUENCE and written first by encode; both sides must keep the order of
	 * the ASN.1 definition.
	 */
	private ObjectIdentifier issuerDomain;
	private ObjectIdentifier subjectDomain;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.CertificatePolicyMap";

	/**
	 * @param val the SEQUENCE of the two policy OIDs.
	 * @exception IOException if it is not such a SEQUENCE.
	 */
	public CertificatePolicyMap(DerValue val) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "CertificatePolicyMap", val);
		if (val.getTag() != DerValue.tag_Sequence) {
			if (debug != null)
				debug.text(16384L, className, "CertificatePolicyMap", "Invalid encoding for CertificatePolicyMap.");
			throw new IOException("Invalid encoding for CertificatePolicyMap.");
		}
		// Order matters: the first OID read is the issuer's policy and the second is the
		// subject's.
		issuerDomain = val.getData().getOID();
		subjectDomain = val.getData().getOID();
		// Rejects a SEQUENCE with a third element, for example three OIDs, instead of silently
		// dropping it.
		if (val.getData().available() != 0) {
			if (debug != null)
				debug.text(16384L, className, "CertificatePolicyMap", "Extra data in CertificatePolicyMap.");
			throw new IOException("Extra data in CertificatePolicyMap.");
		}
		if (debug != null)
			debug.exit(16384L, className, "CertificatePolicyMap");
	}

	/**
	 * Writes the SEQUENCE of the two OIDs.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		// tmp collects the two OIDs so their total length is known before seq writes the SEQUENCE
		// header.
		DerOutputStream tmp = new DerOutputStream();
		DerOutputStream seq = new DerOutputStream();
		tmp.putOID(issuerDomain);
		tmp.putOID(subjectDomain);
		seq.write(DerValue.tag_Sequence, tmp);
		out.write(seq.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	public String toString()
	{
		if (debug != null)
			debug.entry(16384L, className, "toString");
		String s = "CertificatePolicyMap: [IssuerDomain: " + issuerDomain
			+ " SubjectDomain: " + subjectDomain + "]\r\n";
		if (debug != null)
			debug.exit(16384L, className, "toString", s);
		return s;
	}
}
