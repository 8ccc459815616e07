package app.storage;

import app.track3.Waypoint;

/**
 * Told by the StorageService of every change to the track library (names as in tracks/, sizes in
 * bytes).
 */
public interface StorageListener {
    void onTrackAdded(String name);

    void onTrackChanged(String name);

    void onTrackRemoved(String name);

    void onTrackSizeChanged(String name, int size);

    void onTrackEntry(String name, Waypoint entry);

    void onTrackDownloaded(String name, int size);

    void onTrackLoaded(String name, int size);

    void onTrackWritten(String name, int size);

    void onRecordingStarted(String name, int size);

    void onRecordingStopped(String name, int size);

    void onTitleChanged(String name);

    void onUploadStart(String name, int progress);

    void onUploadFinished(String name);
}
