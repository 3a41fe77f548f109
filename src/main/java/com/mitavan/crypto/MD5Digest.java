/*
 * MD5 from the JDK's MessageDigest; construction throws when no provider offers it.
 */
package com.mitavan.crypto;

import java.security.NoSuchAlgorithmException;

final class MD5Digest extends Digest {
	MD5Digest() throws NoSuchAlgorithmException {
		super("MD5");
	}
}
