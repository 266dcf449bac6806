// The stand-in's SQL databases: the app database (all DBRoutes; H2 in PostgreSQL mode) and the source
// system's database (H2 in SQL Server mode).
package standin;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public final class Sql {
    /**
     * H2's PostgreSQL mode imitates only part of PostgreSQL's SQL, so statements that a real
     * PostgreSQL server accepts may fail or behave differently here.
     */
    public static final String APP_URL = "jdbc:h2:mem:standin_app;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;"
            + "DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
    /** The source system's SQL (EAS) is SQL Server's dialect (top n, len). */
    public static final String SOURCE_URL = "jdbc:h2:mem:standin_source;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private Sql() {
    }

    /** A new connection to the app database (close it after use). */
    public static Connection app() {
        Host.start();
        return open(APP_URL);
    }

    /** A new connection to the source system's database (close it after use). */
    public static Connection source() {
        Host.start();
        return open(SOURCE_URL);
    }

    static Connection open(String url) {
        try {
            return DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script (statements ending with ;) on the connection and closes it. */
    public static void script(Connection conn, Reader script) {
        try (Connection c = conn) {
            org.h2.tools.RunScript.execute(c, script);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds ? parameters: plain values or SqlParameters (their value). */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) v;
                if (p.getValue() == null) {
                    ps.setNull(i + 1, p.getDbType());
                } else {
                    ps.setObject(i + 1, jdbc(p.getValue()));
                }
            } else {
                ps.setObject(i + 1, jdbc(v));
            }
        }
    }

    private static Object jdbc(Object v) {
        v = Values.plain(v);
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** Runs an update or any statement; returns the update count. */
    public static int update(Connection conn, String sql, Object[] params) {
        try (Connection c = conn; PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(Connection conn, String sql, List<Object[]> paramsList) {
        try (Connection c = conn; PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The rows of a select as column label (lower case) -> value maps, in order. */
    public static List<java.util.Map<String, Object>> rows(Connection conn, String sql, Object[] params) {
        try (Connection c = conn; PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            List<java.util.Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(java.util.Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The first column of a select. */
    public static List<Object> column(Connection conn, String sql) {
        List<Object> values = new ArrayList<>();
        for (java.util.Map<String, Object> row : rows(conn, sql, null)) {
            values.add(row.values().iterator().next());
        }
        return values;
    }

    /** Drops every table, view and sequence of the database the connection reaches. */
    static void wipe(Connection conn) {
        try (Connection c = conn; Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
