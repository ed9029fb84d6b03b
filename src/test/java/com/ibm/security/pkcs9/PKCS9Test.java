/*
 * Exercises the PKCS #9 attribute factory. Each of the eleven attribute types is built from a name
 * or OID and a Java value, then encoded, decoded back to the same class and re-encoded to
 * identical bytes. samples() drives both that round trip and the negative test, in which every
 * class receives its own values under the wrong OID through reflection. The helpers build
 * attribute DER by hand, so malformed cases the factory would never write can be produced. Further
 * checks pin down which string tag each type writes, the name and OID lookups, and how
 * PKCSAttribute reads values back.
 */
package com.ibm.security.pkcs9;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcs12.PKCS12Utils;
import com.ibm.security.pkcs7.SignerInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PKCS9Test {

    // SignerInfo v1: issuerAndSerialNumber {CN=x, 1}, sha1, rsaEncryption, signature 00
    private static final String SIGNER_INFO = "3033020101" + "3011300c310a300806035504030c0178020101"
        + "300906052b0e03021a0500" + "300d06092a864886f70d0101010500" + "040100";

    /** Attribute SEQUENCE { oid, SET { values as given, unsorted } }. */
    private static byte[] attribute(ObjectIdentifier oid, DerValue... values) throws IOException {
        // Writing values in caller order lets tests put duplicate values, or values with any tag,
        // into the SET.
        DerOutputStream set = new DerOutputStream();
        for (DerValue v : values)
            set.putDerValue(v);
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        tmp.write(DerValue.tag_Set, set);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        return out.toByteArray();
    }

    private static byte firstValueTag(byte[] attribute) throws IOException {
        DerInputStream in = new DerValue(attribute).getData();
        in.getOID();
        // getSet(1) reads the SET that follows the OID; only the first value's tag is returned,
        // which is all the string-type checks need.
        return in.getSet(1)[0].getTag();
    }

    /** { name or OID, value given, value expected back } for the eleven types. */
    private static Object[][] samples() throws IOException {
        // One localKeyId attribute gives the extended-certificate-attributes type a non-empty set
        // to carry.
        PKCSAttributes attrs = new PKCSAttributes(new PKCSAttribute[] {
            new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, new byte[] { 7 }) }, null);
        // The rows mix names and OIDs and vary capitalisation, so both factory overloads and
        // case-insensitive name lookup are covered. A single unstructuredName String is expected
        // back as a one-element String array. The countersignature row expects null and is checked
        // by encoding instead.
        return new Object[][] {
            { "EMAILADDRESS", "a@b.example", "a@b.example" },
            { PKCSOID.UNSTRUCTURED_NAME_OID, "Z\u00fcrich", new String[] { "Z\u00fcrich" } },
            { "contenttype", PKCSOID.DATA_OID, PKCSOID.DATA_OID },
            { PKCSOID.MESSAGE_DIGEST_OID, new byte[] { 1, 2, 3 }, new byte[] { 1, 2, 3 } },
            { "SigningTime", new Date(1700000000000L), new Date(1700000000000L) },
            { PKCSOID.CHALLENGE_PASSWORD_OID, "p@ss".toCharArray(), "p@ss".toCharArray() },
            { "unstructuredAddress", new String[] { "1 Main St" }, new String[] { "1 Main St" } },
            { PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID, attrs, attrs },
            { "friendlyname", "My Key", "My Key" },
            { PKCSOID.LOCAL_KEY_ID_OID, new byte[] { 10, 11 }, new byte[] { 10, 11 } },
            { "Countersignature",
              new SignerInfo[] { new SignerInfo(HexFormat.of().parseHex(SIGNER_INFO), null) }, null },
        };
    }

    private static PKCS9DerObject make(Object nameOrOid, Object value) {
        // A String selects lookup by name, with null as the third argument; anything else must be
        // an ObjectIdentifier, or the cast fails.
        return nameOrOid instanceof String ? PKCS9.getPKCS9Attribute((String) nameOrOid, value, null)
            : PKCS9.getPKCS9Attribute((ObjectIdentifier) nameOrOid, value);
    }

    @Test
    void factoryRoundTripOfTheElevenTypes() throws IOException {
        for (Object[] s : samples()) {
            PKCS9DerObject attr = make(s[0], s[1]);
            byte[] der = attr.encode();
            // The single-argument overload takes encoded attribute DER and picks the class from
            // its OID.
            PKCS9DerObject back = PKCS9.getPKCS9Attribute(der);
            // assertSame on the classes checks that the decoder chooses the same subclass the
            // factory built.
            assertSame(attr.getClass(), back.getClass(), s[0].toString());
            assertArrayEquals(der, back.encode(), s[0].toString());
            // Wrapping both sides in one-element Object arrays lets deepEquals compare byte, char
            // and String arrays by content, and other values by equals.
            if (s[2] != null)
                assertTrue(Arrays.deepEquals(new Object[] { s[2] }, new Object[] { back.getValue() }),
                           s[0] + " gave " + back.getValue());
        }
        // Countersignature: the SignerInfo comes back as it was
        SignerInfo[] sis = { new SignerInfo(HexFormat.of().parseHex(SIGNER_INFO), null) };
        // The decoded SignerInfo is re-encoded and compared as hex with the constant, standing in
        // for the null expectation in the samples row.
        Object back = PKCS9.getPKCS9Attribute(make("Countersignature", sis).encode()).getValue();
        DerOutputStream siOut = new DerOutputStream();
        ((SignerInfo[]) back)[0].encode(siOut);
        assertEquals(SIGNER_INFO, HexFormat.of().formatHex(siOut.toByteArray()));

        // several e-mail addresses come back as a String [] in DER SET order (shorter first)
        Object two = PKCS9.getPKCS9Attribute(PKCS9.getPKCS9Attribute("emailAddress",
            new String[] { "bb@x", "a@x" }).encode()).getValue();
        // DER sorts SET OF by encoding; both values share a tag, so the length byte decides: "a@x"
        // (length 3) sorts before "bb@x" (length 4).
        assertArrayEquals(new String[] { "a@x", "bb@x" }, (String[]) two);
        // string types: IA5 / UTF8 when not ASCII / PrintableString as the factory asks /
        // PrintableString or UTF8 for a challenge password
        assertEquals(DerValue.tag_IA5String, firstValueTag(make("unstructuredName", "host").encode()));
        // The u-umlaut is outside ASCII, so UTF8String replaces the IA5String that the plain
        // "host" got.
        assertEquals(DerValue.tag_UTF8String,
                     firstValueTag(make(PKCSOID.UNSTRUCTURED_NAME_OID, "Z\u00fcrich").encode()));
        assertEquals(DerValue.tag_PrintableString, firstValueTag(make("unstructuredAddress", "x").encode()));
        // "Pass word" uses only PrintableString characters, while the '@' in "p@ss" is outside
        // that set and forces UTF8String.
        assertEquals(DerValue.tag_PrintableString,
                     firstValueTag(make("challengePassword", "Pass word".toCharArray()).encode()));
        assertEquals(DerValue.tag_UTF8String,
                     firstValueTag(make("challengePassword", "p@ss".toCharArray()).encode()));
        // a friendly name given as BMP octets reads back as the String
        assertEquals("ab", PKCS9.getPKCS9Attribute(PKCSOID.FRIENDLY_NAME_OID,
            PKCS12Utils.ascii2bmp("ab".toCharArray())).getValue());

        // Name lookup ignores case, so "FRIENDLYname" resolves like "friendlyName".
        assertEquals(PKCSOID.FRIENDLY_NAME_OID, PKCS9.getObjectIdentifier("FRIENDLYname"));
        // getName returns one fixed spelling for a known OID, and null for an OID that is not a
        // PKCS #9 attribute.
        assertEquals("LocalKeyId", PKCS9.getName(new ObjectIdentifier("1.2.840.113549.1.9.21")));
        assertNull(PKCS9.getName(PKCSOID.DATA_OID));
        // isAuthenticatedData accepts either the OID object or its dotted string.
        assertTrue(PKCS9.isAuthenticatedData(new ObjectIdentifier("1.2.840.113549.1.9.16.1.2")));
        assertTrue(PKCS9.isAuthenticatedData("1.2.840.113549.1.9.16.1.2"));
        assertFalse(PKCS9.isAuthenticatedData(PKCSOID.DATA_OID));
    }

    @Test
    void errorPaths() throws Exception {
        // An unknown name, a value of the wrong Java type for the OID, and an OID outside PKCS #9
        // all fail with IllegalArgumentException before anything is encoded.
        assertThrows(IllegalArgumentException.class, () -> PKCS9.getPKCS9Attribute("noSuchName", "x"));
        assertThrows(IllegalArgumentException.class,
                     () -> PKCS9.getPKCS9Attribute(PKCSOID.CONTENT_TYPE_OID, "not an OID"));
        assertThrows(IllegalArgumentException.class, () -> PKCS9.getPKCS9Attribute(PKCSOID.DATA_OID, "x"));

        DerValue nul = new DerValue(DerValue.tag_Null, new byte[0]);
        // On the decoding side an OID the factory does not know fails with IOException instead.
        assertThrows(IOException.class, () -> PKCS9.getPKCS9Attribute(attribute(PKCSOID.DATA_OID, nul)));
        byte[] der = make("localKeyId", new byte[] { 1 }).encode();
        // copyOf pads with two zero bytes after a complete attribute, and the decoder must reject
        // this trailing data rather than ignore it.
        byte[] extra = Arrays.copyOf(der, der.length + 2);
        assertThrows(IOException.class, () -> PKCS9.getPKCS9Attribute(extra));

        // every class refuses its own values under another OID
        for (Object[] s : samples()) {
            PKCS9DerObject a = make(s[0], s[1]);
            DerInputStream in = new DerValue(a.encode()).getData();
            in.getOID();
            // The original SET is reused unchanged under the data OID, so only the OID is wrong.
            byte[] wrong = attribute(PKCSOID.DATA_OID, in.getSet(1));
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> a.getClass().getConstructor(byte[].class, String.class).newInstance(wrong, null));
            assertInstanceOf(IOException.class, e.getCause(), a.getClass().getName());
        }
        // a single-valued type with two values; a friendly name that is not a BMPString
        DerValue oct = new DerValue(DerValue.tag_OctetString, new byte[] { 1 });
        assertThrows(IOException.class,
                     () -> new LocalKeyId(attribute(PKCSOID.LOCAL_KEY_ID_OID, oct, oct), null));
        DerValue utf8 = new DerValue(DerValue.tag_UTF8String, new byte[] { 'a' });
        // A friendly name encoded as UTF8String instead of BMPString is refused.
        assertThrows(IOException.class,
                     () -> PKCS9.getPKCS9Attribute(attribute(PKCSOID.FRIENDLY_NAME_OID, utf8)));
    }

    @Test
    void pkcsAttributeReadsBackFriendlyNameAndLocalKeyId() throws IOException {
        PKCSAttribute name = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, "name");
        assertEquals("name", name.getAttributeValue());
        PKCSAttribute id = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, new byte[] { 4, 2 }, null);
        // The result of addAttribute is what gets encoded, so it must contain both the friendly
        // name and the added ID.
        PKCSAttributes set = new PKCSAttributes(new PKCSAttribute[] { name }, null).addAttribute(id);
        // Decoding the encoded set lets each attribute be found again by its OID.
        PKCSAttributes back = new PKCSAttributes(set.encode(), null);
        assertEquals("name", back.getAttribute(PKCSOID.FRIENDLY_NAME_OID).getAttributeValue());
        assertArrayEquals(new byte[] { 4, 2 },
                          (byte[]) back.getAttribute(PKCSOID.LOCAL_KEY_ID_OID).getAttributeValue());
        // a type PKCS #9 does not know is kept, but its value cannot be read
        PKCSAttribute unknown = new PKCSAttribute(attribute(new ObjectIdentifier("1.2.3.4"),
            new DerValue(DerValue.tag_Null, new byte[0])), null);
        // Building the attribute from DER succeeds; the failure is deferred to getAttributeValue,
        // which needs a PKCS #9 class for the OID.
        assertThrows(IOException.class, unknown::getAttributeValue);
    }
}
