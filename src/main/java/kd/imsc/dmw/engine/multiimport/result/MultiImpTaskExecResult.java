/*
 * Result of one job batch: the task id is fixed at construction, and the list of per-entry results
 * stays null until setDetailResults is called, so readers must check it.
 */
package kd.imsc.dmw.engine.multiimport.result;

import java.util.List;

/**
 * 作业批次执行结果
 */
public class MultiImpTaskExecResult {

    private final long taskId;

    private List<MultiImpTaskDetailExecResult> detailResults;

    public MultiImpTaskExecResult(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    public List<MultiImpTaskDetailExecResult> getDetailResults() {
        return detailResults;
    }

    public void setDetailResults(List<MultiImpTaskDetailExecResult> detailResults) {
        this.detailResults = detailResults;
    }
}
