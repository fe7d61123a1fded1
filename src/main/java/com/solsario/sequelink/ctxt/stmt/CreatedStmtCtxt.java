/*
 * Refuses two calls that need SQL: execute without a text, and executeParameterBatch, since no
 * prepared text exists yet to bind parameter sets to. Every other call comes from ActiveStmtCtxt.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.util.UnSyncVector;

import java.sql.SQLException;

/**
 * Opened, with no SQL associated yet: execute needs its SQL text.
 */
class CreatedStmtCtxt extends ActiveStmtCtxt {
  void execute(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    if (sql == null) {
      invalidStateError();
    }
    _execute(context, sql, diagnostics);
  }

  int[] executeParameterBatch(StatementContext context, UnSyncVector parameterSets, DiagnosticList diagnostics)
          throws SQLException {
    invalidStateError();
    return null;
  }
}
