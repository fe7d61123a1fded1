package com.solsario.sequelink.net;

import java.io.OutputStream;

/**
 * Base of the network output streams: an OutputStream that is written by the SSP layer and
 * handed to a Session as one frame.
 */

public abstract class
NetOutput extends OutputStream
{
}

// EOF
