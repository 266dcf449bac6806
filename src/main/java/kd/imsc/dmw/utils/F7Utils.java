/*
 * Adds a QFilter to the list that an F7 selection is about to open, alongside the filters it
 * already has.
 */
package kd.imsc.dmw.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择工具
 */
public class F7Utils {

    private F7Utils() {
    }

    /**
     * 给将打开的 F7 列表追加过滤条件（与已有条件同时生效）
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter qFilter) {
        // The cast holds only when the F7 opens a list form; any other show parameter type throws
        // ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }
}
