/*
 * Callback receiving the result value of a task that completed successfully.
 */
package app.task;

public interface SuccessListener<TResult> {
    void onSuccess(TResult tresult);
}
