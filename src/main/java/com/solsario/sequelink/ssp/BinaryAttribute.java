/*
 * Holds a byte-array attribute value under an id passed to the Attribute superclass.
 */
package com.solsario.sequelink.ssp;

public class
BinaryAttribute extends Attribute
{

public byte[] data;


public
BinaryAttribute(int id, byte[] data)
{
    super(id);
    this.data = data;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
