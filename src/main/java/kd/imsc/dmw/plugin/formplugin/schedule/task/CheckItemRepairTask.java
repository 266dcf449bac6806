/*
 * Runs a check-item repair as a scheduled task. It builds the repair processor from the task
 * parameters, feeds back the client's custom data together with the check item ids, then runs the
 * repair.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

/**
 * <p>描述：检查项修复任务
 */
public class CheckItemRepairTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 修复处理器按taskId反馈进度与判断终止，调用方传入的值（连接id或空串）以本任务id替换
        map.put("taskId", this.taskId);
        // The factory reads the parameter map, so taskId has to be replaced before this call.
        MigrateActionProcessor repairProcessor = MigrateActionFactory.getRePairProcessor(map);

        //回写客户端自定义数据
        Map<String, Object> customData = new HashMap<>(4);
        Map<String, Object> taskData = (Map<String, Object>) map.get("taskData");
        if (taskData != null) {
            customData.putAll(taskData);
        }
        customData.put("checkitemids", map.get("checkitemids"));
        // Fed back before processing starts, so the client has the check item ids and its own data
        // from the first poll.
        repairProcessor.getContext().getProgressController().feedbackCustData(customData);
        repairProcessor.doProcess();
    }
}
