/*
 * Keeps one statement's client-side state and forwards most operations to the current
 * StmtCtxtState, which decides what each call does and switches the context between lifecycle
 * states. Requests are packets added to the connection's chain and sent under the connection's
 * network mutex. The fetch counters totalRowsFetched, maxRowsAsked and rowsReturned bound how many
 * rows each fetch requests. Cancel is guarded by the connection's cancel mutex and two flags, and
 * a cancelled context refuses to send. finalize passes still-active contexts to
 * GarbageThread.port, and doFinalize deactivates them at the server under the network mutex.
 */
package com.solsario.sequelink.ctxt.stmt;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.ctxt.CtxtAttributes;
import com.solsario.sequelink.ctxt.Finalizable;
import com.solsario.sequelink.ctxt.GarbageThread;
import com.solsario.sequelink.ctxt.conn.ConnectionContext;
import com.solsario.sequelink.describe.VariableDescriptor;
import com.solsario.sequelink.ssp.Chain;
import com.solsario.sequelink.ssp.CodecChainedPacket;
import com.solsario.sequelink.ssp.CodecFetch;
import com.solsario.sequelink.ssp.CodecOpen;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.CursorVariables;
import com.solsario.sequelink.variables.Parameters;
import com.solsario.sequelink.variables.StreamVariable;
import com.solsario.sequelink.variables.Variable;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * It is kept for the life of its associated JDBC Statement object
 * It is either CLOSED, CREATED, OPEN, EXECUTED, EXECUTED_RESULTS_EXIST, or POSITIONED
 */

public class StatementContext extends Context implements Finalizable
{
	/**
	 * One shared instance per lifecycle state; a context changes state by pointing its state field
	 * at one of these, and each call receives the context as its first argument.
	 */
	static final StmtCtxtState CREATED_STATE = new CreatedStmtCtxt();
	static final StmtCtxtState OPEN_STATE = new OpenStmtCtxt();
	static final StmtCtxtState EXEC_STATE = new ExecStmtCtxt();
	static final StmtCtxtState EXECRES_STATE = new ExecResStmtCtxt();
	static final StmtCtxtState POSITIONED_STATE = new PositionedStmtCtxt();
	static final StmtCtxtState CLOSED_STATE = new ClosedStmtCtxt();

	/**
	 * Package-private so the state classes in this package can reassign it; a new context starts
	 * in CREATED.
	 */
	StmtCtxtState state = CREATED_STATE;

	ConnectionContext conCtxt;
	int maxRowsAsked;									// SetMaxRows from JDBC client. 0 means unlimited
	int maxFieldSize;
	/**
	 * Copied from the connection at construction and used only as the row count for SELECT ... FOR
	 * UPDATE; 0 turns that detection off.
	 */
	private int blockFetchSize = 0;
	private int escapeProcessing = 0;					// 0: true, 1: false
	private int queryTimeout = 0;
	Vector tempFiles = new Vector();
	Vector tempRAFiles = new Vector();

	/**
	 * Running count for the current cursor: _fetch adds rowsReturned to it and
	 * cleanUpFetchResources resets it to 0.
	 */
	int totalRowsFetched;
	String currentSqlStatement;
	CursorVariables cursorVariables = new CursorVariables(this);
	Parameters parameterVariables = new Parameters(this);
	int rowCount;
	int resultAvailable;									// 0: rowcount; 1: cursor; 2: reset after fetch cleanup; 3: empty
	int rowsReturned;
	/**
	 * Taken from each fetch reply; cleanUpFetchResources sets it back to 1.
	 */
	int fetchFlag;
	boolean isNextResultCached;							// nextResult has cached fetch(es) result
	int cachedRowCount;
	int cachedResultAvailable;
	private boolean isCancellable = false;				// set only when the connection supports cancel
	/**
	 * Set by cancel; while true, send throws instead of using the network, until unSetCancelled
	 * clears it.
	 */
	private boolean isCancelled = false;
	private CancelListener cl;

	public StatementContext(ConnectionContext conCtxt) throws SQLException
	{
		this(conCtxt,null,null);
	}

	/**
	 * The open packet is added to the chain here rather than sent directly. With SQL given, it is
	 * associated in the CREATED state and must return a cursor; if that fails, the statement is
	 * deactivated so the server releases it, and the original exception is rethrown.
	 */
	public StatementContext(ConnectionContext conCtxt, String sqlStatement, DiagnosticList diagsArray) throws SQLException
	{
		type = 3;
		this.conCtxt = conCtxt;
		this.ssp = conCtxt .getSsp();
		this.chain = ssp.getChain();
		this.blockFetchSize = conCtxt.getBlockFetchSize();
		CodecOpen codecOpen = ssp.getCodecOpen(conCtxt.getSesRef(), this);
		this.chain.add(codecOpen);

		if (sqlStatement != null)
		{
			try
			{
				associate(sqlStatement,true,diagsArray);		// do preparation for JDBC client statement
			} catch (SQLException e)
			{
				deactivate(diagsArray);						// to release stmt at server-- delete statement context
				throw e;
			}
		}
	}

	/**
	 * Returns 0 rows without a server round trip once a set limit is reached. Example:
	 * maxRowsAsked 100 and totalRowsFetched 60 requests 40 rows (no stream variables, not FOR
	 * UPDATE); if 40 come back the total is 100 and the next call returns at once.
	 */
	void _fetch(DiagnosticList diagsArray) throws SQLException
	{
		// the total number of rows fetched is totalRowsFetched
		// maxRowsAsked is the number of rows that should be fetched maximum
		cursorVariables.bind();

		if (maxRowsAsked != 0 && totalRowsFetched >= maxRowsAsked)
		{
			rowsReturned = 0;
			return;
		}

		int requestedRows = rowsToFetch();
		CodecFetch fetch = ssp.getCodecFetch(requestedRows,cursorVariables,parameterVariables.getNormalOutput(),this);
		add(fetch);
		send(diagsArray);

		rowsReturned = fetch.getRowCount();
		fetchFlag = fetch.getFetchFlag();
		totalRowsFetched = totalRowsFetched + rowsReturned;
	}

	void add(CodecChainedPacket packet)
	{
		chain.add(packet);
	}

	public void associate(String sql, boolean mustReturnCursor, DiagnosticList diagsArray) throws SQLException
	{
		currentSqlStatement = sql;
		state.associate(this,sql,mustReturnCursor,diagsArray);
	}

	/**
	 * Sends at most one cancel per statement until unSetCancelled; if the statement is not
	 * cancellable, nothing is sent.
	 */
	public final void cancel() throws SQLException
	{
		synchronized( conCtxt .getCancelMutex())
		{
			if ( isCancellable && ! isCancelled)
			{
				isCancelled = true;
				ssp.cancel(); 
			}
			// otherwise nothing is sent to the server
		}
	}

	/**
	 * resultAvailable 2 makes hasResultCursor, hasResultRowcount and hasResultEmpty all false.
	 */
	void cleanUpFetchResources()
	{
		totalRowsFetched = 0;
		rowCount = 0; resultAvailable = 2; rowsReturned = 0; fetchFlag = 1;
	}

	public void clearCursorVariables() throws SQLException
	{
		cursorVariables.clear();
	}

	public void clearParameterVariables() throws SQLException
	{
		parameterVariables.clear();
	}

	public void closeCurrentResultSet(DiagnosticList diagsArray) throws SQLException
	{
		state.closeCurrentResultSet(this, diagsArray);
	}

	public void closeCursor(DiagnosticList diagsArray) throws SQLException
	{
		state.closeCursor(this, diagsArray);
	}

	public void deactivate(DiagnosticList diagsArray) throws SQLException
	{
		state.deactivate(this, diagsArray);
	}

	/**
	 * Deactivates only when both the statement and its connection are still active, using a dummy
	 * diagnostic list; super.finalize runs in finally even if deactivate or log throws.
	 */
	public void doFinalize() throws Throwable
	{
		synchronized (conCtxt .getNetMutex())
		{
			try
			{
				if (state.isActive() && conCtxt .isActive())
				{
					deactivate(DiagnosticList.GetADummyList());		// close statement at server
				}
				log(Message.Gen.getPrefixedMessage("msg.gcstmt", String.valueOf(reference)));
			}
			finally
			{
				super.finalize();
			}
		}
	}

	public void execDirect(String sql, DiagnosticList diagsArray) throws SQLException
	{
		state.execDirect(this,sql,diagsArray);
	}

	public void execKeyset(String sqlStatement, DiagnosticList diagsArray) throws SQLException
	{
		state.execKeyset(this,sqlStatement,diagsArray);
	}

	public void execute(String sql, DiagnosticList diagsArray) throws SQLException
	{
		state.execute(this,sql,diagsArray);
	}

	public int[] executeParameterBatch(UnSyncVector sentences, DiagnosticList diagsArray) throws SQLException
	{
		return state.executeParameterBatch(this,sentences,diagsArray);
	}

	public void executeRsn(int resultSetToExecute, DiagnosticList diagsArray) throws SQLException
	{
		state.executeRsn(this,resultSetToExecute,diagsArray);
	}


	/**
	 * Goes straight to the connection, bypassing the state object.
	 */
	public int[] executeStatementBatch(UnSyncVector sentences, DiagnosticList diagsArray) throws SQLException
	{
		return conCtxt.executeBatch(sentences, diagsArray);
	}

	public void extendedDefine(UnSyncVector streams) throws SQLException
	{
		state.extendedDefine(this,streams);
	}

	public void fetch(DiagnosticList diagsArray) throws SQLException
	{
		state.fetch(this, diagsArray);
	}

	/**
	 * With an active statement, an active connection and a garbage thread present, the variable
	 * sets are dropped and the context is sent to the port without calling super.finalize;
	 * otherwise it finalizes at once.
	 */
	protected void finalize() throws Throwable
	{
		GarbageThread gt = GarbageThread.GarbageCollector;
		if (state.isActive() && conCtxt.isActive() && gt != null)
		{
			// hand still active contexts to the garbage thread
			cursorVariables = null;
			parameterVariables = null;
			GarbageThread.port.send(this);
		} else
		{
			super.finalize();
		}
	}

	public void freeCursorVariables() throws SQLException
	{
		state.freeCursorVariables(this);
	}

	public void freeParameterVariables() throws SQLException
	{
		state.freeParameterVariables(this);
	}

	public final Object getCancelMutex()
	{
		return conCtxt.getCancelMutex();
	}

	Chain getChain()
	{
		return chain;
	}

	public CtxtAttributes getCtxtAttributes()
	{
		return conCtxt.getCtxtAttributes();
	}

	public Variable getCursorVariable(int i, int col) throws SQLException
	{
		return this.cursorVariables.getVariable(i, col);
	}

	public CursorVariables getCursorVariables() throws SQLException
	{
		return this.cursorVariables;
	}

	public void getDescribeInfo(CursorVariables pnt, DiagnosticList diagsArray) throws SQLException
	{
		state.getDescribeInfo(this, pnt ,diagsArray);
	}

	public int getFetchFlag()
	{
		return fetchFlag;
	}

	public String getKeysetName(DiagnosticList diagsArray) throws SQLException
	{
		// no statement involved
		return conCtxt.getKeysetName(diagsArray);
	}

	public int getKeysetSize(DiagnosticList diagsArray) throws SQLException
	{
		return conCtxt.getKeysetSize(diagsArray);
	}

	/**
	 * Caps the count at the limit. Example: maxRowsAsked 50 with totalRowsFetched 60, possible
	 * after a FOR UPDATE block fetch, gives 50.
	 */
	public int getLastRowNr()
	{
		// rows beyond maxRowsAsked are never counted
		return (maxRowsAsked != 0 && totalRowsFetched >= maxRowsAsked) ? maxRowsAsked : totalRowsFetched;
	}

	public int getMaxFieldSize() throws SQLException
	{
		return maxFieldSize;
	}

	public final int getMaxRows()
	{
		return maxRowsAsked;
	}

	public Object getNetMutex()
	{
		return conCtxt.getNetMutex();
	}

	public int getNrCursorDescriptions(DiagnosticList diagsArray) throws SQLException
	{
		return cursorVariables.getNrCursorDescriptions(diagsArray);
	}

	public Variable getOutputVariable(int index) throws SQLException
	{
		return parameterVariables.getOutputVariable(index);
	}

	public Parameters getParameters()
	{
		return parameterVariables;
	}

	public int[] getPartial(StreamVariable sv, Object buffer, int offset, int length, DiagnosticList diagsArray) throws SQLException
	{
		return state.getPartial(this, sv, buffer, offset, length, diagsArray);
	}

	/**
	 * Answered from the cached value; no server request is made.
	 */
	public int getQueryTimeout(DiagnosticList diagsArray) throws SQLException
	{
		return queryTimeout; // locally kept value
	}

	public int getRowIdOptions(DiagnosticList diagsArray) throws SQLException
	{
		return conCtxt.getRowIdOptions(diagsArray);
	}

	public int getRowcount() throws SQLException
	{
		return rowCount;
	}

	public int getRowsReturned()
	{
		return rowsReturned;
	}

	/**
	 * Callers synchronize on the context object itself, unlike the net and cancel mutexes, which
	 * belong to the connection.
	 */
	public Object getStmtMutex()
	{
		return this;
	}

	public final boolean hasResultCursor()
	{
		return resultAvailable == 1;
	}

	public final boolean hasResultEmpty()
	{
		return resultAvailable == 3;
	}

	public final boolean hasResultRowcount()
	{
		return resultAvailable == 0;
	}

	public boolean isActive()
	{
		return state.isActive();
	}

	public final boolean isCancelled()
	{
		return isCancelled;
	}

	/**
	 * Checked only when blockFetchSize is positive and SQL is known. The text is uppercased,
	 * scanning starts after the first SELECT, and a FOR token followed by UPDATE returns true.
	 * Example: "select a from t for update" gives true. Running out of tokens right after FOR
	 * throws NoSuchElementException, which is caught, so the result is false.
	 */
	private boolean isSelectForUpdate()
	{
		if (blockFetchSize > 0
			&& currentSqlStatement != null)
		{
			String sql = currentSqlStatement.toUpperCase();
			int s = sql.indexOf("SELECT");
			if (s < 0) return false;

			StringTokenizer st = new StringTokenizer(sql.substring(s+6));
			try
			{
				while (st.hasMoreTokens())
				{
					// nextToken with a delimiter argument changes the tokenizer's delimiters for
					// later calls too; here ')' and '"' also split, so "x)FOR" still yields FOR.
					if ("FOR".equals(st.nextToken(" \n\r\t)\"")))
					{
						if ("UPDATE".equals(st.nextToken(" \n\r\t")))
						{
							return true;
						}
					}
				}
			}
			catch(NoSuchElementException nsee)
			{
				// ignore.
			}
		}

		return false;
	}

	public final void log(String mess)
	{
		conCtxt.log(mess);
	}

	public void makeCursorVariables(DiagnosticList diagsArray) throws SQLException
	{
		cursorVariables.make(diagsArray);
	}

	/**
	 * Cursor variables are marked for redefinition after the state advances, because the next
	 * result may have different columns.
	 */
	public void nextResult(DiagnosticList diagsArray) throws SQLException
	{
		state.nextResult(this,diagsArray);
		cursorVariables.setNeedsRedefinition();
	}

	public final void postCancel() throws SQLException
	{
		if (cl != null)
		{
			cl.postProcessing();
		} 
	}

	public final void preCancel() 
	{
		if (cl != null) 
		{
			cl.preProcessing();
		}
	}

	/**
	 * The listener is stored only when the connection supports cancel; otherwise preCancel and
	 * postCancel do nothing.
	 */
	public final void registerCancelListener(CancelListener cl)
	{
		if (supportsCancel()) this.cl = cl; 
	}

	public void registerTempFile(RandomAccessFile raFile, File fi)
	{
		this.conCtxt.registerTempFile(raFile,fi);
	}

	void removeAllCodecs()
	{
		chain.removeAllCodecs();
	}

	/**
	 * Chosen in this order: stream variables fetch 1 row, FOR UPDATE fetches blockFetchSize, no
	 * limit fetches Integer.MAX_VALUE, otherwise the remainder. Example: limit 100 with 30 fetched
	 * requests 70.
	 */
	int rowsToFetch()
	{
		if ( cursorVariables.containsStreamVariables() )
			return 1;

		if ( isSelectForUpdate() )
			return blockFetchSize;

		return maxRowsAsked == 0 ? Integer.MAX_VALUE : maxRowsAsked-totalRowsFetched ;
	}

	/**
	 * The cancel check comes before taking the network mutex, so a cancelled statement never
	 * queues behind other traffic.
	 */
	void send(DiagnosticList diagsArray) throws SQLException
	{
		if ( isCancelled) throw Message.Gen.getSqlException(7454); 
		// Holds the connection's network mutex, as doFinalize does, so that the garbage thread's
		// close cannot interleave with this request and its reply.
		synchronized (conCtxt.getNetMutex())
		{
			chain.send(diagsArray);
		}
	}

	/**
	 * Takes effect only when the connection supports cancel.
	 */
	public final void setCancellable()
	{
		if (conCtxt.supportsCancel()) isCancellable = true;
	}

	public void setCursorDescriptions(VariableDescriptor[][] descriptions)
	{
		cursorVariables.setDescriptions(descriptions);
	}

	/**
	 * true maps to 0 and false to 1. The cache is updated only after the state call returns, so a
	 * failed call keeps the old value and a retry calls the server again.
	 */
	public void setEscapeProcessing(boolean enable, DiagnosticList diagsArray) throws SQLException
	{
		int iEnable = enable ? 0 : 1;

		if (escapeProcessing == iEnable)
			return;

		state.setEscapeProcessing(this,iEnable,diagsArray);
		escapeProcessing = iEnable;
	}

	public void setMaxFieldSize(int bytes) throws SQLException
	{
		state.setMaxFieldSize(this,bytes);
	}

	public final void setMaxRows(int max)
	{
		maxRowsAsked = max;
	}

	/**
	 * Compared by identity; a different set is marked not defined at the server so the next
	 * execution binds it.
	 */
	public void setParameters(Parameters p) throws SQLException
	{
		if (parameterVariables != p)
		{
			// A new P set-- will need to bind
			p.setDefinedAtServer(false);
			parameterVariables = p;
		}
	}

	/**
	 * As with escape processing, an unchanged value skips the state call, and the cache changes
	 * only after that call succeeds.
	 */
	public void setQueryTimeout(int seconds, DiagnosticList diagsArray) throws SQLException
	{
		if (queryTimeout == seconds)
			return; // nothing to do

		state.setQueryTimeout(this,seconds,diagsArray);
		queryTimeout = seconds;
	}

	public final void setStateForCancel(DiagnosticList diagsArray) throws SQLException
	{
		state.setStateForCancel(this,diagsArray);
	}

	public final boolean supportsCancel()
	{
		return conCtxt.supportsCancel();
	}

	public boolean supportsQueryTimeout(DiagnosticList diagsArray) throws SQLException
	{
		return conCtxt.supportsQueryTimeout(diagsArray);
	}

	public void unRegisterTempFile(RandomAccessFile raFile, File fi)
	{
		this.conCtxt.unRegisterTempFile(raFile,fi);
	}

	public final void unSetCancellable()
	{
		isCancellable = false;
	}

	public final void unSetCancelled()
	{
		isCancelled = false;
	}

	public void update() throws SQLException
	{
		state.update(this);
	}

	public void xferStreamInputVariable(StreamVariable sv, DiagnosticList diagsArray) throws SQLException
	{
		state.xferStreamInputVariable(this,sv,diagsArray);
	}
}
