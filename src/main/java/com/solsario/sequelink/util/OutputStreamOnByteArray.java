package com.solsario.sequelink.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a fixed region of a byte array, from off for at most len bytes.
 */
public class OutputStreamOnByteArray extends OutputStream {
    private final byte[] buf;
    private int pos;
    private final int end;

    /**
     * off and len are not checked against buf here; end is exclusive.
     */
    public OutputStreamOnByteArray(byte[] buf, int off, int len) {
        this.buf = buf;
        this.pos = off;
        this.end = off + len;
    }

    public void write(int b) throws IOException {
        // Writing past the region throws instead of growing; bytes already written stay in buf.
        if (pos >= end) {
            throw new IOException("region full");
        }
        buf[pos++] = (byte) b;
    }
}
