package com.mitavan.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 *
 * Class defining the methods that manipulate and inspect some
 * flow objects.  This class represents the flow between the
 * operating system representation of a socket and and IJI_Flow
 * object.
 * The meaning of read, and write are confined to the interface.
 *
 */

public class JI_FlowTCP extends JI_FlowSocket {

    protected String _host;
    protected int _port;
    private int _timeout = -1;
    private SenderThread _keepaliveSenderThread;
    
    private static final  int JI_FlowTCPKeepAliveInitialSend = 25; // 25 seconds
    private static final  int JI_FlowTCPKeepAliveInterval  = 60; // 60 seconds between sends
    
    public JI_FlowTCP(String host,
    		int port,
    		boolean acceptor,
    		int characteristics,
    		int options) {
    	_host = host;
    	_port = port;
    }
    
    public String className() {
        return "JI_FlowTCP";
    }
    
    public String info() {
        return info ("");
    }
    
    public String info(String indent) {
        return indent;
    }
    
    /**
     * deadman is in seconds and SO_TIMEOUT is in milliseconds. 0 becomes 1 ms, MAX_VALUE becomes 0
     * (infinite), and e.g. 30 becomes 30000. _timeout caches the last value to skip repeated
     * socket calls; doClose forgets it, since a reopened flow has a new socket.
     */
    private void setTimeout(int deadman) throws IOException {
	if (deadman != _timeout) {
	    int	time;
	    if (deadman == 0) {
		time = 1;	// socket timeout of 0 is infinite (1 is close)
	    } else {
		if (deadman == Integer.MAX_VALUE) {
		    time = 0;
		} else {
		    // 2147483 * 1000 = 2147483000 still fits in an int; 2147484 would overflow.
		    if (deadman > 2147483) { // yes, severe hack to prevent integer overflow
			throw new JI_FlowException (JI_FlowException.ENOTSUP, this, "setTimeout");
		    }
		    time = 1000 * deadman;
		}
	    }
	    _socket.setSoTimeout(time);
	    _timeout = deadman;
	}
    }
    
    /**
     * Unlike the ranged read, end of stream is returned as -1 and the flow stays open.
     */
    public int read(byte[] buf) throws IOException {
	if (!isOpen()) {
	    throw new IOException();
	}
	// NOREAD is set by doClose and cleared by doOpen.
	if ((characteristics() & Characteristics.NOREAD) != 0) {
	    throw new IOException();	// otherwise we lock here
	}
	setTimeout(_deadman);
	InputStream istream = _socket.getInputStream();
	int n = istream.read(buf);

	return n;
    }
    
    /**
     * end is exclusive, so at most end - pos bytes are read. End of stream closes the flow and
     * throws code 6.
     */
    public int read(byte[] buf, int pos, int end, int deadman)
	    throws IOException {
	if (!isOpen()) {
	    throw new IOException();
	}
	if ((characteristics() & Characteristics.NOREAD) != 0) {
	    throw new IOException();	// otherwise we lock here
	}
	if (end <= pos) {
	    throw new JI_FlowException (JI_FlowException.ENOTSUP, this, "read");
	}
	setTimeout(deadman);
	InputStream istream = _socket.getInputStream();
	int n = istream.read(buf, pos, end - pos);
	if (n == -1) {
	    close();
	    throw new JI_FlowException (JI_FlowException.EFLOWCLOSED, this, "read");
	}

	return n;
    }
    
    public void write(byte buf[]) throws IOException {
	if (!isOpen()) {
	    throw new IOException();
	}
	OutputStream ostream = _socket.getOutputStream();
	ostream.write(buf);
    }
    
    public void write(byte buf[], int pos, int end) throws IOException {
	if (!isOpen()) {
	    throw new IOException();
	}
	// Unlike read, end == pos is allowed here and writes nothing.
	if (end < pos) {
	    throw new JI_FlowException (JI_FlowException.ENOTSUP, this, "write");
	}
	OutputStream ostream = _socket.getOutputStream();
	ostream.write(buf, pos, end - pos);
    }
    
    public JI_FlowPhysical awaitConnection() throws IOException {
	throw new IOException();
    }
    
    protected void doOpen() throws IOException {
        // parse given host string
	JI_FlowResolver.JI_ParsedAddress parts = JI_FlowResolver.parseHostFamily(_host);
	
	InetAddress[] ips = InetAddress.getAllByName(parts.getAddress());
	SocketException caughtEx = null;
	
	_socket = null;
	// try ipv4 flavor first
	if (parts.getFamily() == JI_FlowResolver.IPv4 || parts.getFamily() == JI_FlowResolver.IPv4v6) {
	    for (InetAddress ip : ips) {
		try {
		    if (ip.getAddress().length == 4) {
			_socket = new Socket(ip, _port);
			break;
		    }
		} catch (SocketException ex) {
		    caughtEx = ex;
		}
	    }
	}
	if (_socket == null && parts.getFamily() != JI_FlowResolver.IPv4) {
	    for (InetAddress ip : ips) {
		try {
		    if (ip.getAddress().length == 16) {
			_socket = new Socket(ip, _port);
			break;
		    }
		} catch (SocketException ex) {
		    caughtEx = ex;
		}
	    }
	}
	if (_socket == null && parts.getFamily() == JI_FlowResolver.IPv6v4) {
	    for (InetAddress ip : ips) {
		try {
		    if (ip.getAddress().length == 4) {
			_socket = new Socket(ip, _port);
			break;
		    }
		} catch (SocketException ex) {
		    caughtEx = ex;
		}
	    }
	}

	// The last SocketException is rethrown. If no address of a wanted length existed, code 6 is
	// thrown.
	if (_socket == null) {
	    if (caughtEx != null) {
		throw caughtEx;
	    }
	    throw new JI_FlowException (JI_FlowException.EFLOWCLOSED);
	}
        _characteristics &= ~Characteristics.NOREAD;	// reads are refused while it is set
        _characteristics &= ~Characteristics.NOWRITE; // set again on close
    }
    
    public void completeNegotiation() {
	// Keep-alive is started only when the negotiated session version is 2 or higher.
	if (sessionVersion >= 2) {
	    // we negotiated a version which supports keep alive
	    setupKeepAliveSender();
	}
    }
    
    protected void doClose() throws IOException {
	// terminate only sets a flag, so the sender may take up to one 2-second slot to stop.
	if (_keepaliveSenderThread != null) {
	    _keepaliveSenderThread.terminate();
	}
	_timeout = -1;
        super.doClose();
	
	 // may be less but appears to be fine otherwise when closed
        _characteristics |= (Characteristics.NOREAD | Characteristics.NOWRITE);
    }
    
    private class SenderThread extends Thread {
	
	private JI_FlowTCP callingObject;
	private volatile boolean shouldTerminate = false;
	
	/**
	 * The thread starts itself, so constructing it begins the keep-alive cycle.
	 */
	public SenderThread(Thread readThread, JI_FlowTCP callingObject) {
	    this.callingObject = callingObject;
	    setName(generateThreadName());
	    this.start();
	}
	
	private String generateThreadName() {
	    String thrName;
	    if(_socket != null) {
		InetAddress remoteInetAddress = _socket.getInetAddress();
		int remotePort = _socket.getPort();
		if(null != remoteInetAddress)
		    thrName = "Sender Thread - "
			+ remoteInetAddress.getHostAddress()
			+ ":"
			+ remotePort;
		    else
			thrName =  "Sender Thread";
	    } else
		thrName =  "Sender Thread";
	    return thrName;
	}
	
	public void run() {
	    try {
		mySleep(JI_FlowTCPKeepAliveInitialSend*1000);
		while (!shouldTerminate) {
		    // The volatile field is read once, so a concurrent close cannot null it between the
		    // check and the send.
		    Socket s = _socket;
		    if(s != null)
		    {
			// An urgent byte serves as the keep-alive. Any send failure ends the loop and requests
			// a close unless terminate was already called.
			s.sendUrgentData(0x6b);
			mySleep(JI_FlowTCPKeepAliveInterval*1000);
		    }
		}
	    } catch(IOException e){
		if(!shouldTerminate) {
		    System.err.println("Could not send keep alive in  thread " + this.getName());
		    e.printStackTrace();
		}
	    }
	    finally {
		if (!shouldTerminate) {
		    callingObject.requestClose();
		}
	    }
	}
	
	static final int timeSlotms = 2000;
	/**
	 * Sleeps in 2-second slots so terminate is seen quickly, always adding one slot, e.g. 25000 ms
	 * gives 12 + 1 = 13 slots (26 s) and 60000 gives 31 (62 s). An interrupt ends the sleep early.
	 */
	void mySleep(int sleeptime) {
	    int numberOfTimes = sleeptime / timeSlotms;
	    numberOfTimes ++;
	    for(int count = 0; count < numberOfTimes; count++) {
		try {
		    Thread.sleep(timeSlotms);
		    if(shouldTerminate == true)
			break;
		} catch(InterruptedException e) {
		    break;
		}
	    }
	}
	
	void terminate() {
	    shouldTerminate = true;
	}
    }

    private void setupKeepAliveSender() {
	_keepaliveSenderThread = new SenderThread(Thread.currentThread(), this);
    }
}
