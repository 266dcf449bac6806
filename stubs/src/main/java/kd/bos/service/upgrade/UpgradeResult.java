// Stand-in for the host platform's UpgradeResult: success flag and log of an upgrade hook.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;

    private String log;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
