/*
 * Reopens the data-collect import progress page as a modal, so that page follows the running job.
 * It passes all of the job's parameters plus the task id and the serialized job info.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 数据收集导入转后台后，点击重新打开导入进度页面（dmw_importingprogress），页面按 import_taskid、import_jobforminfo
 * 跟踪原作业，不再分派新作业
 */
public class DataCollectImportTaskClick extends AbstractTaskClick {

    public static final String FORM_ID = "dmw_importingprogress";

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null && jobFormInfo.getJobInfo().getParams() != null) {
            // Job parameters go in first, so they cannot overwrite the two keys set afterwards.
            showParameter.getCustomParams().putAll(jobFormInfo.getJobInfo().getParams());
        }
        showParameter.setCustomParam("import_taskid", getTaskId());
        showParameter.setCustomParam("import_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        // Shown on the task's parent view, or on the main view when there is none.
        IFormView view = getParentView() == null ? getMainView() : getParentView();
        view.showForm(showParameter);
    }
}
