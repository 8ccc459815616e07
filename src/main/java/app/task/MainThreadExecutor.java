/*
 * Executor that posts each runnable to a handler on the main looper, so it runs later on the main
 * thread rather than inside execute.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import s3.TaskHandler;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new TaskHandler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable r) {
        this.handler.post(r);
    }
}
