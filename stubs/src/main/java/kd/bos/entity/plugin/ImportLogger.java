// Stand-in for the host platform's ImportLogger: one entity's result in an import log's data.info
// (rows handled, rows failed, the file of failed rows, the failure text).
package kd.bos.entity.plugin;

public class ImportLogger {
    private int total;
    private int failed;
    private String errFile;
    private String msg;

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

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** The failure text of the import (empty when nothing failed). */
    @Override
    public String toString() {
        return msg == null ? "" : msg;
    }
}
