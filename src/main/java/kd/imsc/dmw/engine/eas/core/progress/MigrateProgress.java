/*
 * Aggregates one task's progress and custom data and writes both to the scheduler's task record
 * under taskId. Actions register through their ActionProgress constructors, and each refresh
 * recomputes the sum and writes it. Custom data accumulates across calls, and the whole map is
 * written each time. Every method locks this object.
 */
package kd.imsc.dmw.engine.eas.core.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.executor.ExecutorService;

/**
 * 任务总进度：自身权重（处理器开始时计入）加各动作进度的加权份额，按任务id反馈；
 * 自定义数据按任务合并后整体反馈（读取方需同时取到如checkitemids与errorMessage）
 */
public class MigrateProgress {

    private final String taskId;

    private final int weight;

    private boolean started;

    private final List<ActionProgress> actions = new ArrayList<>(4);

    private final Map<String, Object> custData = new HashMap<>(8);

    public MigrateProgress(String taskId, int weight) {
        this.taskId = taskId;
        this.weight = weight;
    }

    public String getTaskId() {
        return taskId;
    }

    synchronized void addAction(ActionProgress action) {
        actions.add(action);
    }

    /**
     * 开始处理，计入自身权重
     */
    public synchronized void start() {
        started = true;
        refresh();
    }

    /**
     * 全部完成
     */
    public synchronized void complete() {
        // Also sets started, so complete yields the full own weight even if start was never
        // called; marking every action finished gives each one its whole weight.
        started = true;
        actions.forEach(ActionProgress::markComplete);
        refresh();
    }

    /**
     * 当前进度 0-100
     */
    public synchronized int getProgress() {
        int progress = started ? weight : 0;
        for (ActionProgress action : actions) {
            progress += action.getShare();
        }
        // Capped at 100: with own weight 10 and two finished actions of weight 50, the sum is 110
        // and 100 is reported.
        return Math.min(progress, 100);
    }

    synchronized void refresh() {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, getProgress());
    }

    public synchronized void feedbackCustData(String key, Object value) {
        custData.put(key, value);
        // A copy is written, so later puts here do not alter the map already handed over. Keys set
        // earlier through either overload stay in place.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, new HashMap<>(custData));
    }

    public synchronized void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            custData.putAll(data);
        }
        // A null map still rewrites the current data unchanged.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, new HashMap<>(custData));
    }
}
