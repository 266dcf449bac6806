/*
 * Reopens the import progress page as a modal on the background task's id, so the page follows
 * that task without dispatching again. It also passes im_t_id from the job parameters when
 * present.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 导入作业转后台后，点击重新打开作业进度页面，页面按taskId关联作业
 */
public class MergeImportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_impserviceprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = getJobFormInfo();
        // Without job parameters, im_t_id is simply left out.
        if (jobFormInfo != null && jobFormInfo.getJobInfo().getParams() != null) {
            showParameter.getCustomParams().put("im_t_id", jobFormInfo.getJobInfo().getParams().get("im_t_id"));
        }
        showParameter.getCustomParams().put(ImpServiceProgressPlugin.TASK_ID, getTaskId());
        // The task's parent view is preferred; the main view is used when there is none.
        IFormView view = getParentView() == null ? getMainView() : getParentView();
        view.showForm(showParameter);
    }
}
