// The stand-in's thread support: pool threads carry the submitting request's context, and a count of
// running pool jobs tells the runner's wait when background work is over.
package standin;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class Threads {
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private Threads() {
    }

    /** Gives this thread the request context of the code that started it (one context for the run). */
    public static void bind(RequestContext ctx) {
    }

    /** Wraps a job so that it runs with the caller's request context and is counted while it runs. */
    public static <T> Callable<T> wrap(Callable<T> job) {
        RequestContext ctx = RequestContext.get();
        ACTIVE.incrementAndGet();
        return () -> {
            try {
                bind(ctx);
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
