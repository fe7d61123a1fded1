/*
 * Represents a BIT value by reusing IntegerVariable's int storage, null flag and numeric getters.
 * It differs in three ways: the value crosses the SSP stream as a single byte, the size is 1, and
 * getObject reports it as a Boolean.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;

public class BitVariable extends IntegerVariable  implements Cloneable {

  public BitVariable(int n) {
    super(n);
    defaultServiceType = Types.BIT;
    sspType = 1;
    serviceType = defaultServiceType;
    size = 1;
    precision = 0;
    scale = 0;
  }

  public Variable addOne() {
    next = new BitVariable(position);
    next.setKind(kind);
    return next;
  }

  public Object getObject() throws SQLException {
    if (isNull())
      return null;
    else
      return getBoolean() ? Boolean.TRUE : Boolean.FALSE;
  }


  public void readFromStream(SspInputStream sspinputstream) throws IOException {
    // The null flag is cleared before reading, so a value read after setNull is not reported as
    // NULL.
    isNull = false;
    data = sspinputstream.readSSPInt8();
  }

  public void setBoolean(boolean flag) {
    // True is stored as 1 and false as 0, so the inherited getBoolean test of data != 0 returns
    // the same flag.
    data = flag ? 1 : 0;
    isNull = false;
    isSet = true;
  }

  public void writeToStream(SspOutputStream sspoutputstream) throws IOException {
    sspoutputstream.writeSSPInt8(data);
  }
}
