package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.StreamVariable;

import java.io.IOException;

/**
 * ExtendedDefine (13): the columns of the given stream variables are left out of the fetch
 * replies from now on and read in parts with GetPartial.
 */

public class
CodecExtendedDefine extends CodecChainedPacket
{

private final UnSyncVector streams;


CodecExtendedDefine(UnSyncVector streams, Context context)
{
    super(13, context);
    this.streams = streams;
    // The variables are marked when the codec is built, not when it is sent. From then on
    // CodecFetch skips these columns. An empty list marks nothing and sends count 0.
    for (int i = 0; i < streams.size(); i++) {
        ((StreamVariable) streams.elementAt(i)).setDoPartialFetch(true);
    }
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(streams.size());
    for (int i = 0; i < streams.size(); i++) {
        sos.writeSSPFullInt32(((StreamVariable) streams.elementAt(i)).getPosition());
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
