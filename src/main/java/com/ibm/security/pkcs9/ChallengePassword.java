/*
 * Holds a challenge password as a char array, taken from the caller's chars or parsed from an
 * encoded Attribute, and writes it back as an Attribute with one value. encode picks the string
 * type from the characters: PrintableString when every one is in that type's set, UTF8String
 * otherwise. The array is copied on the way in and on the way out, and toString shows only its
 * length.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #9 challengePassword attribute: a DirectoryString, written as a PrintableString when
 * the password allows it and as a UTF8String otherwise.
 */
public class ChallengePassword extends PKCS9DerObject {

    private char [] password;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.ChallengePassword";

    public ChallengePassword(char [] password, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ChallengePassword", provider);
        // Cloning keeps later changes to the caller's array, such as wiping it, from reaching this
        // object; a null password throws NullPointerException here.
        this.password = password.clone();
        if (debug != null)
            debug.exit(16384L, className, "ChallengePassword");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a challengePassword attribute.
     */
    public ChallengePassword(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "ChallengePassword", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "ChallengePassword");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode");
        // Only values[0] is read, and the password passes through a String on its way into the
        // char array.
        DerValue [] values = decodeValues(encoding, PKCSOID.CHALLENGE_PASSWORD_OID, true);
        password = values[0].getAsString().toCharArray();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        // Starts as PrintableString and switches to UTF8String as soon as a character falls
        // outside letters, digits, space and '()+,-./:=?. For example, abc-12 stays
        // PrintableString, while a@b is written as UTF8String because '@' is not in the set.
        byte tag = DerValue.tag_PrintableString;
        for (int i = 0; i < password.length; i++) {
            char c = password[i];
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                  || " '()+,-./:=?".indexOf(c) >= 0))
                tag = DerValue.tag_UTF8String;
        }
        DerOutputStream value = new DerOutputStream();
        value.putString(tag, new String(password));
        encodeAttribute(out, PKCSOID.CHALLENGE_PASSWORD_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The password, a char []. */
    public Object getValue() {
        // A fresh copy on each call, so callers cannot change the stored password through the
        // returned array.
        return password.clone();
    }

    /** The password itself is not shown. */
    public String toString() {
        return "ChallengePassword: (" + password.length + " characters)";
    }
}
