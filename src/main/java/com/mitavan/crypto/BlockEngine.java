package com.mitavan.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher keyed for one direction, done by the JDK's cipher in ECB mode with no padding,
 * so each processBlock call encrypts or decrypts exactly one block.
 */
abstract class BlockEngine {
	private final String	_algorithm;
	private Cipher			_cipher;


	BlockEngine(String algorithm) {
		this._algorithm = algorithm;
	}


	void init(boolean encrypt, byte[] key) throws GeneralSecurityException {
		this._cipher = Cipher.getInstance(this._algorithm + "/ECB/NoPadding");
		this._cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, this._algorithm));
	}


	void processBlock(byte[] in, int inOff, byte[] out, int outOff) throws GeneralSecurityException {
		this._cipher.doFinal(in, inOff, this._cipher.getBlockSize(), out, outOff);
	}
}
