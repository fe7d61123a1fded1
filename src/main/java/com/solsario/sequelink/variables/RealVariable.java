package com.solsario.sequelink.variables;

import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Represents the SQL datatype: FLOAT TYPE
 */
public class RealVariable extends Variable implements Cloneable
{

	// Instance fields *********************************************************

	protected float data;
	protected boolean isNull;

	// Constructor *************************************************************

	/**
	 * User-defined constructor.
	 */
	public RealVariable( int position )
	{
		super( position );

		this.defaultServiceType = Types.REAL;
		this.sspType = 6;
		this.serviceType = this.defaultServiceType;

		// A REAL takes 4 bytes on the wire.
		this.size = 4;
		this.precision = 0;
		this.scale = 0;
	}

	// Instance methods *********************************************************

	/**
	 * Creates a second instance of this <code>Variable</code>.
	 * 
	 * @return The new instance of this <code>Variable</code>.
	 */
	public Variable addOne()
	{
		this.next = new RealVariable( this.position );
		this.next.setKind( this.kind );
		return this.next;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a
	 * <code>BigDecimal</code>.
	 */
	public BigDecimal getBigDecimal() throws SQLException
	{
		String s = getString();
		try
		{
			return ( s == null ) ? null : new BigDecimal( s );
		}
		catch ( NumberFormatException nfe )
		{
			throw catchConversionError( s, nfe );
		}
	}

	/**
	 * Return the contents of the <code>Variable</code> as a
	 * <code>boolean</code>.
	 */
	public boolean getBoolean() throws SQLException
	{
		// The null flag is not checked, but setNull zeroes data, so a NULL value reads as false.
		return ( this.data != 0.0 );
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>byte</code>.
	 */
	public byte getByte() throws SQLException
	{
		// The float is narrowed with Java cast rules: NaN gives 0, and 300.7f gives 44 after
		// truncation to 300.
		return ( byte ) this.data;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a
	 * <code>double</code>.
	 */
	public double getDouble() throws SQLException
	{
		return this.data;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>float</code>.
	 */
	public float getFloat() throws SQLException
	{
		return this.data;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>int</code>.
	 */
	public int getInt() throws SQLException
	{
		// Java casts saturate, so values out of range give Integer.MIN_VALUE or MAX_VALUE, and NaN
		// gives 0.
		return ( int ) this.data;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>long</code>.
	 */
	public long getLong() throws SQLException
	{
		return ( long ) this.data;
	}

	/**
	 * Return the representation of the <code>Variable</code> as a
	 * <code>Object</code>.
	 */
	public Object getObject() throws SQLException
	{
		return isNull() ? null : new Float( this.data );
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>short</code>.
	 */
	public short getShort() throws SQLException
	{
		return ( short ) this.data;
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>String</code>
	 * .
	 */
	public String getString() throws SQLException
	{
		return isNull() ? null : Float.toString( this.data );
	}

	public boolean isNull()
	{
		return this.isNull;
	}

	/**
	 * Reads the value from the network stream and marks it as not null.
	 */
	public void readFromStream( SspInputStream in ) throws IOException
	{
		// Any value read from the wire is non-null; NULL on the wire is handled outside this
		// method.
		this.isNull = false;
		this.data = in.readSSPRealType();
	}

	/**
	 * Sets the contents of the <code>Variable</code> to the
	 * <code>float</code> specified and marks it as set.
	 */
	public void setFloat( float x )
	{
		this.data = x;
		this.isNull = false;
		this.isSet = true;
	}

	/**
	 * Sets the contents of the <code>Variable</code> to <code>null</code>.
	 */
	public void setNull()
	{
		this.isNull = true;
		// data is zeroed so the primitive getters return 0 for NULL without checking isNull.
		this.data = 0;
		this.isSet = true;
	}

	public void setObject( Object value, int targetJDBCType ) throws SQLException
	{
		if ( value instanceof String )
		{
			try
			{
				setFloat( Float.valueOf( ( String ) value ).floatValue() );
			}
			catch ( NumberFormatException nfe )
			{
				throw catchConversionError( ( String ) value, nfe );
			}
		}
		else if ( value instanceof BigDecimal )
		{
			setFloat( ( ( BigDecimal ) value ).floatValue() );
		}
		else if ( value instanceof Boolean )
		{
			setFloat( ( ( Boolean ) value ).booleanValue() ? 1 : 0 );
		}
		else if ( value instanceof Integer )
		{
			setFloat( ( ( Integer ) value ).floatValue() );
		}
		else if ( value instanceof Long )
		{
			// Long and Double values are rounded to the nearest float, so digits beyond about 7
			// significant places are lost.
			setFloat( ( ( Long ) value ).floatValue() );
		}
		else if ( value instanceof Float )
		{
			setFloat( ( ( Float ) value ).floatValue() );
		}
		else if ( value instanceof Double )
		{
			setFloat( ( ( Double ) value ).floatValue() );
		}
		else
		{
			throw invalidConversion( value );
		}
	}

	/**
	 * Writes the value to the network stream.
	 */
	public void writeToStream( SspOutputStream out ) throws IOException
	{
		out.writeSSPRealType( this.data );
	}
}
