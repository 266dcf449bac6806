/*
 * A request to push selected entries of one push record. It carries the record id and the list of
 * entry ids, which are id_seq values.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

public class ReportPushRequestParam {
    private long pushRecordId;
    //值为pushRecord的id_seq
    private List<Long> pushRecordEntryIdList;

    /**
     * Both values are stored as given; the list is not copied or checked for null.
     */
    public ReportPushRequestParam(long pushRecordId, List<Long> pushRecordEntryIdList) {
        this.pushRecordId = pushRecordId;
        this.pushRecordEntryIdList = pushRecordEntryIdList;
    }

    public long getPushRecordId() {
        return pushRecordId;
    }

    public void setPushRecordId(long pushRecordId) {
        this.pushRecordId = pushRecordId;
    }

    public List<Long> getPushRecordEntryIdList() {
        return pushRecordEntryIdList;
    }

    public void setPushRecordEntryIdList(List<Long> pushRecordEntryIdList) {
        this.pushRecordEntryIdList = pushRecordEntryIdList;
    }
}
