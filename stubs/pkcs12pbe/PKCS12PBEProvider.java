// Stand-in for the JCE provider of the runtime this library was written for, which answered to
// the PKCS #12 PBE names "PBEWithSHAAnd..." for Cipher and SecretKeyFactory. No provider here
// does, so this one registers those names on Bouncy Castle's implementation classes.
// stubs/java.security adds it to the provider list.
package pkcs12pbe;

import java.security.Provider;

public final class PKCS12PBEProvider extends Provider {

    private static final String BC = "org.bouncycastle.jcajce.provider.symmetric.";

    public PKCS12PBEProvider() {
        super("PKCS12PBE", "1.0", "PKCS #12 PBE names on Bouncy Castle");
        service("40BitRC2", "RC2$PBEWithSHAAnd40BitRC2", "RC2$PBEWithSHAAnd40BitKeyFactory");
        service("128BitRC2", "RC2$PBEWithSHAAnd128BitRC2", "RC2$PBEWithSHAAnd128BitKeyFactory");
        service("40BitRC4", "ARC4$PBEWithSHAAnd40Bit", "ARC4$PBEWithSHAAnd40BitKeyFactory");
        service("128BitRC4", "ARC4$PBEWithSHAAnd128Bit", "ARC4$PBEWithSHAAnd128BitKeyFactory");
        service("2KeyTripleDES", "DESede$PBEWithSHAAndDES2Key", "DESede$PBEWithSHAAndDES2KeyFactory");
        service("3KeyTripleDES", "DESede$PBEWithSHAAndDES3Key", "DESede$PBEWithSHAAndDES3KeyFactory");
    }

    private void service(String suffix, String cipher, String keyFactory) {
        put("Cipher.PBEWithSHAAnd" + suffix, BC + cipher);
        put("SecretKeyFactory.PBEWithSHAAnd" + suffix, BC + keyFactory);
    }
}
