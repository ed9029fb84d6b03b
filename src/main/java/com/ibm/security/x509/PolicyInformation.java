/*
 * Holds one certificate policy entry, a policy OID plus an optional list of PolicyQualifierInfo
 * values, and converts it to and from its DER SEQUENCE form. An object is built either from parts
 * or from encoded bytes, which decode parses; encode writes the same layout back. clone, equals
 * and hashCode all go through encode, so copies and comparisons depend only on the encoded bytes.
 * Tracing runs only when the shared debug instance is non-null.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class PolicyInformation implements Cloneable {

	// Attribute: PolicyInformation ::= SEQUENCE {
	// policyIdentifier CertPolicyId
	// policyQualifiers SEQUENCE OF PolicyQualifierInfo OPTIONAL }
	

	private ObjectIdentifier		certPolicyId;
	/**
	 * Null when built from parts with no qualifiers. decode leaves an empty Vector when the
	 * qualifier SEQUENCE is present but has no elements. Each element is a PolicyQualifierInfo.
	 */
	private Vector					policyQualifiers;
	
	/**
	 * Vectors here start with room for one element and grow by one per addition.
	 */
	private static final byte		INITIAL_CAPACITY = 1;
	private static final int		EMPTY_SIZE = 0;

	private static Debug debug    = Debug.getInstance("ibmpkcs");
	private static String className    = "com.ibm.security.x509.PolicyInformation";

	/**
	 * Copies the qualifier references into a new Vector, so later changes to the caller's Vector
	 * do not affect this object, though the PolicyQualifierInfo elements are shared. A null or
	 * empty v leaves policyQualifiers null, and an element of another type fails the cast with
	 * ClassCastException.
	 */
	public PolicyInformation(ObjectIdentifier o, Vector v)
				throws IOException
	{
		if (debug != null) {
			debug.entry(16384L, className,
						"PolicyInformation", o, v);
		}
    policyQualifiers = null;
    
    certPolicyId = o;
    
    if (v != null && v.size() > EMPTY_SIZE) {
			Vector pq = new Vector(INITIAL_CAPACITY, 1);
    	for (int i = 0; i < v.size(); i++) {
    		pq.addElement((PolicyQualifierInfo)v.get(i));
    	} // for
            
			policyQualifiers = pq;
    }
		
		if (debug != null) {
			debug.exit(16384L, className, 
							"PolicyInformation");
		}
	}
			
	/**
	 * buf must begin with the PolicyInformation SEQUENCE, whose first element is the policy OID.
	 */
	public PolicyInformation(byte[] buf) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className,
							"PolicyInformation", buf);
		}
	
		DerInputStream data = new DerInputStream(buf);
		decode(data.getDerValue());
		
		if (debug != null) {
			debug.exit(16384L, className, 
    					"PolicyInformation");
    }
  }

	 /**
	  * Deep copy by round trip: the object is encoded and the bytes parsed into a new instance, so
	  * the copy shares no qualifier objects with this one. Any failure is caught and null is
	  * returned instead of an exception.
	  */
	 public Object clone()
	 {
        try{
			if (debug != null) {
				debug.entry(16384L, className, "clone");
			}
			ByteArrayOutputStream out = new DerOutputStream();
			encode(out);
			PolicyInformation copy = new PolicyInformation(out
																							.toByteArray());
			if (debug != null) {
				debug.exit(16384L, className, "clone_1", copy);
			}
			return copy;
        } catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className,
										"clone", e);
				debug.exit(16384L, className, "clone_2", null);
      	}
        return null;
    }
	} // clone()
        
	protected void decode(DerValue derVal) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "decode", derVal);
		}

		if (derVal.getTag() != DerValue.tag_Sequence) {
			if (debug != null) {
				debug.text(16384L, className, "decode",
							"Invalid encoding for PolicyInformation.");
			}
			throw new IOException("Invalid encoding for PolicyInformation.");
		}

		certPolicyId = derVal.getData().getOID();
		
		policyQualifiers = null;
      	// Anything left after the OID is taken to be the optional qualifiers SEQUENCE. With
      	// nothing left, policyQualifiers stays null.
      	if (derVal.getData().available() != 0) {
      		DerValue pq = derVal.getData().getDerValue();
      		
      		if (pq.getTag() != DerValue.tag_Sequence) {
				if (debug != null) {
					debug.text(16384L, className,
												"decode",
												"Invalid encoding of " +
												"PolicyInformation.");
		    	}
		    	throw new IOException("Invalid encoding of " +
		    						"PolicyInformation.");
      		}
      		
      		// Each inner element is re-encoded with toByteArray and parsed by
      		// PolicyQualifierInfo's byte-array constructor. A present but empty SEQUENCE yields an
      		// empty Vector, which encode later omits.
      		policyQualifiers = new Vector(INITIAL_CAPACITY, 1);
      		while (pq.getData().available() != 0) {
      			DerValue opt = pq.getData().getDerValue();
      			
      			PolicyQualifierInfo pqi = new PolicyQualifierInfo(
      				opt.toByteArray());
      			
      			policyQualifiers.addElement(pqi);
			} // while
		} // if

		if (debug != null) {
			debug.exit(16384L, className, "decode");
		}
	} // decode

	/**
	 * The OID and, only when there is at least one qualifier, a nested SEQUENCE of qualifiers go
	 * into pi, which is wrapped in the outer SEQUENCE and written in one call. For example, two
	 * qualifiers give SEQUENCE { OID, SEQUENCE { q1, q2 } }, while none gives SEQUENCE { OID }.
	 */
	public void encode(OutputStream out) throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, "encode", out);
		}
		DerOutputStream seq = new DerOutputStream();
		DerOutputStream pi = new DerOutputStream();
		
		pi.putOID(certPolicyId);
		
		if (policyQualifiers != null && 
									policyQualifiers.size() > EMPTY_SIZE) {
			DerOutputStream pq = new DerOutputStream();
			
			for (int i = 0; i< policyQualifiers.size(); 
							i++) {
			PolicyQualifierInfo qual = (PolicyQualifierInfo)
				policyQualifiers.elementAt(i);
				qual.encode(pq);
			}
							
			pi.write(DerValue.tag_Sequence, pq);
		} // if            
		seq.write(DerValue.tag_Sequence, pi);
		
		out.write(seq.toByteArray());
		if (debug != null) {
			debug.exit(16384L, className, "encode");
		}
	} // encode

	/**
	  * Compare this PolicyInformation with another PolicyInformation.
	  *
	  * @param obj PolicyInformation to compare.
	  * @return boolean True if this PolicyInformation and the Object 
	  *					parameter are equal.
	  */
	public boolean equals(Object obj) {
		if (debug != null) {
			debug.entry(16384L, className, "equals", obj);
		}

		// A null argument fails the instanceof test and returns false.
		if (!(obj instanceof PolicyInformation)) {
			if (debug != null) {
				debug.exit(16384L, className, "equals_1", false);
			}
		return false;
		}

		if (obj == this) {
			if (debug != null) {
				debug.exit(16384L, className, "equals_2", true);
			}
			return true;
		}

		// Both sides are DER-encoded and the resulting DerValues compared, so an empty qualifier
		// Vector and a null one with the same OID are equal. An encoding failure on either side
		// gives false.
		try {
			DerValue current, check;
			

			ByteArrayOutputStream curBytes =
							new DerOutputStream();
			ByteArrayOutputStream chkBytes =
							new DerOutputStream();

			encode(curBytes);
			current = new DerValue(curBytes.toByteArray());
			((PolicyInformation) obj).encode(chkBytes);
			check = new DerValue(chkBytes.toByteArray());

			if (current.equals(check)) {
				if (debug != null) {
					debug.exit(16384L, className, "equals_5", true);
				}
				return true;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "equals", e);
				debug.exit(16384L, className, "equals_3", false);
			}
		return false;
		}

		if (debug != null) {
			debug.exit(16384L, className, "equals_4", false);
    }
		return false;
	} // equals() 

	/**
	  * Returns the hash code of the DER encoding, so that equal objects
	  * have equal hash codes.
	  */
	public int hashCode() {
		// Hashes the same encoding that equals compares, which keeps the two consistent. If
		// encoding fails, the hash is 0.
		try {
			ByteArrayOutputStream curBytes = new DerOutputStream();
			encode(curBytes);
			return new DerValue(curBytes.toByteArray()).hashCode();
		} catch (Exception e) {
			return 0;
		}
	} // hashCode()
	
	
	/**
	  * Get the policyExtensionId.
	  *
	  * @return ObjectIdentifier.
	  */
	public ObjectIdentifier getPolicyIdentifier() throws IOException {
		if (debug != null) {
			debug.entry(16384L, className,
							"getPolicyIdentifier");
		}
		if (debug != null) {
			debug.exit(16384L, className, "getPolicyIdentifier",
							certPolicyId);
		}
		return certPolicyId;
	}   // getPolicyIdentifier()
		
	/**
	  * Get the policyQualifiers.
	  *
	  * @return Vector of PolicyQualifierInfo objects, or null
	  * 	if no such objects. The original object is cloned.
	  */
	public Vector getPolicyQualifiers() {
		if (debug != null) {
			debug.entry(16384L, className,
							"getPolicyQualifiers");
		}
		// Null and empty lists both return null. Otherwise a shallow clone is returned: callers
		// may change that Vector, but its elements are the ones this object holds.
		if (policyQualifiers == null || policyQualifiers.size() == 0) {
			if (debug != null) {
				debug.exit(16384L, className, 
										"getPolicyQualifiers_1", null);
			}
			return null;
		}
			
		if (debug != null) {
			debug.exit(16384L, className, 
					"getPolicyQualifiers_2",
						policyQualifiers.clone());
		}
		return (Vector)policyQualifiers.clone();
	}   // getPolicyQualifiers()
		
	/**
	  * Returns a string representation of what this Policy Information
	  * object is.
	  *
	  * @return String containing the Policy Information.
	  */
	public String toString() {
		if (debug != null) debug.entry(16384L, className,
							 "toString");
		// Lines end in CRLF, and qualifiers print through Vector.toString.
		String string = "\r\nPolicyInformation: [\r\n";
		
		string += "\tCertPolicyId: ";
		if (certPolicyId != null) {
			string += certPolicyId.toString();
		} else {
			string += "null";
		}
        
		string += "\r\n";
      
		string += "\tPolicyQualifiers: ";     
		if (policyQualifiers != null) {
			string += policyQualifiers.toString();
		} else {
			string += "null";
		}
        
		string += "]\r\n";
           
		if (debug != null) {
			debug.exit(16384L, className,
							"toString", string);
		}
		return string;
	} // toString()

} // PolicyInformation
