/*
 * Reads DER values one after another from a window [offset, offset + len) of a byte array without
 * copying it; pos advances past each value and end marks the window's limit. getDerValue parses
 * the header through DerValue.readHeader, checks the declared length against end, and hands the
 * exact TLV bytes to a DerValue. The typed getters and getSequence/getSet all build on it, and the
 * latter two read each element from the value's own contents stream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads DER values one after the other from a byte array. available() is the number of bytes
 * not yet read; every get method moves past the value it returns.
 */
public class DerInputStream {

    private final byte[] buffer;
    private int pos;
    private final int end;

    public DerInputStream(byte[] data) throws IOException {
        this(data, 0, data.length);
    }

    /**
     * DerValue.getData uses this package-private form to stream over the contents part of its
     * encoding; the array is shared, not cloned.
     */
    DerInputStream(byte[] data, int offset, int len) {
        buffer = data;
        pos = offset;
        end = offset + len;
    }

    public int available() {
        return end - pos;
    }

    /** The tag of the next value, without reading it; -1 at the end. */
    public int peekByte() {
        // The byte is masked to 0..255, so a tag such as 0xA0 reads as 160 and -1 can only mean
        // the end.
        return pos < end ? buffer[pos] & 0xff : -1;
    }

    /** Reads the next complete TLV. */
    public DerValue getDerValue() throws IOException {
        long[] header = DerValue.readHeader(buffer, pos, end);
        // header[0] is the absolute start of the contents and header[1] their declared length; a
        // sum past end means the value claims more bytes than the window holds.
        if (header[0] + header[1] > end)
            throw new IOException("Truncated DER value: " + header[1] + " bytes declared, "
                                  + (end - header[0]) + " left");
        // Example: for 04 02 AA BB at pos 0 the header is {2, 2}, so total is 4 and pos moves to
        // 4, the start of the next value.
        int total = (int) (header[0] + header[1] - pos);
        DerValue v = new DerValue(buffer, pos, total);
        pos += total;
        return v;
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** Reads a SEQUENCE and returns its elements. startLen is a size hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        return getConstructed(DerValue.tag_Sequence, startLen);
    }

    /** Reads a SET and returns its elements. startLen is a size hint. */
    public DerValue[] getSet(int startLen) throws IOException {
        return getConstructed(DerValue.tag_Set, startLen);
    }

    private DerValue[] getConstructed(byte tag, int startLen) throws IOException {
        DerValue v = getDerValue();
        if (v.getTag() != tag)
            throw new IOException("Expected tag " + tag + ", found " + v.getTag());
        // startLen only sizes the Vector, with a floor of 1; the result holds however many
        // elements are present.
        Vector elements = new Vector(startLen > 0 ? startLen : 1);
        DerInputStream in = v.getData();
        // Loops until the contents are used up; a nested element with a bad length throws
        // IOException out of here.
        while (in.available() != 0)
            elements.addElement(in.getDerValue());
        DerValue[] result = new DerValue[elements.size()];
        elements.copyInto(result);
        return result;
    }
}
