/*
 * Checks JI_Crypto's context API against known AES, DES, MD5 and SHA-1 outputs, and checks which
 * uses it refuses. Each call returns its failure instead of throwing it: null on success, or an
 * UnsupportedOperationException for a context used in the wrong direction or after
 * ji_crypto_destroy.
 */
package com.mitavan.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class JI_CryptoTest {

	static byte[] hex(String s) {
		// Prefixing "10" gives the number a nonzero top byte, so leading zero digits survive and
		// toByteArray adds no sign byte; the last s.length()/2 bytes are the decoded ones. For
		// example "00ff" becomes 0x1000ff, which gives bytes 10 00 ff, and the copy keeps 00 ff.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		byte[] out = new byte[s.length() / 2];
		System.arraycopy(b, b.length - out.length, out, 0, out.length);
		return out;
	}


	static void cipherBothWays(JI_Crypto.ji_crypto_e type, String key, String plain, String cipher) {
		JI_Crypto.ji_crypto_ctx enc = new JI_Crypto.ji_crypto_ctx();
		JI_Crypto.ji_crypto_ctx dec = new JI_Crypto.ji_crypto_ctx();
		// out is sized from the hex length and reused for the decrypted block, so the ciphertext
		// left in it is overwritten before the second check.
		byte[] out = new byte[plain.length() / 2];

		assertNull(JI_Crypto.ji_crypto_init(enc, hex(key), type, true));
		assertNull(JI_Crypto.ji_crypto_encrypt(enc, hex(plain), 0, out, 0));
		assertArrayEquals(hex(cipher), out);

		// A separate context keyed for decryption, since an encrypt context refuses to decrypt, as
		// the direction test shows.
		assertNull(JI_Crypto.ji_crypto_init(dec, hex(key), type, false));
		assertNull(JI_Crypto.ji_crypto_decrypt(dec, hex(cipher), 0, out, 0));
		assertArrayEquals(hex(plain), out);
	}


	static void hashOfAbc(JI_Crypto.ji_crypto_e type, String digest) {
		JI_Crypto.ji_crypto_ctx ctx = new JI_Crypto.ji_crypto_ctx();
		byte[] out = new byte[digest.length() / 2];

		// Digests take no key, so null is passed along with a false direction.
		assertNull(JI_Crypto.ji_crypto_init(ctx, null, type, false));
		assertNull(JI_Crypto.ji_crypto_updatehash(ctx, new byte[] { 'a', 'b', 'c' }, 0));
		assertNull(JI_Crypto.ji_crypto_finalizehash(ctx, out, 0));
		assertArrayEquals(hex(digest), out);
	}


	// FIPS-197 appendix C.1 and the classic DES worked example.
	@Test
	public void blockCiphersMatchPublishedVectors() {
		cipherBothWays(JI_Crypto.ji_crypto_e.JI_CRYPTO_AES, "000102030405060708090a0b0c0d0e0f",
				"00112233445566778899aabbccddeeff", "69c4e0d86a7b0430d8cdb78070b4c55a");
		cipherBothWays(JI_Crypto.ji_crypto_e.JI_CRYPTO_DES, "133457799bbcdff1",
				"0123456789abcdef", "85e813540f0ab405");
	}


	// RFC 1321 and FIPS 180 examples.
	@Test
	public void digestsMatchPublishedVectors() {
		hashOfAbc(JI_Crypto.ji_crypto_e.JI_CRYPTO_MD5, "900150983cd24fb0d6963f7d28e17f72");
		hashOfAbc(JI_Crypto.ji_crypto_e.JI_CRYPTO_SHA1, "a9993e364706816aba3e25717850c26c9cd0d89d");
	}


	@Test
	public void contextUsedInTheWrongDirectionIsRefused() {
		JI_Crypto.ji_crypto_ctx enc = new JI_Crypto.ji_crypto_ctx();
		JI_Crypto.ji_crypto_ctx dec = new JI_Crypto.ji_crypto_ctx();
		byte[] block = new byte[16];

		// The init results go unchecked here; only the wrong-direction calls are asserted, and
		// each reads and writes the same zero block.
		JI_Crypto.ji_crypto_init(enc, block, JI_Crypto.ji_crypto_e.JI_CRYPTO_AES, true);
		JI_Crypto.ji_crypto_init(dec, block, JI_Crypto.ji_crypto_e.JI_CRYPTO_AES, false);

		assertTrue(JI_Crypto.ji_crypto_decrypt(enc, block, 0, block, 0) instanceof UnsupportedOperationException);
		assertTrue(JI_Crypto.ji_crypto_encrypt(dec, block, 0, block, 0) instanceof UnsupportedOperationException);
	}


	@Test
	public void destroyedContextIsRefused() {
		JI_Crypto.ji_crypto_ctx aes = new JI_Crypto.ji_crypto_ctx();
		JI_Crypto.ji_crypto_ctx md5 = new JI_Crypto.ji_crypto_ctx();
		byte[] block = new byte[16];

		JI_Crypto.ji_crypto_init(aes, block, JI_Crypto.ji_crypto_e.JI_CRYPTO_AES, true);
		JI_Crypto.ji_crypto_init(md5, null, JI_Crypto.ji_crypto_e.JI_CRYPTO_MD5, false);
		// Destroy returns null for a cipher context and a digest context alike, and each call
		// asserted after it is refused.
		assertNull(JI_Crypto.ji_crypto_destroy(aes));
		assertNull(JI_Crypto.ji_crypto_destroy(md5));

		assertTrue(JI_Crypto.ji_crypto_encrypt(aes, block, 0, block, 0) instanceof UnsupportedOperationException);
		assertTrue(JI_Crypto.ji_crypto_updatehash(md5, block, 0) instanceof UnsupportedOperationException);
		assertTrue(JI_Crypto.ji_crypto_finalizehash(md5, block, 0) instanceof UnsupportedOperationException);
	}
}
