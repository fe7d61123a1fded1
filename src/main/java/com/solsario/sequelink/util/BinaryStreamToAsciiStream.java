/*
 * Turns each byte of the wrapped stream into two upper-case hex characters, high nibble first. low
 * holds the pending second digit between calls and is -1 when none is pending. For example, the
 * byte 0xA7 reads as 'A' and then '7'.
 */
package com.solsario.sequelink.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a binary stream as upper-case hexadecimal text, two characters a byte.
 */
public class BinaryStreamToAsciiStream extends InputStream {
    private static final String DIGITS = "0123456789ABCDEF";
    private final InputStream in;
    private int low = -1;

    public BinaryStreamToAsciiStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (low >= 0) {
            int c = DIGITS.charAt(low);
            low = -1;
            return c;
        }
        int b = in.read();
        // The end of the stream is only reported once no digit is pending, so the output length is
        // always even.
        if (b < 0) {
            return -1;
        }
        low = b & 0x0f;
        return DIGITS.charAt((b >> 4) & 0x0f);
    }

    public void close() throws IOException {
        in.close();
    }
}
