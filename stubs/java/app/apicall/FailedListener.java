// Stand-in for Google Play services' connection failure callback (the name the in-tree sign-in
// copies use).
package app.apicall;

public interface FailedListener {
    void onConnectionFailed(int errorCode);
}
