/*
 * Defines encryption and key-exchange mechanisms as shared instances whose ordinals are single
 * bits, so sets of them can be ORed into a mask. best reduces a mask to one choice, and noWeaker
 * compares strength, where a lower bit is stronger. canon turns a number back into its shared
 * instance and rejects anything else, masks included. KeyInfo holds a crypto context plus an IV
 * made by encrypting a given or zero block under the same key, and resetKeyInfo can be called
 * again to replace both.
 */
package com.mitavan.net;

import com.mitavan.crypto.JI_Crypto;

import java.io.IOException;

/* JI_FlowEncryptor_static class
 *
 * Static members of JI_FlowEncryptor and its subclasses
 */

public class JI_FlowEncryptor_static {
    public static final class Encryption
    {
        private String encryptionName;
        private int encryptionNumber;
        
        protected Encryption(String name, int number)
        {
            encryptionName = name;
            encryptionNumber = number;
        }
        
        public String name()
        {
            return this.encryptionName;
        }
        
        public int ord()
        {
            return this.encryptionNumber;
        }
        
        /**
         * Each ord is one bit: AES_CBC_MD5 is 0x400000, AES_CBC 0x1000000 and CLEARTEXT
         * 0x40000000, so KNOWN_ENCRYPTIONS is their OR, 0x41400000.
         */
        public static final Encryption AES_CBC_MD5 = new Encryption("AES_CBC_MD5", 0x10<<18);
        public static final Encryption AES_CBC = new Encryption("AES_CBC", 0x10<<20);
        public static final Encryption CLEARTEXT = new Encryption("CLEARTEXT", 0x10<<26);
                                                                                   
        public static final Encryption KNOWN_ENCRYPTIONS = new Encryption("KNOWN_ENCRYPTIONS", 
                AES_CBC_MD5.ord()|AES_CBC.ord()|CLEARTEXT.ord());
    
        public static final Encryption NULL_ENCRYPTION = new Encryption("NULL_ENCRYPTION", 0);
        
        /**
         * Accepts only 0 and the three single bits. A mask such as KNOWN_ENCRYPTIONS.ord() throws
         * EBADENCVAL with no flow attached.
         */
        public static Encryption canon(int number) throws IOException
        {
            switch(number)
            {
                case 0:
                    return NULL_ENCRYPTION;
                case 0x10<<18:
                    return AES_CBC_MD5;
                case 0x10<<20:
                    return AES_CBC;
                case 0x10<<26:
                    return CLEARTEXT;
                default:
                    throw new JI_FlowException(JI_FlowException.EBADENCVAL, 
                                               null, 
                                               "Encryption.canon");
            }
        }
    }
    
    public static final class KeyExchange
    {
        private String keyExchangeName;
        private int keyExchangeNumber;
        
        protected KeyExchange(String name, int number)
        {
            keyExchangeName = name;
            keyExchangeNumber = number;
        }
        
        public String name()
        {
            return this.keyExchangeName;
        }
        
        public int ord()
        {
            return this.keyExchangeNumber;
        }
        
        /**
         * A key-exchange bit may equal an encryption bit, since the two kinds are separate types:
         * SITE_SECRET and AES_CBC_MD5 are both 0x400000. NO_KEY is bit 31, which makes
         * KNOWN_KEYEXCHANGES negative.
         */
        public static final KeyExchange DH_SITE_SECRET = new KeyExchange("DH_SITE_SECRET", 0x10<<16);
        public static final KeyExchange SITE_SECRET = new KeyExchange("SITE_SECRET", 0x10<<18);
        public static final KeyExchange DH = new KeyExchange("DH", 0x10<<20);
        public static final KeyExchange NO_KEY = new KeyExchange("NO_KEY", Integer.MIN_VALUE);
        
        public static final KeyExchange KNOWN_KEYEXCHANGES = new KeyExchange("KNOWN_KEYEXCHANGES",
                DH_SITE_SECRET.ord()|SITE_SECRET.ord()|DH.ord()|NO_KEY.ord());
        
        public static final KeyExchange NULL_KEYEXCHANGE = new KeyExchange("NULL_KEYEXCHANGE", 0);
        
        /**
         * Unlike Encryption.canon, this does not accept 0, so NULL_KEYEXCHANGE is never returned.
         * Unknown values and masks throw EBADKEXVAL.
         */
        public static KeyExchange canon(int number) throws IOException
        {
            switch(number)
            {
                case Integer.MIN_VALUE:
                    return NO_KEY;
                case 0x10<<16:
                    return DH_SITE_SECRET;
                case 0x10<<18:
                    return SITE_SECRET;
                case 0x10<<20:
                    return DH;
                default:
                    throw new JI_FlowException(JI_FlowException.EBADKEXVAL, 
                                               null, 
                                               "Encryption.canon");
            }
        }
    }
    
    public static Encryption outEncryptions = null;
    public static Encryption inEncryptions = null;
    public static KeyExchange outKeyExchanges = null;
    public static KeyExchange inKeyExchanges = null;

    /* lowest set bit of the ordinal
     */
    public static int best(Encryption q)
    {
        return LSb(q.ord());
    }

    public static int best(KeyExchange q)
    {
        return LSb(q.ord());
    }

    /**
     * q & -q keeps the lowest set bit, which is the strongest mechanism in a mask. For 0x41400000
     * it gives 0x400000 (AES_CBC_MD5), 0 gives 0, and Integer.MIN_VALUE gives itself.
     */
    public static int LSb(int q)
    {
        return q & -q;
    }
    
    /**
     * Compares the ordinals as unsigned ints: the lower bit is the stronger mechanism, so NO_KEY
     * (bit 31) is weaker than every other key exchange.
     */
    static boolean noWeaker(KeyExchange a, KeyExchange b)
    {
        return Integer.compareUnsigned(a.ord(), b.ord()) <= 0;
    }
    
    /**
     * Lets a raw mask or bit, such as a best() result, be compared against a constant in the same
     * unsigned order.
     */
    static boolean noWeaker(int a, KeyExchange b)
    {
        return Integer.compareUnsigned(a, b.ord()) <= 0;
    }
    
    /**
     * A signed compare is enough here because every Encryption ord is non-negative.
     */
    static boolean noWeaker(Encryption a, Encryption b)
    {
        return a.ord() <= b.ord();
    }
    
    /* KeyInfo
     *
     * Cryptographic private data. 
     *
     */
    public static class KeyInfo
    {
        public JI_Crypto.ji_crypto_ctx ctx;		// null if initialization failed
        public boolean ctxValid= false;	// set when creating ctx is successful
        /**
         * Null until resetKeyInfo runs, then an array of the cipher's block size. If a step before
         * the encryption failed, it stays all zeros even though ctx is dropped.
         */
        public byte[] IV;
        
        /* KeyInfo()
         *
         * The constructor equivalent to resetKeyInfo()
         *
         */
        public KeyInfo(JI_Crypto.ji_crypto_e crypto_name,
                       JI_Crypto.ji_crypto_blocksize_e blocksize,
                       boolean encrypt, 
                       byte[] key, byte[] iv) 
        {
            ctx=null;
            IV= null;
            resetKeyInfo(crypto_name, blocksize, encrypt, key, iv);
        }
        
        
        /* KeyInfo()
         *
         * Default constructor.
         *
         */
        public KeyInfo()
        {
            ctx= null;
            IV= null;
        }
        
        
        /* resetKeyInfo(ji_crypto_e, ji_crypto_blocksize_e, boolean, byte[], byte[])
         *
         * Change key and IV values.
         */
        public void resetKeyInfo(JI_Crypto.ji_crypto_e crypto_name,
                                 JI_Crypto.ji_crypto_blocksize_e blocksize,
                                 boolean encrypt, 
                                 byte[] key, byte[] iv) 
        {
            // failure holds the first failure. Each later crypto step runs only while it is null, and
            // any failure ends with ctx null and ctxValid false.
            int block_on_the_wire= blocksize.blockSize();
            
            // Each call builds a fresh context, so a reset replaces the earlier key state.
            ctx= new JI_Crypto.ji_crypto_ctx();
            
            Exception failure;
            failure= JI_Crypto.ji_crypto_init(ctx, key, crypto_name, encrypt);
            // ctxValid is set before the outcome is known, and the check at the end sets it back
            // to false if any step failed.
            ctxValid= true;
            
            /*  Initialize the IV.
             *
             *  The IV is the given IV (or zeros) encrypted with
             *  a separate context that is destroyed afterwards.
             */
            
            JI_Crypto.ji_crypto_ctx ivcx = new JI_Crypto.ji_crypto_ctx();
            byte[] K0= new byte[block_on_the_wire];
            
            // The IV context uses the same key but always passes true for encrypt.
            if (failure==null)
                failure= JI_Crypto.ji_crypto_init(ivcx, key, crypto_name, true);
            
            // A null IV, or one of any other length, is ignored: with a 16-byte block, an 8-byte
            // iv still gives a zero block.
            if (iv != null && (iv.length==block_on_the_wire))
                System.arraycopy(iv, 0, K0, 0, block_on_the_wire);
            else 
            {   
                // no IV of the block size given: use zeros
                for (int i=0; i<block_on_the_wire; ++i)
                    K0[i]= 0;
            }
            
            
            IV= new byte[block_on_the_wire];
            
            if (failure==null) 
                failure= JI_Crypto.ji_crypto_encrypt(ivcx, K0, 0, IV, 0);
            K0=null; 
            // The IV context is destroyed whether or not the steps succeeded, so only ctx outlives
            // this method.
            JI_Crypto.ji_crypto_destroy(ivcx);
            
            if (failure!=null)
            {
                ctx= null;
                ctxValid= false;
            }
        }
    }
    
}
