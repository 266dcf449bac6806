/*
 * Runs a guided screen that collects EAS organizations, a book type, a period range and a check
 * currency. On the createcheckdata operation it validates these fields and dispatches a scheduled
 * BalanceCheckdataTask, storing the returned id in the model field taskid. The exec_progressbar
 * then polls that task through onProgress, turns green or red when the task ends, and opens the
 * check-data list filtered by the task ids gathered in the page cache. The page cache also holds
 * the serialized JobFormInfo, which the background button, the confirm callback and pageRelease
 * read to hand a running task to the platform's background task tray.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.BalanceCheckdataTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.BalanceCheckdataTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class BalanceCheckGuideFormPlugin extends AbstractImbdDymicPlugin implements ProgresssListener, TabSelectListener {

    /**
     * Callback id for the move-to-background confirm dialog, matched in confirmCallBack so other
     * dialogs' results are ignored.
     */
    private static final String PARAM_TOBACKGROUNDCONFIRM = "toBackgroundConfirm";
    /**
     * Key used both in the page cache and in custom parameters for a JSON list of every task id
     * dispatched from this page, passed on to the check-data list.
     */
    private static final String PARAM_TASKIDLIST = "taskIdList";

    private static final String CONTROL_EXEC_PROGRESSBAR = "exec_progressbar";
    private static final String CONTROL_GUIDECONTENT = "guidecontent";

    private static final String CONTROL_BTNOK = "btnok";
    private static final String CONTROL_BTNBACKGROUD = "btnbackgroud";
    private static final String CONTROL_TABPAGEAP1 = "tabpageap1";
    private static final String CONTROL_TOOLBARAP = "toolbarap";

    private static final String OP_CREATECHECKDATA = "createcheckdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {CONTROL_BTNOK, CONTROL_BTNBACKGROUD});
        addItemClickListeners(new String[] {CONTROL_TOOLBARAP});
        // The progress bar listener is what makes onProgress fire; without it the task would never
        // be polled.
        ProgressBar execProgressBar = (ProgressBar)this.getControl(CONTROL_EXEC_PROGRESSBAR);
        execProgressBar.addProgressListener(this);
        // Registering on the tab lets tabSelected reload the check-data list when the first tab is
        // chosen.
        Tab tab = (Tab)this.getControl(CONTROL_GUIDECONTENT);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefill happens only when the caller passes easorg; otherwise the model keeps its
        // defaults and none of the other fields are copied either.
        if(getView().getFormShowParameter().getCustomParams().containsKey("easorg")) {
            // Expected shape is org id to a map with number and name, the same shape
            // dispatchPushTask builds, so a saved selection can be restored exactly.
            Map<String,Map<String,String>> orgMap = (Map<String,Map<String,String>>)CommonUtils.getCustomParamValue(getView(), "easorg");
            MulBasedataDynamicObjectCollection orgColl = (MulBasedataDynamicObjectCollection)getModel().getValue("easorg");
            if(!CommonUtils.isNull(orgMap)) {
                // Clearing first makes the passed organizations replace any default rows instead
                // of being appended to them.
                orgColl.clear();
                for(Map.Entry<String, Map<String, String>> mapEntry : orgMap.entrySet()) {
                    DynamicObject orgDynObj = orgColl.addNew();
                    // The bos_org object is built in memory from the passed number and name, not
                    // loaded, so it shows only those fields; e.g. entry "100" to {number "A01",
                    // name "HQ"} gives a row with id "100".
                    DynamicObject baseDataDynObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    baseDataDynObj.set("number",mapEntry.getValue().get("number"));
                    baseDataDynObj.set("name",mapEntry.getValue().get("name"));
                    baseDataDynObj.set("id",mapEntry.getKey());
                    orgDynObj.set("fbasedataid", baseDataDynObj);
                    orgDynObj.set("fbasedataid_id",mapEntry.getKey());
                }
            }
            // Writing the collection back through setValue makes the model register the change to
            // the multi-select field.
            getModel().setValue("easorg",orgColl);
            getModel().setValue("booktypenumber",CommonUtils.getCustomParamValue(getView(), "booktypenumber"));
            getModel().setValue("startperiodnumber",CommonUtils.getCustomParamValue(getView(), "startperiodnumber"));
            getModel().setValue("endperiodnumber",CommonUtils.getCustomParamValue(getView(), "endperiodnumber"));
            getModel().setValue("checkcurrencynumber",CommonUtils.getCustomParamValue(getView(), "checkcurrencynumber"));
            getModel().setValue("taskid",CommonUtils.getCustomParamValue(getView(), "taskid"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The bar stays hidden and the background button disabled until a task is dispatched or a
        // running task is found below.
        getView().setVisible(Boolean.FALSE, new String[] {CONTROL_EXEC_PROGRESSBAR});
        getView().setEnable(Boolean.FALSE, new String[] {CONTROL_BTNBACKGROUD});

        boolean frombackgroud = CommonUtils.getBooleanCustomParamValue(getView(), "frombackgroud");
        // When reopened with frombackgroud, polling resumes only if the stored task has not ended;
        // an ended task leaves the bar hidden.
        if(frombackgroud) {
            String taskId = (String) getModel().getValue("taskid");
            if (StringUtils.isNotEmpty(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (!taskInfo.isTaskEnd()) {
                    getView().setVisible(Boolean.TRUE, new String[] {CONTROL_EXEC_PROGRESSBAR});
                    ProgressBar progressBar = (ProgressBar)this.getView().getControl(CONTROL_EXEC_PROGRESSBAR);
                    progressBar.start();
                }
            }
        }
        Tab tab = (Tab)this.getView().getControl(CONTROL_GUIDECONTENT);
        tab.activeTab(CONTROL_TABPAGEAP1);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        ProgressBar progressBar = (ProgressBar) e.getSource();
        String progressBarKey = progressBar.getKey();
        // Only the execution bar is handled; other progress bars on the form fall through
        // untouched.
        if (CONTROL_EXEC_PROGRESSBAR.equals(progressBarKey)) {
            String pushTaskId = (String) getModel().getValue("taskid");
            // No task has been dispatched yet, so there is nothing to poll.
            if (StringUtils.isEmpty(pushTaskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(pushTaskId);
            // The task reports its own errors through the errormsg entry in its custom data; an
            // empty value counts as success.
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String errormsg = (String)taskCustomData.get("errormsg");

            if (taskInfo.isTaskEnd()) {
                ProgressBar bar = (ProgressBar)this.getView().getControl(CONTROL_EXEC_PROGRESSBAR);
                bar.stop();
                boolean isSuccess = StringUtil.isEmpty(errormsg);
                String colorStr = "#276FF5";
                if(isSuccess) {
                    colorStr = "#1BA854";
                } else {
                    colorStr = "#FB2323";
                }
                setProgressStyle(colorStr);
                // Success needs both an empty errormsg and an empty scheduler failure reason;
                // otherwise both texts are joined, each trimmed with an empty fallback, into one
                // error notification.
                if (isSuccess && !StringUtil.isNotEmpty(taskInfo.getFailureReason())) {
                    // On success the list is opened here so the user sees the generated data
                    // without switching tabs.
                    showCheckdataListPage();
                    getView().showSuccessNotification(ResManager.loadKDString("核对数据生成完成。", "BalanceCheckGuideFormPlugin_0", "imsc-dmw-platform", new Object[0]));
                } else {
                    getView().showErrorNotification(StringUtil.trim(errormsg, "") + StringUtil.trim(taskInfo.getFailureReason(), ""));
                }
            }

            // Once the task ends, the bar is forced to 100 and OK is re-enabled; while it runs, OK
            // stays disabled so a second dispatch cannot start, and only the background button is
            // usable.
            if (taskInfo.isTaskEnd()) {
                e.setProgress(100);
                getView().setEnable(Boolean.TRUE, new String[] {CONTROL_BTNOK});
                getView().setEnable(Boolean.FALSE, new String[] {CONTROL_BTNBACKGROUD});
            } else {
                getView().setEnable(Boolean.FALSE, new String[] {CONTROL_BTNOK});
                getView().setEnable(Boolean.TRUE, new String[] {CONTROL_BTNBACKGROUD});
                e.setProgress(taskInfo.getProgress());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (PARAM_TOBACKGROUNDCONFIRM.equals(callBackId)) {
            String taskId = (String) getModel().getValue("taskid");
            // The task is moved only when the dialog's result equals Yes; any other result leaves
            // the task on this page.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                toBackground(taskId);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (CONTROL_BTNBACKGROUD.equals(key)) {
            String pushTaskId = (String) getModel().getValue("taskid");
            // An empty taskid means nothing was dispatched, so the user is told and no dialog is
            // shown.
            if(StringUtil.isEmpty(pushTaskId)) {
                getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转后台。", "BalanceCheckGuideFormPlugin_1", "imsc-dmw-platform", new Object[0]));
                return;
            }

            TaskInfo checkTask = ScheduleServiceHelper.queryTask(pushTaskId);
            // A finished task has nothing left to monitor, so moving it to the background is
            // refused.
            if(checkTask.isTaskEnd()) {
                getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "BalanceCheckGuideFormPlugin_2", "imsc-dmw-platform", new Object[0]));
                return;
            }

            toBackgroundConfirm();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        // Validation runs after the operation; if a required field is missing, a tip is shown and
        // no task is dispatched.
        if (OP_CREATECHECKDATA.equals(opKey)) {
            if(!verifyData()) {
                return;
            }

            String taskId = dispatchPushTask();
            this.getView().getModel().setValue("taskid", taskId);
        }
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Each selection of the first tab opens a fresh list page in the panel.
        if (CONTROL_TABPAGEAP1.equals(tabKey)) {
            this.showCheckdataListPage();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        String taskId = "";
        // The task id comes from the cached JobFormInfo params, which dispatchPushTask fills after
        // dispatch; with no dispatch on this page the cache is empty and nothing happens.
        JobFormInfo jobFormInfo = getJobFormInfo();
        if(jobFormInfo != null && jobFormInfo.getJobInfo() != null) {
            taskId = jobFormInfo.getJobInfo().getParams().get("taskid").toString();
        }
        if (StringUtils.isNotEmpty(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // Closing the page while the task still runs hands it to the background tray so its
            // progress stays visible.
            if (!taskInfo.isTaskEnd()) {
                toBackground(taskId);
            }
        }
    }

    /**
     * Reads the form fields into a parameter map, dispatches the task, caches the job info and
     * task-id list, and resets the progress UI for the new run; it returns the new task id.
     */
    private String dispatchPushTask() {
        String checkcurrencynumber = (String)getModel().getValue("checkcurrencynumber");

        Object easorgObj = getModel().getValue("easorg");
        List<String> orgNumberList = new ArrayList<>(16);
        Map<String, Map<String, String>> orgMap = new HashMap<>(16);
        // If easorg is not a collection, both the number list and the org map stay empty and the
        // task receives no organizations.
        if(easorgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection easorgObjColl = (DynamicObjectCollection) easorgObj;
            int size = easorgObjColl.size();
            for (int i = 0; i < size; i++) {
                DynamicObject orgDynObj = easorgObjColl.get(i);
                DynamicObject baseDataDynObj = orgDynObj.getDynamicObject("fbasedataid");
                orgNumberList.add(baseDataDynObj.getString("number"));
                Map<String, String> numberMap = new HashMap<>(2);
                numberMap.put("number",baseDataDynObj.getString("number"));
                numberMap.put("name",baseDataDynObj.getString("name"));
                // orgMap is keyed by id, so duplicate rows collapse: two rows of the same org give
                // two entries in orgNumberList but one in orgMap.
                orgMap.put(baseDataDynObj.getString("id"),numberMap);
            }
        }
        String booktypenumber = (String)getModel().getValue("booktypenumber");
        String startperiodnumber = (String)getModel().getValue("startperiodnumber");
        String endperiodnumber = (String)getModel().getValue("endperiodnumber");
        Map<String, Object> param = new HashMap<>(4);

        param.put("orgNumberList", orgNumberList);
        param.put("easorg", orgMap);
        param.put("booktypenumber", booktypenumber);
        param.put("startperiodnumber", startperiodnumber);
        param.put("endperiodnumber", endperiodnumber);
        param.put("checkcurrencynumber", checkcurrencynumber);

        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("EAS科目余额核对任务", "BalanceCheckGuideFormPlugin_3", "imsc-dmw-platform", new Object[0]), BalanceCheckdataTask.class.getName(), BalanceCheckdataTaskClick.class.getName(), this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The id is added only after dispatch, so it reaches the locally cached JobFormInfo that
        // pageRelease reads, not the job already sent to the scheduler.
        jobFormInfo.getJobInfo().getParams().put("taskid", taskId);
        this.getModel().setValue("taskid", taskId);

        List<String> taskIdList = new ArrayList<>(16);
        // Ids accumulate across runs on this page: the first dispatch caches [t1], a second gives
        // [t1, t2], so the list shows data from every run.
        if(this.getView().getPageCache().get(PARAM_TASKIDLIST) != null) {
            taskIdList = JSON.parseObject(this.getView().getPageCache().get(PARAM_TASKIDLIST), List.class);
        }
        taskIdList.add(taskId);
        jobFormInfo.getJobInfo().getParams().put(PARAM_TASKIDLIST,JSON.toJSONString(taskIdList));

        this.getView().getPageCache().put(PARAM_TASKIDLIST,JSON.toJSONString(taskIdList));
        // Stored under imsc_jobforminfo, the key that getJobFormInfo reads back.
        this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        this.getView().setVisible(Boolean.TRUE, new String[] {CONTROL_EXEC_PROGRESSBAR, CONTROL_BTNBACKGROUD});
        this.getView().setEnable(Boolean.FALSE, new String[] {CONTROL_BTNOK});
        this.getView().setEnable(Boolean.TRUE, new String[] {CONTROL_BTNBACKGROUD});
        ProgressBar progressBar = (ProgressBar)this.getView().getControl(CONTROL_EXEC_PROGRESSBAR);
        progressBar.start();
        // Restarting at 0 in blue clears the green or red result left by a previous run.
        progressBar.setPercent(0);
        setProgressStyle("#276FF5");

        return taskId;
    }

    /**
     * Checks the required fields in order and stops at the first missing one, so at most one tip
     * is shown per attempt.
     */
    private boolean verifyData() {
        Object easorgObj = getModel().getValue("easorg");
        if(easorgObj == null || CommonUtils.isNull((DynamicObjectCollection)easorgObj)) {
            getView().showTipNotification(ResManager.loadKDString("请录入EAS组织。","BalanceCheckGuideFormPlugin_4",  "imsc-dmw-platform", new Object[0]));
            return false;
        }

        if(StringUtil.isEmpty(getModel().getValue("booktypenumber"))) {
            getView().showTipNotification(ResManager.loadKDString("请录入EAS账簿类型编码。","BalanceCheckGuideFormPlugin_5",  "imsc-dmw-platform", new Object[0]));
            return false;
        }

        if(StringUtil.isEmpty(getModel().getValue("startperiodnumber"))) {
            getView().showTipNotification(ResManager.loadKDString("请录入EAS开始期间。","BalanceCheckGuideFormPlugin_6",  "imsc-dmw-platform", new Object[0]));
            return false;
        }

        if(StringUtil.isEmpty(getModel().getValue("endperiodnumber"))) {
            getView().showTipNotification(ResManager.loadKDString("请录入EAS结束期间。","BalanceCheckGuideFormPlugin_7",  "imsc-dmw-platform", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * The confirmation answer comes back through confirmCallBack under the
     * PARAM_TOBACKGROUNDCONFIRM id.
     */
    private void toBackgroundConfirm() {
        getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。", "BalanceCheckGuideFormPlugin_8", "imsc-dmw-platform", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(PARAM_TOBACKGROUNDCONFIRM, this));
    }

    private void toBackground(String taskId) {
        // A blank id means no task to move.
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        // Skips tasks the tray already holds, so pressing the button and later closing the page
        // does not register the task twice.
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            JobFormInfo jobFormInfo = getJobFormInfo();
            // Without a cached JobFormInfo, meaning no dispatch from this page, nothing is
            // registered.
            if (jobFormInfo != null) {

                TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                // The subscriber carries the current request context and runs once on a pool
                // thread named after this class, following the task after this page is gone.
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
            }

        }
    }
    /**
     * Rebuilds the JobFormInfo cached by dispatchPushTask, or returns null when this page has
     * dispatched nothing.
     */
    private JobFormInfo getJobFormInfo() {
        String jobFormInfoJson = this.getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return JSONObject.parseObject(jobFormInfoJson, JobFormInfo.class);
    }

    private void setProgressStyle(String colorStr) {
        Map<String, Object> map = new HashMap<>(1);
        // The colour is sent under the fc key as a metadata update to the bar, so it changes
        // without reloading the form.
        map.put("fc",colorStr);
        getView().updateControlMetadata(CONTROL_EXEC_PROGRESSBAR, map);
    }

    /**
     * Opens the check-data list inside checkdataflexpanel, filtered by the task-id list when one
     * is available.
     */
    private void showCheckdataListPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("dmw_checkdatalist");
        listShowParameter.setFormId("dmw_bos_list");
        JobFormInfo jobFormInfo = getJobFormInfo();
        // Ids from this page's own dispatches take priority; otherwise ids passed in by the caller
        // are used and copied into the cache so a later dispatch appends to them, and with neither
        // the list opens unfiltered.
        if(jobFormInfo != null) {
            listShowParameter.getCustomParams().put(PARAM_TASKIDLIST, jobFormInfo.getJobInfo().getParams().get(PARAM_TASKIDLIST));
        } else if(CommonUtils.getCustomParamValue(getView(), PARAM_TASKIDLIST) != null) {
            listShowParameter.getCustomParams().put(PARAM_TASKIDLIST, CommonUtils.getCustomParamValue(getView(), PARAM_TASKIDLIST));
            getView().getPageCache().put(PARAM_TASKIDLIST,CommonUtils.getCustomParamValue(getView(), PARAM_TASKIDLIST).toString());
        }
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("checkdataflexpanel");
        // A random UUID without dashes plus the current millis gives each open a distinct page id,
        // e.g. 32 hex characters followed by 13 digits.
        String pageId = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis();
        listShowParameter.setPageId(pageId);
        this.getView().showForm(listShowParameter);
    }
}
