/*
 * Reads the SSP scalars of a reply from the stream that setInputStream last installed, so
 * setInputStream must be called before any read. That stream is wrapped in a DataInputStream, so
 * every integer, Int8, Real and Float is read big-endian. Counted values (byte arrays, strings,
 * BCD digits) start with a 4-byte count read through readSSPFullInt32. Strings decode their bytes
 * with the charset given at construction. readSequeLink checks the same marker that
 * SspOutputStream writes.
 */
package com.solsario.sequelink.ssp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads the SSP scalars of a reply: 4-byte big-endian integers, one-byte Int8, IEEE Real and
 * Float, counted strings (in the session charset) and byte arrays, BCD numbers, and the chunks
 * of long values.
 */

public class
SspInputStream
{

private final String charset;
private DataInputStream in;


public
SspInputStream(String charset)
{
    this.charset = charset;
}


public int
readLenBytes(byte[] b, int off, int max) throws IOException
{
    // The count comes from the stream, and b must have room for it from off; readFully throws
    // EOFException if the stream ends before count bytes.
    int count = readSSPFullInt32();
    in.readFully(b, off, count);
    return count;
}


public int
readLenChars(byte[] b, int off, int max) throws IOException
{
    // Two counts are read: this one says how many characters to copy, and readSSPString reads its
    // own byte count before the encoded bytes.
    int count = readSSPFullInt32();
    String s = readSSPString();
    for (int i = 0; i < count; i++) {
        // The cast keeps only the low 8 bits of each character, so 'é' (U+00E9) is stored as 0xE9.
        b[off + i] = (byte) s.charAt(i);
    }
    return count;
}


public int
readLenChars(char[] b, int off, int max) throws IOException
{
    int count = readSSPFullInt32();
    readSSPString().getChars(0, count, b, off);
    return count;
}


public BigDecimal
readSSPBcdType(int scale) throws IOException
{
    // The layout is a digit count, a sign byte (1 for negative) and then (digits + 1) / 2 packed
    // bytes, high nibble first. For example, 3, 1, 0x12 0x30 read with scale 2 gives -1.23.
    int digits = readSSPFullInt32();
    boolean negative = readSSPInt8() == 1;
    byte[] packed = new byte[(digits + 1) / 2];
    in.readFully(packed);
    StringBuilder sb = new StringBuilder(digits);
    for (int i = 0; i < digits; i++) {
        // The byte is sign-extended into b, but masking with 0x0f after the shift drops those
        // extra bits for bytes of 0x80 and above.
        int b = packed[i / 2];
        sb.append((char) ('0' + (((i % 2) == 0) ? (b >> 4) & 0x0f : b & 0x0f)));
    }
    // A digit count of zero gives "0", because BigInteger rejects an empty string.
    BigInteger unscaled = new BigInteger(sb.length() == 0 ? "0" : sb.toString());
    return new BigDecimal(negative ? unscaled.negate() : unscaled, scale);
}


public byte[]
readSSPBinaryType() throws IOException
{
    // A negative count from the stream makes the allocation throw NegativeArraySizeException.
    byte[] b = new byte[readSSPFullInt32()];
    in.readFully(b);
    return b;
}


public int
readSSPEnum() throws IOException
{
    return in.readInt();
}


public double
readSSPFloatType() throws IOException
{
    return in.readDouble();
}


public int
readSSPFullInt32() throws IOException
{
    return in.readInt();
}


public int
readSSPIndicator() throws IOException
{
    return in.readInt();
}


public int
readSSPInt8() throws IOException
{
    // readByte is signed, so wire values 0x80 to 0xFF come back negative.
    return in.readByte();
}


public float
readSSPRealType() throws IOException
{
    return in.readFloat();
}


public String
readSSPString() throws IOException
{
    return new String(readSSPBinaryType(), charset);
}


public int
readSSPUInt32() throws IOException
{
    // The value is returned as a signed int, so counts above 2^31 - 1 appear negative.
    return in.readInt();
}


public void
readSequeLink() throws IOException
{
    byte[] b = new byte[SspOutputStream.MARKER.length];
    in.readFully(b);
    if (!java.util.Arrays.equals(b, SspOutputStream.MARKER)) {
        throw new IOException("not an SSP reply");
    }
}


public void
setInputStream(InputStream in)
{
    this.in = new DataInputStream(in);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
