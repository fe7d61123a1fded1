/*
 * Opens one server session and later closes it. Its statements take their locks, attributes and
 * temp-file bookkeeping from here. The constructor gets an Ssp from SspFactory, starts the garbage
 * thread and sends a CodecOpen through the Ssp's chain before it marks itself active. close sends
 * a CodecClose, then drops the temp files and closes the Ssp. executeBatch runs SQL texts on one
 * temporary StatementContext.
 */
package com.solsario.sequelink.ctxt.conn;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.ctxt.CtxtAttributes;
import com.solsario.sequelink.ctxt.GarbageThread;
import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.CodecOpen;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.SspAttributes;
import com.solsario.sequelink.ssp.SspFactory;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.util.WAUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A connection to the server: negotiates the session, opens itself at the server (type 2) and
 * keeps the data source's attributes, the mutexes its statements share and their temp files.
 */
public class ConnectionContext extends Context {
    // describe items asked for each column: sspType, size, precision, scale, name
    private static final int[] DESCRIBE_DEF = { 1, 2, 3, 4, 5 };

    private final Object netMutex = new Object();
    private final Object cancelMutex = new Object();
    /**
     * tempFiles and tempRAFiles are parallel, so entry i of one belongs with entry i of the other.
     * registerTempFile and unRegisterTempFile keep this by always adding and removing both
     * together.
     */
    private final Vector tempFiles = new Vector();
    private final Vector tempRAFiles = new Vector();
    private CtxtAttributes ctxtAttributes;
    /**
     * False until the open has been sent, and false again after close, so a second close returns
     * at once.
     */
    private boolean active;

    public ConnectionContext(SspAttributes attributes) throws SQLException {
        type = 2;
        ssp = SspFactory.GetSsp(attributes);
        chain = ssp.getChain();
        // Start creates the thread only for the first connection; later calls have no effect.
        GarbageThread.Start();
        CodecOpen open = ssp.getCodecOpen(0, this);
        chain.add(open);
        // The open goes out with a dummy diagnostic list rather than one from a caller.
        // ctxtAttributes is read from the same CodecOpen after this send.
        chain.send(DiagnosticList.GetADummyList());
        ctxtAttributes = open.getCtxtAttributes();
        active = true;
    }

    /**
     * Closes the connection at the server, deletes the temp files still registered and closes
     * the session; the connection is inactive afterwards, even when the close fails.
     */
    public void close(DiagnosticList diagsArray) throws SQLException {
        // The net mutex is held for the whole close, so another holder of it cannot interleave
        // with the close.
        synchronized (netMutex) {
            if (!active) {
                return;
            }
            try {
                chain.add(ssp.getCodecClose(this));
                chain.send(diagsArray);
            } finally {
                active = false;
                for (int i = 0; i < tempFiles.size(); i++) {
                    // An IOException from closing one file does not stop that file's deletion or
                    // the loop over the rest.
                    try {
                        ((RandomAccessFile) tempRAFiles.elementAt(i)).close();
                    } catch (IOException e) {
                        // deleted all the same
                    }
                    ((File) tempFiles.elementAt(i)).delete();
                }
                tempFiles.clear();
                tempRAFiles.clear();
                ssp.close();
            }
        }
    }

    /**
     * Runs each SQL text and returns their update counts; on a failure a BatchUpdateException
     * with the counts before it, the cause chained.
     */
    public int[] executeBatch(UnSyncVector sentences, DiagnosticList diagsArray) throws SQLException {
        // One statement serves every text in turn. It is deactivated in finally whether the batch
        // succeeds, fails or is empty, and an empty batch returns an empty array.
        StatementContext stmt = new StatementContext(this);
        int[] counts = new int[sentences.size()];
        int done = 0;
        try {
            for (; done < counts.length; done++) {
                stmt.execDirect((String) sentences.elementAt(done), diagsArray);
                counts[done] = stmt.getRowcount();
            }
            return counts;
        } catch (SQLException cause) {
            // done is the index of the failing text, so it equals the number of counts already
            // filled. With three texts and the second failing, done is 1 and before holds only
            // counts[0].
            int[] before = new int[done];
            System.arraycopy(counts, 0, before, 0, done);
            SQLException batchException = WAUtils.GetBatchUpdateException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), before);
            // The original exception is chained, so its own message and state stay reachable from
            // the BatchUpdateException.
            batchException.setNextException(cause);
            throw batchException;
        } finally {
            stmt.deactivate(diagsArray);
        }
    }

    public int getBlockFetchSize() {
        return ctxtAttributes.getBlockFetchSize();
    }

    public Object getCancelMutex() {
        return cancelMutex;
    }

    public CtxtAttributes getCtxtAttributes() {
        return ctxtAttributes;
    }

    /**
     * Returns the single static array itself, so all callers see the same five item codes.
     */
    public int[] getDescribeDef() {
        return DESCRIBE_DEF;
    }

    /**
     * This getter, like the row-id and timeout ones, answers from the attributes kept from the
     * open, with no call to the server.
     */
    public String getKeysetName(DiagnosticList diagsArray) throws SQLException {
        return ctxtAttributes.getKeysetName();
    }

    public int getKeysetSize(DiagnosticList diagsArray) throws SQLException {
        return ctxtAttributes.getKeysetSize();
    }

    public Object getNetMutex() {
        return netMutex;
    }

    public int getRowIdOptions(DiagnosticList diagsArray) throws SQLException {
        return ctxtAttributes.getRowIdOptions();
    }

    public int getSesRef() {
        return reference;
    }

    public boolean isActive() {
        return active;
    }

    public void log(String mess) {
        // The message goes to DriverManager's log writer, so nothing is written unless one has
        // been set.
        DriverManager.println(mess);
    }

    public void registerTempFile(RandomAccessFile raFile, File fi) {
        synchronized (tempFiles) {
            tempRAFiles.addElement(raFile);
            tempFiles.addElement(fi);
        }
    }

    public boolean supportsCancel() {
        return ctxtAttributes.supportsCancel();
    }

    public boolean supportsQueryTimeout(DiagnosticList diagsArray) throws SQLException {
        return ctxtAttributes.supportsQueryTimeout();
    }

    public void unRegisterTempFile(RandomAccessFile raFile, File fi) {
        synchronized (tempFiles) {
            // The pair is found by the File alone, using equals. A file that was never registered
            // leaves both vectors unchanged.
            int i = tempFiles.indexOf(fi);
            if (i >= 0) {
                tempFiles.removeElementAt(i);
                tempRAFiles.removeElementAt(i);
            }
        }
    }
}
