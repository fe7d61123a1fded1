/*
 * Checks two groups of Utils helpers. Running Utils.main must print a banner whose revision is
 * "Rev. 5.0." followed by the BUILDID property that SequeLinkProperties reads. The isolation-level
 * and type-name mappings must pass known values through, and must answer unknown ones with a
 * placeholder or with numbered SQLExceptions.
 */
package com.solsario.sequelink.jdbc;

import com.solsario.sequelink.SequeLinkProperties;
import com.solsario.sequelink.util.JDKVersionChecker;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {
    @Test
    void bannerCarriesTheBuildIdOfTheResource() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The PrintStream flushes on each write, so the banner is in out before it is checked. The
        // finally puts the real System.out back even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Utils.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String buildId = SequeLinkProperties.getInstance().getProperty("BUILDID");
        assertNotNull(buildId);
        assertTrue(out.toString().contains("Rev. 5.0." + buildId), out.toString());
        assertTrue(JDKVersionChecker.isJava2());
    }

    @Test
    void helpersMapKnownValuesAndRefuseUnknownOnes() throws Exception {
        assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE,
                Utils.JdbcToNativeTxnIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE));
        assertEquals("LONGVARBINARY", Utils.RsrvcTypeToString(Types.LONGVARBINARY));
        // A type the mapping does not name gives the placeholder "???", not an exception.
        assertEquals("???", Utils.RsrvcTypeToString(Types.ARRAY));
        assertEquals(7393, assertThrows(SQLException.class, () -> Utils.JdbcToNativeTxnIsolation(99)).getErrorCode());
        assertEquals(7398, assertThrows(SQLException.class, () -> Utils.NativeToJdbcTxnIsolation(99)).getErrorCode());
    }
}
