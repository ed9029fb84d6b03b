/*
 * Holds one PKCS #12 SafeBag as three parts: the bag type OID, the DER of the value found inside
 * the [0] wrapper, and an optional attribute set. It converts this to and from DER. A bag is built
 * either by parsing bytes or from a Bag object. When built from a Bag, the type OID and the
 * encoding are captured at construction. encode writes the SEQUENCE back from those three fields,
 * and addAttributes is the only way to change a bag after it is built.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One bag of a SafeContents (RFC 7292 section 4.2):
 *
 * SafeBag ::= SEQUENCE {
 *     bagId          BAG-TYPE.&id ({PKCS12BagSet}),
 *     bagValue       [0] EXPLICIT BAG-TYPE.&Type({PKCS12BagSet}{@bagId}),
 *     bagAttributes  SET OF PKCS12Attribute OPTIONAL
 * }
 */
public class SafeBag extends PKCSDerObject
{
  /**
   * Taken from Bag.getBagType, or from the first element when parsing.
   */
  private ObjectIdentifier bagId;
  private byte[] value;                 // DER of the value inside [0]
  private PKCSAttributes attributes;    // null when the bag has none

  /**
   * Every trace call below is guarded because debug may be null; the calls only trace and never
   * change the result.
   */
  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.SafeBag";

  // Parse the DER encoding of a SafeBag.
  public SafeBag(byte[] encoding, String provider) throws IOException
  {
    super(provider);
    if (debug != null)
      debug.entry(16384L, className, "SafeBag", encoding, provider);
    decode(encoding);
    if (debug != null)
      debug.exit(16384L, className, "SafeBag");
  }

  /**
   * Construct a SafeBag holding the bag, with the given attributes (may be
   * null). This is the only two-argument constructor taking a Bag, so that
   * new SafeBag(bag, null) stays unambiguous.
   */
  public SafeBag(Bag bag, PKCSAttributes attributes) throws IOException
  {
    this(bag, attributes, null);
  }

  public SafeBag(Bag bag, PKCSAttributes attributes, String provider)
    throws IOException
  {
    super(provider);
    if (debug != null) {
      Object[] args = {bag, attributes, provider};
      debug.entry(16384L, className, "SafeBag", args);
    }
    this.bagId = bag.getBagType();
    // The value is encoded once, here, and encode later writes exactly these bytes, so changes
    // made to the Bag afterwards do not reach this SafeBag.
    this.value = bag.encode();
    // Kept by reference, not copied; null means encode writes no bagAttributes set at all.
    this.attributes = attributes;
    if (debug != null)
      debug.exit(16384L, className, "SafeBag");
  }

  protected void decode(DerValue derValue) throws IOException
  {
    if (debug != null)
      debug.entry(8192L, className, "decode", derValue);

    // Only a universal SEQUENCE is accepted, and any other outer tag fails before a field is read.
    if (derValue.getTag() != DerValue.tag_Sequence)
      throw new IOException("SafeBag parsing error, not a SEQUENCE");

    DerInputStream in = derValue.getData();
    bagId = in.getOID();

    // The second element must be context-specific [0] and constructed, as EXPLICIT tagging
    // requires; a primitive [0] is rejected.
    DerValue explicit = in.getDerValue();
    if (!explicit.isContextSpecific(0) || !explicit.isConstructed())
      throw new IOException("SafeBag parsing error, bagValue is not [0] EXPLICIT");
    // The [0] holds exactly one value; parsing it checks that.
    value = new DerValue(explicit.getContents()).toByteArray();

    // Reset before the optional part, so a reparse never keeps attributes from an earlier decode
    // and a bag without them reads back as null.
    attributes = null;
    // Anything left after bagValue is taken as the attribute SET; the PKCSAttributes parser
    // decides whether it really is one.
    if (in.available() != 0)
      attributes = new PKCSAttributes(in.getDerValue().toByteArray(), provider);
    // A second trailing element is an error, so at most three elements are accepted.
    if (in.available() != 0)
      throw new IOException("SafeBag parsing error, extra data");

    if (debug != null)
      debug.exit(8192L, className, "decode");
  }

  public void encode(OutputStream out) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "encode", out);

    DerOutputStream tmp = new DerOutputStream();
    tmp.putOID(bagId);
    // 0xA0 is the context-specific constructed tag [0]; writing the value under it restores the
    // EXPLICIT wrapping that decode removed.
    tmp.write((byte) 0xA0, value);
    // The attributes are written into the same buffer after the value, so they become the third
    // element of one SEQUENCE.
    if (attributes != null)
      attributes.encode(tmp);

    DerOutputStream bag = new DerOutputStream();
    bag.write(DerValue.tag_Sequence, tmp);
    // The whole SEQUENCE is built in memory first, so a failure while encoding writes nothing to
    // out.
    out.write(bag.toByteArray());

    if (debug != null)
      debug.exit(16384L, className, "encode");
  }

  /**
   * Add attributes to this SafeBag (the bag itself changes).
   * @param newAttributes the attributes to add; null or empty adds nothing.
   */
  public void addAttributes(PKCSAttribute[] newAttributes) throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, "addAttributes", newAttributes);

    // A null or empty array returns without creating a set, so a bag with no attributes stays null
    // rather than gaining an empty SET.
    if (newAttributes != null && newAttributes.length != 0) {
      if (attributes == null) {
        attributes = new PKCSAttributes(newAttributes, provider);
      } else {
        // The result of addAttribute is stored back each time, so each new attribute is added to
        // the set returned by the previous call.
        for (int i = 0; i < newAttributes.length; i++)
          attributes = attributes.addAttribute(newAttributes[i]);
      }
    }

    if (debug != null)
      debug.exit(16384L, className, "addAttributes");
  }

  /**
   * Return the bag attributes.
   * @return the attributes, or null if the bag has none.
   */
  public PKCSAttributes getAttributes()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getAttributes");
      debug.exit(16384L, className, "getAttributes", attributes);
    }
    return attributes;
  }

  /**
   * Return the bagId.
   * @return the OID of the bag type (keyBag, certBag...).
   */
  public ObjectIdentifier getObjectIdentifier()
  {
    if (debug != null) {
      debug.entry(16384L, className, "getObjectIdentifier");
      debug.exit(16384L, className, "getObjectIdentifier", bagId);
    }
    return bagId;
  }

  /**
   * Return the bag value.
   * @return the DER encoding of the value inside bagValue [0].
   */
  public byte[] getValue() throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, "getValue");
      debug.exit(16384L, className, "getValue", value);
    }
    // A copy is returned, so callers cannot alter the bytes encode will write.
    return value.clone();
  }

  public String toString()
  {
    // Only the size of the value is shown: a 1200-byte value prints as "bagValue: 1200 bytes".
    String s = "SafeBag:\r\n\tbagId: " + bagId + "\r\n\tbagValue: " + value.length + " bytes";
    if (attributes != null)
      s += "\r\n\t" + attributes.toString();
    return s;
  }
}
