/*
 * Models the certificate extension identified by PKIXExtensions.AuthorityInfoAccess_Id as a Vector
 * of AccessDescription objects, with its DER form held in the inherited extensionValue. The list
 * comes from raw DER bytes, from a caller's Vector, or starts empty; set and delete then call
 * encodeThis so the encoded bytes follow the list. Attribute access uses the single name
 * authority_info_access, matched case-insensitively. Trace calls run only when the shared debug
 * tracer is configured.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

// Referenced classes of package com.ibm.security.x509:
//            Extension, PKIXExtensions, CertAttrSet, AccessDescription, 
//            AttributeNameEnumeration

public final class AuthorityInfoAccessExtension extends Extension
	implements CertAttrSet
{

	public static final String IDENT = "x509.info.extensions.AuthorityInfoAccess";
	public static final String AUTHORITY_INFO_ACCESS = "authority_info_access";
	public static final String NAME = "AuthorityInfoAccess";
	/**
	 * Holds AccessDescription elements, or null after delete; encodeThis casts every element, so a
	 * foreign element type fails with ClassCastException only when encoding.
	 */
	private Vector descriptions;
	/**
	 * May be null, so every trace call is guarded by a null check.
	 */
	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.x509.AuthorityInfoAccessExtension";

	/**
	 * Starts noncritical with an empty list and no encoded value; encode builds the value on
	 * demand.
	 */
	public AuthorityInfoAccessExtension()
	{
		descriptions = null;
		if(debug != null)
			debug.entry(16384L, className, "AuthorityInfoAccessExtension");
		extensionId = PKIXExtensions.AuthorityInfoAccess_Id;
		critical = false;
		descriptions = new Vector(1, 1);
		if(debug != null)
			debug.exit(16384L, className, "AuthorityInfoAccessExtension");
	}

	public AuthorityInfoAccessExtension(Boolean isCritical, Object value)
		throws IOException
	{
		descriptions = null;
		if(debug != null)
			debug.entry(16384L, className, "AuthorityInfoAccessExtension", isCritical, value);
		extensionId = PKIXExtensions.AuthorityInfoAccess_Id;
		critical = isCritical.booleanValue();
		// Copied element by element through reflection, so value must be an array whose elements
		// convert to byte, or Array throws IllegalArgumentException.
		int length = Array.getLength(value);
		byte encoded[] = new byte[length];
		for(int j = 0; j < length; j++)
			encoded[j] = Array.getByte(value, j);

		// The input bytes are kept as the encoding as given, not rebuilt from the parsed list.
		extensionValue = encoded;
		DerValue derValue = new DerValue(encoded);
		// Any outer tag other than SEQUENCE is rejected before parsing.
		if(derValue.getTag() != DerValue.tag_Sequence)
		{
			if(debug != null)
				debug.text(16384L, className, "AuthorityInfoAccessExtension", "Invalid encoding for AuthorityInfoAccessExtension.");
			throw new IOException("Invalid encoding for AuthorityInfoAccessExtension.");
		}
		descriptions = new Vector(1, 1);
		// Reads one DER element per pass until the SEQUENCE contents are used up; an empty
		// SEQUENCE leaves the list empty.
		while(derValue.getData().available() != 0)
		{
			DerValue element = derValue.getData().getDerValue();
			AccessDescription description = new AccessDescription(element.toByteArray());
			descriptions.addElement(description);
		}

		if(debug != null)
			debug.exit(16384L, className, "AuthorityInfoAccessExtension");
	}

	public AuthorityInfoAccessExtension(Vector vector)
		throws IOException
	{
		descriptions = null;
		if(debug != null)
			debug.entry(16384L, className, "AuthorityInfoAccessExtension", vector);
		extensionId = PKIXExtensions.AuthorityInfoAccess_Id;
		critical = false;
		// Null or empty input fails with an unchecked IllegalArgumentException, not the declared
		// IOException.
		if(vector == null || vector.size() == 0)
		{
			if(debug != null)
				debug.text(16384L, className, "AuthorityInfoAccessExtension", "descriptions is null or empty.");
			throw new IllegalArgumentException("descriptions is null or empty.");
		}
		// Vector.clone is shallow: later adds or removes on the caller's Vector do not reach this
		// list, but the AccessDescription objects are shared.
		descriptions = (Vector)vector.clone();
		encodeThis();
		if(debug != null)
			debug.exit(16384L, className, "AuthorityInfoAccessExtension");
	}

	public void decode(InputStream inputstream)
		throws IOException
	{
		if(debug != null)
		{
			debug.entry(16384L, className, "decode", inputstream);
			debug.exit(16384L, className, "decode", "Method not to be called directly.");
		}
		// Always fails; parsing happens only in the byte-array constructor.
		throw new IOException("Method not to be called directly.");
	}

	public void delete(String name)
		throws IOException
	{
		if(debug != null)
			debug.entry(16384L, className, "delete", name);
		if(name.equalsIgnoreCase("authority_info_access"))
		{
			// Clearing the list makes encodeThis set extensionValue to null; afterwards get
			// returns null and toString returns an empty string.
			descriptions = null;
			encodeThis();
			if(debug != null)
				debug.exit(16384L, className, "delete");
			return;
		} else
		{
			if(debug != null)
				debug.text(16384L, className, "delete", "Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
			throw new IOException("Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
		}
	}

	public void encode(OutputStream outputstream)
		throws IOException
	{
		DerOutputStream tmp = new DerOutputStream();
		if(debug != null)
			debug.entry(16384L, className, "encode", outputstream);
		// Covers a default-constructed instance that has no encoding yet; identifier and
		// criticality are reset to noncritical first.
		if(extensionValue == null)
		{
			extensionId = PKIXExtensions.AuthorityInfoAccess_Id;
			critical = false;
			encodeThis();
		}
		// The parent writes into a temporary buffer, which reaches the caller's stream in a single
		// write.
		super.encode(tmp);
		outputstream.write(tmp.toByteArray());
		if(debug != null)
			debug.exit(16384L, className, "encode");
	}

	private void encodeThis()
		throws IOException
	{
		if(debug != null)
			debug.entry(8192L, className, "encodeThis");
		// A null or empty list yields no encoded value rather than an empty SEQUENCE.
		if(descriptions == null || descriptions.isEmpty())
		{
			extensionValue = null;
			if(debug != null)
				debug.exit(8192L, className, "encodeThis_1");
			return;
		}
		DerOutputStream out = new DerOutputStream();
		DerOutputStream content = new DerOutputStream();
		// Encodings are concatenated in list order, so two descriptions become SEQUENCE { first,
		// second }.
		for(int i = 0; i < descriptions.size(); i++)
			((AccessDescription)descriptions.elementAt(i)).encode(content);

		out.write(DerValue.tag_Sequence, content);
		extensionValue = out.toByteArray();
		if(debug != null)
			debug.exit(8192L, className, "encodeThis_2");
	}

	public Object get(String name)
		throws IOException
	{
		if(debug != null)
			debug.entry(16384L, className, "get", name);
		if(name.equalsIgnoreCase("authority_info_access"))
		{
			if(descriptions != null)
			{
				if(debug != null)
					debug.exit(16384L, className, "get_1", descriptions.clone());
				// Hands out a shallow copy; changes to it have no effect until passed back through
				// set.
				return descriptions.clone();
			} else
			{
				if(debug != null)
					debug.exit(16384L, className, "get_2", descriptions);
				return descriptions;
			}
		} else
		{
			if(debug != null)
				debug.text(16384L, className, "get", "Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
			throw new IOException("Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
		}
	}

	public Enumeration getElements()
	{
		if(debug != null)
			debug.entry(16384L, className, "getElements");
		// Lists the one attribute name this set accepts.
		Vector vector = new AttributeNameEnumeration();
		vector.addElement("authority_info_access");
		if(debug != null)
			debug.exit(16384L, className, "getElements", vector.elements());
		return vector.elements();
	}

	public String getName()
	{
		if(debug != null)
		{
			debug.entry(16384L, className, "getName");
			debug.exit(16384L, className, "getName", "AuthorityInfoAccess");
		}
		return "AuthorityInfoAccess";
	}

	public void set(String name, Object value)
		throws IOException
	{
		if(debug != null)
			debug.entry(16384L, className, "set", name, value);
		if(name.equalsIgnoreCase("authority_info_access"))
		{
			// A null value also fails this instanceof test and is rejected here.
			if(!(value instanceof Vector))
			{
				if(debug != null)
					debug.text(16384L, className, "set", "Attribute value should be of type Vector.");
				throw new IOException("Attribute value should be of type Vector.");
			}
			if(value != null)
				descriptions = (Vector)((Vector)value).clone();
			else
				descriptions = null;
			// Re-encodes at once so extensionValue matches the new list.
			encodeThis();
			if(debug != null)
				debug.exit(16384L, className, "set");
			return;
		} else
		{
			if(debug != null)
				debug.text(16384L, className, "set", "Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
			throw new IOException("Attribute name not recognized by CertAttrSet:AuthorityInfoAccessExtension.");
		}
	}

	public String toString()
	{
		if(debug != null)
			debug.entry(16384L, className, "toString");
		// Null only after delete; an empty list from the default constructor still prints the
		// bracketed form.
		if(descriptions == null)
		{
			if(debug != null)
				debug.exit(16384L, className, "toString_1");
			return "";
		} else
		{
			String result = (new StringBuffer()).append(super.toString()).append("AuthorityInfoAccess [\r\n").append(descriptions.toString()).append("]\r\n").toString();
			if(debug != null)
				debug.exit(16384L, className, "toString", result);
			return result;
		}
	}

}
