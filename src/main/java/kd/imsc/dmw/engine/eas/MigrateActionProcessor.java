/*
 * Runs a fixed list of migrate actions one after another on the calling thread, all sharing one
 * context. The context's progress controller is started before the first action and completed
 * after the last, and build is the only way to create an instance.
 */
package kd.imsc.dmw.engine.eas;

import java.util.List;

import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

/**
 * 动作处理器：按顺序执行动作，进度先计入处理器自身权重，各动作完成后为100
 */
public class MigrateActionProcessor {

    private final List<AbstractMigrateAction> actions;

    private final MigrateContext context;

    private MigrateActionProcessor(List<AbstractMigrateAction> actions, MigrateContext context) {
        this.actions = actions;
        this.context = context;
    }

    public static MigrateActionProcessor build(List<AbstractMigrateAction> actions, MigrateContext context) {
        return new MigrateActionProcessor(actions, context);
    }

    /**
     * 执行动作；动作异常直接抛出，任务以失败结束
     */
    public void doProcess() {
        context.getProgressController().start();
        for (AbstractMigrateAction action : actions) {
            action.exec();
        }
        // Reached only if every exec returns normally, so a failure leaves progress where the
        // finished actions put it.
        context.getProgressController().complete();
    }

    public MigrateContext getContext() {
        return context;
    }
}
