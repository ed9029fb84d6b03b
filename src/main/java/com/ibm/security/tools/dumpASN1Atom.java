/*
 * Reads one BER/DER element header (identifier octets and length octets) from a shared byte buffer
 * at a given offset, then prints a readable dump of that element's content to dumpASN1.ps. The
 * constructor leaves the byte index at the first content octet. printASN1Object then picks a
 * printer by class, form and tag, such as strings, hex, bit strings, integers, OIDs or
 * enumerations, and each printer advances the same index past the bytes it consumes. Constructed
 * content goes to printConstructed, which runs a new dumpASN1 over the content and then takes over
 * its byte index. Shared state is the static dumpASN1 fields for the output stream, layout flags
 * and the error and warning counters, plus two lazily built lookup tables. After printing, callers
 * read getByteIndex to find where the next element starts.
 */
package com.ibm.security.tools;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Hashtable;

public final class dumpASN1Atom {
    final static byte CLASS_MASK = (byte) 0xC0;
    /**
     * The int mask is the one used for shifting: id is a byte, so id & 0xC0 stays 0..0xC0 and >> 6
     * gives 0..3, whereas the sign-extended byte mask would leave high bits set and give a
     * negative index.
     */
    final static int INT_CLASS_MASK = 0xC0;

    final static byte UNIVERSAL = 0x00;
    final static byte APPLICATION = 0x40;
    final static byte CONTEXT = (byte) 0x80;
    final static byte PRIVATE = (byte) 0xC0;

    final static byte FORM_MASK = 0x20;
    final static byte PRIMITIVE = 0x00;
    final static byte CONSTRUCTED = 0x20;

    /**
     * Low five bits hold the tag number; the all-ones value 31 means the tag number continues in
     * the following octets.
     */
    final static byte TAG_MASK = 0x1F;

    final static byte EOC = 0x00;
    final static byte BOOLEAN = 0x01;
    final static byte INTEGER = 0x02;
    final static byte BITSTRING = 0x03;
    final static byte OCTETSTRING = 0x04;
    final static byte NULLTAG = 0x05;
    final static byte OID = 0x06;
    final static byte OBJDESCRIPTOR = 0x07;
    final static byte EXTERNAL = 0x08;
    final static byte REAL = 0x09;
    final static byte ENUMERATED = 0x0A;
    final static byte EMBEDDED_PDV = 0x0B;
    final static byte UTF8STRING = 0x0C;
    final static byte SEQUENCE = 0x10;
    final static byte SET = 0x11;
    final static byte NUMERICSTR = 0x12;
    final static byte PRINTABLESTR = 0x13;
    final static byte T61STR = 0x14;
    final static byte VIDEOTEXSTR = 0x15;
    final static byte IA5STR = 0x16;
    final static byte UTCTIME = 0x17;
    final static byte GENERALIZEDTIME = 0x18;
    final static byte GRAPHICSTR = 0x19;
    final static byte VISIBLESTR = 0x1A;
    final static byte GENERALSTR = 0x1B;
    final static byte UNIVERSALSTR = 0x1C;
    final static byte BMPSTR = 0x1E;

    /**
     * Top bit of the first length octet selects the long form, and the low seven bits then count
     * the length octets that follow.
     */
    final static byte LEN_XTND = (byte) 0x80;
    final static byte LEN_MASK = (byte) 0x7F;

    /**
     * Display modes passed to displayString; each one picks a different character check and
     * substitution rule.
     */
    final static byte STR_NONE = 1;
    final static byte STR_UTCTIME = 2;
    final static byte STR_PRINTABLE = 3;
    final static byte STR_IA5 = 4;

    /**
     * Caches shared by all instances, filled on the first call to enumAlgo or enumMode.
     */
    static Hashtable enumAlgoTable = null;
    static Hashtable enumModeTable = null;

    public byte idOctet1; // the first id octet
    /**
     * Keeps only the class and form bits, so it can be compared against CONTEXT, CONSTRUCTED and
     * the other masks directly.
     */
    public byte id; // class and form bits of the first id octet
    public int tag; // the tag after any extension
    public long length;
    public boolean indefinite;
    /**
     * Number of identifier octets plus length octets, so content starts headerSize bytes after the
     * element's first byte.
     */
    public int headerSize;
    /**
     * Copy of the header octets; length octets are stored only when there are at most four of
     * them.
     */
    public int[] header = new int[16];
    /**
     * Offset of the next unread byte in bytes; every printer advances it as it consumes content.
     */
    private int bInd;
    private int hInd;
    /**
     * The caller's buffer, held by reference; nested atoms and dumpASN1 instances read the same
     * array.
     */
    private byte[] bytes;

    final static byte P = 0x1; // Printable
    final static byte I = 0x2; // IA5
    final static byte PI = P | I; // Printable and IA5
    static byte[] charFlags = { // Printable and IA5 characters
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        PI, I, PI, I, I, I, I, I,        // space ! " # $ % & '
        PI, PI, I, PI, PI, PI, PI, PI,   // ( ) * + , - . /
        PI, PI, PI, PI, PI, PI, PI, PI,  // 0 - 7
        PI, PI, PI, I, I, PI, I, PI,     // 8 9 : ; < = > ?
        I, PI, PI, PI, PI, PI, PI, PI,   // @ A - G
        PI, PI, PI, PI, PI, PI, PI, PI,  // H - O
        PI, PI, PI, PI, PI, PI, PI, PI,  // P - W
        PI, PI, PI, I, I, I, I, I,       // X Y Z [ \ ] ^ _
        PI, PI, PI, PI, PI, PI, PI, PI,  // ` a - g
        PI, PI, PI, PI, PI, PI, PI, PI,  // h - o
        PI, PI, PI, PI, PI, PI, PI, PI,  // p - w
        PI, PI, PI, I, I, I, I, 0        // x y z { | } ~ DEL
    };

    public dumpASN1Atom(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * callerBInd must point at an identifier octet. For example, 30 82 01 0A gives id 0x20
     * (universal, constructed), tag 16, two length octets, length 0x010A = 266 and headerSize 4,
     * and leaves bInd four bytes past callerBInd.
     */
    public dumpASN1Atom(byte[] buffer, int callerBInd) {
        if (dumpASN1.pd) dumpASN1.ps.print("\n->Inside dumpASN1Atom constructor.  callerBInd:" + callerBInd);
        hInd = 0;
        indefinite = false;
        bytes = buffer;
        bInd = callerBInd;
        idOctet1 = bytes[bInd++];
        header[hInd++] = idOctet1;
        id = (byte) (idOctet1 & ~TAG_MASK);
        // High-tag-number form: each following octet adds seven bits, and its top bit says whether
        // more follow. For example, 1F 81 00 gives tag (1 << 7) | 0 = 128. The loop also stops at
        // the end of the buffer.
        if ((tag = (idOctet1 & TAG_MASK)) == TAG_MASK) { // tag >= 31?
            tag = 0;
            do {
                byte b = bytes[bInd++];
                tag = (tag << 7) | (b & 0x7F);
                header[hInd++] = b;
            } while ((header[hInd - 1] & 0x80) != 0 && (bytes.length - bInd) != 0);
        }

        // Masked to 0..255 so that a long-form octet such as 0x82 tests and counts as unsigned.
        int lenField = (header[hInd++] = (bytes[bInd] & 0xFF));
        bInd++;
        headerSize = hInd;
        if ((lenField & LEN_XTND) != 0) { // if long format
            int lenOctets = lenField & LEN_MASK;
            // An oversized length field is reported. Its octets are skipped, and the length is
            // marked bad (-1).
            if (lenOctets > 4) {
                dumpASN1.ps.print("\nError: Object length field " + lenOctets + " too large.\n");
            }
            headerSize += lenOctets;
            length = 0L;
            // 0x80 alone marks the indefinite form: length stays 0 and the content is ended by an
            // end-of-contents element instead.
            if (lenOctets == 0)
            {
                indefinite = true; // indefinite length
            }
            // Length octets are read big-endian and always consumed, even when there are too many
            // to keep, so bInd still reaches the content.
            for (int i = 0; i < lenOctets; i++) {
                int b = bytes[bInd++];
                b &= 0xFF;
                length = (length << 8) | b;
                if (lenOctets <= 4)
                    header[i + hInd] = b;
            }
            // A negative length is the marker printASN1Object tests for a bad length field.
            if (lenOctets > 4)
                length = -1L;
        }
        else
            // simple form
        {
            // Short form: the octet itself is the length, 0 to 127.
            length = lenField;
        }
        if (dumpASN1.pd) {
            dumpASN1.ps.print("\n<-Exiting dumpASN1Atom constructor.  idOctet1:" + idOctet1 + " id:" + id + " tag:" + tag);
            dumpASN1.ps.print("\n                                 length is " + length + " bInd:" + bInd);
        }
    }

    // ATOM ROUTINES

    // Decides whether the content of a string type looks like an encapsulated object.
    private boolean checkEncapsulate(int type) {
        // The dumpASN1 setting for the string type decides how eagerly to guess: 0 never, 1 for
        // INTEGER, SEQUENCE or (inside an OCTET STRING) BIT STRING openings, above 1 also for
        // IA5String.
        int encapEnable = (type == BITSTRING) ? dumpASN1.tryBSConstructed : dumpASN1.tryOSConstructed;
        if (encapEnable == 0) {
            return (false);
        }
        // Peeks at the first content byte, treated as a possible inner identifier octet, without
        // advancing bInd.
        byte b = bytes[bInd];

        if (b == INTEGER || b == DerValue.tag_Sequence) // INTEGER or SEQUENCE
        {
            return (true);
        }

        if (type == OCTETSTRING && b == BITSTRING) {
            return (true);
        }

        if (encapEnable > 1 && b == IA5STR) {
            return (true);
        }

        return (false);
    }

    /**
     * Prints the message one indent level below the current element and adds one to
     * dumpASN1.noErrors. Outside pure mode the same fixed prefix column as the other continuation
     * lines in this class comes first.
     */
    private void complain(String msg, int level) {
        if (!dumpASN1.doPure) {
            dumpASN1.ps.print("            : ");
        }
        doIndent(level + 1);
        dumpASN1.ps.println("Error: " + msg + ".");
        dumpASN1.noErrors++;
    }

    /**
     * Prints at most 384 characters of the content and checks the character set of all of them.
     * bInd always moves past the full length.
     */
    private void displayString(long length, int level, byte type) {
        boolean notFirst = false;
        boolean errorIA5 = false;
        boolean errorPrint = false;
        boolean errorTIME = false;
        // The indent depth is capped so deep nesting cannot push text far to the right: 15 levels
        // in pure mode, 8 otherwise.
        int maxLevel = dumpASN1.doPure ? 15 : 8;
        long noChars = length;

        // Only the 13-character form (YYMMDDhhmmssZ) is accepted as a UTCTime length.
        if (type == STR_UTCTIME && length != 13L) {
            errorTIME = true;
        }

        if (noChars > 384) {
            noChars = 384;
        }
        // Strings of up to 40 characters stay on the header line. Longer ones start a new quoted
        // line every 48 characters, so 100 characters give lines starting at 0, 48 and 96.
        if (length <= 40) {
            dumpASN1.ps.print(" '");
        }

        if (level > maxLevel) {
            level = maxLevel;
        }

        for (int i = 0; i < noChars; i++) {
            if ((length > 40) && (i % 48 == 0)) {
                if (notFirst) {
                    dumpASN1.ps.print("'");
                }
                dumpASN1.ps.println("");
                if (!dumpASN1.doPure) {
                    dumpASN1.ps.print("            : ");
                }
                doIndent(level + 1);
                dumpASN1.ps.print("'");
                notFirst = true;
            }

            char c = (char) (bytes[bInd++] & 0xFF);
            // The character is checked before it is replaced, so an error reflects the raw byte
            // and not the '.' shown.
            if (type == STR_PRINTABLE || type == STR_IA5) {
                if (type == STR_PRINTABLE && !isPrintable(c)) {
                    errorPrint = true;
                }
                if (type == STR_IA5 && !isIA5(c)) {
                    errorIA5 = true;
                }
                if (c < ' ' || c >= 127) {
                    c = '.';
                }
            }
            else if (type == STR_UTCTIME) {
                if ("0123456789".indexOf(c) == -1 && c != 'Z') {
                    errorTIME = true;
                    c = '.';
                }
            }
            else { // type == STR_NONE
                // Maps control codes 0-31, their high-bit twins 0x80-0x9F, and 0xFF to '.'.
                if ((c & 127) < ' ' || c == 255) {
                    c = '.';
                }
            }
            dumpASN1.ps.print(c);
        }

        // Bytes past the first 384 are not shown but are still read, so the character-set errors
        // cover the whole string.
        if (length > 384) { // try 384 characters max display
            long i = length - 384;
            dumpASN1.ps.println("'");
            if (!dumpASN1.doPure) {
                dumpASN1.ps.print("            : ");
            }
            doIndent(level + 5);
            dumpASN1.ps.print("[ Another " + i + " characters skipped ]");
            while (i-- != 0) {
                // No & 0xFF here, so bytes 0x80 and above become large chars. isPrintable and
                // isIA5 cast them back to a negative byte and still reject them.
                char c = (char) bytes[bInd++];
                if (type == STR_PRINTABLE && !isPrintable(c)) {
                    errorPrint = true;
                }
                if (type == STR_IA5 && !isIA5(c)) {
                    errorIA5 = true;
                }
            }
        }
        else {
            dumpASN1.ps.print("'");
        }

        dumpASN1.ps.println("");
        // Each error kind is reported at most once per string, after the text has been printed.
        if (errorPrint) {
            complain("PrintableString contains illegal character(s)", level);
        }
        if (errorIA5) {
            complain("IA5String contains illegal character(s)", level);
        }
        if (errorTIME) {
            complain("UTCTime is encoded incorrectly", level);
        }
    }

    /**
     * Prints one two-character unit per level, with dots when dumpASN1.printDots is set.
     */
    public static void doIndent(int level) {
        for (int i = 0; i < level; i++) {
            dumpASN1.ps.print((dumpASN1.printDots) ? ". " : "  ");
        }
    }

    // Prints a short bitstring (at most two bytes after the unused bit count) bit by bit.
    private void dumpBitString(int len, int bitCount, int level) {
        int val = 0, highBit = 0x80, windowMask = 0xFF, mPos = 0, bits = 0;
        int bitLength = 0;
        String errorMsg = "";

        // An out-of-range count is reported, but the bits are still decoded with it.
        if (bitCount < 0 || bitCount > 7) {
            complain("Invalid number of unused bits", level);
        }

        // Number of significant bits. For example, one data byte with 6 unused bits gives 8 - 6 =
        // 2.
        bitLength = (len * 8) - bitCount;
        if (len != 0) {
            // val takes the first bit-data byte with sign extension. Only the bits under highBit and
            // windowMask are tested, so the extended high bits are never read.
            val = bytes[bInd++];
        }

        // A second data byte widens the test window to 16 bits, which is the most this method
        // handles.
        if (bitLength > 8) {
            val = (val << 8) | (bytes[bInd++] & 0xFF);
            highBit = 0x8000;
            windowMask = 0xFFFF;
        }

        mPos = 1;
        for (int i = 0; i < bitLength; i++) {
            if ((val & highBit) != 0) {
                // Bit i of the string, counted from the first bit sent, goes to bit i of bits.
                // The print loop below then writes the highest-numbered bit first.
                bits |= mPos;
            }
            // Fires when the current bit and every later bit in the window are zero. For example,
            // data 0x80 with 0 unused bits is flagged at the second bit, because seven zero bits
            // trail the one.
            if ((val & windowMask) == 0) {
                errorMsg = "Spurious zero bits in bitstring";
            }

            val <<= 1;
            mPos <<= 1;
        }

        // If there are any non-zero bits beyond the bitCount as specified by the unused byte count
        // flag it as being an error.
        if ((0xFFFF << bitLength & bits) != 0) {
            errorMsg = "Spurious one bits in bitstring";
        }

        dumpASN1.ps.println("");
        if (!dumpASN1.doPure) {
            dumpASN1.ps.print("            : ");
        }
        doIndent(level + 1);
        dumpASN1.ps.print("'");
        // Prints from bit bitLength-1 down to bit 0, so the first bit sent comes out last. For
        // example, data 0x40 with 6 unused bits stores bits = 2 and prints '10'B.
        bitLength--;
        val = 1 << bitLength;

        for (int i = 0; i <= bitLength; i++) {
            dumpASN1.ps.print((bits & val) != 0 ? "1" : "0");
            val >>= 1;
        }
        dumpASN1.ps.println("'B");

        // Only one message is reported; a one-bits finding replaces an earlier zero-bits one.
        if (errorMsg != "") {
            complain(errorMsg, level);
        }
    }

    /**
     * Prints up to 128 bytes as hex, 16 per line, and moves bInd past any remainder without
     * reading it. With integerCheck set, a leading 00 before a byte below 0x80 (for example 00 7F)
     * is reported as non-DER, and a first byte with its top bit set (for example 80 01) is
     * reported as negative.
     */
    private void dumpHex(long len, int level, boolean integerCheck) {
        boolean zerof = false;
        boolean errorEnc = false;
        // Starts true and is cleared once the first byte turns out to have a clear top bit.
        boolean errorSign = integerCheck;
        long noBytes = len;
        int maxLevel = dumpASN1.doPure ? 15 : 8;

        if (noBytes > 128) {
            noBytes = 128; // only allow 128 hex bytes
        }

        if (level > maxLevel) {
            level = maxLevel;
        }

        for (int i = 0; i < noBytes; i++) {
            if (i % 16 == 0) {
                dumpASN1.ps.println("");
                if (!dumpASN1.doPure) {
                    dumpASN1.ps.print("            : ");
                }
                doIndent(level + 1);
            }
            byte b = bytes[bInd++];
            int ui = b & 0xFF;
            dumpASN1.ps.print(((i % 16 != 0) ? " " : "") + hexDigit(b));

            if (integerCheck && i == 0) {
                if (b == 0) {
                    zerof = true;
                }
                if ((ui & 0x80) == 0) {
                    errorSign = false;
                }
            }
            if (integerCheck && i == 1) {
                if (zerof && (ui < 128)) {
                    errorEnc = true;
                }
            }
        }
        if (len > 128) { // try 128 bytes max display
            long i = len - 128;
            dumpASN1.ps.println("");
            if (!dumpASN1.doPure) {
                dumpASN1.ps.print("            : ");
            }
            doIndent(level + 5);
            dumpASN1.ps.print("[ Another " + i + " bytes skipped ]");
            // Skipped bytes are only jumped over, so they are not validated.
            bInd += i;
        }
        dumpASN1.ps.println("");
        if (integerCheck) {
            if (errorEnc) {
                complain("Integer has non-DER encoding", level);
            }

            if (errorSign) {
                complain("Integer has a negative value", level);
            }
        }
    }

    /**
     * Looks the value up in a table built on first use; an unlisted value gives
     * CRYPT_ALGO_UNKNOWN. The number is appended either way, so 101 prints as "CRYPT_ALGO_RSA
     * (101)".
     */
    private static String enumAlgo(int algoN)
    {
        //enum cryptalgo
        if (enumAlgoTable == null) {
            enumAlgoTable = new Hashtable();
            enumAlgoTable.put(new Integer(0), "CRYPT_ALGO_NONE");
            enumAlgoTable.put(new Integer(1), "CRYPT_ALGO_DES");
            enumAlgoTable.put(new Integer(2), "CRYPT_ALGO_3DES");
            enumAlgoTable.put(new Integer(3), "CRYPT_ALGO_IDEA");
            enumAlgoTable.put(new Integer(4), "CRYPT_ALGO_CAST");
            enumAlgoTable.put(new Integer(5), "CRYPT_ALGO_RC2");
            enumAlgoTable.put(new Integer(6), "CRYPT_ALGO_RC4");
            enumAlgoTable.put(new Integer(7), "CRYPT_ALGO_RC5");
            enumAlgoTable.put(new Integer(8), "CRYPT_ALGO_SAFER");
            enumAlgoTable.put(new Integer(9), "CRYPT_ALGO_BLOWFISH");
            enumAlgoTable.put(new Integer(10), "CRYPT_ALGO_GOST");
            enumAlgoTable.put(new Integer(11), "CRYPT_ALGO_SKIPJACK");
            enumAlgoTable.put(new Integer(100), "CRYPT_ALGO_DH");
            enumAlgoTable.put(new Integer(101), "CRYPT_ALGO_RSA");
            enumAlgoTable.put(new Integer(102), "CRYPT_ALGO_DSS");
            enumAlgoTable.put(new Integer(200), "CRYPT_ALGO_MD2");
            enumAlgoTable.put(new Integer(201), "CRYPT_ALGO_MD4");
            enumAlgoTable.put(new Integer(202), "CRYPT_ALGO_MD5");
            enumAlgoTable.put(new Integer(203), "CRYPT_ALGO_SHA");
            enumAlgoTable.put(new Integer(205), "CRYPT_ALGO_RIPEMD160");
        }
        String enumString = (String) enumAlgoTable.get(new Integer(algoN));
        if (enumString == null) {
            enumString = "CRYPT_ALGO_UNKNOWN";
        }
        return (enumString + " (" + algoN + ")");
    }

    /**
     * Works like enumAlgo, with the mode table and CRYPT_MODE_UNKNOWN as the fallback.
     */
    private static String enumMode(int modeN) {
        //enum cryptmode
        if (enumModeTable == null) {
            enumModeTable = new Hashtable();
            enumModeTable.put(new Integer(0), "CRYPT_MODE_NONE");
            enumModeTable.put(new Integer(1), "CRYPT_MODE_STREAM");
            enumModeTable.put(new Integer(2), "CRYPT_MODE_ECB");
            enumModeTable.put(new Integer(3), "CRYPT_MODE_CBC");
            enumModeTable.put(new Integer(4), "CRYPT_MODE_CFB");
            enumModeTable.put(new Integer(5), "CRYPT_MODE_OFB");
            enumModeTable.put(new Integer(100), "CRYPT_MODE_PKC");
        }
        String enumString = (String) enumModeTable.get(new Integer(modeN));
        if (enumString == null) {
            enumString = "CRYPT_MODE_UNKNOWN";
        }
        return (enumString + " (" + modeN + ")");
    }

    public static String format(int no, int width) {
        return format(String.valueOf(no), width);
    }

    public static String format(long no, int width) {
        return format(String.valueOf(no), width);
    }

    public static String format(String no, int width) {
        return format(no, width, ' ');
    }

    /**
     * Right-aligns f in a field of size characters using a 20-character pad, so size - f.length()
     * must be between 0 and 20 or substring throws. For example, format(42, 5) gives "   42".
     */
    public static String format(String f, int size, char padChar) {
        String pad = "                    ";
        if (padChar != ' ') {
            pad = pad.replace(' ', padChar);
        }
        return pad.substring(0, size - f.length()) + f;
    }

    /**
     * Offset just past the content consumed so far; after printing it is where the next element
     * begins.
     */
    public int getByteIndex() {
        return (bInd);
    }

    private long getValue(long len) {
        int sign = 1;
        int b = bytes[bInd++];
        b &= 0xFF;
        // The value is two's complement: a set top bit in the first byte subtracts 2^(8*len-1).
        // For example, 0x81 0x00 gives 256 - 32768 = -32512. At least one byte is always consumed.
        if ((b & 0x80) != 0) {
            sign = -1;
            b = b & 0x7F;
        }
        long val = b;
        // The remaining len - 1 bytes are appended big-endian below the first.
        for (int i = 0; i < len - 1; i++) {
            b = bytes[bInd++];
            b &= 0xFF;
            val = (val << 8) | b;
        }
        return (sign < 0) ? val - (1L << (8 * len - 1)) : val;
    }

    /**
     * Returns two uppercase hex digits; the shift is masked, so negative bytes work too: -1 gives
     * "FF". Codes 65 and 48 are 'A' and '0'.
     */
    public static String hexDigit(byte b) {
        String s = "";
        char bc = (char) ((b >> 4) & 0x0F);
        s += (bc > 9) ? ((char) (bc - 10 + 65)) : ((char) (bc + 48));
        bc = (char) (b & 15);
        s += (bc > 9) ? ((char) (bc - 10 + 65)) : ((char) (bc + 48));
        return s;
    }

    /**
     * Maps a universal tag number to its name; 13-15, 29 and anything above 30 fall to the
     * reserved default.
     */
    private String idstr(int type) {
        String s = "";

        switch (type) {
        case EOC:
            s = "End-of-contents octets";
            break;
        case BOOLEAN:
            s = "BOOLEAN";
            break;
        case INTEGER:
            s = "INTEGER";
            break;
        case BITSTRING:
            s = "BIT STRING";
            break;
        case OCTETSTRING:
            s = "OCTET STRING";
            break;
        case NULLTAG:
            s = "NULL";
            break;
        case OID:
            s = "OBJECT IDENTIFIER";
            break;
        case OBJDESCRIPTOR:
            s = "ObjectDescriptor";
            break;
        case EXTERNAL:
            s = "EXTERNAL";
            break;
        case REAL:
            s = "REAL";
            break;
        case ENUMERATED:
            s = "ENUMERATED";
            break;
        case EMBEDDED_PDV:
            s = "EMBEDDED PDV (1993)";
            break;
        case UTF8STRING:
            s = "UTF8String (1997)";
            break;
        case SEQUENCE:
            s = "SEQUENCE";
            break;
        case SET:
            s = "SET";
            break;
        case NUMERICSTR:
            s = "NumericString";
            break;
        case PRINTABLESTR:
            s = "PrintableString";
            break;
        case T61STR:
            s = "TeletexString";
            break;
        case VIDEOTEXSTR:
            s = "VideotexString";
            break;
        case IA5STR:
            s = "IA5String";
            break;
        case UTCTIME:
            s = "UTCTime";
            break;
        case GENERALIZEDTIME:
            s = "GeneralizedTime";
            break;
        case GRAPHICSTR:
            s = "GraphicString";
            break;
        case VISIBLESTR:
            s = "VisibleString";
            break;
        case GENERALSTR:
            s = "GeneralString";
            break;
        case UNIVERSALSTR:
            s = "UniversalString (1993)";
            break;
        case BMPSTR:
            s = "BMPString (1993)";
            break;
        default:
            s = "Unknown (Reserved)";
            break;
        }
        return (s);
    }

    static boolean isIA5(char c) {
        byte b = (byte) c;
        return (b >= 0 && b < charFlags.length && (charFlags[b] & I) != 0);
    }

    /**
     * Same test as isIA5, using the P bit.
     */
    static boolean isPrintable(char c) {
        byte b = (byte) c;
        return (b >= 0 && b < charFlags.length && (charFlags[b] & P) != 0);
    }

    // Prints out all the ASN1 Objects represented by the Item.
    public void printASN1Object(int level, int enumContext) throws IOException
    {
        // Sized to the 64-byte OID limit tested below; the first 16 bytes also serve as the probe
        // for context-specific text.
        byte[] oidBuffer = new byte[64];
        // Indexed by the two class bits. Context class prints nothing extra, so id 0xA0 gives
        // index 2 and tag 0 prints as "[0]".
        String CTypestr[] = { "UNIVERSAL ", "APPLICATION ", "", "PRIVATE " };

        if (dumpASN1.pd) dumpASN1.ps.print("\n-> Entering Item's printASN1Object.  Level:" + level);

        // Non-universal tags: a bad length stops the dump with an IOException, zero definite
        // length is reported, constructed content recurses, and primitive content is shown as text
        // or hex by guessing.
        if ((id & CLASS_MASK) != 0) { // non-universal tag
            dumpASN1.ps.print("[" + CTypestr[(id & INT_CLASS_MASK) >> 6] + tag + "]");
            if (tag != NULLTAG && length < 0) {
                dumpASN1.ps.print("\nError: Object has bad length.\n");
                throw new IOException("Error: Object has bad length");
            }
            if (length == 0 && !indefinite) {
                dumpASN1.ps.print("\n");
                complain("Object has zero length", level);
                return;
            }
            else if ((id & CONSTRUCTED) == CONSTRUCTED) {
                if (dumpASN1.pd) dumpASN1.ps.print("\n  Item's printASN1Object calling printConstructed.  Level:" + level);
                printConstructed(level);
                if (dumpASN1.pd) dumpASN1.ps.print("\n  Item's printASN1Object back from printConstructed.  Level:" + level);
                if (dumpASN1.pd) dumpASN1.ps.print("\n<- Item's printASN1Object returning");
                return;
            }
            else // primitive
            {
                int len = 0;
                int i = 0;
                boolean showHex = false;
                // Input from stdin and contents under four bytes go straight to hex. Otherwise up
                // to 16 bytes are probed, and the content counts as text if each is 32..126 or a
                // zero at an even offset, so two-byte big-endian characters such as 00 41 00 42
                // also pass.
                if (dumpASN1.useStdin || (length < 4)) {
                    showHex = true;
                }
                else {
                    len = (length <= 16) ? (int) length : 16; // max 16 bytes long
                    System.arraycopy(bytes, bInd, oidBuffer, 0, len);
                    for (i = 0; i < len && (((i & 1) == 0 && oidBuffer[i] == 0) || (oidBuffer[i] >= 32 && oidBuffer[i] <= 126));
                         i++) {
                      }
                    if (i != len) {
                        showHex = true;
                    }
                }
                if (!showHex) {
                    displayString(length, level, STR_NONE);
                    if (dumpASN1.pd) dumpASN1.ps.print("\n<- Item's printASN1Object returning: i==len");
                    return;
                }
                dumpHex(length, level, false);
                if (dumpASN1.pd) dumpASN1.ps.print("\n<- Item's printASN1Object returning.  End of if not universal");
                return;
            }
        }
        dumpASN1.ps.print(idstr(tag));
        // Universal tags with a bad length are only reported here; printing goes on.
        if (tag != NULLTAG && length < 0) {
            dumpASN1.ps.print("\nError: Object has bad length field.\n");
        }

        if ((id & CONSTRUCTED) == CONSTRUCTED) {
            if (dumpASN1.pd) dumpASN1.ps.print("\nItem's printASN1Object calling printConstructed");
            printConstructed(level);
            if (dumpASN1.pd) dumpASN1.ps.print("\nItem's printASN1Object back from printConstructed");
            if (dumpASN1.pd) dumpASN1.ps.print("\n<- Item's printASN1Object returning.  Universal");
            return;
        }
        // Zero length is legal only for NULL and end-of-contents; every other universal primitive
        // is reported.
        if (length == 0 && tag != NULLTAG && tag != EOC) {
            dumpASN1.ps.println("");
            complain("Object has zero length", level);
            return;
        }
        else {
            switch (tag) {
            // very primitive
            case EOC:
            case NULLTAG:
                dumpASN1.ps.println("");
                break;
            case BOOLEAN: {
                // DER allows only 0x00 and 0xFF, so other nonzero values print as TRUE but are
                // reported.
                int b = bytes[bInd++];
                b &= 0xFF;
                dumpASN1.ps.println(b != 0 ? " TRUE" : " FALSE");
                if (b != 0 && b != 255) {
                    complain("BOOLEAN has non-DER encoding", level);
                }
                break;
            }
            case INTEGER: {
                // Values of up to four bytes are decoded and printed in decimal; longer ones are
                // dumped as hex with the sign and encoding checks.
                if (length > 4) // large numbers dumped as hex
                {
                    dumpHex(length, level, true);
                }
                else {
                    long n = getValue(length);
                    dumpASN1.ps.println(" " + n);
                    if (n < 0) {
                        dumpASN1.ps.println(" ");
                        complain("Integer has a negative value", level);
                    }
                }
                break;
            }
            case BITSTRING: {
                // The first content byte is the unused-bit count, so length is reduced to the
                // count of data bytes. One or two data bytes are printed bit by bit.
                int bitCount = bytes[bInd++];
                length--;
                dumpASN1.ps.print(" " + bitCount + " unused bits");
                if (length <= 2) {
                    dumpBitString((int) length, bitCount, level); // dump bits
                }
                else {
                    dumpHex(length, level, false); // if more than 2 bytes then print as hex
                }
                break;
            }
            case OCTETSTRING:
                // With encapsulation, the content is parsed as nested elements at the next level
                // down instead of being dumped as hex.
                if (checkEncapsulate(this.tag)) {
                    dumpASN1.ps.print(", encapsulates");
                    printConstructed(level + 1);
                }
                else {
                    dumpHex(length, level, false);
                }
                break;
            case OID: {
                int firstArc;
                // Longer OIDs would overflow oidBuffer, so they end the dump with an IOException.
                if (length > 64) {
                    dumpASN1.ps.println("\nError: Object identifier length " + length + " too large.");
                    throw new IOException("Error: Object identifier length " + length + " too large.");
                }
                System.arraycopy(bytes, bInd, oidBuffer, 0, (int) length);
                bInd += length;
                dumpASN1OidListItem oInfo;
                // The lookup is by the raw encoded bytes. On a hit the description is printed,
                // moved to its own indented line when the estimated width (prefix, indent, fixed
                // text and description) reaches 80 columns.
                if ((oInfo = dumpASN1.oidList.getOIDinfo(oidBuffer, (int) length)) != null)
                { // found OID in list
                    // new line if too much content
                    if ((((dumpASN1.doPure) ? 0 : 14) + 2 * level + 18 + oInfo.description.length()) >= 80) {
                        dumpASN1.ps.println("");
                        if (!dumpASN1.doPure) {
                            dumpASN1.ps.print("            : ");
                        }
                        doIndent(level + 1);
                    }
                    else {
                        dumpASN1.ps.print(" ");
                    }
                    dumpASN1.ps.print(oInfo.description + "\n");
                    if (dumpASN1.extraOIDinfo && oInfo.comment != null) {
                        if (!dumpASN1.doPure) {
                            dumpASN1.ps.print("            : ");
                        }
                        doIndent(level + 1);
                        dumpASN1.ps.print("(" + oInfo.comment + ")\n");
                    }
                    if (oInfo.warning) {
                        // Entries flagged in the OID list are counted as warnings, not errors.
                        dumpASN1.noWarnings++;
                    }
                }
                else {
                    // Without a list entry, the first byte is split into the first two arcs, with
                    // the first arc capped at 2. For example, 0x2A gives 1 2 and 0x78 gives 2 40.
                    firstArc = oidBuffer[0] / 40;
                    int second = oidBuffer[0] % 40;
                    if (firstArc > 2) {
                        second += (firstArc - 2) * 40;
                        firstArc = 2;
                    }
                    dumpASN1.ps.print(" '" + firstArc + " " + second);
                    long val = 0;
                    // Later arcs are base-128 with the top bit as the continuation flag. For
                    // example, 86 48 gives (6 << 7) | 0x48 = 840.
                    for (int i = 1; i < length; i++) {
                        val = (val << 7) | (oidBuffer[i] & 0x7F);
                        if ((oidBuffer[i] & 0x80) == 0) {
                            dumpASN1.ps.print(" " + val);
                            val = 0;
                        }
                    }
                    dumpASN1.ps.println("'");
                }
                break;
            }

            case PRINTABLESTR:
                displayString(length, level, STR_PRINTABLE);
                break;
            case IA5STR:
                displayString(length, level, STR_IA5);
                break;
            case UTCTIME:
                displayString(length, level, STR_UTCTIME);
                break;

                // string like objects
            case OBJDESCRIPTOR:
            case T61STR:
            case VIDEOTEXSTR:
            case GRAPHICSTR:
            case GENERALSTR:
            case NUMERICSTR:
            case VISIBLESTR:
            case UNIVERSALSTR:
            case BMPSTR:
            case UTF8STRING:
            case GENERALIZEDTIME:
                displayString(length, level, STR_NONE);
                break;
            case ENUMERATED:
                // enumContext 0 selects algorithm names; any other value selects mode names.
                if (enumContext == 0) {
                    dumpASN1.ps.println(" " + enumAlgo((int) getValue(length)));
                }
                else {
                    dumpASN1.ps.println(" " + enumMode((int) getValue(length)));
                }
                break;
            default:
                // Unlisted universal primitives are dumped as hex and counted as errors.
                dumpASN1.ps.println("");
                if (!dumpASN1.doPure) {
                    dumpASN1.ps.print("            : ");
                }
                doIndent(level + 1);
                dumpASN1.ps.print("Unrecognised primitive, hex value is:");
                dumpHex(length, level, false);
                dumpASN1.noErrors++;
                break;
            } // end switch statement
        }
        if (dumpASN1.pd) dumpASN1.ps.print("\n<-Returning from Item's printASN1Object");
    }

    // Prints the contents of a constructed object one level deeper, enclosed in braces.
    public void printConstructed(int level) throws IOException {
        if (dumpASN1.pd) dumpASN1.ps.print ("\n-> printConstructed (Item).  level:" + level);
        // Only a definite zero length prints {} directly; indefinite content always goes through
        // the nested parse.
        if (length == 0 && !indefinite) {
            dumpASN1.ps.print(" {}\n");
            if (dumpASN1.pd) dumpASN1.ps.print ("\n<- printConstructed (Item) zero len object.  level:" + level);
            return;
        }
        dumpASN1.ps.print(" {\n");
        // The nested dumpASN1 starts at the first content byte with the same buffer. Afterwards
        // its byte index becomes ours, so bInd lands after the content, and a nonzero returned
        // difference is reported as a length mismatch.
        dumpASN1 asn1s = new dumpASN1(bytes, bInd);
        int diff = asn1s.printASN1(level + 1, length, indefinite);
        bInd = asn1s.getByteIndex();
        if (dumpASN1.pd) dumpASN1.ps.print ("\ndumpASN1Atom printConstructed.  Back from asn1s.printASN1(" + (level + 1) + ", " + length + ", " + indefinite + ")");
        if (dumpASN1.pd) dumpASN1.ps.print ("\ndumpASN1Atom printConstructed.  Our bInd:" + bInd);
        if (diff != 0) {
            dumpASN1.ps.println("Error: Inconsistent object length, " + diff + " byte" + ((diff > 1) ? "s" : "") + " difference.");
            dumpASN1.noErrors++;
        }
        if (!dumpASN1.doPure) {
            dumpASN1.ps.print("            : ");
        }
        // One unit plus doIndent(level) puts the closing brace at the same depth as the {, which
        // sits one unit deeper than the element's own indent.
        dumpASN1.ps.print((dumpASN1.printDots) ? ". " : "  ");
        doIndent(level);
        dumpASN1.ps.print("}\n");
        if (dumpASN1.pd) dumpASN1.ps.print ("\n<- printConstructed (Item).  level:" + level);
    }

}
