// Stand-in for the host platform's FilterGrid: a filter editor over an entity's fields, holding the
// condition set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;
    private FilterCondition condition;

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** Stand-in for the platform's FilterGridState: the condition the user set. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
