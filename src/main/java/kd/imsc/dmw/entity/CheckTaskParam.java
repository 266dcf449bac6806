/*
 * Carries the values a check needs when it runs as a microservice task, filled through setters.
 */
package kd.imsc.dmw.entity;

/**
 * <p>
 * 检查项以微服务方式执行时的任务参数
 * </p>
 */
public class CheckTaskParam {

    /** 批次 */
    private String batch;

    /** 连接信息id */
    private Long dbLinkId;

    /** 项目id */
    private long projectId;

    /** 后台任务id */
    private String taskId;

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * This is a boxed Long, so it is null when no link id was set, unlike projectId, which
     * defaults to 0.
     */
    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
