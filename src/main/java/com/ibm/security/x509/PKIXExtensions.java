package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Object identifiers of the certificate extensions (RFC 5280).
 */
public class PKIXExtensions {

	/** id-pe-authorityInfoAccess */
	public static final ObjectIdentifier AuthorityInfoAccess_Id = new ObjectIdentifier("1.3.6.1.5.5.7.1.1");

	/** id-ce-cRLDistributionPoints */
	public static final ObjectIdentifier CRLDistributionPoints_Id = new ObjectIdentifier("2.5.29.31");

	/** id-ce-policyMappings */
	public static final ObjectIdentifier PolicyMappings_Id = new ObjectIdentifier("2.5.29.33");
}
