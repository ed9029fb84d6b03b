/*
 * Encodes a nested SEQUENCE with DerOutputStream and parses it back with DerValue and
 * DerInputStream, checking exact bytes, decoded values and equality. It also checks how OID arcs
 * are encoded and how a BMPString is decoded. Finally it checks that truncated, trailing,
 * indefinite-length, overrunning and wrongly tagged input each raise IOException.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void roundTripOfNestedValues() throws IOException {
        DerOutputStream inner = new DerOutputStream();
        inner.putInteger(BigInteger.valueOf(128));
        inner.putOID(new ObjectIdentifier("1.2.840.113549.1.7.1"));
        inner.putOctetString(new byte[200]);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, inner);
        // The INTEGER takes 4 bytes (02 02 00 80) because 128 has its top bit set and needs a
        // leading zero to stay positive. The OID takes 11 bytes and the 200-byte OCTET STRING
        // takes 3 + 200.
        byte[] der = out.toByteArray();
        // 200 octets need the long form 81 C8; the whole SEQUENCE is 4 + 11 + 203 = 218 = 0xDA
        assertEquals("3081da020200800609", HexFormat.of().formatHex(der, 0, 9));

        DerValue seq = new DerValue(der);
        assertEquals(DerValue.tag_Sequence, seq.getTag());
        assertEquals(BigInteger.valueOf(128), seq.getData().getInteger());
        ObjectIdentifier oid = seq.getData().getOID();
        assertEquals("1.2.840.113549.1.7.1", oid.toString());
        assertEquals(new ObjectIdentifier("1.2.840.113549.1.7.1"), oid);
        assertEquals(200, seq.getData().getDerValue().getOctetString().length);
        assertEquals(0, seq.getData().available());
        // Re-encoding the parsed value must give back the same bytes, and equality must hold
        // against a parse of a separate copy of the array.
        assertArrayEquals(der, seq.toByteArray());
        assertEquals(seq, new DerValue(der.clone()));
    }

    @Test
    void oidArcsAndStrings() throws IOException {
        // 2.999 takes a first octet above 127; 311 needs two octets
        ObjectIdentifier oid = new ObjectIdentifier("2.999.311");
        // For the first octets, 2 * 40 + 999 = 1079 = 8 * 128 + 55, which gives 0x88 0x37. Then
        // 311 = 2 * 128 + 55 gives 0x82 0x37.
        assertArrayEquals(hex("883782 37".replace(" ", "")), oid.getContents());
        assertEquals("2.999.311", new ObjectIdentifier(oid.getContents()).toString());
        // Under first arc 1 the second arc must be below 40, and every arc must be numeric.
        assertThrows(IllegalArgumentException.class, () -> new ObjectIdentifier("1.40"));
        assertThrows(IllegalArgumentException.class, () -> new ObjectIdentifier("1.2.x"));

        DerOutputStream out = new DerOutputStream();
        out.putBMPString(hex("00410042"));
        // A BMPString holds two bytes per character, so 00 41 00 42 reads as "AB".
        assertEquals("AB", new DerValue(out.toByteArray()).getAsString());
    }

    @Test
    void malformedInputThrows() throws IOException {
        // truncated: declares 5 contents bytes, has 2
        assertThrows(IOException.class, () -> new DerValue(hex("04050102")));
        // trailing byte after a complete value
        assertThrows(IOException.class, () -> new DerValue(hex("0401aa00")));
        // indefinite length is not DER
        assertThrows(IOException.class, () -> new DerValue(hex("3080000000")));
        // inner element runs past its SEQUENCE
        DerValue seq = new DerValue(hex("3003020301"));
        // The outer SEQUENCE parses, but its INTEGER claims 3 content bytes where only 1 is left
        // inside the SEQUENCE.
        assertThrows(IOException.class, () -> seq.getData().getDerValue());
        // wrong tag for the type asked for
        assertThrows(IOException.class, () -> new DerValue(hex("020101")).getOctetString());
        // Tag 0x31 is a SET, so asking for a SEQUENCE fails.
        assertThrows(IOException.class, () -> new DerInputStream(hex("3100")).getSequence(1));
    }
}
