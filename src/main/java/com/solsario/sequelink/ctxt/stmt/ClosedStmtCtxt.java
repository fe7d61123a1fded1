/*
 * Answers for a statement whose context is closed at the server. Every call except deactivate and
 * isActive goes to invalidStateError, and none of these methods adds to the chain or sends.
 * deactivate does nothing, so a statement can be deactivated more than once, and isActive reports
 * false. associate is refused too, unlike in ActiveStmtCtxt, so a closed statement takes no new
 * SQL.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;

import java.sql.SQLException;

/**
 * Closed at the server: nothing but deactivate, which has nothing left to do.
 */
class ClosedStmtCtxt extends StmtCtxtState {
  void associate(StatementContext context, String sql, boolean sendNow, DiagnosticList diagnostics)
          throws SQLException {
    invalidStateError();
  }

  void closeCurrentResultSet(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void closeCursor(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  /**
   * Empty and declared without throws, so a repeated deactivate is a silent no-op.
   */
  void deactivate(StatementContext context, DiagnosticList diagnostics) {
  }

  void execDirect(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void execKeyset(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void execute(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  int[] executeParameterBatch(StatementContext context, UnSyncVector parameterSets, DiagnosticList diagnostics)
          throws SQLException {
    invalidStateError();
    // The null return is here because the int[] signature requires one after invalidStateError;
    // getPartial below has the same return.
    return null;
  }

  void executeRsn(StatementContext context, int rsn, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void extendedDefine(StatementContext context, UnSyncVector definitions) throws SQLException {
    invalidStateError();
  }

  void fetch(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  /**
   * The free calls are refused as well, so cursor and parameter variables cannot be released
   * through this state.
   */
  void freeCursorVariables(StatementContext context) throws SQLException {
    invalidStateError();
  }

  void freeParameterVariables(StatementContext context) throws SQLException {
    invalidStateError();
  }

  void getDescribeInfo(StatementContext context, CursorVariables variables, DiagnosticList diagnostics)
          throws SQLException {
    invalidStateError();
  }

  int[] getPartial(StatementContext context, StreamVariable variable, Object buffer, int offset, int length,
          DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
    return null;
  }

  boolean isActive() {
    // ActiveStmtCtxt and all its subclasses answer true; this state answers false.
    return false;
  }

  void nextResult(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void setEscapeProcessing(StatementContext context, int value, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void setMaxFieldSize(StatementContext context, int maxFieldSize) throws SQLException {
    invalidStateError();
  }

  void setQueryTimeout(StatementContext context, int timeout, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  /**
   * Cancel preparation is refused too, so a cancel that arrives after close goes to
   * invalidStateError.
   */
  void setStateForCancel(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void update(StatementContext context) throws SQLException {
    invalidStateError();
  }

  void xferStreamInputVariable(StatementContext context, StreamVariable variable, DiagnosticList diagnostics)
          throws SQLException {
    invalidStateError();
  }
}
