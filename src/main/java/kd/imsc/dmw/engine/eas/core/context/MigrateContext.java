/*
 * Holds the settings and shared objects for one data migration run: the DB link, batch, begin date
 * and period, organization range, project, task and form ids. Almost every member is a plain
 * getter or setter. getRepairLog creates its RepairLog on first use from the repair-log form id,
 * so that id must be set before the first call unless setRepairLog supplies a log. isTerminate
 * asks TaskHelper whether the task behind the progress controller has been stopped, so
 * setProgressController must run before any termination check.
 */
package kd.imsc.dmw.engine.eas.core.context;

import java.util.Date;

import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

/**
 * 数据迁移上下文
 */
public class MigrateContext {

    /**
     * db链接id
     */
    private Long dbLinkId;

    /**
     * 数据迁移批次
     */
    private String batch;

    /**
     * 迁移进度
     */
    private MigrateProgress progressController;

    /**
     * 开始日期
     */
    private Date beginDate;

    /**
     * 开始期间年份
     */
    private int beginPeriodYear;

    /**
     * 开始期间月份
     */
    private int beginPeriodMonth;

    /**
     * EAS组织范围
     */
    private String easOrgRange;


    /**
     * 项目Id
     */
    private long projectId;

    /**
     * 修复记录
     */
    private RepairLog repairLog;

    /**
     * 任务Id
     */
    private String taskId;

    /**
     * 迁移项目form
     */
    private String projectFormId;

    /**
     * 校验项form
     */
    private String checkitemFormId;

    /**
     * 修复记录form
     */
    private String repairlogFormId;

    /**
     * 公司编码
     */
    private String companyNumber;

    /**
     * 组织范围
     */
    private String companyNumberArray;

    /**
     * 开始会计期间
     */
    private String fromPeriodNumber;

    /**
     * 开始日期
     */
    private String fromDateNumber;

    /**
     * Stored apart from companyNumberArray; no link between the two range values is kept here.
     */
    public String getEasOrgRange() {
        return easOrgRange;
    }

    public void setEasOrgRange(String easOrgRange) {
        this.easOrgRange = easOrgRange;
    }

    /**
     * Creates the log lazily, once. Later changes to repairlogFormId do not affect a log that
     * already exists. Setting the log to null through setRepairLog makes the next call build a
     * fresh one from the current form id.
     */
    public RepairLog getRepairLog() {

        if (repairLog == null) {
            repairLog = new RepairLog(getRepairlogFormId());
        }
        return repairLog;
    }

    public void setRepairLog(RepairLog repairLog) {
        this.repairLog = repairLog;
    }

    /**
     * A primitive long, so it reads 0 until set rather than null.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * Takes the task id from the progress controller, not from this context's taskId field. With
     * no progress controller set, the call fails with a NullPointerException, so the controller is
     * a precondition.
     */
    public boolean isTerminate() {

        return TaskHelper.isStop(progressController.getTaskId());
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * A boxed Long, so it stays null until a link is set.
     */
    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public MigrateProgress getProgressController() {
        return progressController;
    }

    public void setProgressController(MigrateProgress progressController) {
        this.progressController = progressController;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * Like the month, an int that defaults to 0 when unset; the year and month are kept apart from
     * beginDate and fromPeriodNumber.
     */
    public int getBeginPeriodYear() {
        return beginPeriodYear;
    }

    public void setBeginPeriodYear(int beginPeriodYear) {
        this.beginPeriodYear = beginPeriodYear;
    }

    public int getBeginPeriodMonth() {
        return beginPeriodMonth;
    }

    public void setBeginPeriodMonth(int beginPeriodMonth) {
        this.beginPeriodMonth = beginPeriodMonth;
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

    public String getCheckitemFormId() {
        return checkitemFormId;
    }

    public void setCheckitemFormId(String checkitemFormId) {
        this.checkitemFormId = checkitemFormId;
    }

    public String getRepairlogFormId() {
        return repairlogFormId;
    }

    public void setRepairlogFormId(String repairlogFormId) {
        this.repairlogFormId = repairlogFormId;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public String getFromPeriodNumber() {
        return fromPeriodNumber;
    }

    public void setFromPeriodNumber(String fromPeriodNumber) {
        this.fromPeriodNumber = fromPeriodNumber;
    }

    /**
     * A String, separate from the Date held in beginDate; nothing here keeps the two in step.
     */
    public String getFromDateNumber() {
        return fromDateNumber;
    }

    public void setFromDateNumber(String fromDateNumber) {
        this.fromDateNumber = fromDateNumber;
    }

    /**
     * Stored and returned as one String; no splitting or parsing happens in this class.
     */
    public String getCompanyNumberArray() {
        return companyNumberArray;
    }

    public void setCompanyNumberArray(String companyNumberArray) {
        this.companyNumberArray = companyNumberArray;
    }
}
