package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;
import com.solsario.sequelink.variables.Variable;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Update (17): writes the cursor variables of the current row that were set since the fetch to
 * that row at the server: count, then per variable its column, sspType, Indicator and value.
 */

public class
CodecUpdate extends CodecChainedPacket
{

private final UnSyncVector changed = new UnSyncVector();


CodecUpdate(CursorVariables cursorVariables, int row, Context context) throws SQLException
{
    super(17, context);
    // Changed variables are picked when the codec is built. A value set afterwards is not sent.
    int columns = cursorVariables.getNrCursorDescriptions(null);
    for (int column = 1; column <= columns; column++) {
        Variable v = cursorVariables.getVariable(row, column);
        if (v.isSet()) {
            changed.addElement(v);
        }
    }
}


void
encodeFields() throws IOException, SQLException
{
    sos.writeSSPFullInt32(changed.size());
    for (int i = 0; i < changed.size(); i++) {
        Variable v = (Variable) changed.elementAt(i);
        sos.writeSSPFullInt32(v.getPosition());
        sos.writeSSPFullInt32(v.getSspType());
        // Unlike writeParameters, each entry carries its value. An empty set sends only count 0.
        if (v.isStreamVariable()) {
            ((StreamVariable) v).dumpToStream(sos);
        } else {
            writeValue(v);
        }
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
