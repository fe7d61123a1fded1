package com.solsario.sequelink.net;

import com.solsario.sequelink.util.BufferManager;

import java.io.InputStream;

/** NetInputStream is a buffer manager that can be filled by methods in
  * various ways and decrypted in place.
  */

public class
NetInputStream extends InputStream
{

protected int mark = 0;
protected byte[] buf;      // underlying array of bytes
protected int count;       // one beyond the last valid byte in buf
protected int pos;         // current position in buf


public
NetInputStream(byte[] buf)
{
    this.buf = buf;
    pos = 0;
    count = buf.length;
}


/**
 * Reading starts at offset. count is clamped to the array, e.g. offset 10 and len 100 on a 64-byte
 * array give count 64 and available() 54.
 */
public
NetInputStream(byte[] buf, int offset, int len)
{
    this.buf = buf;
    pos = offset;
    mark = offset;
    count = Math.min(offset + len, buf.length);
}


public int  // override
available()
{
    return count - pos;
}


public void  // override
close()
{
    // The array goes back to the buffer manager, so this stream must not be read after close.
    BufferManager.ReturnBuffer(buf);
    buf = null;
}


/**
 * Decrypts the unread bytes, pos up to count, in place. The array is grown first if the output may
 * exceed the input, and count then follows the real output length.
 */
public void
decrypt(NetCrypto crypto) throws NetworkException
{
    int len = count - pos;
    int decryptionOutputSize = crypto.getDecryptionOutputSize(len);
    if (buf.length < decryptionOutputSize + pos) {
        buf = BufferManager.GetBiggerBuffer(buf, decryptionOutputSize + pos);
    }
    count = pos + crypto.decrypt(buf, pos, len, buf, pos);
}


public void  // override
mark(int readlimit)
{
  // readlimit is ignored because all data is already in memory.
  mark = pos;
}


public boolean  // override
markSupported()
{
  return true;
}


public int  // override
read()
{
  return (pos < count) ? (buf[pos++] & 0xff) : -1;
}


public int  // override
read(byte b[], int off, int len)
{
    if (pos >= count) {
        return -1;
    }

    // A request past the end is cut to the bytes left, so fewer than len may come back.
    if (pos + len > count) {
        len = count - pos;
    }

    if (len <= 0) {
        return 0;
    }

    System.arraycopy(buf, pos, b, off, len);
    pos += len;
    return len;
}


/**
 * The old array is returned to the manager before the new one is adopted. mark moves to offset, so
 * reset() never points into the old data.
 */
public void
replaceBuffer(byte[] newBuf, int offset, int len)
{
    BufferManager.ReturnBuffer(buf);
    buf = newBuf;
    pos = offset;
    mark = offset;
    count = Math.min(offset + len, buf.length);
}


public void  // override
reset()
{
    pos = mark;
}


public long  // override
skip(long n)
{
    // Skipping is clamped to the data left. A negative n returns 0 and leaves pos unchanged.
    if (pos + n > count) {
        n = count - pos;
    }

    if (n < 0) {
        return 0;
    }

    pos += n;
    return n;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
