package com.mitavan.net;

import com.mitavan.util.PrintfFormat;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

// ****************************************************************************
//
//  JI_Flow.java
//
// ****************************************************************************

/**

This class implements a flow.

@see                JI_FlowException
*/

public class JI_Flow {

    // *************************************************************************
    // class-wide constants
    // *************************************************************************

    //==========================================================================
    //                              FlowChars
    //==========================================================================

    // DESCRIPTION: Numeric classification of flows

    public static final class Characteristics {

	public static final int NONE	    = 0x00000000;   // No known charact.
	public static final int HEAD	    = 0x00000001;   // Like a head
	public static final int IN_FLOW	    = 0x00000002;   // Flow direction flag
	public static final int BUFFERED    = 0x00000004;   // Like JI_FlowBufferedHead
	public static final int NOREAD	    = 0x00000008;   // Only write operations ok
	public static final int NOWRITE	    = 0x00000010;   // Only read operations ok
	public static final int PHYSICAL    = 0x00000020;   // Like JI_FlowPhysical
	public static final int ENCRYPTOR   = 0x00000040;   // Like JI_FlowEncryptor_IF
	public static final int BLOCK	    = 0x00000080;   // Like JI_FlowBlock
	public static final int LOGGER	    = 0x00000100;   // Like JI_FlowLogger
	public static final int ACCEPTOR    = 0x00000200;   // Like JI_FlowAcceptor
	public static final int MUX	    = 0x00000400;   // Like JI_FlowMux
	public static final int USER1	    = 0x00000800;   // User-definable.
	public static final int USER2	    = 0x00001000;   // User-definable.
	public static final int USER3	    = 0x00002000;   // User-definable.
	public static final int USER4	    = 0x00004000;   // User-definable.
	public static final int USER5	    = 0x00008000;   // User-definable.
	public static final int USER6	    = 0x00010000;   // User-definable.
	public static final int USER7	    = 0x00020000;   // User-definable.
	public static final int USER8	    = 0x00040000;   // User-definable.
	public static final int ALLUSER	    = USER1 | USER2 | USER3 | USER4 |
					      USER5 | USER6 | USER7 | USER8;
    }


    // DESCRIPTION: Features for a flow connection

    public static final class ConnectionFlags {

        public static final int NO_NEGOTIATE		    = 0x00000001;   // Negotiation not needed
        public static final int USE_ENV_PROTOCOLS	    = 0x00000002;   // Use system property override
	public static final int RETHROW_FAILED_NEGOTIATION  = 0x00000004;   // Rethrow exception
	public static final int VALID_ConnectionFlags	    = (NO_NEGOTIATE
							       | USE_ENV_PROTOCOLS);
    }


    public final static int END_OF_TIME	    = 0x7fffffff;
    public final static int START_OF_TIME   = 0;


    // *************************************************************************
    // nested classes
    // *************************************************************************

    // DESCRIPTION: Timeout measurements in seconds, accurate to nearly
    // milliseconds.  Lightweight so it can be used internally in loops.

    public final class Timeout {

	private long due_;

	// CONSTRUCTOR: Makes an infinite timeout.

	Timeout() { due_ = 0; }

	// CONSTRUCTOR: Makes a timeout in time_secs seconds from now

	Timeout(int time_secs) {
	  if (time_secs == END_OF_TIME)
	    due_ = 0;
	  else
	    due_ = System.currentTimeMillis() + 1000*time_secs;
	}

	// CONSTRUCTOR: Makes a timeout in time_secs seconds from now

	Timeout(double time_secs) {
	  due_ = System.currentTimeMillis() + (long)(time_secs*1000);
	}

	// METHOD: Returns true if the Timeout is past due

	boolean isDue() {
	  if (due_ == 0)
	    return false;
	  else
	    return System.currentTimeMillis() >= due_;
	}

	// METHOD: Returns the number of milliseconds remaining before due

	long milliesLeft() {
	  if (due_ == 0) return Long.MAX_VALUE;

	  // Return a small positive number instead of zero, since
	  // a zero timeout would signal the end of time.

	  long left = due_ - System.currentTimeMillis();
	  return (left == 0 ? 1 : left);
	}

	// METHOD: Returns the number of seconds left before due
    
	int secondsLeft() {
	  if (due_ == 0) return Integer.MAX_VALUE;

	  // Return a small positive number instead of zero, since
	  // a zero timeout would signal the end of time.

	  int left = (int)(due_ - System.currentTimeMillis())/1000;
	  return (left == 0 ? 1 : left);
	}
    }  // End of nested class Timeout    


    // *************************************************************************
    // protected data
    // *************************************************************************

    protected JI_Flow	    _downstream;    // Pointer to next flow, away from network
    protected int	    _characteristics;

    private String	    _name = "Unnamed";	// Name assigned to this flow

     private static final String setupRequestString_fixed   = "OPTIONS * HTTP/1.1\r\n" +
							    "Host:\r\n" +
							    "x-SMARTS-protocol-info: ";

     private static final String setupRequestString_var	    = "%02X %08X %08X\r\n\r\n";

     private static final int setupRequest_varLen	    = setupRequestString_var.length() -
							      "%02X".length() + 2 -
							      "%08X".length() + 8 -
							      "%08X".length() + 8;
     private static final String setupResponseString_fixed  = "HTTP/1.1 200 OK\r\n" +
							      "Date: Fri, 05 Mar 2004 22:07:44 GMT\r\n" +
							      "Content-Length: 0\r\n" +
							      "x-SMARTS-protocol-info: ";
     private static final String setupResponseString_var    = "%02X %08X %08X\r\n\r\n";

     private static final int setupResponse_varLen	    = setupResponseString_var.length() -
							      "%02X".length() + 2 -
							      "%08X".length() + 8 -
							      "%08X".length() + 8;
     private static final String protocolVersionString_fixed= "x-SMARTS-protocol-version-string: ";

     private static final String protocolVersionString_var  = "%02X\r\n";

     private static final int protocolVersion_varLen	    = protocolVersionString_var.length() -
							      "%02X".length() + 2;

     private static final String setupDemarcationString_fixed
						    = "x-SMARTS-protocol-demarcation-string: \n";

     private static final String capabilitiesString_fixed   = "x-SMARTS-protocol-capabilities-string: ";

     private static final String DHPrimeString		    = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
							      + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
							      + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
							      + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
							      + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
							      + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
							      + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
							      + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";


    // *************************************************************************
    // public methods
    // *************************************************************************


    //**********************************************************************
    // PUBLIC METHOD: read(byte[])
    // DESCRIPTION: See JI_FlowBlock.
    //**********************************************************************

    public int read(byte[] buf) throws IOException {
      return _downstream.read(buf);
    }


    //**********************************************************************
    //  PUBLIC METHOD: read(b[], offset, length, min_length)
    //
    //  Delegated to the downstream flow.
    //**********************************************************************

    public int read(byte[] buf, int offset, int length, int min_length)
			throws IOException {
      return _downstream.read(buf, offset, length, min_length);
    }


    // **********************************************************************
    // PUBLIC METHOD: write(byte[])
    // DESCRIPTION: See JI_FlowBlock.
    // **********************************************************************

    public void write(byte[] buf) throws IOException {
      _downstream.write(buf);
    }


    // **********************************************************************
    // PUBLIC METHOD: write(String)
    // DESCRIPTION: See JI_FlowBlock.
    // **********************************************************************

    public void write(String s) throws IOException {
      write(s.getBytes("US-ASCII"));
    }


    // **********************************************************************
    // PUBLIC METHOD: write(byte[] start, end)
    // DESCRIPTION: See JI_FlowBlock.
    // **********************************************************************

    public void write(byte[] buf, int start, int end) throws IOException {
      if (end <= start) throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "write");
      _downstream.write(buf, start, end);
    }


    // **********************************************************************
    // PUBLIC METHOD: requestclose()
    // DESCRIPTION: See JI_FlowBlock.
    // **********************************************************************

    public boolean requestClose() {	// See JI_FlowBlock
	if (_downstream == null)
	  return false;
	else
	  return _downstream.requestClose();
    }


  //**********************************************************************
  //  PUBLIC METHOD: close()
  //  DESCRIPTION: See JI_FlowBlock
  //**********************************************************************

  public void close() throws IOException {
    if (_downstream != null) _downstream.close();
  }


  //**********************************************************************
  //  PUBLIC METHOD: name(String new_name)
  //
  //  Name this flow.  Returns the previous flow name.
  //**********************************************************************

  public String name(String new_name) {
    String old_name = _name;
    _name = new_name;
    return old_name;
  }


  //**********************************************************************
  //  PUBLIC METHOD: name()
  //
  //  Return this flow's name.
  //**********************************************************************

  public String name() { return _name; }


  //**********************************************************************
  //  PUBLIC METHOD: characteristics(int)
  //
  //  Set user-definable characteristic bits in the flow to the given
  //  integer.  The user can't touch JI_Flow and JI_FlowHead bits.
  //  Returns the previous flow characteristics (even those high bits
  //  that the user can't change).
  //**********************************************************************

  public int characteristics(int flags) {
    int old_flags = _characteristics;
    _characteristics = ((_characteristics & ~Characteristics.ALLUSER)
			| (flags & Characteristics.ALLUSER));
    return old_flags;
  }


  //**********************************************************************
  //  PUBLIC METHOD: characteristics()
  //
  //  Return all flow characteristics bits.
  //**********************************************************************

  public int characteristics() { return _characteristics; }


  //**********************************************************************
  //
  //  PUBLIC METHOD: isComplete()
  //
  //  Indicates if the flow has completed message exchanges with its
  //  server and/or client.  If so, "this" will be ready for close.
  //**********************************************************************

  public boolean isComplete() {
    if (_downstream == null)
      return false;
    else
      return _downstream.isComplete();
  }


  //**********************************************************************
  //  PUBLIC METHOD: toString(flowcharacteristic)
  //
  //  Meant to give a "pretty" string for the flow characteristics in
  //  flowcharacteristic.  Presently returns null.
  //**********************************************************************

  public static String toString(int fc) {
    return null;
  }


  // **********************************************************************
  // PUBLIC METHOD: className()
  //
  // Meant to give the name of the flow class and of the flow itself.
  // Presently returns null.
  // **********************************************************************

  public String className() {
    return null;
  }


  // **********************************************************************
  // PUBLIC METHOD: info()
  //
  // Normal short information call - a one-liner.
  // **********************************************************************

  public String info() { return info(""); }


  // **********************************************************************
  // PUBLIC METHOD: info(String)
  //
  // Detailed information call.  Presently returns null.
  // **********************************************************************

  public String info(String prefix) {
    return null;
  }


  // **********************************************************************
  // PUBLIC METHOD: dump()
  //
  // Print flow characteristics associated with this flow and those below.
  // **********************************************************************

  public void dump() {
    _dump();
    if (_downstream != null) _downstream.dump();
  }

  public void _dump() {
    System.out.print("FlowChars= ");
    if ((_characteristics & Characteristics.HEAD) == Characteristics.HEAD)
      System.out.print("HEAD,");
    if ((_characteristics & Characteristics.IN_FLOW) == Characteristics.IN_FLOW)
      System.out.print("IN_FLOW,");
    if ((_characteristics & Characteristics.BUFFERED) == Characteristics.BUFFERED)
      System.out.print("BUFFERED,");
    if ((_characteristics & Characteristics.PHYSICAL) == Characteristics.PHYSICAL)
      System.out.print("PHYSICAL,");
    if ((_characteristics & Characteristics.ENCRYPTOR) == Characteristics.ENCRYPTOR)
      System.out.print("ENCRYPTOR,");
    System.out.println(" []");
  }


  // **********************************************************************
  // PUBLIC METHOD: find(int)
  //
  // Returns the nearest flow below this one having all characteristics f.
  // **********************************************************************

  public JI_Flow find(int f) {
    JI_Flow n = this;

    do {
      n = n._downstream;
    } while (n != null && (n.characteristics() & f) != f);

    return n;
  }


  //----------------------------------------------------------------------
  //  PUBLIC METHOD: insertAbove(JI_Flow)
  //
  //  Inserts this flow directly below the head flow.  Returns true on
  //  success.
  //----------------------------------------------------------------------

  public boolean insertAbove(JI_Flow pHead) throws IOException
  { return insertAbove(pHead, Characteristics.NONE); }


  //----------------------------------------------------------------------
  //  PUBLIC METHOD: insertAbove(JI_Flow, int)
  //
  //  Inserts this flow just above the first flow below the head flow
  //  pHead that has all of the given characteristics.  Returns true on
  //  success, or false if no such flow was found.
  //----------------------------------------------------------------------

  public boolean insertAbove(JI_Flow pHead, int bad_characteristics)
			throws IOException {
    if (   (pHead.characteristics() & Characteristics.HEAD) == 0
	|| (characteristics() & (Characteristics.HEAD
				 | Characteristics.IN_FLOW
				 | Characteristics.PHYSICAL)) != 0
	|| (bad_characteristics & Characteristics.HEAD) != 0
       ) throw new JI_FlowException(JI_FlowException.ENOTSUP,
				    this, "insertAbove");

    JI_Flow new_insert_parent = pHead;	// Last parent
    JI_Flow n;

    // Walk down to the first flow having all the given characteristics.

    for (n = pHead._downstream; n != null; n = n._downstream) {
      if ((n.characteristics() & bad_characteristics)
			== bad_characteristics) break;
      new_insert_parent = n;
    }

    // new_insert_parent now is the flow just above n.  Insert the new
    // flow between them, if n was found.

    boolean success	    = (n != null);

    if (success)
    {
      _downstream = n;
      new_insert_parent._downstream = this;

      _characteristics |= Characteristics.IN_FLOW;

      pHead.invokeReconfigure();
    }

    return success;
  }


  //----------------------------------------------------------------------
  //  PUBLIC METHOD: insertBelow(JI_Flow)
  //
  //  Inserts this flow below the last flow of the head flow's chain.
  //  Returns true on success.
  //----------------------------------------------------------------------

  public boolean insertBelow(JI_Flow pHead) throws IOException
  { return insertBelow(pHead, Characteristics.NONE); }


  //----------------------------------------------------------------------
  //  PUBLIC METHOD: insertBelow(JI_Flow, int)
  //
  //  Inserts this flow just below the last flow, starting at the head
  //  flow pHead, that has all of the given characteristics.  Returns
  //  true on success, or false if no such flow was found.
  //----------------------------------------------------------------------

  public boolean insertBelow(JI_Flow pHead, int bad_characteristics)
			throws IOException {
    if (   (pHead.characteristics() & Characteristics.HEAD) == 0
	|| (characteristics() & (Characteristics.HEAD
				 | Characteristics.IN_FLOW)) != 0
	|| (bad_characteristics & Characteristics.PHYSICAL) != 0
       ) throw new JI_FlowException(JI_FlowException.ENOTSUP,
				    this, "insertBelow");

    JI_Flow new_insert_parent = null;	// Last parent
    JI_Flow n;

    // Find the last flow having all the given characteristics.

    for (n = pHead; n != null; n = n._downstream) {
      if ((n.characteristics() & bad_characteristics)
			== bad_characteristics) {
	new_insert_parent = n;
      }
    }

    // Insert the new flow just below new_insert_parent, if it was found.

    boolean success	    = (new_insert_parent != null);

    if (success)
    {
      _downstream = new_insert_parent._downstream;
      new_insert_parent._downstream = this;

      _characteristics |= Characteristics.IN_FLOW;

      pHead.invokeReconfigure();
    }

    return success;
  }


  //----------------------------------------------------------------------
  //  PUBLIC METHOD: connectToServer(conn, client_flags,
  //						    in_bufsize, out_bufsize,
  //						    max_bufsize,
  //						    excluded_encryption,
  //						    excluded_key_exchange)
  //
  //  Returns a connected head.
  //----------------------------------------------------------------------

  public static JI_FlowBufferedHead connectToServer(JI_FlowPhysical c)
			throws IOException {
    return connectToServer(c, ConnectionFlags.USE_ENV_PROTOCOLS,
			   2048, 32, -1, 0, 0);
  }


  public static JI_FlowBufferedHead connectToServer(JI_FlowPhysical c, int client_flags,
						    int in_bufsize, int out_bufsize,
						    int max_bufsize,
						    int excluded_encryption,
						    int excluded_key_exchange)
			      throws IOException {
    String crypto_negotiated = "Non-negotiated";
    
    if ((client_flags & ~ConnectionFlags.VALID_ConnectionFlags) != 0)
       throw new JI_FlowException(JI_FlowException.EBADFLAGS, null, "connectToServer");

    // Keep the output buffer at least as big as the shortest fixed
    // negotiation string.

    int min_bufsize = Math.min(
			Math.min(
			  Math.min(
			    Math.min(
			      setupRequestString_fixed.length(),
			      setupResponseString_fixed.length()),
			    protocolVersionString_fixed.length()),
			  setupDemarcationString_fixed.length()),
			capabilitiesString_fixed.length());
			      
    if (out_bufsize < min_bufsize)  out_bufsize = min_bufsize;
    if (in_bufsize  < 256)  in_bufsize  = 256;
    if (max_bufsize != -1 && max_bufsize < 256)  max_bufsize  = 256;

    JI_FlowBufferedHead pBuffHead = new JI_FlowBufferedHead(in_bufsize,
							    out_bufsize,
							    max_bufsize);

    c.insertBelow(pBuffHead);

    if (!c.isOpen()) {
      c.open();
    }

    if ((client_flags
	 & ConnectionFlags.NO_NEGOTIATE) == 0)

    // Connect to the remote host (will be a server).

    {
      // Read protocol info.

      int[] parsed_encryption = new int[1];
      parsed_encryption[0]    = 0;

      int[] parsed_key_exchange = new int[1];
      parsed_key_exchange[0]    = 0;

      if ((client_flags & ConnectionFlags.USE_ENV_PROTOCOLS) == ConnectionFlags.USE_ENV_PROTOCOLS)
      {   
        parse("com.mitavan.outgoing_protocol", "0",
		parsed_encryption, parsed_key_exchange);
        parse("com.mitavan.incoming_protocol", "0",
		parsed_encryption, parsed_key_exchange);
      }

      // Drop the excluded mechanisms before negotiating.

      crypto_negotiated = negotiateCrypto(true,
			pBuffHead, c,
			new Integer(parsed_key_exchange[0]
				  & (~excluded_key_exchange)),
			new Integer(parsed_encryption[0]
				  & (~excluded_encryption)));

      // Complete the negotiation by syncing with the server

      c.completeNegotiation();
    }

    pBuffHead._connectionProperties = crypto_negotiated;

    return pBuffHead;
  }


  //----------------------------------------------------------------------
  //  PROTECTED METHOD: invokeReconfigure()
  //
  //  Recursively reconfigures the flows below first, and then calls
  //  this flow object's reconfigure method.
  //----------------------------------------------------------------------

  protected void invokeReconfigure() throws IOException {
    if (_downstream != null) _downstream.invokeReconfigure();
    reconfigure();
  }


  //----------------------------------------------------------------------
  //  PROTECTED METHOD: reconfigure()
  //
  //  This method is called whenever there has been a reconfiguration
  //  and the flow concerned needs to take some specific action.  Doesn't
  //  call invokeReconfigure for flows lower, since that function does it
  //  in order.
  //----------------------------------------------------------------------

  protected void reconfigure() throws IOException { }


  // **********************************************************************
  // PUBLIC METHODS: bufsize(), minBufsize(), setDeadman(), getDeadman
  //
  // Passed down the flow; defaults apply when there is no flow below.
  // **********************************************************************

  // Returns the downstream connection buffer size, if any.

  public int bufsize() {
    return (_downstream != null ? _downstream.bufsize() : 1024);
  }


  // Returns the minimum downstream connection buffer size, if any.

  public int minBufsize() {
    return (_downstream != null ? _downstream.minBufsize() : 1);
  }


  // Sets the deadman timer, if any.

  public void setDeadman(int deadman_timeout_secs) throws JI_FlowException {
    if (_downstream != null) _downstream.setDeadman(deadman_timeout_secs);
    else throw new JI_FlowException(JI_FlowException.ENOTSUP,
			this, "setDeadman");
  }


  // Gets the deadman timer, if any.

  public int getDeadman() {
    return (_downstream != null ? _downstream.getDeadman() : Integer.MAX_VALUE);
  }


  //----------------------------------------------------------------------
  //  PUBLIC STATIC METHOD: negotiateCrypto(
  //	  boolean initiator,
  //	  JI_FlowBufferedHead head,
  //        JI_FlowPhysical c,
  //        Integer key_exchanges, Integer encryption)
  //
  //  Performs crypto negotiation, and if successful inserts the necessary
  //  encryptor above the given JI_FlowBufferedHead connection head.
  //  Passing initiator true if this is the source client, otherwise this
  //  is the server.
  //----------------------------------------------------------------------

  public static String negotiateCrypto(boolean initiator,
					JI_FlowBufferedHead head,
					JI_FlowPhysical c,
					Integer key_exchanges, Integer encryption)
			      throws IOException {
    final int client_negotiation = 1;
    final int client_session     = 1;

    // Parse the peer's request or response, and try also to get a
    // session protocol version number.  Any 0 indicates that the value
    // could not be learned.

    boolean negotiation_completed = false;

    byte negotiation_version = 0;
    byte other_protocol      = 0;

    byte[] negotiation_version_array = new byte[1];
    negotiation_version_array[0]     = 0;

    byte[] other_protocol_array = new byte[1];
    other_protocol_array[0]     = 0;
	
    int[] other_key_exchange_array = new int[1];
    other_key_exchange_array[0]    = 0;

    int[] other_encryption_array   = new int[1];
    other_encryption_array[0]      = 0;

    Integer other_key_exchange
			= new Integer(
				 JI_FlowEncryptor_static.KeyExchange.NO_KEY.ord());

    int key_exchange_accepted
			= key_exchanges.intValue();

    Integer other_encryption
			= new Integer(
				 JI_FlowEncryptor_static.Encryption.CLEARTEXT.ord());

    int encryption_accepted
			= encryption.intValue();

    String  rejectCrypto		  = "";

    boolean[] other_stuff_accepted = new boolean[1];
    other_stuff_accepted[0]	   = false;

    // Limit the physical connection's deadman timeout during the
    // negotiation; it is restored afterwards.
    int deadman_timeout = 30;

    int deadman_secs;

    try {
      deadman_secs = c.getDeadman();
      if (deadman_timeout < deadman_secs)
	c.setDeadman(deadman_timeout);

      if (initiator)

      // STEP 1: SEND OUT A REQUEST TO THE SERVER, AND WAIT
      // FOR A RESPONSE.

      {
	sendRequest(head,
		     (byte)client_negotiation,
		     key_exchanges, encryption);

	negotiation_completed = receiveResponse(head,
		    negotiation_version_array,
		    other_key_exchange_array,
		    other_encryption_array);

	if (negotiation_completed)
	{
	  negotiation_version = negotiation_version_array[0];
	  other_key_exchange = new Integer(
				    other_key_exchange_array[0]);
          other_encryption   = new Integer(
			            other_encryption_array[0]);

	  sendProtocolVersion (head, (byte)client_session);
	  if (receiveProtocolVersion(head, other_protocol_array))
	    other_protocol = other_protocol_array[0];
	}
      }
      else

      // STEP 1: WAIT FOR A REQUEST FROM THE CLIENT,
      // AND ANSWER IT.

      {
	negotiation_completed = receiveRequest(head,
                    negotiation_version_array,
                    other_key_exchange_array,
                    other_encryption_array);

	if (negotiation_completed)
	{
	  negotiation_version = negotiation_version_array[0];
	  other_protocol      = other_protocol_array[0];
	  other_key_exchange = new Integer (
				    other_key_exchange_array[0]);
	  other_encryption   = new Integer(
				    other_encryption_array[0]);

	  sendResponse (head, (byte)client_negotiation,
			key_exchanges, encryption);
	  if (receiveProtocolVersion(head, other_protocol_array))
	  { sendProtocolVersion (head, (byte)client_session);
	    other_protocol = other_protocol_array[0];
          }
	}
      }

      if (negotiation_completed) {
	c.sessionVersion = (other_protocol < client_session
			      ? other_protocol
			      : (byte)client_session);

	verifyNegotiationVersion(negotiation_version);

	if (negotiation_version < c.negotiationVersion)
	  c.negotiationVersion = negotiation_version;

	// Offer keepalives unless disabled, and use them if the peer
	// accepts.

	boolean keepalives_enabled = areKeepAlivesEnabled();

	if (keepalives_enabled) {
	  head.write(capabilitiesString_fixed);
	  head.write("expectkeepalives\r\n");
	  head.flush();
	}

	receiveCapabilities(head, other_stuff_accepted);

	if (other_stuff_accepted[0] && keepalives_enabled)
	  c.sessionVersion = 2;

	// Mark the end of the negotiation and wait for the peer's mark.

	head.write(setupDemarcationString_fixed);
	head.flush();
	waitfor(head, setupDemarcationString_fixed, -1);
      }
      else {
	c.sessionVersion = 0;
	other_encryption = new Integer(
			      JI_FlowEncryptor_static.Encryption.CLEARTEXT.ord());
	other_key_exchange = new Integer(
			      JI_FlowEncryptor_static.KeyExchange.NO_KEY.ord());

	rejectCrypto += "Fallback,";

        // In case the client had already tried to read a response, and
	// got a poorly formed one, reset the connection.

        if (initiator) {
	 c.close();

	 head.clearInputBuffer();
	 head.clearOutputBuffer();

	 // Re-open connection if needed for cleartext.

	 boolean cleartext_ok =
		  (encryption.intValue() & other_encryption.intValue()) != 0;

	 if (cleartext_ok)   c.open();
        }
      }

      // Keep only what both ends offer.

      encryption_accepted &= other_encryption.intValue();
      key_exchange_accepted &= other_key_exchange.intValue();

      if (encryption_accepted == 0) {
	throw new JI_FlowException(
		   JI_FlowException.ENOCOMCRYPT, head, "negotiateCrypto");
      }

      if (key_exchange_accepted == 0) {
	throw new JI_FlowException(
		   JI_FlowException.ENOCOMKEY, head, "negotiateCrypto");
      }

      int final_encryption
		= JI_FlowEncryptor_static.LSb(encryption_accepted);

      int final_key_exchange
		= JI_FlowEncryptor_static.LSb(key_exchange_accepted);

      JI_FlowEncryptor_IF pEnc = null;
      JI_Flow		  pFlow = null;

      // CHOOSE AN ENCRYPTION FLOW TO USE.

      if (final_encryption == JI_FlowEncryptor_static.Encryption.AES_CBC_MD5.ord()
	  || final_encryption == JI_FlowEncryptor_static.Encryption.AES_CBC.ord()) {

	  JI_FlowAES_CBC f = new JI_FlowAES_CBC();
	  pFlow = f;
	  pEnc  = f;
      }
      else if (final_encryption == JI_FlowEncryptor_static.Encryption.CLEARTEXT.ord()) {

	  // Cleartext has no encryptor.

	  pFlow = null;
          pEnc  = null;
      }
      else {
	   throw new JI_FlowException(JI_FlowException.ECRYPTO,
						      null, "negotiateCrypto");
      }

      if (pFlow != null)

      // GENERATE THE KEY, ON THE BASIS OF THE KEY EXCHANGE METHOD

      {
	byte[] key_exchange_result;

	if (!JI_FlowEncryptor_static.noWeaker(final_key_exchange, pEnc.getMinKX())) {

	    throw new JI_FlowException(
      		       JI_FlowException.ECRYPTO, null, "negotiateCrypto");
	}

	JI_FlowEncryptor_static.Encryption encrypt_elem = JI_FlowEncryptor_static.Encryption.canon(final_encryption);
	JI_FlowEncryptor_static.KeyExchange key_exch_elem = JI_FlowEncryptor_static.KeyExchange.canon(final_key_exchange);

	 // Name the encryption flow that results

	pFlow.name((key_exch_elem.name())
		                  + ":" + (encrypt_elem.name()));

	// Perform the key exchange by the method chosen.  CALC KEY_EXCHANGE_RESULT
	// according to the key exchange chosen.

	if (final_key_exchange
	    == JI_FlowEncryptor_static.KeyExchange.DH_SITE_SECRET.ord()) {
	        key_exchange_result = DHExchange (head, pEnc.getKeyBits());
	}

	else if (final_key_exchange
	    == JI_FlowEncryptor_static.KeyExchange.DH.ord()) {

	    key_exchange_result = DHExchange (head, pEnc.getKeyBits());
	}

	else if (final_key_exchange
		 == JI_FlowEncryptor_static.KeyExchange.SITE_SECRET.ord())
	{
	    key_exchange_result = SitePlusTimeExchange (initiator, head);

	    // Generate a larger secret in the case of a short one, by
	    // repeating what was in it already.

	    while ((8 * key_exchange_result.length) < pEnc.getKeyBits()) {
	      byte larger_secret[] = new byte[2 * key_exchange_result.length];

	      System.arraycopy(key_exchange_result, 0,
			       larger_secret, 0,
			       key_exchange_result.length);

	      System.arraycopy (key_exchange_result, 0,
			 larger_secret, key_exchange_result.length,
			 key_exchange_result.length);

	      key_exchange_result = larger_secret;
	    }
	}

	else if (final_key_exchange
			== JI_FlowEncryptor_static.KeyExchange.NO_KEY.ord()) {
      
	  key_exchange_result = new byte[0];
	}

	else {
          throw new JI_FlowException(
			   JI_FlowException.ENOCOMKEY,
			   head, "negotiateCrypto");
        }

	pEnc.initializeKeys(
		encrypt_elem, initiator, key_exchange_result);

 	// PUT THE NEW ENCRYPTION FLOW IN THE STREAM JUST ABOVE THE
	// PHYSICAL FLOW.

        if (!pFlow.insertAbove(head, Characteristics.PHYSICAL)) {
		throw new JI_FlowException(
			   JI_FlowException.ECRYPTO,
			   null, "negotiateCrypto");

	}
      }
    }
    catch (Exception ie) {
      c.close();
      throw new JI_FlowException(
		 JI_FlowException.ENOCOMKEY, head,
		 "negotiateCrypto");
    }

    // Reset the deadman timeout.

    head.setDeadman(deadman_secs);

    return (rejectCrypto.length() > 0
		? rejectCrypto.substring(0, rejectCrypto.length() - 1)
		: rejectCrypto);
  }


  // **********************************************************************
  //
  // Local methods supporting crypto negotiation
  //
  // **********************************************************************

  private static boolean areKeepAlivesDisabled() {
     return (System.getProperty(DISABLE_KEEPALIVE_PROPERTY_KEY,
                                DEFAULT_KEEPALIVE_PROPERTY)
             .equals(PROPERTY_TRUE));

  }

  private static boolean areKeepAlivesEnabled() {
     return !areKeepAlivesDisabled();
  }

  private final static String PROPERTY_TRUE = "1";
  private final static String PROPERTY_FALSE = "0";
  private final static String DEFAULT_KEEPALIVE_PROPERTY = "0";
  private final static String DISABLE_KEEPALIVE_PROPERTY_KEY = "com.mitavan.disable_keepalives";


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: sendRequest(JI_FlowBufferedHead,
  //		    memory_client_negotiation, client_key_exchange_set,
  //		    client_encryption_set)
  //
  //  Sends a negotiation request.
  //----------------------------------------------------------------------

  public static void sendRequest(
		     JI_FlowBufferedHead head,
		     byte memory_client_negotiation,
                     Integer client_key_exchange_set,
		     Integer client_encryption_set)
		     throws IOException {
    head.write(setupRequestString_fixed);

    PrintfFormat header = new PrintfFormat(setupRequestString_var);
    Object[] args = new Object[3];
    args[0] = new Byte(memory_client_negotiation);
    args[1] = client_key_exchange_set;
    args[2] = client_encryption_set;

    head.write(header.sprintf(args));

    head.flush();
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: sendResponse(JI_FlowBufferedHead,
  //		      memory_server_negotiation,
  //		      client_key_exchange_set, client_encryption_set)
  //
  //  Sends a negotiation response.
  //----------------------------------------------------------------------

  public static void sendResponse(
		     JI_FlowBufferedHead head,
		     byte memory_server_negotiation,
		     Integer client_key_exchange_set,
		     Integer client_encryption_set)
		    throws IOException {
    head.write(setupResponseString_fixed);

    PrintfFormat header = new PrintfFormat(setupResponseString_var);
    Object[] args = new Object[3];
    args[0] = new Byte(memory_server_negotiation);
    args[1] = client_key_exchange_set;
    args[2] = client_encryption_set;

    head.write(header.sprintf(args));

    head.flush();
  }


  //----------------------------------------------------------------------
  //  STATIC METHOD: sendProtocolVersion(JI_FlowBufferedHead, byte)
  //
  //  Sends the session protocol version.
  //----------------------------------------------------------------------

  public static void sendProtocolVersion(
			JI_FlowBufferedHead head, byte protocol)
    			throws IOException {
      head.write(protocolVersionString_fixed);

      PrintfFormat header = new PrintfFormat(protocolVersionString_var);
      Object arg = new Byte(protocol);

      head.write(header.sprintf(arg));

      head.flush();
  }


  //----------------------------------------------------------------------
  //  STATIC METHOD: receiveRequest(JI_FlowBufferedHead)
  //
  //  Waits for and reads a negotiation request from the client, skipping
  //  a possible CONNECT request first.
  //----------------------------------------------------------------------

  public static boolean receiveRequest(
		    JI_FlowBufferedHead head,
		    byte[] memory_client_negotiation_array,
		    int[] client_key_exchange_set_array,
		    int[] client_encryption_set_array)
	  throws IOException {

    receivePossibleConnect(head);

    boolean hello_received  = expect (head, setupRequestString_fixed);

    if (hello_received) {

      // Read the variable part of the request.

      byte[] compatibility_string = new byte[setupRequest_varLen];
      int		   remaining_len = setupRequest_varLen;
      int		   offset	 = 0;						

      while (remaining_len > 0)
      {
        //We give it the offset this time to read into the buffer

        int actually_read =
		 head.read(compatibility_string, offset,
			   setupRequest_varLen, remaining_len,
			   head.getDeadman());

        remaining_len -= actually_read;
	offset += actually_read;
      }
			    
      try
      { byte memory_client_negotiation_elem
			= Byte.parseByte(new String(compatibility_string, 0, 2, "US-ASCII"), 16);
	int  key_exchange_set_elem
			= (int)Long.parseLong(new String(compatibility_string, 3, 8, "US-ASCII"), 16);
	int  encryption_set_elem
			= (int)Long.parseLong(new String(compatibility_string, 12, 8, "US-ASCII"), 16);

        memory_client_negotiation_array[0] = memory_client_negotiation_elem;
        client_key_exchange_set_array[0] = key_exchange_set_elem;
        client_encryption_set_array[0] = encryption_set_elem;

	return true;
      }
      catch (NumberFormatException e) {
	return false;
      }
    }
    else {
      return false;
    }
  }



  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: receiveResponse(JI_FlowBufferedHead)
  //
  //  Waits for and reads a negotiation response from the server.
  //----------------------------------------------------------------------

  public static boolean receiveResponse(JI_FlowBufferedHead head,
					byte[] memory_server_negotiation_array,
					int[] client_key_exchange_set_array,
					int[] client_encryption_set_array)
			      throws IOException {
    boolean hello_received =
		 expect(head, setupResponseString_fixed);

    if (hello_received) {

      // Read the variable part of the response.
      byte[] compatibility_string = new byte[setupResponse_varLen];
      int                   remaining_len = setupResponse_varLen;
      int		    offset	  = 0;

      while (remaining_len > 0)
      { //We give it the offset this time to read into the buffer

        int actually_read =
		 head.read(compatibility_string,
		   offset,
		   setupResponse_varLen,
		   remaining_len,
		   head.getDeadman());
        remaining_len -= actually_read;
	offset += actually_read;
      }

      try
      { byte	memory_server_negotiation_elem = Byte.parseByte(new String(compatibility_string, 0, 2, "US-ASCII"), 16);
        int	client_key_exchange_set_elem = (int)Long.parseLong(new String(compatibility_string, 3, 8, "US-ASCII"), 16);
        int	client_encryption_set_elem   = (int)Long.parseLong(new String(compatibility_string, 12, 8, "US-ASCII"), 16);

        memory_server_negotiation_array[0]	= memory_server_negotiation_elem;
        client_key_exchange_set_array[0]	= client_key_exchange_set_elem;
        client_encryption_set_array[0]	= client_encryption_set_elem;

	return true;
      }
      catch (NumberFormatException e) {
	return false;
      }
    }
    else {
      return false;
    }
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: receiveProtocolVersion(JI_FlowBufferedHead)
  //
  //----------------------------------------------------------------------

  public static boolean receiveProtocolVersion(
			   JI_FlowBufferedHead head,
			   byte[] protocol_array)
     		           throws IOException {
    boolean protocol_read = true;

    protocol_array[0] = 0;

    boolean protocol_received =
		 expect(head, protocolVersionString_fixed);

    if (protocol_received) {

      // Read the protocol version.
      byte[] compatibility_string = new byte[protocolVersion_varLen];
      int                   remaining_len = protocolVersion_varLen;
      int		    offset	  = 0;

      while (remaining_len > 0)
      { //We give it the offset this time to read into the buffer

        int actually_read =
		 head.read(compatibility_string,
		   offset,
		   protocolVersion_varLen,
		   remaining_len,
		   head.getDeadman());

        remaining_len -= actually_read;
	offset += actually_read;
      }

      try {
	byte protocol_elem = Byte.parseByte(new String(compatibility_string, 0, 2, "US-ASCII"), 16);
        protocol_array[0] = protocol_elem;
      }
      catch (NumberFormatException e) {
	protocol_read = false;
      }
    }

    return protocol_read;
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: receiveCapabilities(JI_FlowBufferedHead)
  //
  //----------------------------------------------------------------------

  public static void receiveCapabilities(JI_FlowBufferedHead head,
					 boolean[] keepalives_accepted_array)
     		           throws IOException {
    keepalives_accepted_array[0] = false;

    boolean capabilities_received =
		 expect(head, capabilitiesString_fixed);

    if (capabilities_received) {

      // Read the capabilities line.

      String other_capabilities = head.readLine(true, false);

      // Capabilities aren't parsed; only a keyword is searched for.

      if (other_capabilities.indexOf("expectkeepalives") != -1) {
	keepalives_accepted_array[0] = true;
      }
    }

    return;
  }

  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: receivePossibleConnect(JI_FlowBufferedHead)
  //
  //----------------------------------------------------------------------

  public static void receivePossibleConnect(JI_FlowBufferedHead head)
     		           throws IOException {
      boolean connect_request =
		 expect(head, "CONNECT");

      // Skip the CONNECT request lines up to the blank line.

      if (connect_request) {
	  while (!head.readLine(false, false).equals("\r")) {
	  }
      }

      return;
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: verifyNegotiationVersion(byte)
  //
  //  Raises an exception if the version isn't what it should be.
  //----------------------------------------------------------------------

  public static void verifyNegotiationVersion(byte negotiation_version)
     		           throws IOException {

    //Only one version supported at this time.

    if (negotiation_version != 1) { throw new JI_FlowException(JI_FlowException.EBADNEGVER, null, "verifyNegotiationVersion"); }
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: expect(JI_FlowBufferedHead, String compatibility_string)
  //
  //  Returns true if the expected string compatibility_string
  //  is the next buffered chunk of the stream coming from the tail.
  //  Otherwise the bytes read are put back.
  //----------------------------------------------------------------------

  public static boolean expect(JI_FlowBufferedHead head, String compatibility_string)
       throws IOException { return expect(head, compatibility_string.getBytes("US-ASCII")); }


  public static boolean expect(JI_FlowBufferedHead head, byte[] compatibility_string)
		  throws IOException {
    int		 string_sz	   = compatibility_string.length;
    int         min_bufsize   = head.minBufsize();
    boolean	 read_ok	   = true;

    // Make sure we'd only get what we'd put back, by reading directly.

    for (int string_i = 0;
	 string_i < string_sz;
	 string_i++) {					

	byte ch = head.getByte(min_bufsize);

	if (ch != compatibility_string[string_i]) {
	    head.ungetChar(ch);

	    if (string_i > 0) {
		// Put back string_i characters so far matched.

		head.unget(compatibility_string, string_i);
	    }

	    read_ok = false;
	    break;
	}
    }

    return read_ok;
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: waitfor(JI_FlowBufferedHead, String compatibility_string, maxtries)
  //
  //  Skips lines until one starts with the given string, and returns
  //  true if found within maxtries lines.  A negative maxtries means
  //  no limit.
  //----------------------------------------------------------------------

  public static boolean waitfor(JI_FlowBufferedHead head, String compatibility_string, int maxtries)
       throws IOException { return waitfor(head, compatibility_string.getBytes("US-ASCII"), maxtries); }


  public static boolean waitfor(JI_FlowBufferedHead head, byte[] compatibility_string, int maxtries)
		          throws IOException {

    boolean matched = false;

    while (maxtries != 0) {
      if (expect (head, compatibility_string)) { matched = true; break; }

      head.readLine(true, false);

      if (maxtries > 0) maxtries--;
    }

    return matched;
  }


  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: DHExchange(JI_FlowBufferedHead, keylength)
  //
  //----------------------------------------------------------------------

  public static byte[] DHExchange(JI_FlowBufferedHead head, int keylength)
     		           throws IOException {

    // A strong prime P required for DH, in big endian hex.

    BigInteger P, g, e, f, M;

    P = new BigInteger(DHPrimeString, 16);
    g = new BigInteger("2"); //generator

    SecureRandom sr  = new SecureRandom();

    e = new BigInteger (keylength, 20, sr).abs();

    try {
      byte[] e_message =
		java2wire(g.modPow(e, P).toByteArray());

      byte[] e_message_len = new byte[4];

      e_message_len[0] = (byte)((e_message.length >> 24) & 0xFF);
      e_message_len[1] = (byte)((e_message.length >> 16) & 0xFF);
      e_message_len[2] = (byte)((e_message.length >> 8)  & 0xFF);
      e_message_len[3] = (byte)( e_message.length        & 0xFF);

      // Write the length integer in big endian.

      try {
	head.write(e_message_len);
        head.write(e_message, 0, e_message.length);
        head.flush();
      } catch (IOException ie) {
	throw new JI_FlowException(JI_FlowException.EBADDHKEX,
				   null, "DHExchange");
      }

      int		 f_message_len;
      byte[]        f_message	  = null;
      byte[]        f_message_len_b = new byte[4];

      try {

        // Wait for the length integer in big endian.

        head.fillRead(f_message_len_b, 0, 4, 4);

        f_message_len  =   ((f_message_len_b[0] & 0xFF) << 24)
			  + ((f_message_len_b[1] & 0xFF) << 16)
			  + ((f_message_len_b[2] & 0xFF) << 8)
			  + (f_message_len_b[3] & 0xFF);

        // The peer's value is reduced modulo P, so its encoding is never
        // longer than that of P itself.

        if (f_message_len < 0
	    || f_message_len > java2wire(P.toByteArray()).length) {
	  throw new JI_FlowException(JI_FlowException.EBADDHKEX,
				     null, "DHExchange");
        }

        f_message      = new byte[f_message_len];

        head.fillRead(f_message, 0, f_message_len, f_message_len);
      } catch (IOException ie) {
	throw new JI_FlowException(JI_FlowException.EBADDHKEX,
				   null, "DHExchange");
      }

      f = new BigInteger(wire2java(f_message));
      M = f.modPow(e, P);

      byte[] wire_M = java2wire(M.toByteArray());
      int len_M = wire_M.length;

      // Cull bytes off the back that are 0.

      while (wire_M[len_M - 1] == 0) {

	// Get rid of any trailing zero at the end of the BigInteger.
	// The length then is the real length of the BigInteger.

	len_M--;
      }

      if ((len_M % 2) == 1) len_M++; // always make it 2-aligned

      byte[] new_wire_M = new byte[len_M];
      System.arraycopy(wire_M, 0, new_wire_M, 0, len_M);

      return new_wire_M;
      }
      catch (IOException ie) {
	  throw new JI_FlowException(JI_FlowException.EBADDHKEX, null, "DHExchange");
      }
  }


  private static byte[] wire2java(byte[] wire_message) {
    byte[] new_message = new byte[wire_message.length + 1];

    int i = 0;
    new_message[i++] = 0; // setup java signature byte

    // Invert the order of the 2-byte blocks

    for (int j = wire_message.length - 2; j >= 0; j -= 2) {
      new_message[i++] = wire_message[j];
      new_message[i++] = wire_message[j + 1];
      
    }

    return new_message;
  }


  private static byte[] java2wire(byte[] java_message) {

    byte wire_message[] = new byte[java_message.length + (java_message.length % 2)];

    int i, j;

    for (i = 0, j = java_message.length - 1; j > 0; j -= 2) {
      wire_message[i++] = java_message[j - 1];
      wire_message[i++] = java_message[j];
    }

    // Convert remaining byte, and pad on the end.

    if ((java_message.length % 2) != 0) {
      wire_message[i++] = 0;              // Add extra zero byte for alignment
      wire_message[i]   = java_message[j];
    }

    return wire_message;
  }

  //----------------------------------------------------------------------
  //
  //  STATIC METHOD: SitePlusTimeExchange(is_initiator, JI_FlowBufferedHead)
  //
  //----------------------------------------------------------------------

  public static byte[] SitePlusTimeExchange (boolean is_initiator,
					     JI_FlowBufferedHead head) {

    // NOTE: Not implemented; returns an empty secret.

    return new byte[0];
  }


  // *************************************************************************
  // non-wire protocol data structure elements
  // *************************************************************************

  /*
	Each mnemonic is a member of the nested class below, mapping to a
	key exchange mechanism, an encryption mechanism, and whether the
	combination is supported.
  */

  public static final class equiv {

	String				name;
	JI_FlowEncryptor_static.KeyExchange kex;
	JI_FlowEncryptor_static.Encryption  enc;
	boolean				supported;

	equiv(String name, JI_FlowEncryptor_static.KeyExchange kex, JI_FlowEncryptor_static.Encryption enc, boolean supported) {
	    this.name   = name;
	    this.kex    = kex;
	    this.enc    = enc;
	    this.supported = supported;
	}

	public boolean equals(String name) { return this.name.equals(name); }
	public boolean isSupported() { return supported; }
  }


  private static final equiv[] map = {
    		new equiv("CLEAR",
			  JI_FlowEncryptor_static.KeyExchange.NO_KEY,
			  JI_FlowEncryptor_static.Encryption.CLEARTEXT,
			  true),
		new equiv("0",
			  JI_FlowEncryptor_static.KeyExchange.NO_KEY,
			  JI_FlowEncryptor_static.Encryption.CLEARTEXT,
			  true),
		new equiv("1",
			  JI_FlowEncryptor_static.KeyExchange.DH,
			  JI_FlowEncryptor_static.Encryption.AES_CBC_MD5,
			  true),
		new equiv("2",
			  JI_FlowEncryptor_static.KeyExchange.SITE_SECRET,
			  JI_FlowEncryptor_static.Encryption.AES_CBC_MD5,
			  false),
		new equiv("3",
			  JI_FlowEncryptor_static.KeyExchange.DH_SITE_SECRET,
			  JI_FlowEncryptor_static.Encryption.AES_CBC_MD5,
			  false),
		new equiv("KX=NO_KEY",
			  JI_FlowEncryptor_static.KeyExchange.NO_KEY,
			  JI_FlowEncryptor_static.Encryption.NULL_ENCRYPTION,
			  true),
		new equiv("KX=DH",
			  JI_FlowEncryptor_static.KeyExchange.DH,
			  JI_FlowEncryptor_static.Encryption.NULL_ENCRYPTION,
			  true),
		new equiv("KX=SITE_SECRET",
			  JI_FlowEncryptor_static.KeyExchange.SITE_SECRET,
			  JI_FlowEncryptor_static.Encryption.NULL_ENCRYPTION,
			  false),
		new equiv("KX=DH_SITE_SECRET",
			  JI_FlowEncryptor_static.KeyExchange.DH_SITE_SECRET,
			  JI_FlowEncryptor_static.Encryption.NULL_ENCRYPTION,
			  false),
		new equiv("EN=CLEARTEXT",
			  JI_FlowEncryptor_static.KeyExchange.NULL_KEYEXCHANGE,
			  JI_FlowEncryptor_static.Encryption.CLEARTEXT,
			  true),
		new equiv("EN=AES_CBC",
			  JI_FlowEncryptor_static.KeyExchange.NULL_KEYEXCHANGE,
			  JI_FlowEncryptor_static.Encryption.AES_CBC,
			  true),
		new equiv("EN=AES_CBC_MD5",
			  JI_FlowEncryptor_static.KeyExchange.NULL_KEYEXCHANGE,
			  JI_FlowEncryptor_static.Encryption.AES_CBC_MD5,
			  true)
			};

  // Reads the comma-separated protocol list from the system property
  // key_label (default conn_protocol_string) and adds the mechanisms of
  // each supported entry to the accept sets.

  public static void parse(String key_label, String conn_protocol_string,
			 int[] encryption_accept, int[] key_exchange_accept)
			   throws IOException {
    String tokens[] = System.getProperty(key_label, conn_protocol_string).split(",");

    int m, t;
    int found = 0;
    String token;

    for (t = 0; t < tokens.length; t++) {
      token = tokens[t].trim().toUpperCase();
      found = 0;

      for (m = 0; found == 0 && m < map.length; m++) {

	if (map[m].equals(token))
	{
	  found = 1;

	  // Add for additive protocol strings.

	  if (map[m].isSupported()) {
	      key_exchange_accept[0] |= map[m].kex.ord();
	      encryption_accept[0] |= map[m].enc.ord();
	  }
	}
      }

      if (found == 0) {
 	throw new JI_FlowException(JI_FlowException.EBADENCOPT, null, "parse");
      }
    }
  }


} // ******************************* END OF CLASS JI_Flow *********************************

// ****************************************************************************
// END OF FILE JI_Flow.java
// ****************************************************************************
