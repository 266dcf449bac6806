/*
 * Template for actions: exec is the single entry point, and it checks the overridable isSkipAction
 * hook before running the subclass's doExec.
 */
package kd.imsc.dmw.engine.eas.action;

/**
 * 抽象动作：exec执行doExec，可跳过
 */
public abstract class AbstractAction {

    public void exec() {
        if (isSkipAction()) {
            return;
        }
        doExec();
    }

    /**
     * 是否跳过动作执行
     */
    protected boolean isSkipAction() {
        return false;
    }

    /**
     * 执行动作
     */
    public abstract void doExec();
}
