/*
 * Represents the certificate Policy Mappings extension as a list of CertificatePolicyMap entries
 * and keeps that list in step with the DER bytes in the inherited extensionValue. The list comes
 * either from raw extension bytes, parsed entry by entry, or from a Vector, which encodeThis turns
 * into a SEQUENCE of the entries' encodings. get, set and delete all use the single attribute name
 * "map", and set and delete re-encode at once. encode rebuilds null bytes before calling the
 * inherited encode.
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

public final class PolicyMappingsExtension extends Extension implements CertAttrSet {

	public static final String		IDENT = "x509.info.extensions.PolicyMappings";
	public static final String		NAME = "PolicyMappings";
	public static final String		MAP = "map";

	/**
	 * Null after delete or after construction from a null Vector. encodeThis then nulls
	 * extensionValue, and toString returns an empty string.
	 */
	private Vector					maps = null;

	private static Debug debug    = Debug.getInstance("ibmpkcs");
	private static String className    = "com.ibm.security.x509.PolicyMappingsExtension";

	/**
	 * extensionValue is not assigned here; encode runs encodeThis when it is null.
	 */
	public PolicyMappingsExtension() {
		if (debug != null) {
			debug.entry(	16384L, className,
							"PolicyMappingsExtension");
		}
		extensionId = PKIXExtensions.PolicyMappings_Id;
		critical = false;
		maps = new Vector(1, 1);
		
		if (debug != null) {
			debug.exit(		16384L, className, 
							"PolicyMappingsExtension");
		}
	}
	
	/**
	 * value must be a byte array whose bytes are copied out through reflection. Array.getByte
	 * throws IllegalArgumentException for a non-array or another array type. A null isCritical
	 * throws NullPointerException on unboxing.
	 */
	public PolicyMappingsExtension(Boolean isCritical, Object value) 
				throws IOException 
	{
		if (debug != null) {
			debug.entry(16384L, className,
						"PolicyMappingsExtension", isCritical, value);
		}
		extensionId = PKIXExtensions.PolicyMappings_Id;
		critical = isCritical.booleanValue();		

		int vlen = Array.getLength(value);
		byte[] extValue = new byte[vlen];

		for(int i = 0; i < vlen; i++){
			extValue[i] = Array.getByte(value, i);
		}
		// The received bytes become the extension value as given. encode does not rebuild them
		// from maps while they are non-null.
		extensionValue = extValue;
		DerValue val = new DerValue(extensionValue);
		
		if (val.getTag() != DerValue.tag_Sequence) {
			if (debug != null) {
				debug.text(16384L, className,
							"PolicyMappingsExtension",
							"Invalid encoding for PolicyMappingsExtension.");
			}
			throw new IOException("Invalid encoding for PolicyMappingsExtension.");
		}

		maps = new Vector(1, 1);
		
		// Each element of the outer SEQUENCE becomes one CertificatePolicyMap, in order. An empty
		// SEQUENCE leaves maps empty.
		while (val.getData().available() != 0) {
			DerValue opt = val.getData().getDerValue();
			
            CertificatePolicyMap pol = new CertificatePolicyMap(
            opt);

            maps.addElement(pol);
		} // while
		
		if (debug != null) {
			debug.exit(16384L, className, 
						"PolicyMappingsExtension");
			}
	}
        
	/**
	  * Create a PolicyMappingsExtension.
	  *
	  * @param maps the Vector of CertificatePolicyMap objects.
	  */ 
	public PolicyMappingsExtension(Vector maps) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className,
							"PolicyMappingsExtension", maps);
		}
		extensionId = PKIXExtensions.PolicyMappings_Id;
		critical = false;

		// Stores a shallow copy so later changes to the caller's Vector leave this extension
		// alone; the map objects themselves are shared. encodeThis then fills extensionValue, or
		// leaves it null for a null or empty Vector.
		if (maps != null) this.maps = (Vector)maps.clone();
        else this.maps = maps;
		encodeThis();

		if (debug != null) {
			debug.exit(16384L, className, 
						"PolicyMappingsExtension");
		}
	}

			
	/**
	  * Should not be called directly; always throws.
	  */
	public void decode(InputStream in) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "decode", in);
			debug.text(16384L, className, "decode",
						"Method not to be called directly.");
		}
		throw new IOException("Method not to be called directly.");
	} // decode

	/**
	  * Delete the attribute value.
	  *
	  * @param name name of attribute to delete.
	  * @exception IOException if the attribute name is not recognized.
	  */
	public void delete(String name) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "delete", name);
		}
		// Names match case-insensitively, so "MAP" also works. Clearing maps clears extensionValue
		// through encodeThis.
		if (name.equalsIgnoreCase(MAP)) {
			maps = null;
			encodeThis();
			if (debug != null) {
				debug.exit(16384L, className, "delete");
			}
			return;
		}

		if (debug != null) {
			debug.text(16384L, className, "delete",
				"Attribute name not recognized by CertAttrSet:PolicyMappingsExtension.");
		}
		throw new IOException("Attribute name not recognized by CertAttrSet:" +
							"PolicyMappingsExtension.");
	}

	/**
	  * Write the extension to the OutputStream.
	  *
	  * @param out the OutputStream to write the extension to.
	  */
	public void encode(OutputStream out) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "encode", out);
		}

		DerOutputStream tmp = new DerOutputStream();
		
		// A null value, for instance after delete, triggers a rebuild, and the id and criticality
		// are reset to their defaults first. An extension built from bytes with the critical flag
		// set therefore keeps that flag only while its value is non-null.
		if (extensionValue == null) {
			extensionId = PKIXExtensions.PolicyMappings_Id;
			critical = false;
			encodeThis();
		}
		super.encode(tmp);

		out.write(tmp.toByteArray());

		if (debug != null) {
			debug.exit(16384L, className, "encode");
		}
	} // encode

	/**
	  * Encode the policy maps into the extension value, or clear it
	  * when there are no maps.
	  */
	private void encodeThis() throws IOException {
		if (debug != null) {
			debug.entry(8192L, className, "encodeThis");
		}

		// A null list and an empty list are treated alike: no value is produced rather than an
		// empty SEQUENCE.
		if (maps == null  || maps.isEmpty()) {
			extensionValue = null;
			if (debug != null) {
				debug.exit(8192L, className, "encodeThis_1");
			}
			return;
		}
		    
        DerOutputStream myseq = new DerOutputStream();
        
        DerOutputStream pm = new DerOutputStream();
        // Each map's encoding is appended to pm in list order, and the buffer is then wrapped in
        // one SEQUENCE. For two maps the value is SEQUENCE { map1, map2 }.
        for (int i = 0; i < maps.size(); i++) {
        	CertificatePolicyMap pol = (CertificatePolicyMap)
        		maps.elementAt(i);
        	pol.encode(pm);
		} // for
            
        myseq.write(DerValue.tag_Sequence, pm);

		extensionValue = myseq.toByteArray();

		if (debug != null) {
			debug.exit(8192L, className, "encodeThis_2");
		}
	} // encodeThis

	/**
	  * Get the attribute value.
	  *
	  * @param name the name of the attribute.
	  * @return an object corresponding to the attribute value, Vector object.
	  */
	public Object get(String name) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "get", name);
		}
		if (name.equalsIgnoreCase(MAP)) {
			// A shallow clone is returned so callers cannot change the stored list. When maps is
			// null, null is returned.
			if (maps != null)
            {
            	if (debug != null) {
            		debug.exit(
            				16384L, className,
							"get_1", maps.clone());
            	}
                return maps.clone();
            }
			if (debug != null) {
				debug.exit(16384L, className, "get_2", maps);
			}
			return maps;
		} else {
			if (debug != null) {
				debug.text(16384L, className, "get",
					"Attribute name not recognized by CertAttrSet:PolicyMappingsExtension.");
			}
			throw new IOException("Attribute name not recognized by CertAttrSet:" +
							"PolicyMappingsExtension.");
		}
	}

	/**
	  * Return an enumeration of names of attributes existing within this
	  * attribute.
	  */
	public Enumeration	getElements() {
		if (debug != null) {
			debug.entry(16384L, className, "getElements");
		}
		// The enumeration lists a single name, MAP.
		Vector v = new AttributeNameEnumeration();
		v.addElement(MAP);

		if (debug != null) {
			debug.exit(16384L, className, "getElements", v.elements());
		}
		return v.elements();
	}

	/**
	  * Return the name of this attribute.
	  */
	public String getName() {
		if (debug != null) {
			debug.entry(16384L, className, "getName");
			debug.exit(16384L, className, "getName", NAME);
		}
		return NAME;
	}

	/**
	  * Set the attribute value.
	  *
	  * @param name the name of the attribute.
	  * @param obj an Vector object representing the Policy Mappings.
	  */
	public void set(String name, Object obj) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className,
							"set", name, obj);
		}
		if (name.equalsIgnoreCase(MAP)) {
			// A null obj also fails this instanceof test and is rejected. An accepted Vector is
			// stored as a shallow copy and re-encoded at once.
			if (!(obj instanceof Vector)) {
				if (debug != null) {
					debug.text(			16384L, className, 
										"set", 
										"Attribute value should be " +
										"of type Vector.");
				}
				throw new IOException(
									"Attribute value should be of type Vector.");
			}
            if (obj != null)
                maps = (Vector)((Vector)obj).clone();
            else
                maps = (Vector)obj;                        
            
            encodeThis();
			if (debug != null) {
				debug.exit(16384L, className, "set");
			}
			return;
		} 

		if (debug != null) {
			debug.text(16384L, className, "set",
				"Attribute name not recognized by CertAttrSet:PolicyMappingsExtension.");
		}
		throw new IOException("Attribute name not recognized by CertAttrSet:" +
							"PolicyMappingsExtension.");
	}

	/**
	  * Return a string describing this PolicyMappings.
	  *
	  * @return a string representation of this PolicyMappings.
	  */                 
	public String toString() {  
		if (debug != null) {
			debug.entry(16384L, className, "toString");
    }

        // Null maps print as an empty string. Otherwise the superclass text is followed by the
        // list's Vector.toString output.
        if (maps == null) {
			return "";                   
        }    

        String s = super.toString() + "PolicyMappings [\n" + maps.toString() + "]\n";
           
        if (debug != null) {
        	debug.exit(16384L, className, "toString", s);
        }
        return s;
    }
        
} // PolicyMappingsExtension
