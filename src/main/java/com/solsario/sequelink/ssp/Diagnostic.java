package com.solsario.sequelink.ssp;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * One diagnostic of the server: its SQLState, native code and text.
 */

public class
Diagnostic
{

final String sqlState;
final int nativeCode;
final String text;


public
Diagnostic(String sqlState, int nativeCode, String text)
{
    this.sqlState = sqlState;
    this.nativeCode = nativeCode;
    this.text = text;
}


/**
 * An error found by the client core itself.
 */
public static SQLException
ClientCoreError(int code)
{
    // Built from the numbered texts of Message, with SQLState HY000 and the code as the error
    // code.
    return Message.Gen.getSqlException(code);
}


public static SQLException
ClientCoreError(int code, String text)
{
    return Message.Gen.getSqlException(code, text);
}


public SQLException
toSQLException()
{
    // Maps the text, SQLState and native code onto the standard SQLException fields.
    return new SQLException(text, sqlState, nativeCode);
}


public SQLWarning
toSQLWarning()
{
    return new SQLWarning(text, sqlState, nativeCode);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
