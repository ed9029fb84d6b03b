/*
 * Static helper that turns characters into the BMPString octets PKCS #12 uses for text values.
 */
package com.ibm.security.pkcs12;

/**
 * Helpers for PKCS #12 encodings.
 */
public final class PKCS12Utils {

    private PKCS12Utils() { }

    /**
     * The BMPString octets of the characters: two bytes each, big-endian, with no terminator
     * (a friendlyName value).
     */
    public static byte[] ascii2bmp(char[] chars) {
        byte[] bmp = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            // The high byte goes first, so 'A' (0x0041) yields 0x00 then 0x41.
            bmp[2 * i] = (byte) (chars[i] >> 8);
            bmp[2 * i + 1] = (byte) chars[i];
        }
        return bmp;
    }
}
