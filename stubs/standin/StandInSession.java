// The server stand-in for tests and the example: one client connection, from the handshake to the
// chained calls, whose SQL is handed to an in-memory H2 database.
package standin;

import com.solsario.sequelink.net.NetCrypto;
import com.solsario.sequelink.net.NetworkException;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader thread takes the frames off the socket: a frame of length -1 cancels the H2 statement
 * running now, every other frame is a chain that the worker thread runs and answers.
 */
final class StandInSession {

    interface SqlAction<T> {
        T run() throws SQLException;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final ServerStandIn server;
    /** Warnings of the call that runs now, answered as entries after its own. */
    final List<SQLException> warnings = new ArrayList<>();

    private final Socket socket;
    private final ExecutorService worker;
    /** An H2 Connection or a StandInStatement by context reference; used by the worker only. */
    private final Map<Integer, Object> contexts = new HashMap<>();
    private final AtomicInteger chainsPending = new AtomicInteger();
    private DataOutputStream out;
    private NetCrypto crypto;
    private String charset = "US-ASCII";
    private volatile Statement running;
    private volatile boolean cancelPending;

    StandInSession(ServerStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.worker = Executors.newSingleThreadExecutor(task -> daemon(task, "stand-in worker " + socket.getPort()));
    }

    static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    void start() {
        daemon(this::read, "stand-in reader " + socket.getPort()).start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    /** Runs an H2 execution so that a cancel frame can reach it. */
    <T> T execute(Statement statement, SqlAction<T> action) throws SQLException {
        running = statement;
        try {
            if (cancelPending) {
                throw new SQLException("Statement was canceled or the session timed out", "57014", 57014);
            }
            return action.run();
        } finally {
            running = null;
        }
    }

    SspOutputStream stream(ByteArrayOutputStream buffer) {
        SspOutputStream sos = new SspOutputStream(charset);
        sos.setOutputStream(buffer);
        return sos;
    }

    // -- frames --

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            handshake(body(in, in.readInt()));
            while (true) {
                int length = in.readInt();
                if (length == -1) {
                    cancel();
                } else {
                    byte[] body = body(in, length);
                    chainsPending.incrementAndGet();
                    worker.execute(() -> answer(body));
                }
            }
        } catch (IOException | NetworkException e) {
            // the client went away, or spoke something else
        } finally {
            close();
            worker.execute(this::closeContexts);
            worker.shutdown();
            server.ended(this);
        }
    }

    private static byte[] body(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private synchronized void writeFrame(byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private void cancel() {
        if (!server.cancel || chainsPending.get() == 0) {
            return;  // not offered, or nothing left to cancel
        }
        cancelPending = true;
        Statement statement = running;
        // H2 ignores a cancel that comes just before its execution starts: repeat it meanwhile
        while (statement != null && running == statement) {
            try {
                statement.cancel();
                Thread.sleep(20);
            } catch (SQLException | InterruptedException e) {
                return;
            }
        }
    }

    private void answer(byte[] body) {
        try {
            writeFrame(crypt(runChain(crypt(body, false)), true));
        } catch (IOException | NetworkException | RuntimeException e) {
            close();
        } finally {
            cancelPending = false;
            chainsPending.decrementAndGet();
        }
    }

    private byte[] crypt(byte[] data, boolean encrypt) throws NetworkException {
        if (crypto == null) {
            return data;
        }
        int length = data.length;
        byte[] result = new byte[encrypt ? crypto.getEncryptionOutputSize(length) : crypto.getDecryptionOutputSize(length)];
        return Arrays.copyOf(result, encrypt ? crypto.encrypt(data, 0, length, result, 0)
                : crypto.decrypt(data, 0, length, result, 0));
    }

    // -- handshake --

    private void handshake(byte[] body) throws IOException, NetworkException {
        SspInputStream in = new SspInputStream("US-ASCII");
        in.setInputStream(new ByteArrayInputStream(body));
        in.readSequeLink();
        int types = 0;
        for (int count = in.readSSPFullInt32(); count > 0; count--) {
            int id = in.readSSPFullInt32();
            int kind = in.readSSPFullInt32();
            Object value = switch (kind) {
            case 1 -> in.readSSPFullInt32();
            case 2 -> in.readSSPString();
            case 3 -> in.readSSPBinaryType();
            default -> throw new IOException("bad attribute kind " + kind);
            };
            if (id == 8 && value instanceof Integer requested) {
                types = requested;
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        SspOutputStream sos = new SspOutputStream("US-ASCII");
        sos.setOutputStream(reply);
        sos.writeSequeLink();
        int encryption = server.encryption;
        sos.writeSSPFullInt32(encryption == 0 ? 5 : 7);
        attribute(sos, 3, 7);
        attribute(sos, 6, 1);
        attribute(sos, 7, 0x05000000);
        attribute(sos, 9, types);
        attribute(sos, 10, server.charset);
        NetCrypto sessionCrypto = null;
        if (encryption != 0) {
            byte[] iv = new byte[encryption == 3 ? 2 : 8];
            RANDOM.nextBytes(iv);
            attribute(sos, 11, encryption);
            attribute(sos, 12, iv);
            sessionCrypto = new NetCrypto(encryption - 1, iv);
        }
        writeFrame(reply.toByteArray());
        crypto = sessionCrypto;
        charset = server.charset;
    }

    private static void attribute(SspOutputStream sos, int id, Object value) throws IOException {
        sos.writeSSPFullInt32(id);
        if (value instanceof Integer number) {
            sos.writeSSPFullInt32(1);
            sos.writeSSPFullInt32(number);
        } else if (value instanceof String text) {
            sos.writeSSPFullInt32(2);
            sos.writeSSPString(text);
        } else {
            sos.writeSSPFullInt32(3);
            sos.writeSSPBinaryType((byte[]) value);
        }
    }

    // -- chains --

    /** Runs the calls up to the first that fails; the reply is built in memory. */
    private byte[] runChain(byte[] request) throws IOException {
        SspInputStream in = new SspInputStream(charset);
        in.setInputStream(new ByteArrayInputStream(request));
        in.readSSPFullInt32();  // version
        in.readSSPFullInt32();  // request kind
        int calls = in.readSSPFullInt32();
        List<byte[]> entries = new ArrayList<>();
        int failed = 0;
        for (int i = 0; i < calls && failed == 0; i++) {
            int call = 0;
            warnings.clear();
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            try {
                call = in.readSSPUInt32();
                int reference = in.readSSPFullInt32();
                SspOutputStream sos = stream(entry);
                sos.writeSSPUInt32(call);
                runCall(call, reference, in, sos);
                if (in.readSSPEnum() != -52) {
                    throw new IOException("call " + call + " has fields the stand-in does not know");
                }
                entries.add(entry.toByteArray());
                for (SQLException warning : warnings) {
                    entries.add(diagnosticEntry(-1, warning));
                }
            } catch (SQLException e) {
                entries.add(diagnosticEntry(call, e));
                failed = entries.size();
            } catch (IOException | RuntimeException e) {
                entries.add(diagnosticEntry(call, new SQLException("stand-in: " + e, "HY000")));
                failed = entries.size();
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        SspOutputStream sos = stream(reply);
        sos.writeSSPFullInt32(7);
        sos.writeSSPFullInt32(failed == 0 ? 0 : 2);
        sos.writeSSPFullInt32(entries.size());
        sos.writeSSPFullInt32(failed);
        for (byte[] entry : entries) {
            reply.write(entry);
        }
        return reply.toByteArray();
    }

    /** A failed call's entry (its number, 11, the diagnostic block), or a warning's (call -1). */
    private byte[] diagnosticEntry(int call, SQLException diagnostics) throws IOException {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        SspOutputStream sos = stream(entry);
        if (call != -1) {
            sos.writeSSPUInt32(call);
        }
        sos.writeSSPUInt32(11);
        List<SQLException> all = new ArrayList<>();
        for (SQLException e = diagnostics; e != null && all.size() < 16; e = e.getNextException()) {
            all.add(e);
        }
        sos.writeSSPFullInt32(all.size());
        for (SQLException e : all) {
            sos.writeSSPString(e.getSQLState() == null ? "HY000" : e.getSQLState());
            sos.writeSSPFullInt32(e.getErrorCode());
            sos.writeSSPString(e.getMessage() == null ? "" : e.getMessage());
        }
        return entry.toByteArray();
    }

    private void runCall(int call, int reference, SspInputStream in, SspOutputStream out)
            throws IOException, SQLException {
        if (call == 1) {
            open(reference, in.readSSPFullInt32(), in.readSSPFullInt32(), out);
        } else if (call == 2) {
            closeContext(reference);
        } else if (contexts.get(reference) instanceof StandInStatement statement) {
            statement.run(call, in, out);
        } else {
            throw new SQLException("no statement context " + reference, "HY000");
        }
    }

    private void open(int reference, int type, int parent, SspOutputStream out) throws SQLException, IOException {
        closeContext(reference);
        if (type == 2) {
            Connection connection = DriverManager.getConnection(server.url);
            contexts.put(reference, connection);
            out.writeSSPFullInt32(server.block);
            out.writeSSPFullInt32(server.cancel ? 1 : 0);
            out.writeSSPFullInt32(server.timeout ? 1 : 0);
            out.writeSSPString(server.keyset);
            out.writeSSPFullInt32(server.keysetSize);
            out.writeSSPFullInt32(connection.getMetaData().getRowIdLifetime().ordinal());
        } else if (type == 3 && contexts.get(parent) instanceof Connection connection) {
            contexts.put(reference, new StandInStatement(this, connection));
        } else {
            throw new SQLException("cannot open a context of type " + type + " under " + parent, "HY000");
        }
    }

    /** Closing a reference that is not open is no error. */
    private void closeContext(int reference) throws SQLException {
        Object context = contexts.remove(reference);
        if (context instanceof StandInStatement statement) {
            statement.close();
        } else if (context instanceof Connection connection) {
            contexts.values().removeIf(c -> c instanceof StandInStatement s && s.connection == connection);
            connection.close();
        }
    }

    private void closeContexts() {
        for (Integer reference : new ArrayList<>(contexts.keySet())) {
            try {
                closeContext(reference);
            } catch (SQLException ignored) {
                // closing anyway
            }
        }
    }
}
