// Stand-in for Google Play services' ApiException (the name the in-tree sign-in copies use): a
// failed call with its Status.
package app.api;

import com.google.android.gms.common.api.Status;

public class ApiCallException extends Exception {
    private final Status status;

    public ApiCallException(Status status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
