/*
 * Holds one FLOAT or DOUBLE value as a primitive double, with a separate flag marking SQL NULL.
 * The value moves over the SSP stream as a float type. It is converted to other Java types by
 * casts, and conversions from strings and numbers are accepted in setObject.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class DoubleVariable extends Variable implements Cloneable { 
  protected double data;
  protected boolean isNull;
    
  public DoubleVariable(int n) {
    super(n);
    defaultServiceType = Types.DOUBLE;
    sspType = 7;
    // Zero means no service type has been chosen yet; checkType fills it in on the first FLOAT or
    // DOUBLE request.
    serviceType = 0;
    size = 8;
    precision = 0;
    scale = 0;
  }
    
  public Variable addOne() {
    next = new DoubleVariable(position);
    next.setKind(kind);
    return next;
  }
    
  /**
   * Only FLOAT and DOUBLE are accepted, and anything else raises error 7430. The first accepted
   * type sticks, so after FLOAT a later DOUBLE request is accepted but leaves serviceType as
   * FLOAT.
   */
  public void checkType(int type) throws SQLException {
    if (type == Types.FLOAT || type == Types.DOUBLE) {
      if (serviceType == 0) {
        serviceType = type;
      }
    }
    else throw Message.Gen.getSqlException(7430);
  }

  public BigDecimal getBigDecimal() throws SQLException {
    if (isNull())
      return null;
    try {
      // BigDecimal.valueOf works from Double.toString and throws NumberFormatException for NaN or
      // infinity; that exception is rethrown through catchConversionError.
      return BigDecimal.valueOf(data);
    } catch (NumberFormatException e) {
      throw catchConversionError(Double.toString(data), e);
    }
  }
    
  /**
   * The primitive getters ignore the null flag; setNull zeroes data, so they return 0 or false for
   * NULL.
   */
  public boolean getBoolean() throws SQLException {
    return data != 0;
  }
    
  public byte getByte() throws SQLException {
    // Java narrows a double to a byte through int, so 300.7 becomes 300 and then 44, and NaN
    // becomes 0.
    return (byte)data;
  }
    
  public double getDouble() throws SQLException {
    return data;
  }
    
  public float getFloat() throws SQLException {
    return (float)data;
  }
    
  public int getInt() throws SQLException {
    return (int)data;
  }
    
  public long getLong() throws SQLException {
    return (long)data;
  }
    
  public Object getObject() throws SQLException {
    if (isNull())
      return null;
    else
      return new Double(data);
  }
    
  public short getShort() throws SQLException {
    return (short)data;
  }
    
  public String getString() throws SQLException {
    if (isNull())
      return null;
    else
      return Double.toString(data);
  }
    
  public boolean isNull() {
    return isNull;
  }

  public void readFromStream(SspInputStream sspinputstream) throws IOException {
    isNull = false;
    data = sspinputstream.readSSPFloatType();
  }
    
  public void setDouble(double d) {
    data = d;
    isNull = false;
    isSet = true;
  }
    
  public void setNull() {
    isNull = true;
    // Zeroing data keeps the primitive getters at 0 while the value is NULL.
    data = 0;
    isSet = true;
  }
    
  /**
   * Strings are parsed with Double.valueOf, and an unparsable string is wrapped by
   * catchConversionError. Numbers convert through doubleValue, and Boolean becomes 1.0 or 0.0.
   */
  public void setObject(Object obj, int type) throws SQLException {
    if(obj instanceof String) {
      try {
        setDouble(Double.valueOf((String)obj).doubleValue());
      } catch (NumberFormatException e) {
        throw catchConversionError((String)obj, e);
      }
    }
    else if(obj instanceof BigDecimal)        
      setDouble(((BigDecimal)obj).doubleValue());
    else if(obj instanceof Boolean)        
      setDouble(((Boolean)obj).booleanValue() ? 1 : 0 );
    else if(obj instanceof Integer)        
      setDouble(((Integer)obj).doubleValue() );
    else if(obj instanceof Long)        
      setDouble(((Long)obj).doubleValue() );
    else if(obj instanceof Float)        
      setDouble(((Float)obj).doubleValue() );
    else if(obj instanceof Double)        
      setDouble( ((Double)obj).doubleValue() );
    else {
      // any other type cannot be converted
      throw invalidConversion(obj);
    }
  }
    
  public void writeToStream(SspOutputStream sspoutputstream) throws IOException {
    sspoutputstream.writeSSPFloatType(data);
  }
}
