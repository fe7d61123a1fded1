/*
 * Holds an integer attribute and encodes it as three FullInt32 values: its id, the KIND_INT
 * marker, then the value.
 */
package com.solsario.sequelink.ssp;

import java.io.IOException;

public class
IntAttribute extends Attribute
{

public int data;


public
IntAttribute(int id, int data)
{
    super(id);
    this.data = data;
}


public void
encode(SspOutputStream out) throws IOException
{
    out.writeSSPFullInt32(id);
    out.writeSSPFullInt32(KIND_INT);
    out.writeSSPFullInt32(data);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
