// Stand-in for the host platform's DB: SQL on the stand-in's one H2 app database (any DBRoute), and ids.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import standin.Mirror;
import standin.RowList;
import standin.Sql;
import standin.Store;

public class DB {
    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }

    /** Runs a statement; true once it has run (a failure throws). */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Mirror.run(sql, () -> Sql.update(Sql.app(), sql, params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Mirror.run(sql, () -> Sql.batch(Sql.app(), sql, paramsList));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Mirror.run(sql, () -> handle(sql, params, handler));
    }

    private static <T> T handle(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = Sql.app(); PreparedStatement ps = c.prepareStatement(sql)) {
            Sql.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase(java.util.Locale.ROOT));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.put(columns.get(i - 1) + "#" + i, rs.getObject(i));
                }
                rows.add(row);
            }
            return RowList.ofMaps(rows, columns);
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection c = Sql.app(); ResultSet rs = c.getMetaData().getTables(null, null, tableName.toLowerCase(java.util.Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
