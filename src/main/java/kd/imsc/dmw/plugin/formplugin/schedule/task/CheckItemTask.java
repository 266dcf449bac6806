/*
 * Runs a check-item processor under a fresh batch id. Before processing starts, it publishes the
 * selected check item ids as custom task data so the client can read them.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;

/**
 * <p>描述：核对项目执行任务
 */
public class CheckItemTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A UUID with its hyphens removed gives a 32-character batch id, which is put into the map
        // before the processor is built from it.
        String batch = UUID.randomUUID().toString().replace("-", "");
        map.put("batch", batch);

        MigrateActionProcessor checkItemProcessor = MigrateActionFactory.getCheckItemProcessor(map, this.taskId);
        List<Long> checkItemIds = (List<Long>) map.get("checkitemids");

        Map<String, Object> customData = new HashMap<>(2);
        customData.put("checkitemids", checkItemIds);
        checkItemProcessor.getContext().getProgressController().feedbackCustData(customData);
        checkItemProcessor.doProcess();
    }

}
