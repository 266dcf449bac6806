/*
 * Records the result of pushing one entry of a push record. The constructor sets the record and
 * entry ids, the success flag and the message. The report id, the report type and the resulting
 * target ids are filled later through setters. pushResultMsg and bcmReportIds start as "", but the
 * constructor overwrites the message with whatever is passed, null included.
 */
package kd.imsc.dmw.engine.eas.core.log;

public class ReportPushLog {
    //pushRecordId
    private long pushRecordId;
    //值为pushRecord的id_seq
    private long pushRecordEntryId;
    //EAS上报表单id
    private long easReportId;
    //报表类型
    private String easReportType;
    //是否上报成功
    private boolean isSuccess;
    //上报日志信息
    private String pushResultMsg = "";
    //上报单据形成的目标单据id
    private String bcmReportIds = "";

    /**
     * Leaves easReportId at 0 and easReportType null until their setters run.
     */
    public ReportPushLog(long pushRecordId, long pushRecordEntryId, boolean isSuccess, String pushResultMsg) {
        this.pushRecordId = pushRecordId;
        this.pushRecordEntryId = pushRecordEntryId;
        this.isSuccess = isSuccess;
        this.pushResultMsg = pushResultMsg;
    }

    public long getPushRecordId() {
        return pushRecordId;
    }

    public void setPushRecordId(long pushRecordId) {
        this.pushRecordId = pushRecordId;
    }

    public long getPushRecordEntryId() {
        return pushRecordEntryId;
    }

    public void setPushRecordEntryId(long pushRecordEntryId) {
        this.pushRecordEntryId = pushRecordEntryId;
    }

    public long getEasReportId() {
        return easReportId;
    }

    public void setEasReportId(long easReportId) {
        this.easReportId = easReportId;
    }

    public String getEasReportType() {
        return easReportType;
    }

    public void setEasReportType(String easReportType) {
        this.easReportType = easReportType;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Named setSuccess so it pairs with isSuccess under the usual boolean property naming.
     */
    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getPushResultMsg() {
        return pushResultMsg;
    }

    public void setPushResultMsg(String pushResultMsg) {
        this.pushResultMsg = pushResultMsg;
    }

    public String getBcmReportIds() {
        return bcmReportIds;
    }

    /**
     * Stored as one string; this class neither joins nor splits multiple ids.
     */
    public void setBcmReportIds(String bcmReportIds) {
        this.bcmReportIds = bcmReportIds;
    }
}
