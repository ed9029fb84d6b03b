package com.ibm.security.util;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER. Two instances are equal when their DER contents are equal;
 * toString gives the dotted decimal form.
 */
public final class ObjectIdentifier implements Serializable {

    private final byte[] contents;
    private final String dotted;

    /**
     * Makes an identifier from its dotted decimal form, such as "1.2.840.113549.1.7.1".
     * @exception IllegalArgumentException if the string is not a valid identifier.
     */
    public ObjectIdentifier(String dottedString) {
        // The -1 limit keeps trailing empty parts, so "1.2." fails in BigInteger parsing instead
        // of being read as 1.2.
        String[] parts = dottedString.split("\\.", -1);
        if (parts.length < 2)
            throw new IllegalArgumentException("Invalid object identifier " + dottedString);
        BigInteger[] arcs = new BigInteger[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                arcs[i] = new BigInteger(parts[i]);
                if (arcs[i].signum() < 0)
                    throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid object identifier " + dottedString);
        }
        int first = arcs[0].intValue();
        // The first arc must be 0, 1 or 2, and under 0 or 1 the second must be at most 39, so that
        // 40*X+Y stays decodable; the check on arcs[0] runs first, so first is only used when it
        // is small.
        if (arcs[0].compareTo(BigInteger.valueOf(2)) > 0
            || (first < 2 && arcs[1].compareTo(BigInteger.valueOf(39)) > 0))
            throw new IllegalArgumentException("Invalid object identifier " + dottedString);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The first two arcs share one subidentifier: 1.2 becomes 42 (0x2A).
        putArc(out, arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]));
        for (int i = 2; i < arcs.length; i++)
            putArc(out, arcs[i]);
        contents = out.toByteArray();
        // Derived from the encoded bytes rather than the input, so leading zeros such as "1.02"
        // come out as 1.2.
        dotted = toDotted(contents);
    }

    /**
     * Makes an identifier from the contents octets of its DER encoding.
     * @exception IOException if the octets are not a valid identifier.
     */
    public ObjectIdentifier(byte[] contentOctets) throws IOException {
        // The last octet must have its high bit clear; otherwise the final arc would be
        // unterminated.
        if (contentOctets.length == 0 || (contentOctets[contentOctets.length - 1] & 0x80) != 0)
            throw new IOException("Invalid object identifier encoding");
        contents = contentOctets.clone();
        dotted = toDotted(contents);
    }

    private static void putArc(java.io.ByteArrayOutputStream out, BigInteger arc) {
        // Seven bits per octet: 840 has 10 bits, so it takes two groups, written 0x86 0x48; zero
        // still takes one octet, 0x00.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = arc.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    private static String toDotted(byte[] octets) {
        StringBuffer sb = new StringBuffer();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < octets.length; i++) {
            // Accumulates seven bits per octet until an octet with the high bit clear ends the
            // arc.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(octets[i] & 0x7f));
            if ((octets[i] & 0x80) != 0)
                continue;
            if (first) {
                // Values from 80 up belong under arc 2: 0x88 0x37 gives 1079, printed as 2.999,
                // while 42 gives 1.2.
                int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        return sb.toString();
    }

    /** The contents octets of the DER encoding (tag and length not included). */
    public byte[] getContents() {
        return contents.clone();
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
            && Arrays.equals(contents, ((ObjectIdentifier) other).contents);
    }

    public int hashCode() {
        return Arrays.hashCode(contents);
    }

    public String toString() {
        return dotted;
    }
}
