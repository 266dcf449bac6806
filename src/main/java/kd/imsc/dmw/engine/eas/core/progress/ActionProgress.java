/*
 * Tracks one action's completed units and converts them into its share of the task percentage.
 * Each change locks this object briefly, then asks the parent to refresh outside that lock. The
 * refresh recomputes the whole task progress and writes it.
 */
package kd.imsc.dmw.engine.eas.core.progress;

/**
 * 动作进度：完成数/总数占父进度的权重份额；完成数限制在0到总数之间
 */
public class ActionProgress {

    private final int weight;

    private final MigrateProgress parentProgress;

    private final int total;

    private int complete;

    private boolean finished;

    public ActionProgress(int weight, MigrateProgress parentProgress, int total) {
        this.weight = weight;
        this.parentProgress = parentProgress;
        this.total = total;
        // Registration happens here, so every ActionProgress created counts toward the parent
        // total, even if its action is later skipped.
        parentProgress.addAction(this);
    }

    public synchronized int getComplete() {
        return complete;
    }

    /**
     * 设置完成数（绝对值）
     */
    public void updateComplete(int complete) {
        synchronized (this) {
            this.complete = Math.max(0, Math.min(complete, total));
        }
        parentProgress.refresh();
    }

    public void addComplete(int count) {
        synchronized (this) {
            this.complete = Math.max(0, Math.min(this.complete + count, total));
        }
        parentProgress.refresh();
    }

    /**
     * 动作完成
     */
    public void complete() {
        markComplete();
        parentProgress.refresh();
    }

    synchronized void markComplete() {
        complete = total;
        finished = true;
    }

    synchronized int getShare() {
        if (finished) {
            return weight;
        }
        // Integer division rounds down: weight 40 with 1 of 3 complete gives 13. A total of zero
        // or less contributes nothing until complete() marks the action finished, which grants the
        // full weight.
        return total <= 0 ? 0 : weight * complete / total;
    }

    public MigrateProgress getParentProgress() {
        return parentProgress;
    }
}
