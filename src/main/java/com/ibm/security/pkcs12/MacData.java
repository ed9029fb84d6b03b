/*
 * Holds the MAC, its salt and its iteration count for PFX password integrity, and converts them to
 * and from DER. It is built either from values or by parsing, where a missing iterations field
 * reads as 1. encode leaves the field out when the count is 1, so a count of 1 round-trips to the
 * short form. clone makes its copy by encoding and re-parsing, so it depends on encode succeeding.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.DigestInfo;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The password integrity data of a PFX (RFC 7292 section 4):
 *
 * MacData ::= SEQUENCE {
 *     mac        DigestInfo,
 *     macSalt    OCTET STRING,
 *     iterations INTEGER DEFAULT 1
 * }
 */
public class MacData extends PKCSDerObject implements Cloneable
{
  private DigestInfo mac;
  private byte[] salt;
  /**
   * Starts at 1, the DEFAULT; both constructors overwrite it.
   */
  private int iterations = 1;

  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.MacData";

  public MacData(DigestInfo mac, byte[] salt, int iterations, String provider)
  {
    super(provider);
    if (debug != null) {
      Object[] args = {mac, salt, new Integer(iterations), provider};
      debug.entry(16384L, className, "MacData", args);
    }
    this.mac = mac;
    // The salt is copied here and again in getSalt, so callers cannot change it through their own
    // array; the DigestInfo is stored as given.
    this.salt = salt.clone();
    this.iterations = iterations;
    if (debug != null)
      debug.exit(16384L, className, "MacData");
  }

  // Parse the DER encoding of a MacData.
  public MacData(byte[] encoding, String provider) throws IOException
  {
    super(provider);
    if (debug != null)
      debug.entry(16384L, className, "MacData", encoding, provider);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "MacData");
  }

  protected void decode(DerValue value) throws IOException
  {
    if (debug != null)
      debug.entry(8192L, className, "decode", value);

    if (value.getTag() != DerValue.tag_Sequence)
      throw new IOException("MacData parsing error, not a SEQUENCE");

    DerInputStream in = value.getData();
    // The first element's full encoding, tag included, is handed to DigestInfo to parse.
    mac = new DigestInfo(in.getDerValue().toByteArray(), provider);
    // The next element must be an OCTET STRING for this read to succeed.
    salt = in.getOctetString();
    // iterations is DEFAULT 1 and so may be absent.
    iterations = 1;
    if (in.available() != 0)
      iterations = in.getInteger().intValue();
    // Any element after iterations is rejected.
    if (in.available() != 0)
      throw new IOException("MacData parsing error, extra data");

    if (debug != null)
      debug.exit(8192L, className, "decode");
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);

    DerOutputStream tmp = new DerOutputStream();
    // The DigestInfo writes its own encoding into tmp, ahead of the salt.
    mac.encode(tmp);
    tmp.putOctetString(salt);
    // DER leaves out a value equal to its DEFAULT.
    if (iterations != 1)
      tmp.putInteger(iterations);

    DerOutputStream seq = new DerOutputStream();
    seq.write(DerValue.tag_Sequence, tmp);
    // tmp holds only the contents; wrapping it in the SEQUENCE tag and length gives the complete
    // MacData.
    out.write(seq.toByteArray());

    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Return a deep copy of this MacData.
   * @return the copy, or null if this MacData cannot be encoded.
   */
  public Object clone()
  {
    if (debug != null)
      debug.entry(16384L, className, "clone");
    try {
      // encode() with no argument is the inherited form that returns bytes; parsing those bytes
      // builds a new DigestInfo and a new salt array for the copy.
      MacData copy = new MacData(encode(), provider);
      if (debug != null)
        debug.exit(16384L, className, "clone_1", copy);
      return copy;
    } catch (IOException e) {
      if (debug != null)
        debug.exit(16384L, className, "clone_2", null);
      // An encode or parse failure is swallowed and shows only as the null return.
      return null;
    }
  }

  // Return the DigestInfo holding the MAC value and its digest algorithm.
  public DigestInfo getMac()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getMac");
      debug.exit(16384L, className, "getMac", mac);
    }
    return mac;
  }

  // Return the salt the MAC key was derived with.
  public byte[] getSalt()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getSalt");
      debug.exit(16384L, className, "getSalt", salt);
    }
    return salt.clone();
  }

  // Return the iteration count the MAC key was derived with.
  public int getIterations()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getIterations");
      debug.exit(16384L, className, "getIterations", new Integer(iterations));
    }
    return iterations;
  }

  public String toString()
  {
    // The salt is printed as lowercase hex.
    return "MacData:\r\n\tmac: " + mac + "\r\n\tmacSalt: "
           + java.util.HexFormat.of().formatHex(salt) + "\r\n\titerations: " + iterations;
  }
}
