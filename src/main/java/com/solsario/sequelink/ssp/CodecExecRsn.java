package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;

import java.io.IOException;
import java.sql.SQLException;

/**
 * ExecRsn (6): executes one of the server's numbered result sets (catalog queries) with the
 * input values as its arguments; the reply is Exec's.
 */

public class
CodecExecRsn extends CodecExec
{

private final int rsn;


CodecExecRsn(Context context, int rsn, UnSyncVector input, UnSyncVector output)
{
    super(6, context, input, output);
    this.rsn = rsn;
}


void
encodeFields() throws IOException, SQLException
{
    // The result set number goes before the input values and output definitions that Exec writes.
    sos.writeSSPFullInt32(rsn);
    super.encodeFields();
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
