package com.solsario.sequelink.ctxt.stmt;

import java.sql.SQLException;

/**
 * Told before and after a statement's cancel is processed (StatementContext.preCancel and
 * postCancel).
 */
public interface CancelListener {
    void preProcessing();

    void postProcessing() throws SQLException;
}
