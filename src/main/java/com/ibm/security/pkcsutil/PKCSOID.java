/*
 * Gathers object identifiers as shared constants, each built by appending its last arcs to one of
 * three prefix strings. The prefixes end with a dot, so PKCS9 + "22.1" gives
 * "1.2.840.113549.1.9.22.1". The prefixes are compile-time constants, so each OID string is joined
 * at compile time. Each ObjectIdentifier is made once, when the class is initialized.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * The object identifiers of the PKCS #7, #9 and #12 types this library handles.
 */
public final class PKCSOID {

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * fields.
     */
    private PKCSOID() { }

    private static final String PKCS7 = "1.2.840.113549.1.7.";
    private static final String PKCS9 = "1.2.840.113549.1.9.";
    private static final String BAGTYPES = "1.2.840.113549.1.12.10.1.";

    // PKCS #7 content types
    public static final ObjectIdentifier DATA_OID = new ObjectIdentifier(PKCS7 + "1");
    public static final ObjectIdentifier SIGNED_DATA_OID = new ObjectIdentifier(PKCS7 + "2");
    public static final ObjectIdentifier ENVELOPED_DATA_OID = new ObjectIdentifier(PKCS7 + "3");
    public static final ObjectIdentifier ENCRYPTED_DATA_OID = new ObjectIdentifier(PKCS7 + "6");
    /**
     * This one is grouped with the content types but built on the PKCS9 prefix, with the three
     * arcs "16.1.2" after it.
     */
    public static final ObjectIdentifier AUTHENTICATED_DATA_OID = new ObjectIdentifier(PKCS9 + "16.1.2");

    // PKCS #12 bag types
    public static final ObjectIdentifier KEYBAG_OID = new ObjectIdentifier(BAGTYPES + "1");
    public static final ObjectIdentifier SHROUDEDKEYBAG_OID = new ObjectIdentifier(BAGTYPES + "2");
    public static final ObjectIdentifier CERTBAG_OID = new ObjectIdentifier(BAGTYPES + "3");
    public static final ObjectIdentifier CRLBAG_OID = new ObjectIdentifier(BAGTYPES + "4");
    public static final ObjectIdentifier SAFECONTENTSBAG_OID = new ObjectIdentifier(BAGTYPES + "6");

    // certificate and CRL types of the CertBag and CRLBag values
    public static final ObjectIdentifier CERT_TYPES_OID = new ObjectIdentifier(PKCS9 + "22");
    /**
     * CERT_TYPES_OID is the parent of this OID and the next: each adds one more arc after "22".
     */
    public static final ObjectIdentifier X509CERTBAG_OID = new ObjectIdentifier(PKCS9 + "22.1");
    public static final ObjectIdentifier SDSICERTBAG_OID = new ObjectIdentifier(PKCS9 + "22.2");
    /**
     * This one sits under "23", which has no constant of its own here, unlike "22" above.
     */
    public static final ObjectIdentifier X509CRLBAG_OID = new ObjectIdentifier(PKCS9 + "23.1");

    // PKCS #9 attributes
    public static final ObjectIdentifier EMAIL_ADDRESS_OID = new ObjectIdentifier(PKCS9 + "1");
    public static final ObjectIdentifier UNSTRUCTURED_NAME_OID = new ObjectIdentifier(PKCS9 + "2");
    public static final ObjectIdentifier CONTENT_TYPE_OID = new ObjectIdentifier(PKCS9 + "3");
    public static final ObjectIdentifier MESSAGE_DIGEST_OID = new ObjectIdentifier(PKCS9 + "4");
    public static final ObjectIdentifier SIGNING_TIME_OID = new ObjectIdentifier(PKCS9 + "5");
    public static final ObjectIdentifier COUNTERSIGNATURE_OID = new ObjectIdentifier(PKCS9 + "6");
    public static final ObjectIdentifier CHALLENGE_PASSWORD_OID = new ObjectIdentifier(PKCS9 + "7");
    public static final ObjectIdentifier UNSTRUCTURED_ADDRESS_OID = new ObjectIdentifier(PKCS9 + "8");
    public static final ObjectIdentifier EXTENDED_CERTIFICATE_ATTRIBUTES_OID = new ObjectIdentifier(PKCS9 + "9");
    public static final ObjectIdentifier FRIENDLY_NAME_OID = new ObjectIdentifier(PKCS9 + "20");
    public static final ObjectIdentifier LOCAL_KEY_ID_OID = new ObjectIdentifier(PKCS9 + "21");
}
