package com.solsario.sequelink.util;

/**
 * Hands out the byte buffers of the network streams; a bigger buffer keeps the old contents.
 */
public class BufferManager {
    private static final int SIZE = 4096;
    private static final int INCREMENT = 4096;

    public static byte[] GetBuffer() {
        return new byte[SIZE];
    }

    public static byte[] GetBiggerBuffer(byte[] buf) {
        return GetBiggerBuffer(buf, buf.length + INCREMENT);
    }

    /**
     * Grows by at least INCREMENT even when minSize is smaller, and the old contents are copied to
     * the start. For example, a 4096 buffer with minSize 5000 becomes 8192.
     */
    public static byte[] GetBiggerBuffer(byte[] buf, int minSize) {
        byte[] bigger = new byte[Math.max(minSize, buf.length + INCREMENT)];
        System.arraycopy(buf, 0, bigger, 0, buf.length);
        return bigger;
    }

    public static void ReturnBuffer(byte[] buf) {
        // buffers are left to the garbage collector
    }

    public static int getIncrement() {
        return INCREMENT;
    }
}
