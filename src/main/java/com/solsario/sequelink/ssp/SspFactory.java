/*
 * Opens a network session and negotiates the protocol with the server. GetSsp writes an
 * identification request of five integer attributes into the session's output buffer; attach sends
 * it and returns the reply. ProcessReply reads the reply attributes into a table keyed by id,
 * rejects a server whose type, version, protocol level or type set does not match, applies any
 * encryption the server selected to the session, and wraps the session and charset in an Ssp. On
 * failure GetSsp closes the session before rethrowing.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.net.NetInputStream;
import com.solsario.sequelink.net.NetOutputStream;
import com.solsario.sequelink.net.NetworkException;
import com.solsario.sequelink.net.Session;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

public class
SspFactory
{

/**
 * Attribute ids, used both when encoding the request and as keys into the table of reply
 * attributes.
 */
static final int REQUESTED_MINSSP      = 1;
static final int REQUESTED_MAXSSP      = 2;
static final int SELECTED_SSP          = 3;
static final int INFO_CLIENTTYPE       = 4;
static final int INFO_CLIENTVERSION    = 5;
static final int INFO_SERVERTYPE       = 6;
static final int INFO_SERVERVERSION    = 7;
static final int REQUESTED_TYPES       = 8;
static final int SELECTED_TYPES        = 9;
static final int INFO_CHARSET          = 10;
static final int INFO_ENCRYPTION       = 11;
static final int INFO_ENC_INITVECT     = 12;

//
//  Flags used for Negotiation
//

private static final int kSSP_SUPPORTS_NONE               = 0;
/**
 * Single-bit flags, one per data type; the eleven nonzero ones are ORed into kSSP_SUPPORTED_TYPES.
 */
private static final int kSSP_SUPPORTS_INT8               = 1;
private static final int kSSP_SUPPORTS_INT16              = 2;
private static final int kSSP_SUPPORTS_INT32              = 4;
private static final int kSSP_SUPPORTS_CHAR               = 8;
private static final int kSSP_SUPPORTS_BINARY             = 16;
private static final int kSSP_SUPPORTS_REAL               = 32;
private static final int kSSP_SUPPORTS_FLOAT              = 64;
private static final int kSSP_SUPPORTS_TIME               = 128;
private static final int kSSP_SUPPORTS_DATE               = 256;
private static final int kSSP_SUPPORTS_TIMESTAMP          = 512;
private static final int kSSP_SUPPORTS_BCD                = 1024;

/**
 * The OR of bits 1 through 1024 gives 2047, and the reply's SELECTED_TYPES must equal exactly this
 * value.
 */
static final int kSSP_SUPPORTED_TYPES = kSSP_SUPPORTS_INT8 | kSSP_SUPPORTS_INT16 |
                                    kSSP_SUPPORTS_INT32 | kSSP_SUPPORTS_CHAR |
                                    kSSP_SUPPORTS_BINARY | kSSP_SUPPORTS_REAL |
                                    kSSP_SUPPORTS_FLOAT | kSSP_SUPPORTS_TIME |
                                    kSSP_SUPPORTS_DATE | kSSP_SUPPORTS_TIMESTAMP |
                                    kSSP_SUPPORTS_BCD;


/**
 * Sent as the INFO_CLIENTTYPE attribute of the request.
 */
private static final int CLIENTTYPE_JDBC        = 2;

/**
 * The reply's INFO_SERVERTYPE must be SERVERTYPE_DATAACCESS; any other value is rejected with
 * 7429.
 */
private static final int SERVERTYPE_DATAACCESS  = 1;
private static final int SERVERTYPE_ADMIN       = 2;

// attribute 11 supports these encryption types
private static final int ATTR_ENCRYPTION_NONE           = 0;
/**
 * Matched against the INFO_ENCRYPTION reply value; DES, 3DES and BYTESWAP are passed to
 * session.setEncryption as 0, 1 and 2.
 */
private static final int ATTR_ENCRYPTION_DES            = 1;
private static final int ATTR_ENCRYPTION_3DES           = 2;
private static final int ATTR_ENCRYPTION_BYTESWAP       = 3;

/**
 * Minimum and maximum are equal, so both the request and the check on SELECTED_SSP allow only
 * level 7.
 */
private static final int SUPPORTED_MINSSP      =  7;
private static final int SUPPORTED_MAXSSP      =  7;


/**
 *
 * Create a version SSP identification request
 */
private static final void
CreateRequest(SspOutputStream sspOut)
  throws SQLException
{
    // The count 5 must match the number of attributes encoded after it. Any IOException while
    // writing becomes message 7398.
    try {
        sspOut.writeSequeLink();
        sspOut.writeSSPFullInt32(5);
        (new IntAttribute(REQUESTED_MINSSP, SUPPORTED_MINSSP)).encode(sspOut);
        (new IntAttribute(REQUESTED_MAXSSP, SUPPORTED_MAXSSP)).encode(sspOut);
        (new IntAttribute(INFO_CLIENTTYPE, CLIENTTYPE_JDBC)).encode(sspOut);
        (new IntAttribute(INFO_CLIENTVERSION, 1)).encode(sspOut);
        (new IntAttribute(REQUESTED_TYPES, kSSP_SUPPORTED_TYPES)).encode(sspOut);
    }
    catch (IOException e) {
        throw Message.Gen.getSqlException(7398);
    }
}


public static final Ssp  // public
GetSsp(SspAttributes attrs)
  throws SQLException
{
    // The session is closed on every failure path; on success it is owned by the returned Ssp.
    Session session = new Session();
    try {
        // Attributes are applied before the output buffer is taken from the session.
        session.setNetAttributes(attrs);

        NetOutputStream nos = session.getNetOutputStream();
        SspOutputStream sspOut = new AsciiSspOutputStream();
        sspOut.setOutputStream(nos);
        CreateRequest(sspOut);

        // attach sends the request and returns the stream holding the server's reply.
        NetInputStream nis = session.attach(nos);
        SspInputStream sspIn = new AsciiSspInputStream();
        sspIn.setInputStream(nis);
        return ProcessReply(sspIn, session);
    }
    catch (NetworkException e) {
        session.close();
        throw Message.NetworkToSqlException(e);
    }
    catch (SQLException e) {
        session.close();
        throw e;
    }
}


private static final Ssp  // private
ProcessReply(SspInputStream sspIn, Session session)
  throws SQLException
{
    int encryptionMethod;
    BinaryAttribute binaryAttribute;
    String charset = "ASCII";

    try {
        sspIn.readSequeLink();

        Hashtable allAttributes = new Hashtable();

        int numAttributes = sspIn.readSSPFullInt32();
        // Null results from ReadAttribute are skipped; a later attribute with the same id replaces
        // an earlier one in the table.
        for (int i = 0; i < numAttributes; i++) {
            Attribute a = Attribute.ReadAttribute(sspIn);
            if (a != null) {
                allAttributes.put(new Integer(a.id), a);
            }
        }

        // A missing attribute makes get return null and the dereference throws
        // NullPointerException, which the handler below turns into 7429.
        if (((IntAttribute) allAttributes.get(new Integer(INFO_SERVERTYPE))).data != SERVERTYPE_DATAACCESS) {
            throw Message.Gen.getSqlException(7429);
        }

        // the server must be at least version 5
        if (((IntAttribute) allAttributes.get(new Integer(INFO_SERVERVERSION))).data < 0x05000000) {
            throw Message.Gen.getSqlException(7429);
        }

        //  Can't talk to a server > SSP
        IntAttribute selectedSsp = (IntAttribute) allAttributes.get(new Integer(SELECTED_SSP));
        if (selectedSsp.data < SUPPORTED_MINSSP ||
            selectedSsp.data > SUPPORTED_MAXSSP) {
            throw Message.Gen.getSqlException(7429);
        }

        // If the server can't support all of what we support, then don't talk to it
        IntAttribute selectedTypes = (IntAttribute) allAttributes.get(new Integer(SELECTED_TYPES));
        // This check and the next require SELECTED_TYPES to equal 2047 exactly: 2046 (no INT8)
        // fails here, and 4095 (an extra bit 2048) passes here but fails the OR check below.
        if ((selectedTypes.data & kSSP_SUPPORTED_TYPES) != kSSP_SUPPORTED_TYPES) {
            throw Message.Gen.getSqlException(7429);
        }

        // If the server wants to implement more than what we support, then also don't talk
        if ((selectedTypes.data | kSSP_SUPPORTED_TYPES) != kSSP_SUPPORTED_TYPES) {
            throw Message.Gen.getSqlException(7429);
        }

        // The charset attribute is optional; without it the default "ASCII" is kept.
        AsciiAttribute asciiAttribute = (AsciiAttribute) allAttributes.get(new Integer(INFO_CHARSET));
        if (asciiAttribute != null) {
            charset = asciiAttribute.data;
        }

        // Encryption is optional; without the attribute no encryption is set on the session.
        IntAttribute intAttribute = (IntAttribute)allAttributes.get(new Integer(INFO_ENCRYPTION));
        if (intAttribute != null) {

            encryptionMethod = intAttribute.data;

            switch (encryptionMethod) {
            case ATTR_ENCRYPTION_NONE:
                break;

            case ATTR_ENCRYPTION_DES:
                // DES needs an init-vector attribute of exactly 8 bytes; a missing one gives 7450,
                // and a 16-byte one gives 7451 with the actual and expected lengths, 16 and 8.
                binaryAttribute = (BinaryAttribute)allAttributes.get(new Integer(INFO_ENC_INITVECT));
                if (binaryAttribute == null) {
                    throw Message.Gen.getSqlException(7450);
                }

                if (binaryAttribute.data.length != 8) {
                    Object[] args = new Object[] {
                        new Integer(binaryAttribute.data.length),
                        new Integer(8)
                    };
                    throw Message.Gen.getSqlException(7451, args);
                }
                session.setEncryption(0, binaryAttribute.data);
                break;

            case ATTR_ENCRYPTION_3DES:
                binaryAttribute = (BinaryAttribute)allAttributes.get(new Integer(INFO_ENC_INITVECT));
                if (binaryAttribute == null) {
                    throw Message.Gen.getSqlException(7450);
                }

                if (binaryAttribute.data.length != 8) {
                    Object[] args = new Object[] {
                        new Integer(binaryAttribute.data.length),
                        new Integer(8)
                    };
                    throw Message.Gen.getSqlException(7451, args);
                }
                session.setEncryption(1, binaryAttribute.data);
                break;

            // Byte swapping uses the same init-vector attribute but needs exactly 2 bytes.
            case ATTR_ENCRYPTION_BYTESWAP:
                binaryAttribute = (BinaryAttribute)allAttributes.get(new Integer(INFO_ENC_INITVECT));
                if (binaryAttribute == null) {
                    throw Message.Gen.getSqlException(7450);
                }

                if (binaryAttribute.data.length != 2) {
                    Object[] args = new Object[] {
                        new Integer(binaryAttribute.data.length),
                        new Integer(2)
                    };
                    throw Message.Gen.getSqlException(7451, args);
                }
                session.setEncryption(2, binaryAttribute.data);
                break;

            // Any other encryption value is refused with 7449 before the Ssp is built.
            default:
                throw Message.Gen.getSqlException(7449);
            }
        }
    }
    catch (IOException e) {
        // The IOException's message is appended to error 7428 so the cause of the read failure is
        // kept.
        SQLException e2 = Message.Gen.getSqlException(7428);
        throw Message.Gen.addMessageToSQLException(e2, e.getMessage());
    }
    // a missing required attribute means an incompatible server
    catch (NullPointerException e) {
        throw Message.Gen.getSqlException(7429);
    }
    catch (NetworkException e) {
        throw Message.NetworkToSqlException(e);
    }

    // Reached only when every check passed; the Ssp gets the session and the negotiated charset.
    return new Ssp(session, charset);
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
