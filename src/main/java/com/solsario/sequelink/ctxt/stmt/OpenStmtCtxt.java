package com.solsario.sequelink.ctxt.stmt;

/**
 * An SQL text is associated (prepared) and not executed, or its cursor was closed.
 */
class OpenStmtCtxt extends ActiveStmtCtxt {
}
