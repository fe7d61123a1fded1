/*
 * Drives SspFactory.GetSsp against a one-shot loopback server that the test controls. The helper's
 * thread reads the client's length-prefixed frame and discards it. It then answers with an ASCII
 * SSP body of handshake attributes, framed the same way, in which only the server type, the
 * encryption value and an optional binary attribute 12 vary. Each case must end in an
 * SQLException, and its error code is returned for the test to compare. A final case connects to a
 * port with no listener.
 */
package com.solsario.sequelink.ssp;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/** The handshake's refusals, each against a small server of the test's own that answers once. */
class SspFactoryTest {
    /** Answers the handshake with a compatible server's attributes, changed by the given ones. */
    private static int refusal(int serverType, int encryption, byte[] iv) throws Exception {
        // A backlog of 1 on the loopback address: the helper expects exactly one client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // A frame is a four-byte big-endian length followed by that many bytes, and
                    // the request's contents are not checked.
                    in.readFully(new byte[in.readInt()]);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    SspOutputStream out = new AsciiSspOutputStream();
                    out.setOutputStream(body);
                    out.writeSequeLink();
                    // The attribute count comes first: five attributes, or six when attribute 12
                    // follows.
                    out.writeSSPFullInt32(iv == null ? 5 : 6);
                    new IntAttribute(3, 7).encode(out);
                    new IntAttribute(6, serverType).encode(out);
                    new IntAttribute(7, 0x05000000).encode(out);
                    new IntAttribute(9, SspFactory.kSSP_SUPPORTED_TYPES).encode(out);
                    new IntAttribute(11, encryption).encode(out);
                    if (iv != null) {
                        // Attribute 12 is written by hand in the same form IntAttribute uses: id,
                        // kind 3 for binary, then the bytes.
                        out.writeSSPFullInt32(12);
                        out.writeSSPFullInt32(3);
                        out.writeSSPBinaryType(iv);
                    }
                    DataOutputStream frame = new DataOutputStream(s.getOutputStream());
                    frame.writeInt(body.size());
                    body.writeTo(frame);
                    frame.flush();
                } catch (Exception e) {
                    // the client closed
                }
            });
            answer.start();
            SQLException e = assertThrows(SQLException.class,
                    () -> SspFactory.GetSsp(new SspAttributes("localhost", server.getLocalPort())));
            // Waits at most five seconds, so a thread still blocked on the socket cannot hang the
            // test.
            answer.join(5000);
            return e.getErrorCode();
        }
    }

    @Test
    void refusesServersItCannotTalkTo() throws Exception {
        // Trace of the cases: server type 2 gives 7429. Encryption 1 without attribute 12 gives
        // 7450. Encryption 2 with two bytes and encryption 3 with eight bytes both give 7451.
        // Encryption 9 gives 7449.
        assertEquals(7429, refusal(2, 0, null));
        assertEquals(7450, refusal(1, 1, null));
        assertEquals(7451, refusal(1, 2, new byte[2]));
        assertEquals(7451, refusal(1, 3, new byte[8]));
        assertEquals(7449, refusal(1, 9, new byte[8]));
    }

    @Test
    void noServerListeningGivesAnSqlException() throws Exception {
        int port;
        // The port is taken and released at once, so nothing listens on it when GetSsp connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class, () -> SspFactory.GetSsp(new SspAttributes("localhost", port)));
        assertEquals(7360, e.getErrorCode());
    }
}
