/*
 * A mutable input bundle for running a check item service flow. It carries the db link and service
 * flow ids, the check item and project form ids, the task id, and a map of flow variables. It has
 * only getters and setters: the long ids default to 0 and the other fields to null until they are
 * set.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.Map;

/**
 * 检查项服务流的入参
 */
public class CheckItemServiceFlowParam {
    /**
     * dblinkId
     */
    private long dbLinkId;

    /**
     * 服务流id
     */
    private long serviceFlowId;

    /**
     * 检查项表单id
     */
    private String checkitemFormId;

    /**
     * 任务id
     */
    private String taskId;

    /**
     * 项目表单id
     */
    private String projectFormId;

    /**
     * 服务流中的变量参数
     */
    private Map<String, Object> varParams;

    public long getDbLinkId() {
        return dbLinkId;
    }

    /**
     * Plain assignment with no check, so 0 stays indistinguishable from never set.
     */
    public void setDbLinkId(long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public long getServiceFlowId() {
        return serviceFlowId;
    }

    public void setServiceFlowId(long serviceFlowId) {
        this.serviceFlowId = serviceFlowId;
    }

    public String getCheckitemFormId() {
        return checkitemFormId;
    }

    public void setCheckitemFormId(String checkitemFormId) {
        this.checkitemFormId = checkitemFormId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getProjectFormId() {
        return projectFormId;
    }

    public void setProjectFormId(String projectFormId) {
        this.projectFormId = projectFormId;
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it are visible through
     * getVarParams.
     */
    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }
}
