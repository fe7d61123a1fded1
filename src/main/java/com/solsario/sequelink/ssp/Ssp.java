/*
 * Wraps one network session and owns a single SSP input stream and a single SSP output stream,
 * both built in the session charset and handed out by getters. The factory methods only construct
 * codecs: none sends anything, and none passes these streams to the codec. Encode and decode use
 * the codec's own sis and sos fields, so those must be filled in before either runs. getCodecOpen
 * is the only method that changes this object's state.
 */
package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.net.NetworkException;
import com.solsario.sequelink.net.Session;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.StreamVariable;

import java.sql.SQLException;

/**
 * A negotiated SSP session: its network session, the SSP streams in the session charset, a new
 * chain for each context, and the codec of each call. It numbers the contexts it opens.
 */

public class
Ssp
{

private final Session session;
private final SspInputStream sis;
private final SspOutputStream sos;
/**
 * The last reference handed out. It starts at 0 and is only ever incremented, so references are
 * never reused within one Ssp.
 */
private int lastReference;


public
Ssp(Session session, String charset)
{
    this.session = session;
    sis = new SspInputStream(charset);
    sos = new SspOutputStream(charset);
}


/**
 * Asks the server to cancel the call it is running.
 */
public void
cancel() throws SQLException
{
    // A network failure is rethrown as the SQLException that the NetworkException builds, so
    // callers only deal with SQLException.
    try {
        session.cancel();
    }
    catch (NetworkException e) {
        throw e.toSqlException();
    }
}


public void
close()
{
    session.close();
}


public Chain
getChain()
{
    // Each call builds a new Chain bound to this session.
    return new Chain(this, 7);
}


public CodecChainedPacket
getCodecAssociate(String sql, Context context)
{
    return new CodecAssociate(sql, context);
}


public CodecChainedPacket
getCodecClose(Context context)
{
    return new CodecClose(context);
}


public CodecChainedPacket
getCodecCloseCursor(Context context)
{
    return new CodecCloseCursor(context);
}


public CodecExec
getCodecExec(Context context, UnSyncVector input, UnSyncVector output)
{
    return new CodecExec(context, input, output);
}


public CodecExecDirect
getCodecExecDirect(String sql, Context context, UnSyncVector input, UnSyncVector output)
{
    return new CodecExecDirect(sql, context, input, output);
}


public CodecExec
getCodecExecRsn(Context context, int rsn, UnSyncVector input, UnSyncVector output)
{
    return new CodecExecRsn(context, rsn, input, output);
}


public CodecChainedPacket
getCodecExtendedDefine(UnSyncVector streams, Context context)
{
    // Building this codec already marks each given stream variable for partial fetch, before any
    // request is sent.
    return new CodecExtendedDefine(streams, context);
}


public CodecFetch
getCodecFetch(int rows, CursorVariables cursorVariables, UnSyncVector output, Context context)
{
    return new CodecFetch(rows, cursorVariables, output, context);
}


public CodecChainedPacket
getCodecFreeVariables(int kind, Context context) throws SQLException
{
    // Can throw because a kind-1 codec casts the context to a statement context and resets its
    // stream columns while it is being built.
    return new CodecFreeVariables(kind, context);
}


public CodecGetDescribe
getCodecGetDescribe(int[] items, Context context)
{
    return new CodecGetDescribe(items, context);
}


public CodecGetPartial
getCodecGetPartial(StreamVariable variable, Object buffer, int offset, int length, Context context)
{
    return new CodecGetPartial(variable, buffer, offset, length, context);
}


public CodecNextResult
getCodecNextResult(Context context, UnSyncVector output)
{
    return new CodecNextResult(context, output);
}


/**
 * Opens a context under its parent (reference 0 for a connection); the context gets the next
 * reference of this session.
 */
public synchronized CodecOpen
getCodecOpen(int parentReference, Context context)
{
    // Synchronized so that two threads opening contexts at once never get the same reference. For
    // example, after two opens the third context gets 3. The counter advances here even if the
    // open later fails at the server.
    context.reference = ++lastReference;
    return new CodecOpen(parentReference, context);
}


public CodecPartialBind
getCodecPartialBind(StreamVariable variable, Context context)
{
    return new CodecPartialBind(variable, context);
}


public CodecChainedPacket
getCodecSetSettings(SetSetting[] settings, Context context)
{
    return new CodecSetSettings(settings, context);
}


public CodecChainedPacket
getCodecUpdate(CursorVariables cursorVariables, int row, Context context) throws SQLException
{
    // The set columns of the row are collected now, when the codec is built, not later when the
    // request is encoded.
    return new CodecUpdate(cursorVariables, row, context);
}


public Session
getNetworkSession()
{
    return session;
}


public SspInputStream
getSspInputStream()
{
    return sis;
}


public SspOutputStream
getSspOutputStream()
{
    return sos;
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
