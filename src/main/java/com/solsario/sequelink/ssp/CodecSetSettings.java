/*
 * Builds the SetSettings call: it writes the number of settings, then lets each SetSetting encode
 * its own id and value, in array order.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;

import java.io.IOException;

/** SetSettings (14): statement settings as (id, value) pairs. */

public class
CodecSetSettings extends CodecChainedPacket
{

private final SetSetting[] settings;


CodecSetSettings(SetSetting[] settings, Context context)
{
    super(14, context);
    this.settings = settings;
}


void
encodeFields() throws IOException
{
    // An empty array sends a count of 0 and nothing else.
    sos.writeSSPFullInt32(settings.length);
    for (int i = 0; i < settings.length; i++) {
        settings[i].encode(sos);
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
