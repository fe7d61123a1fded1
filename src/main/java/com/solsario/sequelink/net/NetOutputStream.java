package com.solsario.sequelink.net;

import com.solsario.sequelink.util.BufferManager;
import com.solsario.sequelink.util.OutputStreamOnByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * NetOutputStream is a buffer manager that is designed for use with the various
 * network operations; it can be re-used, updated in place and resized as
 * needed.
 */

public class
NetOutputStream extends NetOutput
{

protected int begin;     // index of first byte of data
protected byte[] buf;    // underlying array of bytes
protected int end;       // one beyond last allocated byte
protected int position;  // index of current read or write position
private int preambleSize;

//
// -- package c'tor(s) --
//

/**
 * The constructor is package-private; instances are created from within
 * this package only.
 *
 */

NetOutputStream(int preambleSize)
{
    // Bytes 0 to preambleSize - 1 are kept for the header, so payload writes start at begin =
    // preambleSize.
    this.preambleSize = preambleSize;
    begin = preambleSize;
    buf = BufferManager.GetBuffer();
    end = buf.length;
    position = begin;
}

//
// -- public overrides --
//

/**
 *
 * Closing NetOutputStream returns the underlying buffer to the buffer
 * manager.
 */

public void  // override
close()
{
    BufferManager.ReturnBuffer(buf);
    buf = null;
}


public void
encrypt(NetCrypto crypto) throws NetworkException
{
    // Only the payload from begin to position is encrypted; the preamble stays in clear. The array
    // is grown first, and position then follows the real output length.
    int len = position - begin;
    int encryptionOutputSize = crypto.getEncryptionOutputSize(len);
    if (buf.length < encryptionOutputSize + begin) {
        buf = BufferManager.GetBiggerBuffer(buf, encryptionOutputSize + begin);
    }
    position = begin + crypto.encrypt(buf, begin, len, buf, begin);
}

//
// -- package only --
//

/**
 *
 * Get the underlying array of bytes (for efficiency)
 */

final byte[]  // package
getCurrentBuffer()
{
    return buf;
}


final OutputStream  // package
getCurrentHeader()
{
    // Covers only the preamble bytes, 0 to preambleSize - 1, of the array held now.
    return new OutputStreamOnByteArray(buf, 0, preambleSize);
}

//
// -- public --
//

/**
 *
 * @returns the number of unallocated bytes
 */

public final int  // public
getFreeSpace()
{
    return end - position;
}


public int
getIncrement()
{
    return BufferManager.getIncrement();
}


/**
 *
 * @returns the buffer manager's current position.
 */

public final int  // public
getPosition()
{
    return position;
}

/**
 *
 * @returns the amount of data written to the buffer (i.e. <code>position -
 *          begin</code>
 */

final int  // package
getSize()
{
    return position - begin;
}


/**
 *
 * Reset the buffer manager: the buffer is replaced by a fresh one and the
 * position goes back to the end of the preamble.
 */

final void  // package
reset()
{
    // begin is kept, so the preamble space stays reserved in the fresh buffer.
    BufferManager.ReturnBuffer(buf);
    buf = BufferManager.GetBuffer();
    end = buf.length;
    position = begin;
}


/**
 *
 * Set the current position (e.g. to update previously written bytes)
 *
 * @param newPosition the new position value
 *
 * @throws IOException if <code>newPosition</code> is out of range
 */

public final void
setPosition(int newPosition)
  throws IOException
{
    // Valid positions run from begin to end inclusive. Moving into the preamble is refused.
    if (newPosition < begin) {
        throw new IOException();
    }

    if (newPosition > end) {
        throw new IOException();
    }

    position = newPosition;
}

/**
 *
 * Write a single byte
 */

public final void  // public
write(int b)
  throws IOException
{
    // The array grows only when it is full, so a write never lands past the end.
    if (position >= end) {
        buf = BufferManager.GetBiggerBuffer(buf);
        end = buf.length;
    }

    buf[position++] = (byte) b;
}

/**
 *
 * Write context from an <code>InputStream</code>.  No more than
 * <code>maxLength</code> bytes are copied
 *
 * @param in the <code>InputStream</code> to read from
 * @param maxLength the maximum number of bytes to write
 * @returns the number of bytes read, or <code>-1</code> if the end of the
 *          stream has been reached
 */

public final int  // public
write(InputStream in, int maxLength)
  throws IOException
{
    // A zero or negative limit returns 0 without touching the stream.
    if (maxLength <= 0) {
        return 0;
    }

    // The array grows only when there is no room at all. Otherwise at most the free space is read,
    // so one call may take fewer than maxLength bytes even when more are available.
    if (position == end) {
        buf = BufferManager.GetBiggerBuffer(buf);
        end = buf.length;
    }

    int tryLen = Math.min(end - position, maxLength);
    int nReadLen = in.read(buf, position, tryLen);
    // A return of -1 at end of stream, or 0, leaves position unchanged.
    if (nReadLen > 0) {
        position += nReadLen;
    }
    return nReadLen;
}

/**
 *
 * Write bytes from a byte array at a given offset
 *
 * @param b the array of bytes to get bytes from
 * @param off the offset into the array
 * @param len the number of bytes to write
 */

public final void  // public
write(byte[] b, int off, int len)
  throws IOException
{
    if (len <= 0) {
        return;
    }

    // Grows repeatedly until the whole block fits. One step may not be enough for a large len.
    while (position + len > buf.length) {
        buf = BufferManager.GetBiggerBuffer(buf);
        end = buf.length;
    }

    System.arraycopy(b, off, buf, position, len);
    position += len;
}

} //////////////////////////////////////////////////////////////

// EOF
