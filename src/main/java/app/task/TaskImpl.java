/*
 * Holds a task's single outcome and delivers it to listeners through one queue. Each add method
 * enqueues a holder in callbacks and then calls flushIfComplete. Each completing setter records
 * the result or exception under the lock and then passes the queue to callbacks.drain. A listener
 * added before completion is therefore drained when the task ends, and one added after is drained
 * as it is added. Only the first completion counts; later ones return false or throw.
 */
package app.task;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * The Task that a TaskCompletionSource finishes: it ends once, with a result or an exception, and
 * then hands itself to every listener added before or after.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    /**
     * Guards complete, canceled, result and exception; the callback queue is not touched while it
     * is held.
     */
    private final Object lock = new Object();
    private final CallbackQueue<TResult> callbacks = new CallbackQueue<TResult>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    @Override
    public Task<TResult> addOnCompleteListener(CompleteListener<TResult> completeListener) {
        // With no executor given, listeners run on the main thread executor.
        return addOnCompleteListenerOn(TaskExecutors.mainThreadExecutor, completeListener);
    }

    @Override
    public Task<TResult> addOnCompleteListenerOn(Executor executor, CompleteListener<TResult> completeListener) {
        this.callbacks.enqueue(new CompleteListenerHolder<TResult>(executor, completeListener));
        flushIfComplete();
        return this;
    }

    /** The listener is dropped when the activity stops. */
    @Override
    public Task<TResult> addOnFailureListener(Activity activity, FailureListener failureListener) {
        FailureListenerHolder<TResult> holder = new FailureListenerHolder<TResult>(TaskExecutors.mainThreadExecutor, failureListener);
        this.callbacks.enqueue(holder);
        // Registers the holder with the activity's stop callback as well as the queue.
        TaskStopCallback.getOrCreate(activity).addCallback(holder);
        flushIfComplete();
        return this;
    }

    /** The listener is dropped when the activity stops. */
    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, SuccessListener<? super TResult> successListener) {
        SuccessListenerHolder<TResult> holder = new SuccessListenerHolder<TResult>(TaskExecutors.mainThreadExecutor, successListener);
        this.callbacks.enqueue(holder);
        TaskStopCallback.getOrCreate(activity).addCallback(holder);
        flushIfComplete();
        return this;
    }

    @Override
    public Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /** Throws IllegalStateException before the task ends, and wraps the exception of a failed one. */
    @Override
    public TResult getResult() {
        synchronized (this.lock) {
            if (!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            // A failed task yields a RuntimeException whose cause is the stored exception.
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (this.lock) {
            return this.canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (this.lock) {
            // All three conditions must hold. A task that ended with an exception is complete but
            // not successful.
            return this.complete && !this.canceled && this.exception == null;
        }
    }

    void setResultInternal(TResult result) {
        // The throwing setters rely on the try variants, so a second completion raises
        // IllegalStateException instead of returning false.
        if (!trySetResultInternal(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    void setExceptionInternal(Exception exception) {
        if (!trySetExceptionInternal(exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    boolean trySetResultInternal(TResult result) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
        }
        // Drain runs after the lock is released, so the drained callbacks are not run under it.
        this.callbacks.drain(this);
        return true;
    }

    boolean trySetExceptionInternal(Exception exception) {
        // This check runs before the state changes. A null exception would otherwise mark the task
        // complete with no exception, and isSuccessful would then report true.
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.callbacks.drain(this);
        return true;
    }

    /**
     * Reads complete under the lock but drains outside it. If the task ends between enqueue and
     * this check, the setter's own drain sees the new holder.
     */
    private void flushIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.callbacks.drain(this);
    }
}
