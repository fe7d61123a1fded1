/*
 * Checks statement options, cancelling and clean-up through StatementContext against a running
 * server. The start helper runs a statement on a pool thread and returns its rows as text, so the
 * test thread can cancel, time out or finalize while that call is still at the server. The stopped
 * helper then expects the call to end with SQLState 57014. ENDLESS is a cross join the tests
 * expect to be stopped before it finishes, and HALF_SECOND one that completes, counting 2000 ×
 * 2000 = 4000000 rows. The listener records which cancel callbacks ran, in order, in a shared
 * list.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.ssp.Message;
import org.junit.jupiter.api.Test;
import standin.ServerStandIn;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Statement options, cancel, clean-up. */
class OptionsCancelCleanupTest extends StandInTest {
    /**
     * Counts 100000 × 100000 rows, so these tests expect the call to be stopped by a timeout or a
     * cancel, not to finish.
     */
    static final String ENDLESS = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B";
    static final String HALF_SECOND = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 2000) A, SYSTEM_RANGE(1, 2000) B";

    CompletableFuture<String> start(StatementContext stmt, String sql) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                stmt.execDirect(sql, diags);
                return rows(stmt, diags);
            } catch (SQLException e) {
                // get later reports the wrapped SQLException as the cause of an
                // ExecutionException, which stopped inspects.
                throw new CompletionException(e);
            }
        });
    }

    /** The call ends within a few seconds with the server's "canceled or timed out". */
    static void stopped(CompletableFuture<String> call) {
        // The five-second wait bounds the check: a call that is not stopped ends in a
        // TimeoutException, which fails the assertion instead of hanging the run.
        ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(5, TimeUnit.SECONDS));
        assertEquals("57014", assertInstanceOf(SQLException.class, e.getCause()).getSQLState());
    }

    /**
     * Each callback appends its own tag, so the list shows both whether the callbacks ran and in
     * what order.
     */
    static CancelListener listener(List<String> seen) {
        return new CancelListener() {
            public void preProcessing() { seen.add("pre"); }
            public void postProcessing() { seen.add("post"); }
        };
    }

    @Test
    void escapeProcessingAndQueryTimeoutApplyAtTheServer() throws Exception {
        StatementContext stmt = new StatementContext(con);
        // With escape processing off, the {fn ...} escape reaches the server unchanged and is
        // refused with a 42-class SQLState; once it is turned back on, the escape is translated
        // and UCASE('a') gives A.
        stmt.setEscapeProcessing(false, diags);
        String state = assertThrows(SQLException.class, () -> stmt.execDirect("SELECT {fn UCASE('a')}", diags)).getSQLState();
        assertTrue(state.startsWith("42"), state);
        stmt.setEscapeProcessing(true, diags);
        stmt.execDirect("SELECT {fn UCASE('a')}", diags);
        assertEquals("A", rows(stmt, diags));
        assertTrue(stmt.supportsQueryTimeout(diags));
        // The one-second timeout set here stops ENDLESS with 57014, and the statement is then
        // deactivated before the second check.
        stmt.setQueryTimeout(1, diags);
        stopped(start(stmt, ENDLESS));
        stmt.deactivate(diags);
        // another statement, with no timeout of its own, runs past the first one's second
        run("CREATE ALIAS PAUSE FOR 'java.lang.Thread.sleep'");
        // Each of the 1500 rows pauses for 1 ms, about 1.5 seconds in all, and the full count of
        // 1500 comes back because every row passes the IS NULL filter.
        assertEquals("1500", rows(run("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 1500) WHERE PAUSE(1) IS NULL"), diags));
    }

    @Test
    void optionRefusalsKeepThePreviousValues() throws Exception {
        StatementContext stmt = new StatementContext(con);
        // The boundary value is accepted and one more is refused with 7444. A negative size is
        // refused with 7393, and neither refusal changes the stored size.
        stmt.setMaxFieldSize(10485760);
        assertEquals(7444, assertThrows(SQLException.class, () -> stmt.setMaxFieldSize(10485761)).getErrorCode());
        assertEquals(7393, assertThrows(SQLException.class, () -> stmt.setMaxFieldSize(-1)).getErrorCode());
        assertEquals(10485760, stmt.getMaxFieldSize());
        stmt.setQueryTimeout(5, diags);
        // After deactivate, the option setters are refused with 7432, while the getter still
        // reports the earlier timeout of 5.
        stmt.deactivate(diags);
        assertEquals(7432, assertThrows(SQLException.class, () -> stmt.setQueryTimeout(7, diags)).getErrorCode());
        assertEquals(7432, assertThrows(SQLException.class, () -> stmt.setEscapeProcessing(false, diags)).getErrorCode());
        assertEquals(5, stmt.getQueryTimeout(diags));
        // a server without cancel: the listener is dropped and cancel marks nothing
        try (ServerStandIn noCancel = ServerStandIn.start(0, "cancel=0")) {
            ConnectionContext other = connect(noCancel);
            StatementContext s = new StatementContext(other);
            List<String> seen = new ArrayList<>();
            s.registerCancelListener(listener(seen));
            // The statement is made cancellable and preCancel is called, yet no callback is
            // recorded and isCancelled stays false; query timeout support is reported on its own
            // and stays true.
            s.setCancellable();
            s.preCancel();
            s.cancel();
            assertEquals(List.of(), seen);
            assertFalse(s.isCancelled() || s.supportsCancel());
            assertTrue(s.supportsQueryTimeout(diags));
            other.close(diags);
        }
    }

    @Test
    void cancelStopsTheRunningCallUntilUnSetCancelled() throws Exception {
        StatementContext stmt = new StatementContext(con);
        List<String> seen = new ArrayList<>();
        stmt.registerCancelListener(listener(seen));
        // Without setCancellable, the cancel sent after 100 ms has no effect: the query finishes
        // with its full count of 4000000 and the statement is not marked cancelled.
        CompletableFuture<String> notCancellable = start(stmt, HALF_SECOND);
        Thread.sleep(100);
        stmt.cancel();
        assertEquals("4000000", notCancellable.get(10, TimeUnit.SECONDS));
        assertFalse(stmt.isCancelled());
        stmt.setCancellable();
        // The 300 ms sleep gives ENDLESS time to reach the server before the cancel; preCancel and
        // postCancel produce the listener's pre and post entries around it.
        CompletableFuture<String> running = start(stmt, ENDLESS);
        Thread.sleep(300);
        stmt.preCancel();
        stmt.cancel();
        stmt.postCancel();
        stopped(running);
        assertEquals(List.of("pre", "post"), seen);
        // The cancelled statement refuses new calls with 7454; only after unSetCancelled and then
        // setStateForCancel does SELECT 4 run again.
        assertEquals(7454, assertThrows(SQLException.class, () -> stmt.execDirect("SELECT 1", diags)).getErrorCode());
        stmt.unSetCancelled();
        stmt.setStateForCancel(diags);
        stmt.execDirect("SELECT 4", diags);
        assertEquals("4", rows(stmt, diags));
    }

    @Test
    void garbageThreadClosesFinalizedStatementsAndCloseDeletesTempFiles() throws Throwable {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            StatementContext closed = run("SELECT 1"), left = run("SELECT 2");
            closed.deactivate(diags);
            // This third statement on the same connection keeps the connection busy with
            // HALF_SECOND while the finalize calls below run.
            CompletableFuture<String> busy = start(new StatementContext(con), HALF_SECOND);
            Thread.sleep(100);
            // finalize is called directly, which is why the method declares Throwable. Only left
            // is still active, so only its close is logged with its reference number.
            closed.finalize();
            left.finalize();
            // the garbage thread's close waits for the call running on the same connection
            assertEquals("4000000", busy.get(10, TimeUnit.SECONDS));
            String text = Message.Gen.getPrefixedMessage("msg.gcstmt", String.valueOf(left.reference));
            // The close is logged from another thread, so the log is polled every 10 ms for up to
            // five seconds before the assertion.
            for (long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); !log.toString().contains(text) && System.nanoTime() < until; )
                Thread.sleep(10);
            assertTrue(log.toString().contains(text), log.toString());
            assertFalse(left.isActive());
            // handed over in order, so the closed one would have been logged before
            assertFalse(log.toString().contains(Message.Gen.getPrefixedMessage("msg.gcstmt", String.valueOf(closed.reference))));
        } finally {
            DriverManager.setLogWriter(null);
        }
        // The connection still runs statements after the finalized ones have been closed.
        assertEquals("3", rows(run("SELECT 3"), diags));
        // gone stays registered and is deleted by con.close; kept is unregistered first, so it
        // survives the close and is deleted here once its handle is closed.
        File gone = File.createTempFile("occ", ".tmp"), kept = File.createTempFile("occ", ".tmp");
        RandomAccessFile keptFile = new RandomAccessFile(kept, "rw");
        StatementContext stmt = new StatementContext(con);
        stmt.registerTempFile(new RandomAccessFile(gone, "rw"), gone);
        stmt.registerTempFile(keptFile, kept);
        stmt.unRegisterTempFile(keptFile, kept);
        con.close(diags);
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertFalse(con.isActive());
        keptFile.close();
        assertTrue(kept.delete());
    }
}
