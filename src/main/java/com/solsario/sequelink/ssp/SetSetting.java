package com.solsario.sequelink.ssp;

import java.io.IOException;

/**
 * One statement setting sent by SetSettings: its id, then its value.
 */

public abstract class
SetSetting
{

int id;


SetSetting(int id)
{
    this.id = id;
}


/**
 * Writes the id first, then the value. CodecSetSettings writes the count.
 */
abstract void
encode(SspOutputStream out) throws IOException;

} //////////////////////////////////////////////////////////////////////////////

// EOF
