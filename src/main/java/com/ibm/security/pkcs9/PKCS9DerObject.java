package com.ibm.security.pkcs9;

import com.ibm.security.pkcsutil.PKCSDerObject;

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
}
