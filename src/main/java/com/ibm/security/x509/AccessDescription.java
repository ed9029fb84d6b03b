/*
 * Decodes and re-encodes one AccessDescription, holding the access method OID and the GeneralName
 * location as a raw DerValue. The constructor reads the OID, then the name, then checks for
 * leftover bytes, all from the one shared stream returned by getData, so the order of these calls
 * matters. encode puts the same two values back into a new SEQUENCE, and toString renders the name
 * through generalNameToString. Debug tracing wraps each method whenever Debug.getInstance returned
 * an instance.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * <pre>
 * AccessDescription ::= SEQUENCE {
 *     accessMethod     OBJECT IDENTIFIER,
 *     accessLocation   GeneralName }
 * </pre>
 * The GeneralName is kept as its DER value, so encode writes it back unchanged.
 */
public class AccessDescription {

	private ObjectIdentifier accessMethod;
	private DerValue accessLocation;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.AccessDescription";

	/**
	 * @param encoding the complete DER of the AccessDescription SEQUENCE.
	 * @exception IOException if it is not an AccessDescription.
	 */
	public AccessDescription(byte[] encoding) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "AccessDescription", encoding);
		// Parsing the whole array as one DerValue rejects any bytes after the SEQUENCE.
		DerValue val = new DerValue(encoding);
		if (val.getTag() != DerValue.tag_Sequence) {
			if (debug != null)
				debug.text(16384L, className, "AccessDescription", "Invalid encoding for AccessDescription.");
			throw new IOException("Invalid encoding for AccessDescription.");
		}
		// getData returns the same stream each time, so this call reads the first element and the
		// next line continues from where it stopped.
		accessMethod = val.getData().getOID();
		// Because the location is kept as a DerValue, any GeneralName form is stored without being
		// parsed further.
		accessLocation = val.getData().getDerValue();
		// A GeneralName is always a context-specific [0]..[8]; nothing may follow it.
		if ((accessLocation.getTag() & 0xc0) != 0x80 || val.getData().available() != 0) {
			if (debug != null)
				debug.text(16384L, className, "AccessDescription", "Invalid accessLocation in AccessDescription.");
			throw new IOException("Invalid accessLocation in AccessDescription.");
		}
		if (debug != null)
			debug.exit(16384L, className, "AccessDescription");
	}

	/**
	 * Writes the AccessDescription SEQUENCE.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		// tmp collects the two elements, and seq wraps them in the SEQUENCE tag with a length
		// taken from tmp's size.
		DerOutputStream tmp = new DerOutputStream();
		DerOutputStream seq = new DerOutputStream();
		tmp.putOID(accessMethod);
		tmp.putDerValue(accessLocation);
		seq.write(DerValue.tag_Sequence, tmp);
		out.write(seq.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	public String toString()
	{
		if (debug != null)
			debug.entry(16384L, className, "toString");
		// accessMethod prints in dotted form through ObjectIdentifier.toString.
		String s = "\r\nAccessDescription [\r\n\taccessMethod: " + accessMethod
			+ "\r\n\taccessLocation: " + generalNameToString(accessLocation) + "\r\n]";
		if (debug != null)
			debug.exit(16384L, className, "toString", s);
		return s;
	}

	/**
	 * Text of a GeneralName: rfc822Name [1], dNSName [2] and uniformResourceIdentifier [6] as
	 * their IA5 text, every other form as its tag number and the contents in hex.
	 */
	static String generalNameToString(DerValue name)
	{
		if (debug != null)
			debug.entry(8192L, className, "generalNameToString", name);
		byte[] contents = name.getContents();
		String s;
		switch (name.getTag()) {
		// Tags are matched as context-specific primitive bytes, with 0x81 being [1]; a constructed
		// tag such as 0xA1 falls to the default and is printed as hex.
		case (byte)0x81:
			s = "RFC822Name: " + new String(contents, StandardCharsets.ISO_8859_1);
			break;
		case (byte)0x82:
			s = "DNSName: " + new String(contents, StandardCharsets.ISO_8859_1);
			break;
		case (byte)0x86:
			s = "URIName: " + new String(contents, StandardCharsets.ISO_8859_1);
			break;
		default:
			// Masking with 0x1f keeps only the tag number, so 0xA4 prints as [4].
			s = "GeneralName [" + (name.getTag() & 0x1f) + "]: " + HexFormat.of().formatHex(contents);
		}
		if (debug != null)
			debug.exit(8192L, className, "generalNameToString", s);
		return s;
	}
}
