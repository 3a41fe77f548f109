package com.mitavan.net;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * <tt>JI_FlowBlock</tt> is a helper subclass which implements the read and
 * write interface to larger chunks of buffers.  To then enforce the
 * block nature of the requested data, three methods are implemented:
 * recvBlocks, sendBlocks, and reconfigure.
 *
 */

public class JI_FlowBlock extends JI_Flow
{

  public static final int L = 16;
  public static final byte OOB = (byte) 0xEF;

  private byte[] _writeBuf;
  private int _writeBufSize = 0;
  private byte[] _readBuf = new byte[L];
  private int _readBufChars = 0;

  protected int _deadman;


  public JI_FlowBlock ()
  {
    _characteristics |= Characteristics.BLOCK;
    _deadman = Integer.MAX_VALUE;
  }


  /**
   * Read as many bytes as possible from the downstream, overflow
   * any bytes which are only available partial as we require an
   * even multiple of our <code>BlockSize</code> value.  We do a
   * slight effort at compaction.
   *
   * {@inheritDoc}
   */
  @Override
  public
  int
  read(byte[] buf) throws IOException
  {
    return read(buf, 0, buf.length, _downstream.getDeadman());
  }

  @Override
  public int read(byte[] buf, int off, int end, int deadman) throws IOException
  {
    int toRead = end - off;
    int total = 0;

    if (toRead < L) {
      throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "read");
    }

    if (_readBufChars > 0) {
      System.arraycopy(_readBuf, 0, buf, off, _readBufChars);
      total = _readBufChars;
      toRead = end - off - _readBufChars;
    }

    // The stashed bytes stay counted until the loop ends, so a read that times out keeps them.
    long before = System.currentTimeMillis();
    int startDeadman = deadman;
    while (total < L) {
      int got = _downstream.read(buf, off+total, end, deadman);
      // Elapsed time since the first read in seconds, rounded to the nearest second.
      deadman = startDeadman - (int) ((System.currentTimeMillis() - before + 500) / 1000);
      if (got == 0 && deadman <= 0)
      {
        throw new SocketTimeoutException("JI_FlowBlock - read");
      }
      if (got < 0)
      {
        throw new JI_FlowException(JI_FlowException.EFLOWCLOSED, this, "downstream read of 0");
      }
      total += got;
      // Bytes of an unfinished block are stashed at once, so a later read that times out keeps them.
      if (total < L) {
        System.arraycopy(buf, off, _readBuf, 0, total);
        _readBufChars = total;
      }
      if (deadman <= 0)
      {
        break;
      }
      else if (got == 0)
      {
        Thread.yield();
      }
    }

    _readBufChars = total % L;

    /* Stash the overflow bytes */
    if (_readBufChars > 0) {
      total -= _readBufChars;
      System.arraycopy(buf, off+total, _readBuf, 0, _readBufChars);
    }

    /* prune any reserved bytes. */
    toRead = recvBlocks(buf, off, off+total);

    int pos = off;
    int tail = off + toRead;
    int dst;

    while (pos < tail && !isReserved(buf[pos])) {
      pos += L;
    }
    dst = pos;
    while (pos < tail) {
      if (isReserved(buf[pos])) {
        int reserved = decodeLength(buf[pos]);
        toRead -= (L - reserved);
        System.arraycopy(buf, pos+1, buf, dst, reserved);
        dst += reserved;
      } else {
        System.arraycopy(buf, pos, buf, dst, L);
        dst += L;
      }
      pos += L;
    }

    return toRead;
  }

  protected void memset(byte[] buf , int offset, byte val, int len) {
    int end = offset+len;
    while (offset < end) {
      buf[offset++] = val;
    }
  }

  @Override
  public void write(byte[] buf) throws IOException
  {
    write(buf, 0, buf.length);
  }

  @Override
  public void write(byte[] buf, int off, int end) throws IOException
  {

    int pos = 0;
    int src = off;
    int toWrite = end - src;
    while (toWrite >= L) {
      if (isReserved(buf[src])) {
        // Reserved lead byte: emit a length-prefixed block of 15 bytes.
        _writeBuf[pos] = encodeLength(15);
        System.arraycopy(buf, src, _writeBuf, pos+1, 15);
        pos += L;
        src += L - 1;
        toWrite -= L - 1;

      } else {
        System.arraycopy(buf, src, _writeBuf, pos, L);
        pos += L;
        src += L;
        toWrite -= L;
      }
      if (pos == _writeBufSize) {
        sendBlocks(_writeBuf, _writeBufSize);
        pos = 0;
      }
    }

    // Final partial block, length-prefixed and zero padded.
    if (toWrite > 0) {
      _writeBuf[pos] = encodeLength(toWrite);
      System.arraycopy(buf, src, _writeBuf, pos+1, toWrite);
      memset(_writeBuf, pos+1+toWrite, (byte) 0, 15 - toWrite);
      pos += L;
    }

    sendBlocks(_writeBuf, pos);
  }

  /**
   *  The minimum buffer size which this flow can export.
   * @return the minimum buffer size which this flow can export
   */
  @Override
  public int minBufsize()
   {
    return L;
   }

  @Override
  public void setDeadman(int val)
    throws JI_FlowException
  {
    if (_downstream != null) {
      _downstream.setDeadman(val);
    } else {
      throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "setDeadman");
    }
  }

  protected boolean isReserved(byte bite) {
    return (0xFF & bite) >= 0xEF && (0xFF & bite) < 0xFF;
  }
  protected boolean isOOB(byte bite) {
    return bite == OOB;
  }
  protected byte encodeLength(int len) {
    return (byte) (0xFF - (0xFF & len));
  }
  int decodeLength(byte reserved) {
    return isOOB(reserved) ? 0 : 0xFF - (0xFF & reserved);
  }

  void fillOOB(byte[] msg , byte[] peekBuf, int off) throws IOException {
    if (off >= L) {
      throw new JI_FlowException(JI_FlowException.EPROTO, this, "fillOOB");
    }
    msg[0] = OOB;
    System.arraycopy(peekBuf, 0, msg, 1, off);
    memset(msg, off+1, (byte) 0, L-off-1);
  }

  /**
   * Decodes the blocks in buf[off, end) in place.
   *
   *
   * @param buf the buf to decode.
   * @param off start offset in buf.
   * @param end end offset in buf.
   * @return The number of bytes in the decoded range.
   */
  protected int recvBlocks(byte[] buf, int off, int end)
      throws IOException {
    return end - off;
  }

  /**
   * Writes the first len bytes of buf downstream.
   *
   *
   * @param len The bytes-to-be-utilized in the buf array.
   * @param buf the buf to send.
   */

  protected void sendBlocks(byte[] buf, int len)
      throws IOException {
    _downstream.write(buf, 0, len);
  }

  /**
   *  reconfigures the internal buffer sizes based on the change in
   *  JI_Flow configuration.
   * @exception JI_FlowException thrown if the downstream's minimum
   * buffer size is not 1.
   */
  @Override
  protected void reconfigure() throws IOException
  {
    if (_downstream == null) {
      return;
    }
    int blocks = (_downstream.bufsize() + L - 1) / L;
    if (_downstream.minBufsize() != 1) {
      throw new JI_FlowException(JI_FlowException.ENOTSUP, this, "reconfigure");
    }
    blocks = blocks + (blocks * L / 256 + 4);
    _writeBuf = new byte[blocks * L];
    _writeBufSize = blocks * L;
    _deadman = _downstream.getDeadman();
  }
}
