// Stand-in for Google Play services' Task (the obfuscated type w2.b_2 returns): an already
// finished result or failure, handed to listeners as they are added.
package v3;

import android.app.Activity;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** Adds a success listener: called at once when the task succeeded. */
    public Task<T> d(Activity activity, d_2<? super T> listener) {
        if (exception == null) {
            listener.a(result);
        }
        return this;
    }

    /** Adds a failure listener: called at once when the task failed. */
    public Task<T> c(Activity activity, c_2 listener) {
        if (exception != null) {
            listener.a(exception);
        }
        return this;
    }
}
