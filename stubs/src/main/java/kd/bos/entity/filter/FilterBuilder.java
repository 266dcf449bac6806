// Stand-in for the host platform's FilterBuilder: turns a saved filter into a QFilter (rows joined by and)
// (provisional, engine).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (Object v : row.get("value") instanceof List ? (List<?>) row.get("value") : new ArrayList<>()) {
                values.add(v instanceof Map ? ((Map<?, ?>) v).get("value") : v);
            }
            String op = String.valueOf(row.get("compareType"));
            Object value = "in".equals(op) || "not in".equals(op) ? values : values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(String.valueOf(row.get("fieldName")), op, value);
            filter = filter == null ? f : filter.and(f);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
