/*
 * Callback that receives the task once it has finished, whatever the outcome.
 */
package app.task;

public interface CompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
