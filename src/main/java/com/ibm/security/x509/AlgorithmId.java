/*
 * Holds an algorithm identifier as an OID plus the optional complete DER encoding of its
 * parameters, with a name table built once in the static block. register fills nameToOid, keyed by
 * the upper-cased name, and oidToName, which keeps the first name registered for an OID, and it
 * flags the OIDs that take NULL parameters. get turns a name into an instance through these
 * tables, and getName goes the other way. The DerValue constructor and encode read and write the
 * SEQUENCE form.
 */
package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * An algorithm identifier (RFC 5280):
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *     algorithm   OBJECT IDENTIFIER,
 *     parameters  ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * The parameters are kept as their complete DER encoding. getName and get map the object
 * identifier to and from a name; for the PKCS #12 PBE algorithms the name is the one under which
 * Cipher and SecretKeyFactory are asked.
 */
public class AlgorithmId {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.x509.AlgorithmId";

    // the DER encoding of NULL, the parameters of the digest and RSA algorithms
    private static final byte[] NULL_PARAMETERS = { DerValue.tag_Null, 0 };

    // upper-cased name -> OID, and OID -> name (the first name given for an OID)
    private static Hashtable nameToOid = new Hashtable();
    /**
     * Keys rely on ObjectIdentifier equality of the contents octets, so an OID decoded from DER
     * finds the entry registered from a dotted string.
     */
    private static Hashtable oidToName = new Hashtable();
    // OIDs whose get() form carries NULL parameters
    private static Hashtable nullParameters = new Hashtable();

    static {
        String pbe = "1.2.840.113549.1.12.1.";
        register(pbe + "1", "PBEWithSHAAnd128BitRC4", false);
        register(pbe + "2", "PBEWithSHAAnd40BitRC4", false);
        register(pbe + "3", "PBEWithSHAAnd3KeyTripleDES", false);
        register(pbe + "4", "PBEWithSHAAnd2KeyTripleDES", false);
        register(pbe + "5", "PBEWithSHAAnd128BitRC2", false);
        register(pbe + "6", "PBEWithSHAAnd40BitRC2", false);

        // Several names map to one OID; SHA1 is registered first, so getName reports SHA1, while
        // get accepts SHA, SHA-1 and SHA1.
        register("1.3.14.3.2.26", "SHA1", true);
        register("1.3.14.3.2.26", "SHA", true);
        register("1.3.14.3.2.26", "SHA-1", true);
        register("1.2.840.113549.2.5", "MD5", true);
        register("1.2.840.113549.2.2", "MD2", true);
        register("2.16.840.1.101.3.4.2.1", "SHA256", true);
        register("2.16.840.1.101.3.4.2.1", "SHA-256", true);
        register("2.16.840.1.101.3.4.2.2", "SHA384", true);
        register("2.16.840.1.101.3.4.2.2", "SHA-384", true);
        register("2.16.840.1.101.3.4.2.3", "SHA512", true);
        register("2.16.840.1.101.3.4.2.3", "SHA-512", true);

        // These cipher algorithms register without NULL, so get returns them with parameters null.
        register("1.3.14.3.2.7", "DES-CBC", false);
        register("1.2.840.113549.3.7", "DES-EDE3-CBC", false);
        register("2.16.840.1.101.3.4.1.2", "AES128-CBC", false);
        register("2.16.840.1.101.3.4.1.22", "AES192-CBC", false);
        register("2.16.840.1.101.3.4.1.42", "AES256-CBC", false);

        // getName gives "RSA", the name KeyFactory and Cipher know; "rsaEncryption" is accepted
        register("1.2.840.113549.1.1.1", "RSA", true);
        register("1.2.840.113549.1.1.1", "rsaEncryption", true);
        register("1.2.840.113549.1.1.2", "MD2withRSA", true);
        register("1.2.840.113549.1.1.4", "MD5withRSA", true);
        register("1.2.840.113549.1.1.5", "SHA1withRSA", true);
        register("1.2.840.113549.1.1.11", "SHA256withRSA", true);
        register("1.2.840.113549.1.1.12", "SHA384withRSA", true);
        register("1.2.840.113549.1.1.13", "SHA512withRSA", true);
    }

    private static void register(String oid, String name, boolean withNull) {
        // new ObjectIdentifier(String) throws IllegalArgumentException on a malformed string,
        // which in the static block would stop the class from initializing.
        ObjectIdentifier id = new ObjectIdentifier(oid);
        // get upper-cases its argument the same way, so lookups ignore case: sha-256 finds
        // SHA-256.
        nameToOid.put(name.toUpperCase(), id);
        // The first name wins, so later aliases never change what getName returns.
        if (!oidToName.containsKey(id))
            oidToName.put(id, name);
        // A later call with false does not remove an earlier true for the same OID.
        if (withNull)
            nullParameters.put(id, Boolean.TRUE);
    }

    private ObjectIdentifier oid;
    private byte[] parameters;      // complete TLV, or null when absent
    private String provider;

    /**
     * Makes an algorithm identifier from an OID and the DER encoding of its parameters.
     *
     * @param oid the algorithm's object identifier.
     * @param encodedParameters the complete DER encoding of the parameters, or null if absent.
     * @param provider the name of the crypto provider, or null.
     */
    public AlgorithmId(ObjectIdentifier oid, byte[] encodedParameters, String provider) {
        if (debug != null) {
            Object[] args = { oid, encodedParameters, provider };
            debug.entry(16384L, className, "AlgorithmId", args);
        }
        this.oid = oid;
        // Cloned so that later changes to the caller's array do not affect this identifier; null
        // stays null, meaning no parameters.
        this.parameters = encodedParameters == null ? null : encodedParameters.clone();
        this.provider = provider;
        if (debug != null) debug.exit(16384L, className, "AlgorithmId");
    }

    /**
     * Decodes an AlgorithmIdentifier SEQUENCE.
     *
     * @exception IOException if the value is not an AlgorithmIdentifier.
     */
    public AlgorithmId(DerValue value) throws IOException {
        if (debug != null) debug.entry(16384L, className, "AlgorithmId", value);
        if (value.getTag() != DerValue.tag_Sequence) {
            if (debug != null) debug.text(16384L, className, "AlgorithmId", "not a SEQUENCE");
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        // Reading from a copy of the contents leaves value's shared getData stream untouched, so
        // the caller can still read value afterwards.
        DerInputStream in = new DerInputStream(value.getContents());
        oid = in.getOID();
        // Parameters are optional: with only the OID present they stay null, which encode, equals
        // and getParameters treat as absent.
        if (in.available() != 0)
            parameters = in.getDerValue().toByteArray();
        // Anything beyond one element after the OID is rejected.
        if (in.available() != 0) {
            if (debug != null) debug.text(16384L, className, "AlgorithmId", "extra data");
            throw new IOException("Extra data at the end of an AlgorithmIdentifier");
        }
        if (debug != null) debug.exit(16384L, className, "AlgorithmId");
    }

    /**
     * The algorithm identifier for a name: a PKCS #12 PBE name such as "PBEWithSHAAnd40BitRC2",
     * a digest, DES-CBC, DES-EDE3-CBC, RSA or an RSA signature algorithm. Case does not matter.
     * Digests and RSA algorithms get NULL parameters, the others none.
     *
     * @exception NoSuchAlgorithmException if the name is unknown.
     */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        if (debug != null) debug.entry(16384L, className, "get", name);
        // A null name reaches the same NoSuchAlgorithmException as an unknown one, instead of a
        // NullPointerException.
        ObjectIdentifier id = name == null ? null
            : (ObjectIdentifier) nameToOid.get(name.toUpperCase());
        if (id == null) {
            if (debug != null) debug.text(16384L, className, "get", "unknown algorithm " + name);
            throw new NoSuchAlgorithmException("Unknown algorithm: " + name);
        }
        AlgorithmId result =
            new AlgorithmId(id, nullParameters.containsKey(id) ? NULL_PARAMETERS : null, null);
        if (debug != null) debug.exit(16384L, className, "get", result);
        return result;
    }

    public ObjectIdentifier getOID() {
        if (debug != null) {
            debug.entry(16384L, className, "getOID");
            debug.exit(16384L, className, "getOID", oid);
        }
        return oid;
    }

    /**
     * The algorithm's name, or the dotted OID when the OID is not one of the known ones.
     */
    public String getName() {
        if (debug != null) debug.entry(16384L, className, "getName");
        String name = (String) oidToName.get(oid);
        // An OID missing from the table still gives a usable name: its dotted form, such as
        // 1.2.3.4.
        if (name == null)
            name = oid.toString();
        if (debug != null) debug.exit(16384L, className, "getName", name);
        return name;
    }

    /**
     * The complete DER encoding of the parameters, or null when they are absent.
     */
    public byte[] getParameters() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, "getParameters");
            debug.exit(16384L, className, "getParameters", parameters);
        }
        // Returns a copy, so callers cannot change the stored encoding.
        return parameters == null ? null : parameters.clone();
    }

    /**
     * Writes the AlgorithmIdentifier SEQUENCE: the OID, then the parameters if present.
     */
    public void encode(DerOutputStream out) throws IOException {
        if (debug != null) debug.entry(16384L, className, "encode", out);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        // The stored bytes are already a complete TLV, so they are appended as they are rather
        // than wrapped again; absent parameters leave only the OID in the SEQUENCE.
        if (parameters != null)
            tmp.write(parameters, 0, parameters.length);
        out.write(DerValue.tag_Sequence, tmp);
        if (debug != null) debug.exit(16384L, className, "encode");
    }

    /** Equal when OID and parameter encodings are equal. */
    public boolean equals(Object other) {
        if (!(other instanceof AlgorithmId))
            return false;
        AlgorithmId o = (AlgorithmId) other;
        // Arrays.equals treats two null arrays as equal, so identifiers with absent parameters
        // match each other, but not one with NULL parameters (05 00).
        return oid.equals(o.oid) && Arrays.equals(parameters, o.parameters);
    }

    public int hashCode() {
        // Arrays.hashCode(null) is 0, so absent parameters hash like the OID alone.
        return oid.hashCode() ^ Arrays.hashCode(parameters);
    }

    public String toString() {
        // Through getName, the text shows both the name and the dotted OID, such as SHA256
        // (2.16.840.1.101.3.4.2.1).
        return getName() + " (" + oid + ")"
            + (parameters == null ? "" : ", parameters " + parameters.length + " bytes");
    }
}
