// Stand-in for the host platform's FilterCondition: a saved filter, rows of field, compare type and values
// (provisional, engine).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    /** Rows {fieldName, compareType (a QFilter operator), value: [{value}]}. */
    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}
