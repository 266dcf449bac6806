// Stand-in for the host platform's TaskInfo: state of one dispatched task (status, progress, custom data).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private volatile String status = "SCHEDULED";
    private volatile int progress;
    private volatile String data;
    private volatile boolean taskEnd;
    private volatile boolean failure;
    private volatile String failureReason;
    private long dispachTime;

    public TaskInfo(String id) {
        this.id = id;
        this.dispachTime = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The task's custom data as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public long getDispachTime() {
        return dispachTime;
    }
}
