// The stand-in's task registry: runs dispatched background tasks on threads, keeps their TaskInfo, and
// lets the runner wait for them all (awaitAll) and run what they post for the user's thread. As a scheduler
// does, a dispatched task starts once the user's action that dispatched it is over (release). A task the host
// keeps from before the run is a "sch_task" object of the input (id, status, progress, data, failurereason).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Tasks {
    private static final Map<String, TaskInfo> INFOS = new ConcurrentHashMap<>();
    private static final Map<String, Future<?>> RUNS = new ConcurrentHashMap<>();
    private static final Set<String> STOPS = ConcurrentHashMap.newKeySet();
    private static final Queue<Runnable> POSTED = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> SCHEDULED = new ConcurrentLinkedQueue<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-task");
        t.setDaemon(true);
        return t;
    });

    static {
        Host.onReset(() -> {
            STOPS.clear();
            POSTED.clear();
            SCHEDULED.clear();
        });
    }

    private Tasks() {
    }

    /** Runs the job's task class with a copy of its parameters on a thread; returns the task id. */
    public static String dispatch(JobInfo job) {
        String id = UUID.randomUUID().toString().replace("-", "");
        TaskInfo info = new TaskInfo(id);
        INFOS.put(id, info);
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        RequestContext ctx = RequestContext.get();
        SCHEDULED.add(() -> RUNS.put(id, POOL.submit(() -> run(job.getTaskClassname(), info, params, ctx))));
        return id;
    }

    /** Starts the tasks dispatched so far (the runner calls it when a user action is over). */
    public static void release() {
        for (Runnable start; (start = SCHEDULED.poll()) != null;) {
            start.run();
        }
    }

    private static void run(String taskClass, TaskInfo info, Map<String, Object> params, RequestContext ctx) {
        info.setStatus("RUNNING");
        try {
            AbstractTask task = (AbstractTask) Forms.newInstance(taskClass);
            task.setTaskId(info.getId());
            task.execute(ctx, params);
            if (!"TERMINATED".equals(info.getStatus())) {
                info.setStatus("COMPLETED");
                info.setProgress(100);
            }
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
            info.setStatus("FAILED");
            info.setFailure(true);
            info.setFailureReason(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } finally {
            info.setTaskEnd(true);
        }
    }

    /** The task's info, or null for an unknown id. */
    public static TaskInfo find(String taskId) {
        return taskId == null ? null : INFOS.get(taskId);
    }

    /** The task's info, or that of a stored "sch_task" (ended unless SCHEDULED or RUNNING), or null. */
    public static TaskInfo query(String taskId) {
        DynamicObject task = find(taskId) != null || taskId == null ? null : Store.get("sch_task", taskId);
        if (task == null) {
            return find(taskId);
        }
        TaskInfo info = new TaskInfo(taskId);
        info.setStatus(task.getString("status") == null ? "COMPLETED" : task.getString("status"));
        info.setProgress(task.getInt("progress"));
        info.setData(task.getString("data"));
        info.setFailure("FAILED".equals(info.getStatus()));
        info.setFailureReason(task.getString("failurereason"));
        info.setTaskEnd(!"SCHEDULED".equals(info.getStatus()) && !"RUNNING".equals(info.getStatus()));
        return info;
    }

    /** The task's info; writes to an unknown id go to a detached info. */
    public static TaskInfo get(String taskId) {
        TaskInfo info = find(taskId);
        return info != null ? info : new TaskInfo(taskId);
    }

    public static void stop(String taskId) {
        if (taskId != null) {
            STOPS.add(taskId);
        }
    }

    public static boolean isStop(String taskId) {
        return taskId != null && STOPS.contains(taskId);
    }

    public static void markStopped(String taskId) {
        get(taskId).setStatus("TERMINATED");
    }

    /** Waits until the task has ended (at most ten minutes). */
    public static void awaitTask(String taskId) {
        try {
            while (find(taskId) != null && !find(taskId).isTaskEnd() && RUNS.get(taskId) == null) {
                Thread.sleep(20);
            }
            Future<?> run = RUNS.get(taskId);
            if (run != null) {
                run.get(10, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            // the task's own outcome is in its TaskInfo
        }
    }

    /** Queues an action for the runner's thread (run by awaitAll). */
    public static void post(Runnable action) {
        POSTED.add(action);
    }

    /**
     * Waits until every dispatched task has ended and runs the actions they posted (background task
     * clicks), until nothing is left; returns false if that takes longer than the timeout.
     */
    public static boolean awaitAll(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            release();
            boolean running = false;
            for (Future<?> run : RUNS.values()) {
                running |= !run.isDone();
            }
            Runnable action = POSTED.poll();
            if (action != null) {
                action.run();
            } else if (!running && Threads.idle()) {
                return true;
            } else if (System.currentTimeMillis() > deadline) {
                return false;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }
}
