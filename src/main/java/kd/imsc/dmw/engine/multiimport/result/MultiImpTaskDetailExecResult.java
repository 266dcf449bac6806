/*
 * Records how one target entry of a job batch ended. The entity number and status are fixed at
 * construction. The counts, log id and failure reason are filled afterwards through setters and
 * stay 0 or null until then.
 */
package kd.imsc.dmw.engine.multiimport.result;

import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;

/**
 * 作业批次中一个导入对象（分录）的执行结果
 */
public class MultiImpTaskDetailExecResult {

    private final String entityNumber;

    private final MultiImpTaskEntryStatusEnum status;

    /**
     * count and failCount start at 0, so a result whose counts were never set cannot be told apart
     * from one whose counts are zero.
     */
    private int count;

    private int failCount;

    private Object logId;

    private String failReason;

    public MultiImpTaskDetailExecResult(String entityNumber, MultiImpTaskEntryStatusEnum status) {
        this.entityNumber = entityNumber;
        this.status = status;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public MultiImpTaskEntryStatusEnum getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
