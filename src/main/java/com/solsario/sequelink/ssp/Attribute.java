package com.solsario.sequelink.ssp;

import java.io.IOException;

/**
 * A handshake attribute: FullInt32 id, FullInt32 kind (1 int, 2 ascii, 3 binary), then the value.
 */

public abstract class
Attribute
{

/**
 * The kind codes as they appear on the wire, just after the id.
 */
static final int KIND_INT = 1;
static final int KIND_ASCII = 2;
static final int KIND_BINARY = 3;

public int id;


Attribute(int id)
{
    this.id = id;
}


/**
 * Reads one attribute; one of an unknown kind fails with an IOException.
 */
public static Attribute
ReadAttribute(SspInputStream in) throws IOException
{
    // The id comes before the kind; the reads must keep the wire order.
    int id = in.readSSPFullInt32();
    switch (in.readSSPFullInt32()) {
    case KIND_INT:
        return new IntAttribute(id, in.readSSPFullInt32());
    case KIND_ASCII:
        return new AsciiAttribute(id, in.readSSPString());
    case KIND_BINARY:
        return new BinaryAttribute(id, in.readSSPBinaryType());
    default:
        // The size of a value depends on its kind, so an unknown kind cannot be skipped and the
        // read stops here.
        throw new IOException("attribute " + id + " of an unknown kind");
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
