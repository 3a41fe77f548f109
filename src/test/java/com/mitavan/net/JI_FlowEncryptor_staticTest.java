/*
 * Checks noWeaker against AES-CBC's minimum key exchange, passing the first argument both as a
 * KeyExchange and as its ord() integer; the two forms must rank alike.
 */
package com.mitavan.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JI_FlowEncryptor_staticTest {

	// negotiateCrypto refuses an encryptor whose minimum (AES-CBC: DH) the chosen exchange misses.
	@Test
	public void noKeyIsWeakerThanEveryKeyExchange() {
		JI_FlowEncryptor_static.KeyExchange min = new JI_FlowAES_CBC().getMinKX();

		assertFalse(JI_FlowEncryptor_static.noWeaker(JI_FlowEncryptor_static.KeyExchange.NO_KEY, min));
		assertFalse(JI_FlowEncryptor_static.noWeaker(JI_FlowEncryptor_static.KeyExchange.NO_KEY.ord(), min));
		assertTrue(JI_FlowEncryptor_static.noWeaker(JI_FlowEncryptor_static.KeyExchange.DH.ord(), min));
		assertTrue(JI_FlowEncryptor_static.noWeaker(JI_FlowEncryptor_static.KeyExchange.DH_SITE_SECRET, min));
		// DH falls short of DH_SITE_SECRET, so the ranking also separates the DH kinds.
		assertFalse(JI_FlowEncryptor_static.noWeaker(JI_FlowEncryptor_static.KeyExchange.DH,
				JI_FlowEncryptor_static.KeyExchange.DH_SITE_SECRET));
	}
}
