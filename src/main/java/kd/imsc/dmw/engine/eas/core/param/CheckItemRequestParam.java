/*
 * Immutable request for a check run: the check item ids and the data link id. The list is stored
 * as given, so later changes by the caller remain visible.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

/**
 * 检查项检查请求参数
 */
public class CheckItemRequestParam {

    /**
     * 检查项id
     */
    private final List<Long> migrateCheckItem;

    /**
     * 数据连接id
     */
    private final Long migrateDataLink;

    public CheckItemRequestParam(List<Long> migrateCheckItem, Long migrateDataLink) {
        this.migrateCheckItem = migrateCheckItem;
        this.migrateDataLink = migrateDataLink;
    }

    public List<Long> getMigrateCheckItem() {
        return migrateCheckItem;
    }

    public Long getMigrateDataLink() {
        return migrateDataLink;
    }
}
