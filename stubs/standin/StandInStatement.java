// The server stand-in for tests and the example: one statement context, whose calls run on one
// H2 statement of its connection context's in-memory H2 database.
package standin;

import com.solsario.sequelink.ssp.SspInputStream;
import com.solsario.sequelink.ssp.SspOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The SQL text is split at its {@code ;}s into parts that run one after the other (Exec runs the
 * first, each NextResult the next); parameter positions count across the parts.
 */
final class StandInStatement {

    private record Value(int type, Object data) { }

    /** By sspType (1, 3-7, 11): the Java class of its values, the JDBC type of its nulls. */
    private static final Class<?>[] CLASSES = {null, Boolean.class, null, Integer.class, String.class, byte[].class,
        Float.class, Double.class, null, null, null, BigDecimal.class};
    private static final int[] SQL_TYPES = {0, Types.BOOLEAN, 0, Types.INTEGER, Types.VARCHAR, Types.VARBINARY,
        Types.REAL, Types.DOUBLE, 0, 0, 0, Types.BIGINT};
    private static final int FORWARD = ResultSet.TYPE_FORWARD_ONLY;
    private static final int UPDATABLE = ResultSet.CONCUR_UPDATABLE;

    final Connection connection;

    private final StandInSession session;
    private List<String> parts = List.of();
    private int part = -1;                 // the part prepared in h2
    private int offset;                    // parameters of the parts before it
    private int parameterCount;            // parameters of the part itself
    private Statement h2;
    private String direct;                 // a part run as given (escape processing off)
    private boolean outputsRead;           // h2 is a call that answered output parameters
    private ResultSet rs;
    private int[] types = new int[0];      // sspTypes of the result set's columns
    private boolean onRow;                 // rs stands on the last row sent
    private boolean escapes = true;
    private int timeout;
    private final Map<Integer, Value> inputs = new TreeMap<>();
    private final List<int[]> outputs = new ArrayList<>();         // (position, sspType)
    private final List<Object> outputValues = new ArrayList<>();
    private final Set<Integer> extended = new HashSet<>();
    private final Map<Integer, Object> streams = new HashMap<>();   // StringBuilder or byte buffer
    private final Map<Integer, Object> longs = new HashMap<>();     // rest of a long value of the row

    StandInStatement(StandInSession session, Connection connection) {
        this.session = session;
        this.connection = connection;
    }

    void run(int call, SspInputStream in, SspOutputStream out) throws IOException, SQLException {
        switch (call) {
        case 3 -> associate(in.readSSPString());
        case 4, 5 -> {
            String sql = call == 5 ? in.readSSPString() : null;
            readParameters(in);
            if (sql != null) {
                associate(sql);
            } else if (parts.isEmpty()) {
                throw new SQLException("No SQL text is associated with the statement", "HY010");
            }
            runPart(0, out);
        }
        case 6 -> execRsn(in.readSSPFullInt32(), in, out);
        case 7 -> describe(in, out);
        case 8 -> fetch(in.readSSPFullInt32(), out);
        case 9 -> {
            closeResult();
            if (part < 0 || part + 1 >= parts.size()) {
                closeH2();  // no result is left to describe
                out.writeSSPFullInt32(-1);
                out.writeSSPFullInt32(3);
                writeOutputs(out);
            } else {
                runPart(part + 1, out);
            }
        }
        case 10 -> closeResult();
        case 12 -> {
            int kind = in.readSSPFullInt32();
            if (kind == 1) {
                extended.clear();
            } else if (kind == 2) {
                streams.clear();
            }
        }
        case 13 -> {
            extended.clear();
            for (int n = in.readSSPFullInt32(); n > 0; n--) {
                extended.add(in.readSSPFullInt32());
            }
        }
        case 14 -> settings(in);
        case 15 -> partialBind(in);
        case 16 -> getPartial(in.readSSPFullInt32(), in.readSSPFullInt32(), out);
        case 17 -> update(in);
        default -> throw new SQLException("call " + call + " is not supported", "HY000");
        }
    }

    void close() throws SQLException {
        closeH2();
        streams.clear();
    }

    // -- preparing and executing --

    private void associate(String sql) throws SQLException {
        closeH2();
        parts = split(sql);
        prepare(0);
    }

    private void prepare(int index) throws SQLException {
        closeH2();
        offset = index == 0 ? 0 : offset + parameterCount;
        String text = parts.get(index);
        boolean call = text.matches("(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?call\\b.*");
        if (!escapes && text.replaceAll("'[^']*'|\"[^\"]*\"", "").contains("{")) {
            // H2 applies the JDBC escapes to every text it prepares; only a plain statement with
            // escape processing off takes the text as given
            h2 = connection.createStatement(FORWARD, UPDATABLE);
            h2.setEscapeProcessing(false);
            direct = text;
            parameterCount = 0;
        } else {
            try {
                h2 = call ? connection.prepareCall(text, FORWARD, UPDATABLE) : connection.prepareStatement(text, FORWARD, UPDATABLE);
            } catch (SQLFeatureNotSupportedException e) {
                h2 = call ? connection.prepareCall(text) : connection.prepareStatement(text);
            }
            parameterCount = ((PreparedStatement) h2).getParameterMetaData().getParameterCount();
        }
        part = index;
    }

    /** Executes a part; answers its row count, result flag and the output values. */
    private void runPart(int index, SspOutputStream out) throws SQLException, IOException {
        closeResult();
        if (part != index || h2 == null) {
            prepare(index);
        }
        h2.setQueryTimeout(timeout);  // h2 keeps one timeout for its session: this statement's own
        boolean cursor;
        if (direct != null) {
            cursor = session.execute(h2, () -> h2.execute(direct));
        } else {
            PreparedStatement ps = (PreparedStatement) h2;
            bind(ps);
            cursor = session.execute(ps, ps::execute);
        }
        outputsRead = false;
        for (int i = 0; i < outputs.size(); i++) {
            int[] output = outputs.get(i);
            if (inPart(output[0]) && h2 instanceof CallableStatement cs) {
                outputValues.set(i, cs.getObject(output[0] - offset, javaClass(output[1])));
                outputsRead = true;
            }
        }
        if (cursor && !outputsRead) {
            setResult(h2.getResultSet());
        }
        out.writeSSPFullInt32(cursor ? (outputsRead ? 0 : -1) : h2.getUpdateCount());
        out.writeSSPFullInt32(rs != null ? 1 : 0);
        writeOutputs(out);
    }

    /** Binds the stored streams, then the input values, and registers the output parameters. */
    private void bind(PreparedStatement ps) throws SQLException {
        ps.clearParameters();
        for (Map.Entry<Integer, Object> stream : streams.entrySet()) {
            if (inPart(stream.getKey())) {
                Object data = stream.getValue();
                ps.setObject(stream.getKey() - offset, data instanceof StringBuilder text ? text.toString()
                        : ((ByteArrayOutputStream) data).toByteArray());
            }
        }
        for (Map.Entry<Integer, Value> input : inputs.entrySet()) {
            Value value = input.getValue();
            if (!inPart(input.getKey())) {
                continue;
            } else if (value.data() == null) {
                ps.setNull(input.getKey() - offset, SQL_TYPES[value.type()]);
            } else {
                ps.setObject(input.getKey() - offset, value.data());
            }
        }
        for (int[] output : outputs) {
            if (inPart(output[0]) && ps instanceof CallableStatement cs) {
                cs.registerOutParameter(output[0] - offset, SQL_TYPES[output[1]]);
            }
        }
    }

    private boolean inPart(int position) {
        return position > offset && position <= offset + parameterCount;
    }

    /** Result set numbers 54 and 40: the tables and the columns, with the inputs as arguments. */
    private void execRsn(int rsn, SspInputStream in, SspOutputStream out) throws IOException, SQLException {
        readParameters(in);
        closeH2();
        parts = List.of();
        String[] args = new String[4];
        streams.forEach((position, data) -> {
            if (position >= 1 && position <= 4 && data instanceof StringBuilder text) {
                args[position - 1] = text.toString();
            }
        });
        inputs.forEach((position, value) -> {
            if (position >= 1 && position <= 4 && value.data() != null) {
                args[position - 1] = value.data().toString();
            }
        });
        DatabaseMetaData metaData = connection.getMetaData();
        switch (rsn) {
        case 54 -> setResult(metaData.getTables(args[0], args[1], args[2], args[3] == null ? null : args[3].split(",")));
        case 40 -> setResult(metaData.getColumns(args[0], args[1], args[2], args[3]));
        default -> throw new SQLException("result set number " + rsn + " is not supported", "HY000");
        }
        Arrays.fill(types, 4);  // the caller describes a catalog result set: all its columns go as text
        out.writeSSPFullInt32(-1);
        out.writeSSPFullInt32(1);
        writeOutputs(out);
    }

    // -- results --

    private void setResult(ResultSet result) throws SQLException {
        rs = result;
        extended.clear();  // the extended defines belong to the result they were made on
        ResultSetMetaData metaData = result.getMetaData();
        types = new int[metaData.getColumnCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = sspType(metaData.getColumnType(i + 1));
        }
    }

    private void describe(SspInputStream in, SspOutputStream out) throws IOException, SQLException {
        int[] items = new int[in.readSSPFullInt32()];
        for (int i = 0; i < items.length; i++) {
            items[i] = in.readSSPFullInt32();
        }
        ResultSetMetaData metaData = null;
        if (rs != null) {
            metaData = rs.getMetaData();
        } else if (h2 instanceof PreparedStatement ps && !outputsRead) {
            metaData = ps.getMetaData();  // null when the part is no query
        }
        int columns = metaData == null ? 0 : metaData.getColumnCount();
        out.writeSSPFullInt32(columns);
        for (int column = 1; column <= columns; column++) {
            for (int item : items) {
                switch (item) {
                case 1 -> out.writeSSPFullInt32(rs != null ? types[column - 1] : sspType(metaData.getColumnType(column)));
                case 2, 3 -> out.writeSSPFullInt32(metaData.getPrecision(column));
                case 4 -> out.writeSSPFullInt32(metaData.getScale(column));
                case 5 -> out.writeSSPString(metaData.getColumnLabel(column));
                default -> out.writeSSPFullInt32(0);
                }
            }
        }
    }

    /** Sends up to min(wanted, block) rows and stays on the last one sent. */
    private void fetch(int wanted, SspOutputStream out) throws SQLException, IOException {
        if (rs == null) {
            throw new SQLException("Invalid cursor state: there is no result set", "24000");
        }
        int most = wanted <= 0 ? session.server.block : Math.min(wanted, session.server.block);
        List<Object[]> rows = new ArrayList<>();
        boolean end = false;
        longs.clear();
        while (rows.size() < most && !end) {
            onRow = rs.next();
            if (!onRow) {
                end = true;
                break;
            }
            Object[] row = new Object[types.length];
            for (int column = 1; column <= types.length; column++) {
                if (!extended.contains(column)) {
                    row[column - 1] = rs.getObject(column, javaClass(types[column - 1]));
                }
            }
            rows.add(row);
            try {
                end = rs.isLast();
            } catch (SQLException e) {
                end = false;  // then the next fetch finds the end
            }
        }
        out.writeSSPFullInt32(rows.size());
        out.writeSSPFullInt32(end ? 1 : 0);
        for (Object[] row : rows) {
            for (int column = 1; column <= types.length; column++) {
                if (!extended.contains(column)) {
                    writeValue(out, types[column - 1], row[column - 1]);
                }
            }
        }
        writeOutputs(out);
    }

    /** The next part of a long value of the current row; a value read to its end stays empty. */
    private void getPartial(int column, int most, SspOutputStream out) throws SQLException, IOException {
        checkRow();
        if (column < 1 || column > types.length) {
            throw new SQLException("Invalid column index " + column, "07009");
        }
        boolean binary = types[column - 1] == 5;
        Object rest = longs.containsKey(column) ? longs.get(column) : binary ? rs.getBytes(column) : rs.getString(column);
        int length = rest == null ? 0 : binary ? ((byte[]) rest).length : ((String) rest).length();
        int n = most <= 0 ? length : Math.min(most, length);
        if (!binary && n > 1 && n < length && Character.isHighSurrogate(((String) rest).charAt(n - 1))) {
            n--;  // a surrogate pair stays in one chunk
        }
        out.writeSSPIndicator(rest == null ? -1 : n < length ? 1 : 0);
        if (binary) {
            out.writeSSPBinaryType(rest == null ? new byte[0] : Arrays.copyOf((byte[]) rest, n));
        } else {
            out.writeSSPFullInt32(n);
            out.writeSSPString(rest == null ? "" : ((String) rest).substring(0, n));
        }
        if (rest != null) {
            longs.put(column, binary ? Arrays.copyOfRange((byte[]) rest, n, length) : ((String) rest).substring(n));
        }
    }

    private void update(SspInputStream in) throws IOException, SQLException {
        checkRow();
        for (int n = in.readSSPFullInt32(); n > 0; n--) {
            int column = in.readSSPFullInt32();
            Object value = readValue(in, in.readSSPFullInt32());
            if (value == null) {
                rs.updateNull(column);
            } else {
                rs.updateObject(column, value);
            }
        }
        rs.updateRow();
        longs.clear();
    }

    private void checkRow() throws SQLException {
        if (rs == null || !onRow) {
            throw new SQLException("Invalid cursor state: not positioned on a row", "24000");
        }
    }

    private void closeResult() throws SQLException {
        if (rs != null) {
            rs.close();
        }
        rs = null;
        onRow = false;
        longs.clear();
    }

    private void closeH2() throws SQLException {
        closeResult();
        if (h2 != null) {
            h2.close();
        }
        h2 = null;
        direct = null;
        part = -1;
        outputsRead = false;
    }

    // -- settings and values sent in parts --

    private void settings(SspInputStream in) throws IOException, SQLException {
        for (int n = in.readSSPFullInt32(); n > 0; n--) {
            int id = in.readSSPFullInt32();
            int value = in.readSSPFullInt32();
            if (id == 10000) {
                escapes = value == 0;
            } else if (id == 10001 && !session.server.timeout) {
                session.warnings.add(new SQLWarning("The query timeout is not supported by this server", "01S02", 0));
            } else if (id == 10001) {
                timeout = value;
            }
        }
    }

    /** Appends a chunk to the value of a position; a total size (or an empty chunk) starts anew. */
    private void partialBind(SspInputStream in) throws IOException, SQLException {
        int position = in.readSSPFullInt32();
        int type = in.readSSPFullInt32();
        int total = in.readSSPFullInt32();
        Object stored = streams.get(position);
        if (type == 5) {
            byte[] chunk = in.readSSPBinaryType();
            if (total != 0 || chunk.length == 0 || !(stored instanceof ByteArrayOutputStream)) {
                stored = new ByteArrayOutputStream();
            }
            ((ByteArrayOutputStream) stored).write(chunk);
        } else if (type == 4) {
            in.readSSPFullInt32();  // the chunk's char count, then the chars as a String
            String chunk = in.readSSPString();
            if (total != 0 || chunk.isEmpty() || !(stored instanceof StringBuilder)) {
                stored = new StringBuilder();
            }
            ((StringBuilder) stored).append(chunk);
        } else {
            throw new SQLException("sspType " + type + " cannot be sent in parts", "HY004");
        }
        streams.put(position, stored);
    }

    private void readParameters(SspInputStream in) throws IOException, SQLException {
        inputs.clear();
        for (int n = in.readSSPFullInt32(); n > 0; n--) {
            int position = in.readSSPFullInt32();
            int type = in.readSSPFullInt32();
            inputs.put(position, new Value(type, readValue(in, type)));
        }
        outputs.clear();
        for (int n = in.readSSPFullInt32(); n > 0; n--) {
            int[] output = {in.readSSPFullInt32(), in.readSSPFullInt32()};
            javaClass(output[1]);
            outputs.add(output);
        }
        outputValues.clear();
        outputValues.addAll(Arrays.asList(new Object[outputs.size()]));
    }

    // -- values by sspType --

    /** Indicator (-1 null), then the value unless it is null. */
    private static Object readValue(SspInputStream in, int type) throws IOException, SQLException {
        javaClass(type);
        if (in.readSSPIndicator() == -1) {
            return null;
        }
        return switch (type) {
        case 1 -> in.readSSPInt8() != 0;
        case 3 -> in.readSSPFullInt32();
        case 4 -> in.readSSPString();
        case 5 -> in.readSSPBinaryType();
        case 6 -> in.readSSPRealType();
        case 7 -> in.readSSPFloatType();
        default -> in.readSSPBcdType(0);
        };
    }

    private static void writeValue(SspOutputStream out, int type, Object value) throws IOException {
        out.writeSSPIndicator(value == null ? -1 : 0);
        if (value == null) {
            return;
        }
        switch (type) {
        case 1 -> out.writeSSPInt8((Boolean) value ? 1 : 0);
        case 3 -> out.writeSSPFullInt32((Integer) value);
        case 4 -> out.writeSSPString((String) value);
        case 5 -> out.writeSSPBinaryType((byte[]) value);
        case 6 -> out.writeSSPRealType((Float) value);
        case 7 -> out.writeSSPFloatType((Double) value);
        default -> out.writeSSPBcdType(((BigDecimal) value).setScale(0, RoundingMode.DOWN));
        }
    }

    private void writeOutputs(SspOutputStream out) throws IOException {
        for (int i = 0; i < outputs.size(); i++) {
            writeValue(out, outputs.get(i)[1], outputValues.get(i));
        }
    }

    private static Class<?> javaClass(int sspType) throws SQLException {
        if (sspType < 0 || sspType >= CLASSES.length || CLASSES[sspType] == null) {
            throw new SQLException("unknown sspType " + sspType, "HY004");
        }
        return CLASSES[sspType];
    }

    private static int sspType(int sqlType) {
        return switch (sqlType) {
        case Types.BOOLEAN, Types.BIT -> 1;
        case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> 3;
        case Types.BIGINT -> 11;
        case Types.REAL -> 6;
        case Types.FLOAT, Types.DOUBLE -> 7;
        case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> 5;
        default -> 4;
        };
    }

    /** The {@code ;}-separated statements of a text (quoted {@code ;}s stay), blank ones left out. */
    private static List<String> split(String sql) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : sql.toCharArray()) {
            if (quote == 0 && c == ';') {
                result.add(current.toString());
                current.setLength(0);
                continue;
            }
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
            current.append(c);
        }
        result.add(current.toString());
        result.removeIf(String::isBlank);
        return result.isEmpty() ? List.of(sql) : result;
    }
}
