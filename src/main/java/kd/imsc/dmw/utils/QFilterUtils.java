/*
 * Builds the common QFilters used in queries: enabled, status C, any data, and id equal to or in a
 * list.
 */
package kd.imsc.dmw.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件。每次返回新的 QFilter，调用方可以继续 and/or。
 */
public class QFilterUtils {

    private QFilterUtils() {
    }

    /** 已启用：enable = 1 */
    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /** 已审核：status = C */
    public static QFilter getAuditedQfilter() {
        return new QFilter("status", "=", "C");
    }

    /** 不限制数据：id is not null */
    public static QFilter getAllDataQFilter() {
        // For places that need a filter object but no restriction: every stored row has an id.
        return QFilter.isNotNull("id");
    }

    public static QFilter getIdEqFilter(Object id) {
        return new QFilter("id", "=", id);
    }

    public static QFilter getIdInFilter(List<?> ids) {
        // The list goes into the filter as given; the helper does not copy it or check it.
        return new QFilter("id", "in", ids);
    }
}
