/*
 * SHA-1 from the JDK's MessageDigest; construction throws when no provider offers it.
 */
package com.mitavan.crypto;

import java.security.NoSuchAlgorithmException;

final class SHA1Digest extends Digest {
	SHA1Digest() throws NoSuchAlgorithmException {
		super("SHA-1");
	}
}
