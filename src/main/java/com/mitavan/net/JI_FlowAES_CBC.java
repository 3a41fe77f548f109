package com.mitavan.net;

import com.mitavan.crypto.JI_Crypto;

import java.io.IOException;

public
class
JI_FlowAES_CBC
extends
JI_FlowBlock
implements
JI_FlowEncryptor_IF
{
    /**
     * the number of bytes in a block.
     */
    static final int AES_BSIZE =
          JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK.blockSize();

    /**
     * Decryption
     */
    JI_FlowEncryptor_static.KeyInfo _decryptKey;
    /**
     * Encryption
     */
    JI_FlowEncryptor_static.KeyInfo _encryptKey;

    /**
     * Constructor for the JI_FlowAES_CBC object
     * @param readKey Key to use for decrypting read data
     * @param writeKey Key to use for encrypting write data
     * @param readIv The IV to use for decrypting read data
     * @param writeIv The IV to use for encrypting write data
     */
    public
    JI_FlowAES_CBC(
        byte[]      readKey,
        byte[]      writeKey,
        byte[]      readIv,
        byte[]      writeIv
        )
    {
        _characteristics |= Characteristics.ENCRYPTOR;
        _decryptKey = new JI_FlowEncryptor_static.KeyInfo();
        _encryptKey = new JI_FlowEncryptor_static.KeyInfo();
        resetKeys(readKey, writeKey, readIv, writeIv);
    }

    /**
     * Constructor for the JI_FlowAES_CBC object.
     * @param readKey Key to use for decrypting read data
     * @param writeKey Key to use for encrypting write data
     */
    public
    JI_FlowAES_CBC(
        byte[]      readKey,
        byte[]      writeKey
        )
    {
        _characteristics |= Characteristics.ENCRYPTOR;
        _decryptKey = new JI_FlowEncryptor_static.KeyInfo();
        _encryptKey = new JI_FlowEncryptor_static.KeyInfo();
        resetKeys(readKey, writeKey);
    }

    /**
     * Constructor for the JI_FlowAES_CBC object.
     */
    public
    JI_FlowAES_CBC()
    {
        _characteristics |= Characteristics.ENCRYPTOR;
        _decryptKey = new JI_FlowEncryptor_static.KeyInfo();
        _encryptKey = new JI_FlowEncryptor_static.KeyInfo();
    }

    /**
     * Resets the read and write encryption keys and IVs.  Also resets the
     * contexts used for encrypting and decrypting.
     * @param readKey
     * @param writeKey
     * @param readIv
     * @param writeIv
     */
    public
    void
    resetKeys(
        byte[]      readKey,
        byte[]      writeKey,
        byte[]      readIv,
        byte[]      writeIv
        )
    {
        // Initialize decryption state
        _decryptKey.resetKeyInfo(JI_Crypto.ji_crypto_e.JI_CRYPTO_AES,
                                 JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK,
                                 false, // true == encrypt
                                 readKey, readIv);

        // Initialize encryption state
        _encryptKey.resetKeyInfo(JI_Crypto.ji_crypto_e.JI_CRYPTO_AES,
                                 JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK,
                                 true, // true == encrypt
                                 writeKey, writeIv);
    }

    /**
     * Resets the read and write encryption keys.  Also resets the contexts
     * used for encrypting and decrypting.
     * @param readKey
     * @param writeKey
     */
    public
    void
    resetKeys(
        byte[]      readKey,
        byte[]      writeKey
        )
    {
        // Initialize decryption state
        _decryptKey.resetKeyInfo(JI_Crypto.ji_crypto_e.JI_CRYPTO_AES,
                                 JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK,
                                 false, // true == encrypt
                                 readKey, null);

        // Initialize encryption state
        _encryptKey.resetKeyInfo(JI_Crypto.ji_crypto_e.JI_CRYPTO_AES,
                                 JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_AES_BLOCK,
                                 true, // true == encrypt
                                 writeKey, null);
    }

    @Override
    public
    String
    className()
    {
        return "CI_FlowAES_CBC_U";
    }


    public
    JI_FlowEncryptor_static.KeyExchange
    getMinKX()
    {
        return JI_FlowEncryptor_static.KeyExchange.DH;
    }

    public
    int
    getKeyBits()
    {
        return AES_BSIZE*8 + 8;
    }

    public
    void
    initializeKeys(
        JI_FlowEncryptor_static.Encryption algorithm,

        boolean          initiator,

        // Handshake secret to derive key material.
        byte[]           secret
        )
        throws
            IOException
    {
        JI_Crypto.ji_crypto_ctx hashState = new JI_Crypto.ji_crypto_ctx();
        final int hashSize = JI_Crypto.ji_crypto_blocksize_e.JI_CRYPTO_MD5_BLOCK.blockSize();

        //
        // Each key is MD5(label | secret).  The initiator swaps the read
        // and write labels so that both ends derive matching keys.
        //

        final int off = initiator ? 1 : 0;

        final byte[][] stir =
        {
        {  82, 101,  97, 100,  32,
           75, 101, 121        },                      // "Read Key"
        {  87, 114, 105, 116, 101,
           32,  75, 101, 121        },                 // "Write Key"
        {  82, 101,  97, 100,  32,
           65, 117, 116, 104,  32,
           75, 101, 121        },                      // "Read Auth Key"
        {  87, 114, 105, 116, 101,
           32,  65, 117, 116, 104,
           32,  75, 101, 121        }                   // "Write Auth Key"
        };

        byte keys [][] = new byte[4][hashSize];

        Exception          ex = null;

        if (secret.length*8 < getKeyBits())
        {
                throw new JI_FlowException(JI_FlowException.EPROTO, this, "initializeKeys");
        }

        for (int i = 0; i < 4; i++)
        {
            ex = JI_Crypto.ji_crypto_init(hashState, new byte [0],
                JI_Crypto.ji_crypto_e.JI_CRYPTO_MD5,
                false);

            if (ex == null)
                ex = JI_Crypto.ji_crypto_updatehash(hashState, stir[i^off], 0);
            if (ex == null)
                ex = JI_Crypto.ji_crypto_updatehash(hashState, secret, 0);
            if (ex == null)
                ex = JI_Crypto.ji_crypto_finalizehash(hashState, keys[i], 0);
            if (ex == null)
                ex = JI_Crypto.ji_crypto_destroy(hashState);

            if (ex != null)
            {
                    throw new JI_FlowException(JI_FlowException.ECRYPTO, this, "initializeKeys: "+ex.getCause());
            }
        }

        resetKeys(keys[0] /* Read */,
                  keys[1] /* Write */);
    }


    /**
     * Decrypts the blocks in buf[off, end) in place using CBC mode.
     * @param buf the data to decrypt
     * @param off start offset in buf
     * @param end end offset in buf
     * @return the number of bytes decrypted
     * @exception IOException if decryption fails
     */
    @Override
    protected
    int
    recvBlocks(
        byte[] buf,
        int off,
        int end)
        throws
            IOException
    {
        byte[]  tmp = new byte[AES_BSIZE];
        int i;
        byte cfb[] = _decryptKey.IV;
        int beg = off;
        int totlen = end-beg;

        while (beg < end)
        {
            Exception ex = JI_Crypto.ji_crypto_decrypt(_decryptKey.ctx, buf,
                        beg, tmp, 0);

            if (ex != null)
            {
                requestClose();
                throw new JI_FlowException(JI_FlowException.EPROTO, this, "AES recvBlocks: "+ex.getCause());
            }

            for (i = 0; i < AES_BSIZE; i++)
                tmp[i] ^= cfb[i];

            System.arraycopy(buf, beg, cfb, 0, AES_BSIZE);
            System.arraycopy(tmp, 0, buf, beg, AES_BSIZE);

            beg += AES_BSIZE;
        }

        return totlen;
    }

    /**
     * Encrypts the first len bytes of buf in place using CBC mode and
     * writes them downstream.
     * @param buf the data to encrypt
     * @param len the number of bytes to encrypt
     * @exception IOException if encryption or the write fails
     */
    @Override
    protected
    void
    sendBlocks(
        byte[] buf,
        int len
        ) throws IOException
    {
        byte[]  tmp = new byte[AES_BSIZE];
        int i;
        byte cfb[] = _encryptKey.IV;
        int beg = 0;
        int end = len;

        while (beg < end)
        {
            for (i = 0; i < AES_BSIZE; i++)
            {
                tmp[i] = buf[beg+i];
                tmp[i] ^= cfb[i];
            }

            Exception ex = JI_Crypto.ji_crypto_encrypt(_encryptKey.ctx, tmp, 0,
                        buf, beg);

            if (ex != null)
            {
                throw new JI_FlowException(JI_FlowException.EPROTO, this, "AES sendBlocks:"+ex.getCause());
            }

            System.arraycopy(buf, beg, cfb, 0, AES_BSIZE);

            beg += AES_BSIZE;
        }

        _downstream.write(buf, 0, len);
    }
}
