/*
 * Turns a begin-sign-in binder callback into a task result: onResult passes the status, the result
 * and the task source held since construction to TaskResults.setResultOrException.
 */
package app.signin;

import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.Status;

import app.apicall.TaskResults;
import app.task.TaskCompletionSource;

final class SignInCallbackAdapter extends SignInCallbackStub {
    final TaskCompletionSource taskSource;

    SignInCallbackAdapter(SignInClient signInClient, TaskCompletionSource taskCompletionSource) {
        this.taskSource = taskCompletionSource;
    }

    @Override
    public final void onResult(Status status, BeginSignInResult beginSignInResult) {
        TaskResults.setResultOrException(status, beginSignInResult, this.taskSource);
    }
}
