/*
 * Handles a scheduled-task click by opening the dmw_reportconfirm form as a modal over the main
 * view. When job form info exists, the job's scheduling parameters are copied into the form's
 * custom parameters; without it the form opens with none.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 推送报告确认的调度任务
 */
public class PushReportTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_reportconfirm");
        ShowType showType = ShowType.Modal;
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
            showParameter.getCustomParams().putAll(params);
        }
        this.getMainView().showForm(showParameter);
    }
}
