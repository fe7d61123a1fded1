/*
 * Base class for the statement tests. One server is started per test class with a block fetch size
 * of 5, and a fresh connection is opened before each test and closed after it. Subclasses share
 * con, diags, the run shortcut and rows, which reads results back as text.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.SspAttributes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import standin.ServerStandIn;

import java.sql.SQLException;

/** A stand-in on a free loopback port for the class, a connection to it for each test. */
abstract class StandInTest {
    static ServerStandIn server;
    ConnectionContext con;
    /**
     * JUnit creates a new instance for each test method by default, so each test starts with a new
     * list.
     */
    DiagnosticList diags = new DiagnosticList();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = ServerStandIn.start(0, "block=5");
    }

    @AfterAll
    static void stopStandIn() {
        server.close();
    }

    @BeforeEach
    void connect() throws SQLException {
        con = connect(server);
    }

    @AfterEach
    void disconnect() throws SQLException {
        con.close(diags);
    }

    /**
     * Static, so tests can also open connections to servers they start themselves.
     */
    static ConnectionContext connect(ServerStandIn to) throws SQLException {
        return new ConnectionContext(new SspAttributes("localhost", to.getPort()));
    }

    StatementContext run(String sql) throws SQLException {
        StatementContext stmt = new StatementContext(con);
        stmt.execDirect(sql, diags);
        return stmt;
    }

    /** Fetches to the end; rows joined by ';', values by '|', each through getString. */
    static String rows(StatementContext stmt, DiagnosticList diags) throws SQLException {
        StringBuilder all = new StringBuilder();
        int columns = stmt.getNrCursorDescriptions(diags);
        // Always fetches at least once; the loop ends when a fetch brings no rows or sets a
        // nonzero fetch flag. NULL columns show as the text null, which the expected strings rely
        // on.
        do {
            stmt.fetch(diags);
            for (int row = 1; row <= stmt.getRowsReturned(); row++) {
                for (int col = 1; col <= columns; col++) {
                    // A | goes between the columns of a row, and a ; goes before the first column
                    // of every row after the first.
                    all.append(col > 1 ? "|" : all.length() > 0 ? ";" : "").append(stmt.getCursorVariable(row, col).getString());
                }
            }
        } while (stmt.getRowsReturned() > 0 && stmt.getFetchFlag() == 0);
        return all.toString();
    }
}
