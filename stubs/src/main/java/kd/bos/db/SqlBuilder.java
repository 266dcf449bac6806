// Stand-in for the host platform's SqlBuilder: SQL text with its ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object v : values) {
            params.add(v);
        }
        return this;
    }

    /** Appends "column in (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(column).append(" in (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ > 0 ? ",?" : "?");
            params.add(v);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
