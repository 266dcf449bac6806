/*
 * Immutable bundle for a repair run: the repair entry ids, the data link id, and the status,
 * detail text and log produced by the preceding check. Values are stored as given with no null
 * checks. The id list is the caller's own reference, so later changes to it remain visible here.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * 修复请求参数
 */
public class RepairRequestParam {

    /**
     * 修复项（检查项修复分录）id
     */
    private final List<Long> migrateCheckRepair;

    /**
     * 数据连接id
     */
    private final Long migrateDataLink;

    /**
     * 检查结果
     */
    private final String checkStatus;

    /**
     * 检查详情
     */
    private final String checkDetail;

    /**
     * 检查日志
     */
    private final CheckItemLog checkItemLog;

    public RepairRequestParam(List<Long> migrateCheckRepair, Long migrateDataLink, String checkStatus,
        String checkDetail, CheckItemLog checkItemLog) {
        this.migrateCheckRepair = migrateCheckRepair;
        this.migrateDataLink = migrateDataLink;
        this.checkStatus = checkStatus;
        this.checkDetail = checkDetail;
        this.checkItemLog = checkItemLog;
    }

    public List<Long> getMigrateCheckRepair() {
        return migrateCheckRepair;
    }

    public Long getMigrateDataLink() {
        return migrateDataLink;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public String getCheckDetail() {
        return checkDetail;
    }

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }
}
