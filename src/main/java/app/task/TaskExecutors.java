/*
 * Shared executors: the public one posts to the main thread, the package-private one runs inline.
 */
package app.task;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    static final Executor directExecutor = new DirectExecutor();
}
