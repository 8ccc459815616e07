/*
 * Abstract result of an asynchronous operation: listeners attach for completion, success or
 * failure, the latter two tied to an Activity, and state is read through isComplete, isSuccessful,
 * isCanceled, getResult and getException.
 */
package app.task;

import android.app.Activity;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnCompleteListener(CompleteListener<TResult> completeListener);

    /**
     * Lets the caller choose the executor on which the completion listener runs.
     */
    public abstract Task<TResult> addOnCompleteListenerOn(Executor executor, CompleteListener<TResult> completeListener);

    public abstract Task<TResult> addOnFailureListener(Activity activity, FailureListener failureListener);

    public abstract Task<TResult> addOnSuccessListener(Activity activity, SuccessListener<? super TResult> successListener);

    public abstract Exception getException();

    public abstract TResult getResult();

    public abstract boolean isCanceled();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
