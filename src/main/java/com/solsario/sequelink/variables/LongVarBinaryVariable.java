/*
 * Holds one LONGVARBINARY value. When fetched, getFromStream fills a byte array together with the
 * indicator, where -1 means NULL. When bound, setInputStream from StreamVariable supplies a stream
 * that dumpToStream writes out, with an indicator in front, and cut to the partial length when one
 * is set. readFromStream and writeToStream do nothing, so the value moves only through
 * getFromStream, dumpToStream and the partial read and write methods. The getters all read the
 * bytes through getBinaryStream and expose them as an array, as upper-case hex text, or as binary,
 * ASCII or character streams.
 */
package com.solsario.sequelink.variables;

import com.solsario.sequelink.ctxt.stmt.StatementContext;
import com.solsario.sequelink.ssp.DiagnosticList;
import com.solsario.sequelink.ssp.Message;
import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;
import com.solsario.sequelink.util.BinaryStreamToAsciiStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.Types;

public class LongVarBinaryVariable extends StreamVariable implements
        Cloneable {
    byte data[];
    /**
     * The table maps a nibble from 0 to 15 to its hexadecimal digit.
     */
    private static final char Digits[];

    static {
        Digits = (new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
        });
    }
    public LongVarBinaryVariable(StatementContext stmtCtxt, int position, DiagnosticList diagnosticList) {
        super(stmtCtxt, position, diagnosticList);
        defaultServiceType = Types.LONGVARBINARY;
        serviceType = defaultServiceType;
        sspType = 5;
    }

    protected InputStream _getInputStream() {
        if (data == null) {
            return null;
        } else {
            // Each call wraps data in a new stream that starts from the first byte. A positive
            // indicator first records a possible truncation warning.
            addPossibleTruncationWarning();
            return new ByteArrayInputStream(data);
        }
    }

    protected Reader _getReader() throws SQLException {
        if (data == null) {
            return null;
        } else {
            addPossibleTruncationWarning();
            // The reader yields the hexadecimal text from getString, not the raw bytes.
            return new StringReader(getString());
        }
    }
    
    int _writePartialObjectOn(SspOutputStream sspoutputstream, int len)
        throws IOException 
    {
        return sspoutputstream.writeBinaryStream(stream, len);
    }

    public Variable addOne() {
        next = new LongVarBinaryVariable(stmtCtxt, position, diagnosticList);
        next.setKind(kind);
        return next;
    }

    /**
     * A positive indicator means the value was cut. The warning names the column position, marks
     * it as a read rather than a parameter, gives -1 as the unknown full size, and uses
     * data.length as the size transferred.
     */
    private void addPossibleTruncationWarning() {
        // if necessary add a warning indicating possible data truncation
        if (indicator > 0) {
            diagnosticList.add(new DataTruncation(
                    position, false, true ,-1, data.length));
        }
    }

    // Renders the bytes as upper-case hexadecimal digits.
    private String bytesToString(byte b[]) throws SQLException {
        int len = b.length;
        StringBuffer str = new StringBuffer(2*len);
        for (int i = 0; i < len; i++) {
            // The high nibble comes first. Masking with 0x0f removes the sign bits the shift
            // carries in, so a byte of -1 gives "FF" and 0x3C gives "3C".
            str.append(Digits[((b[i] >> 4) & 0x0f)]);
            str.append(Digits[(b[i] & 0x0f)]);
        }
        return str.toString();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // Partial fetching: when a partial length is set, only that part is sent
    // and the indicator tells whether the value was cut.
    public void dumpToStream(SspOutputStream sspoutputstream)
        throws IOException, SQLException 
    {
        byte bytes[];
        int partialLen = getSLKStatCursLongColBuf();
        // make sure that only the part is sent.
        if (partialLen > 0) {
            // One byte more than the partial length is requested to reveal whether the value is
            // longer. With partialLen 10, getting 11 bytes sets indicator to 1 and trims the array
            // to 10, while 10 or fewer sets it to 0.
            bytes = getBytes(partialLen + 1);
            // An indicator of -1 marks NULL and is left unchanged.
            if (indicator != -1) {
                if (bytes.length > partialLen) {
                    indicator = 1;
                    byte part[] = new byte[partialLen];
                    System.arraycopy(bytes, 0, part, 0, partialLen);
                    bytes = part;
                } else {
                    indicator = 0;
                }
            }
        } else {
            bytes = getBytes(0);
            if (indicator != -1) {
                indicator = 0;
            }
        }
        // The indicator always goes first, and the bytes follow only when the value is not NULL.
        sspoutputstream.writeSSPIndicator(indicator);
        // no data is sent for a null value
        if (indicator != -1) {
            sspoutputstream.writeSSPBinaryType(bytes);
        }
    }

    public InputStream getAsciiStream() throws SQLException {
        InputStream inputStream = getBinaryStream();
        if (inputStream == null) {
            return null;
        } else {
            return new BinaryStreamToAsciiStream(inputStream);
        }
    }
    
    public InputStream getBinaryStream() throws SQLException {
        return getInputStream();
    }
    public byte[] getBytes() throws SQLException {
        return getBytes(0);
    }
    
    // Reads at most partLen bytes; 0 means read everything.
    public byte[] getBytes(int partLen) throws SQLException {
        // Starting from an empty array means a stream that ends at once gives a zero-length
        // result. Null is returned only when there is no stream at all.
        byte[] result = new byte[0];
        try {
            InputStream inputStream = getBinaryStream();
            if (inputStream == null)
                return null;
            int myPartLen;
            // A part length of 0 is treated as Integer.MAX_VALUE, which effectively reads the
            // whole stream.
            if (partLen != 0)
                myPartLen = partLen;
            else
                myPartLen = Integer.MAX_VALUE;
            int bytesRead = 0;
            byte buf[] = new byte[4096];
            do {
                // The read never asks for more than is still wanted, so bytesRead cannot pass
                // myPartLen.
                int len = inputStream.read(buf, 0, Math.min(myPartLen
                        - bytesRead, 4096));
                // A read of 0 bytes is also taken as the end. With partLen 5000, the reads ask for
                // 4096 and then 904, and the loop stops at 5000.
                if (len == -1 || len == 0)
                    return result;
                // The array is regrown to the exact new size on each chunk, keeping the bytes
                // already gathered.
                result = realloc(result, bytesRead + len);
                System.arraycopy(buf, 0, result, bytesRead, len);
                bytesRead += len;
            } while (bytesRead != myPartLen);
            return result;
        } catch (IOException e) {
            // An IOException becomes SQLException 7398, with the IOException text appended.
            SQLException sqlException = Message.Gen.getSqlException(7398);
            throw Message.Gen.addMessageToSQLException( sqlException, e.toString());
        }
    }

    public Reader getCharacterStream() throws SQLException {
        // Characters are decoded by InputStreamReader from the ASCII stream over the bytes, using
        // the platform default charset.
        InputStream inputStream = getAsciiStream();
        if (inputStream == null) {
            return null;
        } else {
            return new InputStreamReader(inputStream);
        }
    }

    public void getFromStream(SspInputStream sspinputstream) 
        throws IOException, SQLException 
    {
        // the entire object is read
        doPartialFetch = false;
        // An indicator of -1 means NULL, and data is then set to null.
        indicator = sspinputstream.readSSPIndicator();
        if (indicator != -1)
            data = sspinputstream.readSSPBinaryType();
        else
            data = null;
    }

    public Object getObject() throws SQLException {
        // The value comes back as a byte array, or null for NULL.
        return getBytes();
    }

    public String getString() throws SQLException {
        byte[] b = getBytes();
        if (b == null) {
            return null;
        }

        return bytesToString(b);
    }
    
    public boolean isStreamVariable() {
        return true;
    }

    /**
     * Nothing is read here; the fetched value arrives through getFromStream.
     */
    public void readFromStream(SspInputStream sspinputstream) throws IOException {
    }

    public int readPartialObjectFrom(SspInputStream sspinputstream, 
            Object buffer, int off, int len)
        throws IOException, SQLException
    {
        // Only byte array buffers are filled; any other buffer type raises error 7398.
        if (buffer instanceof byte[])
            return sspinputstream.readLenBytes((byte[]) buffer, off, len);
        else
            throw Message.Gen.getSqlException(7398);
    }

    private byte[] realloc(byte old[], int newLength) {
        byte copy[] = new byte[newLength];
        // Copying the shorter of the two lengths lets the method both grow and shrink an array.
        System.arraycopy(old, 0, copy, 0,
                Math.min(old.length, newLength));
        return copy;
    }
    
    public void setBinaryStream(InputStream inputStream, int length) {
        setInputStream(inputStream, length);
    }
    
    public void setBytes(byte[] b) {
        // The array is wrapped as a stream whose length is the array length.
        setInputStream(new ByteArrayInputStream(b), b.length);
    }

    public void setObject(Object obj, int type) throws SQLException {
        if (obj instanceof String) {
            // The string's characters are encoded with the platform default charset rather than
            // parsed as hex, so "AB" gives two character bytes, not the single byte 0xAB.
            setBytes(((String)obj).getBytes());
        } else if (obj instanceof byte[]) {
            setBytes((byte[])obj);
        } else {
            throw invalidConversion(obj);
        }
    }
    
    /**
     * Nothing is written here; dumpToStream sends the value.
     */
    public void writeToStream(SspOutputStream sspoutputstream) throws IOException {
    }
}
