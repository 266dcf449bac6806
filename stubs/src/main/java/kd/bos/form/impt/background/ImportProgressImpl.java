// Stand-in for the host platform's ImportProgressImpl: an import's progress kept on its task (a failure
// gives the task its reason).
package kd.bos.form.impt.background;

import standin.Tasks;

public class ImportProgressImpl implements ImportProgress {
    private final String taskId;

    public ImportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void fail(String msg) {
        if (taskId != null) {
            Tasks.get(taskId).setFailure(true);
            Tasks.get(taskId).setFailureReason(msg);
        }
    }
}
