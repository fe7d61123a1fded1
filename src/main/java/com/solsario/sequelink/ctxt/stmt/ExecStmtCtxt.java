package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.DiagnosticList;

import java.sql.SQLException;

/**
 * Executed, with a row count or no result: the next result may be asked for.
 */
class ExecStmtCtxt extends ActiveStmtCtxt {
  void nextResult(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    // Only executed states take nextResult; ActiveStmtCtxt refuses it.
    _nextResult(context, diagnostics);
  }
}
