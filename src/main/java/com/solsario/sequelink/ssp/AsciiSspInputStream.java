package com.solsario.sequelink.ssp;

/**
 * The SSP input stream of the handshake, before the session charset is known: US-ASCII.
 */

public class
AsciiSspInputStream extends SspInputStream
{

public
AsciiSspInputStream()
{
    // US-ASCII is a standard charset that every Java runtime supports.
    super("US-ASCII");
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
