/*
 * Contract for a named group of certificate attributes that are accessed by name. Implementations
 * decode the group from DER and let callers read, replace or delete single attributes by their
 * names. getElements lists those names, and encode writes the whole group back to DER.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A set of named attributes of a certificate part, such as one extension: the attributes are
 * read, replaced and removed by name, and the whole set is written as DER.
 */
public interface CertAttrSet {

	/** Writes the DER encoding of the set. */
	void encode(OutputStream out) throws IOException;

	/** Reads the set from DER. */
	void decode(InputStream in) throws IOException;

	/** Replaces the value of the named attribute. */
	void set(String name, Object obj) throws IOException;

	/** The value of the named attribute. */
	Object get(String name) throws IOException;

	/** Removes the value of the named attribute. */
	void delete(String name) throws IOException;

	/** The names of the attributes of the set. */
	Enumeration getElements();

	/** The name of the set. */
	String getName();

	String toString();
}
