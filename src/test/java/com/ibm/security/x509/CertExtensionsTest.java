/*
 * Decodes the authorityInfoAccess, cRLDistributionPoints and policyMappings extensions from fixed
 * DER and re-encodes them byte for byte. Each one is driven through get, set and delete by
 * attribute name, checking that set rewrites the encoded value and that delete leaves nothing to
 * encode. Further tests cover the optional fields of a DistributionPoint. They also cover the
 * IOException each class raises for unknown names, wrong value types, a null decode, and contents
 * that are not the expected SEQUENCE.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The Extension SEQUENCEs below are cut from a certificate made by
 * openssl req -x509 (authorityInfoAccess OCSP + caIssuers, crlDistributionPoints URI,
 * policyMappings = critical,1.2.3.4:1.2.3.5,1.2.3.6:1.2.3.7).
 */
class CertExtensionsTest {

    /**
     * Each constant is a whole Extension SEQUENCE: the OID, an optional critical BOOLEAN, and an
     * OCTET STRING wrapping the value.
     */
    static final byte[] AIA = hex("305a06082b06010505070101044e304c302206082b060105050730018616687474703a2f2f"
        + "6f6373702e742e6578616d706c652f302606082b06010505073002861a687474703a2f2f63612e742e6578616d70"
        + "6c652f63612e637274");
    static final byte[] CRLDP = hex("302b0603551d1f042430223020a01ea01c861a687474703a2f2f63726c2e742e6578616d70"
        + "6c652f742e63726c");
    static final byte[] PM = hex("30240603551d210101ff041a3018300a06032a030406032a0305300a06032a030606032a0307");

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    static byte[] encode(CertAttrSet ext) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ext.encode(out);
        return out.toByteArray();
    }

    @Test
    void certificateExtensionsDecodeEncodeGetSetDelete() throws IOException {
        // The generic Extension parse yields the criticality and the inner octets, which the
        // specific constructor then decodes.
        Extension e = new Extension(new DerValue(AIA));
        AuthorityInfoAccessExtension aia = new AuthorityInfoAccessExtension(Boolean.valueOf(e.critical), e.extensionValue);
        assertArrayEquals(AIA, encode(aia));
        String s = aia.toString();
        assertTrue(s.startsWith("ObjectId: 1.3.6.1.5.5.7.1.1 Criticality=false\r\nAuthorityInfoAccess [\r\n"), s);
        assertTrue(s.contains("accessMethod: 1.3.6.1.5.5.7.48.1\r\n\taccessLocation: URIName: http://ocsp.t.example/"), s);
        assertTrue(s.contains("accessMethod: 1.3.6.1.5.5.7.48.2\r\n\taccessLocation: URIName: http://ca.t.example/ca.crt"), s);
        // Attribute names are matched regardless of letter case, as the mixed-case lookups in this
        // test show.
        Vector descriptions = (Vector) aia.get("Authority_Info_Access");
        assertArrayEquals(AIA, encode(new AuthorityInfoAccessExtension(descriptions)));
        descriptions.removeElementAt(0);
        // Setting the shortened list re-encodes extensionValue, so a fresh decode of it sees a
        // single description.
        aia.set("authority_info_access", descriptions);
        assertFalse(aia.toString().contains("ocsp"));
        assertEquals(1, ((Vector) new AuthorityInfoAccessExtension(Boolean.FALSE, aia.extensionValue)
            .get("authority_info_access")).size());
        aia.delete("authority_info_access");
        assertNull(aia.get("authority_info_access"));
        // With its value deleted, the extension prints as an empty string.
        assertEquals("", aia.toString());
        // nothing left to write: the Extension refuses a missing value
        assertThrows(IOException.class, () -> encode(aia));

        // This constructor takes the whole Extension SEQUENCE rather than its inner octets.
        CRLDistributionPointsExtension crl = new CRLDistributionPointsExtension(new DerValue(CRLDP));
        assertArrayEquals(CRLDP, encode(crl));
        assertTrue(crl.toString().endsWith("CRLDistributionPoints [\r\n1 CRL Distribution Points:\r\n"
            + "DistributionPoint:\r\n\tURIName: http://crl.t.example/t.crl\r\n]\r\n"), crl.toString());
        DistributionPoint[] points = crl.getDistributionPoints();
        // CRLDP has no critical BOOLEAN, so building from the points with criticality false
        // reproduces it exactly.
        assertArrayEquals(CRLDP, encode(new CRLDistributionPointsExtension(false, points)));
        crl.delete("distribution_pts");
        assertNull(crl.getDistributionPoints());
        // Restoring the points after delete gives the original encoding back.
        crl.set("distribution_pts", points);
        assertArrayEquals(CRLDP, encode(crl));

        e = new Extension(new DerValue(PM));
        // PM carries 01 01 ff, an explicit critical TRUE.
        assertTrue(e.critical);
        PolicyMappingsExtension pm = new PolicyMappingsExtension(Boolean.TRUE, e.extensionValue);
        assertArrayEquals(PM, encode(pm));
        assertTrue(pm.toString().startsWith("ObjectId: 2.5.29.33 Criticality=true\r\nPolicyMappings [\n"
            + "[CertificatePolicyMap: [IssuerDomain: 1.2.3.4 SubjectDomain: 1.2.3.5]"), pm.toString());
        Vector maps = (Vector) pm.get("MAP");
        // Only the inner octets are compared, since this constructor takes the mappings alone and
        // no criticality.
        assertArrayEquals(e.extensionValue, new PolicyMappingsExtension(maps).extensionValue);
        pm.delete("map");
        assertNull(pm.get("map"));
    }

    @Test
    void distributionPointOptionalFields() throws IOException {
        // nameRelativeToCRLIssuer CN=t, reasons keyCompromise + cACompromise, cRLIssuer DNS c.t
        byte[] der = hex("3019a00ca10a300806035504030c017481020560a2058203632e74");
        // Tracing the bytes: a0 0c holds the distribution point, whose a1 0a is the RDN CN=t. Then
        // 81 02 05 60 is the reasons BIT STRING with 5 unused bits, where 0x60 sets bits 1 and 2.
        // Last, a2 05 holds the dNSName "c.t".
        DistributionPoint dp = new DistributionPoint(der);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dp.encode(out);
        assertArrayEquals(der, out.toByteArray());
        // The relative name is printed as the hex of its DER, not as a readable name.
        assertEquals("DistributionPoint:\r\n\tnameRelativeToCRLIssuer: 300806035504030c0174\r\n"
            + "\treasons: keyCompromise cACompromise\r\n\tcRLIssuer: DNSName: c.t\r\n", dp.toString());
        // reasons before the name; a name that is neither fullName nor nameRelativeToCRLIssuer
        assertThrows(IOException.class, () -> new DistributionPoint(hex("300881020560a002a000")));
        assertThrows(IOException.class, () -> new DistributionPoint(hex("3004a0028100")));
    }

    @Test
    void errorPaths() throws IOException {
        // All three attribute sets run the same checks; the CRL one is built from CRLDP.
        CertAttrSet[] sets = { new AuthorityInfoAccessExtension(), new PolicyMappingsExtension(),
            new CRLDistributionPointsExtension(new DerValue(CRLDP)) };
        for (CertAttrSet set : sets) {
            assertThrows(IOException.class, () -> set.get("other"));
            assertThrows(IOException.class, () -> set.set("other", new Vector()));
            assertThrows(IOException.class, () -> set.delete("other"));
            // The first element name is a valid attribute, so only the String value can cause this
            // failure.
            String name = (String) set.getElements().nextElement();
            assertThrows(IOException.class, () -> set.set(name, "not a list"));
            // Each set's decode throws IOException when given null.
            assertThrows(IOException.class, () -> set.decode(null));
        }
        // An empty OCTET STRING stands where each extension expects a SEQUENCE.
        byte[] octets = hex("0400");
        assertThrows(IOException.class, () -> new AuthorityInfoAccessExtension(Boolean.FALSE, octets));
        assertThrows(IOException.class, () -> new PolicyMappingsExtension(Boolean.FALSE, octets));
        assertThrows(IOException.class, () -> new CRLDistributionPointsExtension(false, octets));
        // The value must be a byte array.
        assertThrows(IOException.class, () -> new CRLDistributionPointsExtension(Boolean.FALSE, "not bytes"));
        assertThrows(IOException.class, () -> new Extension(new DerValue(octets)));
        // The access location 04 00 is a universal OCTET STRING, not a context-tagged GeneralName.
        assertThrows(IOException.class, () -> new AccessDescription(hex("300706032a03040400")));
    }
}
