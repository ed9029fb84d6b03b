/*
 * Vector holding attribute names; it starts with capacity one and grows by one per addition.
 */
package com.ibm.security.x509;

import java.util.Vector;

/**
 * The attribute names of a CertAttrSet; getElements hands out its elements().
 */
public class AttributeNameEnumeration extends Vector {

	public AttributeNameEnumeration()
	{
		super(1, 1);
	}
}
