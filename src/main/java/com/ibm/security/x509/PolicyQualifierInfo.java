/*
 * Decodes a policy qualifier as an OID plus one arbitrary DER value and writes the pair back
 * unchanged. toString is the only place the qualifier is interpreted. CPS qualifiers that are
 * IA5Strings and user notices that are SEQUENCEs get readable forms, built with NoticeReference
 * and DisplayText. Every other case, including a notice that fails to parse, falls back to the hex
 * of the contents.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;

/**
 * <pre>
 * PolicyQualifierInfo ::= SEQUENCE {
 *     policyQualifierId   PolicyQualifierId,
 *     qualifier           ANY DEFINED BY policyQualifierId }
 * </pre>
 * The qualifier is kept as its DER value, so encode writes it back unchanged.
 */
public class PolicyQualifierInfo {

	/**
	 * Compared with policyQualifierId only in toString, where they select the CPS and user-notice
	 * renderings.
	 */
	private static final ObjectIdentifier CPS_ID = new ObjectIdentifier("1.3.6.1.5.5.7.2.1");
	private static final ObjectIdentifier UNOTICE_ID = new ObjectIdentifier("1.3.6.1.5.5.7.2.2");

	private ObjectIdentifier policyQualifierId;
	private DerValue qualifier;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.PolicyQualifierInfo";

	/**
	 * @param encoding the complete DER of the PolicyQualifierInfo SEQUENCE.
	 * @exception IOException if it is not a PolicyQualifierInfo.
	 */
	public PolicyQualifierInfo(byte[] encoding) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "PolicyQualifierInfo", encoding);
		DerValue val = new DerValue(encoding);
		if (val.getTag() != DerValue.tag_Sequence) {
			if (debug != null)
				debug.text(16384L, className, "PolicyQualifierInfo", "Invalid encoding for PolicyQualifierInfo.");
			throw new IOException("Invalid encoding for PolicyQualifierInfo.");
		}
		policyQualifierId = val.getData().getOID();
		// The qualifier may be of any type, so it is taken as a whole DerValue without checking
		// its tag.
		qualifier = val.getData().getDerValue();
		if (val.getData().available() != 0) {
			if (debug != null)
				debug.text(16384L, className, "PolicyQualifierInfo", "Extra data in PolicyQualifierInfo.");
			throw new IOException("Extra data in PolicyQualifierInfo.");
		}
		if (debug != null)
			debug.exit(16384L, className, "PolicyQualifierInfo");
	}

	/**
	 * Writes the PolicyQualifierInfo SEQUENCE.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		DerOutputStream tmp = new DerOutputStream();
		DerOutputStream seq = new DerOutputStream();
		tmp.putOID(policyQualifierId);
		tmp.putDerValue(qualifier);
		seq.write(DerValue.tag_Sequence, tmp);
		out.write(seq.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	/**
	 * The id and the qualifier: a CPS URI as text, a user notice through NoticeReference and
	 * DisplayText, anything else (or a qualifier that does not parse) as its contents in hex.
	 */
	public String toString()
	{
		if (debug != null)
			debug.entry(16384L, className, "toString");
		// The hex form is computed first, so it remains the result whenever neither branch matches
		// or parsing throws.
		String q = HexFormat.of().formatHex(qualifier.getContents());
		try {
			if (policyQualifierId.equals(CPS_ID) && qualifier.getTag() == DerValue.tag_IA5String) {
				q = "CPSuri: " + qualifier.getAsString();
			} else if (policyQualifierId.equals(UNOTICE_ID) && qualifier.getTag() == DerValue.tag_Sequence) {
				// UserNotice ::= SEQUENCE { noticeRef NoticeReference OPTIONAL,
				//                           explicitText DisplayText OPTIONAL }
				String s = "UserNotice: [";
				// The fields are read from a fresh copy built from the bytes, which leaves the
				// stored qualifier's data untouched for encode and later calls.
				DerValue tmp = new DerValue(qualifier.toByteArray());
				while (tmp.getData().available() != 0) {
					DerValue field = tmp.getData().getDerValue();
					// A nested SEQUENCE is taken as noticeRef and any other field as explicitText;
					// a field that is not one of the DisplayText string types throws here.
					if (field.getTag() == DerValue.tag_Sequence)
						s += "\r\n" + new NoticeReference(field.toByteArray());
					else
						s += "\r\nexplicitText: " + new DisplayText(field.toByteArray());
				}
				q = s + "]";
			}
		} catch (IOException e) {
			if (debug != null)
				debug.exception(16384L, className, "toString", e);
		}
		String s = "PolicyQualifierInfo: [\r\n\tpolicyQualifierId: " + policyQualifierId
			+ "\r\n\tqualifier: " + q + "\r\n]";
		if (debug != null)
			debug.exit(16384L, className, "toString", s);
		return s;
	}
}
