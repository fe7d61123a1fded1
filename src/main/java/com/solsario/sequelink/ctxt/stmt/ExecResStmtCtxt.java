/*
 * Moves a statement with an open result cursor to its next state. Closing the result set leaves it
 * executed, closing the cursor returns it to OPEN_STATE, and a fetch makes it positioned. Each
 * state is set after the call returns, so an exception keeps the current state.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.DiagnosticList;

import java.sql.SQLException;

/**
 * Executed with a result cursor open: rows may be fetched.
 */
class ExecResStmtCtxt extends ExecStmtCtxt {
  void closeCurrentResultSet(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    _closeCurrentResultSet(context, diagnostics);
    context.state = StatementContext.EXEC_STATE;
  }

  void closeCursor(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    _closeCursor(context, diagnostics);
    context.state = StatementContext.OPEN_STATE;
  }

  void fetch(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    context._fetch(diagnostics);
    context.state = StatementContext.POSITIONED_STATE;
  }
}
