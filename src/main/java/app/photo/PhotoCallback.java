package app.photo;

/**
 * Told when the camera has finished taking a photo into the file it was given.
 */
public interface PhotoCallback {
    void onResult(boolean success);
}
