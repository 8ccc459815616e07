// Stand-in for Google Play services' sign-in result (the name the in-tree signin copies use): a
// status code, 0 for success.
package result;

public final class SignInResult {
    private final int statusCode;

    public SignInResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
