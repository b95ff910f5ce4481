/** Stand-in of the platform class kd.bos.threads.ThreadPools: runs a task on a worker thread with a copy of the caller's RequestContext and waits for it to end. */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final List<Throwable> FAILURES = new ArrayList<>();

    /**
     * Runs the task once on a new thread named after the task, with a copy of the current RequestContext, and
     * returns when it has ended. As on the platform, a failure of the task does not reach the caller: it is logged.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get().copy();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "ThreadPools-" + name);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for task " + name, e);
        }
        if (failure.get() != null) {
            LOG.error("task " + name + " failed", failure.get());
            synchronized (FAILURES) {
                FAILURES.add(failure.get());
            }
        }
    }

    /** Stub-only: the failures of tasks since the last reset, in order. */
    public static List<Throwable> getFailures() {
        synchronized (FAILURES) {
            return new ArrayList<>(FAILURES);
        }
    }

    /** Stub-only: forgets the recorded failures. */
    public static void reset() {
        synchronized (FAILURES) {
            FAILURES.clear();
        }
    }
}
