/*
 * Builds the Associate call, whose request carries only the SQL text after the call number and
 * context reference that the superclass writes.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;

import java.io.IOException;

/** Associate (3): prepares the SQL text of a statement. */

public class
CodecAssociate extends CodecChainedPacket
{

private final String sql;


CodecAssociate(String sql, Context context)
{
    super(3, context);
    this.sql = sql;
}


void
encodeFields() throws IOException
{
    sos.writeSSPString(sql);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
