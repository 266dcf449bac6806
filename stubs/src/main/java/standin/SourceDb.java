// The stand-in's source system: an in-process H2 database (SQL Server mode, lower-case names) that
// stands for the source ERP's database; the integration services run their SQL here.
package standin;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

public final class SourceDb {
    private static final String URL = "jdbc:h2:mem:dmw_source;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    private SourceDb() {
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Runs a SQL script (the run's --source input). */
    public static void runScript(String script) {
        try (Connection c = connect()) {
            RunScript.execute(c, new StringReader(script));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Rows of a query, at most limit of them (none if limit <= 0), column labels lower-case. */
    public static List<Map<String, Object>> query(String sql, long limit) {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            if (limit > 0) {
                st.setMaxRows((int) limit);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
