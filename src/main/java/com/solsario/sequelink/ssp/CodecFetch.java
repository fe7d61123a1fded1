package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;
import com.solsario.sequelink.variables.Variable;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Fetch (8): asks for at most the given number of rows. The reply: rows sent, fetch flag
 * (1 at the end of the cursor), each row's columns that are not read in parts, output values.
 */

public class
CodecFetch extends CodecChainedPacket
{

private final int rowsWanted;
private final CursorVariables cursorVariables;
private final UnSyncVector output;
private int rowCount;
private int fetchFlag;


CodecFetch(int rowsWanted, CursorVariables cursorVariables, UnSyncVector output, Context context)
{
    super(8, context);
    this.rowsWanted = rowsWanted;
    this.cursorVariables = cursorVariables;
    this.output = output;
}


void
decodeFields() throws IOException, SQLException
{
    // The row count and flag come first. Only after them are the rows read.
    rowCount = sis.readSSPFullInt32();
    fetchFlag = sis.readSSPFullInt32();
    // Rows and columns are 1-based. The column count comes from the cursor descriptions, not from
    // the reply.
    int columns = cursorVariables.getNrCursorDescriptions(null);
    for (int row = 1; row <= rowCount; row++) {
        for (int column = 1; column <= columns; column++) {
            Variable v = cursorVariables.getVariable(row, column);
            // Columns read in parts are absent from the reply. Reading them here would shift every
            // later value.
            if (!(v.isStreamVariable() && ((StreamVariable) v).isDoPartialFetch())) {
                readValue(v);
            }
        }
    }
    // Output values follow the last row.
    readOutputValues(output);
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(rowsWanted);
}


public int
getFetchFlag()
{
    return fetchFlag;
}


public int
getRowCount()
{
    return rowCount;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
