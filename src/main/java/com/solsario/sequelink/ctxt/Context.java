package com.solsario.sequelink.ctxt;

import com.solsario.sequelink.ssp.Chain;
import com.solsario.sequelink.ssp.Ssp;

/**
 * A context opened at the server: its type (2 connection, 3 statement), the reference the Ssp
 * gave it, the Ssp it talks through and its own chain of queued calls.
 */
public abstract class Context {
    public int type;
    public int reference;
    protected Ssp ssp;
    /**
     * Calls are queued with add and go out together on the next send.
     */
    protected Chain chain;

    public Ssp getSsp() {
        return ssp;
    }
}
