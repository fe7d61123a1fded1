package com.solsario.sequelink.ssp;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads a diagnostic block: FullInt32 count, then per diagnostic its SQLState, native code and
 * text.
 */

public class
CodecGetDiagnostic extends CodecChainedPacket
{

/**
 * Empty until decoded, so getDiagnostics never returns null.
 */
private Diagnostic[] diagnostics = new Diagnostic[0];


CodecGetDiagnostic()
{
    super(11, null);
}


void
decodeFields() throws IOException, SQLException
{
    // Each diagnostic is read as SQLState, native code, then text.
    diagnostics = new Diagnostic[sis.readSSPFullInt32()];
    for (int i = 0; i < diagnostics.length; i++) {
        String sqlState = sis.readSSPString();
        int nativeCode = sis.readSSPFullInt32();
        diagnostics[i] = new Diagnostic(sqlState, nativeCode, sis.readSSPString());
    }
}


public Diagnostic[]
getDiagnostics()
{
    return diagnostics;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
