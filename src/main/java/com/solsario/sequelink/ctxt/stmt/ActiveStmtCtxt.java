/*
 * Gives every open state of a statement one table of calls. Each call either forwards to the
 * matching underscore method of StmtCtxtState or calls invalidStateError. The six calls that need
 * an executed statement or a current row are refused here, and the subclasses for those states
 * override them. Here only associate and executeParameterBatch assign context.state.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;

import java.sql.SQLException;

/**
 * What every state but Closed allows; the calls that depend on the state are refused here and
 * allowed by the states that take them.
 */
abstract class ActiveStmtCtxt extends StmtCtxtState {
  void associate(StatementContext context, String sql, boolean sendNow, DiagnosticList diagnostics)
          throws SQLException {
    _associate(context, sql, sendNow, diagnostics);
    // The state is set only after _associate returns, so a failed association keeps the previous
    // state. Any active state, even one with an open cursor, ends in OPEN_STATE.
    context.state = StatementContext.OPEN_STATE;
  }

  void closeCurrentResultSet(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void closeCursor(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void deactivate(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    _deactivate(context, diagnostics);
  }

  /**
   * execDirect, execKeyset and execute assign no state in this class.
   */
  void execDirect(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    _execDirect(context, sql, diagnostics);
  }

  void execKeyset(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    _execKeyset(context, sql, diagnostics);
  }

  void execute(StatementContext context, String sql, DiagnosticList diagnostics) throws SQLException {
    _execute(context, sql, diagnostics);
  }

  int[] executeParameterBatch(StatementContext context, UnSyncVector parameterSets, DiagnosticList diagnostics)
          throws SQLException {
    int[] counts = _executeParameterBatch(context, parameterSets, diagnostics);
    // Whatever state it started from, a successful batch ends in EXEC_STATE. On an exception the
    // state is left unchanged.
    context.state = StatementContext.EXEC_STATE;
    return counts;
  }

  void executeRsn(StatementContext context, int rsn, DiagnosticList diagnostics) throws SQLException {
    _executeRsn(context, rsn, diagnostics);
  }

  void extendedDefine(StatementContext context, UnSyncVector definitions) throws SQLException {
    _extendedDefine(context, definitions);
  }

  void fetch(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    // Fetching is refused here and is taken by ExecResStmtCtxt and, through it, by
    // PositionedStmtCtxt.
    invalidStateError();
  }

  void freeCursorVariables(StatementContext context) throws SQLException {
    _freeCursorVariables(context);
  }

  void freeParameterVariables(StatementContext context) throws SQLException {
    _freeParameterVariables(context);
  }

  void getDescribeInfo(StatementContext context, CursorVariables variables, DiagnosticList diagnostics)
          throws SQLException {
    _getDescribeInfo(context, variables, diagnostics);
  }

  int[] getPartial(StatementContext context, StreamVariable variable, Object buffer, int offset, int length,
          DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
    return null;
  }

  boolean isActive() {
    // True for every state derived from this class.
    return true;
  }

  void nextResult(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    invalidStateError();
  }

  void setEscapeProcessing(StatementContext context, int value, DiagnosticList diagnostics) throws SQLException {
    _setEscapeProcessing(context, value, diagnostics);
  }

  void setMaxFieldSize(StatementContext context, int maxFieldSize) throws SQLException {
    _setMaxFieldSize(context, maxFieldSize);
  }

  void setQueryTimeout(StatementContext context, int timeout, DiagnosticList diagnostics) throws SQLException {
    _setQueryTimeout(context, timeout, diagnostics);
  }

  void setStateForCancel(StatementContext context, DiagnosticList diagnostics) throws SQLException {
    _setStateForCancel(context, diagnostics);
  }

  /**
   * update and getPartial act on a current row and are taken only by PositionedStmtCtxt.
   */
  void update(StatementContext context) throws SQLException {
    invalidStateError();
  }

  void xferStreamInputVariable(StatementContext context, StreamVariable variable, DiagnosticList diagnostics)
          throws SQLException {
    _xferStreamInputVariable(context, variable, diagnostics);
  }
}
