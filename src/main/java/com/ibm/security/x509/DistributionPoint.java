/*
 * Decodes one CRL distribution point into up to three optional parts. Each name and the reasons
 * flags are kept as raw DER values, so encode can reassemble them in the same tag order. The
 * constructor walks the SEQUENCE with next, accepts the fields only in the order [0], [1], [2] and
 * rejects anything left over. readNames gathers GeneralName elements for both fullName and
 * cRLIssuer, and encodeNames writes them back. toString labels each part and turns reasons bits
 * into names from REASONS.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;
import java.util.Vector;

/**
 * <pre>
 * DistributionPoint ::= SEQUENCE {
 *     distributionPoint   [0] DistributionPointName OPTIONAL,
 *     reasons             [1] ReasonFlags OPTIONAL,
 *     cRLIssuer           [2] GeneralNames OPTIONAL }
 *
 * DistributionPointName ::= CHOICE {
 *     fullName                  [0] GeneralNames,
 *     nameRelativeToCRLIssuer   [1] RelativeDistinguishedName }
 * </pre>
 * Each GeneralName, the relative name and the reasons BIT STRING are kept as their DER values,
 * so encode rebuilds the same bytes that were decoded.
 */
public class DistributionPoint {

	/**
	 * Indexed by bit position in the reasons BIT STRING; a set bit past the last entry is printed
	 * as bit followed by its index.
	 */
	private static final String[] REASONS = { "unused", "keyCompromise", "cACompromise",
		"affiliationChanged", "superseded", "cessationOfOperation", "certificateHold",
		"privilegeWithdrawn", "aACompromise" };

	/** GeneralName DerValues of fullName, or null. */
	private Vector fullName = null;
	/** The [1] nameRelativeToCRLIssuer value, or null. */
	private DerValue relativeName = null;
	/** The [1] reasons value (IMPLICIT BIT STRING), or null. */
	private DerValue reasons = null;
	/** GeneralName DerValues of cRLIssuer, or null. */
	private Vector crlIssuer = null;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.DistributionPoint";

	/**
	 * @param encoding the complete DER of the DistributionPoint SEQUENCE.
	 * @exception IOException if it is not a DistributionPoint.
	 */
	public DistributionPoint(byte[] encoding) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "DistributionPoint", encoding);
		DerValue val = new DerValue(encoding);
		if (val.getTag() != DerValue.tag_Sequence) {
			if (debug != null)
				debug.text(16384L, className, "DistributionPoint", "Invalid encoding for DistributionPoint.");
			throw new IOException("Invalid encoding for DistributionPoint.");
		}
		// The three optional fields come in the order [0], [1], [2].
		DerValue opt = next(val);
		// 0xa0 is the constructed context tag [0] that wraps the DistributionPointName CHOICE; an
		// empty SEQUENCE leaves all three fields null and is accepted.
		if (opt != null && opt.getTag() == (byte)0xa0) {
			// Inside the CHOICE, 0xa0 means fullName and 0xa1 means nameRelativeToCRLIssuer; any
			// other tag leaves both null and fails the check below.
			DerValue name = next(opt);
			if (name != null && name.getTag() == (byte)0xa0)
				fullName = readNames(name);
			else if (name != null && name.getTag() == (byte)0xa1)
				relativeName = name;
			// Also rejects a [0] wrapper that holds a second element after the name, so the CHOICE
			// holds exactly one alternative.
			if ((fullName == null && relativeName == null) || opt.getData().available() != 0) {
				if (debug != null)
					debug.text(16384L, className, "DistributionPoint", "Invalid distributionPoint name.");
				throw new IOException("Invalid distributionPoint name.");
			}
			opt = next(val);
		}
		// 0x81 is the primitive context tag [1], matching the IMPLICIT BIT STRING; the value is
		// stored whole, tag included.
		if (opt != null && opt.getTag() == (byte)0x81) {
			reasons = opt;
			opt = next(val);
		}
		if (opt != null && opt.getTag() == (byte)0xa2) {
			crlIssuer = readNames(opt);
			opt = next(val);
		}
		// Anything still present is out of order, repeated or unknown. For example, a SEQUENCE
		// holding [2] then [0] consumes [2] above and then fails here on [0].
		if (opt != null) {
			if (debug != null)
				debug.text(16384L, className, "DistributionPoint", "Invalid field in DistributionPoint.");
			throw new IOException("Invalid field in DistributionPoint.");
		}
		if (debug != null)
			debug.exit(16384L, className, "DistributionPoint");
	}

	/**
	 * The next element inside val, or null at its end.
	 */
	private static DerValue next(DerValue val) throws IOException
	{
		// Returning null at the end instead of throwing lets the constructor test each optional
		// tag after a null check.
		if (val.getData().available() == 0)
			return null;
		return val.getData().getDerValue();
	}

	/**
	 * The GeneralName elements of an IMPLICIT GeneralNames; each must be context-specific.
	 */
	private static Vector readNames(DerValue val) throws IOException
	{
		if (debug != null)
			debug.entry(8192L, className, "readNames", val);
		Vector names = new Vector(1, 1);
		while (val.getData().available() != 0) {
			DerValue name = val.getData().getDerValue();
			// The two high tag bits give the class: 0x86 & 0xc0 is 0x80 and passes, while the
			// universal SEQUENCE tag gives 0x30 & 0xc0 = 0 and is rejected. An empty GeneralNames
			// yields an empty Vector without error.
			if ((name.getTag() & 0xc0) != 0x80) {
				if (debug != null)
					debug.text(8192L, className, "readNames", "Invalid GeneralName in DistributionPoint.");
				throw new IOException("Invalid GeneralName in DistributionPoint.");
			}
			names.addElement(name);
		}
		if (debug != null)
			debug.exit(8192L, className, "readNames", names);
		return names;
	}

	/**
	 * Writes the DistributionPoint SEQUENCE with the fields that are present.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		DerOutputStream tmp = new DerOutputStream();
		// The outer [0] is written only when a name exists; fullName gets its own inner [0], while
		// relativeName already carries its [1] tag.
		if (fullName != null || relativeName != null) {
			DerOutputStream dpName = new DerOutputStream();
			if (fullName != null)
				dpName.write((byte)0xa0, encodeNames(fullName));
			else
				dpName.putDerValue(relativeName);
			tmp.write((byte)0xa0, dpName);
		}
		// reasons already carries its 0x81 tag, so it is copied unchanged; writing [0], [1], [2]
		// in this order matches what the constructor requires.
		if (reasons != null)
			tmp.putDerValue(reasons);
		if (crlIssuer != null)
			tmp.write((byte)0xa2, encodeNames(crlIssuer));
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, tmp);
		out.write(seq.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	private static DerOutputStream encodeNames(Vector names) throws IOException
	{
		DerOutputStream tmp = new DerOutputStream();
		for (int i = 0; i < names.size(); i++)
			tmp.putDerValue((DerValue)names.elementAt(i));
		return tmp;
	}

	/**
	 * One line per name or flag, URIs and DNS names as text; ends with a line break.
	 */
	public String toString()
	{
		if (debug != null)
			debug.entry(16384L, className, "toString");
		String s = "DistributionPoint:\r\n";
		if (fullName != null) {
			for (int i = 0; i < fullName.size(); i++)
				s += "\t" + AccessDescription.generalNameToString((DerValue)fullName.elementAt(i)) + "\r\n";
		}
		if (relativeName != null)
			s += "\tnameRelativeToCRLIssuer: " + HexFormat.of().formatHex(relativeName.getContents()) + "\r\n";
		if (reasons != null) {
			// The first contents octet counts the unused bits; bit 0 is the high bit of the next.
			byte[] bits = reasons.getContents();
			s += "\treasons:";
			// Bit i sits in octet 1 + i/8 under mask 0x80 >> (i % 8). For contents {0x05, 0x60}
			// the loop covers 8 bits, finds bits 1 and 2, and prints keyCompromise cACompromise.
			// Contents of one octet or none give no flags, and the unused-bit count is not
			// applied.
			for (int i = 0; i < 8 * (bits.length - 1); i++) {
				if ((bits[1 + i / 8] & (0x80 >> (i % 8))) != 0)
					s += " " + (i < REASONS.length ? REASONS[i] : "bit" + i);
			}
			s += "\r\n";
		}
		if (crlIssuer != null) {
			for (int i = 0; i < crlIssuer.size(); i++)
				s += "\tcRLIssuer: " + AccessDescription.generalNameToString((DerValue)crlIssuer.elementAt(i)) + "\r\n";
		}
		if (debug != null)
			debug.exit(16384L, className, "toString", s);
		return s;
	}
}
