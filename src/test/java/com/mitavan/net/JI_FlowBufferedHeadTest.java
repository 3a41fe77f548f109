/*
 * Exercises JI_FlowBufferedHead over an in-memory JI_FlowBytes or a loopback TCP flow. The cases
 * cover a large write after buffered bytes, data that arrives as the deadman ends, fillRead across
 * slow pieces, how many bytes each read copies, and the info dump.
 */
package com.mitavan.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class JI_FlowBufferedHeadTest {

	static JI_FlowBufferedHead headOver(JI_FlowPhysical physical) throws IOException {
		JI_FlowBufferedHead head = new JI_FlowBufferedHead();
		// The physical flow is linked under the head before it is opened.
		physical.insertBelow(head);
		physical.open();
		return head;
	}


	@Test
	public void writeLargerThanTheBufferAfterBufferedBytesSendsEverything() throws IOException {
		JI_FlowBytes bytes = new JI_FlowBytes(new byte[0]);
		JI_FlowBufferedHead head = headOver(bytes);
		byte[] data = new byte[5010];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;

		head.write(data, 0, 10);
		// The third argument is an end index: 5010 sends bytes 10 through 5009 after the 10
		// already buffered, and the output must match all 5010.
		head.write(data, 10, data.length);
		head.flush();

		assertArrayEquals(data, bytes.getOutput());
	}


	@Test
	public void dataThatArrivesAsTheDeadmanRunsOutIsReturned() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread sender = JI_FlowBlockTest.sendInChunks(peer, 700, "late".getBytes());
			JI_FlowTCP tcp = new JI_FlowTCP("127.0.0.1", peer.getLocalPort(), false, 0, 0);
			JI_FlowBufferedHead head = headOver(tcp);
			try {
				byte[] buf = new byte[16];
				// The sender waits 700 ms before its only chunk, so the data lands inside the
				// 1-second deadman and must be returned rather than lost to the timeout.
				int n = head.read(buf, 0, buf.length, 1);
				assertEquals("late", new String(buf, 0, n));
			} finally {
				// Closing the transport ends the sender's final read, so the join returns.
				tcp.close();
				sender.join(5000);
			}
		}
	}


	// Eight 1-byte pieces 300 ms apart arrive in 2.4 s, well inside a 5 s deadman.
	@Test
	public void fillReadWaitsOutTheWholeDeadman() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			byte[][] pieces = new byte[8][];
			for (int i = 0; i < pieces.length; i++)
				pieces[i] = new byte[] { (byte) (i + 1) };
			Thread t = JI_FlowBlockTest.sendInChunks(peer, 300, pieces);
			JI_FlowTCP tcp = new JI_FlowTCP("127.0.0.1", peer.getLocalPort(), false, 0, 0);
			JI_FlowBufferedHead head = headOver(tcp);
			try {
				tcp.setDeadman(5);
				byte[] buf = new byte[8];
				// The eight bytes take 2.4 s to arrive. fillRead must keep reading until all 8 are
				// in, bounded by the 5-second deadman set on tcp, while its own last argument is
				// 0.
				assertEquals(8, head.fillRead(buf, 0, 8, 0));
				assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, buf);
			} finally {
				tcp.close();
				t.join(5000);
			}
		}
	}


	@Test
	public void readsCopyNoMoreThanAskedFor() throws IOException {
		byte[] input = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		byte[] buf = new byte[10];
		Arrays.fill(buf, (byte) -1);

		// fillRead takes a count; the rest stays buffered for the next read.
		JI_FlowBufferedHead head = headOver(new JI_FlowBytes(input));
		assertEquals(4, head.fillRead(buf, 0, 4, 0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, -1, -1, -1, -1, -1, -1 }, buf);
		assertEquals(6, head.read(buf));
		assertEquals(5, buf[0]);

		// read takes an end position, also when its first refill brings more.
		Arrays.fill(buf, (byte) -1);
		head = headOver(new JI_FlowBytes(input));
		// All ten bytes come in one refill; read copies only up to end 3 and leaves the other
		// seven for the next call.
		assertEquals(3, head.read(buf, 0, 3, 1));
		assertArrayEquals(new byte[] { 1, 2, 3, -1, -1, -1, -1, -1, -1, -1 }, buf);
		assertEquals(7, head.read(buf));
		assertEquals(4, buf[0]);
	}


	@Test
	public void infoDumpsTheWindowAroundNextInGroupsOfFour() throws IOException {
		byte[] input = new byte[100];
		for (int i = 0; i < input.length; i++)
			input[i] = (byte) (i + 1);
		JI_FlowBufferedHead head = headOver(new JI_FlowBytes(input));
		// In info's second line, '<' marks where the input starts after the unget area, '^' marks
		// next and ']' closes the 32-byte window.
		head.read(new byte[10]);

		// next is 42 (32 unget bytes, then 10 read), so the window is bytes 26 through 57.
		assertEquals("00000000 0000<0102 03040506 0708090a ^0b0c0d0e 0f101112 13141516 1718191a ]",
				head.info("").split("\n")[1]);
	}
}
