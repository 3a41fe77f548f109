package com.mitavan.net;

import java.io.IOException;

/* JI_FlowEncryptor_IF interface.
 *
 * Flows that do encryption and report their
 * encryption type and key exchange.
 *
 */

public interface JI_FlowEncryptor_IF 
{
    /**
     * Values are the KeyExchange constants, and noWeaker() in JI_FlowEncryptor_static compares
     * them by ordinal.
     */
    public JI_FlowEncryptor_static.KeyExchange getMinKX(); // minimum key exchange

    public int getKeyBits();	// Key length

    /* initializeKeys(Encryption, boolean, byte[])
     *
     *
     *  - forOutput true for output, otherwise input. 
     */
    public void initializeKeys(JI_FlowEncryptor_static.Encryption algorithm, 
                          boolean forOutput,
                          byte[] keyValue)
        throws IOException;
};
