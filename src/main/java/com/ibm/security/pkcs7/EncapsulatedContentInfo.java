/*
 * Parses and rewrites the content part of a SignedData. It accepts both the CMS form, whose [0]
 * holds an OCTET STRING, and the PKCS #7 v1.5 form, whose [0] holds the content's own DER. The
 * single value found inside [0] is kept as it is, so encode reproduces the shape that was read.
 * getContentInfo converts either form into a ContentInfo for callers, and getContentOctets gives
 * the bytes a signature digest is computed over. Objects of this class are only built by parsing.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content a SignedData signs (RFC 5652 section 5.2):
 * <pre>
 * EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType  ContentType,
 *     eContent      [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * A PKCS #7 v1.5 SignedData (RFC 2315) has a ContentInfo here instead, whose [0] holds the
 * content itself; for data both forms are the same OCTET STRING. Both are read.
 */
public class EncapsulatedContentInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.EncapsulatedContentInfo";

    /**
     * The eContentType, read as the first element.
     */
    private ObjectIdentifier contentType;
    private byte[] content;     // the TLV inside [0], or null when the content is absent

    /**
     * Parses the DER encoding of an EncapsulatedContentInfo.
     *
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the encoding is not an EncapsulatedContentInfo.
     */
    public EncapsulatedContentInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null)
            debug.entry(16384L, className, "EncapsulatedContentInfo", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "EncapsulatedContentInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncapsulatedContentInfo is not a SEQUENCE");
        DerInputStream in = value.getData();
        contentType = in.getOID();
        // Reset so that content which is not present reads back as null.
        content = null;
        if (in.available() != 0) {
            DerValue explicit = in.getDerValue();
            // The element must be [0], context-specific and constructed, as EXPLICIT tagging
            // produces.
            if (!explicit.isContextSpecific(0) || !explicit.isConstructed())
                throw new IOException("EncapsulatedContentInfo content is not [0] EXPLICIT");
            DerInputStream inner = explicit.getData();
            // The single value inside [0] is kept with its tag and length, whatever its type,
            // which is what lets both forms be read.
            content = inner.getDerValue().toByteArray();
            // A second value inside [0] is rejected.
            if (inner.available() != 0)
                throw new IOException("Extra data in the EncapsulatedContentInfo content");
        }
        if (in.available() != 0)
            throw new IOException("Extra data at the end of an EncapsulatedContentInfo");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the EncapsulatedContentInfo SEQUENCE as it was read.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(contentType);
        if (content != null)
            tmp.write((byte) 0xA0, content);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /**
     * The encapsulated content as a ContentInfo of its type; for data its getContent() is a Data
     * holding the eContent octets.
     *
     * @exception IOException if the content cannot be decoded as its type.
     */
    public ContentInfo getContentInfo() throws IOException {
        if (debug != null) debug.entry(16384L, className, "getContentInfo");
        ContentInfo ret;
        // The choice rests on the first byte of the kept TLV, because 0x04 is the universal OCTET
        // STRING tag. For data both forms take the second branch.
        if (content != null && content[0] == DerValue.tag_OctetString
            && !contentType.equals(PKCSOID.DATA_OID))
            // CMS wraps content of any other type in an OCTET STRING: its octets are the content
            ret = new ContentInfo(contentType, new DerValue(content).getOctetString(), provider);
        else
            // data, PKCS #7 v1.5 content, or none: the encoding is already that of a ContentInfo
            ret = new ContentInfo(encode(), provider);
        if (debug != null) debug.exit(16384L, className, "getContentInfo", ret);
        return ret;
    }

    /**
     * The octets a signature's digest covers: the contents octets of the eContent (the data of
     * the OCTET STRING, or for PKCS #7 v1.5 the contents of the content's DER), or null when the
     * content is absent.
     */
    byte[] getContentOctets() throws IOException {
        // Strips the tag and length of the kept TLV: eContent 04 03 61 62 63 yields 61 62 63, and
        // a v1.5 SEQUENCE content yields its inner bytes without the leading 30 and length.
        return content == null ? null : new DerValue(content).getContents();
    }

    public String toString() {
        return "EncapsulatedContentInfo: type " + contentType
            + (content == null ? ", no content" : ", content " + content.length + " bytes");
    }
}
