/*
 * Adapts a CompleteListener to CompletionHandler: onComplete checks under the lock that the
 * listener is still set, then hands a CompleteRunnable to the executor, which checks again before
 * calling it; clear nulls the listener.
 */
package app.task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteListenerHolder<TResult> implements CompletionHandler<TResult> {
    @Nullable
    @GuardedBy("mLock")
    private CompleteListener<TResult> listener;
    private final Object lock = new Object();
    private final Executor executor;

    public CompleteListenerHolder(Executor executor, CompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Package accessors that let CompleteRunnable read the listener and lock of its owning holder.
     */
    static CompleteListener getListener(CompleteListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(CompleteListenerHolder holder) {
        return holder.lock;
    }

    @Override // app.task.CompletionHandler
    public final void onComplete(Task<TResult> task) {
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        // Dispatched outside the lock; a clear landing between here and the runnable's run still
        // suppresses the call, since the runnable re-reads the listener.
        this.executor.execute(new CompleteRunnable(this, task));
    }

    @Override // app.task.CompletionHandler
    public final void clear() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
