/*
 * Records incoming position samples into a track sheet of a map editor file, and keeps a running
 * pace estimate. beginRecording registers the recorder as a position listener, picks or creates
 * the target sheet through prepareTrack and, in route mode, starts a RouteTracker. Each onSample
 * call builds a TrackPoint and drops it according to the pause window, the storage permission, the
 * route-mode rule and the filter chosen by recordMode. It then updates a ten-slot ring of
 * distance/time pairs that currentSpeed reads back, and appends the point through addPoint, which
 * saves at most once per saveInterval. pause and resume detach and reattach the position listener;
 * stopRecording saves, detaches and renames the file under a date-based name.
 */
package app.track3;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SpeechText;
import app.core.KeyValueListener;
import app.editor.MapEditor;
import app.editor.TimedEntry;
import app.geo.mark.MoveFilter;
import app.json.JsonItem;
import app.map4.Track;
import app.nav.NavListener;
import app.util.ConfigStore;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.TrackPoint;
import app.util.Waypoint;

import java.util.Vector;

public class TrackRecorder implements NavListener, KeyValueListener {
    int minInterval = 0;
    int minDistance = 0;
    /**
     * intervalSteps and distanceSteps are read together at index recordMode - 2, so modes 2 to 16
     * each pick a pair; mode 7 reads index 5 and gives a 2 second interval and distance 2.
     */
    final int[] intervalSteps = new int[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};
    final int[] distanceSteps = new int[]{1, 2, 3, 4, 5, 2, 3, 4, 5, 3, 4, 5, 4, 5, 5};
    /**
     * Position of the last move counted towards the speed slots; together with speedStartTime it
     * is the reference for the next distance step.
     */
    int speedX;
    int speedY;
    PointFilter pointFilter = new PointFilter();
    int spareValue = 0;
    int spareValue2 = 0;
    byte[] rawData = null;
    private String trackName = null;
    IntPoint startPoint = null;
    IntPoint endPoint = null;
    /**
     * Mode 0 keeps every sample, mode 1 runs samples through pointFilter and removes spikes on
     * save, and any other mode uses the step tables; loadRecordMode re-reads it from the TRM
     * setting.
     */
    int recordMode = GameEngine.getIntSetting("TRM", 1);
    MoveFilter moveFilter = new MoveFilter();
    int lastTime = 0;
    int lastX = 0;
    int lastY = 0;
    public Track track = null;
    MapEditor trackFile = null;
    /**
     * Milliseconds between automatic saves in addPoint, compared against differences of
     * GameEngine.startTime.
     */
    int saveInterval = 60000;
    int firstTime = 0;
    /**
     * Time at which the open speed slot began; 0 means no reference point yet, and currentSpeed
     * then returns 0. speedDistance is the distance gathered since then, in scaledDistance times
     * 1000.
     */
    int speedStartTime = 0;
    int speedDistance = 0;
    final int slotCount = 10;
    /**
     * slotIndex is the next ring slot to overwrite in slotDistances and slotTimes, wrapping to 0
     * at slotCount.
     */
    int slotIndex = 0;
    int[] slotDistances;
    int[] slotTimes;
    /**
     * When not -1, the next sample is stored as a Waypoint of this type instead of a normal track
     * point, and the field is then reset to -1.
     */
    int pendingType = -1;
    boolean routeMode = false;
    /** The route being played into the recording in route mode, null when none. */
    RouteTracker routeTracker = null;
    boolean paused = false;
    /**
     * GameEngine.startTime value before which onSample drops samples; set by pauseFor.
     */
    long pauseUntil = 0;
    long lastSaveTime = GameEngine.startTime;

    public TrackRecorder() {
        this.slotDistances = new int[this.slotCount];
        this.slotTimes = new int[this.slotCount];
        loadRecordMode();
    }

    /**
     * Renames the current file in the folder named by string 906 to a name that uniqueTrackName
     * derives from today's date in the "Ymd" pattern.
     */
    private void archiveTrackFile() {
        String currentPath = GameEngine.getLocalizedString(906) + "/" + this.trackFile.getName();
        String archivePath = GameEngine.getAudioManager().uniqueTrackName(GameEngine.getLocalizedString(906) + "/" + DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd"));
        GameEngine.getAudioManager().renameTrackFile(currentPath, archivePath, true);
    }

    /**
     * The position listener is added before prepareTrack and before the speed index is reset. A
     * route is played only in route mode and only when the track named by string 413 exists and
     * has a sheet.
     */
    private boolean beginRecording(String name, MapEditor editor, int mode) {
        GameEngine.getStorage().addPositionListener(this, 1);
        prepareTrack(name, editor, mode);
        GameEngine.showMessage(GameEngine.getLocalizedString(412));
        GameEngine.logInfo(SpeechText.format(13));
        resetSpeedIndex();
        GameEngine.addListener(this);
        if (this.routeMode) {
            MapEditor route = GameEngine.getAudioManager().getTrack(GameEngine.getLocalizedString(413));
            if (route != null && route.findBestSheet() != null) {
                this.routeTracker = new RouteTracker(route.findBestSheet(), this);
                this.routeTracker.start();
            }
        }
        return true;
    }

    /** Stops playing a route into the recording (route mode); the recording itself goes on. */
    public void stopRoute() {
        // The field is read and cleared before interrupting, so any later call finds null and the
        // same tracker is interrupted at most once.
        RouteTracker tracker = this.routeTracker;
        this.routeTracker = null;
        if (tracker != null) {
            tracker.interrupt();
        }
    }

    /**
     * Chooses the sheet to record into. With no sheet, a new one is added. With mode 1 and a
     * non-empty sheet, a fresh sheet is added. With mode -1 and a non-empty sheet, recording
     * continues it, and its last point seeds lastTime, lastX and lastY so that the interval and
     * distance filters measure from there. Any other case reuses the sheet with lastTime 0.
     */
    private boolean prepareTrack(String name, MapEditor editor, int mode) {
        this.trackName = name;
        this.trackFile = editor;
        this.lastTime = 0;
        this.track = editor.findBestSheet();
        if (this.track == null) {
            this.track = new Track();
            this.trackFile.addSheet(this.track);
        } else if (this.track.count() != 0 && mode == 1) {
            this.track = new Track();
            this.trackFile.addSheet(this.track);
            this.lastTime = 0;
        } else if (this.track.count() != 0 && mode == -1) {
            TrackPoint p = this.track.lastPoint();
            if (p != null) {
                if (p.kind != 1) {
                    // The kind change is made on a clone, so the point stored in the sheet keeps
                    // its own kind.
                    p = (TrackPoint) p.clone();
                    p.kind = (byte) 1;
                }
                this.lastTime = p.time;
                this.lastX = p.x;
                this.lastY = p.y;
            } else {
                this.lastTime = 0;
            }
        }
        // Sheet colour comes from the TRC setting, -1 when unset.
        this.track.color = GameEngine.getIntSetting("TRC", -1);
        if (!this.track.hasAuthor(GameEngine.settings.userId)) {
            // No author while nobody is logged in (createCurrent gives null).
            TimedEntry author = TimedEntry.createCurrent();
            if (author != null) this.track.addAuthor(author);
        }
        return true;
    }

    /**
     * Adds the waypoint to the file as a map object; any exception is printed and not passed on.
     */
    public void addEntry(app.waypoint.Waypoint entry) {
        try {
            JsonItem entryJson = new JsonItem(11, "", null);
            entryJson.addItem(entry.toJson());
            this.trackFile.addMapObject(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The save check uses GameEngine.startTime, so with a last save at 10000 and the current value
     * 70000, the 60000 ms interval is reached and the track is saved.
     */
    void addPoint(TrackPoint point) {
        this.track.insertPoint(-1, point);
        long time = GameEngine.startTime;
        if ((time - this.lastSaveTime) >= this.saveInterval) {
            this.lastSaveTime = time;
            saveTrack();
        }
    }

    public void saveTrack() {
        try {
            // Only mode 1 removes spikes and recalculates the sheet before writing; the serialized
            // bytes are then imported under the file's name in the folder named by string 906.
            if (this.recordMode == 1) {
                this.track.removeSpikes(0, 0);
                this.track.recalculate();
            }
            this.trackFile.saveTrack(true, true);
            byte[] bytes = this.trackFile.serialize();
            if (bytes != null) {
                String fileName = GameEngine.getLocalizedString(906) + "/" + this.trackFile.getName();
                GameEngine.getAudioManager().importTrackBytes(bytes, fileName);
            }
        } catch (Exception ex) {
            GameEngine.logError(-1177, ex);
        }
    }

    public MapEditor getTrackFile() {
        return this.trackFile;
    }

    public String getTrackName() {
        return this.trackName;
    }

    /**
     * External speed wins when storage has one. Otherwise the result is seconds per 1000 distance
     * units, taken over the open slot plus closed slots, newest first.
     */
    public int currentSpeed() {
        int totalDistance;
        int totalSpeed;
        if (GameEngine.getStorage().hasExternalSpeed()) {
            return GameEngine.getStorage().getExternalSpeed();
        }

        if (this.speedStartTime == 0)
            return 0;

        totalSpeed = 0;
        totalDistance = this.speedDistance + totalSpeed;
        totalSpeed = (GameEngine.getStorage().getTimeSeconds() - this.speedStartTime) + 0;
        // i runs from slotIndex + 9 down to slotIndex, so at most ten slots are read; values of 10
        // or more wrap by subtracting slotCount. With slotIndex 3 the slots are read as 2, 1, 0, 9
        // and so on down to 3.
        int i = ((this.slotIndex + slotCount) - 1);

        // walk the ring buffer from the newest slot back until about 1000 units of distance are covered
        while (true) {

            if (i >= this.slotIndex) {

                int slot;

                if (i >= slotCount) {
                    slot = i - slotCount;
                } else {
                    slot = i;
                }
                totalSpeed += this.slotTimes[slot];
                totalDistance += this.slotDistances[slot];
                // Summing stops once more than 1000 units are covered. An open slot of 30 s and
                // 200 units plus a slot of 60 s and 900 units gives 90 s over 1100 units, and 90 *
                // 1000 / 1100 = 81.
                if (totalDistance > 1000) {
                    break;
                }

                i = i - 1;
            } else {

                break;
            }
        }

        // With no distance at all the result is 0 rather than a division by zero.
        if (totalDistance == 0) {

            totalSpeed = 0;
        } else {

            totalSpeed = (totalSpeed * 1000) / totalDistance;
        }
        return totalSpeed;
    }

    public Track getCurrentTrack() {
        return this.track;
    }

    public void setMinInterval(int seconds) {
        this.minInterval = seconds;
    }

    public Track getTrack() {
        return this.track;
    }

    public MapEditor getEditor() {
        return this.trackFile;
    }

    @Override
    public void putValue(String key, String value) {
        // A TRM change reloads the thresholds and clears the point filter, so points held under
        // the old mode are dropped.
        if (key.equals("TRM")) {
            loadRecordMode();
            this.pointFilter.reset();
        }
    }

    public void insertTracks(Vector<TrackPoint> points) {
        try {
            this.pointFilter.reset();
            // In mode 1 the points pass through a temporary Track to remove spikes before they are
            // handed to the file with moveFilter.
            if (this.recordMode == 1) {
                Track track = new Track();
                track.appendAll(points, 0);
                track.removeSpikes(0, 0);
                points = track.getPoints();
            }
            getTrackFile().addTracks(points, this.moveFilter);
        } catch (Exception e) {
            GameEngine.logTrace("Insert Magic Track Failed:" + e);
            e.printStackTrace();
        }
    }

    public boolean isNamed(String s) {
        return this.trackName.equals(s);
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Mode 1 leaves minInterval and minDistance as they are, because pointFilter does the thinning
     * in that mode.
     */
    void loadRecordMode() {
        this.recordMode = GameEngine.getIntSetting("TRM", 1);
        int interval;
        if (this.recordMode == 0) {
            this.minDistance = 0;
            this.minInterval = 0;
        } else if (this.recordMode != 1) {
            this.minInterval = this.intervalSteps[this.recordMode - 2];
            interval = this.distanceSteps[this.recordMode - 2];
            this.minDistance = interval;
        }
    }

    /**
     * Same sheet choice as prepareTrack with mode 1, but trackFile must already be set by a
     * started recording.
     */
    public void startNewTrack() {
        this.track = this.trackFile.findBestSheet();
        if (this.track == null) {
            this.track = new Track();
            this.trackFile.addSheet(this.track);
        } else if (this.track.count() > 0) {
            this.track = new Track();
            this.trackFile.addSheet(this.track);
        }
        this.track.color = GameEngine.getIntSetting("TRC", -1);
        this.lastTime = 0;
    }

    @Override
    public void onLocation(double x, double y, double z) {
    }

    @Override
    public void onSample(int mode, int frequency, int verticalAccuracy, int latitudeE6, int longitudeE6, int rawSpeed, int verticalSpeed, int satellites, int hdop, int vdop, int accuracy, int temperature, int pressure) {
        try {
            // A pending waypoint is stored before the pause, permission and route checks and ends
            // the call; if building it throws, the sample falls through to normal processing.
            if (this.pendingType != -1) {
                this.pointFilter.reset();
                rawSpeed /= 1000;

                Waypoint waypoint = new Waypoint(GameEngine.getStorage().getWaypointIndex());
                waypoint.time = frequency;
                waypoint.elevationRaw = longitudeE6;
                waypoint.speed = rawSpeed;
                waypoint.satellites = (byte) satellites;
                waypoint.accuracy = (short) accuracy;
                waypoint.hdop = (byte) hdop;
                waypoint.vdop = (byte) vdop;
                waypoint.pressure = pressure;
                waypoint.temperature = (byte) temperature;
                waypoint.elevation = longitudeE6;
                waypoint.setType(this.pendingType);
                addPoint(waypoint);
                this.pendingType = -1;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (GameEngine.startTime < this.pauseUntil) {
            GameEngine.logWarning("Record Pause , resume After " + (this.pauseUntil - GameEngine.startTime) / 1000);
            return;
        }
        if (!GameEngine.getStorage().isRecordingAllowed()) {
            return;
        }
        // Route mode accepts only samples whose longitudeE6, rawSpeed and verticalSpeed are all
        // zero; normal mode drops exactly those samples.
        if (this.routeMode) {
            if (longitudeE6 != 0 || rawSpeed != 0 || verticalSpeed != 0) {
                return;
            }
        } else if (longitudeE6 == 0 && rawSpeed == 0 && verticalSpeed == 0) {
            return;
        }
        rawSpeed /= 1000;
        TrackPoint trackPoint = new TrackPoint(latitudeE6, verticalAccuracy, (byte) 1);
        trackPoint.time = frequency;
        trackPoint.elevationRaw = longitudeE6;
        trackPoint.speed = rawSpeed;
        trackPoint.satellites = (byte) satellites;
        trackPoint.accuracy = (short) accuracy;
        trackPoint.hdop = (byte) hdop;
        trackPoint.vdop = (byte) vdop;
        trackPoint.pressure = pressure;
        trackPoint.temperature = (byte) temperature;
        trackPoint.elevation = longitudeE6;
        int radius;
        long now = System.currentTimeMillis();
        // The view radius is stored only when the sample time is within 10 seconds of the wall
        // clock, otherwise 0; it is kept as its low 8 bits, so 300 becomes 44.
        if (Math.abs((now / 1000) - (long) frequency) < 10) {
            radius = GameEngine.gameView.currentRadius();
        } else {
            radius = 0;
        }
        radius = radius & 255;
        trackPoint.radius = (byte) (radius & 255);
        trackPoint.deviceId = GameEngine.getStorage().getDeviceId();
        if (this.recordMode == 1) {
            // pointFilter can return null to hold a point back; the null check below then drops
            // it.
            trackPoint = this.pointFilter.add(trackPoint, mode);
        } else {
            // Other modes drop a sample when it is closer in time than minInterval or closer than
            // minDistance in summed x and y difference. In mode 0 both limits are 0, so only
            // samples that go back in time are dropped.
            if (frequency - this.lastTime < this.minInterval) {
                return;
            }

            if (Math.abs(this.lastY - verticalAccuracy) + Math.abs(this.lastX - latitudeE6) < this.minDistance) {
                return;
            }

            this.lastTime = frequency;
            this.lastX = latitudeE6;
            this.lastY = verticalAccuracy;
        }
        if (trackPoint == null) {
            return;
        }

        trackPoint.elevation = trackPoint.elevationRaw;
        if (trackPoint.pressure != 0) {
            // Heading is derived from pressure only when pressure is set.
            trackPoint.heading = FileUtil.toHeading(trackPoint.pressure);
        }

        // A move counts only when it is more than 20 units away in summed x and y difference. A
        // slot closes when more than 90 seconds have passed or more than 100 units have gathered;
        // it then stores the pair at slotIndex and starts the next slot from this point.
        if (this.speedStartTime != 0 && (this.speedX != 0 || this.speedY != 0)) {
            // only count moves of more than 20 units towards the speed slots
            if (Math.abs(this.speedX - trackPoint.x) + Math.abs(this.speedY - trackPoint.y) > 20) {
                int distance = (int) (GeoPoint.scaledDistance(this.speedY, this.speedX, trackPoint.y, trackPoint.x) * 1000.0d);
                this.speedX = trackPoint.x;
                this.speedY = trackPoint.y;
                this.speedDistance += distance;
                if (trackPoint.time - this.speedStartTime > 90 || this.speedDistance > 100) {
                    this.slotDistances[this.slotIndex] = this.speedDistance;
                    this.slotTimes[this.slotIndex] = trackPoint.time - this.speedStartTime;
                    this.speedDistance = 0;
                    this.speedStartTime = trackPoint.time;
                    int next = this.slotIndex + 1;
                    this.slotIndex = next;

                    if (next >= this.slotCount) {
                        this.slotIndex = 0;
                    }
                }
            }
        } else {
            // With no reference yet, this point becomes the reference and every slot is cleared;
            // firstTime keeps the first such time.
            this.speedStartTime = trackPoint.time;
            if (this.firstTime == 0) {
                this.firstTime = this.speedStartTime;
            }

            this.speedX = trackPoint.x;
            this.speedY = trackPoint.y;
            this.speedDistance = 0;
            this.slotIndex = 0;
            for (int i = 0; i < this.slotCount; i++) {
                this.slotTimes[i] = 0;
                this.slotDistances[i] = 0;
            }
        }

        try {
            // Points arrive only after a sheet exists; an addPoint failure is logged and does not
            // stop sampling.
            if (this.track != null) {
                addPoint(trackPoint);
            }
        } catch (Exception e) {
            GameEngine.logException(e);
        }
    }

    /**
     * Only the write position is reset; old slot values stay until they are overwritten.
     */
    void resetSpeedIndex() {
        this.slotIndex = 0;
    }

    /**
     * Saves before detaching the listener, so the last points are on disk when recording stops.
     */
    public void pause() {
        if (!this.paused) {
            try {
                saveTrack();
                this.paused = true;
                GameEngine.showMessage(GameEngine.getLocalizedString(414));
                GameEngine.logInfo(SpeechText.format(14));
                GameEngine.getStorage().removePositionListener(this, 1);
            } catch (Exception e) {
                GameEngine.logError(-1177, e);
            }
        }
    }

    /**
     * Unlike pause, the listener stays attached; onSample drops samples until startTime reaches
     * pauseUntil.
     */
    public void pauseFor(int sec) {
        try {
            this.pauseUntil = GameEngine.startTime + sec * 1000;
        } catch (Exception e) {
            GameEngine.logError(-1177, e);
        }
    }

    public void resume() {
        resetSpeedIndex();
        if (this.paused) {
            this.paused = false;
            GameEngine.showMessage(GameEngine.getLocalizedString(415));
            GameEngine.logInfo(SpeechText.format(15));
            GameEngine.getStorage().addPositionListener(this, 1);
        }
    }

    public boolean startRecording(String name, int mode) {
        return beginRecording(name, GameEngine.getAudioManager().getTrack(name), mode);
    }

    /**
     * Each step is guarded separately, so a failed save still detaches the listener; the archive
     * rename comes last so that it moves the freshly saved file.
     */
    public void stopRecording() {
        stopRoute();
        try {
            saveTrack();
        } catch (Exception ex) {
            GameEngine.logError(-1177, ex);
        }
        try {
            GameEngine.getStorage().removePositionListener(this, 1);
        } catch (Exception ex) {
            GameEngine.logError(-1177, ex);
        }
        ConfigStore.removeListener(this);
        archiveTrackFile();
    }

}
