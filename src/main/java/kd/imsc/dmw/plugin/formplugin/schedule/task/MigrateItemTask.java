/*
 * Builds a migrate processor from the job parameters and this task's id and runs it in the task
 * thread. Any exception from processing propagates as the task's failure.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

/**
 * <p>描述：迁移执行定时任务
 */
public class MigrateItemTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        MigrateActionProcessor migrateProcessor = MigrateActionFactory.getMigrateProcessor(map, this.taskId);
        migrateProcessor.doProcess();
    }
}
