// Stand-in for the host platform's TaskClientProxy: the client's list of tasks sent to the background.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import standin.Tasks;

public class TaskClientProxy {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && VIEWS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        VIEWS.put(taskInfo.getId(), view);
    }

    /** The view that sent the task to the background. */
    public static IFormView getView(String taskId) {
        return VIEWS.get(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
    }

    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        Tasks.stop(taskId);
    }
}
