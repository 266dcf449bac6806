/*
 * Collects the outcome of importing one file: row counts, success and error flags, and an
 * accumulating message, then renders a localized report. Callers set the total and failed counts
 * and append messages. setError(String) turns the result into an errored failure. getReport picks
 * one of four templates from those flags and counts, so everything must be set before it is
 * called.
 */
package kd.imsc.dmw.engine.multiimport.model;

import kd.bos.dataentity.resource.ResManager;

public class SubDataInstallResult {

    private int total;
    private int failed;
    /**
     * Starts true, so a result that never gets setSuccess(false) or setError(String) reports full
     * success.
     */
    private boolean success = true;
    private boolean isError = false;
    private StringBuilder msg = new StringBuilder();
    private String fileName;
    private Object logId;

    public SubDataInstallResult(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Checks success first, so a result still marked successful reports total minus failed as
     * successes whatever failed holds. An error comes next and prints only the message. Otherwise
     * equal counts mean full failure (total 10, failed 10), and anything else is partial (total
     * 10, failed 3 reports 7 succeeded and 3 failed).
     */
    public String getReport() {
        String report;
        if (isSuccess()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入成功, 总数：%2$d, 成功：%3$d",
                    "SubDataInstallResult_0", "imsc-dmw-platform", new Object[] {}), fileName, total, total - failed);
        } else if (isError()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入异常, 错误信息：%n%2$s",
                    "SubDataInstallResult_1", "imsc-dmw-platform", new Object[] {}), fileName, msg.toString());
        } else if (total == failed) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入失败, 总数：%2$d, 失败：%3$d, 错误信息：%n%4$s",
                    "SubDataInstallResult_2", "imsc-dmw-platform", new Object[] {}), fileName, total, failed, msg.toString());
        } else {
            report = String.format(ResManager.loadKDString("【%1$s】：导入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d, 错误信息：%n%5$s",
                    "SubDataInstallResult_3", "imsc-dmw-platform", new Object[] {}), fileName, total, total - failed, failed, msg.toString());
        }
        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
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

    /**
     * Sets both the failure and the error flag so getReport uses the exception template. The text
     * is appended, not replaced, so repeated calls concatenate their messages.
     */
    public SubDataInstallResult setError(String msg) {
        setSuccess(false);
        setError(true);
        this.msg.append(msg);
        return this;
    }

    public SubDataInstallResult append(String msg) {
        this.msg.append(msg);
        return this;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public Object getLogId() {
        return logId;
    }
}
