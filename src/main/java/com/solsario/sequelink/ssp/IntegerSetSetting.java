/*
 * Encodes an integer statement setting as two FullInt32 values, id then value, with no kind marker
 * between them.
 */
package com.solsario.sequelink.ssp;

import java.io.IOException;

public class
IntegerSetSetting extends SetSetting
{

private final int value;


public
IntegerSetSetting(int id, int value)
{
    super(id);
    this.value = value;
}


void
encode(SspOutputStream out) throws IOException
{
    out.writeSSPFullInt32(id);
    out.writeSSPFullInt32(value);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
