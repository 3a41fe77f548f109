/*
 * Wraps block ciphers (AES, DES) and digests (MD5, SHA1) behind static functions that share one
 * mutable ji_crypto_ctx and report failure by returning an Exception, with null meaning success. A
 * caller first fills a context through ji_crypto_init, which stores the engine, type, direction
 * and block size together. It then calls ji_crypto_encrypt or ji_crypto_decrypt for a cipher, or
 * ji_crypto_updatehash followed by ji_crypto_finalizehash for a digest. Each function checks the
 * stored type and returns UnsupportedOperationException for a mismatch. ji_crypto_destroy clears
 * the context so that it reads as uninitialised again.
 */
package com.mitavan.crypto;

public final class JI_Crypto {

	public static final class ji_crypto_e {
		/**
		 * The argument is discarded, so instances carry no value and are told apart only by
		 * identity, through == comparisons against these constants.
		 */
		protected ji_crypto_e(int val) { }

		public static final ji_crypto_e JI_CRYPTO_AES		= new ji_crypto_e(0);		/**<    AES                   */
		public static final ji_crypto_e JI_CRYPTO_DES		= new ji_crypto_e(2);		/**<    DES                   */
		public static final ji_crypto_e JI_CRYPTO_MD5		= new ji_crypto_e(3);		/**<    MD5                   */
		public static final ji_crypto_e JI_CRYPTO_SHA1		= new ji_crypto_e(4);		/**<    SHA1                  */
	}


	/**
	 * Holds a fixed byte count per algorithm. For MD5 and SHA1 the values 16 and 20 equal those
	 * digests' output lengths, so blockSize() gives the room finalizehash needs after
	 * outputOffset.
	 */
	public static final class ji_crypto_blocksize_e {
		private int					_blockSize;


		protected ji_crypto_blocksize_e(int blockSize) {
			this._blockSize = blockSize;
		}


		public int blockSize() { return this._blockSize; }


		public static final ji_crypto_blocksize_e JI_CRYPTO_AES_BLOCK	= new ji_crypto_blocksize_e(16);		/**<    Bytes (128 bits)      */
		public static final ji_crypto_blocksize_e JI_CRYPTO_DES_BLOCK	= new ji_crypto_blocksize_e(8);			/**<    Bytes (64 bits)       */
		public static final ji_crypto_blocksize_e JI_CRYPTO_MD5_BLOCK	= new ji_crypto_blocksize_e(16);		/**<    Bytes (128 bits)      */
		public static final ji_crypto_blocksize_e JI_CRYPTO_SHA1_BLOCK	= new ji_crypto_blocksize_e(20);		/**<    Bytes (160 bits)      */
	}


	/**
	 * All fields are public and written only as a set by init and destroy; _crypto is cast back to
	 * the engine class that matches _cryptoType.
	 */
	public static final class ji_crypto_ctx {
		public ji_crypto_e				_cryptoType			= null;
		public Object					_crypto				= null;
		/**
		 * True means encrypt and false means decrypt. Init for MD5 or SHA1 leaves this field
		 * unchanged, so it keeps any earlier value.
		 */
		public boolean					_direction			= false;
		public ji_crypto_blocksize_e	_blockSize			= null;


		/**
		 * Method toString.
		 * @return String
		 */
		public String toString() {
			String desc = "";


			// An AES context with a set engine and encrypt direction yields "[Type =
			// JI_CRYPTO_AES], [Crypto = <engine text>], [Direction = ENCRYPT], [Block Size = 16]".
			if (this._cryptoType == ji_crypto_e.JI_CRYPTO_AES) {
				desc += "[Type = JI_CRYPTO_AES], ";

				if (this._crypto != null) {
					desc += "[Crypto = " + this._crypto.toString() + "], ";
				} else {
					desc += "[Crypto = null], ";
				}

			} else if (this._cryptoType == ji_crypto_e.JI_CRYPTO_DES) {
				desc += "[Type = JI_CRYPTO_DES], ";

				if (this._crypto != null) {
					desc += "[Crypto = " + this._crypto.toString() + "], ";
				} else {
					desc += "[Crypto = null], ";
				}

			} else if (this._cryptoType == ji_crypto_e.JI_CRYPTO_MD5) {
				desc += "[Type = JI_CRYPTO_MD5], ";

				if (this._crypto != null) {
					desc += "[Crypto = " + this._crypto.toString() + "], ";
				} else {
					desc += "[Crypto = null], ";
				}

			} else if (this._cryptoType == ji_crypto_e.JI_CRYPTO_SHA1) {
				desc += "[Type = JI_CRYPTO_SHA1], ";

				if (this._crypto != null) {
					desc += "[Crypto = " + this._crypto.toString() + "], ";
				} else {
					desc += "[Crypto = null], ";
				}

			} else if (this._cryptoType == null) {
				desc += "[Type = null], ";
			}


			if (this._direction == true) {
				desc += "[Direction = ENCRYPT], ";
			} else {
				desc += "[Direction = DECRYPT], ";
			}


			if (this._blockSize == null) {
				desc += "[Block Size = null]";
			} else {
				desc += "[Block Size = " + String.valueOf(this._blockSize.blockSize()) + "]";
			}


			return desc;
		}
	}


	/**
	 * Method ji_crypto_init.
	 * @param ctx ji_crypto_ctx
	 * @param key byte[]
	 * @param type ji_crypto_e
	 * @param direction boolean
	 * @return Exception
	 */
	public static Exception ji_crypto_init(ji_crypto_ctx ctx, byte[] key, ji_crypto_e type, boolean direction) {
		// Argument errors come back as the return value and are never thrown, so callers must test
		// the result for null.
		if (ctx == null) {
			return new IllegalArgumentException();
		}

		if (type == null) {
			return new IllegalArgumentException();
		}


		if (type == ji_crypto_e.JI_CRYPTO_AES) {
			// Only the cipher branches need a key; the digest branches ignore it, so null is
			// accepted there.
			if (key == null) {
				return new IllegalArgumentException();
			}


			// If the engine rejects the key, its exception is returned and engine, type, direction
			// and block size are not updated. They are set only after init succeeds.
			try {
				AESFastEngine engine = new AESFastEngine();
				engine.init(direction, key);
				ctx._crypto = engine;
			} catch (Exception e) {
				return e;
			}


			ctx._cryptoType	= ji_crypto_e.JI_CRYPTO_AES;
			ctx._direction	= direction;
			ctx._blockSize	= ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK;

		} else if (type == ji_crypto_e.JI_CRYPTO_DES) {
			if (key == null) {
				return new IllegalArgumentException();
			}


			// Same order as AES: a rejected key leaves an existing context exactly as it was,
			// including any earlier engine.
			try {
				DESEngine engine = new DESEngine();
				engine.init(direction, key);
				ctx._crypto = engine;
			} catch (Exception e) {
				return e;
			}


			ctx._cryptoType	= ji_crypto_e.JI_CRYPTO_DES;
			ctx._direction	= direction;
			ctx._blockSize	= ji_crypto_blocksize_e.JI_CRYPTO_DES_BLOCK;

		} else if (type == ji_crypto_e.JI_CRYPTO_MD5) {
			// Replacing _crypto with a fresh digest drops any state hashed under an earlier MD5 or
			// SHA1 context.
			try {
				ctx._crypto = new MD5Digest();
			} catch (Exception e) {
				return e;
			}


			ctx._cryptoType	= ji_crypto_e.JI_CRYPTO_MD5;
			ctx._blockSize	= ji_crypto_blocksize_e.JI_CRYPTO_MD5_BLOCK;

		} else if (type == ji_crypto_e.JI_CRYPTO_SHA1) {
			try {
				ctx._crypto = new SHA1Digest();
			} catch (Exception e) {
				return e;
			}


			ctx._cryptoType	= ji_crypto_e.JI_CRYPTO_SHA1;
			ctx._blockSize	= ji_crypto_blocksize_e.JI_CRYPTO_SHA1_BLOCK;

		} else {
			// Reached only by a ji_crypto_e instance other than the four constants.
			return new UnsupportedOperationException();
		}


		return null;
	}


	/**
	 * Method ji_crypto_destroy.
	 * @param ctx ji_crypto_ctx
	 * @return Exception
	 */
	public static Exception ji_crypto_destroy(ji_crypto_ctx ctx) {
		// A null context is the only rejected input; destroying an already cleared context
		// succeeds.
		if (ctx == null) {
			return new IllegalArgumentException();
		}


		// With no type, encrypt, decrypt and the hash calls refuse the context as uninitialised.
		ctx._crypto		= null;
		ctx._cryptoType	= null;
		ctx._direction	= false;
		ctx._blockSize	= null;

		return null;
	}


	/**
	 * Method ji_crypto_encrypt.
	 * @param ctx ji_crypto_ctx
	 * @param input byte[]
	 * @param inputOffset int
	 * @param output byte[]
	 * @param outputOffset int
	 * @return Exception
	 */
	public static Exception ji_crypto_encrypt(ji_crypto_ctx ctx, byte[] input, int inputOffset, byte[] output, int outputOffset) {
		if (ctx == null) {
			return new IllegalArgumentException();
		}

		if (input == null) {
			return new IllegalArgumentException();
		}

		if (output == null) {
			return new IllegalArgumentException();
		}


		// Each call handles one block at the given offsets. Running it on AES input of 32 bytes
		// takes two calls, at offsets 0 and 16, since the AES block size here is 16.
		if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_AES) {
			// An engine initialised for decryption is refused, so one context cannot do both jobs;
			// init again with the other direction.
			if (ctx._direction == false) {
				return new UnsupportedOperationException();
			}


			try {
				((AESFastEngine)ctx._crypto).processBlock(input, inputOffset, output, outputOffset);
			} catch (Exception e) {
				return e;
			}

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_DES) {
			if (ctx._direction == false) {
				return new UnsupportedOperationException();
			}


			try {
				((DESEngine)ctx._crypto).processBlock(input, inputOffset, output, outputOffset);
			} catch (Exception e) {
				return e;
			}

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_MD5) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_SHA1) {
			return new UnsupportedOperationException();

		} else {
			// A destroyed or never-initialised context has a null type and ends here.
			return new UnsupportedOperationException();
		}


		return null;
	}


	/**
	 * Method ji_crypto_decrypt.
	 * @param ctx ji_crypto_ctx
	 * @param input byte[]
	 * @param inputOffset int
	 * @param output byte[]
	 * @param outputOffset int
	 * @return Exception
	 */
	public static Exception ji_crypto_decrypt(ji_crypto_ctx ctx, byte[] input, int inputOffset, byte[] output, int outputOffset) {
		if (ctx == null) {
			return new IllegalArgumentException();
		}

		if (input == null) {
			return new IllegalArgumentException();
		}

		if (output == null) {
			return new IllegalArgumentException();
		}


		if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_AES) {
			// Mirrors encrypt: only a context initialised with direction false may decrypt, and a
			// DES call would use 8-byte blocks.
			if (ctx._direction == true) {
				return new UnsupportedOperationException();
			}


			try {
				((AESFastEngine)ctx._crypto).processBlock(input, inputOffset, output, outputOffset);
			} catch (Exception e) {
				return e;
			}

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_DES) {
			if (ctx._direction == true) {
				return new UnsupportedOperationException();
			}


			try {
				((DESEngine)ctx._crypto).processBlock(input, inputOffset, output, outputOffset);
			} catch (Exception e) {
				return e;
			}

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_MD5) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_SHA1) {
			return new UnsupportedOperationException();

		} else {
			// As with encrypt, a cleared context with a null type falls through to this refusal.
			return new UnsupportedOperationException();
		}


		return null;
	}


	/**
	 * Method ji_crypto_updatehash.
	 * @param ctx ji_crypto_ctx
	 * @param input byte[]
	 * @param inputOffset int
	 * @return Exception
	 */
	public static Exception ji_crypto_updatehash(ji_crypto_ctx ctx, byte[] input, int inputOffset) {
		if (ctx == null) {
			return new IllegalArgumentException();
		}

		if (input == null) {
			return new IllegalArgumentException();
		}


		// The cipher types are refused before any cast, so _crypto is cast to Digest only when it
		// holds one of the two digest objects.
		if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_AES) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_DES) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_MD5) {
			((Digest)ctx._crypto).update(input, inputOffset);

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_SHA1) {
			((Digest)ctx._crypto).update(input, inputOffset);

		} else {
			return new UnsupportedOperationException();
		}


		return null;
	}


	/**
	 * Method ji_crypto_finalizehash.
	 * @param ctx ji_crypto_ctx
	 * @param output byte[]
	 * @param outputOffset int
	 * @return Exception
	 */
	public static Exception ji_crypto_finalizehash(ji_crypto_ctx ctx, byte[] output, int outputOffset) {
		// Unlike the other entry points, output is not checked here; it goes straight to doFinal,
		// which writes the result starting at outputOffset.
		if (ctx == null) {
			return new IllegalArgumentException();
		}


		if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_AES) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_DES) {
			return new UnsupportedOperationException();

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_MD5) {
			((Digest)ctx._crypto).doFinal(output, outputOffset);

		} else if (ctx._cryptoType == ji_crypto_e.JI_CRYPTO_SHA1) {
			((Digest)ctx._crypto).doFinal(output, outputOffset);

		} else {
			return new UnsupportedOperationException();
		}


		return null;
	}
}
