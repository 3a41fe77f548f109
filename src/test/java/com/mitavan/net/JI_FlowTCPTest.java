package com.mitavan.net;

import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class JI_FlowTCPTest {

	// After close and open, the new socket gets the deadman too, though it equals the last one.
	@Test(timeout = 10000)
	public void reopenedFlowTimesOutWithTheSameDeadman() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			JI_FlowTCP tcp = new JI_FlowTCP("127.0.0.1", peer.getLocalPort(), false, 0, 0);
			for (int i = 0; i < 2; i++) {
				tcp.open();
				try (Socket s = peer.accept()) {
					tcp.read(new byte[4], 0, 4, 1);
					fail("read with nothing arriving did not time out");
				} catch (SocketTimeoutException e) {
				} finally {
					tcp.close();
				}
			}
		}
	}
}
