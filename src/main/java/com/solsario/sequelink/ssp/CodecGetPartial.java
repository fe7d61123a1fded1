package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.variables.StreamVariable;

import java.io.IOException;
import java.sql.SQLException;

/**
 * GetPartial (16): reads the next part of an extended-defined column of the current row into a
 * byte[] or char[] buffer. The reply: Indicator (-1 null, 0 last part, 1 more remains), a chunk.
 */

public class
CodecGetPartial extends CodecChainedPacket
{

private final StreamVariable variable;
private final Object buffer;
private final int offset;
private final int length;
private int read;
private int indicator;


CodecGetPartial(StreamVariable variable, Object buffer, int offset, int length, Context context)
{
    super(16, context);
    this.variable = variable;
    this.buffer = buffer;
    this.offset = offset;
    this.length = length;
}


void
decodeFields() throws IOException, SQLException
{
    // The indicator must be read before the chunk. readPartialObjectFrom fills buffer starting at
    // offset.
    indicator = sis.readSSPIndicator();
    read = variable.readPartialObjectFrom(sis, buffer, offset, length);
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(variable.getPosition());
    // length is the most the server should send. It must fit in buffer from offset.
    sos.writeSSPFullInt32(length);
}


/**
 * @return what was read, then the indicator
 */
public int[]
getResult()
{
    // Both values are 0 when decode read no fields.
    return new int[] { read, indicator };
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
