/*
 * Holds a LONG VARCHAR value, either as text fetched from the SSP stream into data or as a stream
 * or reader supplied through the JDBC setters. _getReader and _getInputStream expose data as a
 * reader or byte stream. getStringBuffer drains the character stream in 2048-char chunks, and
 * getString plus every typed getter parses that text. dumpToStream writes an indicator and the
 * text, cut to the cursor's long-column buffer size, while _writePartialObjectOn sends a set
 * stream or reader piece by piece. getFromStream has to run before the getters can see fetched
 * data.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SqlTimestampHolder;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;
import com.solsario.sequelink.util.UnicodeStreamToReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.DataTruncation;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Represents the SQL datatype LONG VARCHAR.
 */
public class LongVarCharVariable extends StreamVariable implements Cloneable
{

	/**
	 * Text read by getFromStream; it is null whenever the indicator read with it is -1 (SQL NULL).
	 */
	String data;

	/**
	 * Constructor
	 */
	public LongVarCharVariable( StatementContext stmtCtxt, int position,
			DiagnosticList diagnosticList )
	{
		super( stmtCtxt, position, diagnosticList );

		this.defaultServiceType = Types.LONGVARCHAR;
		this.serviceType = defaultServiceType;

		this.sspType = 4;
	}

	protected InputStream _getInputStream()
	{
		if ( this.data == null )
			return null;

		// A positive indicator means the text was cut short, so a read warning is queued before
		// the data is handed out.
		addPossibleTruncationWarning();

		char[] chars = this.data.toCharArray();
		byte[] bytes = new byte[chars.length];
		for ( int i = 0; i < bytes.length; i++ )
		{
			// The narrowing cast keeps only the low 8 bits of each char, so 'A' (65) stays 65 but
			// a char of 321 becomes 65 too.
			bytes[i] = ( byte ) chars[i];
		}

		return new ByteArrayInputStream( bytes );
	}

	protected Reader _getReader()
	{
		if ( this.data == null )
			return null;

		addPossibleTruncationWarning();
		return new StringReader( this.data );
	}

	int _writePartialObjectOn( SspOutputStream sspOut, int len ) throws IOException
	{
		int nbytes = 0;
		// A set byte stream takes precedence over a reader; the return is the count the write call
		// reports for up to len units.
		if ( this.stream != null )
		{
			nbytes = sspOut.writeASCIIStream( this.stream, len );
		}
		else
		{
			nbytes = sspOut.writeCharStream( this.reader, len );
		}

		return nbytes;
	}

	// Public methods **********************************************************

	/**
	 * Creates a second instance of this <code>Variable</code>.
	 * 
	 * @return The new instance of this <code>Variable</code>.
	 */
	public Variable addOne()
	{
		// The new sibling shares context, position, diagnostics and kind, and is linked through
		// next so callers can walk the chain.
		this.next = new LongVarCharVariable( this.stmtCtxt, this.position, this.diagnosticList );
		this.next.setKind( this.kind );
		return this.next;
	}

	/**
	 * Clone method.
	 * 
	 * @return A shallow clone of the original instance.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Add possible truncation warning to the diagnostic list.
	 */
	private void addPossibleTruncationWarning()
	{
		if ( this.indicator > 0 )
		{
			// The DataTruncation marks a read (not a parameter) at this position, with -1 for both
			// sizes because neither is known here.
			diagnosticList.add( new DataTruncation( this.position, false, true, -1, -1 ) );
		}
	}

	public void dumpToStream( SspOutputStream out ) throws IOException, SQLException
	{
		StringBuffer result;

		// A value of zero or less means no limit, and the whole text is read.
		int avail = getSLKStatCursLongColBuf();
		if ( avail > 0 )
		{
			// read one extra char to detect truncation
			result = getStringBuffer( avail + 1 );
			if ( this.indicator != -1 )
			{
				int newSize = result.length();
				if ( newSize > avail )
				{
					this.indicator = 1;
					result.setLength( newSize - 1 );
				}
				else
				{
					this.indicator = 0;
				}
			}
		}
		else
		{
			result = getStringBuffer( 0 );
			if ( this.indicator != -1 )
			{
				this.indicator = 0;
			}
		}

		// The indicator always goes first; the string follows only for a non-null value, so the
		// reader on the other side must check it the same way.
		out.writeSSPIndicator( this.indicator );
		if ( this.indicator != -1 )
		{
			out.writeSSPString( result.toString() );
		}
	}

	// methods to support JDBC

	public InputStream getAsciiStream() throws SQLException
	{
		return getInputStream();
	}

	public BigDecimal getBigDecimal() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return new BigDecimal( s );
		}
		catch ( RuntimeException re )
		{
			// Parse failures of the fetched text become SQLExceptions built by
			// catchConversionError from the offending string.
			throw catchConversionError( s, re );
		}
	}

	public boolean getBoolean() throws SQLException
	{
		// Goes through getInt, so text such as "abc" raises a conversion error rather than
		// returning false.
		return getInt() != 0;
	}

	public byte getByte() throws SQLException
	{
		// The int is narrowed, so "300" yields 44.
		return ( byte ) getInt();
	}

	public Reader getCharacterStream() throws SQLException
	{
		return getReader();
	}

	public Date getDate() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return Date.valueOf( s );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	/**
	 * Return the contents of the <code>Variable</code> as a <code>Date</code>.
	 */
	public Date getDate( Calendar calendar ) throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return SqlTimestampHolder.DateValueOf( s ).getDate( calendar );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public double getDouble() throws SQLException
	{
		String s = getString();
		// A NULL value maps to 0, as for the other primitive getters.
		if ( s == null )
			return 0;
		try
		{
			return Double.valueOf( s ).doubleValue();
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public float getFloat() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return 0;
		try
		{
			return Float.valueOf( s ).floatValue();
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	// methods to support SspStream

	public void getFromStream( SspInputStream in ) throws IOException, SQLException
	{
		// Clearing the flag marks the value as fully fetched into data instead of being read in
		// parts.
		this.doPartialFetch = false;

		this.indicator = in.readSSPIndicator();
		if ( this.indicator != -1 )
		{
			this.data = in.readSSPString();
		}
		else
		{
			this.data = null;
		}
	}

	public int getInt() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return 0;
		try
		{
			return Integer.parseInt( s );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public long getLong() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return 0;
		try
		{
			return Long.parseLong( s );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public Object getObject() throws SQLException
	{
		return getString();
	}

	public short getShort() throws SQLException
	{
		return ( short ) getInt();
	}

	public String getString() throws SQLException
	{
		// A limit of 0 means read everything; a null buffer means no reader, which is returned as
		// null.
		StringBuffer result = getStringBuffer( 0 );
		if ( result == null )
			return null;
		return result.toString();
	}

	// Utility methods *********************************************************

	public StringBuffer getStringBuffer( int maxFieldSize ) throws SQLException
	{
		StringBuffer result = new StringBuffer();
		try
		{
			Reader in = getCharacterStream();
			if ( in == null )
				return null;

			// max limit has not been set
			if ( maxFieldSize == 0 )
			{
				// Zero is turned into Integer.MAX_VALUE, so the loop ends only at end of stream.
				maxFieldSize = Integer.MAX_VALUE;
			}

			int charsRead = 0;
			char[] tmpBuffer = new char[2048];
			do
			{
				// Each read asks for the smaller of the remaining allowance and 2048; with a limit
				// of 5000 the reads are 2048, 2048 and 904, after which charsRead equals 5000 and
				// the loop stops. A read of 0 also stops it so a stalled reader cannot spin
				// forever.
				int iostat = in.read( tmpBuffer, 0, Math.min( maxFieldSize - charsRead, tmpBuffer.length ) );
				if ( ( iostat == -1 ) || ( iostat == 0 ) ) // stop!
				{
					break;
				}
				else
				{
					result.append( tmpBuffer, 0, iostat );
					charsRead += iostat;
				}
			}
			while ( charsRead != maxFieldSize );
		}
		catch ( IOException ioe )
		{
			// The I/O failure is reported as message 7398 with the original exception text
			// appended.
			SQLException sqle = Message.Gen.getSqlException( 7398 );
			throw Message.Gen.addMessageToSQLException( sqle, ioe.toString() );
		}

		return result;
	}

	public Time getTime() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return Time.valueOf( s );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public Time getTime( Calendar calendar ) throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return SqlTimestampHolder.TimeValueOf( s ).getTime( calendar );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public Timestamp getTimestamp() throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return Timestamp.valueOf( s );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public Timestamp getTimestamp( Calendar calendar ) throws SQLException
	{
		String s = getString();
		if ( s == null )
			return null;
		try
		{
			return SqlTimestampHolder.TimestampValueOf( s ).getTimestamp( calendar );
		}
		catch ( RuntimeException re )
		{
			throw catchConversionError( s, re );
		}
	}

	public void readFromStream( SspInputStream in ) throws IOException
	{
		// do nothing for this datatype. Use readPartialObjectFrom.
	}

	public int readPartialObjectFrom( SspInputStream sspIn, Object value, int fromPos, int nchars ) throws IOException, SQLException
	{
		// Fills the caller's byte or char array from fromPos with up to nchars characters and
		// returns what readLenChars reports; any other target type raises message 7398.
		if ( value instanceof byte[] )
		{
			return sspIn.readLenChars( ( byte[] ) value, fromPos, nchars );
		}
		else if ( value instanceof char[] )
		{
			return sspIn.readLenChars( ( char[] ) value, fromPos, nchars );
		}
		else
		{
			throw Message.Gen.getSqlException( 7398 );
		}
	}

	// support for JDBC

	public void setAsciiStream( InputStream inputStream, int length )
	{
		setInputStream( inputStream, length );
	}

	public void setCharacterStream( Reader reader, int length )
	{
		setReader( reader, length );
	}

	public void setObject( Object object, int targetJDBCType ) throws SQLException
	{
		// Every accepted type is stored as its toString text, for example Boolean.TRUE as "true"
		// and a Date as yyyy-mm-dd; targetJDBCType is not consulted.
		if ( object instanceof String )
		{
			setString( ( String ) object );
		}
		else if ( object instanceof BigDecimal )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Boolean )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Integer )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Long )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Float )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Double )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Date )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Time )
		{
			setString( object.toString() );
		}
		else if ( object instanceof Timestamp )
		{
			setString( object.toString() );
		}
		else
		{
			throw invalidConversion( object );
		}
	}

	public void setString( String value )
	{
		// The length handed on is the String's char count, matching what the reader will yield.
		setReader( new StringReader( value ), value.length() );
	}

	public void setUnicodeStream( InputStream inputStream, int length ) throws SQLException
	{
		// length must be an even number of bytes
		if ( ( length % 2 ) != 0 )
		{
			throw Message.Gen.getSqlException( 7419 );
		}

		setReader( new UnicodeStreamToReader( inputStream ), ( length / 2 ) );
	}

	/**
	 * Values are sent through _writePartialObjectOn instead, so this stays empty.
	 */
	public void writeToStream( SspOutputStream out ) throws IOException
	{
		// nothing to write for this datatype
	}

}
