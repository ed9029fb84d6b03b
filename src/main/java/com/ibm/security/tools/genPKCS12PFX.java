package com.ibm.security.tools;

import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.KeyBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.x509.X509CertImpl;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * Command-line tool that builds a PKCS#12 PFX from DER cert, key and shrouded key files and writes
 * it to a fixed file name.
 */
public class genPKCS12PFX
{
    // enum for current input file type
    static final int CERT = 1;  // X.509v3 certificate
    /**
     * Each option switches fileType. Every following argument is filed under that type until the
     * next option. Arguments before any option count as cert files.
     */
    static final int KEY  = 2;  // unencrypted private key
    static final int SKEY = 3;  // encrypted private key
    static final int PWD  = 4;  // password algorithm for bag privacy
    static final int MAC  = 5;  // HMAC password



    public static void main (String[] arg)
    {
	// arg contains options such as -m password -c certfile1 certfile2 -k keyfile1 keyfile2 -s shroudedkeyfile1 shroudedkeyfile2

	// options

	String alg				= "40BitRC2";	// default algorithm for shrouding bags
	char[]			macPassword		= null;		// password used for PFX mac
	boolean			noMac			= true;		// stays true (no HMAC of PFX) until a MAC password is given
	boolean			noCert			= true;		// default is to not input any X.509 v3 digital certificates
	boolean			noKey			= true;		// default is to not input any regular private keys
	boolean			noShroudedKey	= true;		// default is to not input any shrouded private keys
	boolean			doPrivacy		= false;	// default is no password privacy for bags
	String			fileName		= "genPKCS12PFX.p12"; // default file name of PFX

	System.out.println("Creating PFX from input files.");

	// vector of cert bag files specified on command line
	Vector certFiles		= new Vector();
	// vector of key bag files specified on command line
	Vector keyFiles			= new Vector();
	// vector of shrouded key bag files specified on command line
	Vector shroudedKeyFiles	= new Vector();
	
	// The shortest command line is a single option with one value, such as "-c a".
	if (arg.length < 2)
	{
	    usage();
	    System.exit(1);
	}
		
	try
	{

	    // support multiple 'bags' each containing just one object

		Certificate  c509cert = null;

	    int fileType = CERT;	// type of file given on command line is cert by default
	    // loop through command line arguments
	    //
	    // Should check that we don't get same file specified multiple times
	    for (int i = 0; i < arg.length; i++)
	    {		    
			String s = arg[i];
			// The ifs step past the option, so the next argument is always taken as a value. For
			// example, "-c -k x" adds "-k" as a cert file and then "x" as another. An option given
			// as the last argument indexes past the end, and the outer catch reports it.
			if (s.equals("-c"))
				{fileType = CERT;i++;}
			if (s.equals("-k"))
				{fileType = KEY;i++;}
			if (s.equals("-s"))
				{fileType = SKEY;i++;}
			if (s.equals("-p"))
				{fileType = PWD;i++;}
			if (s.equals("-m"))
				{fileType = MAC;i++;}
		    switch (fileType)
		    {
			case CERT:
			    System.out.println("Adding " + arg[i] + " to cert files");
			    // add cert file name to vector
			    certFiles.add(new String(arg[i]));
			    // a certfile was specified on the command line, so will always include certs
			    noCert = false;
			    break;
			case KEY:
			    System.out.println("Adding " + arg[i] + " to key files");
			    // add key file name to vector
			    keyFiles.add (new String (arg[i]));
			    // a keyfile was specified on the command line, so will always include key
			    noKey = false;
			    break;
			case SKEY:
			    System.out.println("Adding " + arg[i] + " to shrouded key files");
			    // add shrouded key file name to vector
			    shroudedKeyFiles.add (new String (arg[i]));
			    // a shroudedkeyfile was specified on the command line, so will always include shrouded key
			    noShroudedKey = false;
			    break;
			// fileType stays PWD, so a later stray argument replaces alg. "-m" behaves the same
			// way: "-m pw extra" leaves "extra" as the password.
			case PWD:
			    alg = arg[i];
			    // This name is only printed. The bare suffix in alg is what gets passed on, e.g.
			    // "40BitRC2" prints as PBEWithSHAAnd40BitRC2.
			    String algorithm = "PBEWithSHAAnd" + alg;
			    System.out.println("Algorithm to protect PFX is " + algorithm);
			    doPrivacy = true;
			    break;
			case MAC:
			    macPassword = arg[i].toCharArray();
			    // do HMAC using password that was specified
			    noMac = false;
			    System.out.println("Using the given password for PFX integrity and protection");
			    break;
			default:
			    break;
		    		    
		    }
	    }
	    
	    // Bag privacy encrypts with macPassword, so -p without -m is refused.
	    if ( (doPrivacy) && (noMac) )	// sanity check - password needed to encrypt PFX data and HMAC entire PFX
	    {
		System.out.println("ERROR: Password must be specified!");
		usage();
		System.exit(1);
	    }
	    
	    if ((noCert) && (noKey) && (noShroudedKey))
	    {
		System.out.println("ERROR: Must specify at least one certificate, key or shrouded key file!");
		usage();
		System.exit(1);
	    }

	    

	    System.out.print("Got the following cert files: ");
	    for (int i = 0; i < certFiles.size(); i++)
	    {
		String s = (String) certFiles.elementAt(i);
		System.out.print(s + " ");
	    }
	    System.out.println("\r\n");

	    System.out.print("Got the following key files: ");
	    for (int i = 0; i < keyFiles.size(); i++)
	    {
		String s = (String) keyFiles.elementAt(i);
		System.out.print(s + " ");
	    }
	    System.out.println("\r\n");

	    System.out.print("Got the following shrouded key files: ");
	    for (int i = 0; i < shroudedKeyFiles.size(); i++)
	    {
		String s = (String) shroudedKeyFiles.elementAt(i);
		System.out.print(s + " ");
	    }
	    System.out.println("\r\n");


	    // vector to hold cert bags constructed from cert files
	    Vector certBags	= new Vector();
	    // vector to hold key bags constructed from key files
	    Vector keyBags	= new Vector();
	    // vector to hold shrouded key bags constructed from shrouded key files
	    Vector shroudedKeyBags = new Vector();

	    // set up bags from DER encoded files
	    CertBag cert = null;
	    KeyBag   key = null;
	    ShroudedKeyBag skey = null;

	    if (certFiles.size() > 0)
		System.out.println("Creating CertBags");
	    // A file that fails to parse is logged and skipped, and the remaining files are still
	    // processed.
	    for (int i = 0; i < certFiles.size(); i++)
	    {
		String cfn = (String) certFiles.elementAt(i);
		try
		{
		    FileInputStream fis = new FileInputStream(cfn);
		    // c509cert ends up as the last certificate that parsed. It is the only source of the
		    // key identifier below.
		    c509cert = new X509CertImpl(fis);
		    fis.close();
		    cert = new CertBag(c509cert);
		    certBags.add (cert);
		}
		catch (Exception e)
		{
		    System.out.println("Couldn't create CertBag from " + cfn);
		    e.printStackTrace();
		}
	    }

	    if (keyFiles.size() > 0)
		System.out.println("Creating KeyBags");
	    for (int i = 0; i < keyFiles.size(); i++)
	    {
		String kfn = (String) keyFiles.elementAt(i);
		try
		{
		    FileInputStream fis = new FileInputStream(kfn);
		    byte[] pki = new byte[fis.available()];
		    fis.read(pki);
		    fis.close();
		    PrivateKeyInfo pInfo = new PrivateKeyInfo(pki);
		    key = new KeyBag(pInfo);
		    keyBags.add (key);
		}
		catch (Exception e)
		{
		    System.out.println("Couldn't create KeyBag from " + kfn);
		    e.printStackTrace();
		}
	    }

	    if (shroudedKeyFiles.size() > 0)
		System.out.println("Creating ShroudedKeyBags");
	    for (int i = 0; i < shroudedKeyFiles.size(); i++)
	    {
		String skfn = (String) shroudedKeyFiles.elementAt(i);
		try
		{
		    // read the encrypted pkcs#8 file
		    FileInputStream fis = new FileInputStream(skfn);
		    byte[] eKbytes = new byte[fis.available()];
		    fis.read(eKbytes);
		    fis.close();
		    EncryptedPrivateKeyInfo eKey = new EncryptedPrivateKeyInfo(eKbytes);
		    skey = new ShroudedKeyBag(eKey);
		    shroudedKeyBags.add (skey);
		}
		catch (Exception e)
		{
		    System.out.println("Couldn't create ShroudedKeyBag from " + skfn);
		    e.printStackTrace();
		}
	    }


	    // this keyIdentifier is used for all the attributes as an example of usage of attributes
	    // if we were actually doing something with the keyEntry, we should calculate this based on the
	    // public key which corresponds to the encrypted PrivateKeyInfo

	    MessageDigest md		= MessageDigest.getInstance("SHA1");
	    // If no certificate loaded, there is no public key, and the digest is of no data.
	    if (c509cert != null)
	    {
		byte[] pubKey			= c509cert.getPublicKey().getEncoded();
		md.update(pubKey);
	    }
	    // This 20-byte SHA-1 digest is shared by every cert and key bag as their local key ID.
	    byte[] keyIdentifier	= md.digest();

	    // vector to hold attribute enhanced PFX objects
	    Vector safeBags = new Vector();
	    // for each cert
	    for (int i = 0; i < certBags.size(); i++)
	    {
		SafeBag sb = new SafeBag((CertBag)certBags.elementAt(i), null);
		PKCSAttribute[] binAttr = new PKCSAttribute[2];
	        // Names are numbered from 0 by position among the bags that loaded, not among the
	        // files given.
	        String friendlyName = new String("IBM test cert " + i);
		binAttr[0] = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName);
		binAttr[1] = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, keyIdentifier);
		sb.addAttributes(binAttr);
		safeBags.add(sb);
	    }
	    // for each key
	    for (int i = 0; i < keyBags.size(); i++)
	    {
		SafeBag sb = new SafeBag((KeyBag)keyBags.elementAt(i), null);
		PKCSAttribute[] binAttr = new PKCSAttribute[2];
	        String friendlyName = new String("IBM test key " + i);
		binAttr[0] = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName);
		binAttr[1] = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, keyIdentifier);
		sb.addAttributes(binAttr);
		safeBags.add(sb);
	    }
	    // for each shrouded key
	    for (int i = 0; i < shroudedKeyBags.size(); i++)
	    {
		// Shrouded key bags get no attributes.
		SafeBag sb = new SafeBag((ShroudedKeyBag)shroudedKeyBags.elementAt(i), null);
		safeBags.add(sb);
	    }

	    
	    PKCS12PFX pfx = new PKCS12PFX();
	    // add each SafeBag to pfx - either without privacy or with privacy (or without password integrity yet)

	    for (int i = 0; i < safeBags.size(); i++)
	    {
			// Each bag is passed as its own one-element batch. With privacy on, each batch is
			// encrypted separately using alg and macPassword.
			SafeBag[] sb = new SafeBag[1];
			sb[0] = (SafeBag)safeBags.elementAt(i);
			if (doPrivacy)
			{
				pfx.addSafeBagsWithPasswordPrivacy(sb, alg, macPassword);			 
			}
			else
			{
				pfx.addSafeBags(sb);
			} 
	    }

	    if (noMac)
	    {
		System.out.println("No data integrity applied.");
	    }
	    else
	    {
		// now do password integrity for the contents of the PFX
		System.out.println("Applying HMAC (password integrity)");
		// The MAC is applied once, after every bag has been added.
		pfx.applyMac(macPassword);
	    }

	    // write out entire PFX to a file
	    System.out.println("Writing PFX to file " + fileName);
	    pfx.write(fileName, false);
	    
	}
	catch (Exception e)
	{
	    // Like usage errors, errors here end the process with status 1.
	    System.out.println("ERROR: " + e.toString());
	    e.printStackTrace();
	    System.exit(1);
	}

    }

    private static void usage()
    {
	System.out.println("Usage: genPKCS12PFX [-m mac_pwd] [-c cf1 cf2...] [-k kf1 kf2...] [-s skf1 skf2...] [-p alg]");
	System.out.println("  where -m is followed by the HMAC password");
	System.out.println("        -c is followed by one or more cert files");
	System.out.println("        -k is followed by one or more key files");
	System.out.println("        -s is followed by one or more shrouded key files");
	System.out.println("        -p is followed by the algorithm used for bag privacy, e.g. 40BitRC2,");
	System.out.println("           128BitRC2, 40BitRC4, 128BitRC4, 2KeyTripleDES or 3KeyTripleDES.");
	System.out.println("           If not specified, no bag privacy is used.");
	System.out.println("  at least one of -c, -s or -k must be specified");
	System.out.println("  if -p is specified, then -m must be specified");
	
	return;
    }
}
