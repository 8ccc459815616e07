/*
 * Reports an upload's outcome; EventUploader passes the server id after success and the local id
 * after a rejection.
 */
package app.anchor;

public interface UploadCallback {

    public void onResult(boolean success, long id);
}
