/*
 * Represents one DER TLV as a private copy of its complete encoding plus the offset where the
 * contents begin. The parsing constructors use readHeader to locate the contents and insist that
 * the TLV fills the given range exactly; DerValue(tag, contents) builds the encoding through
 * DerOutputStream instead. Typed getters check the tag and decode the contents. getData exposes a
 * single lazily created DerInputStream, so callers such as DerInputStream.getConstructed and
 * AccessDescription read constructed values element by element, and each read advances that shared
 * position.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * One decoded DER value: tag, length and contents. getData() hands back one stream over the
 * contents, the same on every call, so constructed values are read element by element.
 */
public class DerValue {

    public static final byte tag_Boolean = 0x01;
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_T61String = 0x14;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_UtcTime = 0x17;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_VisibleString = 0x1A;
    public static final byte tag_BMPString = 0x1E;
    public static final byte tag_Sequence = 0x30;
    public static final byte tag_Set = 0x31;

    private final byte tag;
    /**
     * The whole TLV, owned by this object; getContents and toByteArray return copies, so callers
     * cannot change it.
     */
    private final byte[] encoding;
    /**
     * Offset of the first contents octet within encoding, which equals the size of the tag plus
     * the length octets.
     */
    private final int contentsStart;
    /**
     * Created on the first getData call and then reused, so its read position persists between
     * callers.
     */
    private DerInputStream data;

    /**
     * Parses one complete TLV.
     * @exception IOException if the bytes are truncated or hold more than one value.
     */
    public DerValue(byte[] encoding) throws IOException {
        this(encoding, 0, encoding.length);
    }

    /** Parses the TLV that fills exactly encoding[offset, offset + len). */
    DerValue(byte[] encoding, int offset, int len) throws IOException {
        int end = offset + len;
        long[] header = readHeader(encoding, offset, end);
        // Unlike DerInputStream.getDerValue, which allows bytes after the value, this requires the
        // declared length to end exactly at end, so a short or over-long range is rejected.
        if (header[0] + header[1] != end)
            throw new IOException("DER length " + header[1] + " does not match the "
                                  + (end - header[0]) + " bytes of contents");
        tag = encoding[offset];
        // Copies only the TLV's bytes, so later changes to the caller's array do not reach this
        // value.
        this.encoding = Arrays.copyOfRange(encoding, offset, end);
        // Made relative to the copy: a value at offset 10 with a two-byte header has its contents
        // at 12, stored as 2.
        this.contentsStart = (int) header[0] - offset;
    }

    /**
     * Reads the tag and DER length of the value at pos; returns where its contents start and
     * their length. The contents may run past end: the caller checks.
     */
    static long[] readHeader(byte[] buffer, int pos, int end) throws IOException {
        if (end - pos < 2)
            throw new IOException("Truncated DER value");
        // Only a one-byte tag is read; the length octets start right after it.
        int p = pos + 1;
        int first = buffer[p++] & 0xff;
        long length;
        if (first < 0x80) {
            length = first;
        } else {
            // Long form: the low seven bits give the count of length octets. Example: 30 82 01 00
            // gives n = 2, length 256, and contents starting four bytes after pos.
            int n = first & 0x7f;
            if (n == 0)
                throw new IOException("Indefinite length is not DER");
            // At most four length octets keep the value within 2^32 - 1, which a long holds
            // without overflow, and all of them must lie before end.
            if (n > 4 || p + n > end)
                throw new IOException("DER length too long or truncated");
            length = 0;
            for (int i = 0; i < n; i++)
                length = (length << 8) | (buffer[p++] & 0xff);
        }
        // p now points at the first contents octet; the caller compares p + length with its own
        // end.
        return new long[] { p, length };
    }

    /** Makes a value of the given tag around already encoded contents. */
    public DerValue(byte tag, byte[] contents) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, contents);
        this.tag = tag;
        this.encoding = out.toByteArray();
        // The header size follows from the two lengths: three contents bytes yield a five-byte
        // encoding, so the contents start at 2.
        this.contentsStart = encoding.length - contents.length;
    }

    public byte getTag() {
        return tag;
    }

    /** True for a constructed value (SEQUENCE, SET, EXPLICIT tags...). */
    public boolean isConstructed() {
        // Bit 0x20 is the constructed flag: it is set in 0x30, 0x31 and 0xA0 and clear in 0x04 and
        // 0x80.
        return (tag & 0x20) != 0;
    }

    /** True when the tag is the context-specific [number], primitive or constructed. */
    public boolean isContextSpecific(int number) {
        // The top two bits 10 mark the context-specific class and the low five bits give the
        // number, so both 0x83 and 0xA3 match 3.
        return (tag & 0xc0) == 0x80 && (tag & 0x1f) == number;
    }

    /** The stream over the contents: the same instance on every call. */
    public DerInputStream getData() {
        // Built lazily over this object's own copy; every caller shares the one position, so a
        // value already read to its end gives available() == 0 the next time.
        if (data == null)
            data = new DerInputStream(encoding, contentsStart, encoding.length - contentsStart);
        return data;
    }

    /** The contents octets, tag and length left out. */
    public byte[] getContents() {
        return Arrays.copyOfRange(encoding, contentsStart, encoding.length);
    }

    /** The whole encoding, tag and length included. */
    public byte[] toByteArray() throws IOException {
        return encoding.clone();
    }

    private void expect(byte expected, String what) throws IOException {
        if (tag != expected)
            throw new IOException("DER value is not " + what + " (tag " + tag + ")");
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString, "an OCTET STRING");
        return getContents();
    }

    public BigInteger getInteger() throws IOException {
        expect(tag_Integer, "an INTEGER");
        // Zero contents octets are not a valid INTEGER and are reported as an IOException before
        // BigInteger sees them.
        if (encoding.length == contentsStart)
            throw new IOException("Empty INTEGER");
        // Contents are read as two's complement: FF gives -1, and 00 FF gives 255.
        return new BigInteger(getContents());
    }

    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId, "an OBJECT IDENTIFIER");
        return new ObjectIdentifier(getContents());
    }

    public boolean getBoolean() throws IOException {
        expect(tag_Boolean, "a BOOLEAN");
        if (encoding.length - contentsStart != 1)
            throw new IOException("BOOLEAN of wrong length");
        // Any nonzero octet counts as true, not only 0xFF.
        return encoding[contentsStart] != 0;
    }

    /** The bits of a BIT STRING, the unused-bits octet left out. */
    public byte[] getBitString() throws IOException {
        expect(tag_BitString, "a BIT STRING");
        if (encoding.length == contentsStart)
            throw new IOException("Empty BIT STRING");
        // The first contents octet, the unused-bits count, is skipped and not applied, so the
        // returned bytes still hold any padding bits.
        return Arrays.copyOfRange(encoding, contentsStart + 1, encoding.length);
    }

    /** The text of any of the string types (UTF8, Printable, T61, IA5, Visible, BMP). */
    public String getAsString() throws IOException {
        switch (tag) {
        case tag_UTF8String:
            return new String(getContents(), "UTF-8");
        case tag_BMPString:
            return new String(getContents(), "UTF-16BE");
        case tag_PrintableString:
        case tag_T61String:
        case tag_IA5String:
        case tag_VisibleString:
            return new String(getContents(), "ISO-8859-1");
        default:
            throw new IOException("DER value is not a string (tag " + tag + ")");
        }
    }

    /** The time of a UTCTime or GeneralizedTime. */
    public Date getTime() throws IOException {
        String s = new String(getContents(), "ISO-8859-1");
        String pattern;
        if (tag == tag_UtcTime)
            pattern = s.length() == 11 ? "yyMMddHHmm'Z'" : "yyMMddHHmmss'Z'";
        else if (tag == tag_GeneralizedTime)
            pattern = "yyyyMMddHHmmss'Z'";
        else
            throw new IOException("DER value is not a time (tag " + tag + ")");
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
        // over into the next year.
        f.setLenient(false);
        if (tag == tag_UtcTime)
            f.set2DigitYearStart(new Date(-631152000000L)); // RFC 5280: YY of 50 and above is 19YY
        try {
            return f.parse(s);
        } catch (ParseException e) {
            throw new IOException("Invalid time " + s);
        }
    }

    /** Equal when the complete encodings are equal. */
    public boolean equals(Object other) {
        // Comparing the full encodings means the tag, length and contents must all match.
        return other instanceof DerValue
            && Arrays.equals(encoding, ((DerValue) other).encoding);
    }

    public int hashCode() {
        return Arrays.hashCode(encoding);
    }

    public String toString() {
        // The count is the contents length, without the tag and length octets.
        return "DerValue(tag " + tag + ", " + (encoding.length - contentsStart) + " bytes)";
    }
}
