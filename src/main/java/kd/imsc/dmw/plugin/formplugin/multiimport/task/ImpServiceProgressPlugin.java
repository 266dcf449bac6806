/*
 * Shows the progress of an import job on a polled progress bar. When opened without a taskId, it
 * dispatches the job serialized in im_j_i and, if im_t_id is given, records the scheduler task id
 * against that import task. When opened with a taskId, it only follows the existing job. The task
 * id is kept in the page cache, which onProgress and toBackground read on later requests. When the
 * job ends, the bar stops, the combined messages are shown, the result code goes back to the
 * opener and the page closes; confirming btncancel hands the job to a background monitor instead.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.ImportTotalResult;

/**
 * 导入作业进度页面（dmw_impserviceprogress）：打开时分派作业（im_j_i）并回写作业批次（im_t_id）的执行id，
 * 作业结束时显示各导入对象的结果并关闭；带taskId打开时只关联已有作业；btncancel确认后转后台执行
 */
public class ImpServiceProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Used both as the custom parameter name and as the page cache key. MergeImportTaskClick opens
     * this page with it.
     */
    public static final String TASK_ID = "taskId";

    private static final String PROGRESS_BAR = "progressbarap";

    // 转后台
    private static final String TO_BACKGROUND = "btncancel";

    /**
     * Callback id that ties the confirm box to confirmCallBack.
     */
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TO_BACKGROUND);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        // The page itself receives the bar's onProgress polls.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String taskId = showParameter.getCustomParam(TASK_ID);
        if (StringUtils.isEmpty(taskId)) {
            JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(showParameter.getCustomParam("im_j_i"), JobFormInfo.class);
            // Dispatching returns the scheduler task id, which all later progress and result
            // lookups use.
            taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            Object imTaskId = showParameter.getCustomParam("im_t_id");
            if (imTaskId != null) {
                // The parameter arrives as a boxed number, so it is converted to long whatever its
                // boxed type.
                MultiImpTaskHelper.importServiceIdWriteBack(((Number) imTaskId).longValue(), taskId);
            }
        }
        this.getPageCache().put(TASK_ID, taskId);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        // Polling starts only after the task id is cached, since onProgress reads it from the
        // cache.
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = this.getPageCache().get(TASK_ID);
        TaskInfo taskInfo = ImportServiceManagerHelper.getTaskInfoById(taskId);
        ImportTotalResult result = ImportServiceManagerHelper.getImportResultByTaskId(taskId);
        // Until both the scheduler and the result store know the task, a poll does nothing and the
        // bar keeps its value.
        if (taskInfo == null || result == null) {
            return;
        }
        e.setProgress(result.getTotalProgress());
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.stop();
        List<String> reports = new ArrayList<>();
        // Success needs code 200, a task not marked failed, and every per-object result
        // successful. For example, with code 200 and two results of which one failed, the text
        // lists both messages and is shown as an error.
        boolean success = result.getCode() == 200 && !taskInfo.isFailure();
        if (result.getImportMap() != null) {
            for (ImportSimpleResult simpleResult : result.getImportMap().values()) {
                reports.add(simpleResult.getMsg());
                success &= simpleResult.isSuccess();
            }
        }
        if (StringUtils.isNotEmpty(result.getMsg())) {
            reports.add(result.getMsg());
        }
        if (taskInfo.isFailure()) {
            reports.add(taskInfo.getFailureReason());
        }
        // Messages go one per line; when there are none, a fixed job-ended message is shown.
        String text = reports.isEmpty() ? ResManager.loadKDString("导入作业已结束。", "ImpServiceProgressPlugin_0",
                "imsc-dmw-platform") : String.join("\r\n", reports);
        if (success) {
            this.getView().showSuccessNotification(text);
        } else {
            this.getView().showErrorNotification(text);
        }
        // The code is returned before closing so the opener's close callback can read it.
        this.getView().returnDataToParent(result.getCode());
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (TO_BACKGROUND.equals(((Control) evt.getSource()).getKey())) {
            this.getView().showConfirm(ResManager.loadKDString("您确认要把导入转为后台执行?", "ImpServiceProgressPlugin_1",
                    "imsc-dmw-platform"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (CONFIRMED_TOBACKGROUND.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            toBackground();
        }
    }

    /**
     * 转后台执行：作业结束时由其点击类（MergeImportTaskClick）按taskId重新打开进度页面。
     * A page reopened on a task has no im_j_i, so it only closes.
     */
    private void toBackground() {
        String taskId = this.getPageCache().get(TASK_ID);
        String jobFormInfoStr = this.getView().getFormShowParameter().getCustomParam("im_j_i");
        // The background monitor is registered once: a task the client proxy already knows is not
        // added again.
        if (StringUtils.isNotEmpty(jobFormInfoStr) && !TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
            TaskClientProxy.addTask(this.getView(), jobFormInfo, ScheduleServiceHelper.queryTask(taskId));
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
        }
        this.getView().close();
    }
}
