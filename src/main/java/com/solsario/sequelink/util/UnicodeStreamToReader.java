/*
 * Pairs the bytes of the wrapped stream into characters, with the first byte of each pair as the
 * high half. The bytes 0x00 0x41, for example, read as 'A'.
 */
package com.solsario.sequelink.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a stream of two-byte big-endian Unicode characters as a Reader.
 */
public class UnicodeStreamToReader extends Reader {
    private final InputStream in;

    public UnicodeStreamToReader(InputStream in) {
        this.in = in;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = 0;
        // Reads one byte at a time until len characters are filled or the stream ends.
        while (n < len) {
            int hi = in.read();
            if (hi < 0) {
                break;
            }
            int lo = in.read();
            if (lo < 0) {
                // An end of stream between the high and low byte is an error, not a short read.
                throw new IOException("odd number of bytes in a Unicode stream");
            }
            cbuf[off + n++] = (char) ((hi << 8) | lo);
        }
        // Returns -1 only when nothing was read and len is above 0; a len of 0 returns 0.
        return (n == 0 && len > 0) ? -1 : n;
    }

    public void close() throws IOException {
        in.close();
    }
}
