/*
 * Carries the data of one report push as plain mutable fields. The constructor sets the push
 * record id, push record entry id, EAS report id and report type, and every other value is filled
 * through setters. The class does no validation or conversion. Fields not yet set remain 0 for
 * longs and ints, and null for strings, dates and the list.
 */
package kd.imsc.dmw.engine.eas.core.config;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReportPushConfig {

    /**
     * Field initializers such as the "= 0" below run before this body, so the constructor
     * arguments are kept even though the fields are declared after it.
     */
    public ReportPushConfig(long pushRecordId, long pushRecordEntryId, long easReportId, String easReportType) {
        this.pushRecordId = pushRecordId;
        this.pushRecordEntryId = pushRecordEntryId;
        this.easReportId = easReportId;
        this.easReportType = easReportType;
    }

    private long pushRecordId = 0;

    private long pushRecordEntryId = 0;

    private long easReportId = 0;

    private String easReportType;

    /**
     * Declares both model and fyear as long in one statement; each has its own getter and setter
     * below.
     */
    private long model,fyear;

    private long period;

    private long scene;

    private long currency;

    private long entity;

    private String reportstatus;

    private long creator;

    /**
     * Date fields keep the exact Date instance they are given, so a later change to that instance
     * also shows through the getter.
     */
    private Date createtime;

    private long modifier;

    private Date modifytime;

    /**
     * Counters are plain ints that only change through their setters; nothing in this class
     * increments them.
     */
    private int sendbacktimes;

    private String billstatus;

    private int committimes;

    private long nofin;

    /**
     * Held as a raw String; its content and format are not checked here.
     */
    private String data;

    private String reporttype;

    private long version;

    private Date sendbacktime;

    private Date committime;

    private Date firstcommittime;

    private long sendbacker;

    private long completer;

    private long commitor;

    private Date completetime;

    private String description;

    /**
     * Each element maps long keys to strings. The field keeps the exact list reference passed to
     * the setter.
     */
    private List<Map<Long,String>> spreadjsonList;

    public long getPushRecordId() {
        return pushRecordId;
    }

    /**
     * The ids given to the constructor can still be overwritten through these setters, so they are
     * not fixed for the object's lifetime.
     */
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

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getFyear() {
        return fyear;
    }

    public void setFyear(long fyear) {
        this.fyear = fyear;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getScene() {
        return scene;
    }

    public void setScene(long scene) {
        this.scene = scene;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public long getEntity() {
        return entity;
    }

    public void setEntity(long entity) {
        this.entity = entity;
    }

    public String getReportstatus() {
        return reportstatus;
    }

    public void setReportstatus(String reportstatus) {
        this.reportstatus = reportstatus;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public int getSendbacktimes() {
        return sendbacktimes;
    }

    public void setSendbacktimes(int sendbacktimes) {
        this.sendbacktimes = sendbacktimes;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public int getCommittimes() {
        return committimes;
    }

    public void setCommittimes(int committimes) {
        this.committimes = committimes;
    }

    public long getNofin() {
        return nofin;
    }

    public void setNofin(long nofin) {
        this.nofin = nofin;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getReporttype() {
        return reporttype;
    }

    public void setReporttype(String reporttype) {
        this.reporttype = reporttype;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getSendbacktime() {
        return sendbacktime;
    }

    public void setSendbacktime(Date sendbacktime) {
        this.sendbacktime = sendbacktime;
    }

    public Date getCommittime() {
        return committime;
    }

    public void setCommittime(Date committime) {
        this.committime = committime;
    }

    public Date getFirstcommittime() {
        return firstcommittime;
    }

    public void setFirstcommittime(Date firstcommittime) {
        this.firstcommittime = firstcommittime;
    }

    public long getSendbacker() {
        return sendbacker;
    }

    public void setSendbacker(long sendbacker) {
        this.sendbacker = sendbacker;
    }

    public long getCompleter() {
        return completer;
    }

    public void setCompleter(long completer) {
        this.completer = completer;
    }

    public long getCommitor() {
        return commitor;
    }

    public void setCommitor(long commitor) {
        this.commitor = commitor;
    }

    public Date getCompletetime() {
        return completetime;
    }

    public void setCompletetime(Date completetime) {
        this.completetime = completetime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored reference itself, or null until the setter has been called.
     */
    public List<Map<Long, String>> getSpreadjsonList() {
        return spreadjsonList;
    }

    /**
     * Stores the caller's list without copying, so later changes to that list are visible through
     * getSpreadjsonList.
     */
    public void setSpreadjsonList(List<Map<Long, String>> spreadjsonList) {
        this.spreadjsonList = spreadjsonList;
    }
}
