// The stand-in's source system queries: the integration services run the source ERP's SQL (SQL Server
// dialect, e.g. "select top n") on the source database (Sql.source(), seeded by the run's --source input).
package standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public final class SourceDb {
    private SourceDb() {
    }

    /** Rows of a query as lower-case column -> value, at most limit of them (all if limit <= 0). */
    public static List<Map<String, Object>> query(String sql, long limit) {
        Connection c = Sql.source();
        try (Statement st = c.createStatement()) {
            // H2's SQL Server mode covers only part of that dialect, so some source SQL may fail
            // here.
            st.execute("SET MODE MSSQLServer");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        List<Map<String, Object>> rows = Sql.rows(c, sql, null);
        return limit > 0 && rows.size() > limit ? rows.subList(0, (int) limit) : rows;
    }
}
