package com.mitavan.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 *
 * Class defining the methods that manipulate and inspect some
 * flow objects.  This class represents the flow between the
 * operating system representation of a socket and and IJI_Flow
 * object.
 * The meaning of read, and write are confined to the interface.
 *
 */

abstract public class JI_FlowSocket extends JI_FlowPhysical {
    
    /**
     * Volatile because the keep-alive sender in JI_FlowTCP reads it while the owning thread may
     * clear it in doClose.
     */
    protected volatile Socket _socket;

    public final static class Options {
	public static final int NONE = 0x00;
	public static final int REUSE_ADDR = 0x01;	// add REUSE_ADDR option to socket call
	public static final int NO_AUTO_REUSE_ADDR = 0x02;	// clear REUSE_ADDR option default in built in socket call
	public static final int NO_DELAY = 0x04;		// add NO_DELAY (TCP_NODELAY) option to socket call
	public static final int IGNORE_UNACCEPTABLE = 0x08;	// Ignore unacceptable ip versions in listen
    }
    
    public String className() {
        return "JI_FlowSocket";
    }
    
    public String info() {
        return info ("");
    }
    
    public String info(String indent) {
        return "";
    }
    
    /**
     * Both address accessors return null after close, since doClose clears _socket.
     */
    public SocketAddress getLocalAddress() {
	if (_socket == null) {
	    return null;
	}
	return _socket.getLocalSocketAddress();
    }
    
    public SocketAddress getRemoteAddress() {
	if (_socket == null) {
	    return null;
	}
        return _socket.getRemoteSocketAddress();
    }
    
    protected void doClose() throws IOException {
	try {
	    if (_socket != null) {
		_socket.close();
	    }
	} catch (IOException ex){
	    throw ex;
	} finally {
	    // The reference is dropped even if close throws, so a repeated doClose does nothing.
	    _socket = null;
	}
    }
}
