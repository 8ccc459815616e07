/*
 * Queues completion handlers and later runs them against one task; enqueue and drain share a
 * single lock, while the handlers themselves run outside it.
 */
package app.task;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class CallbackQueue<TResult> {
    @GuardedBy("mLock")
    private Queue<CompletionHandler<TResult>> queue;
    private final Object lock = new Object();
    @GuardedBy("mLock")
    private boolean draining;

    public final void enqueue(CompletionHandler<TResult> handler) {
        synchronized (this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            this.queue.add(handler);
        }
    }

    public final void drain(Task<TResult> task) {
        CompletionHandler<TResult> poll;
        synchronized (this.lock) {
            // Returns at once if nothing was ever enqueued or another call is already draining, so
            // only one thread empties the queue at a time.
            if (this.queue == null || this.draining) {
                return;
            }
            this.draining = true;
        }
        while (true) {
            synchronized (this.lock) {
                poll = this.queue.poll();
                if (poll == null) {
                    this.draining = false;
                    return;
                }
            }
            // Runs without the lock, so a handler may enqueue more; anything added mid-loop is
            // polled before draining is reset.
            poll.onComplete(task);
        }
    }
}
