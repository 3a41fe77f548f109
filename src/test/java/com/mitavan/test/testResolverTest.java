package com.mitavan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitavan.net.JI_FlowResolver;

import org.junit.Test;

public class testResolverTest {

	@Test
	public void resolverSelfTestHasNoFailures() {
		assertEquals(0, testResolver.test());
	}


	// An address without a family takes the one configured under either property name.
	@Test
	public void upperCasePropertyGivesTheDefaultFamily() throws Exception {
		System.clearProperty("com.mitavan.ip_versions");
		System.setProperty("com.mitavan.IP_VERSIONS", "v6");
		try {
			assertEquals(JI_FlowResolver.IPv6, JI_FlowResolver.parseAddress("frame").getFamily());
		} finally {
			System.clearProperty("com.mitavan.IP_VERSIONS");
		}
	}


	// With a family, a port can only follow it; the last group of a v6 literal is no port.
	@Test
	public void v6LiteralBeforeAFamilyKeepsItsLastGroup() throws Exception {
		JI_FlowResolver.JI_ParsedAddress parts = JI_FlowResolver.parseHostFamily("::1:v6");
		assertEquals("::1", parts.getAddress());
		assertNull(parts.getPort());
	}
}
