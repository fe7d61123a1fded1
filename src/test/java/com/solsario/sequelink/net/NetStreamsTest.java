/*
 * Checks the network buffers on their own, without a socket. NetOutputStream reserves a four-byte
 * header at the front, and the body starts after it. The first test encrypts that body with each
 * of the three NetCrypto kinds and decrypts it again through a NetInputStream. The other two tests
 * cover how the output grows and moves its position, and how the input marks, resets and skips.
 */
package com.solsario.sequelink.net;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class NetStreamsTest {
    /**
     * Keys indexed by crypto kind: kinds 0 and 1 get eight bytes, kind 2 gets two.
     */
    private static final byte[][] KEYS = { "8bytekey".getBytes(), "8bytekey".getBytes(), { 0x5a, (byte) 0xa5 } };

    @Test
    void eachMethodEncryptsAndDecryptsABody() throws Exception {
        byte[] plain = "SELECT 1 FROM DUAL, an odd length".getBytes();
        for (int kind = 0; kind < 3; kind++) {
            NetOutputStream out = new NetOutputStream(4);
            out.write(plain, 0, plain.length);
            out.encrypt(new NetCrypto(kind, KEYS[kind]));
            // The body is taken from index 4 because the constructor's 4 is the header, and
            // getSize counts only the bytes after it.
            byte[] body = Arrays.copyOfRange(out.getCurrentBuffer(), 4, 4 + out.getSize());
            // Only the first plain.length bytes are compared, since the encrypted body can differ
            // in length from the plain text.
            assertFalse(Arrays.equals(plain, Arrays.copyOf(body, plain.length)), "kind " + kind);
            NetInputStream in = new NetInputStream(body);
            in.decrypt(new NetCrypto(kind, KEYS[kind]));
            byte[] back = new byte[in.available()];
            in.read(back, 0, back.length);
            assertArrayEquals(plain, back, "kind " + kind);
        }
    }

    @Test
    void outputGrowsAndKeepsItsPosition() throws IOException {
        NetOutputStream out = new NetOutputStream(4);
        int free = out.getFreeSpace();
        // Ten bytes more than the free space, so the write has to grow the buffer.
        byte[] big = new byte[free + 10];
        Arrays.fill(big, (byte) 7);
        out.write(big, 0, big.length);
        // Only 2 of the stream's 3 bytes are taken. The position becomes 4 + big.length + 2, and
        // the last byte written is 2.
        out.write(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2);
        assertEquals(4 + big.length + 2, out.getPosition());
        assertEquals(big.length + 2, out.getSize());
        out.setPosition(4);
        out.write(9);
        assertEquals(9, out.getCurrentBuffer()[4]);
        assertEquals(2, out.getCurrentBuffer()[4 + big.length + 1]);
        // Position 3 lies inside the four-byte header and is refused.
        assertThrows(IOException.class, () -> out.setPosition(3));
    }

    @Test
    void inputMarksResetsAndSkips() {
        // Covers bytes 2, 3 and 4, from offset 1 with length 3. Trace: the first read gives 2 and
        // the mark falls on 3. The skip passes 3, the read gives 4, and the next read gives -1 at
        // the end. Reset returns to 3, skip(10) finds only 4 left and answers 1, and a negative
        // skip answers 0.
        NetInputStream in = new NetInputStream(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
        assertEquals(2, in.read());
        in.mark(0);
        assertEquals(1, in.skip(1));
        assertEquals(4, in.read());
        assertEquals(-1, in.read());
        in.reset();
        assertEquals(3, in.read());
        assertEquals(1, in.skip(10));
        assertEquals(0, in.skip(-1));
    }
}
