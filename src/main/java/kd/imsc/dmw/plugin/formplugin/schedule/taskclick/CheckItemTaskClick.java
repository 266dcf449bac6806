/*
 * Handles a scheduled-task click by opening a guide form, dmw_migrateuserguide unless the job
 * parameters name another. click looks for an already open dmw app page under the key "dmw" plus
 * the main page id. If it finds one, it activates that page and opens the guide in its sub-tab;
 * otherwise the guide opens modally, with getShowFormView supplying the parent view (the parent
 * view, else the main view). Job parameters, the serialized job form info and the task id reach
 * the form as custom parameters.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.imsc.dmw.utils.StringUtil;

public class CheckItemTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_migrateuserguide");
        IFormView mainPageView = this.getMainView();
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        IFormView showFormView = getShowFormView();
        ShowType showType = ShowType.Modal;
        // Once found, the app page also becomes the view whose page id builds the guide's page id
        // and parent page id below.
        if (appPageView != null) {
            showType = ShowType.MainNewTabPage;
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        }

        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
            showParameter.getCustomParams().putAll(params);
            showParameter.getCustomParams().put("imsc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
            Object projectid = params.get("projectid");
            // The page id joins project id, parent page id and a fixed suffix; e.g. project 10
            // under parent page P1 gives "10P1dmw_migrateproject", so the same project under the
            // same parent always yields the same id.
            showParameter.setPageId(projectid + showFormView.getPageId() + "dmw_migrateproject");
            showParameter.setParentPageId(showFormView.getPageId());
            // A non-empty guideFormId job parameter replaces the default form id; an empty one
            // keeps it.
            if (params.containsKey("guideFormId")) {
                String formId = String.valueOf(params.get("guideFormId"));
                if (StringUtil.isNotEmpty(formId)) {
                    showParameter.setFormId(formId);
                }
            }
        }

        // The task id is added even when there is no job form info.
        showParameter.getCustomParams().put("taskid", getTaskId());
        this.getMainView().showForm(showParameter);


    }

    public IFormView getShowFormView() {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        return view;
    }
}
