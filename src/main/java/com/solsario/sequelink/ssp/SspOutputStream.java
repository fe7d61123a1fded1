/*
 * Writes request scalars in the layout SspInputStream reads: big-endian ints and floats, counted
 * byte arrays, strings encoded in the session charset, packed BCD, and the marker. setOutputStream
 * must be called first. Each write*Stream method sends one part of a long value as a count
 * followed by the data, taking at most max units. endOfStream fails a part that asked for data and
 * got none. writeCharStream holds back a part's final high surrogate in heldFrom and held, so a
 * surrogate pair is never split across two parts of the same reader.
 */
package com.solsario.sequelink.ssp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * Writes the SSP scalars of a request, the counterpart of SspInputStream.
 */

public class
SspOutputStream
{

// the marker that starts a handshake request and reply
static final byte[] MARKER = { 'S', 'e', 'q', 'u', 'e', 'L', 'i', 'n', 'k' };

private final String charset;
private DataOutputStream out;
// a high surrogate that ended a part of this reader, taken into its next part with its pair
private Reader heldFrom;
/**
 * Meaningful only while heldFrom is non-null; writeCharStream puts it first in that reader's next
 * part.
 */
private char held;


public
SspOutputStream(String charset)
{
    this.charset = charset;
}


public void
setOutputStream(OutputStream out)
{
    this.out = new DataOutputStream(out);
}


public int
writeASCIIStream(InputStream in, int max) throws IOException
{
    // Each byte becomes the char of the same value (0 to 255) before charset encoding, so in UTF-8
    // the byte 0xE9 is counted as one character but sent as two bytes.
    byte[] b = readUpTo(in, max);
    char[] c = new char[b.length];
    for (int i = 0; i < b.length; i++) {
        c[i] = (char) (b[i] & 0xff);
    }
    // The character count comes first, and writeSSPString then adds its own byte count, matching
    // readLenChars.
    writeSSPFullInt32(c.length);
    writeSSPString(new String(c));
    return c.length;
}


public int
writeBinaryStream(InputStream in, int max) throws IOException
{
    byte[] b = readUpTo(in, max);
    writeSSPBinaryType(b);
    return b.length;
}


public int
writeCharStream(Reader reader, int max) throws IOException
{
    char[] c = new char[max];
    int n = 0;
    // The held surrogate counts toward max and is only used when the same reader comes back.
    if (reader == heldFrom && max > 0) {
        c[n++] = held;
        heldFrom = null;
    }
    // read may return fewer characters than asked for, so the loop runs until the part is full or
    // the reader ends.
    while (n < max) {
        int r = reader.read(c, n, max - n);
        if (r <= 0) {
            break;
        }
        n += r;
    }
    endOfStream(n, max);
    // A part is only shortened when it is full and longer than one character, so it never becomes
    // empty. With max 4000 and a high surrogate last, 3999 characters are sent and the surrogate
    // starts the next part.
    if (n == max && n > 1 && Character.isHighSurrogate(c[n - 1])) {
        heldFrom = reader;
        held = c[--n];
    }
    writeSSPFullInt32(n);
    writeSSPString(new String(c, 0, n));
    return n;
}


public void
writeSSPBcdType(BigDecimal value) throws IOException
{
    // Only the unscaled magnitude is sent and the scale is not, so the reader must be given the
    // scale. For -1.23, the digits are "123", the sign byte is 1 and the packed bytes are 0x12
    // 0x30.
    String digits = value.unscaledValue().abs().toString();
    int count = digits.length();
    writeSSPFullInt32(count);
    writeSSPInt8(value.signum() < 0 ? 1 : 0);
    byte[] packed = new byte[(count + 1) / 2];
    for (int i = 0; i < count; i++) {
        int d = digits.charAt(i) - '0';
        // Even digits fill the high nibble; with an odd count the last low nibble stays 0.
        packed[i / 2] |= (byte) (((i % 2) == 0) ? d << 4 : d);
    }
    out.write(packed);
}


public void
writeSSPBinaryType(byte[] b) throws IOException
{
    writeSSPFullInt32(b.length);
    out.write(b);
}


public void
writeSSPEnum(int value) throws IOException
{
    out.writeInt(value);
}


public void
writeSSPFloatType(double value) throws IOException
{
    out.writeDouble(value);
}


public void
writeSSPFullInt32(int value) throws IOException
{
    out.writeInt(value);
}


public void
writeSSPIndicator(int value) throws IOException
{
    out.writeInt(value);
}


public void
writeSSPInt8(int value) throws IOException
{
    out.writeByte(value);
}


public void
writeSSPRealType(float value) throws IOException
{
    out.writeFloat(value);
}


public void
writeSSPString(String s) throws IOException
{
    writeSSPBinaryType(s.getBytes(charset));
}


public void
writeSSPUInt32(int value) throws IOException
{
    out.writeInt(value);
}


public void
writeSequeLink() throws IOException
{
    out.write(MARKER);
}


private static byte[]
readUpTo(InputStream in, int max) throws IOException
{
    ByteArrayOutputStream taken = new ByteArrayOutputStream();
    // The buffer is capped at 8192 bytes. With a zero or negative max it is empty, and the loop
    // below does not run.
    byte[] b = new byte[Math.min(Math.max(max, 0), 8192)];
    while (taken.size() < max) {
        // Never asks for more than what remains, so the result is at most max bytes.
        int r = in.read(b, 0, Math.min(b.length, max - taken.size()));
        if (r <= 0) {
            break;
        }
        taken.write(b, 0, r);
    }
    // Only a part that got nothing fails; a short but non-empty part is returned as it is.
    endOfStream(taken.size(), max);
    return taken.toByteArray();
}


// a part that is asked for more and gets nothing: the stream is shorter than its declared length
private static void
endOfStream(int taken, int max) throws IOException
{
    if (taken == 0 && max > 0) {
        throw new IOException("the stream ended before its declared length");
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
