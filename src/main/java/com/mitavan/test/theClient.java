/*
 * Test client that sends bytes over TCP through a stack of flow layers headed by a JI_FlowHead.
 * main builds the buffered client from a host and port, writes an ASCII string when connected,
 * then closes. The encrypting constructor inserts a block or AES-CBC layer and then a TCP layer
 * below the head, opens it, and runs a self-check on a separate TCP flow. The other constructor
 * gets its head from JI_Flow.connectToServer and sets the read capacity. read, getReadData, write
 * and close all share that one head.
 */
package com.mitavan.test;

import com.mitavan.net.JI_Flow;
import com.mitavan.net.JI_FlowAES_CBC;
import com.mitavan.net.JI_FlowBlock;
import com.mitavan.net.JI_FlowBufferedHead;
import com.mitavan.net.JI_FlowHead;
import com.mitavan.net.JI_FlowPhysical;
import com.mitavan.net.JI_FlowTCP;

import java.io.IOException;

public class theClient
{
	private JI_FlowHead _client;
	private int _capacity;
	private byte[] _buffer;

	
	public static void main(String[] args){
		System.out.println("foo");
		// args[0] is the host and args[1] the port; 2048 becomes the byte count each read asks
		// for.
		theClient c = new theClient(args[0],Integer.parseInt(args[1]), 1, 2048);
		System.out.println("HI!");
		String s = "Hi!";
		// isValid is false when connectToServer threw, so nothing is written or closed.
		if (c.isValid()) {
			try {
				c.write(s.getBytes("US-ASCII"));
			} catch (Exception e){
				e.printStackTrace();
			}
			c.close();
		}
		
	}
	
	public theClient(String host, int port, byte[] key, byte[]  iv, boolean encrypt)
	{   _client = new JI_FlowHead();
	    _client.name("Client");
		try {
			// encrypt picks AES-CBC with the given key and iv; otherwise a JI_FlowBlock layer is
			// used.
			if (!encrypt) {
				new JI_FlowBlock().insertBelow(_client);
			} else {
				new JI_FlowAES_CBC(key,iv).insertBelow(_client);
			}
	    	JI_FlowPhysical JFT =  new JI_FlowTCP(host, port, false, 0,0);
	    	JFT.name("clientConnection");
	    	JFT.insertBelow(_client);
	    	JFT.open();
	    } catch (java.io.IOException io) {
	           System.out.println("Caught java.io.IOException");
	           System.out.println(io);
	           io.printStackTrace();
	    }
        // Self-check: a second open() and a write() after close() must both throw
        JI_FlowTCP f = new JI_FlowTCP(host, port, false, 0,0);
        try {
        	f.open();
        }
        catch (Exception e2) {
        	System.out.println("Unexpected exception opening JI_FlowTCP");
        	e2.printStackTrace();
        }
        boolean failed = false;
        try {
        	f.open();
        }
        catch (IOException e3) {
        	failed = true;
        }
        if (!failed) {
        	(new Error("open() after open didn't throw as expected")).printStackTrace();
        }
        try {
        	f.close();
        } catch (IOException e4) {
        	e4.printStackTrace();
        }
        // Reset so the write check does not inherit true from the open check.
        failed = false;
        try {
        	f.write(new byte[] { 8,0,8});
        }
        catch (IOException e5) {
        	failed = true;
        }
        if (!failed) {
        	(new Error("write() after close didn't throw as expected")).printStackTrace();
        }
	}
	
	public theClient(String host, int port, int close,int capacity)
	{   
	    createBuffer(capacity);
	    try {
	    	JI_FlowPhysical JFT =  new JI_FlowTCP(host, port, false, 0,0);
        	JFT.name("clientConnection");
	    	_client = JI_Flow.connectToServer(JFT);
	    	_client.name("BufferedClient");
	    } catch (java.io.IOException e) {
	    	e.printStackTrace();
	           // Nulling the head here is what makes isValid report the failed connection.
	           _client = null;  
	    } 
	}
	
	public boolean isValid()
	{
		return _client != null;
	}
	
	/**
	 * Only the size is stored; each read allocates its own array of this length.
	 */
	public void createBuffer(int capacity){
		_capacity = capacity;
	}
	

	public int read(int deadman) {
		try
		{
			// A fresh array per call leaves any array returned earlier by getReadData unchanged.
			byte[] buffer = new byte[_capacity];
			if(buffer == null){
				System.out.println("buffer is NULL!");
				return -1;
			}
			if(_client == null){
				System.out.println("_client is NULL!");
				return -1;
			}
			int b =  _client.read(buffer, 0, _capacity,deadman);
			// _buffer is replaced only after a read returns, so on an exception the previous data
			// and -1 remain.
			_buffer = buffer;
			return b;
		}
		catch (IOException e) {
			System.out.println("caught java io exception - theClient.read()");
			System.out.println(e);
		}
		catch (Exception e) {
			System.out.println("caught java exception - theClient.read()");
			System.out.println(e);
			e.printStackTrace();
		}
		return -1;
	}       

	public byte[] getReadData()
	{
		return _buffer;
	}
	
        /**
         * Returns 0 on success and -1 for a null buffer or an IOException.
         */
        public int write(byte []buffer){
                try	{
                	if(buffer == null){
         				System.out.println("theClient.write() buffer == null!");
         				return -1;
         			}
                    _client.write(buffer);
                    // Buffered heads hold data until flushed, so flushing here sends it before
                    // write returns.
                    if (_client instanceof JI_FlowBufferedHead) {
                    	((JI_FlowBufferedHead)_client).flush();
                    }
                    return 0;
                }
                
                catch (IOException e){
                	System.out.println("caught java io exception - theClient.write()");
          			System.out.println(e);
                    return -1;
                }
      
        }

        public void close(){

            if(_client != null)
            {   try{ _client.close(); 
                    } 
    				catch (IOException e ){}
    				finally{
    								// The head is dropped even if close throws, so a second close
    								// does nothing.
    								_client = null;
    				}
            }
        }
}
