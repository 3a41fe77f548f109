package com.mitavan.net;

import java.io.IOException;

/**
 *  JI_FlowException class.  Exception for error conditions 
 *                           resulting from Flow operations.  
 */
public class JI_FlowException extends IOException 
{
	private static final long serialVersionUID = 1L;

	 // Flow codes
    public static final int ENOTSUP= 1;		/* Operation not supported */
    public static final int EPROTO= 2;		/* Protocol error */
    public static final int ENOCOMCRYPT= 3;	/* Can't agree on cryptographic protocol */
    public static final int ENOCOMKEY= 4;	/* Can't agree on key exchange protocol */
    public static final int EFLOWCLOSED= 6;	/* Flow closed */
    public static final int ECRYPTO= 7;		/* Crypto error */
    public static final int EBADNEGVER= 8;	/* Bad negotiation version */
    public static final int EBADENCVAL= 9;	/* bad Encryption value */
    public static final int EBADKEXVAL= 10;	/* bad KeyExchange value */
    public static final int EBADFLAGS= 11;	/* Bad flags */
    public static final int EBADDHKEX= 12;	/* DH Key Exchange failed */
    public static final int EBADENCOPT= 13;	/* Invalid encryption option */
    public static final int EKEEPALIVE= 14;	/* failure to send KeepAlive */
    public static final int EBADIPV4ADDR= 15;	/* Bad IPv4 addr */
    public static final int EBADIPV4NODENAME= 16; /* Bad IPv4 node name */
    public static final int EBADIPV6ADDR= 17;	/* Bad IPv6 addr */
    public static final int EBADIPV6NODENAME= 18; /* Bad IPv6 node name */
    public static final int EBADADDRFAMILY= 19;	/* Bad address family */
    public static final int EWRONGADDRFAMILY= 20; /* Wrong address family */
    public static final int EIPV4BADPREFIX= 21;
    public static final int EIPV6BADPREFIX= 22;
    public static final int EIPV6NOTSUPPORTED= 23;
    public static final int EIPV6NOTENABLED= 24;
    public static final int EBADSOCKADDRSTRING= 25;	/* Bad addr spec */
    public static final int EBADHOSTADDRSTRING= 26;	/* Bad host addr spec */
    public static final int EBADPORT= 27;	        /* bad port specification */

    
	/** The error code associated with this operation
    */
    public int code= 0;

	/**
	 * These two constructors leave code at 0.
	 */
	public JI_FlowException() 
	{
	}

	public JI_FlowException(String message) 
	{
    	super(message);
	}

	/**
	 * Gives the same message as the three-argument form with no flow and no source.
	 */
	public JI_FlowException(int code)
	{
		super(getGripe(code, null, null));

		this.code= code;
	}

	/**
	 * fl.info() is called while the message is built, so the text carries the flow's state, such
	 * as the buffer dumps from JI_FlowBufferedHead.
	 */
	public JI_FlowException(int which_ex, 	JI_Flow fl, String got_from)
	{
		super(getGripe(which_ex, fl, got_from));

		this.code=which_ex;
    }

	/**
	 * Unknown codes get generic text rather than an error, so a new code needs its own case here
	 * to get a specific message.
	 */
	static String getGripe(int which_ex, JI_Flow fl, String got_from)
	{
	    String gripe;

		switch(which_ex)
		{
	    	case ENOTSUP: gripe= "Operation not supported."; break;
	    	case EPROTO: gripe= "Protocol error."; break;
	    	case ENOCOMCRYPT: gripe= "Can't agree on cryptographic protocol."; break;
	    	case ENOCOMKEY: gripe= "Can't agree on key exchange protocol."; break;
	    	case EFLOWCLOSED: gripe= "Flow Closed."; break;
	    	case ECRYPTO: gripe= "Crypto error"; break;
	    	case EBADNEGVER: gripe="Bad negotiation version"; break;
	    	case EBADENCVAL: gripe="Bad encryption value"; break;
	    	case EBADKEXVAL: gripe="Bad key exchange value"; break;
	    	case EBADFLAGS: gripe="Bad flags"; break;
	    	case EBADDHKEX: gripe="DH Key Exchange failed"; break;
	    	case EBADENCOPT: gripe="Encryption option in environment variable is invalid and will be ignored"; break;
	    	case EKEEPALIVE: gripe="Failure to send KeepAlive"; break;
	    	case EBADIPV4ADDR: gripe= "Bad IPv4 address"; break;
	    	case EBADIPV4NODENAME: gripe= "Bad IPv4 node name"; break;
	    	case EBADIPV6ADDR: gripe= "Bad IPv6 address"; break;
	    	case EBADIPV6NODENAME: gripe= "Bad IPv6 node name"; break;
	    	case EBADADDRFAMILY: gripe= "Bad address family"; break;
	    	case EWRONGADDRFAMILY: gripe= "Wrong address family"; break;
	    	case EIPV4BADPREFIX: gripe = "Bad IPv4 prefix"; break;
	    	case EIPV6BADPREFIX: gripe = "Bad IPv6 prefix"; break;
	    	case EIPV6NOTSUPPORTED: gripe = "IPv6 not supported"; break;
	    	case EIPV6NOTENABLED: gripe = "IPv6 not enabled"; break;
	    	case EBADSOCKADDRSTRING: gripe = "Bad socket address"; break;
	    	case EBADHOSTADDRSTRING: gripe = "Bad host address"; break;
	    	case EBADPORT: gripe = "Bad port"; break;

	    	default:	     gripe= "Unknown or nonspecific error"; break;
		}

		// With a flow, the text, class name, "::", got_from and info() run together. With only
		// got_from, the result is the text plus " ::got_from". With neither, it is the bare text.
		if (fl != null)
    	  gripe= gripe + " "+fl.getClass().getName()+"::"+got_from+fl.info();
		else if (got_from != null)
		  gripe= gripe + " ::" + got_from;

        return gripe;
	}
}
