/*
 * A handshake attribute of the ascii kind, whose value ReadAttribute reads with readSSPString.
 */
package com.solsario.sequelink.ssp;

public class
AsciiAttribute extends Attribute
{

public String data;


public
AsciiAttribute(int id, String data)
{
    super(id);
    this.data = data;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
