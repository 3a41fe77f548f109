package com.mitavan.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class testResolverTest {

	@Test
	public void resolverSelfTestHasNoFailures() {
		assertEquals(0, testResolver.test());
	}
}
