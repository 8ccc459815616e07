// Stand-in for Google Play services' remote call (the name the in-tree sign-in copies use): runs
// on the connected client (first argument) and completes the task source (second).
package app.apicall;

public interface RemoteCall {
    void accept(Object client, Object taskSource);
}
