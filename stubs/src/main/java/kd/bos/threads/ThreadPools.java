// Stand-in for the platform's kd.bos.threads.ThreadPools: real executors that carry the request context.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(Math.max(coreSize, 1), Math.max(Math.max(coreSize, 1), maxSize),
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            });
        return new ContextExecutor(pool);
    }

    public static void executeOnce(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs each task with the request context of the thread that submitted it. */
    private static final class ContextExecutor extends AbstractExecutorService {

        private final ExecutorService pool;

        ContextExecutor(ExecutorService pool) {
            this.pool = pool;
        }

        @Override
        public void execute(Runnable task) {
            RequestContext context = RequestContext.get();
            pool.execute(() -> {
                RequestContext.set(context);
                task.run();
            });
        }

        @Override
        public void shutdown() {
            pool.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return pool.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return pool.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return pool.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return pool.awaitTermination(timeout, unit);
        }
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return newCachedExecutorService(name, coreSize, maxSize)::execute;
    }
}
