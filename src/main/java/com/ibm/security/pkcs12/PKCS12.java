/*
 * Derives keys, IVs or MAC keys from a password and a salt with the PKCS #12 method. genKey first
 * builds the diversifier block D and the salt-and-password buffer I. For each output block it
 * hashes D then I, and re-hashes the result iterations-1 more times. Between blocks it adds a
 * block derived from the last hash into every v-byte block of I.
 */
package com.ibm.security.pkcs12;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PKCS #12 helpers.
 */
public final class PKCS12
{
  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs12.PKCS12";

  /**
   * Only static use; no instances can be made.
   */
  private PKCS12() { }

  /**
   * Derive key material with the PKCS #12 v1.0 key derivation (RFC 7292
   * appendix B.2).
   *
   * @param id 1 for key material, 2 for an IV, 3 for a MAC key.
   * @param digestAlgorithm the hash: "SHA" or "SHA1" (SHA-1), "MD5" or "MD2".
   * @param password the password; it is used as a BMPString followed by two
   *        zero bytes. null is taken as no password at all (empty).
   * @param salt the salt.
   * @param iterations the iteration count, at least 1.
   * @param keyLength the number of bytes to derive.
   * @return keyLength bytes of derived key material.
   *
   * @exception NoSuchAlgorithmException if the digest is not available.
   * @exception PKCSException if the iteration count is below 1.
   */
  public static byte[] genKey(byte id, String digestAlgorithm, char[] password,
                              byte[] salt, int iterations, int keyLength)
    throws PKCSException, NoSuchAlgorithmException
  {
    if (debug != null) {
      Object[] args = {new Byte(id), digestAlgorithm, password, salt,
                       new Integer(iterations), new Integer(keyLength)};
      debug.entry(16384L, className, "genKey", args);
    }

    if (iterations < 1) {
      if (debug != null)
        debug.text(16384L, className, "genKey", "Iteration count must be at least 1.");
      throw new PKCSException("Iteration count must be at least 1.");
    }

    MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
    // u, the output size of each round: 20 bytes for SHA-1, 16 for MD5 and MD2.
    int u = md.getDigestLength();
    // v: the block size of the hash in bytes.
    String name = digestAlgorithm.toUpperCase();
    // Chosen from the name: 16 if it contains MD2, 128 if it contains 384 or 512 (so SHA-512 gives
    // 128), otherwise 64.
    int v = 64;
    if (name.indexOf("MD2") != -1)
      v = 16;
    else if (name.indexOf("384") != -1 || name.indexOf("512") != -1)
      v = 128;

    // The password as a BMPString with a two-byte zero terminator.
    byte[] pass = new byte[0];
    if (password != null) {
      byte[] bmp = PKCS12Utils.ascii2bmp(password);
      // The array is two bytes longer than the BMP bytes and new arrays are zeroed, which forms
      // the terminator; a non-null empty password thus becomes two zero bytes, while null gives no
      // password part at all.
      pass = new byte[bmp.length + 2];
      System.arraycopy(bmp, 0, pass, 0, bmp.length);
    }
    if (salt == null)
      salt = new byte[0];

    // D: v copies of the ID byte.
    byte[] d = new byte[v];
    for (int i = 0; i < v; i++)
      d[i] = id;

    // I = S || P, each repeated to a whole number of v-byte blocks.
    int sLen = v * ((salt.length + v - 1) / v);
    // Both lengths round up to whole blocks: a 20-byte salt with v 64 gives 64 bytes. An empty
    // salt or a null password gives length 0, so the modulo loops never run with a zero divisor.
    int pLen = v * ((pass.length + v - 1) / v);
    byte[] iBuf = new byte[sLen + pLen];
    for (int i = 0; i < sLen; i++)
      iBuf[i] = salt[i % salt.length];
    for (int i = 0; i < pLen; i++)
      iBuf[sLen + i] = pass[i % pass.length];

    byte[] key = new byte[keyLength];
    // Number of hash rounds, rounded up: 24 bytes with u 20 gives 2 rounds, the second copying
    // only 4 bytes; a keyLength of 0 gives an empty result.
    int c = (keyLength + u - 1) / u;
    for (int i = 0; i < c; i++) {
      // A_i = H^r(D || I)
      md.update(d);
      md.update(iBuf);
      // digest resets md, so the same instance serves every round and every re-hash.
      byte[] a = md.digest();
      for (int j = 1; j < iterations; j++)
        a = md.digest(a);

      int n = Math.min(u, keyLength - i * u);
      System.arraycopy(a, 0, key, i * u, n);
      // The last block needs no update of I, so the loop stops before it.
      if (i == c - 1)
        break;

      // B: A_i repeated to v bytes. Each v-byte block I_j of I becomes
      // (I_j + B + 1) mod 2^(8v).
      byte[] b = new byte[v];
      for (int j = 0; j < v; j++)
        b[j] = a[j % a.length];
      for (int j = 0; j < iBuf.length; j += v) {
        int carry = 1;
        for (int k = v - 1; k >= 0; k--) {
          int sum = (iBuf[j + k] & 0xff) + (b[k] & 0xff) + carry;
          iBuf[j + k] = (byte) sum;
          // Adding from the last byte with an initial carry of 1 computes I_j + B + 1 as a
          // big-endian number; the carry out of byte 0 is dropped, which gives the modulus.
          carry = sum >>> 8;
        }
      }
    }

    if (debug != null)
      debug.exit(16384L, className, "genKey", key);
    return key;
  }
}
