/*
 * Exercises input and output parameters and both kinds of batch through StatementContext. A
 * Parameters set is built from typed Variable objects, each registered at a position as INPUT or
 * OUTPUT, and is attached with setParameters before execute. A batch is an UnSyncVector whose
 * entries are Parameters sets for executeParameterBatch or SQL strings for executeStatementBatch.
 * Results are read back as text through rows, so NULLs, numbers, streams and binary values are all
 * compared in one expected string.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.BigIntVariable;
import com.solsario.sequelink.variables.BitVariable;
import com.solsario.sequelink.variables.DoubleVariable;
import com.solsario.sequelink.variables.IntegerVariable;
import com.solsario.sequelink.variables.LongVarBinaryVariable;
import com.solsario.sequelink.variables.LongVarCharVariable;
import com.solsario.sequelink.variables.Parameters;
import com.solsario.sequelink.variables.RealVariable;
import com.solsario.sequelink.variables.Variable;
import org.junit.jupiter.api.Test;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Parameters and batches, through the statement context. */
class ParametersBatchTest extends StandInTest {

    /**
     * Registers v as an input and returns the same object, so a caller can cast it and set its
     * value in one expression.
     */
    static Variable in(Parameters p, Variable v) throws SQLException {
        p.setVariable(v, Variable.INPUT);
        return v;
    }

    /** A set of two integer inputs. */
    static Parameters row(StatementContext stmt, int key, int n) throws SQLException {
        Parameters p = new Parameters(stmt);
        ((IntegerVariable) in(p, new IntegerVariable(1))).setInt(key);
        ((IntegerVariable) in(p, new IntegerVariable(2))).setInt(n);
        return p;
    }

    /**
     * Keeps the argument order, which is the order in which the batch counts come back.
     */
    static UnSyncVector of(Object... entries) {
        UnSyncVector v = new UnSyncVector();
        v.addAll(Arrays.asList(entries));
        return v;
    }

    @Test
    void eachTypeReachesTheSqlAndOutputComesBack() throws SQLException {
        run("CREATE TABLE PARAMS(B BOOLEAN, I INT, L BIGINT, R REAL, D DOUBLE, T CLOB, Y BLOB)");
        StatementContext stmt = new StatementContext(con, "INSERT INTO PARAMS VALUES (?, ?, ?, ?, ?, ?, ?)", diags);
        // Mixes a run of plain characters, a surrogate pair and repeated accented text, all of
        // which must come back intact from the CLOB column.
        String text = "a".repeat(4095) + "\uD834\uDD1E" + "text\u00e9-".repeat(900);
        byte[] bytes = new byte[9000];
        // Casting i * 7 to byte wraps past 127 into negative values; for example, i = 20 gives
        // 140, stored as -116 and written 8C in the uppercase two-digit hex that the expected BLOB
        // text uses.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        Parameters p = new Parameters(stmt);
        BitVariable b = (BitVariable) in(p, new BitVariable(1));
        IntegerVariable i = (IntegerVariable) in(p, new IntegerVariable(2));
        ((BigIntVariable) in(p, new BigIntVariable(3, 19))).setLong(-1234567890123L);
        RealVariable r = (RealVariable) in(p, new RealVariable(4));
        DoubleVariable d = (DoubleVariable) in(p, new DoubleVariable(5));
        // B, I, R and D are NULL in the first execution, while the BIGINT keeps its value across
        // both executions, as the expected rows show.
        b.setNull();
        i.setNull();
        r.setNull();
        d.setNull();
        LongVarCharVariable t = (LongVarCharVariable) in(p, new LongVarCharVariable(stmt, 6, diags));
        t.setString(text);
        ((LongVarBinaryVariable) in(p, new LongVarBinaryVariable(stmt, 7, diags))).setBytes(bytes);
        stmt.setParameters(p);
        stmt.execute(null, diags);
        // The single-row INSERT gives a row-count result of 1.
        assertTrue(stmt.hasResultRowcount());
        assertEquals(1, stmt.getRowcount());
        // again: values set after NULL go as values, the streams not set since stay at the server,
        // a nulled stream goes as a null input
        b.setBoolean(true);
        i.setInt(77);
        r.setFloat(1.5f);
        d.setDouble(-2.25);
        t.setNull();
        stmt.execute(null, diags);
        // Trace: the first row holds the four NULLs, the BIGINT, the text and the bytes; the
        // second holds true shown as 1, then 77, 1.5 and -2.25, a NULL text and the same bytes.
        assertEquals("null|null|-1234567890123|null|null|" + text + "|" + hex
                + ";1|77|-1234567890123|1.5|-2.25|null|" + hex,
                rows(run("SELECT * FROM PARAMS"), diags));

        StatementContext call = new StatementContext(con, "{? = call ABS(?)}", diags);
        Parameters q = new Parameters(call);
        // Position 1 is the output for the returned value and position 2 the input, so ABS(-42)
        // comes back as 42 through getOutputVariable(1).
        q.setVariable(new IntegerVariable(1), Variable.OUTPUT);
        ((IntegerVariable) in(q, new IntegerVariable(2))).setInt(-42);
        call.setParameters(q);
        call.execute(null, diags);
        assertEquals(42, call.getOutputVariable(1).getInt());
        // Asking for position 2, which is an input, is refused with 7393.
        assertEquals(7393, assertThrows(SQLException.class, () -> call.getOutputVariable(2)).getErrorCode());
    }

    @Test
    void batchesGiveOneCountPerEntry() throws SQLException {
        run("CREATE TABLE BATCH(K INT PRIMARY KEY, N INT)");
        StatementContext stmt = new StatementContext(con, "INSERT INTO BATCH VALUES (?, ?)", diags);
        // Each of the three sets inserts one row, giving one count per set.
        assertArrayEquals(new int[] {1, 1, 1}, stmt.executeParameterBatch(of(row(stmt, 1, 1), row(stmt, 2, 2), row(stmt, 3, 3)), diags));
        // Trace: the UPDATE changes keys 1 and 2 (count 2), the DELETE removes key 1 (count 1),
        // and the INSERT copies keys 2 and 3 as 12 and 13 (count 2), which leaves the rows checked
        // below.
        assertArrayEquals(new int[] {2, 1, 2}, stmt.executeStatementBatch(
                of("UPDATE BATCH SET N = N + 10 WHERE K < 3", "DELETE FROM BATCH WHERE K = 1", "INSERT INTO BATCH SELECT K + 10, N FROM BATCH"), diags));
        assertEquals("2|12;3|3;12|12;13|3", rows(run("SELECT * FROM BATCH ORDER BY K"), diags));
        // An empty batch gives an empty count array rather than an error.
        assertArrayEquals(new int[0], stmt.executeParameterBatch(new UnSyncVector(), diags));
    }

    @Test
    void batchFailuresGiveTheCountsBeforeAndTheCause() throws SQLException {
        run("CREATE TABLE FAILING(K INT PRIMARY KEY, N INT)");
        StatementContext stmt = new StatementContext(con, "INSERT INTO FAILING VALUES (?, ?)", diags);
        // The second set repeats key 1, so the counts hold only the first set's 1. The
        // duplicate-key failure is chained as the next exception, and the BatchUpdateException
        // carries its message and error code.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> stmt.executeParameterBatch(
                of(row(stmt, 1, 1), row(stmt, 1, 1), row(stmt, 2, 1)), diags));
        assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        SQLException cause = e.getNextException();
        assertEquals("23505", cause.getSQLState());
        assertEquals(cause.getMessage(), e.getMessage());
        assertEquals(cause.getErrorCode(), e.getErrorCode());
        // the server stops at the failed entry: the third set never ran
        assertEquals("1|1", rows(run("SELECT * FROM FAILING"), diags));

        // The statement batch stops the same way: key 5 is inserted, the repeated key 1 fails, and
        // key 6 never runs.
        e = assertThrows(BatchUpdateException.class, () -> stmt.executeStatementBatch(
                of("INSERT INTO FAILING VALUES (5, 5)", "INSERT INTO FAILING VALUES (1, 1)", "INSERT INTO FAILING VALUES (6, 6)"), diags));
        assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        assertEquals("23505", e.getNextException().getSQLState());
        assertEquals("1|1;5|5", rows(run("SELECT * FROM FAILING ORDER BY K"), diags));

        // a statement with no SQL yet cannot run a parameter batch
        StatementContext created = new StatementContext(con);
        // Refused with 7432 before any set is run.
        assertEquals(7432, assertThrows(SQLException.class, () -> created.executeParameterBatch(of(row(created, 9, 1)), diags)).getErrorCode());
    }
}
