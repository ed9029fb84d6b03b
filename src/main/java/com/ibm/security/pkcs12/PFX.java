/*
 * Builds and reads PKCS #12 PFX containers on top of a base class that does the decoding,
 * encoding, MAC handling and lookups. The add methods check their input and wrap each CRL,
 * certificate, plain key or shrouded key as a SafeBag carrying a local key id and an optional
 * friendly name, then queue it in unprotectedBags. protect encrypts the queued bags under a
 * password through the base class, moves them to protectedBags, applies a MAC and keeps a smudged
 * copy of the password so a later call can tell whether the password changed.
 * protectWithPasswordPrivacy does the password-based encryption with a cipher cached in a field,
 * and protect clears that field before each run. The getters, verifyMac, equals and toString hand
 * their work to the base class and only add trace records around it.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.ObjectIdentifier;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public final class PFX extends com.ibm.security.pkcs12.BasicPFX implements java.lang.Cloneable {

    /**
     * Built lazily by protectWithPasswordPrivacy when null and reused by later calls until protect
     * sets it back to null, so every content encrypted in one protect run shares one key, salt and
     * parameter set.
     */
    private javax.crypto.Cipher cipher;
    /**
     * SafeBags added since the last protect, plus any bags moved back here when protect is called
     * with a different password; they stay unencrypted until the next protect.
     */
    private java.util.Vector unprotectedBags = new java.util.Vector();
    /**
     * SafeBags already encrypted under the password held in savedPasswd; protect moves them back
     * to unprotectedBags when the password changes.
     */
    private java.util.Vector protectedBags = new java.util.Vector();
    /**
     * Password of the last protect run that had bags to encrypt, held as SmudgedChars; null until
     * then, and used only to compare against the next password.
     */
    com.ibm.security.pkcsutil.SmudgedChars savedPasswd = null;	

    private static com.ibm.misc.Debug debug = com.ibm.misc.Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs12.PFX";
    /**
     * Shared by the PBE parameters in protectWithPasswordPrivacy and the MAC applied in protect.
     */
    private static final int ITERATION_COUNT = 2048;

    public PFX()
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "PFX");

    		debug.exit(16384L, className, "PFX");
    	}
    }

    /**
     * The provider name goes to the base class first, and later lookups of key factories, ciphers
     * and parameters in this class use the provider field when it is not null.
     */
    public PFX(String providerName)
    {
    	super(providerName);
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "PFX", providerName);

    		debug.exit(16384L, className, "PFX");
    	}
    }

    /**
     * source and flag are passed unchanged to the base constructor, which decides what they mean;
     * this constructor only traces them.
     */
    public PFX(String source, boolean flag) throws java.io.IOException
    {
    	super(source, flag);
    	if (debug != null)
    	{
    		Object[] args = { source, new Boolean(flag) };
			debug.entry(16384L, className, "PFX", args);

			debug.exit(16384L, className, "PFX");
    	}
    }

    public PFX(String source, boolean flag, String providerName) throws java.io.IOException
    {
    	super(source, flag, providerName);
    	if (debug != null)
    	{
    		Object[] args = { source, new Boolean(flag), providerName };
			debug.entry(16384L, className, "PFX", args);

			debug.exit(16384L, className, "PFX");
    	}
    }

    /**
     * The inherited decode parses the DER bytes, so a malformed encoding fails construction with
     * an IOException; bag vectors start empty and no password is saved.
     */
    public PFX(byte[] encoded) throws java.io.IOException
    {
    	if (debug != null)
			debug.entry(16384L, className, "PFX", encoded);

		decode(encoded);
		if (debug != null)
			debug.exit(16384L, className, "PFX");
    }

    /**
     * super(providerName) runs before decode, so the parsing already sees the provider.
     */
    public PFX(byte[] encoded, String providerName) throws java.io.IOException
    {
    	super(providerName);
    	if (debug != null)
			debug.entry(16384L, className, "PFX", encoded, providerName);

		decode(encoded);
		if (debug != null)
			debug.exit(16384L, className, "PFX");
    }

    /**
     * The CRL and a non-empty local key id are required, while friendlyName may be null or empty;
     * the bag is only queued, and it is encrypted when protect is next called.
     */
    public synchronized void addCRL(java.security.cert.CRL crl, String friendlyName, byte[] localKeyId) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		Object[] args = { crl, friendlyName, localKeyId };
			debug.entry(16384L, className, "addCRL", args);
		}

		if (crl == null)
		{
			if (debug != null)
				debug.text(16384L, className, "addCRL", "CRL must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("CRL must be specified.");
		}

		if ((localKeyId == null) || (localKeyId.length == 0))
		{
			if (debug != null)
				debug.text(16384L, className, "addCRL", "Local key id must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Local key id must be specified.");
		}

		addInfo(new CrlBag(crl, provider), friendlyName, localKeyId);
		if (debug != null)
			debug.exit(16384L, className, "addCRL");
    }

    /**
     * Same checks and queuing as addCRL, with the certificate wrapped in a CertBag.
     */
    public synchronized void addCertificate(java.security.cert.Certificate certificate, String friendlyName, byte[] localKeyId) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		Object[] args = { certificate, friendlyName, localKeyId };
    		debug.entry(16384L, className, "addCertificate", args);
    	}

		if (certificate == null)
		{
			if (debug != null)
				debug.text(16384L, className, "addCertificate", "Certificate must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Certificate must be specified.");
		}

		if ((localKeyId == null) || (localKeyId.length == 0))
		{
			if (debug != null)
				debug.text(16384L, className, "addCertificate", "Local key id must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Local key id must be specified.");
		}

		addInfo(new CertBag(certificate, provider), friendlyName, localKeyId);
		if (debug != null)
			debug.exit(16384L, className, "addCertificate");
    }

    /**
     * Builds the bag attributes with the local key id always first and appends a friendly name
     * only when it is non-null and non-empty, so friendlyName "" yields a one-attribute set. An
     * IOException from building attributes or the SafeBag is rethrown as a PKCSException that
     * carries its text.
     */
    private synchronized void addInfo(Bag bag, String friendlyName, byte[] localKeyId) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		Object[] args = { bag, friendlyName, localKeyId };
			debug.entry(16384L, className, "addInfo", args);
    	}

		try {
			PKCSAttribute attribute = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, localKeyId, provider);
			PKCSAttribute[] attributes = new PKCSAttribute[1];
			attributes[0] = attribute;

			PKCSAttributes information = new PKCSAttributes(attributes, provider);
			if ((friendlyName != null) && (friendlyName.length() != 0))
			{
				attribute = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName, provider);
				information = information.addAttribute(attribute);
			}

			SafeBag safeBag = new SafeBag(bag, information, provider);
			// Queued only; nothing here encrypts, and protect picks the bag up from this vector.
			unprotectedBags.add(safeBag);
		}
		catch (java.io.IOException e)
		{
			if (debug != null)
				debug.exception(16384L, className, "addInfo", e);
			throw new com.ibm.security.pkcsutil.PKCSException(e, "Unable to add private information (" + e.toString() + ")");
		}

		if (debug != null)
			debug.exit(16384L, className, "addInfo");
    }

    /**
     * The key's encoded form is rewrapped as a PrivateKeyInfo and stored in a KeyBag, so the key
     * sits unencrypted in its bag until protect encrypts the bag contents as a whole.
     */
    public synchronized void addPrivateKey(java.security.PrivateKey key, String friendlyName, byte[] localKeyId) throws com.ibm.security.pkcsutil.PKCSException, java.io.IOException
    {
    	if (debug != null)
    	{
    		Object[] args = { key, friendlyName, localKeyId };
    		debug.entry(16384L, className, "addPrivateKey", args);
    	}

		if (key == null)
		{
			if (debug != null)
				debug.text(16384L, className, "addPrivateKey", "Private key must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Private key must be specified.");
		}

		if ((localKeyId == null) || (localKeyId.length == 0))
		{
			if (debug != null)
				debug.text(16384L, className, "addPrivateKey", "Local key id must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Local key id must be specified.");
		}

		com.ibm.security.pkcs8.PrivateKeyInfo ki = new com.ibm.security.pkcs8.PrivateKeyInfo(key.getEncoded(), provider);
		addInfo(new KeyBag(ki, provider), friendlyName, localKeyId);
		if (debug != null)
			debug.exit(16384L, className, "addPrivateKey");
    }

    /**
     * Takes a key that is already an EncryptedPrivateKeyInfo and wraps it in a ShroudedKeyBag;
     * protect still encrypts the bag contents again under its own password.
     */
    public synchronized void addShroudedKey(com.ibm.security.pkcs8.EncryptedPrivateKeyInfo epki, String friendlyName, byte[] localKeyId) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		Object[] args = { epki, friendlyName, localKeyId };
			debug.entry(16384L, className, "addShroudedKey", args);
    	}

		if (epki == null)
		{
			if (debug != null)
				debug.text(16384L, className, "addShroudedKey", "Shrouded key must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Shrouded key must be specified.");
		}

		if ((localKeyId == null) || (localKeyId.length == 0))
		{
			if (debug != null)
				debug.text(16384L, className, "addShroudedKey", "Local key id must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Local key id must be specified.");
		}

		addInfo(new ShroudedKeyBag(epki, provider), friendlyName, localKeyId);
		if (debug != null)
			debug.exit(16384L, className, "addShroudedKey");
    }

    /**
     * Copies by encoding to DER and decoding into a new PFX with the same provider, so the copy
     * holds only what the encoding carries: its bag vectors start empty and it has no saved
     * password. Any exception on the way makes the method return null.
     */
    public Object clone()
    {
    	try
    	{
    		if (debug != null)
    			debug.entry(16384L, className, "clone");

    		com.ibm.security.util.DerOutputStream stream = new com.ibm.security.util.DerOutputStream();
    		encode(stream);
    		byte[] encoded = stream.toByteArray();

    		com.ibm.security.pkcs12.PFX pfx = new com.ibm.security.pkcs12.PFX(encoded, provider);
    		if (debug != null)
    			debug.exit(16384L, className, "clone_1", pfx);

    		return pfx;
    	}
    	catch (Exception e)
    	{
    		if (debug != null)
    			debug.exit(16384L, className, "clone_2", null);
    	}
    	return null;
    }

    /**
     * Runs the base decode unchanged; the override only adds trace entry and exit records.
     */
    protected void decode(com.ibm.security.util.DerValue value) throws java.io.IOException
    {
    	if (debug != null)
    		debug.entry(16384L, className, "decode", value);

    	super.decode(value);
    	if (debug != null)
    		debug.exit(16384L, className, "decode");
    }

    public void encode(java.io.OutputStream stream) throws java.io.IOException
    {
    	if (debug != null)
    		debug.entry(16384L, className, "encode", stream);

    	super.encode(stream);
    	if (debug != null)
    		debug.exit(16384L, className, "encode");
    }

    /**
     * Equality comes entirely from the base class; when tracing is on, the base comparison runs
     * once for the trace and once more for the result.
     */
    public boolean equals(Object o)
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "equals", o);

    		debug.exit(16384L, className, "equals", super.equals(o));
    	}
    	return super.equals(o);
    }

    /**
     * Drops the reference to the saved password so the SmudgedChars object can be collected.
     */
    protected void finalize()
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "finalize");

    		debug.exit(16384L, className, "finalize");
    	}
    	savedPasswd = null;
    }

    /**
     * The base call takes the password plus three more arguments, passed here as null, null and
     * false; getCertificates, getPrivateKeys and getShroudedKeys use the same fixed values.
     */
    public java.security.cert.CRL[] getCRLs(char[] password) throws java.io.IOException, com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "getCRLs", password);

    		debug.exit(16384L, className, "getCRLs", super.getCRLs(password, null, null, false));
    	}
    	return super.getCRLs(password, null, null, false);
    }

    public java.security.cert.Certificate[] getCertificates(char[] password) throws java.io.IOException, com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "getCertificates", password);

    		debug.exit(16384L, className, "getCertificates", super.getCertificates(password, null, null, false));
    	}
    	return super.getCertificates(password, null, null, false);
    }

    public java.security.cert.Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "getCertificatesByFriendlyName", password, friendlyName);

    		debug.exit(16384L, className, "getCertificatesByFriendlyName", super.getCertificatesByFriendlyName(password, friendlyName));
    	}
    	return super.getCertificatesByFriendlyName(password, friendlyName);
    }

    public String[] getFriendlyNames(char[] password) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "getFriendlyNames", password);

    		debug.exit(16384L, className, "getFriendlyNames", super.getFriendlyNames(password));
    	}
    	return super.getFriendlyNames(password);
    }

    public MacData getMacData()
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "getMacData");

    		debug.exit(16384L, className, "getMacData", super.getMacData());
    	}
    	return super.getMacData();
    }

    public com.ibm.security.pkcs8.PrivateKeyInfo[] getPrivateKeys(char[] password) throws java.io.IOException, com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "getPrivateKeys", password);

    		debug.exit(16384L, className, "getPrivateKeys", super.getPrivateKeys(password, null, null, false));
    	}

    	return super.getPrivateKeys(password, null, null, false);
    }

    public com.ibm.security.pkcs8.PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "getPrivateKeysByFriendlyName", password, friendlyName);

    		debug.exit(16384L, className, "getPrivateKeysByFriendlyName", super.getPrivateKeysByFriendlyName(password, friendlyName));
    	}
    	return super.getPrivateKeysByFriendlyName(password, friendlyName);
    }

    /**
     * Returns the clear text of savedPasswd, or null before any protect run has saved a password.
     */
    private char[] getSavedPassword() {
    	if (debug != null) {
    		debug.entry(8192L, className, "getSavedPassword");
    	}

    	if (savedPasswd == null) {
    		if (debug != null) {
    			debug.exit(8192L, className, "getSavedPassword_1", null);
    		}

    		return null;
    	}

    	if (debug != null) {
    		debug.exit(8192L, className, "getSavedPassword_2", savedPasswd);
    	}

    	return savedPasswd.getClearText();
    }

    public com.ibm.security.pkcs8.EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws java.io.IOException, com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "getShroudedKeys", password);

    		debug.exit(16384L, className, "getShroudedKeys", super.getShroudedKeys(password, null, null, false));
    	}
    	return super.getShroudedKeys(password, null, null, false);
    }

    public com.ibm.security.pkcs8.EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName) throws com.ibm.security.pkcsutil.PKCSException
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "getShroudedKeysByFriendlyName", password, friendlyName);

    		debug.exit(16384L, className, "getShroudedKeysByFriendlyName", super.getShroudedKeysByFriendlyName(password, friendlyName));
    	}
    	return super.getShroudedKeysByFriendlyName(password, friendlyName);
    }

    /**
     * Rejects a null or empty password, re-queues every encrypted bag when the password differs
     * from the saved one, then encrypts the pending bags as one batch, moves them to
     * protectedBags, applies a MAC with ITERATION_COUNT and saves the password. When the password
     * is the same, only bags added since the last call are encrypted.
     */
    public synchronized void protect(String algorithm, char[] password) throws java.security.NoSuchAlgorithmException, java.io.IOException, com.ibm.security.pkcsutil.PKCSException
    {
    	boolean mismatch;
    	if (debug != null)
			debug.entry(16384L, className, "protect", algorithm, password);

    	if ((password == null) || (password.length == 0))
		{
			if (debug != null)
				debug.text(16384L, className, "protect", "Password must be specified.");
			throw new com.ibm.security.pkcsutil.PKCSException("Password must be specified.");
		}

    	// A different password than last time: every bag has to be protected again
    	if (getSavedPassword() != null)
    	{
    		mismatch = false;

    		// Passwords of different length count as a mismatch at once; otherwise the characters
    		// are compared one by one, so saved "abc" against new "abd" fails at index 2.
    		if (getSavedPassword().length == password.length)
    		{
    			char[] savedPassword = getSavedPassword();
    			for (int i = 0; i < password.length; i++)
    			{
    				if (savedPassword[i] != password[i])
    				{
    					mismatch = true;
    					break;
    				}
    			}
				// The clear-text copy used for the comparison is overwritten with spaces once the
				// comparison is done, so it does not stay in memory.
				java.util.Arrays.fill(savedPassword, (char)32);
    		} else
    		{
    			mismatch = true;
    		}

    		if (mismatch)
    		{
    			for (int i = 0; i < protectedBags.size(); i++)
    				unprotectedBags.add(protectedBags.elementAt(i));

				protectedBags.clear();
    			// Drops the contents encrypted so far under the old password, because the
    			// re-queued bags will be encrypted again under the new one.
    			authSafeContents = null;
    		}
    	}

		// With no new bags and an unchanged password there is nothing to encrypt, so the MAC and
		// the saved password are left as they are.
		if (unprotectedBags.size() == 0)
		{
			if (debug != null)
				debug.exit(16384L, className, "protect_1");
			return;
		}

		SafeBag[] bags = new SafeBag[unprotectedBags.size()];
		for (int i = 0; i < unprotectedBags.size(); i++)
			bags[i] = ((SafeBag) unprotectedBags.elementAt(i));

		// Each protect call encrypts with its own algorithm, password and a fresh salt.
		cipher = null;
		super.addSafeBagsWithPasswordPrivacy(bags, algorithm, password);

		// Moves the bags only after the base call returns, so an exception during encryption
		// leaves them queued in unprotectedBags.
		for (int i = 0; i < unprotectedBags.size(); i++)
			protectedBags.add(unprotectedBags.elementAt(i));

		unprotectedBags.clear();
		// Runs after the new content has been added, so the MAC covers the bags encrypted in this
		// run.
		super.applyMac(password, ITERATION_COUNT);

		// A clone is saved, so the caller can clear or reuse its own array without changing the
		// saved password.
		setSavedPassword(password.clone());
		if (debug != null)
			debug.exit(16384L, className, "protect_2");
    }

    /**
     * Encrypts one encoded content with a PBE cipher and wraps the result as PKCS #7 EncryptedData
     * of type data inside a ContentInfo. The transformation name is put together from the two
     * algorithm names, so digest "SHA1" and encryption "DESede" give "PBEWithSHA1AndDESede". The
     * key comes from a secret key factory looked up by name, from the provider when one is set.
     */
    com.ibm.security.pkcs7.ContentInfo protectWithPasswordPrivacy(byte[] content, String digestAlgorithm, String encryptionAlgorithm, char[] password) throws java.io.IOException, com.ibm.security.pkcsutil.PKCSException, java.security.NoSuchAlgorithmException
    {
    	SecretKey key = null;
    	if (debug != null) {
    		Object[] args = { content, digestAlgorithm, encryptionAlgorithm, password };
    		debug.entry(16384L, className, "protectWithPasswordPrivacy", args);
    	}

    	// Key, salt and parameters are made only when no cipher is cached; later calls in the same
    	// protect run skip this block and reuse the initialized cipher.
    	if (cipher == null) {
    		String transformation = "PBEWith" + digestAlgorithm + "And" + encryptionAlgorithm;
    		PBEKeySpec keySpec = new PBEKeySpec(password);
    		try {
    			if (provider != null)
    				key = javax.crypto.SecretKeyFactory.getInstance("PBRGlfhJsb3KcmDP0", provider).generateSecret(keySpec);
    			else
    				key = javax.crypto.SecretKeyFactory.getInstance("PBRGlfhJsb3KcmDP0").generateSecret(keySpec);
    		}
    		catch (Exception e) {
    			if (debug != null)
    				debug.exception(16384L, className, "protectWithPasswordPrivacy", e);

    			throw new com.ibm.security.pkcsutil.PKCSException(e, "Unable to encrypt bag contents (" + e.toString() + ")");
    		}

    		// The salt is 8 bytes unless the encryption name contains "DES" in any case, which
    		// gives 20 bytes; "DESede" therefore gets 20 and "RC2_40" gets 8.
    		int saltLength = 8;
			if (encryptionAlgorithm.toUpperCase().indexOf("DES") != -1)
				saltLength = 20;

			byte[] salt = new byte[saltLength];
			java.security.SecureRandom rand = null;
			// If the named random algorithm is missing, the default SecureRandom is used instead,
			// but a provider that cannot be found ends the call with a PKCSException.
			try {
				if (provider != null)
					rand = java.security.SecureRandom.getInstance("IBMSecureRandom", provider);
				else
					rand = java.security.SecureRandom.getInstance("IBMSecureRandom");
			} catch (NoSuchAlgorithmException e) {
				if (debug != null)
					debug.exception(16384L, className, "protectWithPasswordPrivacy", e);
				rand = new java.security.SecureRandom();
			} catch (NoSuchProviderException e) {
				if (debug != null)
					debug.exception(16384L, className, "protectWithPasswordPrivacy", e);
				throw new com.ibm.security.pkcsutil.PKCSException(e, "Provider " + provider + " not found");
			}

    		rand.nextBytes(salt);

    		// Salt and ITERATION_COUNT form the PBE parameters that initialize the cipher, and the
    		// cipher reports them back below so they can be recorded in the algorithm identifier.
    		javax.crypto.spec.PBEParameterSpec paramSpec = new javax.crypto.spec.PBEParameterSpec(salt, ITERATION_COUNT);
    		java.security.AlgorithmParameters params = null;
    		try {
    			if (provider != null)
    				params = java.security.AlgorithmParameters.getInstance("PBE", provider);
    			else
    				params = java.security.AlgorithmParameters.getInstance("PBE");

    			params.init(paramSpec);
    		}
    		catch (Exception e) {
    			if (debug != null)
    				debug.exception(16384L, className, "protectWithPasswordPrivacy", e);

    			throw new com.ibm.security.pkcsutil.PKCSException(e, "Unable to encrypt bag contents (" + e.toString() + ")");
    		}

    		try {
    			if (provider != null)
    				cipher = javax.crypto.Cipher.getInstance(transformation, provider);
    			else {
    				cipher = javax.crypto.Cipher.getInstance(transformation);
    			}
    			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, params);
    		}
    		catch (Exception e) {
    			if (debug != null)
    				debug.exception(16384L, className, "protectWithPasswordPrivacy", e);

    			throw new com.ibm.security.pkcsutil.PKCSException(e, "Unable to encrypt bag contents (" + e.toString() + ")");
    		}
    	}

    	byte[] encryptedContent = null;
    	try {
    		// Per the JCE contract, doFinal returns the cipher to its initialized state, which is
    		// what lets the cached cipher encrypt the next content with the same key and
    		// parameters.
    		encryptedContent = cipher.doFinal(content);
    	}
    	catch (Exception e) {
    		if (debug != null) {
    			debug.exception(16384L, className, "protectWithPasswordPrivacy", e);
    		}

    		throw new com.ibm.security.pkcsutil.PKCSException(e, "Unable to encrypt bag contents (" + e.toString() + ")");
    	}

    	// The cipher may report no parameters; then the algorithm identifier is used without
    	// encoded parameters.
    	AlgorithmParameters cipherParams = cipher.getParameters();
    	byte[] ap = null;
    	if (cipherParams != null) {
    		ap = cipherParams.getEncoded();
    	}

    	com.ibm.security.x509.AlgorithmId algId = null;
    	com.ibm.security.x509.AlgorithmId contentAlgId = null;
    	try {
    		// The cipher's algorithm name must map to a known identifier, otherwise the content
    		// cannot be labeled and a PKCSException names the algorithm.
    		algId = com.ibm.security.x509.AlgorithmId.get(cipher.getAlgorithm());
    	}
    	catch (NoSuchAlgorithmException e) {
    		if (debug != null) {
    			debug.exception(16384L, className, "protectWithPasswordPrivacy", e);
    		}
    		throw new com.ibm.security.pkcsutil.PKCSException(e, "Unsupported password-based encryption algorithm: " + cipher.getAlgorithm());
    	}

    	// Rebuilds the identifier with the same OID plus the encoded salt and iteration count, so
    	// the stored content carries what a reader needs to derive the same key.
    	if (ap != null) {
    		ObjectIdentifier oid = algId.getOID();
			contentAlgId = new com.ibm.security.x509.AlgorithmId(oid, ap, provider);
    	}
		else
    		contentAlgId = algId;

		com.ibm.security.pkcs7.EncryptedContentInfo info = new com.ibm.security.pkcs7.EncryptedContentInfo(PKCSOID.DATA_OID, contentAlgId, encryptedContent, provider);

		com.ibm.security.pkcs7.EncryptedData data = new com.ibm.security.pkcs7.EncryptedData(info, null, provider);

		if (debug != null) {
			debug.exit(16384L, className, "protectWithPasswordPrivacy", new com.ibm.security.pkcs7.ContentInfo(data, provider));
		}
		return new com.ibm.security.pkcs7.ContentInfo(data, provider);
    }

    /**
     * Replaces any earlier saved password; the array passed in is handed to the SmudgedChars
     * object along with the provider.
     */
    private void setSavedPassword(char[] password)
    {
    	if (debug != null)
    		debug.entry(8192L, className, "setSavedPassword", password);

		savedPasswd = new com.ibm.security.pkcsutil.SmudgedChars(password, provider);
		if (debug != null)
			debug.exit(8192L, className, "setSavedPassword");
    }

    public String toString()
    {
    	if (debug != null)
    	{
    		debug.entry(16384L, className, "toString");

    		debug.exit(16384L, className, "toString", super.toString());
    	}
    	return super.toString();
    }

    /**
     * The MAC check is done entirely by the base class, and when tracing is on it runs once for
     * the trace and once more for the result.
     */
    public boolean verifyMac(char[] password) throws java.io.IOException
    {
    	if (debug != null) {
    		debug.entry(16384L, className, "verifyMac", password);

    		debug.exit(16384L, className, "verifyMac", super.verifyMac(password));
    	}
    	return super.verifyMac(password);
    }
}
