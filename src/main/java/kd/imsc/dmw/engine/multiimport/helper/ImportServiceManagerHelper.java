/*
 * Static helpers for background import jobs on the platform scheduler. buildAndCommitJobFormInfo
 * builds a JobInfo and then a JobFormInfo, and opens the progress form dmw_impserviceprogress
 * modally with the serialized job and the takeId in its custom parameters. The takeId reaches
 * dispatchJobFromInfo through a thread-local that is set just before dispatch and removed just
 * after, so it is only visible during that call. stopTaskById, getTaskInfoById and
 * getImportResultByTaskId look up the scheduler by task id. The last of these parses the task's
 * JSON data into an ImportTotalResult, where the FCODE and MSG keys become the code and message
 * and every other key becomes one ImportSimpleResult.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.ImportTotalResult;

public class ImportServiceManagerHelper {
    private static final Log logger = LogFactory.getLog(ImportServiceManagerHelper.class);
    /**
     * Holds the takeId only while buildAndCommitJobFormInfo runs on the current thread.
     * dispatchJobFromInfo reads it, so if that method were called on its own it would put null
     * under "im_t_id".
     */
    private static final ThreadLocal<Long> threadLocal = new ThreadLocal<>();

    /**
     * 构建及提交任务
     */
    public static void buildAndCommitJobFormInfo(IFormView iFormView, long takeId, String appId, String taskName, String taskClassName
            , String clickClassName, Map<String, Object> params, CloseCallBack closeCallBack) {
        // Set before dispatch because dispatchJobFromInfo reads the id from here instead of taking
        // it as a parameter.
        threadLocal.set(takeId);
        //初始化任务实体
        JobFormInfo jobFormInfo = buildJobFormInfo(appId, taskName, taskClassName, clickClassName, params, closeCallBack);
        //提交任务
        dispatchJobFromInfo(jobFormInfo, iFormView);
        // Cleared so a reused thread does not carry this id into a later call.
        threadLocal.remove();
    }

    /**
     * 构建一个任务 JobFormInfo实体
     *
     * @param taskName       任务名称
     * @param taskClassName  任务实现类
     * @param clickClassName 点击事件实现类
     */
    private static JobFormInfo buildJobFormInfo(String appId, String taskName,
                                                String taskClassName, String clickClassName,
                                                Map<String, Object> params,
                                                CloseCallBack closeCallBack) {
        //初始化任务执行实体
        JobInfo jobInfo = buildJobInfo(appId, taskName, taskClassName, params);
        //初始化任务模板
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        //是否允许后台运行
        jobFormInfo.setCanBackground(true);
        //是否允许停止任务
        jobFormInfo.setCanStop(true);
        //点击结果连接实现类
        jobFormInfo.setClickClassName(clickClassName);
        //设置回调函数
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * 提交任务
     */
    private static void dispatchJobFromInfo(JobFormInfo jobFormInfo, IFormView view) {
        // With no view the method returns before opening the progress form, and the caller gets no
        // signal of this.
        if (view == null) {
            return;
        }
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        //设置父页面id，用于更新进度条
        jobFormInfo.setParentPageId(view.getPageId());
        //初始化表单页面参数
        FormShowParameter showParameter = new FormShowParameter();
        //设置进度条表单id
        showParameter.setFormId("dmw_impserviceprogress");
        // Modal, so the progress form blocks the parent page while the job runs.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置标题
        if (StringUtils.isNotEmpty(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else {
            // The caption falls back to the job name when the form info has none; if both are
            // empty, no caption is set.
            if (StringUtils.isNotEmpty(jobFormInfo.getJobInfo().getName())) {
                showParameter.setCaption(jobFormInfo.getJobInfo().getName());
            }
        }
        //设置服务appid
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        //toJsonString序列化
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);

        //设置任务执行实体
        showParameter.getCustomParams().put("im_j_i", jobInfoStr);
        //设置obtainData
        showParameter.getCustomParams().put("im_t_id", threadLocal.get());

        //设置回调函数
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        // The progress form receives the job JSON under "im_j_i", the takeId under "im_t_id" and
        // the parent's service app id, and closing it fires the callback given to
        // buildAndCommitJobFormInfo.
        view.showForm(showParameter);
    }

    /**
     * 初始化任务实体
     */
    public static JobInfo buildJobInfo(String appId, String taskName, String taskClassName, Map<String, Object> params) {
        // Returns null if any of the three required strings is empty, while params is optional.
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(taskName) || StringUtils.isEmpty(taskClassName)) {
            return null;
        }
        //构建任务实体
        JobInfo jobInfo = new JobInfo();
        //设置为通用执行方式 携带语言标识
        jobInfo.setRunByLang(Lang.get());
        // REALTIME job type, run as the current user in the current language under a fresh random
        // UUID id.
        jobInfo.setJobType(JobType.REALTIME);
        //设置服务appid
        jobInfo.setAppId(appId);
        //任务名称
        jobInfo.setName(taskName);
        //语言设置
        jobInfo.setRunByLang(Lang.get());
        //任务实现
        jobInfo.setTaskClassname(taskClassName);
        //获取执行用户id
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        //任务id
        jobInfo.setId(UUID.randomUUID().toString());
        // A null or empty map leaves the job's params unset rather than setting an empty map.
        if (params != null && !params.isEmpty()) {
            //设置任务参数
            jobInfo.setParams(params);
        }
        return jobInfo;
    }

    /**
     * 根据ID停止一个正在执行的任务
     *
     * @param taskId 任务Id
     */
    public static void stopTaskById(String taskId) {
        // An empty id is ignored without a call to the scheduler.
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        ScheduleServiceHelper.stopTask(taskId);
    }

    /**
     * 根据taskId获取任务的执行结果
     */
    public static TaskInfo getTaskInfoById(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return null;
        }
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /**
     * 从taskinfo中获取导入结果
     */
    public static ImportTotalResult getImportResultByTaskId(String taskId) {
        TaskInfo taskInfo = getTaskInfoById(taskId);
        // Null when the id is empty or the scheduler returns no task.
        if (taskInfo == null) {
            return null;
        }
        ImportTotalResult result = new ImportTotalResult();
        result.setTotalProgress(taskInfo.getProgress());
        String infoData = taskInfo.getData();
        if (StringUtils.isEmpty(infoData)) {
            // Empty data at 100% progress is treated as a failure with code -1; below 100% it is
            // taken as still running and returns code 200 with no import map.
            if (taskInfo.getProgress() == 100) {
                result.setCode(-1);
                result.setMsg("FeedInfoData is null!");
                return result;
            }
            result.setCode(200);
            return result;
        }
        //解析结果
        result.setCode(200);
        try {
            JSONObject dataObj = JSON.parseObject(infoData);
            // FCODE and MSG are removed so that only per-item results remain. For example,
            // {"FCODE":500,"MSG":"x","k1":{...}} gives code 500, message "x" and a map with the
            // single key k1.
            Object fCode = dataObj.remove("FCODE");
            Object msg = dataObj.remove("MSG");
            // The cast expects FCODE to parse as an Integer; any other type throws, which the
            // catch below handles.
            result.setCode(fCode == null ? 200 : (int) fCode);
            result.setMsg(msg == null ? "" : (String) msg);
            Set<Map.Entry<String, Object>> entries = dataObj.entrySet();
            Map<String, ImportSimpleResult> resp = new HashMap<>(entries.size());
            for (Map.Entry<String, Object> entry : entries) {
                // Each remaining value must be a JSON object, or the cast throws.
                JSONObject value = (JSONObject) entry.getValue();
                ImportSimpleResult simpleResult = value.toJavaObject(ImportSimpleResult.class);
                resp.put(entry.getKey(), simpleResult);
            }
            result.setImportMap(resp);
        } catch (Exception e) {
            // Any parse or cast failure is only logged with the raw data. The result keeps the
            // code set before the failure, and its import map stays unset.
            logger.warn("infoData {}", infoData);
        }
        return result;
    }


}
