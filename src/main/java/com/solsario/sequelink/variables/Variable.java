/*
 * Holds one typed parameter or column value: its position, kind bits, type fields, set flag and
 * the next link to the same column in later rows. Every accessor throws error 7430 unless a
 * subclass overrides it, so each subclass supports only its own conversions. Subclasses must
 * supply addOne, isNull and the stream read and write methods. Parameters and CursorVariables
 * decide how a variable travels from getKind, isNull, isStreamVariable and isSet.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A typed value of one parameter or one cursor column. Every getter and setter fails with a
 * conversion error (7430) unless the type overrides it. Further cursor rows hang on next.
 */
public abstract class Variable implements Cloneable {
  /**
   * INPUT and OUTPUT are bit flags and INOUT is both (1 | 2), so Parameters tests a kind with &
   * rather than ==.
   */
  public static final int INPUT = 1;
  public static final int OUTPUT = 2;
  public static final int INOUT = 3;

  /**
   * Counts from 1; Parameters.setVariable rejects anything below 1 and stores the variable at
   * index position - 1.
   */
  protected int position;
  protected int kind;
  protected int size;
  protected int precision;
  protected int scale;
  /**
   * CursorVariables.checkRedefine compares this with the column's described type code; a mismatch
   * forces the variables to be rebuilt.
   */
  protected int sspType;
  protected int serviceType;
  protected int defaultServiceType;
  /**
   * Set by the setters and cleared by clearSet. Once a statement is defined at the server,
   * Parameters.bindAndTransferStreams resends a stream input only while this flag is true.
   */
  protected boolean isSet;
  /**
   * CursorVariables.getVariable reaches row r by following this link r - 1 times from the row 1
   * variable.
   */
  protected Variable next;

  public Variable(int position) {
    this.position = position;
  }

  /**
   * CursorVariables.getVariable calls this where next is null and continues from the variable it
   * returns.
   */
  public abstract Variable addOne();

  /**
   * For stream variables, Parameters sends a null value with the ordinary inputs instead of in
   * parts.
   */
  public abstract boolean isNull();

  public abstract void readFromStream(SspInputStream sspinputstream) throws IOException;

  public abstract void writeToStream(SspOutputStream sspoutputstream) throws IOException;

  public void setKind(int kind) {
    this.kind = kind;
  }

  public int getKind() {
    return kind;
  }

  public int getPosition() {
    return position;
  }

  public int getSspType() {
    return sspType;
  }

  public boolean isSet() {
    return isSet;
  }

  // Called by the codecs once they have read a fetched value into the variable.
  public void clearSet() {
    // StreamVariable extends this to drop the stream or reader that was set, so its getters read
    // the fetched data.
    isSet = false;
  }

  public boolean isStreamVariable() {
    // StreamVariable returns true, which lets Parameters separate inputs sent in parts from the
    // others.
    return false;
  }

  /**
   * Adds the argument's class name, or "null" for a null argument, to the 7430 error.
   */
  protected SQLException invalidConversion(Object obj) {
    SQLException e = Message.Gen.getSqlException(7430);
    return Message.Gen.addMessageToSQLException(e, obj == null ? "null" : obj.getClass().getName());
  }

  /**
   * The added message is the text that failed to convert.
   */
  protected SQLException catchConversionError(String value, RuntimeException e) {
    SQLException sqle = Message.Gen.getSqlException(7430);
    return Message.Gen.addMessageToSQLException(sqle, value);
  }

  /**
   * The bare 7430 error, with no added message, used by every default accessor except setObject.
   */
  private static SQLException conversionError() {
    return Message.Gen.getSqlException(7430);
  }

  public BigDecimal getBigDecimal() throws SQLException { throw conversionError(); }

  public boolean getBoolean() throws SQLException { throw conversionError(); }

  public byte getByte() throws SQLException { throw conversionError(); }

  public double getDouble() throws SQLException { throw conversionError(); }

  public float getFloat() throws SQLException { throw conversionError(); }

  public int getInt() throws SQLException { throw conversionError(); }

  public long getLong() throws SQLException { throw conversionError(); }

  public Object getObject() throws SQLException { throw conversionError(); }

  public short getShort() throws SQLException { throw conversionError(); }

  public String getString() throws SQLException { throw conversionError(); }

  public Date getDate() throws SQLException { throw conversionError(); }

  public Date getDate(Calendar calendar) throws SQLException { throw conversionError(); }

  public Time getTime() throws SQLException { throw conversionError(); }

  public Time getTime(Calendar calendar) throws SQLException { throw conversionError(); }

  public Timestamp getTimestamp() throws SQLException { throw conversionError(); }

  public Timestamp getTimestamp(Calendar calendar) throws SQLException { throw conversionError(); }

  public InputStream getAsciiStream() throws SQLException { throw conversionError(); }

  public InputStream getBinaryStream() throws SQLException { throw conversionError(); }

  public Reader getCharacterStream() throws SQLException { throw conversionError(); }

  public byte[] getBytes() throws SQLException { throw conversionError(); }

  public void setNull() throws SQLException { throw conversionError(); }

  /**
   * The only default that says what was passed, through invalidConversion.
   */
  public void setObject(Object obj, int type) throws SQLException { throw invalidConversion(obj); }

  public void setBoolean(boolean b) throws SQLException { throw conversionError(); }

  public void setByte(byte b) throws SQLException { throw conversionError(); }

  public void setShort(short s) throws SQLException { throw conversionError(); }

  public void setInt(int i) throws SQLException { throw conversionError(); }

  public void setLong(long l) throws SQLException { throw conversionError(); }

  public void setFloat(float f) throws SQLException { throw conversionError(); }

  public void setDouble(double d) throws SQLException { throw conversionError(); }

  public void setString(String s) throws SQLException { throw conversionError(); }

  public void setBytes(byte[] b) throws SQLException { throw conversionError(); }

  public void setAsciiStream(InputStream in, int length) throws SQLException { throw conversionError(); }

  public void setBinaryStream(InputStream in, int length) throws SQLException { throw conversionError(); }

  public void setCharacterStream(Reader reader, int length) throws SQLException { throw conversionError(); }

  public void setUnicodeStream(InputStream in, int length) throws SQLException { throw conversionError(); }
}
