// Stand-in for the host platform's TaskHelper: a task's stop request, read and acknowledged by id.
package kd.bos.schedule.executor;

import standin.Tasks;

public class TaskHelper {
    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        return Tasks.isStop(taskId);
    }

    /** Acknowledges a stop request: the task ends as stopped. */
    public static void stop(String taskId) {
        Tasks.markStopped(taskId);
    }
}
