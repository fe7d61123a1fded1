package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;
import com.solsario.sequelink.variables.Variable;

import java.io.IOException;
import java.sql.SQLException;

/** FreeVariables (12): kind 1 drops the extended defines, kind 2 the streams bound in parts. */

public class
CodecFreeVariables extends CodecChainedPacket
{

final int kind;


CodecFreeVariables(int kind, Context context) throws SQLException
{
    super(12, context);
    this.kind = kind;
    // Flags change when the codec is built, before it is sent. Kind 1 needs a StatementContext.
    // Other kinds touch no variable here.
    if (kind == 1) {
        // the columns read in parts come whole with the fetches again
        CursorVariables cursorVariables = ((StatementContext) context).getCursorVariables();
        // Only the variables of row 1 are looked at.
        for (int column = 1; column <= cursorVariables.getNrCursorDescriptions(null); column++) {
            Variable v = cursorVariables.getVariable(1, column);
            if (v.isStreamVariable()) {
                ((StreamVariable) v).setDoPartialFetch(false);
            }
        }
    }
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(kind);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
