/*
 * Covers statements that yield several results, keyset and catalog result sets, and writing a
 * fetched row back with update. The helpers build the inputs: ints attaches integer inputs, table
 * fills a keyed table row by row through a prepared INSERT, and catalog runs a numbered catalog
 * result set with a text pattern bound at position 3 and column descriptions set before
 * executeRsn. A multi-result statement is walked with nextResult, and each step is tested with
 * hasResultRowcount, hasResultCursor or hasResultEmpty. Error code 7432 marks calls refused in the
 * statement's current state.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.describe.VariableDescriptor;
import com.solsario.sequelink.variables.IntegerVariable;
import com.solsario.sequelink.variables.LongVarCharVariable;
import com.solsario.sequelink.variables.Parameters;
import com.solsario.sequelink.variables.Variable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.ServerStandIn;

import java.sql.RowIdLifetime;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/** More results, keysets and catalog result sets, positioned update. */
class ResultsKeysetUpdateTest extends StandInTest {
    /** Integer inputs at positions 1, 2, ... */
    static void ints(StatementContext stmt, int... values) throws SQLException {
        // Builds a fresh set on each call, with positions numbered from 1 in argument order.
        Parameters p = new Parameters(stmt);
        for (int i = 0; i < values.length; i++) {
            IntegerVariable v = new IntegerVariable(i + 1);
            v.setInt(values[i]);
            p.setVariable(v, Variable.INPUT);
        }
        stmt.setParameters(p);
    }

    /** A table (K INT PRIMARY KEY, N INT) with the rows (k, k * 10). */
    void table(String name, int rows) throws SQLException {
        run("CREATE TABLE " + name + "(K INT PRIMARY KEY, N INT)");
        StatementContext insert = new StatementContext(con, "INSERT INTO " + name + " VALUES (?, ?)", diags);
        for (int k = 1; k <= rows; k++) {
            // Re-binds the same prepared statement for each row, so k = 3 inserts (3, 30).
            ints(insert, k, k * 10);
            insert.execute(null, diags);
        }
    }

    /** Runs a catalog result set, its n columns described as text, a table name pattern at 3. */
    StatementContext catalog(int rsn, int n, String pattern) throws SQLException {
        StatementContext stmt = new StatementContext(con);
        Parameters p = new Parameters(stmt);
        LongVarCharVariable v = new LongVarCharVariable(stmt, 3, diags);
        v.setString(pattern);
        p.setVariable(v, Variable.INPUT);
        stmt.setParameters(p);
        // Every one of the n columns gets the same pair of descriptors, differing only in its
        // name: C0, C1 and so on.
        VariableDescriptor[][] columns = new VariableDescriptor[n][];
        for (int i = 0; i < n; i++) {
            columns[i] = new VariableDescriptor[] {new VariableDescriptor(1, 4), new VariableDescriptor(5, "C" + i)};
        }
        stmt.setCursorDescriptions(columns);
        stmt.executeRsn(rsn, diags);
        return stmt;
    }

    static int errorCode(Executable call) {
        return assertThrows(SQLException.class, call).getErrorCode();
    }

    @Test
    void oneTextGivesItsResultsInTurn() throws SQLException {
        table("M7", 0);
        StatementContext stmt = new StatementContext(con);
        ints(stmt, 1, 10, 1);
        // Trace with inputs 1, 10, 1: the INSERT counts 1 row, the first SELECT gives 10, and the
        // second selects K = 1, giving 1, 10 and 1 + 10 = 11. One more nextResult then reports an
        // empty result with no columns.
        stmt.execute("INSERT INTO M7 VALUES (?, ?); SELECT N FROM M7; SELECT K, N, K + N FROM M7 WHERE K = ?", diags);
        assertTrue(stmt.hasResultRowcount());
        assertEquals(1, stmt.getRowcount());
        stmt.nextResult(diags);
        assertTrue(stmt.hasResultCursor());
        assertEquals("10", rows(stmt, diags));
        stmt.nextResult(diags);
        assertEquals("1|10|11", rows(stmt, diags));
        stmt.nextResult(diags);
        assertTrue(stmt.hasResultEmpty());
        assertEquals(0, stmt.getNrCursorDescriptions(diags));
    }

    @Test
    void closingTheResultSetCachesTheNextResultAndWrongStates() throws SQLException {
        table("C7", 2);
        StatementContext stmt = new StatementContext(con, "SELECT N FROM C7 ORDER BY K; SELECT K, N FROM C7 WHERE K = ?; "
                + "UPDATE C7 SET N = N + ?", diags);
        ints(stmt, 2, 5);
        // Before execute there is no result to advance from, so nextResult is refused.
        assertEquals(7432, errorCode(() -> stmt.nextResult(diags)));
        stmt.execute(null, diags);
        assertEquals(7432, errorCode(stmt::update));  // nothing fetched: no current row
        // Only one close is accepted per result; a second close without a nextResult in between is
        // refused.
        stmt.closeCurrentResultSet(diags);
        assertEquals(7432, errorCode(() -> stmt.closeCurrentResultSet(diags)));
        // the cached reply gives the second result; a second NextResult would give the third
        stmt.nextResult(diags);
        assertTrue(stmt.hasResultCursor());
        assertEquals("2|20", rows(stmt, diags));
        // a cached row count
        stmt.closeCurrentResultSet(diags);
        stmt.nextResult(diags);
        assertTrue(stmt.hasResultRowcount());
        assertEquals(2, stmt.getRowcount());
        // a new execution drops a cached reply: the next result is asked for again
        stmt.execute(null, diags);
        stmt.closeCurrentResultSet(diags);
        stmt.execute(null, diags);
        stmt.nextResult(diags);
        // 25 is 20 plus the single +5 from the earlier pass, so the UPDATE of neither later
        // execution has run yet.
        assertEquals("2|25", rows(stmt, diags));
        // After deactivate, both nextResult and update are refused.
        stmt.deactivate(diags);
        assertEquals(7432, errorCode(() -> stmt.nextResult(diags)));
        assertEquals(7432, errorCode(stmt::update));
    }

    @Test
    void keysetsAndCatalogResultSets() throws Exception {
        table("KS8", 3);
        String sql = "SELECT K, N FROM KS8 ORDER BY K";
        StatementContext keyset = new StatementContext(con, sql, diags);
        // The cursor variables are described before execKeyset, which returns all three rows; row
        // 3, column 2 holds 3 × 10 = 30.
        keyset.getDescribeInfo(keyset.getCursorVariables(), diags);
        keyset.execKeyset(sql, diags);
        assertEquals(3, keyset.getRowsReturned());
        assertEquals(30, keyset.getCursorVariable(3, 2).getInt());

        table("KS8B", 0);
        // The pattern KS8% matches KS8 and KS8B, and the table name sits in column 3. executeRsn
        // has already brought the first row, so rows, which starts with a fetch, begins at KS8B.
        StatementContext tables = catalog(54, 10, "KS8%");  // one row a fetch: text columns
        assertEquals("KS8", tables.getCursorVariable(1, 3).getString());
        assertEquals("KS8B", rows(tables, diags).split("\\|")[2]);
        // The columns of KS8B behave the same way: K is in column 4 of the first row, and the next
        // fetch brings N.
        StatementContext columns = catalog(40, 24, "KS8B");
        assertEquals("K", columns.getCursorVariable(1, 4).getString());
        assertEquals("N", rows(columns, diags).split("\\|")[3]);
        // An unknown result set number is refused with HY000, and the number appears in the
        // message.
        SQLException e = assertThrows(SQLException.class, () -> columns.executeRsn(77, diags));
        assertEquals("HY000", e.getSQLState());
        assertTrue(e.getMessage().contains("77"), e.getMessage());

        try (ServerStandIn other = ServerStandIn.start(0, "keyset=KEYS", "keysetsize=7", "block=3")) {
            ConnectionContext to = connect(other);
            StatementContext stmt = new StatementContext(to);
            // from the stand-in's settings, by the connection's Open reply
            assertEquals("KEYS", stmt.getKeysetName(diags));
            assertEquals(7, stmt.getKeysetSize(diags));
            assertEquals(3, stmt.getCtxtAttributes().getBlockFetchSize());
            // The row-id options come back as the ordinal of ROWID_UNSUPPORTED.
            assertEquals(RowIdLifetime.ROWID_UNSUPPORTED.ordinal(), stmt.getRowIdOptions(diags));
            to.close(diags);
        }
    }

    @Test
    void updateWritesTheSetVariablesToTheCurrentRow() throws SQLException {
        table("U9", 2);
        StatementContext stmt = new StatementContext(con, "SELECT K, N FROM U9 ORDER BY K", diags);
        stmt.execute(null, diags);
        stmt.fetch(diags);
        assertEquals(2, stmt.getRowsReturned());
        // Only row 2's N is set, so update writes 99 there and row 1 keeps its 10.
        stmt.getCursorVariable(2, 2).setInt(99);
        stmt.update();
        assertEquals("1|10;2|99", rows(run("SELECT K, N FROM U9 ORDER BY K"), diags));
    }
}
