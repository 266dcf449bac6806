/*
 * Handles a scheduled-task click by opening two forms in order: first the check item page in a new
 * main tab of the dmw app, then the dmw_check_test_dlg dialog as a modal. For the page, an open
 * dmw app view (keyed "dmw" plus the main page id) is activated and targeted; if none is open,
 * showApp opens the app first. Both forms take their form id, keys and parameters from the job
 * form info. The dialog is shown only when that info exists, while the page is shown either way.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class CheckItemValidateTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        // 打开检查项页面
        openCheckItemPage();

        // 打开检测校验对话框
        openCheckTestDlgPage();
    }

    /**
     * 打开检测校验对话框
     */
    private void openCheckTestDlgPage() {
        FormShowParameter checkItemDtg = new FormShowParameter();
        checkItemDtg.setFormId("dmw_check_test_dlg");
        checkItemDtg.getOpenStyle().setShowType(ShowType.Modal);

        JobFormInfo jobFormInfo = getJobFormInfo();
        // Form parameters are put first and scheduling parameters second, so on a shared key the
        // scheduling value wins.
        if (jobFormInfo != null) {
            // 自定义参数
            Map<String, Object> infoParam = getJobFormInfo().getParams();
            checkItemDtg.getCustomParams().putAll(infoParam);
            // 任务调度参数
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
            checkItemDtg.getCustomParams().putAll(params);

            // 任务id
            checkItemDtg.getCustomParams().put("taskid", getTaskId());
            this.getMainView().showForm(checkItemDtg);
        }
    }

    /**
     * 打开检查检测页面
     */
    private void openCheckItemPage() {
        BaseShowParameter showParameter = new BaseShowParameter();
        IFormView mainPageView = this.getMainView();
        IFormView appPageView = mainPageView.getViewNoPlugin("dmw" + mainPageView.getPageId());
        IFormView showFormView = getShowFormView();
        if (appPageView != null) {
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            appPageView.activate();
            showFormView = appPageView;
        } else {
            // No app page is open yet, so the app is opened before the page is shown, and
            // showFormView stays the parent or main view.
            showApp("dmw", mainPageView);
        }

        ShowType showType = ShowType.MainNewTabPage;
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> infoParam = getJobFormInfo().getParams();
            showParameter.setFormId((String) infoParam.get("checkitemFormId"));

            // 页签id, {检查项id}{页面id}
            Object checkId = infoParam.get("dmw_migratecheckitem_eas");
            // The page id is the check item id plus the parent page id; e.g. item 7 under page P1
            // gives "7P1".
            showParameter.setPageId(checkId + showFormView.getPageId());

            // If a view with the job form's parent page id is still open, that id replaces the one
            // built above.
            IFormView viewNoPlugin = mainPageView.getViewNoPlugin(jobFormInfo.getParentPageId());
            if (viewNoPlugin != null) {
                showParameter.setPageId(jobFormInfo.getParentPageId());
            }
            // The check item id is also passed as the primary key of the record to show.
            showParameter.setPkId(checkId);
        }
        this.getMainView().showForm(showParameter);
    }

    private IFormView getShowFormView() {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        return view;
    }

    /**
     * Builds launch parameters from cached app metadata: the calling view, the app's localized
     * name and its home number. It then opens the app by its number.
     */
    private void showApp(String appId, IFormView view) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        Map<String, Object> map = new HashMap<>();
        map.put("view", view);
        map.put("appname", app.getName().getLocaleValue());
        map.put("appmainnumber", app.getHomeNum());
        OpenPageUtils.openApp(app.getNumber(), null, map, view);
    }

}
