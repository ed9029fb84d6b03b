/*
 * Holds one extension as its OID, its critical flag and the raw bytes inside extnValue. The
 * DerValue constructor fills the three fields from an encoded SEQUENCE. The no-argument
 * constructor leaves them for a subclass to set before calling encode, which refuses to run while
 * the id or the value is still null. toString supplies the common first line for subclasses.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One certificate extension:
 * <pre>
 * Extension ::= SEQUENCE {
 *     extnID      OBJECT IDENTIFIER,
 *     critical    BOOLEAN DEFAULT FALSE,
 *     extnValue   OCTET STRING }
 * </pre>
 * extensionValue holds the contents of the OCTET STRING, that is the DER of the
 * extension-specific value that the subclasses parse and rebuild.
 */
public class Extension {

	protected ObjectIdentifier extensionId = null;
	protected boolean critical = false;
	/**
	 * The DER of the extension-specific value without the OCTET STRING header; encode adds that
	 * header back.
	 */
	protected byte[] extensionValue = null;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.Extension";

	/**
	 * An empty extension; the subclass sets the three fields.
	 */
	public Extension()
	{
		if (debug != null) {
			debug.entry(16384L, className, "Extension");
			debug.exit(16384L, className, "Extension");
		}
	}

	/**
	 * Reads an encoded Extension SEQUENCE into extensionId, critical and extensionValue.
	 *
	 * @exception IOException if the value is not an Extension SEQUENCE.
	 */
	public Extension(DerValue derVal) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "Extension", derVal);
		if (derVal.getTag() != DerValue.tag_Sequence) {
			if (debug != null)
				debug.text(16384L, className, "Extension", "Invalid encoding for Extension.");
			throw new IOException("Invalid encoding for Extension.");
		}
		extensionId = derVal.getData().getOID();
		DerValue val = derVal.getData().getDerValue();
		// The BOOLEAN is present only when the extension is critical (DEFAULT FALSE).
		if (val.getTag() == DerValue.tag_Boolean) {
			// An explicit FALSE is accepted here but is not written again by encode, so such input
			// does not re-encode to the same bytes.
			critical = val.getBoolean();
			val = derVal.getData().getDerValue();
		} else {
			critical = false;
		}
		extensionValue = val.getOctetString();
		// Trailing elements after extnValue, for example a second OCTET STRING, make the SEQUENCE
		// invalid.
		if (derVal.getData().available() != 0) {
			if (debug != null)
				debug.text(16384L, className, "Extension", "Extra data at the end of the Extension.");
			throw new IOException("Extra data at the end of the Extension.");
		}
		if (debug != null)
			debug.exit(16384L, className, "Extension");
	}

	/**
	 * Writes the Extension SEQUENCE; the critical flag is written only when true. Taking an
	 * OutputStream makes the subclasses' encode(OutputStream) overrides of this method.
	 *
	 * @exception IOException if the extension has no id or no value.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		// Checked before any output, so nothing partial is written to out for an incomplete
		// extension.
		if (extensionId == null || extensionValue == null) {
			if (debug != null)
				debug.text(16384L, className, "encode", "Extension id or value not set.");
			throw new IOException("Extension id or value not set.");
		}
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(extensionId);
		// DER omits a DEFAULT value, so FALSE is never written; true puts the BOOLEAN between the
		// OID and the OCTET STRING.
		if (critical)
			tmp.putBoolean(true);
		tmp.putOctetString(extensionValue);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, tmp);
		out.write(seq.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	/**
	 * The id and the critical flag, on one line; subclasses append their value after it.
	 */
	public String toString()
	{
		if (debug != null)
			debug.entry(16384L, className, "toString");
		// Ends with CRLF so that a subclass can append its value on the following line.
		String s = "ObjectId: " + extensionId + " Criticality=" + critical + "\r\n";
		if (debug != null)
			debug.exit(16384L, className, "toString", s);
		return s;
	}
}
