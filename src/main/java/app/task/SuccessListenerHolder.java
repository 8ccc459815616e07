/*
 * Adapts a SuccessListener: only successful tasks are forwarded, by posting a SuccessRunnable to
 * the executor while the listener has not yet been cleared.
 */
package app.task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessListenerHolder<TResult> implements CompletionHandler<TResult> {
    @Nullable
    @GuardedBy("mLock")
    private SuccessListener<? super TResult> listener;
    private final Object lock = new Object();
    private final Executor executor;

    public SuccessListenerHolder(Executor executor, SuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static SuccessListener getListener(SuccessListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(SuccessListenerHolder holder) {
        return holder.lock;
    }

    @Override // app.task.CompletionHandler
    public final void onComplete(Task<TResult> task) {
        // Failed and canceled tasks are ignored here without any call; other holder types receive
        // those outcomes.
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // Executed outside the lock; the runnable re-reads the listener under the lock before
            // calling onSuccess with getResult.
            this.executor.execute(new SuccessRunnable(this, task));
        }
    }

    @Override // app.task.CompletionHandler
    public final void clear() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
