/*
 * Models a PKCS #7 / CMS ContentInfo as a type OID plus the DER of its content, without the [0]
 * wrapper. It can be filled three ways: by parsing an encoding, from a type and raw bytes, or from
 * one of four content objects whose class fixes the type. In every case the content field holds
 * one complete DER value or null. encode wraps that value in [0] inside the SEQUENCE, and
 * getContent turns it back into a typed object. getContentEncoding hands a copy of those bytes to
 * other classes in the package, such as EncryptedContentInfo, which encrypts their contents
 * octets.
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
 * A PKCS #7 / CMS content with its type:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *     contentType  ContentType,
 *     content      [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 * Any content type is decoded and kept as the DER encoding of its content; getContent makes the
 * typed object (Data, EncryptedData, EnvelopedData or SignedData) from it.
 */
public class ContentInfo extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.ContentInfo";

    /**
     * Context-specific constructed tag 0, the EXPLICIT wrapper around the content.
     */
    private static final byte CONTENT_TAG = (byte) 0xA0;   // [0] EXPLICIT

    private ObjectIdentifier contentType;
    private byte[] content;         // DER encoding of the content, or null when absent

    /**
     * Decodes a ContentInfo.
     *
     * @exception IOException if the bytes are not a ContentInfo.
     */
    public ContentInfo(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "ContentInfo", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "ContentInfo");
    }

    /**
     * Makes a ContentInfo of the given type.
     *
     * @param contentType the content type.
     * @param content for DATA_OID the data octets themselves; for any other type the DER
     *     encoding of the content. Null leaves the content out.
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the content of a type other than Data is not one DER value.
     */
    public ContentInfo(ObjectIdentifier contentType, byte[] content, String provider)
        throws IOException {
        super(provider);
        if (debug != null) {
            Object[] args = { contentType, content, provider };
            debug.entry(16384L, className, "ContentInfo", args);
        }
        this.contentType = contentType;
        if (content != null) {
            // For Data the caller gives bare octets, so they are wrapped in an OCTET STRING here:
            // octets 61 62 become 04 02 61 62. Every other type must already be DER.
            if (contentType.equals(PKCSOID.DATA_OID)) {
                this.content = new Data(content, provider).encode();
            } else {
                // checks that the bytes are exactly one DER value
                this.content = new DerValue(content).toByteArray();
            }
        }
        if (debug != null) debug.exit(16384L, className, "ContentInfo");
    }

    /**
     * Makes a ContentInfo around a content object; the type follows from the object's class.
     *
     * @param content a Data, EncryptedData, EnvelopedData or SignedData.
     * @param provider the name of the crypto provider, or null.
     * @exception IOException if the object is of another class or cannot be encoded.
     */
    public ContentInfo(PKCSDerObject content, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "ContentInfo", content, provider);
        // A null content matches none of these tests, so it reaches the error branch rather than
        // failing in content.encode().
        if (content instanceof Data)
            contentType = PKCSOID.DATA_OID;
        else if (content instanceof EncryptedData)
            contentType = PKCSOID.ENCRYPTED_DATA_OID;
        else if (content instanceof EnvelopedData)
            contentType = PKCSOID.ENVELOPED_DATA_OID;
        else if (content instanceof SignedData)
            contentType = PKCSOID.SIGNED_DATA_OID;
        else {
            if (debug != null) debug.text(16384L, className, "ContentInfo", "unsupported content");
            throw new IOException("Unsupported content type: "
                                  + (content == null ? null : content.getClass().getName()));
        }
        // The object is encoded once, here; later changes to that object do not alter what this
        // ContentInfo holds or writes.
        this.content = content.encode();
        if (debug != null) debug.exit(16384L, className, "ContentInfo");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        // A non-SEQUENCE is rejected before the type is read.
        if (value.getTag() != DerValue.tag_Sequence) {
            if (debug != null) debug.text(8192L, className, "decode", "not a SEQUENCE");
            throw new IOException("ContentInfo is not a SEQUENCE");
        }
        // Reads from the SEQUENCE contents, so the outer tag and length are already stripped.
        DerInputStream in = new DerInputStream(value.getContents());
        contentType = in.getOID();
        // Cleared first, so a ContentInfo with only a type reads back with absent content.
        content = null;
        if (in.available() != 0) {
            DerValue explicit = in.getDerValue();
            // Exactly the byte 0xA0 is required (context-specific, constructed, number 0), so a
            // primitive [0] (0x80) fails.
            if (explicit.getTag() != CONTENT_TAG) {
                if (debug != null) debug.text(8192L, className, "decode", "content not [0]");
                throw new IOException("ContentInfo content is not tagged [0]");
            }
            // the [0] holds exactly one value
            content = new DerValue(explicit.getContents()).toByteArray();
        }
        // Only the type and one [0] may appear.
        if (in.available() != 0) {
            if (debug != null) debug.text(8192L, className, "decode", "extra data");
            throw new IOException("Extra data at the end of a ContentInfo");
        }
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    /**
     * Writes the ContentInfo SEQUENCE, the content wrapped in [0] when present.
     */
    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(contentType);
        // With null content only the OID is written, and decoding that output gives null content
        // again.
        if (content != null)
            tmp.write(CONTENT_TAG, content);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        // Bytes reach out only after the whole SEQUENCE is built.
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    public ObjectIdentifier getContentType() {
        if (debug != null) {
            debug.entry(16384L, className, "getContentType");
            debug.exit(16384L, className, "getContentType", contentType);
        }
        return contentType;
    }

    /**
     * The content as an object of its type: Data, EncryptedData, EnvelopedData or SignedData;
     * null when the content is absent.
     *
     * @exception IOException if the content cannot be decoded or its type is not one of these.
     */
    public PKCSDerObject getContent() throws IOException {
        if (debug != null) debug.entry(16384L, className, "getContent");
        PKCSDerObject result;
        // Dispatches on the stored OID. Data is unwrapped to its octets because the Data
        // constructor takes bare octets, while the other three classes get the full DER and parse
        // it themselves. A type outside these four is stored and encoded normally but cannot be
        // turned into an object.
        if (content == null)
            result = null;
        else if (contentType.equals(PKCSOID.DATA_OID))
            result = new Data(new DerValue(content).getOctetString(), provider);
        else if (contentType.equals(PKCSOID.ENCRYPTED_DATA_OID))
            result = new EncryptedData(content, provider);
        else if (contentType.equals(PKCSOID.ENVELOPED_DATA_OID))
            result = new EnvelopedData(content, provider);
        else if (contentType.equals(PKCSOID.SIGNED_DATA_OID))
            result = new SignedData(content, provider);
        else {
            if (debug != null) debug.text(16384L, className, "getContent", "unsupported type");
            throw new IOException("Unsupported content type " + contentType);
        }
        if (debug != null) debug.exit(16384L, className, "getContent", result);
        return result;
    }

    // the DER encoding of the content, or null
    byte[] getContentEncoding() {
        // Returns a copy, so the caller cannot alter what encode writes. For Data it is the OCTET
        // STRING TLV, not the bare octets.
        return content == null ? null : content.clone();
    }

    public String toString() {
        // Falls back to the OID's own text for a type with no short name.
        String type = contentType.toString();
        if (contentType.equals(PKCSOID.DATA_OID))
            type = "Data";
        else if (contentType.equals(PKCSOID.SIGNED_DATA_OID))
            type = "SignedData";
        else if (contentType.equals(PKCSOID.ENVELOPED_DATA_OID))
            type = "EnvelopedData";
        else if (contentType.equals(PKCSOID.ENCRYPTED_DATA_OID))
            type = "EncryptedData";
        // Shows the DER length of the content, so 3 data octets print as "content 5 bytes" (tag,
        // length, then the 3 octets).
        return "ContentInfo: type " + type + ", "
            + (content == null ? "no content" : "content " + content.length + " bytes");
    }
}
