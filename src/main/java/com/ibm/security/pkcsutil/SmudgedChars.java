/*
 * Stores a password as two arrays, a random mask and the password XOR the mask, and XORs them
 * again to give back the clear text. Neither array alone holds it.
 */
package com.ibm.security.pkcsutil;

import java.security.SecureRandom;

/**
 * Keeps a password in memory masked with random bytes rather than in clear.
 */
public final class SmudgedChars {

    private final char[] smudged;
    private final char[] mask;

    public SmudgedChars(char[] clearText, String provider) {
        smudged = new char[clearText.length];
        mask = new char[clearText.length];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < clearText.length; i++) {
            // nextInt(0x10000) covers every char value from 0 to 65535, so any password char can
            // be masked.
            mask[i] = (char) random.nextInt(0x10000);
            smudged[i] = (char) (clearText[i] ^ mask[i]);
        }
    }

    /** A fresh copy of the password in clear; the caller may wipe it. */
    public char[] getClearText() {
        char[] clear = new char[smudged.length];
        for (int i = 0; i < clear.length; i++)
            clear[i] = (char) (smudged[i] ^ mask[i]);
        return clear;
    }
}
