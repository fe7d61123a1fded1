package com.solsario.sequelink.ssp;

/**
 * The SSP output stream of the handshake, before the session charset is known: US-ASCII.
 */

public class
AsciiSspOutputStream extends SspOutputStream
{

public
AsciiSspOutputStream()
{
    // US-ASCII is a standard charset that every Java runtime supports.
    super("US-ASCII");
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
