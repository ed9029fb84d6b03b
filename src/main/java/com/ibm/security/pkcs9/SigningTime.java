/*
 * Keeps one signing time as a Date and converts it to and from its DER Attribute. The Date
 * constructor copies the given time. The byte constructor runs the inherited decode(byte[]), which
 * reaches decode(DerValue) here, and decodeValues demands exactly one value. encode always writes
 * that value as a UTCTime and wraps it with encodeAttribute.
 */
package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * The PKCS #9 signingTime attribute: written as a UTCTime (whole seconds), read from a UTCTime
 * or a GeneralizedTime.
 */
public class SigningTime extends PKCS9DerObject {

    private Date signingTime;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs9.SigningTime";

    public SigningTime(Date signingTime, String provider) {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "SigningTime", signingTime, provider);
        // Date is mutable, so the time is cloned and later changes to the caller's Date do not
        // reach this attribute. A null time throws NullPointerException here.
        this.signingTime = (Date) signingTime.clone();
        if (debug != null)
            debug.exit(16384L, className, "SigningTime");
    }

    /**
     * Parses the encoding of the whole Attribute.
     * @exception IOException if it is not a signingTime attribute.
     */
    public SigningTime(byte [] encodedAttribute, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "SigningTime", encodedAttribute, provider);
        decode(encodedAttribute);
        if (debug != null)
            debug.exit(16384L, className, "SigningTime");
    }

    protected void decode(DerValue encoding) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "decode", encoding);
        DerValue [] values = decodeValues(encoding, PKCSOID.SIGNING_TIME_OID, true);
        // A time read from a GeneralizedTime is written back by encode as a UTCTime, so a decode
        // followed by an encode can give bytes that differ from the input.
        signingTime = values[0].getTime();
        if (debug != null)
            debug.exit(16384L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, "encode", out);
        DerOutputStream value = new DerOutputStream();
        value.putUTCTime(signingTime);
        encodeAttribute(out, PKCSOID.SIGNING_TIME_OID,
                        new DerValue [] { new DerValue(value.toByteArray()) });
        if (debug != null)
            debug.exit(16384L, className, "encode");
    }

    /** The signing time, a Date. */
    public Object getValue() {
        // Returns a clone, so a caller that changes the returned Date does not change the stored
        // time.
        return signingTime.clone();
    }

    public String toString() {
        // Date.toString formats the time in the JVM's default time zone.
        return "SigningTime: " + signingTime;
    }
}
