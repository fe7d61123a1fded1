/*
 * Checks the basic statement life cycle: connecting under each encryption setting, prepare and
 * execute, describe, typed fetch, server errors and the calls each state refuses. The refused
 * helper expects error code 7432 with the name of the refusing state in the message, so each check
 * also shows which state the statement was in. Servers with other settings are started inside a
 * test and closed, together with their connections, in finally blocks.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.variables.Variable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.ServerStandIn;

import java.math.BigDecimal;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/** Connect, prepare and execute, describe, fetch typed rows, close. */
class StatementTest extends StandInTest {
    static void refused(String state, Executable call) {
        SQLException e = assertThrows(SQLException.class, call);
        assertEquals(7432, e.getErrorCode());
        assertTrue(e.getMessage().contains(state), e.getMessage());
    }

    @Test
    void connectsPlainAndWithEachEncryption() throws Exception {
        // Starts a separate server for each method, so each run connects under one encryption
        // setting, and 6 * 7 must come back as 42.
        for (String method : new String[] { "none", "des", "3des", "byteswap" }) {
            ServerStandIn encrypting = ServerStandIn.start(0, "encrypt=" + method);
            ConnectionContext c = connect(encrypting);
            try {
                StatementContext stmt = new StatementContext(c);
                stmt.execDirect("SELECT 6 * 7", diags);
                assertEquals("42", rows(stmt, diags), method);
            } finally {
                c.close(diags);
                encrypting.close();
            }
        }
    }

    @Test
    void preparesExecutesAndDescribes() throws Exception {
        run("CREATE TABLE NAMES(ID INT PRIMARY KEY, NAME VARCHAR(20))");
        // Created with SQL, the statement runs that SQL on execute(null); inserting two rows gives
        // a count of 2.
        StatementContext stmt = new StatementContext(con, "INSERT INTO NAMES VALUES (1, 'one'), (2, 'two')", diags);
        stmt.execute(null, diags);
        assertTrue(stmt.hasResultRowcount());
        assertEquals(2, stmt.getRowcount());
        // SQL passed to execute replaces the statement's SQL; the SELECT then gives two described
        // columns.
        stmt.execute("SELECT NAME, ID FROM NAMES ORDER BY ID", diags);
        assertTrue(stmt.hasResultCursor());
        assertEquals(2, stmt.getNrCursorDescriptions(diags));
        assertEquals("one|1;two|2", rows(stmt, diags));
        assertEquals(4, stmt.getCursorVariable(1, 1).getSspType());
        stmt.closeCursor(diags);
        // After closeCursor, fetch is refused in the OpenStmtCtxt state, and execute(null) runs
        // the SELECT again from the start.
        refused("OpenStmtCtxt", () -> stmt.fetch(diags));
        stmt.execute(null, diags);
        assertEquals("one|1;two|2", rows(stmt, diags));
        stmt.deactivate(diags);
        assertFalse(stmt.isActive());
        // A deactivated statement refuses calls, but deactivate itself can be repeated without an
        // error.
        refused("ClosedStmtCtxt", () -> stmt.execDirect("SELECT 1", diags));
        stmt.deactivate(diags);
    }

    @Test
    void serverErrorsWarningsAndAFailedPrepare() throws Exception {
        SQLException e = assertThrows(SQLException.class, () -> run("SELECT * FROM NO_SUCH_TABLE"));
        assertEquals("42S02", e.getSQLState());
        assertEquals(42102, e.getErrorCode());
        assertTrue(e.getMessage().contains("NO_SUCH_TABLE"));

        // The constructor throws before a reference is returned, so the overridden associate
        // captures the instance; the failed prepare leaves it inactive.
        StatementContext[] made = new StatementContext[1];
        assertThrows(SQLException.class, () -> new StatementContext(con, "SELEC 1", diags) {
            public void associate(String sql, boolean mustReturnCursor, DiagnosticList d) throws SQLException {
                made[0] = this;
                super.associate(sql, mustReturnCursor, d);
            }
        });
        assertFalse(made[0].isActive());

        // On a server without timeout support, setQueryTimeout puts a warning in diags instead of
        // throwing.
        ServerStandIn noTimeout = ServerStandIn.start(0, "timeout=0");
        ConnectionContext c = connect(noTimeout);
        try {
            StatementContext stmt = new StatementContext(c);
            assertFalse(stmt.supportsQueryTimeout(diags));
            stmt.setQueryTimeout(5, diags);
            assertEquals("01S02", diags.getWarnings().getSQLState());
        } finally {
            c.close(diags);
            noTimeout.close();
        }
    }

    @Test
    void fetchesEachTypeAndNulls() throws Exception {
        run("CREATE TABLE TYPED(B BOOLEAN, I INT, C VARCHAR(9), X VARBINARY(4), R REAL, D DOUBLE, G BIGINT)");
        run("INSERT INTO TYPED VALUES (TRUE, -7, 'text', X'0AFF', 1.5, 2.25, 12345678901),"
                + " (NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        // NULLS LAST puts the typed row first and the all-NULL row second.
        StatementContext stmt = run("SELECT * FROM TYPED ORDER BY I NULLS LAST");
        stmt.fetch(diags);
        Variable[] v = new Variable[7];
        for (int col = 1; col <= 7; col++) {
            v[col - 1] = stmt.getCursorVariable(1, col);
        }
        assertEquals(Boolean.TRUE, v[0].getObject());
        assertEquals(-7, v[1].getInt());
        assertEquals("text", v[2].getString());
        // X'0AFF' gives the bytes 10 and -1 (0xFF as a signed byte), and getInt on this binary
        // column is refused.
        assertArrayEquals(new byte[] { 10, -1 }, v[3].getBytes());
        assertEquals(1.5f, v[4].getFloat());
        assertEquals(2.25, v[5].getDouble());
        assertEquals(new BigDecimal("12345678901"), v[6].getBigDecimal());
        assertThrows(SQLException.class, () -> v[3].getInt());
        // Row 1 after this fetch is the all-NULL row, so each fetch here brings one row; every
        // column reads as NULL and getObject gives null.
        stmt.fetch(diags);
        for (int col = 1; col <= 7; col++) {
            assertTrue(stmt.getCursorVariable(1, col).isNull(), "column " + col);
            assertNull(stmt.getCursorVariable(1, col).getObject(), "column " + col);
        }
        // A fetch past the end brings 0 rows and sets the fetch flag to 1.
        stmt.fetch(diags);
        assertEquals(0, stmt.getRowsReturned());
        assertEquals(1, stmt.getFetchFlag());
    }

    @Test
    void maxRowsStopsTheFetchButForUpdateTakesABlock() throws Exception {
        run("CREATE TABLE NUMBERS(ID INT PRIMARY KEY)");
        run("INSERT INTO NUMBERS SELECT X FROM SYSTEM_RANGE(1, 20)");
        StatementContext stmt = new StatementContext(con);
        stmt.setMaxRows(7);
        stmt.execDirect("SELECT ID FROM NUMBERS ORDER BY ID", diags);
        // Max rows 7 cuts the 20 rows at 7, and the last row number is 7.
        assertEquals("1;2;3;4;5;6;7", rows(stmt, diags));
        assertEquals(7, stmt.getLastRowNr());
        StatementContext forUpdate = new StatementContext(con, "SELECT ID FROM NUMBERS WHERE ID > 10 FOR UPDATE", diags);
        forUpdate.setMaxRows(2);
        forUpdate.execute(null, diags);
        forUpdate.fetch(diags);
        // The FOR UPDATE query still fetches a whole block of the connection's 5 rows despite max
        // rows 2, while the last row number stays at 2.
        assertEquals(con.getBlockFetchSize(), forUpdate.getRowsReturned());
        assertEquals(5, forUpdate.getRowsReturned());
        assertEquals(2, forUpdate.getLastRowNr());
    }

    @Test
    void callsOutsideTheirStatesAreRefused() throws Exception {
        StatementContext stmt = new StatementContext(con);
        // A statement created without SQL refuses execute, fetch, nextResult and
        // executeParameterBatch; the null batch is refused for the state alone.
        refused("CreatedStmtCtxt", () -> stmt.execute(null, diags));
        refused("CreatedStmtCtxt", () -> stmt.fetch(diags));
        refused("CreatedStmtCtxt", () -> stmt.nextResult(diags));
        refused("CreatedStmtCtxt", () -> stmt.executeParameterBatch(null, diags));
        stmt.execDirect("CREATE TABLE STATES(ID INT)", diags);
        // After a statement with no result, fetch, both cursor closes and update are refused in
        // ExecStmtCtxt.
        refused("ExecStmtCtxt", () -> stmt.fetch(diags));
        refused("ExecStmtCtxt", () -> stmt.closeCursor(diags));
        refused("ExecStmtCtxt", () -> stmt.closeCurrentResultSet(diags));
        refused("ExecStmtCtxt", stmt::update);
        stmt.execDirect("SELECT ID FROM STATES", diags);
        // After a SELECT that has not been fetched, update and getPartial are refused in
        // ExecResStmtCtxt.
        refused("ExecResStmtCtxt", stmt::update);
        refused("ExecResStmtCtxt", () -> stmt.getPartial(null, new char[1], 0, 1, diags));
    }
}
