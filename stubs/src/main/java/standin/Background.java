// Part of the stand-in platform: background tasks of the thread pools, run with the submitter's request context.
package standin;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class Background {

    private static final AtomicInteger PENDING = new AtomicInteger();

    private Background() {
    }

    /** The task as it runs in the background: with the current request context, counted until it ends. */
    public static Runnable track(Runnable task) {
        RequestContext context = RequestContext.get();
        PENDING.incrementAndGet();
        return () -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    /** Waits (at most half a minute) until the background tasks of earlier requests have ended. */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + 30000L;
        while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
