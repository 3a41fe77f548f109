package com.mitavan.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest done by the JDK. doFinal writes the digest and starts a new one.
 */
abstract class Digest {
	private final MessageDigest	_digest;


	Digest(String algorithm) throws NoSuchAlgorithmException {
		this._digest = MessageDigest.getInstance(algorithm);
	}


	/**
	 * Adds the bytes of in from off to its end.
	 */
	void update(byte[] in, int off) {
		this._digest.update(in, off, in.length - off);
	}


	void doFinal(byte[] out, int off) {
		byte[] digest = this._digest.digest();

		System.arraycopy(digest, 0, out, off, digest.length);
	}
}
