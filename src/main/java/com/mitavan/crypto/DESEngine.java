package com.mitavan.crypto;

/**
 * DES with an 8-byte key, one 8-byte block at a time.
 */
final class DESEngine extends BlockEngine {
	DESEngine() {
		super("DES");
	}
}
