/*
 * Decodes a certificate-policy entry and its notice reference from fixed DER, re-encodes them to
 * the same bytes, and checks their printed form. It checks that objects built from values, clones
 * and second decodes are equal and hash alike. It also covers a policy with no qualifiers and a
 * qualifier of unknown kind. Finally it checks the IOException or IllegalArgumentException raised
 * for wrong tags, missing parts and null arguments.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The PolicyInformation is the one of a certificatePolicies extension made by openssl:
 * policy 1.2.3.4 with a CPS URI and a userNotice (organization "Org", numbers 1 and 2, text "Hi").
 */
class PolicyInformationTest {

    /**
     * A SEQUENCE of the VisibleString organization (tag 1a) and a SEQUENCE of the INTEGERs 1 and
     * 2.
     */
    static final String NOTICE_REF = "300d1a034f72673006020101020102";
    static final byte[] POLICY = hex("304b06032a03043044302106082b060105050702011615687474703a2f2f6370732e742e"
        + "6578616d706c652f301f06082b060105050702023013" + NOTICE_REF + "1a024869");

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void policyInformationFromDerAndValues() throws IOException {
        PolicyInformation pi = new PolicyInformation(POLICY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pi.encode(out);
        assertArrayEquals(POLICY, out.toByteArray());
        String s = pi.toString();
        assertTrue(s.contains("CertPolicyId: 1.2.3.4\r\n"), s);
        assertTrue(s.contains("qualifier: CPSuri: http://cps.t.example/"), s);
        assertTrue(s.contains("organization  : Org\r\n\tnotice numbers: \r\n\t\t1\r\n\t\t2"), s);
        assertTrue(s.contains("explicitText: Hi]"), s);
        // two decodings of one encoding are one element of a hash set
        assertEquals(1, new java.util.HashSet<>(java.util.List.of(pi, new PolicyInformation(POLICY))).size());

        Vector qualifiers = pi.getPolicyQualifiers();
        assertEquals(2, qualifiers.size());
        PolicyInformation fromValues = new PolicyInformation(new ObjectIdentifier("1.2.3.4"), qualifiers);
        // Rebuilding from the OID and the decoded qualifiers gives an object equal to the decoded
        // one.
        assertEquals(pi, fromValues);
        PolicyInformation copy = (PolicyInformation) pi.clone();
        assertNotSame(pi, copy);
        assertEquals(pi, copy);
        // no qualifiers: an empty list encodes like none
        PolicyInformation bare = new PolicyInformation(new ObjectIdentifier("1.2.3.4"), new Vector());
        assertNotEquals(pi, bare);
        assertEquals(bare, new PolicyInformation(hex("300506032a0304")));
        // The getter returns null here, not the empty list that was passed in, just as for a
        // decode with no qualifiers.
        assertNull(bare.getPolicyQualifiers());
        // a qualifier of another kind is shown in hex
        assertTrue(new PolicyQualifierInfo(hex("300706022a030401ab")).toString().contains("qualifier: ab"));

        // 0x31 is a SET where a SEQUENCE is required.
        assertThrows(IOException.class, () -> new PolicyInformation(hex("310506032a0304")));
        // After the OID comes NULL (05 00) instead of a qualifier SEQUENCE.
        assertThrows(IOException.class, () -> new PolicyInformation(hex("300706032a03040500")));
    }

    @Test
    void noticeReferenceFromDerAndValues() throws IOException {
        NoticeReference nr = new NoticeReference(hex(NOTICE_REF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nr.encode(out);
        assertEquals(NOTICE_REF, HexFormat.of().formatHex(out.toByteArray()));
        assertEquals("Notice Reference: [\r\n\torganization  : Org\r\n\tnotice numbers: \r\n\t\t1\r\n\t\t2\r\n]",
            nr.toString());

        BigInteger[] numbers = { BigInteger.ONE, BigInteger.TWO };
        NoticeReference fromValues = new NoticeReference(new DisplayText(hex("1a034f7267")), numbers);
        // Changing the caller's array afterwards does not alter fromValues, which still equals nr.
        // The next object, built from {1, 10}, does not equal it.
        numbers[1] = BigInteger.TEN;
        assertEquals(nr, fromValues);
        assertEquals(nr, nr.clone());
        assertNotEquals(nr, new NoticeReference(new DisplayText(hex("1a034f7267")), numbers));
        // the same text as UTF8String is another encoding
        assertNotEquals(nr, new NoticeReference(new DisplayText(hex("0c034f7267")), new BigInteger[] { BigInteger.ONE, BigInteger.TWO }));

        // Both the organization and the number array are required.
        assertThrows(IllegalArgumentException.class, () -> new NoticeReference(null, numbers));
        assertThrows(IllegalArgumentException.class, () -> new NoticeReference(nr.getOrganization(), null));
        // empty number list, numbers not in a SEQUENCE, organization a PrintableString
        assertThrows(IOException.class, () -> new NoticeReference(hex("30071a034f72673000")));
        assertThrows(IOException.class, () -> new NoticeReference(hex("30081a034f7267020101")));
        assertThrows(IOException.class, () -> new NoticeReference(hex("300d13034f72673006020101020102")));
    }
}
