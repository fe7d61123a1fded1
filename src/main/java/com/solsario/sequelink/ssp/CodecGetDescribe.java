package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.describe.VariableDescriptor;

import java.io.IOException;

/**
 * GetDescribe (7): asks for the given describe items of each column of the current result; the
 * name (item 5) comes as a String, the others as FullInt32.
 */

public class
CodecGetDescribe extends CodecChainedPacket
{

private static final int NAME = 5;

private final int[] items;
private VariableDescriptor[][] describe;


CodecGetDescribe(int[] items, Context context)
{
    super(7, context);
    this.items = items;
}


void
decodeFields() throws IOException
{
    // The reply holds one row per column, each with the requested items in request order. Zero
    // columns give an empty array.
    describe = new VariableDescriptor[sis.readSSPFullInt32()][items.length];
    for (int column = 0; column < describe.length; column++) {
        for (int i = 0; i < items.length; i++) {
            // Item 5 is read as a String and every other item as a FullInt32. Another string item
            // would need a case here.
            Object value = (items[i] == NAME) ? sis.readSSPString()
                                              : Integer.valueOf(sis.readSSPFullInt32());
            describe[column][i] = new VariableDescriptor(items[i], value);
        }
    }
}


void
encodeFields() throws IOException
{
    sos.writeSSPFullInt32(items.length);
    for (int i = 0; i < items.length; i++) {
        sos.writeSSPFullInt32(items[i]);
    }
}


public VariableDescriptor[][]
getDescribe()
{
    return describe;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
