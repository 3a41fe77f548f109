package com.mitavan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class JI_FlowBlockTest {

	/** Head, codec and in-memory transport, joined the way theClient joins its stack. */
	static JI_FlowHead stack(JI_Flow codec, JI_FlowBytes bytes) throws IOException {
		JI_FlowHead head = new JI_FlowHead();
		codec.insertBelow(head);
		bytes.insertBelow(head);
		bytes.open();
		return head;
	}


	/** Writes data through codec and returns what reached the wire. */
	static byte[] send(JI_Flow codec, byte[] data) throws IOException {
		JI_FlowBytes bytes = new JI_FlowBytes(new byte[0]);
		stack(codec, bytes).write(data);
		return bytes.getOutput();
	}


	/** Reads the wire bytes back through codec. */
	public static byte[] receive(JI_Flow codec, byte[] wire) throws IOException {
		byte[] buf = new byte[wire.length + 64];
		int n = stack(codec, new JI_FlowBytes(wire)).read(buf);
		return Arrays.copyOf(buf, n);
	}


	/**
	 * 2000 bytes: a plain first block, a reserved lead byte at 16 (sent as a 15-byte block), then
	 * enough to fill more than one write buffer and end in a 1-byte partial block.
	 */
	static byte[] sample() {
		byte[] data = new byte[2000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 200);
		data[16] = (byte) 0xEF;
		return data;
	}


	@Test
	public void blockFramingRoundTrips() throws IOException {
		byte[] data = sample();
		byte[] wire = send(new JI_FlowBlock(), data);

		assertEquals(126 * JI_FlowBlock.L, wire.length);
		assertEquals((byte) 0xF0, wire[16]);
		assertEquals((byte) 0xFE, wire[wire.length - 16]);
		assertArrayEquals(data, receive(new JI_FlowBlock(), wire));
	}


	@Test
	public void aesCbcRoundTripsWithSwappedKeys() throws IOException {
		byte[] k1 = new byte[16], k2 = new byte[16];
		Arrays.fill(k1, (byte) 1);
		Arrays.fill(k2, (byte) 2);
		byte[] data = sample();
		byte[] wire = send(new JI_FlowAES_CBC(k1, k2), data);

		assertEquals(126 * JI_FlowBlock.L, wire.length);
		assertFalse(Arrays.equals(send(new JI_FlowBlock(), data), wire));
		assertArrayEquals(data, receive(new JI_FlowAES_CBC(k2, k1), wire));
	}


	@Test
	public void initializeKeysGivesEndsThatReadEachOther() throws IOException {
		byte[] secret = "a shared secret of some length".getBytes("US-ASCII");
		byte[] data = sample();

		JI_FlowAES_CBC initiator = new JI_FlowAES_CBC();
		JI_FlowAES_CBC responder = new JI_FlowAES_CBC();
		initiator.initializeKeys(JI_FlowEncryptor_static.Encryption.AES_CBC, true, secret);
		responder.initializeKeys(JI_FlowEncryptor_static.Encryption.AES_CBC, false, secret);
		assertArrayEquals(data, receive(responder, send(initiator, data)));

		initiator = new JI_FlowAES_CBC();
		responder = new JI_FlowAES_CBC();
		initiator.initializeKeys(JI_FlowEncryptor_static.Encryption.AES_CBC, true, secret);
		responder.initializeKeys(JI_FlowEncryptor_static.Encryption.AES_CBC, false, secret);
		assertArrayEquals(data, receive(initiator, send(responder, data)));
	}
}
