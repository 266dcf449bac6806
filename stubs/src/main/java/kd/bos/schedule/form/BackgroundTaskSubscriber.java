// Stand-in for the host platform's BackgroundTaskSubscriber: when a background task ends, its click class
// runs (the user's click on the finished task), on the runner's thread at its next wait.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.form.event.ClickEventArgs;
import standin.Tasks;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        Tasks.awaitTask(taskId);
        String clickClass = jobFormInfo.getClickClassName();
        IFormView view = TaskClientProxy.getView(taskId);
        if (clickClass == null || clickClass.isEmpty() || view == null) {
            return;
        }
        Tasks.post(() -> {
            IFormView main = view;
            while (main.getParentView() != null) {
                main = main.getParentView();
            }
            IFormView parent = main.getViewNoPlugin(jobFormInfo.getParentPageId());
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(clickClass).getDeclaredConstructor().newInstance();
                click.init(jobFormInfo, taskId, main, parent);
                click.click(new ClickEventArgs(click));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
