/*
 * Builds DER encodings in memory by appending to the inherited ByteArrayOutputStream buffer. Every
 * typed put method turns its argument into contents octets and passes them to write(tag, byte[]),
 * which emits the tag, the length from putLength and then the contents. Nested structures are
 * built by filling a second DerOutputStream and wrapping it with write(tag, DerOutputStream).
 * putOrderedSetOf sorts the element encodings before wrapping them, so the SET OF comes out in DER
 * order.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects DER encodings. Each put method appends one complete TLV; write(tag, ...) wraps
 * already encoded contents in a tag and a DER length.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    /** Writes the DER length octets: short form below 128, long form above. */
    private void putLength(int len) {
        if (len < 128) {
            write(len);
            return;
        }
        // Counts the bytes the length needs: 300 (0x012C) takes two, so the output is 82 01 2C;
        // 128 gives 81 80.
        int n = 0;
        for (int v = len; v != 0; v >>>= 8)
            n++;
        write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            write(len >>> (8 * i));
    }

    /** Writes tag, DER length and the given contents octets. */
    public void write(byte tag, byte[] contents) throws IOException {
        write(tag);
        putLength(contents.length);
        write(contents, 0, contents.length);
    }

    /** Writes tag, DER length and the bytes collected in the other stream. */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    /** Appends a complete, already encoded value as it is. */
    public void putDerValue(DerValue value) throws IOException {
        byte[] b = value.toByteArray();
        write(b, 0, b.length);
    }

    public void putInteger(BigInteger i) throws IOException {
        // BigInteger.toByteArray gives the minimal two's-complement form: 128 becomes 00 80, so
        // the TLV is 02 02 00 80, and -1 becomes FF.
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putBoolean(boolean b) throws IOException {
        // DER allows only 0xFF for TRUE and 0x00 for FALSE.
        write(DerValue.tag_Boolean, new byte[] { (byte) (b ? 0xff : 0) });
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.getContents());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    /** Writes a BMPString; the argument is already the big-endian two-byte encoding. */
    public void putBMPString(byte[] bmpBytes) throws IOException {
        write(DerValue.tag_BMPString, bmpBytes);
    }

    /** Writes the string with the given string tag (IA5, Printable, UTF8, BMP, ...). */
    public void putString(byte tag, String s) throws IOException {
        // Only UTF8String and BMPString get multi-byte encodings; every other tag is written one
        // byte per character as ISO-8859-1.
        String charset = tag == DerValue.tag_UTF8String ? "UTF-8"
            : tag == DerValue.tag_BMPString ? "UTF-16BE" : "ISO-8859-1";
        write(tag, s.getBytes(charset));
    }

    public void putIA5String(String s) throws IOException {
        putString(DerValue.tag_IA5String, s);
    }

    /** Writes a UTCTime "yyMMddHHmmssZ". */
    public void putUTCTime(Date d) throws IOException {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        // Formatting in GMT makes the literal Z suffix true whatever the default time zone; each
        // call builds its own formatter because SimpleDateFormat holds state.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        write(DerValue.tag_UtcTime, f.format(d).getBytes("ISO-8859-1"));
    }

    /** Writes a SET OF the given values, sorted by encoding as DER requires. */
    public void putOrderedSetOf(byte tag, DerValue[] values) throws IOException {
        byte[][] enc = new byte[values.length][];
        for (int i = 0; i < values.length; i++)
            enc[i] = values[i].toByteArray();
        Arrays.sort(enc, new Comparator<byte[]>() {
            public int compare(byte[] a, byte[] b) {
                // Compares byte by byte as unsigned values, so 0x01 sorts before 0xFF; when one
                // encoding is a prefix of the other, the shorter comes first.
                for (int i = 0; i < a.length && i < b.length; i++)
                    if (a[i] != b[i])
                        return (a[i] & 0xff) - (b[i] & 0xff);
                return a.length - b.length;
            }
        });
        DerOutputStream tmp = new DerOutputStream();
        // Equal encodings are both kept; the sorted encodings are concatenated and then wrapped in
        // the given tag.
        for (int i = 0; i < enc.length; i++)
            tmp.write(enc[i], 0, enc[i].length);
        write(tag, tmp);
    }
}
