/*
 * Defines the shared behaviour behind a per-state statement context: each concrete subclass
 * implements the abstract operations, and the protected underscore helpers hold the common logic
 * they can delegate to. A helper obtains a protocol codec from context.getSsp(), queues it with
 * context.add, and flushes the queue with context.send, which reports problems into the given
 * DiagnosticList. Results such as row count and resultAvailable are read from a codec only after a
 * send, and most helpers then move context.state to the next state constant. The helpers share
 * fields on the context: isNextResultCached, the cached row count and availability,
 * cursorVariables and parameterVariables.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.SequeLinkProperties;
import com.solsario.sequelink.ssp.CodecExec;
import com.solsario.sequelink.ssp.CodecExecDirect;
import com.solsario.sequelink.ssp.CodecGetDescribe;
import com.solsario.sequelink.ssp.CodecNextResult;
import com.solsario.sequelink.ssp.CodecPartialBind;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.IntegerSetSetting;
import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SetSetting;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.util.WAUtils;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.Parameters;
import com.solsario.sequelink.variables.StreamVariable;

import java.sql.SQLException;

/**
 * Holds no per-statement data of its own apart from execs; everything else lives on the
 * StatementContext passed to each call.
 */
abstract class StmtCtxtState {
  /**
   * Property key whose value is parsed as the inclusive upper bound for _setMaxFieldSize.
   */
  private static final String MAXSETMAXFIELDSIZE = "jdbc.MaxSetMaxFieldSize";
  /**
   * Exec codecs of the current parameter batch, kept after sending so getUpdateCounts can read
   * their outcomes; emptied at the start of each batch.
   */
  UnSyncVector execs;

  StmtCtxtState() {
    execs = new UnSyncVector();
  }

  protected void _associate(
          StatementContext context,
          String sql,
          boolean sendNow,
          DiagnosticList diagnostics)
          throws SQLException {
    // A cached next-result outcome belongs to the previously associated SQL, so it is discarded
    // here.
    context.isNextResultCached = false;
    context.cursorVariables.clear();
    // When sendNow is false the associate codec stays queued and goes out with the next send, as
    // _execute relies on.
    context.add(context.getSsp().getCodecAssociate(sql, context));
    if (sendNow) {
      context.send(diagnostics);
    }

  }

  protected void _closeCurrentResultSet(
          StatementContext context,
          DiagnosticList diagnostics)
          throws SQLException {
    context.cursorVariables.clear();
    context.cleanUpFetchResources();
    // Closing the current result is done by asking the server for the next one, which is why the
    // outcome is worth caching for _nextResult.
    CodecNextResult nextResult =
            context.getSsp().getCodecNextResult(context, context.parameterVariables.getNormalOutput());
    context.add(nextResult);
    context.send(diagnostics);
    // Remember the outcome so the following nextResult call can reuse it
    context.isNextResultCached = true;
    // Without this cache, a later _nextResult would issue a second next-result request and skip
    // over the result this call already advanced to.
    context.cachedRowCount = nextResult.getRowCount();
    context.cachedResultAvailable = nextResult.getResultAvailable();
  }

  protected void _closeCursor(
          StatementContext context,
          DiagnosticList diagnostics)
          throws SQLException {
    // The close-cursor codec is sent before fetch resources are released, so local cleanup happens
    // only once the request has gone out without an exception.
    context.add(context.getSsp().getCodecCloseCursor(context));
    context.send(diagnostics);
    context.cleanUpFetchResources();
  }

  protected void _deactivate(StatementContext context, DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;

    try {
      // Drops any codecs still queued, so only the close request is sent.
      context.removeAllCodecs();
      context.cleanUpFetchResources();
      context.add(context.getSsp().getCodecClose(context));
      context.send(diagnostics);
    } finally {
      // The state becomes CLOSED even when sending the close fails, so the context is not left in
      // an active state.
      context.state = StatementContext.CLOSED_STATE;
    }

  }

  protected void _execDirect(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;
    context.cursorVariables.checkRedefine();
    context.cleanUpFetchResources();
    // Stream parameters are bound and transferred before the exec codec is queued, so their data
    // reaches the server ahead of the execution request.
    context.parameterVariables.bindAndTransferStreams(diagnostics);
    CodecExecDirect execDirect = context.getSsp().getCodecExecDirect(sql, context,context.parameterVariables.getNormalInput(), context.parameterVariables.getNormalOutput());
    context.add(execDirect);
    // No explicit send happens here; reading rowCount below relies on this call flushing the
    // queue, as _getDescribeInfo does with its send.
    context.getDescribeInfo(context.cursorVariables, diagnostics);
    context.rowCount = execDirect.getRowCount();
    context.resultAvailable = execDirect.getResultAvailable();
    // Only the value 1 leads to EXECRES_STATE; any other value, such as 0, leaves the statement in
    // EXEC_STATE.
    if (context.resultAvailable == 1) {
      context.state = StatementContext.EXECRES_STATE;
    } else {
      context.state = StatementContext.EXEC_STATE;
    }

  }

  protected void _execKeyset(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;
    context.cursorVariables.checkRedefine();
    context.cleanUpFetchResources();
    context.parameterVariables.bindAndTransferStreams(diagnostics);
    // Cursor variables are prepared before execution because the fetch that follows needs them.
    context.cursorVariables.make(diagnostics);
    context.add(
            context.getSsp().getCodecExecDirect(
                    sql, context, context.parameterVariables.getNormalInput(), context.parameterVariables.getNormalOutput()));

    // The fetch sends the queued exec codec together with the fetch, leaving the cursor
    // positioned.
    context._fetch(diagnostics);
    context.state = StatementContext.POSITIONED_STATE;
  }

  protected void _execute(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;

    // A null sql runs the statement already associated; otherwise the associate codec is queued
    // unsent so it precedes the exec codec in the same send.
    if(sql != null)
      context.associate(sql, false, diagnostics);

    context.cursorVariables.checkRedefine();
    context.cleanUpFetchResources();
    context.parameterVariables.bindAndTransferStreams(diagnostics);
    CodecExec exec = context.getSsp().getCodecExec(context, context.parameterVariables.getNormalInput(), context.parameterVariables.getNormalOutput());
    context.add(exec);
    context.getDescribeInfo(context.cursorVariables, diagnostics);
    context.rowCount = exec.getRowCount();
    context.resultAvailable = exec.getResultAvailable();
    if (context.resultAvailable == 1) {
      context.state = StatementContext.EXECRES_STATE;
    } else {
      context.state = StatementContext.EXEC_STATE;
    }

  }

  protected int[] _executeParameterBatch(
          StatementContext context,
          UnSyncVector parameterSets,
          DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;
    // Reset before the try so that getUpdateCounts in the catch never reports codecs from an
    // earlier batch.
    execs.setSize(0);

    try {
      // A null or empty batch returns an empty array without any server traffic.
      if (parameterSets != null && !parameterSets.isEmpty()) {
        context.cleanUpFetchResources();
        int count = parameterSets.size();
        // Every parameter set binds its own streams and queues its own exec codec; all of them go
        // to the server in the single send that follows.
        for (int index = 0; index < count; ++index) {
          Parameters parameters = (Parameters)parameterSets.elementAt(index);
          parameters.bindAndTransferStreams(diagnostics);
          CodecExec exec = context.getSsp().getCodecExec(context, parameters.getNormalInput(), parameters.getNormalOutput());
          execs.addElement(exec);
          context.add(exec);
        }

        context.send(diagnostics);
        return getUpdateCounts();
      } else {
        return new int[0];
      }
    } catch (SQLException cause) {
      int[] updateCounts = getUpdateCounts();
      SQLException batchException = WAUtils.GetBatchUpdateException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts);
      batchException.setNextException(cause);
      throw batchException;
    }
  }

  protected void _executeRsn(StatementContext context, int rsn, DiagnosticList diagnostics)
          throws SQLException {
    context.isNextResultCached = false;
    context.cleanUpFetchResources();
    context.parameterVariables.bindAndTransferStreams(diagnostics);
    context.cursorVariables.make(diagnostics);
    context.add(
            context.getSsp().getCodecExecRsn(context,
                    rsn,
                    context.parameterVariables.getNormalInput(),
                    context.parameterVariables.getNormalOutput()));

    // Same flow as _execKeyset, but the statement is selected by the rsn argument instead of by
    // SQL text.
    context._fetch(diagnostics);
    context.state = StatementContext.POSITIONED_STATE;
  }

  protected void _extendedDefine(StatementContext context, UnSyncVector definitions)
          throws SQLException {
    // An empty definition list queues nothing; otherwise the codec waits for the next send.
    if (definitions.isEmpty()) {
      return;
    }

    context.add(context.getSsp().getCodecExtendedDefine(definitions, context));
  }

  protected void _freeCursorVariables(StatementContext context)
          throws SQLException {
    context.cleanUpFetchResources();
    context.add(context.getSsp().getCodecFreeVariables(1, context));
  }

  protected void _freeParameterVariables(StatementContext context)
          throws SQLException {
    // Skips queuing when the last codec in the chain is already a free-variables request with
    // argument 2, so repeated calls do not pile up duplicate requests.
    if (context.getChain().isLastCodecFreeVariables(2)) {
      return;
    }

    context.add(context.getSsp().getCodecFreeVariables(2, context));
  }

  protected void _getDescribeInfo(StatementContext context, CursorVariables variables, DiagnosticList diagnostics)
          throws SQLException {
    // The describe definition comes from the connection context.
    CodecGetDescribe getDescribe = context.getSsp().getCodecGetDescribe(context.conCtxt.getDescribeDef(), context);
    context.add(getDescribe);
    context.send(diagnostics);
    // Descriptions are read only after the send, because the codec holds them only once the
    // response has arrived.
    variables.setDescriptions(getDescribe.getDescribe());
  }

  protected void _nextResult(StatementContext context, DiagnosticList diagnostics)
          throws SQLException {
    context.cursorVariables.clear();
    context.cleanUpFetchResources();
    int resultAvailable;
    // Uncached path: the next-result request goes out with the describe request, and describe info
    // is always fetched.
    if (!context.isNextResultCached) {
      CodecNextResult nextResult = context.getSsp().getCodecNextResult(context, context.parameterVariables.getNormalOutput());
      context.add(nextResult);
      context.getDescribeInfo(context.cursorVariables, diagnostics);
      context.rowCount = nextResult.getRowCount();
      resultAvailable = nextResult.getResultAvailable();
    } else {
      // Clearing the flag makes the next call go to the server again, so the cached outcome is
      // consumed exactly once.
      context.isNextResultCached = false;
      context.rowCount = context.cachedRowCount;
      resultAvailable = context.cachedResultAvailable;
      // The server round trip already happened in _closeCurrentResultSet, so describe info is
      // requested only if a result set is actually there.
      if (resultAvailable == 1) {
        context.getDescribeInfo(context.cursorVariables, diagnostics);
      }

    }

    context.resultAvailable = resultAvailable;
    if (resultAvailable == 1) {
      context.state = StatementContext.EXECRES_STATE;
    } else {
      context.state = StatementContext.EXEC_STATE;
    }

  }

  protected void _setEscapeProcessing(StatementContext context, int value, DiagnosticList diagnostics)
          throws SQLException {
    // Sent at once as a one-element settings array, unlike the helpers that leave codecs queued.
    IntegerSetSetting setting = new IntegerSetSetting(10000, value);
    SetSetting[] settings = new SetSetting[] { setting };
    context.add(context.getSsp().getCodecSetSettings(settings, context));
    context.send(diagnostics);
  }

  protected void _setMaxFieldSize(StatementContext context, int maxFieldSize)
          throws SQLException {
    // Validation only; the accepted value is stored on the context and nothing is sent to the
    // server here.
    if (maxFieldSize < 0) {
      throw Message.Gen.getSqlException(7393, "maxFieldSize");
    } else {
      String maxAllowed = SequeLinkProperties.getInstance().getProperty(MAXSETMAXFIELDSIZE);
      // The bound is inclusive: with a configured limit of 1000, a value of 1000 is stored and
      // 1500 fails with error 7444, whose message carries "1000".
      if (maxFieldSize > Integer.parseInt(maxAllowed)) {
        throw Message.Gen.getSqlException(7444, maxAllowed);
      } else {
        context.maxFieldSize = maxFieldSize;
      }
    }
  }

  protected void _setQueryTimeout(StatementContext context, int timeout, DiagnosticList diagnostics)
          throws SQLException {
    // Same pattern as _setEscapeProcessing, with a different setting identifier.
    IntegerSetSetting setting = new IntegerSetSetting(10001, timeout);
    SetSetting[] settings = new SetSetting[] { setting };
    context.add(context.getSsp().getCodecSetSettings(settings, context));
    context.send(diagnostics);
  }

  protected void _setStateForCancel(StatementContext context, DiagnosticList diagnostics)
          throws SQLException {
    // Purely local: no server request is made, and the cached result and cursor variables are
    // dropped so the context starts over from OPEN_STATE.
    context.isNextResultCached = false;
    context.cursorVariables.clear();
    context.state = StatementContext.OPEN_STATE;
  }

  protected void _xferStreamInputVariable(StatementContext context, StreamVariable variable, DiagnosticList diagnostics)
          throws SQLException {
    // The same partial-bind codec is sent repeatedly, each round asking for all the remaining
    // bytes.
    int remaining = variable.getTotalLength();
    CodecPartialBind partialBind = context.getSsp().getCodecPartialBind(variable, context);
    partialBind.setTotalSize(remaining);

    // Send the stream in chunks until all bytes have been transferred
    do {
      partialBind.setBytesToSend(remaining);
      context.add(partialBind);
      context.send(diagnostics);
      remaining -= partialBind.getXferred();
      // The total size goes with the first chunk only; later chunks carry 0. For example, with
      // 10000 bytes and 4096 transferred per send, the rounds leave 5904, 1808 and then 0
      // remaining. A zero-length stream still makes one send, because the loop is a do-while.
      partialBind.setTotalSize(0);
    } while(remaining > 0);

  }

  // Row counts of the batch entries up to the last one processed successfully
  private int[] getUpdateCounts() {
    int processedCount = 0;

    int index;
    // Scans backwards for the last successful codec. With outcomes true, false, true,
    // processedCount is 3, so the failed middle entry's row count is included; with true, true,
    // false it is 2.
    for(index = execs.size() - 1; index >= 0; --index) {
      if (((CodecExec)execs.elementAt(index)).isSuccessfullyProcessed()) {
        processedCount = index + 1;
        break;
      }
    }

    int[] updateCounts = new int[processedCount];

    for(index = 0; index < processedCount; ++index) {
      updateCounts[index] = ((CodecExec)execs.elementAt(index)).getRowCount();
    }

    return updateCounts;
  }

  protected void invalidStateError()
          throws SQLException {
    // The message names the concrete state class that rejected the operation.
    throw Message.Gen.getSqlException(7432, this.getClass().getName());
  }

  /**
   * Each concrete state implements the operations below, either delegating to the matching
   * underscore helper or rejecting the call through invalidStateError.
   */
  abstract void associate(
          StatementContext context,
          String sql,
          boolean sendNow,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void closeCurrentResultSet(
          StatementContext context,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void closeCursor(
          StatementContext context,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void deactivate(StatementContext context, DiagnosticList diagnostics)
          throws SQLException;

  abstract void execDirect(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void execKeyset(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void execute(
          StatementContext context,
          String sql,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract int[] executeParameterBatch(
          StatementContext context,
          UnSyncVector parameterSets,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract void executeRsn(StatementContext context, int rsn, DiagnosticList diagnostics)
          throws SQLException;

  abstract void extendedDefine(StatementContext context, UnSyncVector definitions)
          throws SQLException;

  abstract void fetch(StatementContext context, DiagnosticList diagnostics)
          throws SQLException;

  abstract void freeCursorVariables(StatementContext context)
          throws SQLException;

  abstract void freeParameterVariables(StatementContext context)
          throws SQLException;

  abstract void getDescribeInfo(StatementContext context, CursorVariables variables, DiagnosticList diagnostics)
          throws SQLException;

  /**
   * No shared helper exists for this operation or for fetch, so each state supplies its own logic.
   */
  abstract int[] getPartial(
          StatementContext context,
          StreamVariable variable,
          Object buffer,
          int offset,
          int length,
          DiagnosticList diagnostics)
          throws SQLException;

  abstract boolean isActive();

  abstract void nextResult(StatementContext context, DiagnosticList diagnostics)
          throws SQLException;

  abstract void setEscapeProcessing(StatementContext context, int value, DiagnosticList diagnostics)
          throws SQLException;

  abstract void setMaxFieldSize(StatementContext context, int maxFieldSize)
          throws SQLException;

  abstract void setQueryTimeout(StatementContext context, int timeout, DiagnosticList diagnostics)
          throws SQLException;

  abstract void setStateForCancel(StatementContext context, DiagnosticList diagnostics)
          throws SQLException;

  abstract void update(StatementContext context)
          throws SQLException;

  abstract void xferStreamInputVariable(
          StatementContext context,
          StreamVariable variable,
          DiagnosticList diagnostics)
          throws SQLException;
}
