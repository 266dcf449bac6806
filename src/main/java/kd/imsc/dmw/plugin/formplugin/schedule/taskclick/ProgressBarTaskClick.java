/*
 * Reopens the repair progress page dmw_exec_progress as a modal with the job parameters and the
 * task id. It attaches ProgressBarEditPlugin to the page and a close callback into
 * MigrateUserGuideFormPlugin.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 修复任务转后台后，点击重新打开修复进度页面，页面按taskId重新关联任务
 */
public class ProgressBarTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_exec_progress");
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.ProgressBarEditPlugin");

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            showParameter.getCustomParams().putAll(jobFormInfo.getJobInfo().getParams());
        }
        // Put after the job parameters, so the scheduler's task id wins over any taskId they
        // carry.
        showParameter.getCustomParams().put("taskId", getTaskId());

        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        // The callback action id is the page's form id, which the callback plugin can match on.
        showParameter.setCloseCallBack(new CloseCallBack("kd.imsc.dmw.plugin.formplugin.tpl.MigrateUserGuideFormPlugin", "dmw_exec_progress"));
        view.showForm(showParameter);
    }
}
