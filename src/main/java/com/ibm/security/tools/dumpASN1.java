/*
 * Runs as a command-line tool. main reads the options and the input, loads the OID list, starts
 * one printASN1 over the whole input at level 0, and then prints the error and warning counts.
 * printASN1 reads one header after another from the current index and checks it. It then prints
 * the offset and length column and the indentation, lets the atom print itself, and moves the
 * index on to where the atom stopped.
 */
package com.ibm.security.tools;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Prints a BER/DER encoded file as an indented ASN.1 tree. An instance walks the objects of one
 * level of a shared buffer; dumpASN1Atom decodes and prints each object and starts a nested
 * dumpASN1 for the contents of a constructed one. The settings and counters are static, so every
 * level of the dump shares them.
 */
public final class dumpASN1 {
    public static PrintStream ps;             // output of the dump, System.out
    public static boolean pd = false;         // debug trace (-t)
    public static boolean doPure = false;     // no offset and length column (-p)
    public static boolean printDots = false;  // ". " instead of "  " in the indentation (-d)
    public static boolean useStdin = false;   // input is standard input
    public static boolean extraOIDinfo = false; // OID comments as well (-l)
    public static int noErrors = 0;
    public static int noWarnings = 0;
    // 0 turns off probing BIT STRING / OCTET STRING contents for encapsulated objects (-e)
    public static int tryBSConstructed = 1;
    public static int tryOSConstructed = 1;
    public static dumpASN1OidList oidList;    // must be loaded before an OID is printed

    private byte[] bytes;
    private int bInd; // the next unread byte of bytes

    public dumpASN1(byte[] buffer, int startIndex) {
        bytes = buffer;
        bInd = startIndex;
    }

    /**
     * Prints the objects of one level, starting at the current index, until length bytes are used
     * up or, when indefinite, up to and including the end-of-contents octets. The walk also stops
     * at the end of the data. Returns the declared length minus the bytes read (0 when
     * indefinite), so a nonzero result means the objects did not fill the declared length.
     */
    public int printASN1(int level, long length, boolean indefinite) throws IOException {
        // This is the start of the level, used to count the bytes read against length.
        int start = bInd;
        int enumContext = 0; // 0 until the first ENUMERATED of this level, 1 after it
        boolean eoc = false;

        if (pd) ps.print("\n-> printASN1.  level:" + level + " length:" + length + " indefinite:" + indefinite + " bInd:" + bInd);
        // In definite mode the walk stops once length bytes are read. In indefinite mode only the
        // end-of-contents octets or the end of the data stop it.
        while (bInd < bytes.length && (indefinite || bInd - start < length)) {
            dumpASN1Atom atom = null;
            String error = null;
            try {
                atom = new dumpASN1Atom(bytes, bInd);
                // Primitive contents are read byte by byte, so they must lie inside the data. The
                // contents of a constructed object are walked by a nested dumpASN1, which stops at
                // the end of the data by itself.
                if ((atom.id & dumpASN1Atom.CONSTRUCTED) == 0
                        && (atom.length < 0 || atom.length > bytes.length - atom.getByteIndex())) {
                    error = "Object length " + atom.length + " goes past the end of the data";
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // The identifier and length octets end past the data or need more than the
                // atom's 16 header slots.
                error = "Object header is truncated or too long";
            }
            // Offset and length, 12 characters in all like the "            : " continuation lines.
            if (!doPure) {
                // atom is null only after a header error, and then the length column is left
                // blank. An indefinite length shows as NDEF.
                ps.print(pad(String.valueOf(bInd), 5) + " "
                        + pad((atom == null) ? "" : (atom.indefinite ? "NDEF" : String.valueOf(atom.length)), 6) + ": ");
            }
            dumpASN1Atom.doIndent(level);
            if (error != null) {
                ps.println("Error: " + error + ".");
                noErrors++;
                // The index moves to the end of the data, so getByteIndex reports everything as
                // read and nothing more is walked on this level.
                bInd = bytes.length;
                break;
            }
            atom.printASN1Object(level, enumContext);
            // The index is taken from where the atom stopped while printing, so the next object is
            // read from there.
            bInd = atom.getByteIndex();
            if (atom.idOctet1 == dumpASN1Atom.ENUMERATED) {
                // enumContext is local, so a nested level starts again at 0 even when its parent
                // has already seen an ENUMERATED.
                enumContext = 1;
            }
            // End-of-contents is checked only in indefinite mode, and it is printed before the
            // loop stops. In a definite level, a zero tag with length 0 is printed as an ordinary
            // object and the walk goes on.
            if (indefinite && atom.idOctet1 == dumpASN1Atom.EOC && atom.length == 0) {
                eoc = true;
                break;
            }
        }
        // This is reached without eoc when the data ran out first, and also after a header error
        // broke the loop.
        if (indefinite && !eoc) {
            if (!doPure) {
                ps.print("            : ");
            }
            dumpASN1Atom.doIndent(level);
            ps.println("Error: No end-of-contents octets.");
            noErrors++;
        }
        if (pd) ps.print("\n<- printASN1.  level:" + level + " bInd:" + bInd);
        // Example: a length of 10 with objects that used 8 bytes returns 2, and objects that ran 3
        // bytes past it return -3.
        return indefinite ? 0 : (int) (length - (bInd - start));
    }

    /**
     * The index after the objects printASN1 has read.
     */
    public int getByteIndex() {
        return bInd;
    }

    // Right-aligns s in width characters; a longer s is left as it is.
    private static String pad(String s, int width) {
        return (s.length() > width) ? s : dumpASN1Atom.format(s, width);
    }

    public static void main(String[] args) {
        String fileName = null;
        byte[] buffer = null;

        // ps is set before the arguments are parsed, because usage() prints to it.
        ps = System.out;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-p")) {
                doPure = true;
            }
            else if (arg.equals("-d")) {
                printDots = true;
            }
            else if (arg.equals("-l")) {
                extraOIDinfo = true;
            }
            else if (arg.equals("-e")) {
                tryBSConstructed = 0;
                tryOSConstructed = 0;
            }
            else if (arg.equals("-t")) {
                pd = true;
            }
            else if (fileName == null && (arg.equals("-") || !arg.startsWith("-"))) {
                // Only the first non-option argument, or "-", names the input. A second one falls
                // through to usage and exit code 1.
                fileName = arg;
            }
            else {
                // Any unknown option, such as -x, also ends here.
                usage();
                System.exit(1);
            }
        }
        // No file and "-" both mean standard input.
        useStdin = (fileName == null || fileName.equals("-"));

        try {
            // The OID list is loaded before the input is read, since printing any OID needs it. A
            // failure stops the tool with exit code 1.
            oidList = new dumpASN1OidList();
        }
        catch (IOException e) {
            ps.println("Error: Cannot load the OID definition file: " + e);
            System.exit(1);
        }

        try {
            buffer = useStdin ? System.in.readAllBytes() : Files.readAllBytes(Paths.get(fileName));
        }
        catch (IOException e) {
            ps.println("Error: Cannot read " + (useStdin ? "standard input" : fileName) + ": " + e);
            System.exit(1);
        }

        try {
            // The whole buffer is one definite level of length buffer.length, so the walk ends at
            // the end of the data.
            new dumpASN1(buffer, 0).printASN1(0, buffer.length, false);
        }
        catch (IOException e) {
            // dumpASN1Atom has already printed why the dump cannot go on.
            noErrors++;
        }
        // Plural endings are used for every count other than 1, as in "1 warning, 0 errors.".
        ps.println("\n" + noWarnings + " warning" + ((noWarnings == 1) ? "" : "s") + ", "
                + noErrors + " error" + ((noErrors == 1) ? "" : "s") + ".");
    }

    private static void usage() {
        ps.println("Usage: dumpASN1 [-p] [-d] [-l] [-e] [-t] [file]");
        ps.println("  Prints a BER/DER encoded file, or standard input when no file or \"-\" is");
        ps.println("  given, as an ASN.1 tree.");
        ps.println("  -p  pure output, without the offset and length column");
        ps.println("  -d  print dots in the indentation");
        ps.println("  -l  also print the comments of the OIDs");
        ps.println("  -e  do not look for encapsulated objects in BIT and OCTET STRINGs");
        ps.println("  -t  print a debug trace");
    }
}
