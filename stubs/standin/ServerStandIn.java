// The server stand-in for tests and the example: it speaks the server's side of the protocol on a
// loopback port and hands the SQL it receives to an in-memory H2 database.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Listens on 127.0.0.1 and serves each connection on threads of its own. Options are
 * {@code name=value}: encrypt=none|des|3des|byteswap, charset=, block=N, cancel=1|0, timeout=1|0,
 * keyset=NAME, keysetsize=N.
 */
public final class ServerStandIn implements Closeable {

    private static final List<String> ENCRYPTIONS = List.of("none", "des", "3des", "byteswap");
    private static final Map<String, String> DEFAULTS = Map.of("encrypt", "none", "charset", "UTF-8", "block", "10",
            "cancel", "1", "timeout", "1", "keyset", "KEYSET", "keysetsize", "100");

    final String charset;
    /** As handshake attribute 11: 0 none, 1 DES, 2 3DES, 3 byte swap. */
    final int encryption;
    final int block;
    final boolean cancel;
    final boolean timeout;
    final String keyset;
    final int keysetSize;
    final String url;

    private final ServerSocket server;
    private final Set<StandInSession> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private ServerStandIn(ServerSocket server, Map<String, String> options) {
        this.server = server;
        this.url = "jdbc:h2:mem:standin" + server.getLocalPort() + ";DB_CLOSE_DELAY=-1";
        this.charset = Charset.forName(options.get("charset")).name();
        this.encryption = ENCRYPTIONS.indexOf(options.get("encrypt").toLowerCase());
        if (encryption < 0) {
            throw new IllegalArgumentException("encrypt must be one of " + ENCRYPTIONS);
        }
        this.block = Math.max(1, Integer.parseInt(options.get("block")));
        this.cancel = flag(options, "cancel");
        this.timeout = flag(options, "timeout");
        this.keyset = options.get("keyset");
        this.keysetSize = Integer.parseInt(options.get("keysetsize"));
    }

    /** Starts listening ({@code port} 0 = a free port) and returns at once. */
    public static ServerStandIn start(int port, String... options) throws IOException {
        Map<String, String> values = new HashMap<>(DEFAULTS);
        for (String option : options) {
            int eq = option.indexOf('=');
            if (eq < 0 || !values.containsKey(option.substring(0, eq))) {
                throw new IllegalArgumentException("unknown option: " + option);
            }
            values.put(option.substring(0, eq), option.substring(eq + 1));
        }
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerStandIn standIn;
        try {
            standIn = new ServerStandIn(socket, values);
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
        StandInSession.daemon(standIn::accept, "stand-in accept " + standIn.getPort()).start();
        return standIn;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening, closes the sessions and drops the in-memory database. */
    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (StandInSession session : sessions) {
            session.close();
        }
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // the database is gone already
        }
    }

    /** {@code port [options...]}: runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ServerStandIn port [name=value ...]");
            System.exit(2);
        }
        ServerStandIn standIn = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("stand-in listening on " + standIn.getPort());
        new CountDownLatch(1).await();
    }

    void ended(StandInSession session) {
        sessions.remove(session);
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                StandInSession session = new StandInSession(this, socket);
                sessions.add(session);
                if (closed) {
                    session.close();
                }
                session.start();
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private static boolean flag(Map<String, String> options, String name) {
        String value = options.get(name);
        if (!value.equals("0") && !value.equals("1")) {
            throw new IllegalArgumentException(name + " must be 1 or 0");
        }
        return value.equals("1");
    }
}
