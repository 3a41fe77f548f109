/*
 * Opens a flow to a target host through an HTTP proxy instead of connecting directly. doOpen
 * connects a socket to the proxy and writes a CONNECT request naming the target and _port. It then
 * uses readLine to read the status line and the reply headers. Once the reply ends, the reads and
 * writes inherited from JI_FlowTCP run over the tunnelled socket.
 */
package com.mitavan.net;

import java.io.IOException;
import java.net.Socket;

/**
 *
 * Class defining the methods that manipulate and inspect a TCP flow through a proxy.
 *
 */

public class JI_FlowTCPProxy extends JI_FlowTCP {

    private String _proxyHost;
    private int _proxyPort;
    private String _proxyAuthString;
    private String _additionalHeaders;
    
    public JI_FlowTCPProxy(String proxyHost,
    		int proxyPort,
    		String proxyAuthString,
    		String additionalHeaders,
    		String host,
    		int port)
    {
    	super(host, port, false, 0, 0);
    	_proxyHost = proxyHost;
    	_proxyPort = proxyPort;
    	_proxyAuthString = proxyAuthString;
    	_additionalHeaders = additionalHeaders;
    }
    
    public String className() {
        return "JI_FlowTCPProxy";
    }
    
    public String info() {
        return info ("");
    }
    
    public String info(String indent) {
        return indent;
    }
    
    protected void doOpen() throws IOException {

	// parseHostFamily rejects a host string that carries its own port, so the tunnel port always
	// comes from _port.
	String directConnectTarget = JI_FlowResolver.parseHostFamily(_host).getAddress();
	
        // connect to proxy
	try {
	    // The read and write bits are cleared only after the proxy socket connects; if the
	    // constructor throws, they stay set.
	    _socket = new Socket(_proxyHost, _proxyPort);
	    // This clears the same characteristic bits as JI_FlowTCP.doOpen.
	    _characteristics &= ~Characteristics.NOREAD;	// reads are refused while it is set
	    _characteristics &= ~Characteristics.NOWRITE; // set again on close
	    
            // send connect command
	    String connectCommand = "";
	    // With target host.example and _port 443, the request line reads "CONNECT host.example:443
	    // HTTP/1.1".
	    connectCommand += "CONNECT " + directConnectTarget + ":" + Integer.toString(_port) + " HTTP/1.1" + "\r\n";	    connectCommand += "Host: " + directConnectTarget + ":" + Integer.toString(_port) + " " + "\r\n";
            if (_proxyAuthString != null)
            {
                connectCommand += "Proxy-Authorization: " + _proxyAuthString + "\r\n";
            }
	    connectCommand += "Upgrade: TLS/1.0" + "\r\n";
	    connectCommand += "Connection: Upgrade" + "\r\n";
	    // The extra headers are appended verbatim, so they must end in CRLF themselves or they run
	    // into the closing blank line.
	    if (_additionalHeaders != null)
	    {
		connectCommand += _additionalHeaders;
	    }
	    connectCommand += "\r\n";
	    
	    // Each char is cast to one byte, keeping only its low 8 bits.
	    byte[] data = new byte[connectCommand.length()];
	    for (int i = 0; i < connectCommand.length(); i++)
	    {
		data[i] = (byte)connectCommand.charAt(i); 
	    }
            _socket.getOutputStream().write(data);
            // Flushing sends the request before readLine blocks waiting for the reply.
            _socket.getOutputStream().flush();
	    
            // read reply
            String reply = readLine();
            
            // find HTTP status code, the three characters after the first space; it must be 2xx
            StringBuffer codeStr;
            int firstSpace = reply.indexOf(' ');
            // For "HTTP/1.1 200 OK", firstSpace is 8 and characters 9 to 11 hold "200"; a 407
            // reply fails here because its first digit is not '2'.
            if (firstSpace == -1 || firstSpace + 3 >= reply.length() || reply.charAt(firstSpace + 1) != '2') {
                // There is no 2xx status code
                throw new IOException("\nThe reponse from the proxy was: " + reply);
            }
            codeStr = new StringBuffer();
            codeStr.append(reply.charAt(firstSpace + 1));
            codeStr.append(reply.charAt(firstSpace + 2));
            codeStr.append(reply.charAt(firstSpace + 3));
            try {
               // The parsed value is discarded; this only confirms that the three characters are
               // digits.
               Integer.parseInt(codeStr.toString());
            } catch (NumberFormatException e) {
                // It wasn't an integer
                throw new IOException("\nThe reponse from the proxy was: " + reply);
            }

            // readLine drops only the '\n', so the blank line ending the headers arrives as "\r".
            while (readLine().charAt(0) != '\r')
            {
                // Keep reading until we get a carriage return.
            }
	} catch (IOException ex){
	    // This also catches the flow-closed error from readLine, so every failure surfaces as a
	    // plain IOException naming the target and the proxy.
	    throw new IOException("\nFailure to connect to " + directConnectTarget + ":" + Integer.toString(_port)
                + "; using proxy: " + _proxyHost + ":" + Integer.toString(_proxyPort) + ":" + ex.getMessage());
	}
        return;
    }
    
    /**
     * Reading one byte at a time consumes nothing past the newline, which leaves any tunnelled
     * data after the headers for later reads.
     */
    protected String readLine() throws IOException {
	if (_socket == null || !_socket.isBound()) {
	    throw new IOException();
	}
	StringBuffer buf = new StringBuffer();
	byte[] oneByte = new byte[1];
	while (true) {
	    int n = _socket.getInputStream().read(oneByte);
	    if (n == 1) {
		char c = (char)oneByte[0];
		if (c == '\n') {
		    break;
		}
		buf.append(c);
	    } else if (n == -1) {
		// End of stream before a newline discards the partial line.
		throw new JI_FlowException(JI_FlowException.EFLOWCLOSED, this, "JI_FlowTCPProxy.readLine");
	    }
	}
	return buf.toString();
    }
}
