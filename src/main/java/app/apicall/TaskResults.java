package app.apicall;

import com.google.android.gms.common.api.Status;

import app.api.ApiCallException;
import app.task.TaskCompletionSource;

/**
 * Settles a task source from a service call's status: its result on success, else an
 * ApiCallException carrying the status.
 */
public final class TaskResults {
    private TaskResults() {
    }

    @SuppressWarnings("unchecked")
    public static void setResultOrException(Status status, Object result, TaskCompletionSource source) {
        if (status != null && status.t()) {
            source.setResult(result);
        } else {
            source.setException(new ApiCallException(status == null ? Status.l : status));
        }
    }
}
