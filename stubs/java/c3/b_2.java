// Stand-in for Google Play services' ApiException (obfuscated name c3.b_2): a failed call with its
// status code.
package c3;

public class b_2 extends Exception {
    private final int statusCode;

    public b_2(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
