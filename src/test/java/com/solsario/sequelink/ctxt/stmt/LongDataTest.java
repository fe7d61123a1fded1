/*
 * Tests long CLOB and BLOB values through a StatementContext on the base test's connection. The
 * tests cover reading defined columns in parts of 4000, null rows, full reads once the cursor
 * variables are freed, and cutting values at the max field size with DataTruncation warnings. They
 * also check the entries that repeated frees leave in the chain's codecs list, and that a reader
 * shorter than its declared length fails without spoiling the connection.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.Chain;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.*;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LongDataTest extends StandInTest {

    @Test
    void extendedDefinedValuesAreReadInPartsUntilFreed() throws Exception {
        // ID is the ORDER BY key, so the rows come back in insertion order.
        run("CREATE TABLE LD1(ID INT, C CLOB, B BLOB)");
        StringBuilder text = new StringBuilder();
        byte[] bytes = new byte[10000];
        // The characters cycle through 'a' to 'w' (23 letters) and the bytes through 0 to 250, so
        // a part placed at the wrong offset shows up as a mismatch.
        for (int i = 0; i < bytes.length; i++) {
            text.append((char) ('a' + i % 23));
            bytes[i] = (byte) (i % 251);
        }
        StatementContext ins = new StatementContext(con, "INSERT INTO LD1 VALUES(?, ?, ?)", diags);
        insert(ins, 1, text.toString(), bytes);
        // The middle row has both long columns null, to check the -1 indicator.
        insert(ins, 2, null, null);
        insert(ins, 3, text.toString(), bytes);
        StatementContext stmt = run("SELECT C, B FROM LD1 ORDER BY ID");
        StreamVariable c = (StreamVariable) stmt.getCursorVariable(1, 1), b = (StreamVariable) stmt.getCursorVariable(1, 2);
        UnSyncVector defined = new UnSyncVector();
        defined.addElement(c);
        defined.addElement(b);
        // Once both columns are defined this way, getPartial before any fetch fails with 7432.
        stmt.extendedDefine(defined);
        char[] chars = new char[10000];
        byte[] read = new byte[10000];
        assertEquals(7432, assertThrows(SQLException.class, () -> stmt.getPartial(c, chars, 0, 4000, diags)).getErrorCode());
        stmt.fetch(diags);
        // The 10000 units come in parts of 4000, 4000 and 2000; an indicator of 1 means more
        // remains and 0 marks the last part.
        assertEquals("4000 1 4000 1 2000 0", parts(stmt, c, chars));
        assertEquals(text.toString(), new String(chars));
        assertEquals("4000 1 4000 1 2000 0", parts(stmt, b, read));
        assertArrayEquals(bytes, read);
        stmt.fetch(diags);
        // A null value gives a single part of 0 with indicator -1.
        assertEquals("0 -1", parts(stmt, c, chars));
        assertEquals("0 -1", parts(stmt, b, read));
        stmt.freeCursorVariables();
        // With the cursor variables freed, the next row is read whole: one row returned, and the
        // getters give the full values.
        stmt.fetch(diags);
        assertEquals(1, stmt.getRowsReturned());
        assertEquals(text.toString(), c.getString());
        assertArrayEquals(bytes, ((LongVarBinaryVariable) b).getBytes());
        // the defines belong to their result: a new execution's rows carry both columns again
        stmt.extendedDefine(defined);
        // The defines are renewed before this fetch, yet after execute the first row still starts
        // with the full text followed by "|".
        stmt.fetch(diags);
        stmt.execute(null, diags);
        assertTrue(rows(stmt, diags).startsWith(text + "|"));
    }

    /**
     * Stores one row: the key and the two long values at positions 1 to 3, with both long values
     * null when text is null.
     */
    void insert(StatementContext ins, int id, String text, byte[] bytes) throws SQLException {
        Parameters p = new Parameters(ins);
        IntegerVariable key = new IntegerVariable(1);
        key.setInt(id);
        LongVarCharVariable c = new LongVarCharVariable(ins, 2, diags);
        LongVarBinaryVariable b = new LongVarBinaryVariable(ins, 3, diags);
        if (text == null) {
            c.setNull();
            b.setNull();
        } else {
            c.setString(text);
            b.setBytes(bytes);
        }
        p.setVariable(key, Variable.INPUT);
        p.setVariable(c, Variable.INPUT);
        p.setVariable(b, Variable.INPUT);
        ins.setParameters(p);
        ins.execute(null, diags);
    }

    /** Reads the value in parts of 4000 into buffer; answers each part's "read indicator". */
    String parts(StatementContext stmt, StreamVariable sv, Object buffer) throws SQLException {
        // Each part lands right after the previous one because the offset grows by the count each
        // part returns.
        StringBuilder seen = new StringBuilder();
        int[] r;
        int offset = 0;
        do {
            // r[0] is the count read and r[1] the indicator; the loop stops on anything but 1, so
            // a null value ends after one part.
            r = stmt.getPartial(sv, buffer, offset, 4000, diags);
            offset += r[0];
            seen.append(seen.length() > 0 ? " " : "").append(r[0]).append(' ').append(r[1]);
        } while (r[1] == 1);
        return seen.toString();
    }

    @Test
    void dumpCutAtMaxFieldSizeWarnsAndFreesAreQueued() throws Exception {
        // With the max field size at 10, a value of exactly 10 characters passes without a
        // warning.
        StatementContext stmt = run("SELECT 1");
        stmt.setMaxFieldSize(10);
        DiagnosticList warnings = new DiagnosticList();
        LongVarCharVariable text = new LongVarCharVariable(stmt, 1, warnings);
        text.setString("0123456789");
        assertEquals("0123456789", roundTrip(text, new LongVarCharVariable(stmt, 1, warnings)).getString());
        assertNull(warnings.getWarnings());
        // 100 characters come back as the first 10, with a DataTruncation warning added to the
        // list.
        text.setString("0123456789".repeat(10));
        assertEquals("0123456789", roundTrip(text, new LongVarCharVariable(stmt, 1, warnings)).getString());
        assertInstanceOf(DataTruncation.class, warnings.getWarnings());
        LongVarBinaryVariable bin = new LongVarBinaryVariable(stmt, 2, warnings);
        // The binary value is cut to 10 bytes too, and its warning is chained after the first.
        bin.setBytes(new byte[100]);
        assertEquals(10, roundTrip(bin, new LongVarBinaryVariable(stmt, 2, warnings)).getBytes().length);
        assertInstanceOf(DataTruncation.class, warnings.getWarnings().getNextWarning());

        // Reads the chain's private codecs list by reflection, to count the queued frees.
        Field codecs = Chain.class.getDeclaredField("codecs");
        codecs.setAccessible(true);
        // Freeing the parameters twice in a row leaves one entry, but after a cursor free and
        // another parameter free there are three.
        stmt.freeParameterVariables();
        stmt.freeParameterVariables();
        assertEquals(1, ((List<?>) codecs.get(stmt.getChain())).size());
        stmt.freeCursorVariables();
        stmt.freeParameterVariables();
        assertEquals(3, ((List<?>) codecs.get(stmt.getChain())).size());
        // a stream shorter than its declared length fails; the connection stays usable
        StatementContext ins = new StatementContext(con, "SELECT CAST(? AS VARCHAR)", diags);
        Parameters p = new Parameters(ins);
        // The reader yields 3 of its 10 declared characters, and execute fails with 7364.
        text.setReader(new StringReader("abc"), 10);
        p.setVariable(text, Variable.INPUT);
        ins.setParameters(p);
        assertEquals(7364, assertThrows(SQLException.class, () -> ins.execute(null, diags)).getErrorCode());
        // The same statement context runs another query afterwards, showing the connection is
        // still usable.
        stmt.execDirect("SELECT 2", diags);
        assertEquals("2", rows(stmt, diags));
    }

    static <V extends StreamVariable> V roundTrip(StreamVariable from, V to) throws Exception {
        // Round-trips a value through dumpToStream and getFromStream in memory with UTF-8, with no
        // server involved, and returns the filled target.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SspOutputStream out = new SspOutputStream("UTF-8");
        out.setOutputStream(bytes);
        from.dumpToStream(out);
        SspInputStream in = new SspInputStream("UTF-8");
        in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        to.getFromStream(in);
        return to;
    }
}
