package com.mitavan.crypto;

/**
 * AES with a 128, 192 or 256-bit key, one 16-byte block at a time.
 */
final class AESFastEngine extends BlockEngine {
	AESFastEngine() {
		super("AES");
	}
}
