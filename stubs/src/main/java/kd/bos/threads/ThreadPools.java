// Stand-in for the host platform's ThreadPools: named thread pools and one-off background jobs.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final ThreadPool ONCE = newCachedThreadPool("once", 1, 64);

    private ThreadPools() {
    }

    /**
     * coreSize is ignored here: core and maximum are both maxSize, unlike the platform, which
     * honours coreSize.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(name + "-" + t.getName());
                t.setDaemon(true);
                return t;
            });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }
}
