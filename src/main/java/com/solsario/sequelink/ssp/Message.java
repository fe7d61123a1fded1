/*
 * Provides the single shared instance Gen, which loads its texts once when the class initializes
 * and turns message numbers into SQLExceptions. Every exception built here gets the fixed prefix,
 * SQLState HY000 and the message number as its vendor code. The text comes from the matching
 * properties entry formatted with MessageFormat; if there is no entry, it falls back to "message"
 * plus the key.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.net.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The driver's message texts, by number (and a few by key), read from messages.properties
 * beside this class; {0}, {1} stand for the arguments.
 */

public class
Message
{

private static final String PREFIX = "[solsario][jdbc] ";
private static final String SQLSTATE = "HY000";

public static final Message Gen = new Message();

private final Properties texts = new Properties();


private
Message()
{
    try (InputStream in = Message.class.getResourceAsStream("messages.properties")) {
        if (in != null) {
            texts.load(in);
        }
    }
    catch (IOException e) {
        // no texts: messages show their numbers only
    }
}


public SQLException
addMessageToSQLException(SQLException e, String text)
{
    // Keeps the original SQLState and error code and appends the text in parentheses; the original
    // exception is not set as the cause.
    return new SQLException(e.getMessage() + " (" + text + ")", e.getSQLState(), e.getErrorCode());
}


public String
getPrefixedMessage(String key, String arg)
{
    return PREFIX + format(key, new Object[] { arg });
}


public SQLException
getSqlException(int code)
{
    return getSqlException(code, new Object[0]);
}


public SQLException
getSqlException(int code, String arg)
{
    return getSqlException(code, new Object[] { arg });
}


public SQLException
getSqlException(int code, Object[] args)
{
    return new SQLException(PREFIX + format(String.valueOf(code), args), SQLSTATE, code);
}


public static SQLException
NetworkToSqlException(NetworkException e)
{
    return e.toSqlException();
}


private String
format(String key, Object[] args)
{
    String text = texts.getProperty(key);
    if (text == null) {
        return "message " + key;
    }
    // MessageFormat treats single quotes as escapes, so a properties text that needs an apostrophe
    // has to double it.
    return MessageFormat.format(text, args);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
