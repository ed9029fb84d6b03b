/*
 * Maps the eleven PKCS#9 attribute names to their object identifiers and back. It builds the
 * matching attribute object either from an identifier or name plus a Java value, or from a
 * DER-encoded attribute. Name lookups ignore case because the names are stored lowercased, while
 * identifier lookups return the names in mixed case. The value-based factories all go through
 * init, which picks the attribute class by identifier and turns type mismatches and encoding
 * failures into IllegalArgumentException. The byte-based factory checks the shape of the outer
 * SEQUENCE and throws IOException instead. The class has no instances and keeps no state beyond
 * the two fixed tables.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs12.PKCS12Utils;
import com.ibm.security.pkcs7.SignerInfo;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

/**
 * Interface for manipulating the PKCS#9 object identifiers.
 */
 public final class PKCS9 {
	 
     /**
      * Canonical attribute names. getName returns these exact strings, while lookups by name
      * accept them in any case.
      */
     public static final String EMAIL_ADDRESS_STR = "EmailAddress";
     public static final String UNSTRUCTURED_NAME_STR = "UnstructuredName";
     public static final String CONTENT_TYPE_STR = "ContentType";
     public static final String MESSAGE_DIGEST_STR = "MessageDigest";
     public static final String SIGNING_TIME_STR = "SigningTime";
     public static final String COUNTERSIGNATURE_STR = "Countersignature";
     public static final String CHALLENGE_PASSWORD_STR = "ChallengePassword";
     public static final String UNSTRUCTURED_ADDRESS_STR = "UnstructuredAddress";
     public static final String EXTENDED_CERTIFICATE_ATTRIBUTES_STR = "ExtendedCertificateAttributes"; 
     public static final String FRIENDLY_NAME_STR = "FriendlyName";
     public static final String LOCAL_KEY_ID_STR = "LocalKeyId";
     
     /**
      * Keys are the lowercased names, so getObjectIdentifier must lowercase its argument as well;
      * "friendlyname" and "FRIENDLYNAME" both find the FriendlyName identifier.
      */
     private static final Hashtable NAME_OID_TABLE = new Hashtable(11);
	 private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.PKCS9";
     static {
         NAME_OID_TABLE.put(new String(EMAIL_ADDRESS_STR).toLowerCase(),
         		            PKCSOID.EMAIL_ADDRESS_OID);
         NAME_OID_TABLE.put(new String(UNSTRUCTURED_NAME_STR).toLowerCase(),
	        		        PKCSOID.UNSTRUCTURED_NAME_OID);
         NAME_OID_TABLE.put(new String(CONTENT_TYPE_STR).toLowerCase(),
	        		        PKCSOID.CONTENT_TYPE_OID);
         NAME_OID_TABLE.put(new String(MESSAGE_DIGEST_STR).toLowerCase(),
	        		        PKCSOID.MESSAGE_DIGEST_OID);
         NAME_OID_TABLE.put(new String(SIGNING_TIME_STR).toLowerCase(),
	        		        PKCSOID.SIGNING_TIME_OID);
         NAME_OID_TABLE.put(new String(COUNTERSIGNATURE_STR).toLowerCase(),
	        		        PKCSOID.COUNTERSIGNATURE_OID);
         NAME_OID_TABLE.put(new String(CHALLENGE_PASSWORD_STR).toLowerCase(),
	        		        PKCSOID.CHALLENGE_PASSWORD_OID);
         NAME_OID_TABLE.put(new String(UNSTRUCTURED_ADDRESS_STR).toLowerCase(),
	        		        PKCSOID.UNSTRUCTURED_ADDRESS_OID);
         NAME_OID_TABLE.put(new String(EXTENDED_CERTIFICATE_ATTRIBUTES_STR).toLowerCase(),
	        		        PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID);
         NAME_OID_TABLE.put(new String(FRIENDLY_NAME_STR).toLowerCase(),
	        		        PKCSOID.FRIENDLY_NAME_OID);
         NAME_OID_TABLE.put(new String(LOCAL_KEY_ID_STR).toLowerCase(),
	        		        PKCSOID.LOCAL_KEY_ID_OID);
     }

     /**
      * Reverse of NAME_OID_TABLE, keyed by identifier and holding the mixed-case names. When an
      * attribute is added, both tables must be updated together.
      */
     private static final Hashtable OID_NAME_TABLE = new Hashtable(11);
     static {
         OID_NAME_TABLE.put(PKCSOID.EMAIL_ADDRESS_OID,
				            EMAIL_ADDRESS_STR);
         OID_NAME_TABLE.put(PKCSOID.UNSTRUCTURED_NAME_OID,
				            UNSTRUCTURED_NAME_STR);
         OID_NAME_TABLE.put(PKCSOID.CONTENT_TYPE_OID,
				            CONTENT_TYPE_STR);
         OID_NAME_TABLE.put(PKCSOID.MESSAGE_DIGEST_OID,
				            MESSAGE_DIGEST_STR);
         OID_NAME_TABLE.put(PKCSOID.SIGNING_TIME_OID,
				            SIGNING_TIME_STR);
         OID_NAME_TABLE.put(PKCSOID.COUNTERSIGNATURE_OID,
				            COUNTERSIGNATURE_STR);
         OID_NAME_TABLE.put(PKCSOID.CHALLENGE_PASSWORD_OID,
				            CHALLENGE_PASSWORD_STR);
         OID_NAME_TABLE.put(PKCSOID.UNSTRUCTURED_ADDRESS_OID,
				            UNSTRUCTURED_ADDRESS_STR);
         OID_NAME_TABLE.put(PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID,
				            EXTENDED_CERTIFICATE_ATTRIBUTES_STR);
         OID_NAME_TABLE.put(PKCSOID.FRIENDLY_NAME_OID,
				            FRIENDLY_NAME_STR);
         OID_NAME_TABLE.put(PKCSOID.LOCAL_KEY_ID_OID,
				            LOCAL_KEY_ID_STR);
     }

     /**
      * Private, so the class is used only through its static methods.
      */
     private PKCS9() { }
     
     /**
      * Returns null for an identifier that is not in the table; a null identifier makes Hashtable
      * throw NullPointerException.
      */
     public static String getName(ObjectIdentifier oid) {
         return (String) OID_NAME_TABLE.get(oid);
     }

     /**
      * The name must be non-null. Any case is accepted, and an unknown name gives null.
      */
     public static ObjectIdentifier getObjectIdentifier(String name) {
         return (ObjectIdentifier) NAME_OID_TABLE.get(name.toLowerCase());
     }

     /**
      * Builds the attribute from a Java value whose required type depends on the identifier, with
      * no provider name; init lists the accepted types.
      */
     public static PKCS9DerObject getPKCS9Attribute(ObjectIdentifier oid, Object value) {
         return init(oid, value);
     }

     public static PKCS9DerObject getPKCS9Attribute(ObjectIdentifier oid, Object value, String providerName) {
         return init(oid, value, providerName);
     }

     /**
      * Resolves the name case-insensitively first. An unknown name raises
      * IllegalArgumentException, the same type that init throws for an unknown identifier.
      */
     public static PKCS9DerObject getPKCS9Attribute(String name, Object value) {
         ObjectIdentifier oid = getObjectIdentifier(name);
         if (oid == null)
             throw new IllegalArgumentException("Unrecognized attribute name "
                                                + name + ".");
         return init(oid, value);
     }

     public static PKCS9DerObject getPKCS9Attribute(String name, Object value, String providerName) {
         ObjectIdentifier oid = getObjectIdentifier(name);
         if (oid == null)
             throw new IllegalArgumentException("Unrecognized attribute name "
                                                + name + ".");
         return init(oid, value, providerName);
     }

     /**
      * Parses with no provider name.
      */
     public static PKCS9DerObject getPKCS9Attribute(byte [] b) 
     throws IOException {
		 return getPKCS9Attribute(b, null);
     }

     /**
      * Checks that the bytes hold one SEQUENCE of exactly two elements with nothing after it, then
      * reads the identifier from the first element. The whole original encoding then goes to the
      * constructor of the matching class, which does the full parse.
      */
     public static PKCS9DerObject getPKCS9Attribute(byte [] b, String providerName) 
     throws IOException {
         DerInputStream in = new DerInputStream(b);
		 DerValue [] components = in.getSequence(2);
		 // Trailing bytes after the SEQUENCE are rejected rather than ignored.
		 if (in.available() != 0)
		     throw new IOException("Excess data parsing PKCS9 Attribute");
		 if (components.length != 2)
		     throw new IOException("PKCS9 Attribute does not have two components");
		 // The first component is read as an OBJECT IDENTIFIER; the second, the value SET, is left
		 // to the chosen class.
		 ObjectIdentifier oid = components[0].getOID();
		 if (oid.equals(PKCSOID.EMAIL_ADDRESS_OID))
		     return new EmailAddress(b, providerName);
		 if (oid.equals(PKCSOID.UNSTRUCTURED_NAME_OID))
		     return new UnstructuredName(b, providerName);
		 if (oid.equals(PKCSOID.CONTENT_TYPE_OID))
		     return new ContentType(b, providerName);
		 if (oid.equals(PKCSOID.MESSAGE_DIGEST_OID))
		     return new MessageDigest(b, providerName);
		 if (oid.equals(PKCSOID.SIGNING_TIME_OID))
		     return new SigningTime(b, providerName);
		 if (oid.equals(PKCSOID.COUNTERSIGNATURE_OID))
		     return new Countersignature(b, providerName);
		 if (oid.equals(PKCSOID.CHALLENGE_PASSWORD_OID))
		     return new ChallengePassword(b, providerName);
		 if (oid.equals(PKCSOID.UNSTRUCTURED_ADDRESS_OID))
		     return new UnstructuredAddress(b, providerName);
		 if (oid.equals(PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID))
		     return new ExtendedCertificateAttributes(b, providerName);
		 if (oid.equals(PKCSOID.FRIENDLY_NAME_OID))
		     return new FriendlyName(b, providerName);
		 if (oid.equals(PKCSOID.LOCAL_KEY_ID_OID))
		     return new LocalKeyId(b, providerName);
         // Unlike the value-based factories, an unknown identifier here raises an IOException.
         throw new IOException("Unrecognized Object Identifier " + oid + "."); 
     }

     private static PKCS9DerObject init(ObjectIdentifier oid, Object value) {
         return init(oid, value, null);
     }

     /**
      * Picks the attribute class by identifier and casts value to the type that class takes.
      * EmailAddress, UnstructuredName and UnstructuredAddress take a String or String[];
      * ContentType takes an ObjectIdentifier; MessageDigest and LocalKeyId take a byte[];
      * SigningTime takes a Date. Countersignature takes a SignerInfo[], ChallengePassword a
      * char[], ExtendedCertificateAttributes a PKCSAttributes, and FriendlyName a String or
      * byte[].
      */
     private static PKCS9DerObject init(ObjectIdentifier oid, Object value, String providerName) {
         try {
             if (oid.equals(PKCSOID.EMAIL_ADDRESS_OID)) {
		         if (value instanceof String)
                     return new EmailAddress((String) value, providerName);
			     return new EmailAddress((String []) value, providerName);
             }
             if (oid.equals(PKCSOID.UNSTRUCTURED_NAME_OID)) {
		         // A single name is wrapped in a one-element array, because only the array
		         // constructor is called here; EmailAddress above takes the String directly
		         // instead.
		         if (value instanceof String) {
                     String [] v = new String [1];
                     v[0] = (String) value;
                     return new UnstructuredName(v, providerName);
                 }
			     return new UnstructuredName((String []) value, providerName);
             }
             if (oid.equals(PKCSOID.CONTENT_TYPE_OID))
                 return new ContentType((ObjectIdentifier) value, providerName);
             // Builds the full attribute encoding SEQUENCE { OID, SET { OCTET STRING } } and hands
             // it to the byte constructor. For a 20-byte digest, the SET holds one OCTET STRING of
             // 20 bytes.
             if (oid.equals(PKCSOID.MESSAGE_DIGEST_OID)) {
                 DerOutputStream tmp = new DerOutputStream();
                 DerOutputStream content = new DerOutputStream();
                 tmp.putOID(PKCSOID.MESSAGE_DIGEST_OID);
                 content.putOctetString((byte []) value);
                 tmp.write(DerValue.tag_Set, content.toByteArray());
                 DerOutputStream attribute = new DerOutputStream();
                 attribute.write(DerValue.tag_Sequence, tmp.toByteArray());
                 return new MessageDigest(attribute.toByteArray(), providerName);
             }
             if (oid.equals(PKCSOID.SIGNING_TIME_OID))
                 return new SigningTime((Date) value, providerName);
             if (oid.equals(PKCSOID.COUNTERSIGNATURE_OID))
                 return new Countersignature((SignerInfo []) value, providerName);
             if (oid.equals(PKCSOID.CHALLENGE_PASSWORD_OID))
                 return new ChallengePassword((char []) value, providerName);
             if (oid.equals(PKCSOID.UNSTRUCTURED_ADDRESS_OID)) {
		         if (value instanceof String) {
                     String [] v = new String [1];
                     v[0] = (String) value;
                     // The address is always written with the PrintableString tag, whichever form
                     // is given.
                     return new UnstructuredAddress(v, DerValue.tag_PrintableString, providerName);
                 }
			     return new UnstructuredAddress((String []) value, DerValue.tag_PrintableString, providerName);
             }
             if (oid.equals(PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID))
                 return new ExtendedCertificateAttributes((PKCSAttributes) value, providerName);
             if (oid.equals(PKCSOID.FRIENDLY_NAME_OID)) {
                 DerOutputStream tmp = new DerOutputStream();
				 DerOutputStream bms = new DerOutputStream();
                 DerOutputStream attribute = new DerOutputStream();
                 tmp.putOID(PKCSOID.FRIENDLY_NAME_OID);
				 // A String is turned into bytes by PKCS12Utils.ascii2bmp before being written as
				 // a BMPString. A byte[] goes to putBMPString unchanged.
				 if (value instanceof String) {
				     char [] nameChars = ((String) value).toCharArray();
	                 bms.putBMPString(PKCS12Utils.ascii2bmp(nameChars));
				 }
				 else {
				 	 bms.putBMPString((byte []) value);
				 }
                 tmp.write(DerValue.tag_Set, bms.toByteArray());
                 attribute.write(DerValue.tag_Sequence, tmp.toByteArray());
                 return new FriendlyName(attribute.toByteArray(), providerName);
             }
             // Same layout as MessageDigest: the bytes become one OCTET STRING inside the SET.
             if (oid.equals(PKCSOID.LOCAL_KEY_ID_OID)) {
                 DerOutputStream tmp = new DerOutputStream();
                 DerOutputStream content = new DerOutputStream();
                 DerOutputStream attribute = new DerOutputStream();
                 tmp.putOID(PKCSOID.LOCAL_KEY_ID_OID);
                 content.putOctetString((byte []) value);
                 tmp.write(DerValue.tag_Set, content.toByteArray());
                 attribute.write(DerValue.tag_Sequence, tmp.toByteArray());
                 return new LocalKeyId(attribute.toByteArray(), providerName);
             }
         }
         catch (ClassCastException cce) {
             // Reports the value's actual class when it does not fit the identifier; for example,
             // a String given for SigningTime, which needs a Date.
             throw new IllegalArgumentException("Class " + value.getClass().getName()
                 + " does not match the class required for Object Identifier " + oid);
         }
         catch (IOException ioe) {
             // Encoding failures inside an attribute constructor are rethrown as
             // IllegalArgumentException, and the original message is dropped.
             throw new IllegalArgumentException("Cannot construct attribute from input value.");
         }
         // Reached only when no branch matched the identifier.
         throw new IllegalArgumentException("Unrecognized Object Identifier " + oid + ".");
     }

     /**
      * Compares using the identifier's equals method; a null argument throws NullPointerException.
      */
     public static boolean isAuthenticatedData(ObjectIdentifier oid) {
         return oid.equals(PKCSOID.AUTHENTICATED_DATA_OID);
	 }

     /**
      * A plain string comparison against the identifier's toString form, so the text must match
      * that form exactly, with no extra spaces or other formatting.
      */
     public static boolean isAuthenticatedData(String sOid) {
		 return sOid.equals(PKCSOID.AUTHENTICATED_DATA_OID.toString());
     }
 }
