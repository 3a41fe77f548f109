// STAND-IN for the server that theClient talks to, which can't be had here. It runs the
// project's own server side of the negotiation, JI_Flow.negotiateCrypto(false, ...), with the
// sets read from the system property com.mitavan.incoming_protocol (default "0"), prints the
// encryptor negotiated, then prints each message it reads and echoes it back until the client
// closes. Run it against the built classes:
//
//     java -cp target/classes stubs/FlowServer.java PORT
//
package stubs;

import com.mitavan.net.JI_Flow;
import com.mitavan.net.JI_FlowBufferedHead;
import com.mitavan.net.JI_FlowTCP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class FlowServer {

    public static void main(String[] args) throws IOException {
	ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
						 InetAddress.getLoopbackAddress());
	System.out.println("Listening on " + listener.getLocalSocketAddress());
	serve(listener);
    }

    // Accepts connections until the listener is closed, each one served on a thread of its own.

    public static void serve(final ServerSocket listener) throws IOException {
	while (true) {
	    final JI_FlowTCP c = new JI_FlowTCP(null, listener.getLocalPort(), true, 0, 0) {
		protected void doOpen() throws IOException {
		    _socket = listener.accept();
		}
	    };
	    c.name("serverConnection");
	    c.open();
	    Thread t = new Thread(() -> echo(c));
	    t.setDaemon(true);
	    t.start();
	}
    }

    static void echo(JI_FlowTCP c) {
	JI_FlowBufferedHead head = new JI_FlowBufferedHead();
	try {
	    c.insertBelow(head);

	    int[] encryption = new int[1];
	    int[] key_exchange = new int[1];
	    JI_Flow.parse("com.mitavan.incoming_protocol", "0", encryption, key_exchange);
	    JI_Flow.negotiateCrypto(false, head, c, key_exchange[0], encryption[0]);

	    JI_Flow encryptor = head.find(JI_Flow.Characteristics.ENCRYPTOR);
	    System.out.println("Encryptor: " + (encryptor == null ? "none" : encryptor.name()));

	    byte[] buf = new byte[2048];
	    while (true) {
		int n = head.read(buf);
		System.out.println("Message: " + new String(buf, 0, n, "US-ASCII"));
		head.write(buf, 0, n);
		head.flush();
	    }
	} catch (IOException e) {
	    System.out.println("Connection ended: " + e.getMessage());
	} finally {
	    try {
		c.close();
	    } catch (IOException e) {
	    }
	}
    }
}
