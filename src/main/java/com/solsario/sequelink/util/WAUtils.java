/*
 * Builds a java.sql.BatchUpdateException from the given reason, SQL state, vendor code and update
 * counts.
 */
package com.solsario.sequelink.util;

import java.sql.BatchUpdateException;

public class WAUtils {
    public static BatchUpdateException GetBatchUpdateException(String reason, String sqlState, int vendorCode, int[] updateCounts) {
        return new BatchUpdateException(reason, sqlState, vendorCode, updateCounts);
    }
}
