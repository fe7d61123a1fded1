/*
 * Queues request packets and sends them to the server in one round trip, then hands each part of
 * the reply to the packets in the order they were queued. Callers add packets, then call send or
 * flush; send binds the shared SSP streams to fresh network buffers, encode writes a header and
 * every packet, and decode reads the reply status and one result per call. Diagnostics in the
 * reply become warnings appended to the caller's DiagnosticList, or, after the call the server
 * marks as partially failed, a chained SQLException that ends decoding. The packet list is
 * replaced after every send, whether it succeeds or fails.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.net.NetInputStream;
import com.solsario.sequelink.net.NetOutputStream;
import com.solsario.sequelink.net.NetworkException;
import com.solsario.sequelink.net.Session;
import com.solsario.sequelink.util.UnSyncVector;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class
Chain
{

/* Note:
 * 'false' turns diagnostics into warnings
 * 'true' turns diagnostics into an exception
 */
private final static boolean ERROR = true;
private final static boolean WARNING = false;

/**
 * Pending packets in send order; decodeBody consumes them from the front as their replies arrive.
 */
UnSyncVector codecs = new UnSyncVector();
/**
 * Set by send on every call; addWarningDiagnostics writes into it, so decodeDiagnostic(false)
 * relies on a send having set it first.
 */
DiagnosticList diagnosticList;
Session netSession;
SspInputStream sis;
SspOutputStream sos;
Ssp ssp;
/**
 * Status read from the reply header; decodeBody uses it to find which call carries a partial
 * error.
 */
int sspError;
/**
 * Starts as the constructor argument, is overwritten by decode with the version the server replied
 * with, and encode writes it, so later batches send the server's version.
 */
int version;

/**
 * The session and stream objects come from the Ssp and are kept; send only points the streams at
 * new network buffers.
 */
Chain(Ssp ssp, int version)
{
    this.netSession = ssp.getNetworkSession();
    this.sis = ssp.getSspInputStream();
    this.sos = ssp.getSspOutputStream();
    this.ssp = ssp;
    this.version = version;
}

/**
 * Packets must be added in the order the server answers them, because decodeBody matches each
 * reply against the front of the list.
 */
final public void  // public
add(CodecChainedPacket remotePacket)
{
    codecs.addElement(remotePacket);
}


private void  // private
addWarningDiagnostics(Diagnostic[] allDiagnostics)
{
    for (int i = 0; i < allDiagnostics.length; i++) {
        diagnosticList.add(allDiagnostics[i]);
    }
}


/**
 * Chains the diagnostics, in order, into a single SQLException or
 * SQLWarning and returns the first one.
 */

private SQLException  // private
cnvDiagnostics(Diagnostic[] allDiagnostics, boolean asException)
  throws SQLException
{
    // Two diagnostics with asException true give d0 whose next exception is d1, and d0 is
    // returned. In the warning branch the cast of prevObject holds because every earlier object
    // was also built as a warning. An empty array throws error 7370 instead of returning null.
    SQLException firstObject = null;
    SQLException prevObject = null;
    SQLException curObject;
    int numDiagnostics = allDiagnostics.length;

    if (numDiagnostics == 0) {
        throw Diagnostic.ClientCoreError(7370);
    }

    for (int i = 0; i < numDiagnostics; ++i) {
        if (!asException) {
            // This is a warning; create warning and append to last
            SQLWarning warning =  allDiagnostics[i].toSQLWarning();
            if (i == 0) {
                firstObject = warning;
            } else {
                ((SQLWarning)prevObject).setNextWarning(warning);
            }
            prevObject = warning;
        } else {
            // this is an exception; create exception and append to last
            curObject = allDiagnostics[i].toSQLException();
            if (i == 0) {
                firstObject = curObject;
            } else {
                prevObject.setNextException(curObject);
            }
            prevObject = curObject;
        }
    }

    return firstObject;
}


void  // package
decode()
  throws IOException, SQLException
{
    // Replies below version 6 are rejected before the status is read.
    version = sis.readSSPFullInt32();

    if (version < 6) {
        throw Diagnostic.ClientCoreError(7361);
    }

    sspError = sis.readSSPFullInt32();
    // Statuses 0 to 2 carry a body; 3 carries a server message string that goes into the error, 4
    // and any other value throw without reading further.
    switch (sspError) {
    case 0:  // NO_ERROR
    case 1:  // ERROR
    case 2:  // PARTIAL_ERROR
        decodeBody();
        break;

    case 3:  // MAJOR
        throw Diagnostic.ClientCoreError(7363, sis.readSSPString());

    case 4:  // RETRY
        throw Diagnostic.ClientCoreError(7362);

    default:
        throw Diagnostic.ClientCoreError(7366);
    }
}


private void
decodeBody()
  throws IOException, SQLException
{
    // sspOffset is the 1-based index of the call that partially failed; 0 passes the range check
    // but marks no call. With 3 calls, status 2 and offset 2, call 2 is decoded with errorCode 2
    // and its trailing diagnostic is thrown, so call 3 is never read.
    int numberOfCalls = sis.readSSPFullInt32();

    if (numberOfCalls < 1) {
        throw Diagnostic.ClientCoreError(7366);
    }

    int sspOffset = sis.readSSPFullInt32();
    if ((sspError == 2) && ((sspOffset < 0) || (sspOffset > numberOfCalls))) {
        throw Diagnostic.ClientCoreError(7366);
    }

    for (int i = 1; i <= numberOfCalls; ++i) {
        int errorCode;
        if ((sspError == 2) && (i == sspOffset)) {
            errorCode = sspError;
        } else {
            errorCode = 0;
        }

        // Return code 11 is a standalone diagnostic appended as warnings and consumes no packet;
        // any other code must equal the sspCall of the front packet, else error 7366.
        int returnCode = sis.readSSPUInt32();

        switch (returnCode) {
        case 11:  // diagnostic
            decodeDiagnostic(false);
            break;

        default:
            CodecChainedPacket remotePacket = (CodecChainedPacket) codecs.elementAt(0);

            if (remotePacket.sspCall != returnCode) {
                throw Diagnostic.ClientCoreError(7366);
            }

            // The packet learns whether it is the failed call before decoding, and is removed only
            // after its decode returns.
            remotePacket.sspError = errorCode;
            remotePacket.sis = sis;
            remotePacket.decode();
            codecs.removeElementAt(0);

            if (errorCode == 2) {
                if (sis.readSSPUInt32() != 11) {
                    throw Diagnostic.ClientCoreError(7366);
                }
                decodeDiagnostic(true);
            }
            break;
        }
    }
}


/**
 * Reads one diagnostic block from the shared input stream with a fresh CodecGetDiagnostic, then
 * throws it as a chained exception or appends it as warnings.
 */
public void  // public
decodeDiagnostic(boolean asException)
  throws IOException, SQLException
{
    CodecGetDiagnostic cgd = new CodecGetDiagnostic();

    cgd.sspError = 0; // NO_ERROR
    cgd.sis = sis;
    cgd.decode();

    if (asException) {
        throw cnvDiagnostics(cgd.getDiagnostics(), ERROR);
    } else {
        addWarningDiagnostics(cgd.getDiagnostics());
    }
}


/**
 * The version and the fixed value 2 are written before the empty check, so an empty list still
 * leaves a partial header; the IOException becomes error 7364 in send. Each encoded packet is
 * followed by the enum value -52.
 */
void  // package
encode()
  throws IOException, SQLException
{
    sos.writeSSPFullInt32(version);
    sos.writeSSPFullInt32(2);

    if (codecs == null || codecs.isEmpty()) {
        throw new IOException();
    }

    int numRemotePackets = codecs.size();
    sos.writeSSPFullInt32(numRemotePackets);

    for (int i = 0; i < numRemotePackets; i++) {
        CodecChainedPacket remotePacket = (CodecChainedPacket) codecs.elementAt(i);
        remotePacket.sos = sos;
        remotePacket.encode();
        sos.writeSSPEnum(-52);
    }
}


/**
 * Skips the round trip when nothing is queued, so the list then receives no diagnostics.
 */
public final void  // public
flush(DiagnosticList list)
    throws SQLException
{
    if (!codecs.isEmpty()) {
        send(list);
    }
}


/**
 * True only when the last queued packet is a CodecFreeVariables of the same kind; an empty queue
 * gives false.
 */
public boolean  // public
isLastCodecFreeVariables(int kind)
{
    if (codecs.isEmpty()) {
        return false;
    }

    CodecChainedPacket remotePacket = (CodecChainedPacket) codecs.lastElement();
    if (remotePacket instanceof CodecFreeVariables) {
        if (((CodecFreeVariables) remotePacket).kind == kind) {
            return true;
        }
    }
    return false;
}


public final void  // public
removeAllCodecs()
{
    codecs.removeAllElements();
}

/**
 * netAlreadyOpen tells the two IOException cases apart: a failure while encoding or requesting
 * gives 7364, one after the request went out gives 7365. The finally block drops the queued
 * packets in every case, so a failed batch is never sent again.
 */
public void  // public
send(DiagnosticList list)
    throws SQLException
{
    diagnosticList = list;
    boolean netAlreadyOpen = false;

    try {
        NetOutputStream nos = netSession.getNetOutputStream();
        sos.setOutputStream(nos);
        encode();

        netSession.request(nos);
        netAlreadyOpen = true;
        NetInputStream nis = netSession.reply();
        sis.setInputStream(nis);
        decode();
    }
    catch (IOException e) {
        if (netAlreadyOpen) {
            throw Diagnostic.ClientCoreError(7365);
        } else {
            throw Diagnostic.ClientCoreError(7364);
        }
    }
    catch (NetworkException e) {
        throw e.toSqlException();
    }
    finally {
        codecs = new UnSyncVector();
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
