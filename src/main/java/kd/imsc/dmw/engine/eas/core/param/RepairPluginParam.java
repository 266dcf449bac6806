/*
 * Input for a repair plugin service flow. It holds the db link and project ids, the list of repair
 * action ids, the project form id, and the CheckItemLog whose error id maps and fix data name the
 * records to repair. The ids are boxed Long, so an unset id is null and throws when unboxed to
 * long.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * 修复插件服务流的入参
 */
public class RepairPluginParam {

    /**
     * dblinkId
     */
    private Long dbLinkId;
    /**
     * 项目id
     */
    private Long projectId;
    /**
     * 修复动作id
     */
    private List<Long> repairId;

    /**
     * 操作检查项获取错误数据
     */
    private CheckItemLog checkItemLog;

    /**
     * 项目表单id
     */
    private String projectFormId;

    public CheckItemLog getCheckItemLog() {
        return checkItemLog;
    }

    /**
     * Only the reference is stored, so the plugin reads the same log object the check produced.
     */
    public void setCheckItemLog(CheckItemLog checkItemLog) {
        this.checkItemLog = checkItemLog;
    }

    public List<Long> getRepairId() {
        return repairId;
    }

    /**
     * The list is kept by reference, and null or empty is accepted without checks.
     */
    public void setRepairId(List<Long> repairId) {
        this.repairId = repairId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public String getProjectFormId() {
        return projectFormId;
    }

    public void setProjectFormId(String projectFormId) {
        this.projectFormId = projectFormId;
    }
}
