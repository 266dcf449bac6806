/*
 * Shows a progress page for a check-item repair job that runs in the background.
 * afterCreateNewData either attaches to a task id passed in or locks each check item and
 * dispatches a new CheckItemRepairTask. It then caches the task id and the serialized JobFormInfo,
 * which click, onProgress and beforeClosed read back. onProgress polls the task and releases the
 * item locks once it ends. It closes the page only on the second tick that sees the end, leaving a
 * repair status in the page cache. The OK button hands the task to background monitoring, and
 * beforeClosed returns the task id and row to the parent.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemRepairTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.ProgressBarTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @desc   : 当前页面加载为进度条页面，监听进度条事件来跟踪检查项修复任务。
 */
public class ProgressBarEditPlugin extends ImbdDymicTplEditPlugin implements ProgresssListener {
    private static final String PROGRESS_BAR = "progressbar";
    private static final String TO_BACKGROUND_BTN = "btnok";
    /**
     * isFinished and getJobFormInfo use the literal strings rather than these constants, so the
     * constant values must stay equal to those literals.
     */
    private static final String REPAIR_JOB_JSON = "repair_job_json";
    private static final String CACHEKEY_ISFINISHED = "cachekey_isfinished";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TO_BACKGROUND_BTN);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }
    
    /**
     * @desc:  传参启动后台任务并设置进度条初始值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Copies the caller's custom parameters into the map handed to the job, so the task
        // receives the same ids, check results and row as this page.
        Map<String, Object> param = new HashMap<>(8);
        param.put("projectid", formShowParameter.getCustomParam("projectid"));
        param.put("dblinkid", formShowParameter.getCustomParam("dblinkid"));
        param.put("taskId", formShowParameter.getCustomParam("taskId"));
        param.put("repairIds", formShowParameter.getCustomParam("repairIds"));
        param.put("checkresult", formShowParameter.getCustomParam("checkresult"));
        param.put("checkdetail", formShowParameter.getCustomParam("checkdetail"));
        param.put("taskData", formShowParameter.getCustomParam("taskData"));
        param.put("checkItemLog", formShowParameter.getCustomParam("checkItemLog"));
        param.put("row", formShowParameter.getCustomParam("row"));
        param.put("checkitemids", formShowParameter.getCustomParam("checkitemids"));
        param.put("checkitemFormId", formShowParameter.getCustomParam("checkitemFormId"));
        // CheckItemRepairTask does the work and ProgressBarTaskClick is registered as the click
        // handler for the job.
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("检查项修复任务", "CheckTestDlgEditPlugin_14", "imsc-dmw-platform", new Object[0]), CheckItemRepairTask.class.getName(), ProgressBarTaskClick.class.getName(), this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");
        Object taskIdParam = param.get("taskId");
        // The task id can arrive as any type; it is turned into a string, and null stays null so
        // the empty check below can catch it.
        String taskId = taskIdParam == null ? null : String.valueOf(taskIdParam);
        List<Long> checkItemIds=(List<Long>)param.get("checkitemids");
        // A new job is dispatched only when no task id was passed; attaching to an existing task
        // does not lock anything again.
        if (taskId == null || "".equals(taskId)) {
            if(checkItemIds!=null){
                String checkItemFormId=CommonUtils.getStringCustomParamValue(this.getView(),"checkitemFormId");
                for(Long id:checkItemIds){
                    // Each check item is locked under the form id from "checkitemFormId" before
                    // dispatch. onProgress releases each lock with the same id pair once the task
                    // ends.
                    BizLocker.create().doLock(id,checkItemFormId);
                }
            }
            taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            param.put("taskId", taskId);
        }
        // click, onProgress and beforeClosed read the task id back under this key.
        this.getView().getPageCache().put("repair_jobid_cache", taskId);
        // Stored as JSON so click can rebuild the JobFormInfo through getJobFormInfo when the user
        // sends the task to the background.
        this.getView().getPageCache().put(REPAIR_JOB_JSON, JSON.toJSONString(jobFormInfo));
        ProgressBar progressBar = this.getView().getControl(PROGRESS_BAR);
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(taskId);
        // A task that has already ended is shown at 100 with the background button disabled, and
        // its item locks are released at once because no progress ticks will follow.
        if (repairTask.isTaskEnd()) {
            progressBar.setPercent(100);
            this.getView().setEnable(Boolean.FALSE, new String[]{TO_BACKGROUND_BTN});
            String checkItemFormId=CommonUtils.getStringCustomParamValue(this.getView(),"checkitemFormId");
            if(checkItemIds!=null){
                for(Long id:checkItemIds){
                    //释放锁
                    BizLocker.doRelease(id,checkItemFormId);
                }
            }
        } else {
            // Starting the bar makes the platform raise onProgress events; 30 is only a fixed
            // starting value, not measured progress.
            progressBar.start();
            progressBar.setPercent(30);
        }
        
    }
    
    /**
     * @desc:  绑定转到后台按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read before the key check, so every click looks up the cached task id.
        String taskId = this.getView().getPageCache().get("repair_jobid_cache");
        if (key.equals(TO_BACKGROUND_BTN)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The task is registered with TaskClientProxy and a one-off monitor thread is started
            // only when the task is not already known, which keeps repeated clicks from starting
            // more monitors.
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                if (jobFormInfo != null) {
                    // If no JobFormInfo was cached, getJobFormInfo returns null and this
                    // registration is skipped.
                    TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                    ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            
            // Sets the task's progress page id to an empty string before this page closes.
            TaskClientProxy.setProgressPageId(taskId, "");
            this.getView().close();
        }
        
    }
    
    /**
     * @desc:  监听进度条事件,同时确保进度条事件的完成
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String progressBarKey = progressBar.getKey();
        String repairTaskId = getView().getPageCache().get("repair_jobid_cache");
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(repairTaskId);
        // The check item ids are taken from the task's own custom data here, not from the page
        // parameters.
        Map<String, Object> customDataRepair = ScheduleHelper.getTaskCustomData(repairTask);
        if (PROGRESS_BAR.equals(progressBarKey)) {
            //任务完成,释放锁并关闭进度条页面 任务未完成,则进度设为60
            if (repairTask.isTaskEnd()) {
                // Locks are released on every tick that sees the task ended, so the same items can
                // be released more than once.
                List<Long> checkitemidmap =(List<Long>) customDataRepair.get("checkitemids");
                String checkItemFormId=CommonUtils.getStringCustomParamValue(this.getView(),"checkitemFormId");
                if(checkitemidmap!=null){
                    for(Long id:checkitemidmap){
                        //释放锁
                        BizLocker.doRelease(id,checkItemFormId);
                    }
                }
                //第一次检测到完成时只做标记，再次触发时才关闭页面
                boolean isFinished = this.isFinished();
                this.setFinished(true);
                if (isFinished) {
                    progressEvent.setProgress(100);
                    this.getView().setEnable(Boolean.FALSE, new String[]{TO_BACKGROUND_BTN});
                    //任务成功则获取修复的项目状态等
                    if(repairTask.isFailure()){
                        // A failed task is recorded with status "B" and its data is not read.
                        this.getView().getPageCache().put("repairstatus","B");;
                    }else { 
                        // On success the status is read from the "repairstatus" key of the task
                        // data, which is parsed as a JSON map.
                        Map<String, Object> repaidResult = (Map<String, Object>)SerializationUtils.fromJsonString(repairTask.getData(), Map.class);
                        String repairStatus = (String)repaidResult.get("repairstatus");
                        this.getView().getPageCache().put("repairstatus",repairStatus);
                    }
                    this.getView().close();
                } else {
                    progressEvent.setProgress(99);
                }
                
            } else {
                // 60 is a fixed placeholder while the task runs; the real progress of the job is
                // not read.
                progressEvent.setProgress(60);
            }
        }
        
    }
    
    
    /**
     * @desc:  返回任务ID和行号给父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> map = new HashMap<>(2);
        // Requires a "row" custom parameter that unboxes to int.
        int row = (int)this.getView().getFormShowParameter().getCustomParam("row");
        map.put("repair_jobid_cache",this.getView().getPageCache().get("repair_jobid_cache"));
        map.put("row",row);
        // The parent receives only the task id and the row; the repair status stays in this page's
        // cache.
        this.getView().returnDataToParent(map);
    }
    
    
    /**
     * @desc:  工具类 获取并设置isFinished
     */
    private boolean isFinished() {
        String finished = this.getPageCache().get("cachekey_isfinished");
        // A missing or blank cache entry counts as not finished, so the first completed tick
        // always takes the 99 branch.
        if (StringUtils.isBlank(finished)) {
            return false;
        } else {
            return Boolean.parseBoolean(finished);
        }
    }
    private void setFinished(boolean finished) {
        this.getPageCache().put("cachekey_isfinished", String.valueOf(finished));
    }
    
    
    /**
     * @desc:  工具类  获取后台任务参数信息
     */
    private JobFormInfo getJobFormInfo() {
        String str = this.getView().getPageCache().get("repair_job_json");
        if (StringUtils.isBlank(str)) {
            return null;
        } else {
            // Rebuilds the JobFormInfo that afterCreateNewData serialized under the same key.
            return SerializationUtils.fromJsonString(str, JobFormInfo.class);
        }
        
    }
    
}
