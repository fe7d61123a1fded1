package com.solsario.sequelink.ctxt;

/**
 * An object whose clean-up the garbage thread runs.
 */
public interface Finalizable {
    /**
     * Runs on the garbage thread. Anything it throws is caught and dropped there.
     */
    void doFinalize() throws Throwable;
}
