// Stand-in for the host platform's ThreadPool: a named pool whose jobs run with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import standin.Threads;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(Threads.wrap(task));
    }

    public void execute(Runnable task) {
        executor.submit(Threads.wrap(() -> {
            task.run();
            return null;
        }));
    }
}
