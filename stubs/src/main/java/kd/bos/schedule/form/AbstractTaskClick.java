// Stand-in for the host platform's AbstractTaskClick: what a click on a background task opens.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;

    /** Set by the stand-in before click. */
    public void init(JobFormInfo jobFormInfo, String taskId, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public void click(ClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }
}
