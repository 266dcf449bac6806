/*
 * Wraps the inherited exec for migration actions and holds the progress and migration context that
 * subclasses set before running. On any exception it logs the error, calls the handException hook,
 * sends the message to the context's progress controller under the key "errorMessage", and then
 * rethrows it. Subclasses can override handException and isSkipAction; the base versions do
 * nothing and return false.
 */
package kd.imsc.dmw.engine.eas.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;

/**
 * @note 抽象迁移动作
 */
public abstract class  AbstractMigrateAction extends AbstractAction {

    public static final Log log = LogFactory.getLog(AbstractMigrateAction.class);

    /**
     * 进度
     */
    private ActionProgress progress;

    /**
     * 任务上下文
     */
    private MigrateContext executeContext;

    /**
     * 是否跳过动作执行
     * @return boolean true：跳过  false：不跳过
     */
    protected boolean isSkipAction() {
        return false;
    }

    @Override
    public void exec() {
        try {
            super.exec();
        } catch (Exception e) {
            log.error("迁移执行出错", e);
            // The hook runs before the message is sent, so the execute context must already be set
            // or the feedback call fails while handling the error.
            this.handException(e);
            executeContext.getProgressController().feedbackCustData("errorMessage", e.getMessage());
            throw e;
        }
    }

    /**
     * 异常处理（子类逻辑，默认不处理）
     * @param e 执行时发生的异常
     */
    protected void handException(Exception e) {
    }

    /**
     * 获取进度
     * @return ActionProgress
     */
    public ActionProgress getProgress() {
        return progress;
    }

    /**
     * 设置进度
     * @param progress 动作进度
     */
    public void setProgress(ActionProgress progress) {
        this.progress = progress;
    }

    /**
     * 获取执行上下文
     * @return MigrateContext
     */
    public MigrateContext getExecuteContext() {
        return executeContext;
    }

    /**
     * 设置执行上下文
     * @param executeContext 迁移执行上下文
     */
    public void setExecuteContext(MigrateContext executeContext) {
        this.executeContext = executeContext;
    }
}
