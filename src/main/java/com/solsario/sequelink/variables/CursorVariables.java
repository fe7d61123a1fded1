package com.solsario.sequelink.variables;

import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.describe.VariableDescriptor;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.Message;

import java.sql.SQLException;

/**
 * The described columns of a statement's cursor and one variable per column for the first row;
 * the variables of further rows hang on next.
 */
public class CursorVariables {
  protected StatementContext stmtCtxt;
  protected VariableDescriptor[][] descriptions;
  protected Variable[] variables;
  protected boolean needsRedefinition;
  protected DiagnosticList diagnosticList;

  public CursorVariables(StatementContext stmtCtxt) {
    this.stmtCtxt = stmtCtxt;
  }

  // New descriptions: the variables are rebuilt before they are used again.
  public void setDescriptions(VariableDescriptor[][] descriptions) {
    this.descriptions = descriptions;
    needsRedefinition = true;
  }

  /**
   * Does nothing while current variables exist. Each column's class is picked by the value of its
   * item with code 1, and position is the column plus 1.
   */
  public void make(DiagnosticList diags) throws SQLException {
    if (variables != null && !needsRedefinition)
      return;
    // The list is kept so that bind can reuse it later.
    if (diags == null)
      diags = new DiagnosticList();
    diagnosticList = diags;
    if (descriptions == null) {
      variables = null;
      return;
    }
    Variable[] made = new Variable[descriptions.length];
    for (int col = 0; col < made.length; col++) {
      int position = col + 1;
      switch (item(col, 1)) {
        case 1: made[col] = new BitVariable(position); break;
        case 3: made[col] = new IntegerVariable(position); break;
        case 4: made[col] = new LongVarCharVariable(stmtCtxt, position, diags); break;
        case 5: made[col] = new LongVarBinaryVariable(stmtCtxt, position, diags); break;
        case 6: made[col] = new RealVariable(position); break;
        case 7: made[col] = new DoubleVariable(position); break;
        // This type also takes the value of the column's item with code 2.
        case 11: made[col] = new BigIntVariable(position, item(col, 2)); break;
        // Throwing here leaves variables and needsRedefinition unchanged, because made is stored
        // only after every column succeeded.
        default: throw Message.Gen.getSqlException(7393, "sspType");
      }
    }
    variables = made;
    needsRedefinition = false;
  }

  // Makes the variables if needed, with the list last given to make (else a new one).
  public void bind() throws SQLException {
    make(diagnosticList);
  }

  /**
   * The flag is cleared too, so the next make without descriptions leaves no variables.
   */
  public void clear() {
    variables = null;
    descriptions = null;
    needsRedefinition = false;
  }

  // The variables must be rebuilt when they no longer match the descriptions.
  public void checkRedefine() {
    if (variables == null)
      return;
    if (descriptions == null || descriptions.length != variables.length) {
      needsRedefinition = true;
      return;
    }
    for (int col = 0; col < variables.length; col++) {
      // This check only ever sets the flag. A flag that is already set stays set until make
      // rebuilds the variables.
      if (variables[col].getSspType() != item(col, 1))
        needsRedefinition = true;
    }
  }

  public void setNeedsRedefinition() {
    needsRedefinition = true;
  }

  /**
   * Codes 4 and 5 are the types make builds as LongVarChar and LongVarBinary variables.
   */
  public boolean containsStreamVariables() {
    if (descriptions == null)
      return false;
    for (int col = 0; col < descriptions.length; col++) {
      int type = item(col, 1);
      if (type == 4 || type == 5)
        return true;
    }
    return false;
  }

  // Row and column both count from 1; rows beyond those made are added.
  public Variable getVariable(int row, int col) throws SQLException {
    if (descriptions == null || col < 1 || col > descriptions.length)
      throw Message.Gen.getSqlException(7393, "column");
    if (row < 1)
      throw Message.Gen.getSqlException(7393, "row");
    if (variables == null || needsRedefinition)
      bind();
    Variable v = variables[col - 1];
    // Walks the next chain, and addOne creates any row beyond the end. Asking for row 5 on a
    // single row therefore makes rows 2 to 5.
    for (int r = 1; r < row; r++)
      v = v.next != null ? v.next : v.addOne();
    return v;
  }

  public int getNrCursorDescriptions(DiagnosticList diags) {
    return descriptions == null ? 0 : descriptions.length;
  }

  // The value of the item with this code for a column (0-based), 0 when not described.
  private int item(int col, int code) {
    // A column with no items, or with no numeric item of that code, gives 0, which make rejects.
    VariableDescriptor[] items = descriptions[col];
    for (int i = 0; items != null && i < items.length; i++) {
      if (items[i] != null && items[i].getCode() == code && items[i].getValue() instanceof Number)
        return items[i].getInt();
    }
    return 0;
  }
}
