package com.solsario.sequelink.net;

import com.solsario.sequelink.ssp.Message;

import java.sql.SQLException;

/**
 * A failure of the network layer: the server could not be reached, a frame could not be
 * written or read, or a body could not be encrypted or decrypted.
 */

public class
NetworkException extends Exception
{

public
NetworkException(String detail)
{
    super(detail);
}


public SQLException
toSqlException()
{
    // Becomes the driver's SQLException 7360, with this message as its detail.
    return Message.Gen.getSqlException(7360, getMessage());
}

} //////////////////////////////////////////////////////////////

// EOF
