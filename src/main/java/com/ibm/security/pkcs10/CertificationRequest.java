/*
 * Parses a DER PKCS #10 request once, in the constructor, checking only its outline: the outer
 * three-element SEQUENCE, the four fields of the request info and a well-formed subject name. It
 * keeps the subject, the signature algorithm and the exact bytes read. encode later writes back
 * those bytes rather than re-encoding the fields, so the output always matches the input.
 */
package com.ibm.security.pkcs10;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;

import javax.security.auth.x500.X500Principal;

/**
 * A PKCS #10 certification request (RFC 2986):
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *     certificationRequestInfo  SEQUENCE {
 *         version        INTEGER,
 *         subject        Name,
 *         subjectPKInfo  SubjectPublicKeyInfo,
 *         attributes     [0] IMPLICIT SET OF Attribute },
 *     signatureAlgorithm        AlgorithmIdentifier,
 *     signature                 BIT STRING }
 * </pre>
 * Only the structure is checked; the signature is not verified.
 */
public class CertificationRequest extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    /**
     * Names this class in the trace calls, which run only when debug is not null.
     */
    private static String className = "com.ibm.security.pkcs10.CertificationRequest";

    private X500Principal subject;
    private AlgorithmId signatureAlgorithm;
    /**
     * The full DER of the request as read, tag and length included; encode writes it unchanged.
     */
    private byte[] encoding;

    /**
     * Parses the DER encoding of a certification request.
     *
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not a PKCS #10 request.
     */
    public CertificationRequest(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "CertificationRequest", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "CertificationRequest");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("CertificationRequest is not a SEQUENCE");
        DerInputStream in = value.getData();
        DerValue info = in.getDerValue();
        // Parsed before the info tag is checked, so a bad AlgorithmIdentifier fails here first.
        AlgorithmId sigAlg = new AlgorithmId(in.getDerValue());
        // Read only to check that it is a BIT STRING; the signature bits are then dropped.
        in.getDerValue().getBitString();
        if (info.getTag() != DerValue.tag_Sequence || in.available() != 0)
            throw new IOException("Not a CertificationRequest");

        DerInputStream infoIn = info.getData();
        // The version is read and discarded, so any integer value is accepted.
        infoIn.getInteger();
        DerValue name = infoIn.getDerValue();
        DerValue publicKeyInfo = infoIn.getDerValue();
        DerValue attributes = infoIn.getDerValue();
        // Masking to the low byte and comparing with 0xA0 requires the context-specific,
        // constructed [0] tag, so a request without its attributes field is rejected; the set's
        // contents are never read.
        if (name.getTag() != DerValue.tag_Sequence
            || publicKeyInfo.getTag() != DerValue.tag_Sequence
            || (attributes.getTag() & 0xff) != 0xA0 || infoIn.available() != 0)
            throw new IOException("Not a CertificationRequestInfo");
        try {
            // X500Principal rejects a bad name with IllegalArgumentException, which is turned here
            // into the IOException callers expect.
            subject = new X500Principal(name.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad subject name in CertificationRequest", e);
        }
        // Fields are set only after every check has passed, so a failed parse sets none of them.
        signatureAlgorithm = sigAlg;
        encoding = value.toByteArray();
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the request as it was read.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        out.write(encoding);
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    public String toString() {
        return "CertificationRequest: subject " + subject + ", signature "
            + signatureAlgorithm.getName();
    }
}
