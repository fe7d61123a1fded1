package com.solsario.sequelink.ssp;

/**
 * Where the server is: its host and port.
 */

public class
SspAttributes
{

/**
 * Both values are kept as given. Host and port are not checked.
 */
private final String host;
private final int port;


public
SspAttributes(String host, int port)
{
    this.host = host;
    this.port = port;
}


public String
getHost()
{
    return host;
}


public int
getPort()
{
    return port;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
