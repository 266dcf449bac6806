/*
 * Confirms a report push, runs it as a scheduled job and shows the job's progress until it ends or
 * is moved to the background. The user picks a consolidation model through an F7 list, and the
 * pushreportconfirm operation is validated in beforeDoOperation; the job is dispatched either
 * there (retry) or in afterDoOperation (first push). The job id kept in the model field pushtaskid
 * is the shared state: onProgress, afterBindData and beforeClosed query the task by it and
 * updatePushResultInfo redraws the page from the task's custom data. Moving to the background
 * needs the JobFormInfo that dispatchPushTask caches in the page cache, and the
 * pushToBackgroundConfirm cache flag lets beforeClosed allow the close that toBackground triggers.
 */
package kd.imsc.dmw.plugin.formplugin.reportpush;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.PushReportTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.PushReportTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 报表推送动态表单插件（带进度条）
 */
public class ReportConfirmFormPlugin extends ImbdDymicTplEditPlugin implements ProgresssListener {
    /**
     * Action id of the model F7 list; click passes it when opening the list and closedCallBack
     * matches it to route the selection to bcmModelNameCallBack.
     */
    private static final String BCMMODELNAMECALLBACK = "bcmModelNameCallBack";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys reach click(); only bcmmodelname, btnbackgroud and btnclose have a
        // branch there.
        addClickListeners("btnbackgroud", "btnok", "bcmmodelname", "btnclose");// 按钮及体系字段点击监听

        ProgressBar bar = this.getView().getControl("progressbar");// 获取进度条控件
        // While the bar runs, the platform calls onProgress, which polls the scheduled task.
        bar.addProgressListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the model from the opener's custom parameters; dispatchPushTask puts the same keys
        // into the job parameters.
        getModel().setValue("bcmmodelid", CommonUtils.getCustomParamValue(getView(), "bcmmodelid"));
        getModel().setValue("bcmmodelnumber", CommonUtils.getCustomParamValue(getView(), "bcmmodelnumber"));
        getModel().setValue("bcmmodelname", CommonUtils.getCustomParamValue(getView(), "bcmmodelname"));
        getModel().setValue("pushtaskid", CommonUtils.getCustomParamValue(getView(), "pushtaskid"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认隐藏的控件
        getView().setVisible(false, "pushinfoflex", "errorinfoflex", "btnbackgroud", "btnclose",
                "progressbar", "failerrormsg");

        String reportType = CommonUtils.getStringCustomParamValue(getView(), "reporttype");

        // Report type "2" shows the merge panel and "1" the other panel; any other value,
        // including none, hides both.
        getView().setVisible("2".equals(reportType), "mergeflex");
        getView().setVisible("1".equals(reportType), "fiflex");

        // 推送任务Id
        String pushTaskId = (String) this.getModel().getValue("pushtaskid");
        // The model selector is editable only when no task exists yet, no model id was passed in,
        // and a report type is present.
        boolean enable = StringUtil.isEmpty(pushTaskId) &&
                StringUtil.isEmpty(CommonUtils.getCustomParamValue(getView(), "bcmmodelid"));

        this.getView().setEnable(enable
                && StringUtil.isNotEmpty(reportType), "bcmmodelname");

        // The btnclose parameter is the flag dispatchPushTask puts into the job parameters as
        // true, so a form opened with it shows the bar and, given a task id, draws the task's
        // state at once instead of waiting for the first progress tick.
        boolean showCloseBtn = CommonUtils.getBooleanCustomParamValue(getView(), "btnclose");
        if (showCloseBtn) {
            getView().setVisible(true, "progressbar");
            if (StringUtils.isNotEmpty(pushTaskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(pushTaskId);

                // 更新推送结果信息
                updatePushResultInfo(taskInfo);

                // 启动进度条
                ProgressBar progressBar = getView().getControl("progressbar");
                progressBar.start();
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "bcmmodelname":
                // Opens the bcm_model list page whose closing comes back to closedCallBack under
                // BCMMODELNAMECALLBACK.
                ListShowParameter parameter = FormUtil.getF7PageListShowParameter(this, "bcm_model", "bos_listf7", BCMMODELNAMECALLBACK,
                        new ArrayList<>(0), false);
                String reportType = CommonUtils.getStringCustomParamValue(getView(), "reporttype");
                // The model filter is the opposite code of the report type: reporttype "2" lists
                // models with reporttype "1", while "1", empty or any other value lists models
                // with "2".
                String type = "2".equals(reportType) ? "1" : "2";
                QFilter qFilter = new QFilter("reporttype", "=", type);
                parameter.getListFilterParameter().setFilter(qFilter);
                parameter.setCustomParam("noNeedDefaultQFilter", true);

                this.getView().showForm(parameter);
                break;
            case "btnbackgroud":
                String pushTaskId = (String) this.getModel().getValue("pushtaskid");
                // No task id means nothing has been dispatched from this page, so there is nothing
                // to move to the background.
                if (StringUtil.isEmpty(pushTaskId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转后台。", "ReportConfirmFormPlugin_0", "imsc-dmw-platform", new Object[0]));
                    return;
                }

                TaskInfo checkTask = ScheduleServiceHelper.queryTask(pushTaskId);
                // A finished task needs no background monitoring, so the confirm dialog is not
                // shown.
                if (checkTask.isTaskEnd()) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "ReportConfirmFormPlugin_1", "imsc-dmw-platform", new Object[0]));
                    return;
                }
                toBackgroundConfirm();
                break;
            case "btnclose":
                // Hands the string "dmw_reportconfirm" back to the parent's closed callback before
                // closing.
                this.getView().returnDataToParent("dmw_reportconfirm");
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String closeActionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the model selection callback is handled here; other action ids fall through to the
        // superclass.
        if (BCMMODELNAMECALLBACK.equals(closeActionId)) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) returnData;
            bcmModelNameCallBack(selectRowColl);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Matches the callback id given in toBackgroundConfirm; the current task id is read at
        // answer time from the model.
        if ("pushToBackgroundConfirm".equals(callBackId)) {
            String checkTaskId = (String) this.getModel().getValue("pushtaskid");
            toBackground(messageBoxClosedEvent, checkTaskId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // toBackground sets this flag to "1" just before closing; without the check the close
        // would be cancelled again because the task is still running.
        if (!"1".equals(getView().getPageCache().get("pushToBackgroundConfirm"))) {
            String pushTaskId = (String) this.getModel().getValue("pushtaskid");
            if (StringUtils.isNotEmpty(pushTaskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(pushTaskId);
                // A running task blocks the close and asks whether to move it to the background
                // instead; ended tasks or pages without a task close normally.
                if (!taskInfo.isTaskEnd()) {
                    e.setCancel(true);
                    toBackgroundConfirm();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();
        // All validation and dispatching below applies only to the push confirm operation.
        if ("pushreportconfirm".equals(opKey)) {
            Object bcmModelName = this.getModel().getValue("bcmmodelname");

            // Without a chosen model the operation is cancelled and nothing is dispatched.
            if (StringUtil.isEmpty(bcmModelName)) {
                this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "ReportConfirmFormPlugin_2", "imsc-dmw-platform", new Object[0]));
                event.setCancel(true);
            } else {
                @SuppressWarnings("unchecked")
                List<Long> retryPushEntryIdList = (List<Long>) CommonUtils.getCustomParamValue(getView(), "retryPushRecordEntryIdList");
                // No retry entry list means a first push: the report ids (as JSON) and the report
                // type are handed to the operation as option variables, and afterDoOperation
                // dispatches the job from the operation's result.
                if (CommonUtils.isNull(retryPushEntryIdList)) {
                    @SuppressWarnings("unchecked")
                    List<Long> reportIdList = (List<Long>) CommonUtils.getCustomParamValue(getView(),
                            "param_reportpks");

                    op.getOption().setVariableValue("reportIds", SerializationUtils.toJsonString(reportIdList));
                    op.getOption().setVariableValue("reporttype", CommonUtils.getStringCustomParamValue(getView(), "reporttype"));
                } else {
                    // 重新推送，直接进入第二步
                    // 从页面参数取“上一次的推送记录”
                    long pushRecordId = CommonUtils.getLongCustomParamValue(getView(), "retryPushRecordId");

                    // A retry reuses the earlier push record and its entry ids, so the job is
                    // dispatched directly without running the operation.
                    String taskId = dispatchPushTask(pushRecordId, retryPushEntryIdList);

                    this.getView().getModel().setValue("pushtaskid", taskId);
                    // Cancelling here stops the operation, so afterDoOperation does not dispatch a
                    // second job for the same retry.
                    event.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate) event.getSource();
        String opKey = op.getOperateKey();
        if ("pushreportconfirm".equals(opKey)) {
            if (event.getOperationResult().isSuccess()) {
                // 取出操作返回的pushRecordId
                long pushRecordId = Long.parseLong(op.getOption().getVariableValue("pushRecordId"));
                List<Long> pushRecordEntryIdList = SerializationUtils.fromJsonString(
                        op.getOption().getVariableValue("pushRecordEntryIdList"), List.class);

                String taskId = dispatchPushTask(pushRecordId, pushRecordEntryIdList);

                this.getView().getModel().setValue("pushtaskid", taskId);
            } else {
                // On failure the success ids are cleared and the platform's own message is
                // replaced by this page's error detail notification.
                event.getOperationResult().getSuccessPkIds().clear();
                // 操作返回结果 false 不需要弹出平台提示框
                event.getOperationResult().setShowMessage(false);
                this.getView().showTipNotification(CommonUtils.getErrDetail(event.getOperationResult()));
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // 任务Id
        String pushTaskId = (String) this.getModel().getValue("pushtaskid");

        // Before any task is dispatched the tick does nothing and the bar's progress is left
        // unchanged.
        if (StringUtils.isEmpty(pushTaskId)) {
            return;
        }

        // 根据任务Id查询任务信息
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(pushTaskId);
        // 更新推送结果信息
        updatePushResultInfo(taskInfo);

        // An ended task is forced to 100 so the bar completes even if the task's own progress
        // value is lower.
        if (taskInfo.isTaskEnd()) {
            e.setProgress(100);
        } else {
            e.setProgress(taskInfo.getProgress());
        }
    }

    /**
     * Reads the task's custom data, where failmsg holds an error text under key "failmsg" and
     * successmsg holds counts under successcount, allcount and failcount, then switches panels,
     * buttons, labels and bar colour to match.
     */
    private void updatePushResultInfo(TaskInfo taskInfo) {
        Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
        Map<String, String> errorInfoMap = (Map<String, String>) taskCustomData.get("failmsg");
        Map<String, Integer> successInfoMap = (Map<String, Integer>) taskCustomData.get("successmsg");

        // On end the bar is stopped and the action buttons give way to the close button; a failmsg
        // map takes precedence over the success counts.
        if (taskInfo.isTaskEnd()) {// 结束了，终止进度条，错误信息展示出来
            ProgressBar bar = (ProgressBar) this.getView().getControl("progressbar");// 获取进度条控件
            bar.stop();// 停掉进度条

            this.getView().setVisible(true, "failerrormsg", "btnclose");
            this.getView().setVisible(false, "btnbackgroud", "btncancel", "btnok");

            // 推送失败处理
            if (!CommonUtils.isNull(errorInfoMap)) {
                this.getView().setVisible(true, "errorinfoflex");
                this.getView().setVisible(false, "pushinfoflex");

                String failMsg = errorInfoMap.get("failmsg");
                ((Label) this.getView().getControl("errorinfo")).setText(failMsg);

                setProgressStyle(false);
            }

            // 推送成功
            else if (!CollectionUtils.isEmpty(successInfoMap)) {
                this.getView().setVisible(true, "pushinfoflex");
                this.getView().setVisible(false, "errorinfoflex", "pushpercentflex");

                int successCount = successInfoMap.get("successcount");
                int allCount = successInfoMap.get("allcount");
                int failCount = successInfoMap.get("failcount");

                // Success needs every item to succeed and at least one item: allcount 5 with
                // successcount 5 gives "push complete" and green; 5 with 4 shows the failure
                // panel, "push failed" and red; 0 with 0 also counts as failed.
                boolean isSuccess = allCount > 0 && allCount == successCount;

                this.getView().setVisible(!isSuccess, "failflex");
                ((Label) this.getView().getControl("pushmsg")).setText(isSuccess ?
                        ResManager.loadKDString("推送完成", "ReportConfirmFormPlugin_3",
                                "imsc-dmw-platform", new Object[0]) :
                        ResManager.loadKDString("推送失败",
                                "ReportConfirmFormPlugin_4", "imsc-dmw-platform", new Object[0]));

                ((Label) this.getView().getControl("insuccesscount")).setText(String.valueOf(successCount));
                ((Label) this.getView().getControl("allcount")).setText(String.valueOf(allCount));
                ((Label) this.getView().getControl("sucesscount")).setText(String.valueOf(successCount));
                ((Label) this.getView().getControl("failcount")).setText(String.valueOf(failCount));

                setProgressStyle(isSuccess);
            }
        } else { // 未结束，进度条转动
            // While running, only the background button and the progress panels stay visible;
            // counts are refreshed only once the task has published successmsg.
            this.getView().setVisible(false, "btnclose", "btncancel", "btnok", "errorinfoflex");
            this.getView().setVisible(true, "btnbackgroud", "pushinfoflex", "pushpercentflex");

            if (!CommonUtils.isNull(successInfoMap)) {
                int successCount = successInfoMap.get("successcount");
                int allCount = successInfoMap.get("allcount");
                int failCount = successInfoMap.get("failcount");

                this.getView().setVisible(false, "failerrormsg");

                ((Label) this.getView().getControl("insuccesscount")).setText(String.valueOf(successCount));
                ((Label) this.getView().getControl("allcount")).setText(String.valueOf(allCount));
                ((Label) this.getView().getControl("sucesscount")).setText(String.valueOf(successCount));
                ((Label) this.getView().getControl("failcount")).setText(String.valueOf(failCount));

                // Mid-run colour is green only while every item counted so far has succeeded, e.g.
                // allcount 3 with successcount 2 turns it red.
                setProgressStyle(allCount > 0 && allCount == successCount);
            }
        }
    }

    /**
     * 调度报表推送任务
     */
    private String dispatchPushTask(long pushRecordId, List<Long> pushRecordEntryIdList) {
        // 调度推送任务
        Map<String, Object> param = new HashMap<String, Object>(4);
        // The job parameters carry the push record, its entries, the chosen model fields and the
        // report type, plus btnclose true, which afterBindData reads as its show-progress flag.
        param.put("pushRecordId", pushRecordId);
        param.put("pushRecordEntryIdList", pushRecordEntryIdList);

        Object bcmModelId = this.getModel().getValue("bcmmodelid");
        Object bcmModelNumber = this.getModel().getValue("bcmmodelnumber");
        Object bcmModelName = this.getModel().getValue("bcmmodelname");

        param.put("bcmmodelid", bcmModelId);
        param.put("bcmmodelnumber", bcmModelNumber);
        param.put("bcmmodelname", bcmModelName);
        param.put("reporttype", CommonUtils.getStringCustomParamValue(getView(), "reporttype"));
        param.put("btnclose", true);

        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                ResManager.loadKDString("报表推送任务", "ReportConfirmFormPlugin_5", "imsc-dmw-platform", new Object[0]),
                PushReportTask.class.getName(),
                PushReportTaskClick.class.getName(),
                getView(), param);
        // Registers the job under the dmw application.
        jobFormInfo.getJobInfo().setAppId("dmw");

        // 调度任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The task id is known only after dispatch, so it is added to the job parameters
        // afterwards and is part of the JSON cached next.
        jobFormInfo.getJobInfo().getParams().put("pushtaskid", taskId);// 记录任务标识
        // Page cache holds strings only, so the job form info is stored as JSON; getJobFormInfo
        // parses it back when the user moves the task to the background.
        getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));

        // 显示进度条、隐藏按钮
        getView().setVisible(true, "progressbar", "btnbackgroud", "pushinfoflex");
        // Once a job runs, confirm, cancel and close are hidden and only the background button
        // remains as an action.
        getView().setVisible(false, "btnclose", "btncancel", "btnok");

        // 启动进度条
        ProgressBar progressBar = getView().getControl("progressbar");
        progressBar.start();

        return taskId;
    }

    /**
     * Shared by the background button and beforeClosed; the user's answer arrives in
     * confirmCallBack under pushToBackgroundConfirm.
     */
    private void toBackgroundConfirm() {
        this.getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。",
                        "ReportConfirmFormPlugin_6", "imsc-dmw-platform", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pushToBackgroundConfirm", this));

    }

    /**
     * 动态改进度条颜色
     *
     * @param success 为true，进度条为绿色
     */
    private void setProgressStyle(boolean success) {
        // Red by default; the bar turns green only when the caller reports success.
        String colorStr = "#FB2323";
        if (success) {
            colorStr = "#1BA854";
        }
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put("fc", colorStr);
        // Changes the bar colour at runtime through its fc metadata property without reloading the
        // form.
        this.getView().updateControlMetadata("progressbar", map);
    }

    /**
     * 体系F7选择回调
     */
    private void bcmModelNameCallBack(ListSelectedRowCollection selectRowColl) {
        // Only the first selected row is used; an empty selection, such as a cancelled list,
        // leaves the model fields untouched.
        if (!CollectionUtils.isEmpty(selectRowColl)) {
            ListSelectedRow listSelectedRow = selectRowColl.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

            // The list returns only the primary key, so the model's display number and name are
            // queried separately to fill the three model fields.
            DynamicObject modelDynObj = QueryServiceHelper.queryOne("bcm_model",
                    String.join(",", "shownumber", "name"),
                    new QFilter("id", "=", primaryKeyValue).toArray());

            getModel().setValue("bcmmodelid", primaryKeyValue);
            getModel().setValue("bcmmodelnumber", modelDynObj.getString("shownumber"));
            getModel().setValue("bcmmodelname", modelDynObj.getString("name"));
        }

    }

    /**
     * 转后台
     */
    private void toBackground(MessageBoxClosedEvent messageBoxClosedEvent, String taskId) {
        // Only a Yes answer acts; any other result leaves the form open and the task running in
        // it.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            // Registers the task with the background progress client only once; the job form info
            // comes from the page cache written by dispatchPushTask, and without it registration
            // is skipped.
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                JobFormInfo jobFormInfo = getJobFormInfo();
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(),
                            jobFormInfo, taskId);
                    // A one-off thread, named after this class, runs the subscriber that follows
                    // the task after this page is gone.
                    ThreadPools.executeOnce(getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            // Detaches the task from this page's id so the progress is no longer bound to the page
            // being closed.
            TaskClientProxy.setProgressPageId(taskId, "");

            // The flag is "1" only during close(), which lets beforeClosed skip its running-task
            // check; it is reset to "0" afterwards so a later close is checked again.
            getView().getPageCache().put("pushToBackgroundConfirm", "1");
            getView().close();
            getView().getPageCache().put("pushToBackgroundConfirm", "0");
        }
    }

    private JobFormInfo getJobFormInfo() {
        // Blank cache means no job was dispatched from this page, and the caller then skips
        // background registration.
        String str = getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return JSONObject.parseObject(str, JobFormInfo.class);
    }

}
