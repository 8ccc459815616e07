/*
 * Producer side of a task: owns one TaskImpl, exposes it through getTask, and completes it with
 * either a result or an exception.
 */
package app.task;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public Task<TResult> getTask() {
        return this.task;
    }

    public void setException(Exception exception) {
        this.task.setExceptionInternal(exception);
    }

    public void setResult(TResult result) {
        this.task.setResultInternal(result);
    }

    /**
     * The try variants return TaskImpl's boolean outcome, whereas the set variants return nothing.
     */
    public boolean trySetException(Exception exception) {
        return this.task.trySetExceptionInternal(exception);
    }

    public boolean trySetResult(TResult result) {
        return this.task.trySetResultInternal(result);
    }
}
