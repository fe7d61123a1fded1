package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;

import java.io.IOException;
import java.sql.SQLException;

/**
 * ExecDirect (5): prepares and executes an SQL text at once; the reply is Exec's.
 */

public class
CodecExecDirect extends CodecExec
{

private final String sql;


CodecExecDirect(String sql, Context context, UnSyncVector input, UnSyncVector output)
{
    super(5, context, input, output);
    this.sql = sql;
}


void
encodeFields() throws IOException, SQLException
{
    // The SQL text goes before the Exec parameters, so super.encodeFields must come after it.
    sos.writeSSPString(sql);
    super.encodeFields();
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
