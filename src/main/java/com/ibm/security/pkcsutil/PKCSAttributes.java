/*
 * Holds a list of attributes and converts it to and from a DER SET OF Attribute. Parsing splits
 * the SET into its elements and lets each PKCSAttribute check its own framing. Encoding writes
 * each attribute's stored bytes and sorts them into DER order. The array is cloned on the way in
 * and out, and addAttribute builds a new set, so the array of an existing set never changes.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A set of attributes: SET OF Attribute. addAttribute gives a new set and leaves this one as it
 * is.
 */
public class PKCSAttributes extends PKCSDerObject {

    private PKCSAttribute[] attributes;

    public PKCSAttributes(PKCSAttribute[] attributes, String provider) throws IOException {
        super(provider);
        // Cloning keeps later changes to the caller's array out of this set. The attribute objects
        // themselves are shared, not copied.
        this.attributes = attributes.clone();
    }

    /** Parses the encoding of a SET OF Attribute. */
    public PKCSAttributes(byte[] encoding, String provider) throws IOException {
        super(provider);
        decode(encoding);
    }

    protected void decode(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Set)
            throw new IOException("Attributes are not a SET");
        DerInputStream in = value.getData();
        java.util.Vector v = new java.util.Vector();
        while (in.available() != 0)
            v.addElement(new PKCSAttribute(in.getDerValue().toByteArray(), provider));
        attributes = new PKCSAttribute[v.size()];
        v.copyInto(attributes);
    }

    /** Writes the SET OF, its elements in DER order. */
    public void encode(OutputStream out) throws IOException {
        DerValue[] values = new DerValue[attributes.length];
        for (int i = 0; i < attributes.length; i++)
            values[i] = new DerValue(attributes[i].encode());
        DerOutputStream tmp = new DerOutputStream();
        // Because of this sort, the array order is not kept in the output, and a set parsed from
        // unsorted input is written back sorted.
        tmp.putOrderedSetOf(DerValue.tag_Set, values);
        out.write(tmp.toByteArray());
    }

    /** A new set holding these attributes and the given one. */
    public PKCSAttributes addAttribute(PKCSAttribute attribute) throws IOException {
        PKCSAttribute[] more = new PKCSAttribute[attributes.length + 1];
        System.arraycopy(attributes, 0, more, 0, attributes.length);
        // The type is not checked against the existing attributes. Adding a second attribute of
        // the same type keeps both, and getAttribute returns the earlier one.
        more[attributes.length] = attribute;
        return new PKCSAttributes(more, provider);
    }

    /** The attribute of the given type, or null. */
    public PKCSAttribute getAttribute(ObjectIdentifier type) {
        for (int i = 0; i < attributes.length; i++)
            if (attributes[i].getAttributeType().equals(type))
                return attributes[i];
        return null;
    }

    public PKCSAttribute[] getAttributes() {
        return attributes.clone();
    }

    public boolean equals(Object other) {
        try {
            // Sorted encodings are compared, so sets holding the same attributes in a different
            // array order are equal. An encoding failure counts as unequal.
            return other instanceof PKCSAttributes
                && java.util.Arrays.equals(encode(), ((PKCSAttributes) other).encode());
        } catch (IOException e) {
            return false;
        }
    }

    public int hashCode() {
        // Equal sets have equal encodings and so the same number of attributes, which keeps this
        // consistent with equals.
        return attributes.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Attributes:");
        for (int i = 0; i < attributes.length; i++)
            sb.append("\n  ").append(attributes[i]);
        return sb.toString();
    }
}
