/*
 * Runs theClient and JI_Flow.connectToServer end to end against FlowServer, which is started once
 * on a loopback listener in a daemon thread. Protocol choices travel through the outgoing and
 * incoming system properties, which a test may set and clearProtocols removes afterwards. The
 * cases cover cleartext and DH with AES-CBC echoes, refused protocol strings, fallback when the
 * peer answers in HTTP, a CONNECT through a tinyproxy child process, proxies that refuse, and the
 * raw constructor's bytes decoded with JI_FlowBlockTest.receive.
 */
package com.mitavan.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitavan.net.JI_Flow;
import com.mitavan.net.JI_FlowAES_CBC;
import com.mitavan.net.JI_FlowBlock;
import com.mitavan.net.JI_FlowBlockTest;
import com.mitavan.net.JI_FlowBufferedHead;
import com.mitavan.net.JI_FlowEncryptor_static;
import com.mitavan.net.JI_FlowException;
import com.mitavan.net.JI_FlowTCP;
import com.mitavan.net.JI_FlowTCPProxy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FlowServer;

/** theClient and JI_Flow.connectToServer against the server stand-in, started in-process. */
public class NegotiatedConnectionTest {

	static final String HOST = "127.0.0.1";
	static int serverPort;


	@BeforeClass
	public static void startServer() throws IOException {
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		serverPort = listener.getLocalPort();
		Thread t = new Thread(() -> {
			try {
				FlowServer.serve(listener);
			} catch (IOException e) {
			}
		});
		// The thread is a daemon because serve loops on accept for the life of the listener and
		// would otherwise keep the JVM running; an IOException just ends the thread.
		t.setDaemon(true);
		t.start();
	}


	@After
	public void clearProtocols() {
		// System properties are JVM-wide, so without this one test's protocol choice would carry
		// into the next test.
		System.clearProperty("com.mitavan.outgoing_protocol");
		System.clearProperty("com.mitavan.incoming_protocol");
	}


	static JI_Flow stackOf(theClient c) throws Exception {
		// _client is private, so reflection is used to reach the flow stack for find; renaming
		// that field breaks these tests.
		Field f = theClient.class.getDeclaredField("_client");
		f.setAccessible(true);
		return (JI_Flow) f.get(c);
	}


	/** Writes through theClient and returns what the server echoed. */
	static String echo(theClient c, String message) {
		assertTrue(c.isValid());
		// write returns 0 on success; createBuffer(2048) comes before read, and the reply is taken
		// from getReadData up to the count that read returns.
		assertEquals(0, c.write(message.getBytes()));
		c.createBuffer(2048);
		int n = c.read(10);
		return new String(c.getReadData(), 0, n);
	}


	static Set<Thread> senderThreads() {
		Set<Thread> senders = new HashSet<>();
		// Sender threads are recognised only by their name, and comparing the sets taken before
		// and after isolates the one this client started.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Sender Thread") && t.isAlive())
				senders.add(t);
		return senders;
	}


	@Test
	public void cleartextEchoAndKeepAliveSenderStopsOnClose() throws Exception {
		Set<Thread> before = senderThreads();
		theClient c = new theClient(HOST, serverPort, 1, 2048);

		// The constructor's capacity sizes reads made before any createBuffer().
		assertEquals(0, c.write("Hey".getBytes()));
		assertEquals(3, c.read(10));
		assertEquals("Hi!", echo(c, "Hi!"));
		assertNull(stackOf(c).find(JI_Flow.Characteristics.ENCRYPTOR));

		Set<Thread> started = senderThreads();
		started.removeAll(before);
		// Exactly one new sender thread appears for the client, and close must stop it within the
		// 5-second join.
		assertEquals(1, started.size());

		c.close();
		Thread sender = started.iterator().next();
		sender.join(5000);
		assertFalse(sender.isAlive());
	}


	@Test
	public void dhAesCbcEcho() throws Exception {
		// With "1" on both sides the encryptor asserted below is negotiated; FlowServer reads the
		// incoming property afresh for each connection.
		System.setProperty("com.mitavan.outgoing_protocol", "1");
		System.setProperty("com.mitavan.incoming_protocol", "1");
		theClient c = new theClient(HOST, serverPort, 1, 2048);
		try {
			assertEquals("Hi!", echo(c, "Hi!"));
			JI_Flow encryptor = stackOf(c).find(JI_Flow.Characteristics.ENCRYPTOR);
			assertTrue(encryptor instanceof JI_FlowAES_CBC);
			assertEquals("DH:AES_CBC_MD5", encryptor.name());
		} finally {
			c.close();
		}
	}


	@Test
	public void unusableProtocolsAreRefused() throws IOException {
		System.setProperty("com.mitavan.outgoing_protocol", "bogus");
		JI_FlowTCP c = new JI_FlowTCP(HOST, serverPort, false, 0, 0);
		try {
			// "bogus" cannot be parsed, so connectToServer must throw a JI_FlowException with code
			// EBADENCOPT.
			JI_Flow.connectToServer(c);
			fail("invalid protocol accepted");
		} catch (JI_FlowException e) {
			assertEquals(JI_FlowException.EBADENCOPT, e.code);
		} finally {
			c.close();
		}

		// The server offers only cleartext, and the client excludes it.
		System.clearProperty("com.mitavan.outgoing_protocol");
		c = new JI_FlowTCP(HOST, serverPort, false, 0, 0);
		try {
			JI_Flow.connectToServer(c, JI_Flow.ConnectionFlags.USE_ENV_PROTOCOLS, 2048, 32, -1,
					JI_FlowEncryptor_static.Encryption.CLEARTEXT.ord(), 0);
			fail("no cipher in common, yet connected");
		} catch (JI_FlowException e) {
			// A failed negotiation must leave the transport closed.
			assertFalse(c.isOpen());
		}
	}


	@Test
	public void fallsBackToCleartextWithoutANegotiatingPeer() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket first = peer.accept()) {
					// The first connection gets an HTTP 501 reply instead of a negotiation; one
					// more connection is then accepted and closed at once.
					first.getOutputStream().write("HTTP/1.1 501 Not Implemented\r\n\r\n".getBytes());
					peer.accept().close();
				} catch (IOException e) {
				}
			});
			t.start();
			JI_FlowTCP c = new JI_FlowTCP(HOST, peer.getLocalPort(), false, 0, 0);
			JI_FlowBufferedHead head = JI_Flow.connectToServer(c);
			// connectToServer must still return a head, marked "Fallback", with no encryptor and
			// the transport left open.
			assertEquals("Fallback", head._connectionProperties);
			assertNull(head.find(JI_Flow.Characteristics.ENCRYPTOR));
			assertTrue(c.isOpen());
			t.join(5000);
			c.close();
		}
	}


	@Test
	public void negotiatesThroughTinyproxy() throws Exception {
		int proxyPort;
		// Opening and closing a ServerSocket on port 0 yields a free port number for tinyproxy to
		// use.
		try (ServerSocket s = new ServerSocket(0)) {
			proxyPort = s.getLocalPort();
		}
		File conf = File.createTempFile("tinyproxy", ".conf");
		conf.deleteOnExit();
		new File(conf.getPath() + ".log").deleteOnExit();
		// tinyproxy listens on loopback only, requires basic auth as flow with password secret,
		// and allows CONNECT only to serverPort.
		Files.write(conf.toPath(), ("Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 60\n"
				+ "Allow 127.0.0.1\nBasicAuth flow secret\nConnectPort " + serverPort + "\n").getBytes());
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(conf.getPath() + ".log")).start();
		try {
			// Probes up to 51 times, 100 ms apart, until the proxy accepts a connection; the last
			// failure is rethrown.
			for (int i = 0; ; i++) {
				try (Socket probe = new Socket(HOST, proxyPort)) {
					break;
				} catch (IOException e) {
					if (i == 50)
						throw e;
					Thread.sleep(100);
				}
			}
			// The credential string matches the BasicAuth line in the config: "Basic " plus the
			// base64 of flow:secret.
			String auth = "Basic " + Base64.getEncoder().encodeToString("flow:secret".getBytes());
			JI_FlowTCPProxy c = new JI_FlowTCPProxy(HOST, proxyPort, auth, null, HOST, serverPort);
			JI_FlowBufferedHead head = JI_Flow.connectToServer(c);
			try {
				// Through the proxy the properties come back empty rather than "Fallback", and
				// FlowServer echoes the message back through the tunnel.
				assertEquals("", head._connectionProperties);
				head.write("through the proxy");
				head.flush();
				byte[] buf = new byte[64];
				int n = head.read(buf);
				assertEquals("through the proxy", new String(buf, 0, n));
			} finally {
				head.close();
			}
		} finally {
			proxy.destroy();
		}
	}


	/** Opens a proxy flow through a peer that answers the CONNECT with statusLine; it must fail. */
	static void refusedByProxy(String statusLine) throws Exception {
		// A fake proxy reads the request up to its blank line, answers statusLine followed by a
		// blank line, then blocks until the client closes.
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = proxy.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write((statusLine + "\r\n\r\n").getBytes());
					in.read();
				} catch (IOException e) {
				}
			});
			t.start();
			// No credentials are given. open itself must throw IOException on the refusal, and the
			// finally closes the flow so the fake proxy's read returns.
			JI_FlowTCPProxy c = new JI_FlowTCPProxy(HOST, proxy.getLocalPort(), null, null, HOST, serverPort);
			try {
				c.open();
				fail(statusLine + ": accepted");
			} catch (IOException e) {
			} finally {
				c.close();
				t.join(5000);
			}
		}
	}


	// The status code follows the first space; a '2' elsewhere in the line is no success.
	@Test
	public void proxyRefusalsFailTheOpen() throws Exception {
		refusedByProxy("HTTP/1.1 403 Filtered by rule 250");
		refusedByProxy("HTTP/1.1 403 Filtered by rule 2");
	}


	/** theClient's raw constructor against a socket the test accepts itself. */
	static void rawClientSends(boolean encrypt, JI_Flow decoder) throws Exception {
		byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// System.err is captured only during construction, so the assertion can reject any
			// "Error" the constructor prints; the finally restores it first.
			System.setErr(new PrintStream(captured, true));
			theClient c;
			try {
				c = new theClient(HOST, peer.getLocalPort(), key, iv, encrypt);
			} finally {
				System.setErr(err);
			}
			assertFalse(captured.toString(), captured.toString().contains("Error"));

			// The client connected in its constructor, so accept takes it from the backlog. "Hi!"
			// must arrive as one L-byte block that the decoder turns back into the three bytes.
			try (Socket s = peer.accept()) {
				assertEquals(0, c.write("Hi!".getBytes()));
				byte[] wire = new byte[JI_FlowBlock.L];
				new DataInputStream(s.getInputStream()).readFully(wire);
				assertArrayEquals("Hi!".getBytes(), JI_FlowBlockTest.receive(decoder, wire));
			}
			c.close();
		}
	}


	@Test
	public void rawClientSendsThroughEitherCodec() throws Exception {
		rawClientSends(false, new JI_FlowBlock());
		// The decoder gets the iv string first and the key second, the reverse of the client's
		// order, matching the swapped pair in aesCbcRoundTripsWithSwappedKeys.
		rawClientSends(true, new JI_FlowAES_CBC("fedcba9876543210".getBytes(), "0123456789abcdef".getBytes()));
	}
}
