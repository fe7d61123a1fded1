/*
 * Holds one INTEGER, SMALLINT or TINYINT value as an int, with a separate flag marking SQL NULL.
 * It reads and writes a full 32-bit SSP integer. It is converted to other Java types by widening
 * or casting. checkType settles which of the three JDBC types the variable serves, and every
 * setObject branch passes through a protected setObject(int) hook.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerVariable extends Variable implements Cloneable {
  protected int data;
  protected boolean isNull;
    
  public IntegerVariable(int n) {
    super(n);
    defaultServiceType = Types.INTEGER;
    sspType = 3;
    // Zero means no service type has been chosen yet; checkType sets it on first use.
    serviceType = 0;
    size = 4;
    precision = 0;
    scale = 0;
  }
    
  public Variable addOne() {
    next = new IntegerVariable(position);
    next.setKind(kind);
    return next;
  }
    
  /**
   * The first call may pick INTEGER, TINYINT or SMALLINT, and every later call must name that same
   * type. For example, checkType(SMALLINT) followed by checkType(INTEGER) raises error 7430.
   */
  public void checkType(int type) throws SQLException {
    if (serviceType != 0) {
      if (serviceType != type)
        throw Message.Gen.getSqlException(7430);
    } else { // service type not yet set
      if (type == Types.INTEGER || type == Types.TINYINT || type == Types.SMALLINT)
        serviceType = type;
      else 
        throw Message.Gen.getSqlException(7430);
    }
  }
    
  public BigDecimal getBigDecimal() throws SQLException {
    if (isNull())
      return null;
    else
      return BigDecimal.valueOf(data);
  }
    
  public boolean getBoolean() throws SQLException {
    return data != 0;
  }
    
  public byte getByte() throws SQLException {
    // Casting keeps only the low bits, so a stored 200 is returned as -56.
    return (byte)data;
  }
    
  public double getDouble() throws SQLException {
    return data;
  }
    
  public float getFloat() throws SQLException {
    return data;
  }
    
  public int getInt() throws SQLException {
    return data;
  }
    
  public long getLong() throws SQLException {
    return data;
  }
    
  public Object getObject() throws SQLException {
    if (isNull())
      return null;
    else
      return new Integer(data);
  }
    
  public short getShort() throws SQLException {
    return (short)data;
  }
    
  public String getString() throws SQLException {
    if (isNull())
      return null;
    else
      return Integer.toString(data);
  }
    
  public boolean isNull() {
    return isNull;
  }

  public void readFromStream(SspInputStream sspinputstream) throws IOException {
    // The null flag is cleared before reading, so a value read after setNull is not reported as
    // NULL.
    isNull = false;
    data = sspinputstream.readSSPFullInt32() ;
  }

    /**
     * Sets the value of this variable from a byte java variable.
     * 
     * @param b the value to set the variable to.
     */
  public void setByte(byte b) {
    data = b;
    isNull = false;
    isSet = true;
  }
    
  public void setInt(int i) throws SQLException {
    data = i ;
    isNull = false;
    isSet = true;
  }
    
  public void setNull() {
    isNull = true;
    data = 0;
    isSet = true;
  }
    
  // default of setInt
  protected void setObject( int i ) throws SQLException {
    setInt(i);
  }
  
  /**
   * Long and BigDecimal keep the low 32 bits, so Long 4294967297 gives 1. Float and Double
   * truncate toward zero and clamp to the int range, so 3e10 gives Integer.MAX_VALUE. Boolean maps
   * to 1 or 0, and an unparsable string is wrapped by catchConversionError.
   */
  public void setObject(Object obj, int type) throws SQLException {
    if(obj instanceof String) {
      try {
        setObject(Integer.parseInt((String)obj) );
      } catch (NumberFormatException e) {
        throw catchConversionError((String)obj, e);
      }
    }
    else if(obj instanceof BigDecimal)        
      setObject(((BigDecimal)obj).intValue() );
    else if(obj instanceof Boolean)        
      setObject(((Boolean)obj).booleanValue() ? 1 : 0 );
    else if(obj instanceof Integer)        
      setObject(((Integer)obj).intValue() );
    else if(obj instanceof Long)        
      setObject(((Long)obj).intValue() );
    else if(obj instanceof Float)        
      setObject(((Float)obj).intValue() );
    else if(obj instanceof Double)        
      setObject(((Double)obj).intValue() );
    else
      throw invalidConversion(obj);
  }            

  public void setShort(short i) throws SQLException {
    data = i ;
    isNull = false;
    isSet = true;
  }
    
  public void writeToStream(SspOutputStream sspoutputstream) throws IOException {
    sspoutputstream.writeSSPFullInt32(data);
  }
}
