/*
 * Builds a check-item processor for validation with projectid forced to 0, echoes the caller's
 * taskData map back as custom data, and then runs the processor.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

/**
 * <p>描述：核对项目校验任务
 */
public class CheckItemValidateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // This is set before the processor is built from the map, overriding any projectid the
        // caller supplied.
        map.put("projectid",0);
        MigrateActionProcessor checkItemProcessor = MigrateActionFactory.getCheckItemProcessor(map, this.taskId);

        //回写客户端自定义数据
        Map<String, Object> customData  = (Map<String, Object>) map.get("taskData");
        checkItemProcessor.getContext().getProgressController().feedbackCustData(customData);
        checkItemProcessor.doProcess();
    }
}
