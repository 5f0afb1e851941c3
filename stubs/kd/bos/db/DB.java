// Stand-in for the host platform's API (kd.bos.db): runs the SQL as written on one in-memory H2
// database, whose tables come from stubs/kd/bos/db/schema.sql; ids come from the store's counter.
// One database with the store: a header table t_<entity> (key fid, columns f<field>, f<field>id for a
// reference) holds the row of each saved record of the entity, and what SQL updates there is set on it.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.h2.api.Trigger;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Values;

public class DB {

    private static final String SCHEMA = "kd/bos/db/schema.sql";

    private static Connection connection;

    /** The header tables (those with a column fid) -> their columns in order. */
    private static final Map<String, List<String>> HEADERS = new HashMap<>();

    private static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1", "sa", "");
                try (Statement st = connection.createStatement()) {
                    build(st);
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The schema file from the source tree (run from the project root) or else the classpath. */
    private static String schema() {
        try {
            Path file = Paths.get("stubs", SCHEMA);
            if (Files.exists(file)) {
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            }
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
                if (in == null) {
                    throw new IllegalStateException("schema not found: stubs/" + SCHEMA);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: drops every row and table and builds the schema again. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            build(st);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The schema's tables, and on each header table a trigger that carries updated rows to the store. */
    private static void build(Statement st) throws SQLException {
        st.execute(schema());
        HEADERS.clear();
        try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
            while (rs.next()) {
                HEADERS.computeIfAbsent(rs.getString(1).toLowerCase(), k -> new ArrayList<>()).add(rs.getString(2).toLowerCase());
            }
        }
        HEADERS.values().removeIf(columns -> !columns.contains("fid"));
        for (String table : HEADERS.keySet()) {
            st.execute("CREATE TRIGGER " + table + "_store AFTER UPDATE ON " + table + " FOR EACH ROW CALL \""
                    + ToStore.class.getName() + "\"");
        }
    }

    /** The entity field of a column: fid -> id, fcostcenterid -> costcenter, fprogress -> progress. */
    private static String field(String column) {
        String name = column.substring(1);
        return name.endsWith("id") && name.length() > 2 ? name.substring(0, name.length() - 2) : name;
    }

    /** For the store: the row of a saved record in its entity's header table, when the schema has one. */
    public static synchronized void saveRow(String entity, DynamicObject obj) {
        Connection conn = connection();
        String table = "t_" + entity.toLowerCase();
        List<String> columns = HEADERS.get(table);
        if (columns == null) {
            return;
        }
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM " + table + " WHERE fid = ?");
             PreparedStatement ins = conn.prepareStatement("INSERT INTO " + table + " (" + String.join(", ", columns)
                     + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
            del.setObject(1, Values.plain(obj.getPkValue()));
            del.executeUpdate();
            for (int i = 0; i < columns.size(); i++) {
                ins.setObject(i + 1, Values.plain(obj.get(field(columns.get(i)))));
            }
            ins.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the columns that an update changed on the stored record of the row (H2 calls it per row). */
    public static class ToStore implements Trigger {
        private String table;

        @Override
        public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
            table = tableName.toLowerCase();
        }

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
            List<String> columns = HEADERS.get(table);
            DynamicObject stored = MemoryStore.get(table.substring(2), newRow[columns.indexOf("fid")]);
            for (int i = 0; stored != null && i < columns.size(); i++) {
                if (!Objects.equals(oldRow[i], newRow[i])) {
                    Object v = newRow[i];
                    if (v instanceof LocalDateTime) {
                        v = new Date(Timestamp.valueOf((LocalDateTime) v).getTime());
                    }
                    stored.set(field(columns.get(i)), v);
                }
            }
        }
    }

    /**
     * The route is ignored here and in update, executeBatch, query and queryDataSet, so every
     * statement runs on the one in-memory H2 database; the platform's DB uses the route to choose
     * the database.
     */
    public static synchronized boolean execute(DBRoute route, String sql) {
        try (Statement st = connection().createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int update(DBRoute route, String sql) {
        try (Statement st = connection().createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each element of params is the row of one run: plain values or SqlParameters. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    if (row[i] instanceof SqlParameter) {
                        SqlParameter p = (SqlParameter) row[i];
                        ps.setObject(i + 1, p.getValue(), p.getDbType());
                    } else {
                        ps.setObject(i + 1, row[i]);
                    }
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }
}
