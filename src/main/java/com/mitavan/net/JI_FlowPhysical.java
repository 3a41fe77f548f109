package com.mitavan.net;

import java.io.IOException;

/**
    <p>This class represents a physically active connection.</p>
*/

abstract public class JI_FlowPhysical extends JI_Flow {
    
    /**
     * Set by requestClose and acted on in isOpen; volatile because the close request may come from
     * another thread, such as the JI_FlowTCP keep-alive sender.
     */
    protected volatile boolean _closeRequest;
    protected volatile boolean _isOpen = false;
    /**
     * Seconds. Integer.MAX_VALUE means no timeout; JI_FlowTCP.setTimeout maps it to a socket
     * timeout of 0.
     */
    protected int _deadman = Integer.MAX_VALUE;

    /**
     * The session version is a number associated with this session
     * computed as a result of the flow negotiation.  Before
     * negotiation is complete, this is the lowest version on this
     * link that can be safely used.  After negotiation is complete,
     * it is the highest possible version we (and our peer) have in
     * common.
     *
     * This information is available back up the flow chain and any
     * flow code should be able to make intelligent decisions based on
     * the session version.
     */
    public byte sessionVersion;
    
    /**
     * The negotiationVersion represents what the negotation version
     * is.  It is used to rev the connection negotiation process at
     * the protocol level.  A particular value corresponds to a
     * particular negotiation sequence.  Whenever the negotiation
     * sequence must be incompatibly changed, the negotationVersion is
     * bumped up - and negotation will never succeed unless both sides
     * support the same negotiation sequence.
     */
    public byte negotiationVersion;
    
    /**
     * These constants refer to the flow negotiation scheme.  The
     * negotiation version will be used to make sure equivalent
     * connections choose the same protocol for negotiation.
     *
     * The maxSessionVersion is used by the local (acceptor) node to
     * constrain the highest version that can be used.
     */
    public static final byte startNegotiationVersion = 1;
    public static final byte maxSessionVersion = 1;

    public byte getSessionVersion() {
	return sessionVersion;
    }
    
    public byte getNegotiationVersion() {
	return negotiationVersion;
    }
    
    public void completeNegotiation() {}
    
    public JI_FlowPhysical() {
        _closeRequest = false;
	_characteristics |= Characteristics.PHYSICAL;
	sessionVersion = 0;
    }
    
    public boolean isComplete() {	// physical ends are always complete
        return true;
    }
    
    public String className() {
        return "JI_FlowPhysical";
    }
    
    /**
     * This only records the request; the close itself happens on the next isOpen call.
     */
    public boolean requestClose() {
	_closeRequest = true;
	return true;	// any physical end can be shutdown
    }
    
    public void setDeadman(int time) {
	_deadman = time;
    }
    
    public int getDeadman() {
	return _deadman;
    }
    
    public void open() throws IOException {
	// A second open is refused. The flag is set only after doOpen returns, so a failed open leaves
	// the flow closed and open can be called again.
	if (_isOpen) {
	    throw new JI_FlowException (JI_FlowException.ENOTSUP, this, "open");
	}
	doOpen();
	_isOpen = true;
    }
    
    public boolean isAcceptor () { 
	return (0 != (_characteristics & Characteristics.ACCEPTOR)); 
    }
    abstract public JI_FlowPhysical awaitConnection() throws IOException;
    
    public boolean isOpen() throws IOException {
	// If a close has happended, we want to preserve the intent of the user if 
	// possible.  In some cases the connection may still be physically open and
	// the following may invoke a close to shutdown before the open state is returned.
	if (_closeRequest) {
	    close();
	}
	return _isOpen;
    }
    
    public void close() throws IOException {
	try {
	    doClose();
	} finally {
	     _isOpen = false;
	     _closeRequest = false;
	}
    }
    
    /* 
      Concrete physical transports implement the following method to open the
      physical connection represented by this flow.
     */
    abstract protected void doOpen() throws IOException;
    
    /* 
      Concrete physical transports implement the following method to close the
      physical connection represented by this flow.
     */
    abstract protected void doClose() throws IOException;    
}
