/*
 * The copying constructor takes a snapshot of a SubDataInstallResult, so later changes to that
 * result are not reflected here. The empty constructor and the setters let a stored copy be
 * rebuilt from JSON.
 */
package kd.imsc.dmw.engine.multiimport.result;

import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;

/**
 * 单个导入对象的导入结果，SubDataInstallResult的JSON形式（作业反馈数据中按实体编码存放）
 */
public class ImportSimpleResult {

    private String fileName;

    private int total;

    private int failed;

    private boolean success;

    /**
     * Kept apart from success; both flags are copied unchanged and neither is derived from the
     * other.
     */
    private boolean error;

    private String msg;

    /**
     * Typed as Object, so it holds whatever type the source supplies.
     */
    private Object logId;

    public ImportSimpleResult() {
    }

    /**
     * result must not be null. Its report text becomes msg, and the log id is kept as the same
     * object reference.
     */
    public ImportSimpleResult(SubDataInstallResult result) {
        this.fileName = result.getFileName();
        this.total = result.getTotal();
        this.failed = result.getFailed();
        this.success = result.isSuccess();
        this.error = result.isError();
        this.msg = result.getReport();
        this.logId = result.getLogId();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }
}
