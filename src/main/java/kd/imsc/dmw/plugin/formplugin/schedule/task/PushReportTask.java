/*
 * Pushes report mappings for check items. A fresh batch id, a UUID with its hyphens removed, is
 * stored in the job parameters before the report-push processor is built from them and run.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

/**
 * <p>描述：核对项目：报表对照推送
 */
public class PushReportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String batch = UUID.randomUUID().toString().replace("-", "");
        map.put("batch", batch);
        MigrateActionProcessor checkItemProcessor = MigrateActionFactory.getReportPushProcessor(map, this.taskId);
        checkItemProcessor.doProcess();
    }

}
