/*
 * Static helpers for the JDBC layer: a version banner built from fixed major and minor numbers
 * plus a build id read from the driver properties, checks on transaction isolation levels in both
 * directions against the five java.sql.Connection constants, and names for java.sql.Types codes.
 * The main method prints the banner, so the class can be run alone to show the driver revision.
 */
package com.solsario.sequelink.jdbc;

import com.solsario.sequelink.SequeLinkProperties;
import com.solsario.sequelink.ssp.Message;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class
Utils
{
    /**
     * Property key that GetBuildId looks up in the properties singleton.
     */
    private static final String BUILDID = "BUILDID";

    /**
     * Built once when the class initializes, so GetBuildId runs at that moment and its result is
     * fixed for the life of the class; with major 5, minor 0 and a build id of 123 the first line
     * reads "Rev. 5.0.123".
     */
    static final String COPYRIGHT =
        new StringBuffer("SequeLink JDBC Driver, Rev. ").
            append(GetMajorVersion()).append(".").append(GetMinorVersion()).
            append(".").append(GetBuildId()).
            append("\n(c) Copyright Example Corp., 1997 - 2000").
            append("\nAll rights reserved.").toString();

    /**
     * These Integer constants hold the same values as the matching java.sql.Types codes, for
     * example VARCHAR 12, LONGVARCHAR -1 and TIMESTAMP 93.
     */
    private static final Integer CHAR          = new Integer(1);

    private static final Integer VARCHAR       = new Integer(12);
    private static final Integer LONGVARCHAR   = new Integer(-1);

    private static final Integer NUMERIC       = new Integer(2);
    private static final Integer DECIMAL       = new Integer(3);

    private static final Integer BIT           = new Integer(-7);
    private static final Integer TINYINT       = new Integer(-6);
    private static final Integer SMALLINT      = new Integer(5);
    private static final Integer INTEGER       = new Integer(4);
    private static final Integer BIGINT        = new Integer(-5);

    private static final Integer REAL          = new Integer(7);
    private static final Integer FLOAT         = new Integer(6);
    private static final Integer DOUBLE        = new Integer(8);

    private static final Integer BINARY        = new Integer(-2);
    private static final Integer VARBINARY     = new Integer(-3);
    private static final Integer LONGVARBINARY = new Integer(-4);

    private static final Integer DATE          = new Integer(91);
    private static final Integer TIME          = new Integer(92);
    private static final Integer TIMESTAMP     = new Integer(93);


static String  // package
GetBuildId()
{
    try {
        return SequeLinkProperties.getInstance().getProperty(BUILDID);
    }
    catch (SQLException e) {
        // A failed property lookup does not stop class initialization; the banner shows this
        // placeholder instead of the build id.
        return "????";
    }
}

static String  // package
GetCopyright()
{
    return COPYRIGHT;
}

static int     // package
GetMajorVersion()
{
    return 5;
}

static int     // package
GetMinorVersion()
{
    return 0;
}


/**
 * Returns a JDBC isolation level unchanged after checking it is one of the five Connection
 * constants (0, 1, 2, 4, 8); any other value, such as 3, throws the SQLException for message 7393
 * with "level" as its argument.
 */
static int  // package
JdbcToNativeTxnIsolation(int level)
  throws SQLException
{
    switch (level) {
    case Connection.TRANSACTION_NONE:
        return Connection.TRANSACTION_NONE;

    case Connection.TRANSACTION_READ_UNCOMMITTED:
        return Connection.TRANSACTION_READ_UNCOMMITTED;

    case Connection.TRANSACTION_READ_COMMITTED:
        return Connection.TRANSACTION_READ_COMMITTED;

    case Connection.TRANSACTION_REPEATABLE_READ:
        return Connection.TRANSACTION_REPEATABLE_READ;

    case Connection.TRANSACTION_SERIALIZABLE:
        return Connection.TRANSACTION_SERIALIZABLE;

    default:
        throw Message.Gen.getSqlException(7393, "level");
    }
}


/**
 * Same identity mapping in the other direction, but an unknown level throws message 7398, which
 * takes no argument.
 */
static int  // package
NativeToJdbcTxnIsolation(int level)
  throws SQLException
{
    switch (level) {
    case Connection.TRANSACTION_NONE:
        return Connection.TRANSACTION_NONE;

    case Connection.TRANSACTION_READ_UNCOMMITTED:
        return Connection.TRANSACTION_READ_UNCOMMITTED;

    case Connection.TRANSACTION_READ_COMMITTED:
        return Connection.TRANSACTION_READ_COMMITTED;

    case Connection.TRANSACTION_REPEATABLE_READ:
        return Connection.TRANSACTION_REPEATABLE_READ;

    case Connection.TRANSACTION_SERIALIZABLE:
        return Connection.TRANSACTION_SERIALIZABLE;

    default:
        throw Message.Gen.getSqlException(7398);
    }
}


/**
 * Maps a java.sql.Types code to its name; every code without a case, such as Types.OTHER, drops
 * out of the switch to the "???" result.
 */
static String  // package
RsrvcTypeToString(int type)
{
    switch (type) {
    case Types.BIT:
        return "BIT";

    case Types.TINYINT:
        return "TINYINT";

    case Types.SMALLINT:
        return "SMALLINT";

    case Types.INTEGER:
        return "INTEGER";

    case Types.BIGINT:
        return "BIGINT";

    case Types.FLOAT:
        return "FLOAT";

    case Types.REAL:
        return "REAL";

    case Types.DOUBLE:
        return "DOUBLE";

    case Types.NUMERIC:
        return "NUMERIC";

    case Types.DECIMAL:
        return "DECIMAL";

    case Types.CHAR:
        return "CHAR";

    case Types.VARCHAR:
        return "VARCHAR";

    case Types.LONGVARCHAR:
        return "LONGVARCHAR";

    case Types.DATE:
        return "DATE";

    case Types.TIME:
        return "TIME";

    case Types.TIMESTAMP:
        return "TIMESTAMP";

    case Types.BINARY:
        return "BINARY";

    case Types.VARBINARY:
        return "VARBINARY";

    case Types.LONGVARBINARY:
        return "LONGVARBINARY";
    }

    return "???";
}


/**
 * Prints the banner between two blank lines; the arguments are ignored.
 */
public static void
main(String[] unused)
{
    System.out.println();
    System.out.println(GetCopyright());
    System.out.println();
}

} //////////////////////////////////////////////////////////////

// EOF
