/*
 * Stand-in for the TDengine server's REST interface (POST /rest/sql), for the tests and the example:
 * no TDengine server can be had where they run. It answers as taos-jdbcdriver's RestfulDriver reads
 * the server, and hands the SQL work to an in-memory H2 database. It carries out create database,
 * create stable, desc and insert … using … tags … values … as TDengine does; anything else goes to H2
 * as it is.
 */
package tdenginestub;

import cn.hutool.core.io.IoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TdengineRestStub {
    private static final Pattern CREATE_DATABASE = Pattern.compile("create\\s+database\\s+(if\\s+not\\s+exists\\s+)?(\\S+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CREATE_STABLE = Pattern.compile("create\\s+stable\\s+(if\\s+not\\s+exists\\s+)?(\\S+)\\s*\\((.*)\\)\\s*tags\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("\\s*`?(\\w+)`?\\s+(\\w+(?:\\s+unsigned)?)\\s*(?:\\(\\s*(\\d+)\\s*\\))?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern DESC = Pattern.compile("desc(?:ribe)?\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOKEN = Pattern.compile("\\G\\s*('(?:[^'\\\\]|\\\\.)*'|[(),]|(?:`[^`]*`|[^\\s(),'`])+)");
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final Map<String, Integer> SIZES = new HashMap<>();
    // TDengine type -> the H2 type that holds its values, where they differ
    private static final Map<String, String> H2_TYPES = new HashMap<>();

    static {
        String[] sizes = {"TIMESTAMP", "8", "BOOL", "1", "TINYINT", "1", "SMALLINT", "2", "INT", "4", "BIGINT", "8", "FLOAT", "4", "DOUBLE", "8",
                "TINYINT UNSIGNED", "1", "SMALLINT UNSIGNED", "2", "INT UNSIGNED", "4", "BIGINT UNSIGNED", "8"};
        for (int i = 0; i < sizes.length; i += 2) {
            SIZES.put(sizes[i], Integer.parseInt(sizes[i + 1]));
        }
        // Unsigned types are widened in H2, so column_meta reports TINYINT UNSIGNED as SMALLINT
        // and BIGINT UNSIGNED as DOUBLE. TDengine reports the declared type.
        String[] h2Types = {"BOOL", "BOOLEAN", "FLOAT", "REAL", "TINYINT UNSIGNED", "SMALLINT", "SMALLINT UNSIGNED", "INT",
                "INT UNSIGNED", "BIGINT", "BIGINT UNSIGNED", "DECIMAL(20)"};
        for (int i = 0; i < h2Types.length; i += 2) {
            H2_TYPES.put(h2Types[i], h2Types[i + 1]);
        }
    }

    private final HttpServer server;
    private final Connection h2;
    // super table "db.stb" -> its fields in order: {name, type, length, note}
    private final Map<String, List<Object[]>> stables = new HashMap<>();

    public TdengineRestStub(int port) throws IOException, SQLException {
        h2 = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        // a statement lands whole or not at all
        h2.setAutoCommit(false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/sql", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        TdengineRestStub stub = new TdengineRestStub(args.length > 0 ? Integer.parseInt(args[0]) : 6041);
        System.out.println("TDengine REST stand-in listening on 127.0.0.1:" + stub.getPort() + ", Ctrl-C stops it");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() throws SQLException {
        server.stop(0);
        h2.close();
    }

    /**
     * Requests run one at a time here, while TDengine serves them in parallel.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String sql = IoUtil.readUtf8(exchange.getRequestBody()).trim();
        String path = exchange.getRequestURI().getPath();
        String db = path.startsWith("/rest/sql/") ? path.substring("/rest/sql/".length()).toLowerCase() : "";
        String body;
        try {
            h2.setSchema(db.isEmpty() ? "public" : db);
            body = execute(sql, db);
            h2.commit();
        } catch (Exception e) {
            // Every failure is answered with the one code 9728, while TDengine gives each kind of
            // error its own code.
            body = "{\"code\":9728,\"desc\":" + json(String.valueOf(e.getMessage())) + "}";
            try {
                h2.rollback();
            } catch (SQLException ignored) {
                // the connection is gone: nothing is left to undo
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String execute(String sql, String db) throws SQLException {
        Matcher m;
        if ((m = CREATE_DATABASE.matcher(sql)).matches()) {
            // Options after the database name are matched and dropped, while TDengine applies
            // them.
            return affected(update("create schema " + (m.group(1) == null ? "" : "if not exists ") + "`" + name(m.group(2)) + "`"));
        }
        if ((m = CREATE_STABLE.matcher(sql)).matches()) {
            return createStable(qualify(m.group(2), db), m.group(1) != null, m.group(3), m.group(4));
        }
        if ((m = DESC.matcher(sql)).matches()) {
            List<List<Object>> data = new ArrayList<>();
            // Only super tables created here can be described, while TDengine also describes
            // sub-tables and plain tables.
            for (Object[] field : stable(qualify(m.group(1), db))) {
                data.add(Arrays.asList(field));
            }
            return rows(Arrays.asList(meta("field", "VARCHAR", 64), meta("type", "VARCHAR", 32), meta("length", "INT", 4), meta("note", "VARCHAR", 16)), data);
        }
        // Only the insert … using … tags form is understood, while TDengine also takes inserts
        // into existing tables without using.
        if (sql.regionMatches(true, 0, "insert", 0, 6)) {
            return affected(insert(tokens(sql), db));
        }
        try (Statement stmt = h2.createStatement()) {
            if (!stmt.execute(sql)) {
                return affected(stmt.getUpdateCount());
            }
            try (ResultSet rs = stmt.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                List<List<Object>> meta = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String type = tdType(md.getColumnType(i));
                    meta.add(meta(md.getColumnLabel(i), type, SIZES.getOrDefault(type, md.getPrecision(i))));
                }
                List<List<Object>> data = new ArrayList<>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.add(md.getColumnType(i) == Types.TIMESTAMP ? rs.getTimestamp(i) : rs.getObject(i));
                    }
                    data.add(row);
                }
                return rows(meta, data);
            }
        }
    }

    private String createStable(String stb, boolean ifNotExists, String columns, String tags) throws SQLException {
        if (stables.containsKey(stb)) {
            if (ifNotExists) {
                return affected(0);
            }
            throw new SQLException("STable already exists: " + stb);
        }
        List<Object[]> fields = new ArrayList<>();
        int columnCount = columns.split(",").length;
        StringBuilder ddl = new StringBuilder("create table " + backtick(stb) + " (`tbname` VARCHAR(192)");
        for (String def : (columns + "," + tags).split(",")) {
            Matcher m = FIELD.matcher(def);
            if (!m.matches()) {
                throw new SQLException("syntax error near " + def);
            }
            String type = m.group(2).toUpperCase().replaceAll("\\s+", " ");
            boolean text = type.equals("VARCHAR") || type.equals("BINARY") || type.equals("NCHAR");
            if (!text && !SIZES.containsKey(type) || text && m.group(3) == null) {
                throw new SQLException("invalid data type " + def.trim());
            }
            int length = text ? Integer.parseInt(m.group(3)) : SIZES.get(type);
            String field = m.group(1).toLowerCase();
            fields.add(new Object[]{field, type, length, fields.size() < columnCount ? "" : "TAG"});
            // BINARY / VARCHAR hold up to length bytes, NCHAR up to length characters
            ddl.append(", `").append(field).append("` ").append(text ? "VARCHAR(" + length + ")" : H2_TYPES.getOrDefault(type, type))
                    .append(text && !type.equals("NCHAR") ? " CHECK (OCTET_LENGTH(`" + field + "`) <= " + length + ")" : "");
        }
        update(ddl.append(")").toString());
        stables.put(stb, fields);
        return affected(0);
    }

    // insert into tb using stb (tag names) tags (tag values) (column names) values (row)(row)… [tb using …]
    private int insert(Deque<String> t, String db) throws SQLException {
        expect(t, "insert");
        expect(t, "into");
        int stored = 0;
        while (!t.isEmpty()) {
            String table = qualify(t.poll(), db);
            expect(t, "using");
            String stb = qualify(t.poll(), db);
            List<Object[]> fields = stable(stb);
            List<String> tagNames = list(t);
            expect(t, "tags");
            List<String> tagValues = list(t);
            List<String> columnNames = list(t);
            expect(t, "values");
            List<String> names = new ArrayList<>(Collections.singletonList("tbname"));
            names.addAll(columnNames);
            names.addAll(tagNames);
            StringBuilder sql = new StringBuilder("insert into " + backtick(stb) + " (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i > 0 ? "," : "").append(backtick(name(names.get(i))));
            }
            sql.append(") values (").append(String.join(",", Collections.nCopies(names.size(), "?"))).append(")");
            try (PreparedStatement ps = h2.prepareStatement(sql.toString())) {
                while ("(".equals(t.peek())) {
                    List<String> values = new ArrayList<>(Collections.singletonList("'" + table.substring(table.indexOf('.') + 1) + "'"));
                    values.addAll(list(t));
                    values.addAll(tagValues);
                    if (values.size() != names.size()) {
                        throw new SQLException("Illegal number of columns");
                    }
                    for (int i = 0; i < names.size(); i++) {
                        Object value = literal(values.get(i));
                        if (value instanceof BigDecimal && "TIMESTAMP".equals(typeOf(fields, name(names.get(i))))) {
                            value = new Timestamp(((BigDecimal) value).longValue());
                        }
                        ps.setObject(i + 1, value);
                    }
                    stored += ps.executeUpdate();
                }
            }
        }
        return stored;
    }

    private List<Object[]> stable(String stb) throws SQLException {
        List<Object[]> fields = stables.get(stb);
        if (fields == null) {
            throw new SQLException("STable not exist: " + stb);
        }
        return fields;
    }

    private static String typeOf(List<Object[]> fields, String name) {
        for (Object[] field : fields) {
            if (field[0].equals(name)) {
                return (String) field[1];
            }
        }
        return null;
    }

    private static Deque<String> tokens(String sql) throws SQLException {
        Deque<String> tokens = new ArrayDeque<>();
        Matcher m = TOKEN.matcher(sql);
        int end = 0;
        while (m.find()) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!sql.substring(end).trim().isEmpty()) {
            throw new SQLException("syntax error near " + sql.substring(end));
        }
        return tokens;
    }

    // the tokens between ( and ), without the commas
    private static List<String> list(Deque<String> t) throws SQLException {
        expect(t, "(");
        List<String> items = new ArrayList<>();
        for (String s = t.poll(); !")".equals(s); s = t.poll()) {
            if (s == null) {
                throw new SQLException("syntax error: missing )");
            }
            if (!",".equals(s)) {
                items.add(s);
            }
        }
        return items;
    }

    private static void expect(Deque<String> t, String word) throws SQLException {
        String s = t.poll();
        if (!word.equalsIgnoreCase(s)) {
            throw new SQLException("syntax error: expected " + word + " but found " + s);
        }
    }

    private static Object literal(String token) throws SQLException {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        try {
            return new BigDecimal(token);
        } catch (NumberFormatException e) {
            throw new SQLException("syntax error near " + token);
        }
    }

    private static String name(String name) {
        return name.replace("`", "").toLowerCase();
    }

    // "db.name" from `db`.`name`, or from name and the database of the request
    private static String qualify(String name, String db) {
        String n = name(name);
        return n.contains(".") || db.isEmpty() ? n : db + "." + n;
    }

    private static String backtick(String name) {
        return "`" + name.replace(".", "`.`") + "`";
    }

    private int update(String sql) throws SQLException {
        try (Statement stmt = h2.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }

    private static String tdType(int sqlType) {
        switch (sqlType) {
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BOOLEAN:
                return "BOOL";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "FLOAT";
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DOUBLE";
            default:
                return "VARCHAR";
        }
    }

    private static List<Object> meta(String name, String type, int length) {
        return Arrays.asList(name, type, length);
    }

    private static String affected(int n) {
        return rows(Collections.singletonList(meta("affected_rows", "INT", 4)), Collections.singletonList(Collections.singletonList(n)));
    }

    private static String rows(List<List<Object>> meta, List<List<Object>> data) {
        return "{\"code\":0,\"column_meta\":" + json(meta) + ",\"data\":" + json(data) + ",\"rows\":" + data.size() + "}";
    }

    private static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append("]").toString();
        }
        if (value instanceof Timestamp) {
            value = ((Timestamp) value).toLocalDateTime().atZone(ZoneId.systemDefault()).format(RFC3339);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append("\"").toString();
    }
}
