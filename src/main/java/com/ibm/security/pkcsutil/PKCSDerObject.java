/*
 * Gives DER objects their byte-array and file forms on top of two methods each subclass supplies:
 * decode(DerValue) to fill its fields and encode(OutputStream) to write them. decode(byte[]) wraps
 * the bytes in a DerValue and calls the subclass. encode() collects the stream output into a byte
 * array. The constructors set provider, and subclasses pass it on to the objects they build.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The parent of the PKCS objects that are read from and written as DER. A subclass decodes
 * from a DerValue and encodes to a stream; this class adds the byte array and file forms.
 */
public abstract class PKCSDerObject {

    /** Name of the crypto provider to use, or null for the JCA default. */
    protected String provider;

    public PKCSDerObject() {
    }

    public PKCSDerObject(String provider) {
        this.provider = provider;
    }

    /**
     * Reads the named file, which holds the DER encoding, and decodes it.
     * @param flag kept for the callers' signature; the file is always plain DER.
     */
    public PKCSDerObject(String filename, boolean flag) throws IOException {
        this(filename, flag, null);
    }

    /**
     * Reads the named file, which holds the DER encoding, and decodes it with the given
     * provider. The provider is set before decoding.
     */
    public PKCSDerObject(String filename, boolean flag, String provider) throws IOException {
        this.provider = provider;
        FileInputStream in = new FileInputStream(filename);
        try {
            // The subclass decode runs here, before any subclass field initializer. A subclass
            // field with an initializer would be reset after decode had filled it.
            decode(in.readAllBytes());
        } finally {
            // The file is closed in finally, so it is released even when decode throws.
            in.close();
        }
    }

    /** Decodes the DER encoding of this object. */
    public void decode(byte[] encoding) throws IOException {
        decode(new DerValue(encoding));
    }

    protected abstract void decode(DerValue value) throws IOException;

    public abstract void encode(OutputStream out) throws IOException;

    /** The DER encoding of this object. */
    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    /**
     * Writes the DER encoding of this object to the named file.
     * @param flag kept for the callers' signature; the file is always plain DER.
     */
    public void write(String filename, boolean flag) throws IOException {
        // Encoding comes first, so a failing encode throws before FileOutputStream opens the file
        // and truncates an existing one.
        byte[] der = encode();
        FileOutputStream out = new FileOutputStream(filename);
        try {
            out.write(der);
        } finally {
            out.close();
        }
    }
}
