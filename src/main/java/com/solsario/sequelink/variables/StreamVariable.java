package com.solsario.sequelink.variables;

import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A long value: set from a stream or reader and sent in parts (PartialBind), read whole
 * (getFromStream) or in parts (GetPartial). The indicator is -1 for null, 1 when truncated.
 */
public abstract class StreamVariable extends Variable implements Cloneable {
  protected StatementContext stmtCtxt;
  protected DiagnosticList diagnosticList;
  protected int indicator;
  protected boolean doPartialFetch;
  protected InputStream stream;
  protected Reader reader;
  protected int totalLength;

  public StreamVariable(StatementContext stmtCtxt, int position, DiagnosticList diagnosticList) {
    super(position);
    this.stmtCtxt = stmtCtxt;
    this.diagnosticList = diagnosticList;
  }

  protected abstract InputStream _getInputStream();

  protected abstract Reader _getReader() throws SQLException;

  abstract int _writePartialObjectOn(SspOutputStream sspoutputstream, int len) throws IOException;

  public abstract void getFromStream(SspInputStream sspinputstream) throws IOException, SQLException;

  public abstract void dumpToStream(SspOutputStream sspoutputstream) throws IOException, SQLException;

  public abstract int readPartialObjectFrom(SspInputStream sspinputstream, Object buffer, int off, int len)
      throws IOException, SQLException;

  /**
   * Replaces any reader that was set. length is the declared length, and indicator 0 marks the
   * value as not null.
   */
  public void setInputStream(InputStream in, int length) {
    stream = in;
    reader = null;
    totalLength = length;
    indicator = 0;
    isSet = true;
  }

  public void setReader(Reader r, int length) {
    reader = r;
    stream = null;
    totalLength = length;
    indicator = 0;
    isSet = true;
  }

  /**
   * The indicator of -1 is what isNull tests, and setting a stream or reader clears it.
   */
  public void setNull() {
    stream = null;
    reader = null;
    totalLength = 0;
    indicator = -1;
    isSet = true;
  }

  /**
   * A set stream wins over fetched data, and it is the same object that was set.
   */
  public InputStream getInputStream() {
    if (stream != null)
      return stream;
    return _getInputStream();
  }

  public Reader getReader() throws SQLException {
    if (reader != null)
      return reader;
    // A set stream is read as ISO-8859-1, so each byte becomes one char from 0 to 255.
    if (stream != null)
      return new InputStreamReader(stream, StandardCharsets.ISO_8859_1);
    return _getReader();
  }

  public int getTotalLength() {
    return totalLength;
  }

  // The statement's max field size; 0 means no limit.
  public int getSLKStatCursLongColBuf() throws SQLException {
    return stmtCtxt == null ? 0 : stmtCtxt.getMaxFieldSize();
  }

  // Writes one chunk of at most len of the set value; returns what it took.
  public int writePartialObjectOn(SspOutputStream sspoutputstream, int len) throws IOException {
    return _writePartialObjectOn(sspoutputstream, len);
  }

  public boolean isNull() {
    return indicator == -1;
  }

  public boolean isStreamVariable() {
    return true;
  }

  // A fetched value replaces what was set, so the getters read the fetched data afterwards.
  public void clearSet() {
    super.clearSet();
    stream = null;
    reader = null;
  }

  public void setDoPartialFetch(boolean flag) {
    doPartialFetch = flag;
  }

  public boolean isDoPartialFetch() {
    return doPartialFetch;
  }
}
