package com.mitavan.net;

import java.io.IOException;
import java.net.SocketTimeoutException;

/* JI_FlowBufferedHead class.  JI_Flow class that implements buffered I/O. 
 *
 * Subclass of JI_FlowHead. 
 *
 * JI_FlowBufferedHead is a subclass of JI_FlowHead that buffers input and output on
 * the stack above this object. 
 *
 */

public class JI_FlowBufferedHead extends JI_FlowHead
{
    /* JI_FlowBufferedHead.info()
     *
     * Describes the read and write buffers.
     */
    public String info(String linePrefix) 
    {
        StringBuilder info= new StringBuilder();
        info.append(linePrefix).append(_rbuf.info(linePrefix, true,
                                                  _minUnget)).append("\n");
        info.append(linePrefix).append(_wbuf.info(linePrefix, false,
                                                  _minUnget));
        return info.toString();
    }

    /**
     * Byte store used in both directions. For reading, bytes in [next, last) are unread and the
     * space before next is room for unget(). For writing, [BUFFER_START, next) is output not yet
     * flushed. end equals buf.length.
     */
    protected class Buffer
    {
        public byte[] buf;    // byte array
        public static final int BUFFER_START= 0;
        public int next;      // next position
        public int last;      // last position + 1
        public int end;       // buf.length! 

        int size() { return end; }
        int avail() { return end-next; }
        boolean isFull() { return end==next; }
        /**
         * For the write buffer this is true exactly when nothing is pending.
         */
        boolean isEmpty() { return next==BUFFER_START; }

        String info(String linePrefix) { return info(linePrefix, false); }
        String info(String linePrefix, boolean forRead)
        {
            return info(linePrefix, forRead, 0);
        }
        String info(String linePrefix, boolean forRead, int _minUnget)
        {
            String answer= "";

            if (buf == null)
                return "{" + (forRead? "Read" : "Write") + " buffer deleted}";

            // start sits up to 16 bytes before next, and stop is at most 32 bytes past start. With
            // next 40 and end 2080, start is 24 and stop is 56, so bytes 24 through 55 are printed.
            int start= (next>=0x10)? next-0x10 : 0;
            int stop= (start+0x20 > end)? end : start + 0x20;
            int unget= 0;
            int _last= 0;

            if (forRead)
            {
                answer= "Read buffer, " + (last-next) + " bytes available of " 
            	    + size() + "\n" + linePrefix;
                unget= _minUnget;
                _last= last;
            }
            else
                answer= "Write buffer, " + (next-BUFFER_START) + " bytes written of "
                	+ size() + "\n" + linePrefix;

            // Markers placed before a byte are '<' for the unget boundary, '^' for next, '|' for
            // last and ']' for end. For the write buffer, unget and _last stay 0, so '<' and '|'
            // sit at the opening bracket.
            for (int addr= start; addr < stop; addr++)
            {
                if (addr == BUFFER_START) answer += "[";
                if (addr == unget) answer += "<";
                if (addr == next) answer += "^";
                if (addr == _last) answer += "|";
                if (addr == end) answer += "]";

                // toHexString sign-extends negative bytes, so -1 gives "ffffffff". Only the last
                // two digits are kept, and a single digit gets a leading zero.
                String str= Integer.toHexString(buf[addr]);
                switch(str.length())
                {
                case 0:
                    answer += "??";
                    break;

                case 1: 
                    answer += "0";
                    break;

                default:
                    str= str.substring(str.length()-2);
                }

                answer += str;
                if ((addr-start & 0x3)==0x3)
                    answer += ' ';
            }
            if (stop != end) answer += "]";

            return answer;
        }

        // constructor
        //
        Buffer(int size, int _minUnget, boolean forRead) 
        {
            buf= new byte[size];
            end= size;
            // The read buffer starts empty at _minUnget, leaving the first _minUnget bytes free
            // for pushed-back bytes.
            if (forRead)
            {
                last= _minUnget;	// make room so we can 'unget()'
                next= _minUnget;
            }
            else	        	// for writing
            {
                next= BUFFER_START;
                last= end;
            }
        }
    }

    /* JI_FlowBufferedHead.JI_FlowBufferedHead()
     *
     *
     *  - writeSize measured in bytes
     */
    public JI_FlowBufferedHead()
    {
        this(2048, 32, -1);
    }

    public JI_FlowBufferedHead(int readWriteSize)
    {
        this(readWriteSize, 32, -1);
    }

    public JI_FlowBufferedHead(int readWriteSize, int _minUnget)
    {
        this(readWriteSize, _minUnget, -1);
    }

    public JI_FlowBufferedHead(int readSize, int _minUnget, int writeSize)
    {
        // The unget reserve is added on top, so the default read buffer is 2048 + 32 = 2080 bytes
        // and still offers 2048 for data.
        _rbuf= new Buffer(readSize + _minUnget, _minUnget, true);
        if (writeSize == -1)
            writeSize= readSize;
        _wbuf= new Buffer(writeSize, _minUnget, false);
        this._minUnget= _minUnget;
        _characteristics |= Characteristics.BUFFERED;
    }

    private Buffer _rbuf; // for reading
    private int _minUnget;
    private Buffer _wbuf; // for writing

    public String _connectionProperties;


    //////////////////////// Reading //////////////////////////


    /* JI_FlowBufferedHead.fillRead(byte[], int, int, int)
     *
     * implement buffered reads from the stack below
     *
     *  - number of bytes to read is min(count, bytes.length - offset, limit)
     *  - operation suspends until that many bytes have been read (assuming limit > 0)
     *  - limit is not inconsistent with count or offset
     *  - offset >= 0
     *
     */
    public int fillRead(byte[] bytes, int off, int count, int limit)
     throws IOException
    {
        return fillRead(bytes, off, count, limit, _downstream.getDeadman());
    }

    /**
     * Copies into bytes at off until count bytes have arrived, refilling from downstream whenever
     * the buffer is empty. A count of 0 still tries one refill but returns 0 if it yields nothing.
     * limit caps the bytes taken from downstream, and 0 means no cap. Bad arguments throw ENOTSUP.
     */
    private int fillRead(byte[] bytes, int off, int count, int limit, 
                         int deadman)
        throws IOException
    {
        int room= bytes.length-off;
        int tot= 0;
        if (limit==0) limit= Integer.MAX_VALUE;

        if (count > room || count > limit)
            throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "fillread");

        // ignore unget() area in this test
        if (Buffer.BUFFER_START+_minUnget>_rbuf.end) 
            throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "fillread");

        if (off<0)
            throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "fillread");

        // No more than count bytes are copied; a count of 0 takes what one refill brings.
        if (count>0)
            room= count;

        long millis;
        millis= 0;
        int target= (count==0)? 1 : count;
        int localDeadman= deadman;
        long t0 = System.currentTimeMillis();
        
        while (tot<target)
        {
            int ri= _rbuf.next;   // input pointer
            int ro= _rbuf.last;   // output pointer

            int clen= ro-ri;  // count of bytes in buffer

            // If nothing in buffer, read from downstream

            if (clen==0)
            {
            	// A refill always restarts just past the unget reserve, so downstream gets all the
            	// usable space and the reserve is kept.
            	ri= Buffer.BUFFER_START + _minUnget;
            	_rbuf.next= ri;
            	_rbuf.last= ri;

            	int max= _rbuf.end - ri; // usable buffer space
            
            	if (max > limit)
                    max= limit;

            	// When there is too little space for a downstream read, this fails if nothing was
            	// copied and otherwise returns the partial count.
            	if (max < minBufsize())
            	{
            	    if (tot==0)
            	        throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "fillread");
                    else
            	        return tot;
            	}

            	// The third argument is an end position, ri+max, not a length.
            	clen= _downstream.read(_rbuf.buf, ri, ri+max, localDeadman);
            	// deadman is in seconds, and adding 500 ms rounds to the nearest second. With
            	// deadman 10 and 1600 ms elapsed since the first read, millis is 2100 and
            	// localDeadman becomes 8.
            	millis = (System.currentTimeMillis() - t0) + 500;
            	localDeadman = (int)(deadman - (millis / 1000));
                // This fires once the budget reaches zero and this read returned nothing; bytes
                // already read are the caller's.
                if (clen == 0 && localDeadman <= 0)
                {
                    throw new SocketTimeoutException("JI_FlowBufferedHead - fillRead");
                }
                
            	// With count > 0, an empty read loops and tries again.
            	if (clen==0)
                {
            	    if (count == 0)
                    {
            	        // a request for zero bytes returns 0 when nothing was read
            	        return 0;
            	    }
            	}

            	ro= ri+clen; 
            	_rbuf.last= ro;
            } // on return, ro and ri are pointers to recent data

            clen= ro-ri;	// length of valid data in read buffer 
            if (clen>room)
                clen= room;	// length of copy, maybe limited by output buffer

            System.arraycopy(_rbuf.buf, ri, bytes, off, clen);

            off += clen;	// offset in output buffer
            ri += clen;		// next byte to read in bytes
            _rbuf.next= ri;

            room -= clen;	// room in output
            tot += clen;	// total length to return
            limit -= clen;	// amount still available for downstream reads
        }
        return tot;
    }


    /* JI_FlowBufferedHead.read(byte[], int, int, int, int)
     *
     * implement buffered reads from the stack below
     *
     *  - returns what is in the buffer, up to count - offset bytes
     *  - if the buffer is empty, it is refilled from downstream
     *  - offset >= 0
     *
     */
    public int read(byte[] bytes, int limit)
     throws IOException
    {
        return read(bytes, 0, bytes.length, limit, _downstream.getDeadman());
    }

    @Override
    public int read(byte[] bytes)
        throws IOException
    {
        return read(bytes, 0, bytes.length, _downstream.getDeadman());
    }

    @Override
    public int read(byte[] bytes, int off, int count, int deadman)
        throws IOException
    {
        return read(bytes, off, count, 0, deadman);
    }

    /**
     * count acts as an end position here, so at most count-off bytes are copied. Bytes already
     * buffered are returned without any downstream read.
     */
    public int read(byte[] bytes, int off, int count, int limit, int deadman)
        throws IOException
    {
        int clen= _rbuf.last-_rbuf.next;
        // An empty buffer is refilled for at least one byte. fillRead takes that byte, which is
        // put back, so the copy below returns it with the rest of the refill, bounded by count.
        if (clen==0)
        {
            fillRead(bytes, off, 1, limit, deadman);
            _rbuf.next--;
            clen= _rbuf.last-_rbuf.next;
        }
        if (clen>count-off)
            clen= count-off;
        System.arraycopy(_rbuf.buf, _rbuf.next, bytes, off, clen);
        _rbuf.next += clen;
        return clen;
    }

    public byte getByte()
        throws IOException
    {
        byte[] dst= new byte[1];
        while(read(dst)!=1) { }
        return dst[0];
    }
    
    public byte getByte(int limit)
        throws IOException
    {
        byte[] dst= new byte[1];
        while(read(dst, limit)!=1) { }
        return dst[0];
    }
    
    public String readLine()
        throws IOException
    {
        return readLine(true);
    }
    
    public String readLine(boolean do_delete_cr)
        throws IOException
    {
        return readLine(do_delete_cr, true);
    }
        
    /**
     * Reads one byte at a time up to '\n', which is dropped. Each byte becomes one char with no
     * charset decoding. When unrestricted is false, each downstream read is capped at minBufsize()
     * bytes.
     */
    public String readLine(boolean do_delete_cr, boolean unrestricted)
        throws IOException
    {
        StringBuffer sb= new StringBuffer();
        char ch;
        int limit= (unrestricted)? 0 : minBufsize();
        
        while((ch=(char)getByte(limit)) != '\n')
        {
            sb.append(ch);
        }

        if (do_delete_cr)
        {
            if (sb.length()>0)
            {
                if (sb.charAt(sb.length()-1)=='\r')
                    return sb.substring(0, sb.length()-1);
            }
        }
        return sb.toString();
    }

    /* JI_FlowBufferedHead.readBypass()
     *
     * Bypass the buffer on input and read directly from below. 
     *
     */
    public int readBypass(byte[] bytes)
        throws IOException
    {
        // This skips the read buffer, so bytes already buffered are not returned first.
        return _downstream.read(bytes);
    }

    // Pushback operations. 

    public int minUnget()
    {
        return _minUnget;
    }

    public void unget(byte[] bytes, int count)
    {
        // Pushback room is everything before next: the reserve plus bytes already consumed. Right
        // after a default refill, 32 bytes fit and 33 go to ungetHard(), which drops them here.
        if (_rbuf.next-Buffer.BUFFER_START < count)
            ungetHard(bytes);
        else
        {
            _rbuf.next -= count;
            System.arraycopy(bytes, 0, _rbuf.buf, _rbuf.next, count);
        }
    }

    public void ungetChar(byte ch)
    {
        byte[] dst= new byte[1];
        dst[0]= ch;
        unget(dst, 1);
    }

    protected void ungetHard(byte[] bytes)
    {
        // called when the unget area is too small; does nothing here
    }


    // Buffer reset operations

    void clearInputBuffer()
    {
        _rbuf.next= _rbuf.last;
    }

    ///////////////////////////////// Writing /////////////////////////

    /* JI_FlowBufferedHead.write(byte[], int, int)
     *
     * Buffered write
     *
     */
    @Override
    public void write(byte[] data)
        throws IOException
    {
        write(data, 0, data.length);
    }
    
    /**
     * end is an exclusive end position, so need is end-offset.
     */
    @Override
    public void write(byte[] bytes, int offset, int end)
        throws IOException
    {
        if (end==offset)
            return;
        if (end<offset)
            throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "write");

        int no_write, avail, segs;
        int need= end-offset;

        /*  Buffering rules
         *
         *  1.  If nothing is in the buffer and 'count' > avail, write multiple
         *      full buffer lengths directly on the downstream flow
         *  2.  Otherwise, copy all we can into the buffer.
         *  3.  Flush, if buffer full.  
         *  4.  Go back to (1) if not all data output.
         *
         */
        do
        {
            no_write= 0;

            // With an empty 2048-byte buffer and need 5000, 4096 bytes go down in one call and the
            // other 904 are buffered on the next pass.
            if (_wbuf.isEmpty() && need > _wbuf.avail())
            {
                avail= _wbuf.size();
                segs= need/avail;	// number of segments
                no_write= segs*avail;
                _downstream.write(bytes, offset, offset + no_write);
            }
            else if (!_wbuf.isFull())
            {
                avail= _wbuf.avail();
                no_write= need > avail ? avail : need;

                System.arraycopy(bytes, offset, _wbuf.buf, _wbuf.next, no_write);
                _wbuf.next += no_write;
            }
            // else: buffer full

            offset += no_write;
            need -= no_write;

            // Flushing a full buffer lets the next pass copy again.
            if (_wbuf.isFull())
                flush();
        } while (need > 0);
    }


    public void putByte(byte ch)
        throws IOException
    {
        byte[] dst= new byte[1];
        dst[0]= ch;
        write(dst);
    }
    
    public void writeBypass(byte[] bytes)
        throws IOException
    {
        // This skips the write buffer, so pending bytes go out after these unless flush() is
        // called first.
        this._downstream.write(bytes);
    }

    public void flush()
        throws IOException
    {
        int flen= _wbuf.next - Buffer.BUFFER_START;
        if (flen > 0)
        {
            // next is passed as the end position, so [BUFFER_START, next) is sent.
            _downstream.write(_wbuf.buf, Buffer.BUFFER_START, _wbuf.next);
            _wbuf.next= Buffer.BUFFER_START;
        }
    }	

    public void clearOutputBuffer()
    {
        _wbuf.next= Buffer.BUFFER_START;
    }
};
