/*
 * Writes each kind of SSP scalar, then three length-limited streams, into one UTF-8
 * SspOutputStream. It then reads them back in the same order from an SspInputStream over those
 * bytes. The reader must consume exactly what the writer produced: a final read past the end
 * fails.
 */
package com.solsario.sequelink.ssp;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class SspStreamsTest {
    @Test
    void scalarsReadBackAsWritten() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SspOutputStream out = new SspOutputStream("UTF-8");
        out.setOutputStream(bytes);
        // The BCD keeps only digits and sign, and the reader applies a scale: -12345 read with
        // scale 2 comes back as -123.45.
        out.writeSSPBcdType(new BigDecimal("-12345"));
        out.writeSSPBcdType(BigDecimal.ZERO);
        out.writeSSPBcdType(new BigDecimal("123456789012345678901234567890"));
        out.writeSSPString("Grüße, 日本");
        out.writeSSPInt8(-3);
        out.writeSSPRealType(1.5f);
        out.writeSSPFloatType(-2.25);
        out.writeSequeLink();
        // At most the given length is copied: 3 of the 4 bytes, and the count is returned.
        assertEquals(3, out.writeBinaryStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), 3));
        // The reader holds two chars, fewer than the limit of 5, so 2 is returned.
        assertEquals(2, out.writeCharStream(new StringReader("äb"), 5));
        assertEquals(2, out.writeASCIIStream(new ByteArrayInputStream("xyz".getBytes()), 2));

        SspInputStream in = new SspInputStream("UTF-8");
        in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(new BigDecimal("-123.45"), in.readSSPBcdType(2));
        assertEquals(0, in.readSSPBcdType(0).signum());
        assertEquals(new BigDecimal("123456789012345678901234567890"), in.readSSPBcdType(0));
        assertEquals("Grüße, 日本", in.readSSPString());
        assertEquals(-3, in.readSSPInt8());
        assertEquals(1.5f, in.readSSPRealType());
        assertEquals(-2.25, in.readSSPFloatType());
        in.readSequeLink();
        byte[] b = new byte[5];
        // Fills b from index 1 and answers the 3 bytes that were written, not the 4 asked for, so
        // b[0] and b[4] stay 0.
        assertEquals(3, in.readLenBytes(b, 1, 4));
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, b);
        char[] c = new char[3];
        assertEquals(2, in.readLenChars(c, 1, 2));
        assertEquals("äb", new String(c, 1, 2));
        byte[] a = new byte[2];
        // The ASCII stream is read back as bytes through the byte-array overload of readLenChars.
        assertEquals(2, in.readLenChars(a, 0, 2));
        assertEquals("xy", new String(a));
        // All written data has been consumed, so one more int read hits the end and throws.
        assertThrows(IOException.class, in::readSSPFullInt32);
    }
}
