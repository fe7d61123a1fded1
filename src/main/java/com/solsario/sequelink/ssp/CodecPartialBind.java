package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.BufferManager;
import com.solsario.sequelink.variables.StreamVariable;

import java.io.IOException;

/**
 * PartialBind (15): one chunk of a stream parameter: its position, sspType, the total size (on
 * the first chunk only, else 0), then at most one buffer of the stream.
 */

public class
CodecPartialBind extends CodecChainedPacket
{

private final StreamVariable variable;
private int totalSize;
private int bytesToSend;
private int xferred;


CodecPartialBind(StreamVariable variable, Context context)
{
    super(15, context);
    this.variable = variable;
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(variable.getPosition());
    sos.writeSSPFullInt32(variable.getSspType());
    // Both values stay 0 until their setters are called. bytesToSend 0 sends no stream data.
    sos.writeSSPFullInt32(totalSize);
    // Each chunk is capped at the buffer increment. For example, 10000 bytes to send with an
    // increment of 4096 sends 4096, and getXferred reports how much went.
    xferred = variable.writePartialObjectOn(sos, Math.min(bytesToSend, BufferManager.getIncrement()));
}


public int
getXferred()
{
    return xferred;
}


public void
setBytesToSend(int bytesToSend)
{
    this.bytesToSend = bytesToSend;
}


public void
setTotalSize(int totalSize)
{
    this.totalSize = totalSize;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
