package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;

/**
 * NextResult (9): moves the statement to its next result; no request fields, the reply is
 * Exec's.
 */

public class
CodecNextResult extends CodecExec
{

CodecNextResult(Context context, UnSyncVector output)
{
    super(9, context, null, output);
}


/**
 * Overridden as empty, so no parameters are sent, not even Exec's zero counts.
 */
void
encodeFields()
{
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
