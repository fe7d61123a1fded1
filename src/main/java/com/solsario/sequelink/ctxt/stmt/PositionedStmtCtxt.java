package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ssp.CodecGetPartial;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.variables.StreamVariable;

import java.sql.SQLException;

/**
 * Rows were fetched: the last row fetched is the current row, which may be read in parts and
 * updated.
 */
class PositionedStmtCtxt extends ExecResStmtCtxt {
  int[] getPartial(StatementContext context, StreamVariable variable, Object buffer, int offset, int length,
          DiagnosticList diagnostics) throws SQLException {
    CodecGetPartial getPartial = context.getSsp().getCodecGetPartial(variable, buffer, offset, length, context);
    // Queued and sent at once; the result is read only after the send.
    context.add(getPartial);
    context.send(diagnostics);
    return getPartial.getResult();
  }

  void update(StatementContext context) throws SQLException {
    // The current row count goes with the cursor variables. The update is sent with a dummy list,
    // not a caller's list.
    context.add(context.getSsp().getCodecUpdate(context.cursorVariables, context.rowsReturned, context));
    context.send(DiagnosticList.GetADummyList());
  }
}
