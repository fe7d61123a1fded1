package com.solsario.sequelink.ssp;

import java.sql.SQLWarning;

/**
 * Collects the warnings of a call for the caller, as one SQLWarning chain.
 */

public class
DiagnosticList
{

private SQLWarning first;
private SQLWarning last;


public
DiagnosticList()
{
}


/**
 * A list for calls whose warnings no one reads.
 */
public static DiagnosticList
GetADummyList()
{
    // Always a new list, so the warnings of separate calls never mix.
    return new DiagnosticList();
}


public void
add(Diagnostic diagnostic)
{
    add(diagnostic.toSQLWarning());
}


public synchronized void
add(SQLWarning warning)
{
    // The first warning heads the chain. Each later one is linked after the last, so arrival order
    // is kept.
    if (first == null) {
        first = warning;
    } else {
        last.setNextWarning(warning);
    }
    last = warning;
}


public SQLWarning
getWarnings()
{
    return first;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
