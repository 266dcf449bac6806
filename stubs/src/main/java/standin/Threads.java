// The stand-in's thread support: a count of running pool jobs tells the runner's wait when background
// work is over (pool threads share the run's one request context).
package standin;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private Threads() {
    }

    /** Wraps a job so that it is counted while it runs. */
    public static <T> Callable<T> wrap(Callable<T> job) {
        ACTIVE.incrementAndGet();
        return () -> {
            try {
                return job.call();
            } finally {
                ACTIVE.decrementAndGet();
            }
        };
    }

    public static boolean idle() {
        return ACTIVE.get() == 0;
    }
}
