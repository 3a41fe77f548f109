package com.mitavan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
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


	/**
	 * Accepts one connection on peer and sends each of chunks to it, pauseMs before each, then
	 * waits for the reader to close.
	 */
	static Thread sendInChunks(ServerSocket peer, long pauseMs, byte[]... chunks) {
		Thread t = new Thread(() -> {
			try (Socket s = peer.accept()) {
				OutputStream out = s.getOutputStream();
				for (byte[] chunk : chunks) {
					Thread.sleep(pauseMs);
					out.write(chunk);
					out.flush();
				}
				s.getInputStream().read();
			} catch (Exception e) {
			}
		});
		t.start();
		return t;
	}


	/** A block flow over TCP to peer, under a plain head. */
	static JI_FlowHead blockOverTcp(ServerSocket peer) throws IOException {
		JI_FlowHead head = new JI_FlowHead();
		new JI_FlowBlock().insertBelow(head);
		JI_FlowTCP tcp = new JI_FlowTCP("127.0.0.1", peer.getLocalPort(), false, 0, 0);
		tcp.insertBelow(head);
		tcp.open();
		return head;
	}


	// Eight 2-byte pieces 300 ms apart fill one block in 2.4 s, well inside a 5 s deadman.
	@Test
	public void blockArrivingInPiecesWithinTheDeadmanIsRead() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			byte[][] pieces = new byte[8][];
			for (int i = 0; i < pieces.length; i++)
				pieces[i] = new byte[] { (byte) (2 * i + 1), (byte) (2 * i + 2) };
			Thread t = sendInChunks(peer, 300, pieces);
			JI_FlowHead head = blockOverTcp(peer);
			try {
				byte[] buf = new byte[32];
				assertEquals(JI_FlowBlock.L, head.read(buf, 0, buf.length, 5));
				assertEquals(16, buf[15]);
			} finally {
				head.close();
				t.join(5000);
			}
		}
	}


	/**
	 * A partial block kept from one read survives a later read that times out at once, and bytes
	 * read before a timeout part way through are kept as well.
	 */
	@Test
	public void partialBlockIsKeptAcrossTimeouts() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			byte[] data = new byte[2 * JI_FlowBlock.L];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (i + 1);
			Thread t = sendInChunks(peer, 2000, Arrays.copyOf(data, 20), Arrays.copyOfRange(data, 20, 23),
					Arrays.copyOfRange(data, 23, 32));
			JI_FlowHead head = blockOverTcp(peer);
			try {
				byte[] buf = new byte[64];
				assertEquals(JI_FlowBlock.L, head.read(buf, 0, buf.length, 5));
				for (int deadman = 1; deadman <= 2; deadman++) {
					try {
						head.read(buf, 0, buf.length, deadman);
						fail("read with the block unfinished did not time out");
					} catch (SocketTimeoutException e) {
					}
				}
				assertEquals(JI_FlowBlock.L, head.read(buf, 0, buf.length, 5));
				assertArrayEquals(Arrays.copyOfRange(data, 16, 32), Arrays.copyOf(buf, JI_FlowBlock.L));
			} finally {
				head.close();
				t.join(5000);
			}
		}
	}


	@Test
	public void fillOOBMarksAndPadsABlockFromPeekedBytes() throws IOException {
		byte[] msg = new byte[JI_FlowBlock.L];
		Arrays.fill(msg, (byte) 0x55);
		byte[] peek = { 1, 2, 3 };

		new JI_FlowBlock().fillOOB(msg, peek, peek.length);

		assertArrayEquals(new byte[] { JI_FlowBlock.OOB, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, msg);
		assertArrayEquals(new byte[] { 1, 2, 3 }, peek);
	}
}
