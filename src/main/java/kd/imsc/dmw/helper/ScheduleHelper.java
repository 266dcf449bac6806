/*
 * Builds the JobFormInfo used to start a real-time background job from a form, and reads a
 * finished task's custom data back as a Map.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 后台任务辅助类
 */
public class ScheduleHelper {

    private ScheduleHelper() {
    }

    /**
     * 构建后台任务信息：任务参数按引用保存（调度后追加的参数随任务信息一起序列化），
     * 任务表单参数为当前页面的自定义参数，父页面为当前页面
     *
     * @param caption 任务名称
     * @param taskClassName 任务实现类
     * @param clickClassName 任务点击实现类，可为空
     * @param view 当前页面
     * @param params 任务参数
     */
    public static JobFormInfo buildJobFormInfo(String caption, String taskClassName, String clickClassName,
        IFormView view, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(caption);
        // Each call gets a new random job id, so two jobs built from the same arguments are still
        // distinct.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClassName);
        // params is passed by reference. Keys the caller adds to the same map after this call are
        // visible to the job info.
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setParentPageId(view.getPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        // The form parameters are taken from the current page's custom parameters, not from
        // params.
        jobFormInfo.setParams(view.getFormShowParameter().getCustomParams());
        return jobFormInfo;
    }

    /**
     * 任务自定义数据，无数据时为空Map
     */
    public static Map<String, Object> getTaskCustomData(TaskInfo taskInfo) {
        // A null task, or one with empty data, gives a new empty map, so callers never get null.
        if (taskInfo == null || StringUtil.isEmpty(taskInfo.getData())) {
            return new HashMap<>(4);
        }
        // The data must be a JSON object. JSON that parses to null also gives an empty map.
        Map<String, Object> data = JSON.parseObject(taskInfo.getData(), Map.class);
        return data == null ? new HashMap<>(4) : data;
    }
}
