// Stand-in for the host platform's AbstractTask: a background task run by the schedule stand-in (standin.Tasks).
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Tasks;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Whether the task was asked to stop (stopTask, or a suspend from its progress form). */
    public boolean isStop() {
        return Tasks.isStop(taskId);
    }

    public void feedbackProgress(int progress) {
        Tasks.get(taskId).setProgress(progress);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        Tasks.get(taskId).setData(JSON.toJSONString(data));
    }
}
