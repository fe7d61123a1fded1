/*
 * Holds one BIGINT value as a BigDecimal, where a null reference stands for SQL NULL. The value
 * travels over the SSP stream in BCD form using the variable's scale. Every primitive getter
 * converts through getLong, and every setObject branch funnels into setLong, so the stored number
 * is always whole.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class BigIntVariable extends Variable implements Cloneable {
    protected BigDecimal data;

    public BigIntVariable(int position, int size) {
        super(position);
        defaultServiceType = Types.BIGINT;
        sspType = 11;
        serviceType = defaultServiceType;
        this.size = size;
        // Precision follows the size passed in, and scale stays zero, so readFromStream asks for
        // BCD with no fractional digits.
        precision = size;
        scale = 0;
    }

    void _setBigDecimal(BigDecimal value) {
        data = value;
        isSet = true;
    }

    public Variable addOne() {
        next = new BigIntVariable(position,size);
        next.setKind(kind);
        return next;
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        // The copy receives the same BigDecimal reference, and _setBigDecimal also marks the copy
        // as set.
        BigIntVariable copy = (BigIntVariable)super.clone();
        copy._setBigDecimal(data);
        return copy;
    }

    public BigDecimal getBigDecimal() throws SQLException {
        return data;
    }

    public boolean getBoolean() throws SQLException {
        return getLong() != 0L;
    }

    public byte getByte() throws SQLException {
        return (byte)getLong();
    }

    public double getDouble() throws SQLException {
        return getLong();
    }

    public float getFloat() throws SQLException {
        return getLong();
    }

    public int getInt() throws SQLException {
        return (int)getLong();
    }

    /**
     * Null data yields 0 here, so the narrower getters return 0 for NULL. Their casts wrap
     * out-of-range values; for example, 300 becomes 44 as a byte.
     */
    public long getLong() throws SQLException {
        if(data == null)
            return 0L;
        else
            return data.longValue();
    }

    public Object getObject() throws SQLException {
        if(data == null)
            return null;
        // The object handed out is a Long, not the BigDecimal, so any fractional digits in data
        // are dropped by longValue.
        return new Long(data.longValue());
    }

    public short getShort() throws SQLException {
        return (short)getLong();
    }

    public String getString() throws SQLException {
        if(data == null) {
            return null;
        } else {
            return data.toString();
        }
    }

    public boolean isNull() {
        return data == null;
    }

    public void readFromStream(SspInputStream sspinputstream) throws IOException {
        data = sspinputstream.readSSPBcdType(scale);
    }

    public void setLong(long l) {
        data = BigDecimal.valueOf(l);
        isSet = true;
    }

    public void setNull() {
        data = null;
        isSet = true;
    }

    /**
     * A String must parse as a long. BigDecimal, Float and Double are truncated toward zero, so
     * 2.9 gives 2. Boolean maps to 1 or 0, and any other type raises invalidConversion's
     * exception.
     */
    public void setObject(Object obj, int type) throws SQLException {
        if(obj instanceof String)
            setLong(Long.parseLong((String)obj));
        else
        if(obj instanceof BigDecimal)
            setLong(((BigDecimal)obj).longValue());
        else
        if(obj instanceof Boolean)
            setLong(((Boolean)obj).booleanValue() ? 1 : 0);
        else
        if(obj instanceof Integer)
            setLong(((Integer)obj).longValue() );
        else
        if(obj instanceof Long)
            setLong(((Long)obj).longValue() );
        else
        if(obj instanceof Float)
            setLong(((Float)obj).longValue() );
        else
        if(obj instanceof Double)
            setLong(((Double)obj).longValue() );
        else
            throw invalidConversion(obj);
    }


    public void writeToStream(SspOutputStream sspoutputstream) throws IOException {
        sspoutputstream.writeSSPBcdType(data);
    }
}
