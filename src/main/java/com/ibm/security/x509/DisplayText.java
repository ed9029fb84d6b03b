/*
 * Holds one DisplayText string. The constructor accepts a complete DER value only when its tag is
 * one of the four allowed string types, and it keeps both the decoded text and the original
 * DerValue. encode writes that DerValue back, so the string type survives a round trip. toString
 * returns the bare text with no label.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <pre>
 * DisplayText ::= CHOICE {
 *     ia5String       IA5String,
 *     visibleString   VisibleString,
 *     bmpString       BMPString,
 *     utf8String      UTF8String }
 * </pre>
 * The string value is kept as decoded, so encode writes it back with its own tag.
 */
public class DisplayText {

	/**
	 * Kept so that encode can reproduce the original tag and bytes instead of choosing a string
	 * type from the text.
	 */
	private DerValue value;
	private String text;

	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.DisplayText";

	/**
	 * @param encoding the complete DER of the string, tag included.
	 * @exception IOException if it is not one of the four string types.
	 */
	public DisplayText(byte[] encoding) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "DisplayText", encoding);
		DerValue val = new DerValue(encoding);
		byte tag = val.getTag();
		// Any other tag, such as a SEQUENCE or an OCTET STRING, is rejected before any text is
		// decoded.
		if (tag != DerValue.tag_IA5String && tag != DerValue.tag_VisibleString
			&& tag != DerValue.tag_BMPString && tag != DerValue.tag_UTF8String) {
			if (debug != null)
				debug.text(16384L, className, "DisplayText", "Invalid encoding for DisplayText.");
			throw new IOException("Invalid encoding for DisplayText.");
		}
		text = val.getAsString();
		value = val;
		if (debug != null)
			debug.exit(16384L, className, "DisplayText");
	}

	/**
	 * Writes the string with the tag it was decoded with.
	 */
	public void encode(OutputStream out) throws IOException
	{
		if (debug != null)
			debug.entry(16384L, className, "encode", out);
		out.write(value.toByteArray());
		if (debug != null)
			debug.exit(16384L, className, "encode");
	}

	/**
	 * The text itself.
	 */
	public String toString()
	{
		if (debug != null) {
			debug.entry(16384L, className, "toString");
			debug.exit(16384L, className, "toString", text);
		}
		return text;
	}
}
