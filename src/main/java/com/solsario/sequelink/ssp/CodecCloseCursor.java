package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;

/** CloseCursor (10): closes the statement's result set at the server. */

public class
CodecCloseCursor extends CodecChainedPacket
{

/**
 * There are no fields beyond the call number and context reference.
 */
CodecCloseCursor(Context context)
{
    super(10, context);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
