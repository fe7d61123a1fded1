package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Exec (4): executes the prepared statement with the input values and output definitions. Its
 * reply, shared by ExecDirect, ExecRsn and NextResult: row count, result flag (0 row count,
 * 1 cursor, 3 nothing), output values.
 */

public class
CodecExec extends CodecChainedPacket
{

final UnSyncVector input;
final UnSyncVector output;
private int rowCount;
private int resultAvailable;
private boolean successfullyProcessed;


CodecExec(Context context, UnSyncVector input, UnSyncVector output)
{
    // Plain Exec uses call 4. Subclasses pass their own number to the other constructor.
    this(4, context, input, output);
}


CodecExec(int sspCall, Context context, UnSyncVector input, UnSyncVector output)
{
    super(sspCall, context);
    this.input = input;
    this.output = output;
}


void
decodeFields() throws IOException, SQLException
{
    // The order must match the reply: row count, result flag, then output values.
    rowCount = sis.readSSPFullInt32();
    resultAvailable = sis.readSSPFullInt32();
    readOutputValues(output);
    // This is set only when the reply had fields. A failed call leaves it false.
    successfullyProcessed = true;
}


void
encodeFields() throws IOException, SQLException
{
    writeParameters(input, output);
}


public int
getResultAvailable()
{
    return resultAvailable;
}


public int
getRowCount()
{
    return rowCount;
}


public boolean
isSuccessfullyProcessed()
{
    return successfullyProcessed;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
