// Stand-in for the host platform's ScheduleServiceHelper: dispatch, query and stop background tasks (standin.Tasks;
// a query also finds the tasks the input holds).
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import standin.Tasks;

public class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return Tasks.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return Tasks.query(taskId);
    }

    public static void stopTask(String taskId) {
        Tasks.stop(taskId);
    }
}
