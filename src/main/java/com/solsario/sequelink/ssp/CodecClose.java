package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;

/** Close (2): closes a connection or statement context at the server. */

public class
CodecClose extends CodecChainedPacket
{

/**
 * There are no fields beyond the call number and context reference.
 */
CodecClose(Context context)
{
    super(2, context);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
