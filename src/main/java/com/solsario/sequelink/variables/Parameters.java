package com.solsario.sequelink.variables;

import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.util.UnSyncVector;

import java.sql.SQLException;

/**
 * The parameter variables of a statement, by position (from 1). Stream inputs go to the server
 * in parts before the execution; the others travel with it.
 */
public class Parameters {
  protected StatementContext stmtCtxt;
  protected UnSyncVector variables = new UnSyncVector();
  protected boolean definedAtServer;

  public Parameters(StatementContext stmtCtxt) {
    this.stmtCtxt = stmtCtxt;
  }

  // Puts v at its own position with the given kind (INPUT, OUTPUT or INOUT).
  public void setVariable(Variable v, int kind) throws SQLException {
    int position = v.getPosition();
    if (position < 1)
      throw Message.Gen.getSqlException(7393, "index");
    v.setKind(kind);
    // Gaps below the position are filled with nulls. A variable already at that position is
    // replaced.
    if (variables.size() < position)
      variables.setSize(position);
    variables.set(position - 1, v);
  }

  /**
   * Out of range gives null rather than throwing.
   */
  private Variable at(int position) {
    return position >= 1 && position <= variables.size() ? (Variable)variables.elementAt(position - 1) : null;
  }

  // A null stream has no parts to send, so it goes with the other inputs as a null.
  private static boolean isPartial(Variable v) {
    return v.isStreamVariable() && !v.isNull();
  }

  public UnSyncVector getNormalInput() {
    UnSyncVector in = new UnSyncVector();
    for (int i = 1; i <= variables.size(); i++) {
      Variable v = at(i);
      // Inputs are taken in position order. Stream inputs that have a value are left out, since
      // bindAndTransferStreams sends them.
      if (v != null && (v.getKind() & Variable.INPUT) != 0 && !isPartial(v))
        in.addElement(v);
    }
    return in;
  }

  public UnSyncVector getNormalOutput() {
    UnSyncVector out = new UnSyncVector();
    for (int i = 1; i <= variables.size(); i++) {
      Variable v = at(i);
      // INOUT has the OUTPUT bit, so it is counted here as well as among the inputs.
      if (v != null && (v.getKind() & Variable.OUTPUT) != 0)
        out.addElement(v);
    }
    return out;
  }

  // Sends the stream inputs set since their last transfer (all of them while not defined at the
  // server); each keeps its value but is no longer marked as set.
  public void bindAndTransferStreams(DiagnosticList diags) throws SQLException {
    for (int i = 1; i <= variables.size(); i++) {
      Variable v = at(i);
      if (v == null || (v.getKind() & Variable.INPUT) == 0 || !isPartial(v))
        continue;
      // After the first transfer, only streams set again are resent.
      if (v.isSet || !definedAtServer) {
        stmtCtxt.xferStreamInputVariable((StreamVariable)v, diags);
        v.isSet = false;
      }
    }
    // Set even when no stream was sent.
    definedAtServer = true;
  }

  public Variable getOutputVariable(int index) throws SQLException {
    Variable v = at(index);
    // A free position, or an input-only variable, throws.
    if (v == null || (v.getKind() & Variable.OUTPUT) == 0)
      throw Message.Gen.getSqlException(7393, "index");
    return v;
  }

  public void setDefinedAtServer(boolean defined) {
    definedAtServer = defined;
  }

  public void clear() {
    variables.removeAllElements();
    definedAtServer = false;
  }
}
