/*
 * Serves a flow from memory: reads take bytes from the input ByteBuffer, whose position marks how
 * much has been consumed, and writes append to a 256 KiB output ByteBuffer. putInput adds more
 * input, getOutput drains what was written, and info shows the output without draining it. Both
 * reads first act on a pending close request, so a closed flow throws IOException. When input is
 * empty, the four-argument read sleeps for the deadman period and then returns 0 instead of
 * signalling end of stream.
 */
package com.mitavan.net;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * In-memory flow where reads drain input and writes accumulate in output. nReads counts read
 * calls, and nWrites write calls.
 */
public class JI_FlowBytes extends JI_FlowPhysical
{
    public int nReads = 0;
    public int nWrites = 0;
    
    public ByteBuffer input;
    public ByteBuffer output;

    public JI_FlowBytes(byte[] bytesIN)
    {
        this(bytesIN, bytesIN.length);
    }
    
    /**
     * bufLen is the input capacity and leaves room for putInput to add bytes later. The limit is
     * set to the data length and rewind sets the position to 0, so at first exactly the given
     * bytes are readable: with 4 bytes and bufLen 16, position is 0, limit 4 and capacity 16.
     */
    public JI_FlowBytes(byte[] bytesIN, int bufLen)
    {
        if(bufLen < bytesIN.length)
            throw new IllegalArgumentException("Passed in bufLen must be >= " 
                                               + "length of passed in data");
        input = ByteBuffer.allocate(bufLen);
        input.limit(bytesIN.length);
        input.put(bytesIN);
        input.rewind();
        output = ByteBuffer.allocate(256*1024);
    }

    /**
     * Copies everything written so far without consuming it. flip exposes bytes 0 up to the
     * position, and restoring the saved position and limit lets later writes keep appending.
     */
    private byte[] getOutBytes()
    {
        int posn = output.position();
        int limit = output.limit();
        output.flip();
        byte[] bytes = new byte[output.limit()];
        output.get(bytes, 0, bytes.length);
        output.limit(limit);
        output.position(posn);
        return bytes;
    }
    
    public String info(String linePrefix)
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append("Reading at position ");
        bldr.append(input.position());
        bldr.append(" from ");
        bldr.append("\"");
        bldr.append(JI_FlowBytes.toHex(input.array()));
        bldr.append("\"");
        bldr.append(";\n");
        bldr.append(linePrefix);
        bldr.append("current output \"");
        byte[] bytes = getOutBytes();
        bldr.append(JI_FlowBytes.toHex(bytes));
        bldr.append("\"");
        return bldr.toString();
    }

    /**
     * Each byte gives two uppercase digits. Masking with 0xf drops the sign extension of the
     * shift, so byte -1 gives "FF" and 0x0A gives "0A".
     */
    public static String toHex(byte[] bytes)
    {
        StringBuffer buff = new StringBuffer();
        char[] ascii = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        
        int count = bytes.length;
        for(int index=0; index<count; index++)
        {
            int hiNibble = (bytes[index] >> 4)&0xf;
            int loNibble = bytes[index]&0xf;
            buff.append(ascii[hiNibble]);
            buff.append(ascii[loNibble]);
        }
        return buff.toString();
    }
    
    @Override
    protected void doOpen()
    {
    }
    
    public JI_FlowPhysical awaitConnection()
        throws IOException
    {
        throw new IOException();
    }
    
    @Override
    protected void doClose()
    {
    }
    
    /**
     * nReads counts the call even when it then throws. A drained input returns 0, not -1, and at
     * most data.length bytes are copied from the current position.
     */
    public int read(byte[] data)
        throws IOException
    {
        nReads++;

        // If we were explicitly closed, now is the time to do it
        if(this._closeRequest)
            close();
        if(!isOpen())
            throw new IOException();
        
        if(!input.hasRemaining())
            return 0;
        else
        {
            int amt = Math.min(data.length, input.remaining());
            try
            {
                input.get(data, 0, amt);
            }
            catch(BufferOverflowException e)
            {   
                return 0;
            }
            return amt;
        }
    }
        
        
    @Override
    public int read(byte[] data, int offset, int end, int deadman)
        throws IOException
    {
        nReads++;

        // If we were explicitly closed, now is the time to do it
        if(this._closeRequest)
            close();
        if(!isOpen())
            throw new IOException();
        
        // Nothing to read
            
        if(end == offset)
            return 0;

        if(end<offset)
                throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "read");

        // With no input the call blocks until deadman seconds have passed, sleeping again after an
        // early interrupt, and then returns 0. A deadman of 0 or less returns at once.
        if(!input.hasRemaining())
        {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + deadman*1000;
        
            while(true)
            {
                if(startTime < endTime)
                {
                    try
                    {
                        // simulate blocking i/o by sleeping
                        Thread.sleep(endTime - startTime);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    
                    startTime = System.currentTimeMillis();
                }
                else
                    break;
            }
            return 0;
        }
        else
        {
            // end is an exclusive index, so end-offset bytes are wanted, cut down to what remains
            // in input.
            int amt = Math.min(end-offset, input.remaining());
            try
            {
                input.get(data, offset, amt);
            }
            catch(BufferOverflowException e)
            {
                long startTime = System.currentTimeMillis();
                long endTime = startTime + deadman*1000;
            
                while(true)
                {
                    if(startTime < endTime)
                    {
                        try
                        {
	                    // simulate blocking i/o by sleeping
                            Thread.sleep(endTime - startTime);
                        }
                        catch(InterruptedException ie)
                        {
                        }
                        
                        startTime = System.currentTimeMillis();
                    }
                    else
                        break;
                }
                return 0;
            }
            return amt;
        }
    }
    
    
    public void write(byte[] data)
        throws IOException
    {
        nWrites++;

        if(!isOpen())
            throw new IOException();
        
        output.put(data);
    }

    /**
     * end is an exclusive index into bytes. A put larger than the output's remaining room throws
     * BufferOverflowException from ByteBuffer.
     */
    public void write(byte[] bytes, int offs, int end)
        throws IOException
    {
        nWrites++;

        if(!isOpen())
            throw new IOException();
        
        if(end - offs < 0) throw new IOException();
        output.put(bytes, offs, end - offs);
    }
    
 
    /**
     * Unlike getOutBytes, this drains the output: after all written bytes are copied, compact
     * leaves position 0 and limit at capacity, so the next call returns only later writes.
     */
    public byte[] getOutput()
    {
        output.flip();
        byte[] data = new byte[output.limit()];
        output.get(data, 0, data.length);
        output.compact();
        return data;
    }
    
    /**
     * compact moves the unread input to the front, put appends after it, and flip makes both
     * readable from position 0. With 2 of 5 bytes unread and 3 added, 5 bytes become readable;
     * growth past bufLen throws BufferOverflowException.
     */
    public void putInput(byte[] data)
    {
        input.compact();
        input.put(data);
        input.flip();
    }
    
}
