/*
 * Holds an encrypted-data value made of a version, an EncryptedContentInfo and an optional set of
 * unprotected attributes, built either from parts or from a DER encoding. The encoding constructor
 * hands the bytes to decode, which fills the same three fields the parts constructor sets, and
 * encode writes them back as one SEQUENCE. In the encoding the unprotected attributes sit under an
 * implicit [1] tag, but they are held as a PKCSAttributes SET, so decode and encode each swap that
 * outer tag. The version is computed only when building from parts; a decoded version is kept as
 * read.
 */
package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The encrypted-data content type (RFC 5652, RFC 2315):
 * <pre>
 * EncryptedData ::= SEQUENCE {
 *     version               CMSVersion,
 *     encryptedContentInfo  EncryptedContentInfo,
 *     unprotectedAttrs      [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 * The version is 0, or 2 when unprotected attributes are present.
 */
public class EncryptedData extends PKCSDerObject {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.EncryptedData";

    /**
     * Context-specific constructed [1]; as the first byte of the element it takes the place of the
     * SET tag of the attribute set.
     */
    private static final byte UNPROTECTED_ATTRS_TAG = (byte) 0xA1;   // [1] IMPLICIT SET OF

    private int version;
    private EncryptedContentInfo encryptedContentInfo;
    private PKCSAttributes unprotectedAttributes;    // null when absent

    /**
     * Makes an EncryptedData.
     *
     * @param encryptedContentInfo the encrypted content.
     * @param unprotectedAttributes the unprotected attributes, or null.
     * @param provider the name of the crypto provider, or null.
     */
    public EncryptedData(EncryptedContentInfo encryptedContentInfo,
                         PKCSAttributes unprotectedAttributes, String provider) {
        super(provider);
        if (debug != null) {
            Object[] args = { encryptedContentInfo, unprotectedAttributes, provider };
            debug.entry(16384L, className, "EncryptedData", args);
        }
        this.encryptedContentInfo = encryptedContentInfo;
        this.unprotectedAttributes = unprotectedAttributes;
        // With attributes the version is 2, without them 0; e.g. passing null attributes gives
        // version 0, and encode then writes no [1] element.
        this.version = unprotectedAttributes == null ? 0 : 2;
        if (debug != null) debug.exit(16384L, className, "EncryptedData");
    }

    /**
     * Decodes an EncryptedData.
     *
     * @exception IOException if the bytes are not an EncryptedData.
     */
    public EncryptedData(byte[] encoding, String provider) throws IOException {
        super(provider);
        if (debug != null) debug.entry(16384L, className, "EncryptedData", encoding, provider);
        decode(encoding);
        if (debug != null) debug.exit(16384L, className, "EncryptedData");
    }

    protected void decode(DerValue value) throws IOException {
        if (debug != null) debug.entry(8192L, className, "decode", value);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedData is not a SEQUENCE");
        DerInputStream in = new DerInputStream(value.getContents());
        version = in.getInteger().intValue();
        encryptedContentInfo = new EncryptedContentInfo(in.getDerValue(), provider);
        // Reset first so that decoding an encoding without the [1] element never leaves attributes
        // from an earlier value.
        unprotectedAttributes = null;
        if (in.available() != 0) {
            DerValue v = in.getDerValue();
            if (v.getTag() != UNPROTECTED_ATTRS_TAG)
                throw new IOException("Unexpected element in EncryptedData");
            // the attributes are a SET OF under the implicit [1] tag
            DerOutputStream set = new DerOutputStream();
            // Rebuilds a SET OF TLV from the [1] contents so PKCSAttributes sees the tag of an
            // ordinary attribute set; the contents bytes are the same under either tag.
            set.write(DerValue.tag_Set, v.getContents());
            unprotectedAttributes = new PKCSAttributes(set.toByteArray(), provider);
        }
        // Anything after the optional [1] element is rejected, including a second [1].
        if (in.available() != 0)
            throw new IOException("Extra data at the end of an EncryptedData");
        if (debug != null) debug.exit(8192L, className, "decode");
    }

    public void encode(OutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(version);
        encryptedContentInfo.encode(tmp);
        if (unprotectedAttributes != null) {
            // The attributes are encoded as a full SET TLV, reparsed to reach its contents, then
            // rewritten under the [1] tag, the reverse of the step in decode.
            DerValue set = new DerValue(unprotectedAttributes.encode());
            tmp.write(UNPROTECTED_ATTRS_TAG, set.getContents());
        }
        DerOutputStream seq = new DerOutputStream();
        // tmp holds only the contents, so the outer SEQUENCE tag and its length are added here.
        seq.write(DerValue.tag_Sequence, tmp);
        out.write(seq.toByteArray());
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    public EncryptedContentInfo getEncryptedContent() {
        if (debug != null) {
            debug.entry(16384L, className, "getEncryptedContent");
            debug.exit(16384L, className, "getEncryptedContent", encryptedContentInfo);
        }
        return encryptedContentInfo;
    }

    public String toString() {
        return "EncryptedData: version " + version + ", " + encryptedContentInfo
            + (unprotectedAttributes == null ? "" : ", with unprotected attributes");
    }
}
