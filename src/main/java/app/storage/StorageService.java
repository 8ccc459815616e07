package app.storage;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.Destroyable;
import app.editor.MapEditor;
import app.map4.Track;
import app.track3.TrackRecorder;
import app.tracking.TrackingManager;
import app.waypoint.Waypoint;

import java.util.Set;
import java.util.Vector;

/**
 * The track library: local track files under tracks/, the recording, and the cloud copies. The
 * program's one instance is GameEngine.getAudioManager(); its listeners hear of every change.
 */
public interface StorageService extends Destroyable {
    void stopAndSave();

    String currentDateKey();

    String dateKeyOf(long millis);

    boolean saveTrack(String name, byte[] data);

    String uniqueTrackName(String base);

    MapEditor createTrack(String name);

    MapEditor createTrack(String name, GeoPoint offset);

    boolean promptRename(String name, String suggested);

    app.track3.Waypoint getDownloadEntry(String selected);

    MapEditor openTrack(String name);

    boolean renameTrackFile(String oldName, String newName, boolean imported);

    boolean isValidTrackName(String name);

    int trackSize(String name);

    void exportSelected(Vector<String> tracks, int type);

    void addListener(StorageListener listener);

    Vector<String> getRecent();

    boolean isRecording();

    void enqueueUpload(String name, int order, boolean start);

    void notifyChanged(String name);

    void fetchTrack(int remoteId, String name);

    void stopRecording();

    void removeListener(StorageListener listener);

    void setRecordMode(int mode);

    String exportToFile(String name, int type);

    boolean isCurrentTrack(String name);

    Set<String> cachedNames();

    MapEditor getTrack(String name);

    boolean promptSaveBytes(byte[] data, String suggested);

    void closeTrack(String name);

    boolean isComplete();

    void downloadTrack(int trackId, String localName);

    boolean canStop();

    boolean ensureFolder(String folderName);

    void reloadTracks(boolean initialLoad);

    void destroy();

    boolean renameTrack(String oldName, String newName);

    void removeTrack(String name, boolean imported);

    void promptNewTrack(GeoPoint offset, boolean recorded);

    void notifyGroupChanged(String groupId);

    void shareTrack(MapEditor track, boolean close);

    void cacheTrack(String name);

    String[] listTracksIn(String parent);

    boolean isTrackOpen(String name);

    void mergeTracks(String name1, String name2);

    void onEvent(String event);

    String[] listFolders();

    void pauseRecording();

    void addRecordPoint(Waypoint point);

    boolean isPendingTrack(String name);

    void deleteRemoteTrack(int remoteId);

    String[] listTracks();

    boolean deleteTrack(String name);

    boolean hasTrackFile(String trackFileName);

    boolean importTrackBytes(byte[] bytes, String name);

    boolean isRecordingTrack(String name);

    boolean appendPoint(String name, int type, byte[] data);

    void notifyTrackWritten(String name, int len);

    TrackRecorder getRecorder();

    boolean isOpenOrCached(String name);

    void closeOpenTrack(String name);

    void releaseRecorder();

    void syncTrackList(String subpath);

    boolean writeTrackFile(String name, byte[] file, boolean overwrite);

    String readTrackMd5(String name);

    void openAndRecord(String name, int order);

    void promptUploadPending();

    boolean startRecording(String name, int order);

    // The names other screens use for the members above

    default boolean writeTrackBytes(byte[] data, String name) {
        return importTrackBytes(data, name); // the editor's file name, "tracks/x.ltt"
    }

    default boolean saveExisting(byte[] data, String name) {
        return writeTrackFile(name, data, true);
    }

    default boolean saveNew(byte[] data, String name) {
        return saveTrack(uniqueTrackName(name), data);
    }

    default boolean saveTrackFile(String name, byte[] data) {
        return saveTrack(name, data);
    }

    default boolean createFile(String name, byte[] data) {
        return saveTrack(name, data);
    }

    default String nextStoreName(String name) {
        return uniqueTrackName(name);
    }

    default boolean deleteTrackFile(String name) {
        return deleteTrack(name);
    }

    default boolean renameTrackFile(String oldName, String newName) {
        return renameTrack(oldName, newName);
    }

    default TrackRecorder getTrackRecorder() {
        return getRecorder();
    }

    default boolean hasTrack() {
        return isRecording();
    }

    default Track getCurrentTrack() {
        TrackRecorder recorder = getRecorder();
        return recorder == null ? null : recorder.getCurrentTrack();
    }

    default boolean isActive(String name) {
        return isTrackOpen(name);
    }

    default boolean hasEditor(String name) {
        return isTrackOpen(name);
    }

    default MapEditor activate(String name) {
        return openTrack(name);
    }

    default MapEditor loadTrack(String name) {
        return openTrack(name);
    }

    default void deactivate(String name) {
        closeTrack(name);
    }

    default MapEditor getEditor(String name) {
        return getTrack(name);
    }

    default MapEditor createEditor(String name, GeoPoint offset) {
        return createTrack(name, offset);
    }

    default String formatDate(long millis) {
        return dateKeyOf(millis);
    }

    default String getDateText() {
        return currentDateKey();
    }

    default void setTrackSize(String name, int size) {
        notifyTrackWritten(name, size);
    }

    /**
     * Whether the cloud copies are known: the last sync of the whole track list came back.
     */
    default boolean isAvailable() {
        return isComplete();
    }

    /**
     * Appends a block of the given type to the track named by name (appendPoint); the device
     * downloads keep their command replies (11) and points (13) this way.
     */
    default boolean saveRecord(String name, int type, byte[] data) {
        return appendPoint(name, type, data);
    }

    default boolean writeChunk(String name, int type, byte[] data) {
        return appendPoint(name, type, data);
    }

    default void storeWaypoint(Waypoint point) {
        addRecordPoint(point);
    }

    default void submitWaypoint(Waypoint point) {
        addRecordPoint(point);
    }

    /**
     * A waypoint taken now goes into the recording.
     */
    default boolean isPickingWaypoint() {
        return isRecording();
    }

    // The names the track library screen (app.footprint.TrackBrowser) uses

    /** The cloud entry of a track (remote id, MD5s, size, share flag), null when the sync has none. */
    default app.track3.Waypoint getCacheInfo(String name) {
        return getDownloadEntry(name);
    }

    /** Downloads the cloud copy of a track into the library (its row's download item). */
    default void removeData(int remoteId, String name) {
        downloadTrack(remoteId, name);
    }

    /** Shows the cloud copy of a track on the map under the given name, without a local file. */
    default void renameRecord(int remoteId, String name) {
        fetchTrack(remoteId, name);
    }

    /** Asks for a name and saves a copy of the track under it, the given name suggested. */
    default void duplicateEntry(String name, String suggested) {
        promptRename(name, suggested);
    }

    /** Moves a track into the folder under tracks/, keeping its own name. */
    default void moveToGroup(String name, String folder) {
        renameTrack(name, folder + "/" + name.substring(name.lastIndexOf('/') + 1));
    }

    /** The new-track item: asks for a name and creates the track, recording it when asked. */
    default void saveLibrary(GeoPoint offset, boolean recorded) {
        promptNewTrack(offset, recorded);
    }

    /** The list screen holds its rows: refill the cache (when forced or empty) and sync. */
    default void commitList(boolean force) {
        reloadTracks(force);
    }

    /** Exports a track in the chosen format (0 KML, 1 GPX). */
    default void setRank(String name, int type) {
        exportToFile(name, type);
    }

    /** The track is open on the map in an active editor. */
    default boolean isOpenable(String name) {
        return isTrackOpen(name);
    }

    /** The track is shown on the map or held open, so it can't be deleted or moved. */
    default boolean isDownloadPending(String name) {
        return isOpenOrCached(name);
    }

    /** The track is being downloaded. */
    default boolean isLockedEntry(String name) {
        return isCurrentTrack(name);
    }

    /** The track is waiting for or in its upload. */
    default boolean isMarkedEntry(String name) {
        return isPendingTrack(name);
    }

    /** Stops a route being played into the recording (route mode); the recording goes on. */
    default void stopPlayback() {
        TrackRecorder recorder = getRecorder();
        if (recorder != null) {
            recorder.stopRoute();
        }
    }

    // The names the device's track download (app.gps.TrackDownloadPage) uses

    /** The track a device download is stored under: the given name, numbered when it is taken. */
    default String toRecordName(String name) {
        return uniqueTrackName(name);
    }

    /** Writes a track file afresh; null data gives a new version 1 file with its author block. */
    default boolean writeRecord(String name, byte[] data) {
        return writeTrackFile(name, data, true);
    }

    /** Overwrites bytes of an existing track file from the given offset. */
    boolean writeRecordAt(String name, int offset, byte[] data);

    /** Whether points pulled from a device are relayed to the server (the iGate switch GIM). */
    default boolean isSyncEnabled() {
        return GameEngine.getIntSetting("GIM", 0) == 1;
    }

    /** The relay of pulled device points. */
    default TrackingManager getUploader() {
        return (TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class);
    }

    /** While a track records, the Activity hands the hardware keys to the engine. */
    default boolean isBusy() {
        return isRecording();
    }

    /**
     * The Bluetooth device sets how often it reports while it transmits ($RFTXS): the recording
     * keeps at most one point per that many seconds.
     */
    default void setUpdateInterval(int seconds) {
        TrackRecorder recorder = getRecorder();
        if (recorder != null) {
            recorder.setMinInterval(seconds);
        }
    }
}
