/*
 * Gives the PKCS #9 attribute classes the shared Attribute framing, so each subclass deals only
 * with its value. A subclass's decode(DerValue) passes its own type OID to decodeValues, which
 * checks the framing and returns the values. A subclass's encode builds each value's DER and hands
 * the array to encodeAttribute, which wraps it.
 */
package com.ibm.security.pkcs9;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The parent of the PKCS #9 attribute classes. encode() gives the whole
 * Attribute ::= SEQUENCE { type, values SET }; getValue() the decoded value.
 */
public abstract class PKCS9DerObject extends PKCSDerObject {

    protected PKCS9DerObject(String provider) {
        super(provider);
    }

    /** The decoded attribute value, in the class that the factory takes for the type. */
    public abstract Object getValue();

    /**
     * Checks that attribute is an Attribute SEQUENCE of the given type whose values are one
     * SET with nothing after it, and returns the values.
     * @param singleValued true when the type allows one value only.
     * @exception IOException if the type differs or the SET is empty (or holds more than one
     *            value for a single-valued type).
     */
    protected static DerValue [] decodeValues(DerValue attribute, ObjectIdentifier type,
                                              boolean singleValued) throws IOException {
        DerInputStream in = attribute.getData();
        // The OID is read only when the tag is SEQUENCE, because || stops at the first true test.
        if (attribute.getTag() != DerValue.tag_Sequence || !in.getOID().equals(type))
            throw new IOException("Not a PKCS #9 " + PKCS9.getName(type) + " attribute");
        DerValue [] values = in.getSet(1);
        // && binds tighter than ||, so a count of exactly one is demanded only when singleValued
        // is true. available() != 0 rejects bytes after the SET. Example: a SET of two values
        // passes with singleValued false and throws with singleValued true.
        if (in.available() != 0 || values.length == 0 || singleValued && values.length != 1)
            throw new IOException(PKCS9.getName(type) + " attribute does not hold "
                                  + (singleValued ? "one value" : "one SET of values"));
        return values;
    }

    /** Writes the Attribute SEQUENCE { type, values as a DER SET (sorted) }. */
    protected static void encodeAttribute(OutputStream out, ObjectIdentifier type,
                                          DerValue [] values) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(type);
        // putOrderedSetOf sorts the encoded values as DER requires for a SET, so the output order
        // can differ from the array order.
        tmp.putOrderedSetOf(DerValue.tag_Set, values);
        DerOutputStream attribute = new DerOutputStream();
        // The OID and the SET are written into tmp first, because the SEQUENCE header needs their
        // total length.
        attribute.write(DerValue.tag_Sequence, tmp);
        out.write(attribute.toByteArray());
    }
}
