/*
 * Adapts a FailureListener: on completion it ignores successful or canceled tasks, and for the
 * rest posts a FailureRunnable to its executor if the listener has not been cleared.
 */
package app.task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListenerHolder<TResult> implements CompletionHandler<TResult> {
    @Nullable
    @GuardedBy("mLock")
    private FailureListener listener;
    private final Object lock = new Object();
    private final Executor executor;

    public FailureListenerHolder(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static FailureListener getListener(FailureListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(FailureListenerHolder holder) {
        return holder.lock;
    }

    @Override // app.task.CompletionHandler
    public final void onComplete(Task<TResult> task) {
        // Only a task that is neither successful nor canceled reaches the listener, so
        // cancellation is never reported as a failure.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        // Runs outside the lock; FailureRunnable re-checks the listener, so a clear after this
        // point still suppresses the callback.
        this.executor.execute(new FailureRunnable(this, task));
    }

    @Override // app.task.CompletionHandler
    public final void clear() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
