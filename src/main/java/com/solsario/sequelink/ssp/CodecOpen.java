/*
 * Builds the Open call. Its request names the context type and the parent reference. The reply is
 * decoded only for a connection context (type 2), so for a statement context getCtxtAttributes
 * returns null. The context's reference must already be set when encode runs, because the
 * superclass writes it ahead of these fields.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.ctxt.CtxtAttributes;

import java.io.IOException;

/**
 * Open (1): opens a context (type 2 connection, 3 statement) under its parent; a connection's
 * reply carries the data source's attributes.
 */

public class
CodecOpen extends CodecChainedPacket
{

private final int parentReference;
private CtxtAttributes ctxtAttributes;


CodecOpen(int parentReference, Context context)
{
    super(1, context);
    this.parentReference = parentReference;
}


void
decodeFields() throws IOException
{
    if (context.type == 2) {
        int blockFetchSize = sis.readSSPFullInt32();
        // Flags arrive as FullInt32 values: only 1 counts as true, and any other value counts as
        // false.
        boolean cancel = sis.readSSPFullInt32() == 1;
        boolean queryTimeout = sis.readSSPFullInt32() == 1;
        String keysetName = sis.readSSPString();
        int keysetSize = sis.readSSPFullInt32();
        // The sixth value is read inside the constructor call, after keysetSize, so the reads
        // still follow the order of the reply.
        ctxtAttributes = new CtxtAttributes(blockFetchSize, cancel, queryTimeout, keysetName, keysetSize,
                                            sis.readSSPFullInt32());
    }
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(context.type);
    sos.writeSSPFullInt32(parentReference);
}


public CtxtAttributes
getCtxtAttributes()
{
    return ctxtAttributes;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
