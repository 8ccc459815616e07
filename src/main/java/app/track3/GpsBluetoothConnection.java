/*
 * Drives a GPS receiver over a Bluetooth byte stream, sending CRLF-terminated text commands that
 * start with "$" and queueing bulk navigation and aiding payloads through GpsDownloader. The
 * handshake is a state machine: callbacks and parsers call requestMode to queue target states, and
 * onUpdate takes one request per frame, runs its handler and adopts the state only when the
 * handler accepts it. Position, speed and quality updates are written into the shared ViewState
 * fix under its lock. Fixes are passed to storage only while output is enabled and the fix is
 * stable. Satellites are kept both in a map and in a sorted vector under a shared key, and a table
 * of system runs lets a placeholder system code be resolved.
 */
package app.track3;

import app.GameEngine;
import app.debug.MrTestScreen;
import app.geo.mark.NavigationEngine;
import app.gps.ChannelEditor;
import app.gps.DeviceConfig;
import app.gps.DeviceSettingsPanel;
import app.gps.GpsDownloader;
import app.gps.GpsSyncTask;
import app.gps.MainMenu;
import app.gps.PartitionPanel;
import app.gps.PibListPage;
import app.gps.RadioListener;
import app.gps.SatMessage;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.Track;
import app.nav.SatelliteInfo;
import app.nav.ViewState;
import app.ui3.Dismissable;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.Listener;
import device.StreamDevice;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GpsBluetoothConnection extends StreamDevice implements Listener, LocationSource {
    /**
     * Static, so all connections share it: updateAidingData asks the server at most once an hour
     * across instances, and the time is updated only when a request was actually sent.
     */
    static volatile long lastAidingCheck;
    /**
     * Created and started in onStarted when the link comes up; onClose flags it stopped and drops
     * the reference.
     */
    volatile PacketReader readerThread;
    final int workModeIdle;
    final int workModeReady;
    final int workModeNone;
    /**
     * -1 while not connected, 0 while connected but still in the handshake, and 1 once ready;
     * isReady and isIdle compare against 1.
     */
    int workMode;
    /**
     * These three flags make onUpdate query the version once the device's download queue has
     * nothing pending, then clear all three together.
     */
    volatile boolean navigationQueued;
    volatile boolean dataQueued;
    volatile boolean versionRefreshRequested;
    /**
     * Set by requestVersion and cleared by onVersionReceived.
     */
    volatile boolean versionQueried;
    boolean reserved;
    /**
     * Written by the parser methods under synchronized (fix); isFixFresh and copyLocation read it
     * without taking the lock.
     */
    volatile ViewState fix;
    /**
     * Set when request 2 is accepted; it enables the full menu in showMenu and the buffer flush in
     * onClose.
     */
    volatile boolean handshakeDone;
    /**
     * Handshake state, using the codes that stateName names (0, 1, 2, 3, 4, 10, 11, 12, 100); it
     * is assigned only in the constructor, onUpdate, onStarted and close.
     */
    private volatile int state;
    /**
     * Created or reset by startMagicSync when state 10 is accepted, and dropped by onSyncOk and
     * onSyncFailed.
     */
    volatile GpsSyncTask magicSync;
    /**
     * Keyed by system << 16 | prn, the same key findSatellite and purgeStaleSatellites use.
     */
    public Hashtable<Integer, SatelliteInfo> satelliteMap;
    /**
     * Kept sorted by the same key; every change and copy locks this vector itself.
     */
    public Vector<SatelliteInfo> satellites;
    public Vector<RadioListener> listeners;
    public volatile DeviceConfig versionInfo;
    volatile long lastTrackInfoTime;
    /**
     * isRecentlyActive tests it against 3 seconds, and onUpdate tests it against 2 seconds before
     * leaving state 1.
     */
    public volatile long lastActivityTime;
    /**
     * The size of the navigation data last sent to the device.
     */
    int navigationDataSize = -1;
    public volatile long outputStartTime;
    /**
     * Number of valid fixes in a row; setPosition resets it on an invalid fix, and startOutput and
     * stopOutput reset it as well.
     */
    public int validFixCount;
    public int invalidFixCount;
    public long okSince;
    /**
     * Counts every valid fix; unlike validFixCount, no method here resets it.
     */
    public int totalValidFixes;
    /**
     * Start time for the handshake retry window in handleForward; the constructor sets it, so the
     * zero branch there is taken only if it is cleared.
     */
    volatile long queryStartTime;
    public volatile Hashtable<Integer, SatMessage> deviceMap;
    boolean syncEnabled;
    volatile boolean outputEnabled;
    boolean showInfo;
    boolean keepAlive;
    /**
     * Concurrent because requestMode can be called from any thread, while the update loop polls
     * it.
     */
    Queue<Integer> stateRequests;
    /**
     * Time of the last accepted or refused request or forced state change; state 1 uses it to time
     * its 5-second polling phase.
     */
    long stateChangedAt;
    long lastQueryTime;
    /**
     * currentSystemIndex picks the run of systemIds that stands for system 78 in
     * markSatelliteSeen; lastSystemIndex is the last slot addSatellite filled.
     */
    int currentSystemIndex;
    int lastSystemIndex;
    int[] systemIds;

    public GpsBluetoothConnection(String name, String address, boolean syncEnabled) {
        super(name, address);
        this.workModeIdle = 0;
        workModeReady = 1;
        workModeNone = -1;
        workMode = -1;
        navigationQueued = false;
        dataQueued = false;
        versionRefreshRequested = false;
        versionQueried = false;
        reserved = false;
        fix = new ViewState(1);
        handshakeDone = false;
        state = 0;
        magicSync = null;
        satelliteMap = new Hashtable<>();
        satellites = new Vector<>();
        listeners = new Vector<>();
        versionInfo = null;
        lastTrackInfoTime = 0L;
        lastActivityTime = 0L;
        outputStartTime = System.currentTimeMillis();
        validFixCount = 0;
        invalidFixCount = 0;
        okSince = 0L;
        totalValidFixes = 0;
        queryStartTime = System.currentTimeMillis();
        deviceMap = new Hashtable<>();
        this.syncEnabled = true;
        outputEnabled = false;
        showInfo = true;
        keepAlive = true;
        stateRequests = new ConcurrentLinkedQueue<>();
        stateChangedAt = System.currentTimeMillis();
        lastQueryTime = 0L;
        currentSystemIndex = 0;
        lastSystemIndex = 0;
        // systemIds has eight slots, so addSatellite may record at most eight system runs between
        // calls to resetBaseIndex.
        systemIds = new int[8];
        this.syncEnabled = syncEnabled;
    }

    /**
     * Converts the names to UTF-8 byte arrays through toByteArrays, then queues them the same way
     * as the byte-array overload.
     */
    public void sendCommand(byte[] data, int type, String[] names) {
        sendCommand(data, type, toByteArrays(names));
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        super.write(data, offset, length);
    }

    /**
     * Queues a navigation payload of under 65528 bytes, as GPSNAV for type 0 and as GPSNAB for any
     * other type. Each non-null part follows under GPSNCT, keyed type << 7 | index. For example,
     * type 1 and part 3 give 128 | 3 = 131. navigationQueued makes onUpdate query the version once
     * the queue drains. Larger payloads only show a toast.
     */
    public void sendCommand(byte[] data, int type, byte[][] parts) {
        if (data.length < 65528) {
            navigationQueued = true;
            GpsDownloader queue = GpsDownloader.forDevice(this);
            if (type == 0) {
                queue.enqueue("GPSNAV", null, data, GameEngine.getLocalizedString(1339), false);
            } else {
                queue.enqueue("GPSNAB", null, data, GameEngine.getLocalizedString(1340), false);
            }
            if (parts != null) {
                for (int index = 0; index < parts.length; index++) {
                    if (parts[index] != null) {
                        // key combines the navigation type with the part index
                        queue.enqueue("GPSNCT", type << 7 | index, parts[index], GameEngine.getLocalizedString(396), false);
                    }
                }
            }
        } else {
            FileUtil.toast(GameEngine.getLocalizedString(1158));
        }
    }

    /**
     * Ignores a listener already registered, so each listener is told once per event.
     */
    public void addListener(RadioListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Frames the aiding payload with a 12-byte header of three ints (a constant, the version and
     * the payload length), so a 40000-byte payload becomes a 40012-byte packet. Payloads of 65536
     * bytes or more are dropped silently.
     */
    public void sendAidingData(int version, byte[] data) {
        if (data.length < 65536) {
            byte[] packet = new byte[data.length + 12];
            // header: magic, version, payload length
            FileUtil.putInt(packet, 0, 1095520320);
            FileUtil.putInt(packet, 4, version);
            FileUtil.putInt(packet, 8, data.length);
            System.arraycopy(data, 0, packet, 12, data.length);
            GpsDownloader queue = GpsDownloader.forDevice(this);
            int status = queue.stateOf("GPSALP");
            // Only a status of -1 lets the packet be queued. Any other status leaves it unqueued
            // and shows a message whose second part depends on whether the status is 0.
            if (status == -1) {
                queue.enqueue("GPSALP", null, packet, "AGPS", false);
            } else {
                FileUtil.toast(new StringBuilder().append(GameEngine.getLocalizedString(1230)).append(GameEngine.getLocalizedString(status == 0 ? 932 : 933)).toString());
            }
        }
    }

    /**
     * systemIds records each run of satellites from one system in arrival order. A new slot is
     * used only when the system differs from the last one recorded. After resetBaseIndex sets
     * the index to -1, the first satellite fills slot 0.
     */
    public void addSatellite(SatelliteInfo satellite) {
        int lastIndex = this.lastSystemIndex;
        // First satellite after resetBaseIndex: the index goes from -1 to 0, and slot 0 takes its
        // system.
        if (lastIndex == -1) {
            int[] ids = this.systemIds;
            lastIndex++;
            this.lastSystemIndex = lastIndex;
            ids[lastIndex] = satellite.system;
        } else {
            int[] ids = this.systemIds;
            int lastSystem = ids[lastIndex];
            int system = satellite.system;
            // Only a change of system opens a new slot. Systems arriving as 1, 1, 2, 1 fill slots
            // 0 to 2 with 1, 2, 1.
            if (lastSystem != system) {
                lastIndex++;
                this.lastSystemIndex = lastIndex;
                ids[lastIndex] = system;
            }
        }
        // The key for system 2 and prn 5 is 131072 + 5 = 131077. A later satellite with the same
        // key replaces the map entry, while the vector below adds it only if contains finds no
        // equal element.
        satelliteMap.put(satellite.system << 16 | satellite.prn, satellite);
        // Insert and sort happen under the list lock, so copySatellites never copies a half-sorted
        // list. The sort uses the same key as the map, grouping satellites by system and then by
        // prn.
        synchronized (satellites) {
            if (!satellites.contains(satellite)) {
                satellites.add(satellite);
                Collections.sort(satellites, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        SatelliteInfo first = (SatelliteInfo) o1;
                        SatelliteInfo second = (SatelliteInfo) o2;
                        int firstSystem = first.system << 16;
                        int firstKey = first.prn | firstSystem;
                        int secondSystem = second.system << 16;
                        return firstKey - (second.prn | secondSystem);
                    }
                });
            }
        }
    }

    /**
     * The device gets the current Unix time in seconds.
     */
    public void sendVocInfo() {
        send("$GPVOC," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    public void markSatelliteSeen(int system, int prn) {
        // System 78 is replaced by the system at currentSystemIndex, which advanceActiveIndex advances and
        // resetActiveIndex sets back to 0.
        SatelliteInfo satellite = findSatellite(system == 78 ? systemIds[currentSystemIndex] : system, prn);
        // Unknown satellites are ignored; a match gets the current time in markedAt.
        if (satellite != null) {
            satellite.markedAt = System.currentTimeMillis();
        }
    }

    public void resetActiveIndex() {
        currentSystemIndex = 0;
    }

    /**
     * Decides whether a request for state 100 (forward) is accepted, depending on the current
     * state.
     */
    boolean handleForward() {
        int current = state;
        if (current != 0 && current != 1) {
            // State 4 moves to forward only when the work mode is ready; state 11 always does.
            if (current == 4) {
                return workMode == 1;
            }
            if (current == 11) {
                return true;
            }
            // Already forwarding: the track status is resent at most every 10 seconds while
            // navigation runs, and the request is refused, so the state stays 100.
            if (current == 100 && versionInfo != null && versionInfo.navEnabled && System.currentTimeMillis() - lastTrackInfoTime > 10000L
                    && (NavigationEngine.getInstance().isActive() || NavigationEngine.getInstance().isRouting())) {
                lastTrackInfoTime = System.currentTimeMillis();
                sendTrackInfo();
            }
        } else {
            // In states 0 and 1, the handshake is still polled. A zero start time is set, and a
            // retry is sent at once. After more than 10 seconds the request is accepted. Between 5
            // and 9 seconds each call sends a retry and refuses: 3 s refuses silently, 7 s
            // retries, 11 s accepts.
            if (queryStartTime == 0L) {
                queryStartTime = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - queryStartTime > 10000L) {
                    return true;
                }
                if (System.currentTimeMillis() - queryStartTime <= 5000L || System.currentTimeMillis() - queryStartTime >= 9000L) {
                    return false;
                }
            }
            sendQueryOkRetry();
        }
        return false;
    }

    /**
     * Makes the next addSatellite start recording system runs again from slot 0.
     */
    public void resetBaseIndex() {
        lastSystemIndex = -1;
    }

    /**
     * Same steps as onSyncOk after a failure toast; it always returns true, so state 12 is
     * adopted.
     */
    boolean onSyncFailed() {
        FileUtil.toast(GameEngine.getLocalizedString(1702));
        changeWorkMode(1);
        magicSync = null;
        if (syncEnabled) {
            syncDeviceData();
        }
        // Tested against the connection's own name, not versionInfo.model as in showMenu.
        if (name.startsWith("MR6") || name.startsWith("MR7")) {
            stopOutput();
        }
        return true;
    }

    /**
     * Sends status fields as "$GPSTAT,<status>,R,ADCG"; sendTrackInfo builds the fields.
     */
    public void sendStatus(String status) {
        send("$GPSTAT," + status + ",R,ADCG\r\n");
    }

    /**
     * Ends the sync phase: the work mode becomes ready, the sync task is dropped, and route and
     * aiding data are pushed when sync is enabled.
     */
    boolean onSyncOk() {
        changeWorkMode(1);
        magicSync = null;
        if (syncEnabled) {
            syncDeviceData();
        }
        if (name.startsWith("MR6") || name.startsWith("MR7")) {
            stopOutput();
        }
        return true;
    }

    /**
     * Wraps raw bytes in a "$GPTVD," line. Every backslash, CR or LF gets a leading backslash, so
     * the only bare CRLF is the terminator. The bytes 41 0D 42 become 41 5C 0D 42, then 0D 0A.
     * Errors are shown as a toast and not rethrown.
     */
    public void writeData(byte[] data, int offset, int length) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write("$GPTVD,".getBytes("UTF-8"));
            for (int index = 0; index < length; index++) {
                byte value = data[index + offset];
                // escape backslash, CR and LF
                if (value == 92 || value == 13 || value == 10) {
                    stream.write(92);
                }
                stream.write(value);
            }
            stream.write(13);
            stream.write(10);
            byte[] packet = stream.toByteArray();
            stream.close();
            write(packet, 0, packet.length);
        } catch (Exception e) {
            FileUtil.toast(String.valueOf(e));
            e.printStackTrace();
        }
    }

    /**
     * Handles request 4 after a version report. It informs storage, clears versionQueried and
     * passes versionInfo to every listener's loadSettings. In work mode 0 it reads
     * versionInfo.natMode, so a version report must have been parsed first.
     */
    boolean onVersionReceived() {
        GameEngine.getStorage().onDisconnected(this);
        versionQueried = false;
        for (int index = 0; index < listeners.size(); index++) {
            listeners.get(index).loadSettings(this, versionInfo);
        }
        if (workMode == 0) {
            if (versionInfo.natMode != 0) {
                sendOip();
            }
            int current = state;
            // During the handshake, sync may only follow states 0, 2 or 3. The request is 10
            // (sync) when syncEnabled is set and 11 (sync done) when it is not.
            if (current != 0 && current != 2 && current != 3) {
                return false;
            }
            requestMode(syncEnabled ? 10 : 11);
            return true;
        }
        // Outside the handshake, a version report sends the link straight to forwarding (100).
        requestMode(100);
        return true;
    }

    /**
     * Same framing and escaping as writeData, under the "$GPRVD," prefix.
     */
    public void writeCommand(byte[] data, int offset, int length) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write("$GPRVD,".getBytes("UTF-8"));
            for (int index = 0; index < length; index++) {
                byte value = data[index + offset];
                // escape backslash, CR and LF
                if (value == 92 || value == 13 || value == 10) {
                    stream.write(92);
                }
                stream.write(value);
            }
            stream.write(13);
            stream.write(10);
            byte[] packet = stream.toByteArray();
            stream.close();
            write(packet, 0, packet.length);
        } catch (Exception e) {
            FileUtil.toast(String.valueOf(e));
            e.printStackTrace();
        }
    }

    /**
     * All work-mode changes pass through here so they are logged.
     */
    void changeWorkMode(int workMode) {
        this.workMode = workMode;
        // Entering ready with output on restarts lastActivityTime, so isRecentlyActive stays true for
        // the next 3 seconds.
        if (workMode == 1 && outputEnabled) {
            lastActivityTime = System.currentTimeMillis();
        }
        GameEngine.logWarning("changeWorkMode to " + workMode);
    }

    /**
     * Only sets the flag; onUpdate queries the version once the download queue has nothing
     * pending.
     */
    public void requestVersionRefresh(boolean refresh) {
        versionRefreshRequested = true;
    }

    /**
     * Pushes ALP aiding data when the device reports ALP support, has a non-negative ALP value and
     * the GAM setting is 1. The stored version is a 4-byte int in the file named type + "V", and
     * the payload is in the file named type. When online and the last check is over an hour old,
     * the server is asked first. Otherwise the stored data is pushed directly.
     */
    void updateAidingData() {
        if (versionInfo == null) {
            return;
        }
        if (versionInfo.alpEnabled && aidingType() != null && versionInfo.alpValue >= 0 && GameEngine.getIntSetting("GAM", 1) == 1) {
            byte[] versionBytes = FileUtil.readStoredBytes(aidingType() + "V");
            int version = versionBytes != null ? FileUtil.readInt(versionBytes, 0) : 0;
            if (GameEngine.isOnline() && System.currentTimeMillis() - lastAidingCheck > 3600000L) {
                ResponseListener callback = new ResponseListener() {
                    @Override
                    public void onComplete(Request response) {
                        String type = GpsBluetoothConnection.this.aidingType();
                        byte[] storedVersion = FileUtil.readStoredBytes(type + "V");
                        int savedVersion = 0;
                        int previousVersion = storedVersion != null ? FileUtil.readInt(storedVersion, 0) : 0;
                        if (response.sent) {
                            // The timestamp moves only when the request went out, so a failed
                            // request is retried on the next call.
                            GpsBluetoothConnection.lastAidingCheck = System.currentTimeMillis();
                            JsonItem data = response.parseResponse();
                            int result = data.getIntByKey("RESULT");
                            // A positive result that differs from the stored version is saved,
                            // header first, replacing both files.
                            if (result > 0 && result != previousVersion) {
                                byte[] payload = data.getBytesByKey("DATA");
                                byte[] header = new byte[4];
                                FileUtil.writeInt(header, 0, result);
                                FileUtil.writeFileBytes(type + "V", header, false);
                                FileUtil.writeFileBytes(type, payload, false);
                            }
                        }
                        // The version is read back after any save, so newly downloaded data is
                        // pushed at once.
                        byte[] savedBytes = FileUtil.readStoredBytes(type + "V");
                        if (savedBytes != null) {
                            savedVersion = FileUtil.readInt(savedBytes, 0);
                        }
                        DeviceConfig info = GpsBluetoothConnection.this.versionInfo;
                        // alp data is valid for a day, other data for a week
                        if (info != null && savedVersion > 0 && info.alpValue != savedVersion
                                && System.currentTimeMillis() / 1000L < (type.equals("alp") ? 24 : 168) * 3600 + savedVersion) {
                            byte[] aiding = FileUtil.readStoredBytes(type);
                            if (aiding != null && aiding.length > 5000) {
                                GpsBluetoothConnection.this.sendAidingData(savedVersion, aiding);
                            }
                        }
                    }
                };
                if (aidingType().equals("ano")) {
                    ApiService.getModuleAno(0L, versionInfo.model, versionInfo.romVersion, version, callback);
                } else {
                    ApiService.getModuleAlp(0L, versionInfo.model, versionInfo.romVersion, version, callback);
                }
            } else {
                String type = aidingType();
                // The version is read as Unix seconds. Version V is pushed while now < V + 86400
                // for alp (24 h) or V + 604800 otherwise (168 h), only when the device's alpValue
                // differs, and only for payloads over 5000 bytes.
                if (version > 0 && versionInfo.alpValue != version && System.currentTimeMillis() / 1000L < (type.equals("alp") ? 24 : 168) * 3600 + version) {
                    byte[] aiding = FileUtil.readStoredBytes(type);
                    if (aiding != null && aiding.length > 5000) {
                        sendAidingData(version, aiding);
                    }
                }
            }
        }
    }

    /**
     * The three values are written under the fix lock, so a reader holding the lock sees them
     * together.
     */
    public void setFixQuality(int fixMode, double hdop, int fixQuality) {
        synchronized (fix) {
            fix.status = fixMode;
            fix.hdop = hdop;
            fix.quality = fixQuality;
        }
    }

    /**
     * Does nothing for device mode 3 or without version info. Tells the listeners and lays the
     * screen out again.
     */
    public void applyVersion() {
        if (versionInfo != null && versionInfo.topMode != 3) {
            for (int index = 0; index < listeners.size(); index++) {
                listeners.get(index).onVersionApplied();
            }
            GameEngine.getStorage().setItem(this);
        }
    }

    public void updateSatelliteCounts(int visibleSatellites, int trackedSatellites, int signalStrength) {
        synchronized (fix) {
            fix.visibleSatellites = visibleSatellites;
            fix.trackedSatellites = trackedSatellites;
            fix.signalStrength = signalStrength;
        }
    }

    /**
     * Walks backwards so that removing an element never shifts one not yet visited. A satellite
     * unseen for more than 4 seconds is removed from both the vector and the map. Only the removal
     * itself holds the vector lock.
     */
    public void purgeStaleSatellites() {
        for (int index = satellites.size() - 1; index >= 0; index--) {
            SatelliteInfo satellite = satellites.get(index);
            if (System.currentTimeMillis() - satellite.lastSeen > 4000L) {
                synchronized (satellites) {
                    satellites.remove(index);
                }
                int system = satellite.system << 16;
                satelliteMap.remove(Integer.valueOf(satellite.prn | system));
            }
        }
    }

    /**
     * Only queues the target state; it takes effect on a later onUpdate while the link state is 1,
     * and may be refused there.
     */
    public void requestMode(int newState) {
        GameEngine.logWarning(" GPS Request " + stateName(state) + " -> " + stateName(newState));
        stateRequests.add(newState);
    }

    void sendBufferFlush() {
        send("$GPSBUF,\r\n");
    }

    /**
     * Replaces versionInfo with a DeviceConfig built from the comma-separated fields, then
     * notifies through applyVersion.
     */
    public DeviceConfig parseVersion(String text) {
        GameEngine.logWarning("VersionInfo:" + text);
        String[] fields = FileUtil.split(text, ',');
        versionInfo = new DeviceConfig(fields);
        applyVersion();
        return versionInfo;
    }

    /**
     * Used only for log text; codes outside the known set map to localized string 56.
     */
    String stateName(int value) {
        if (value != 0) {
            if (value != 1) {
                if (value != 2) {
                    if (value != 3) {
                        if (value != 4) {
                            if (value != 100) {
                                switch (value) {
                                    case 10:
                                        return "GPS_STATUS_SYN";
                                    case 11:
                                        return "GPS_STATUS_SYN_OK";
                                    case 12:
                                        return "GPS_STATUS_SYN_FAILD";
                                    default:
                                        return GameEngine.getLocalizedString(56);
                                }
                            }
                            return "GPS_STATUS_FORWARD";
                        }
                        return "GPS_STATUS_VERSION_OK";
                    }
                    return "GPS_STATUS_QVERSION";
                }
                return "GPS_STATUS_ROK";
            }
            return "GPS_STATUS_QOK";
        }
        return "GPS_STATUS_UNKNOWN";
    }

    public long getQueryStartTime() {
        return queryStartTime;
    }

    /**
     * Uses the system << 16 | prn key that addSatellite stores under.
     */
    public SatelliteInfo findSatellite(int system, int prn) {
        return satelliteMap.get(system << 16 | prn);
    }

    /**
     * Stores a position report under the fix lock. dirty holds the validity flag, and expireTime
     * holds the receive time that isFixFresh measures from. A satellite count of -1 keeps the
     * previous count.
     */
    public void setPosition(boolean valid, long time, double latitude, double longitude, double altitude, int satelliteCount, double accuracy) {
        synchronized (fix) {
            fix.dirty = valid;
            fix.timestamp = time;
            fix.expireTime = System.currentTimeMillis();
            fix.latitude = latitude;
            fix.longitude = longitude;
            fix.altitude = altitude;
            if (satelliteCount != -1) {
                fix.count = satelliteCount;
            }
        }
        // Valid fixes extend the run and stamp okSince; an invalid one breaks the run.
        if (valid) {
            validFixCount++;
            invalidFixCount = 0;
            okSince = System.currentTimeMillis();
            totalValidFixes++;
        } else {
            invalidFixCount++;
            validFixCount = 0;
        }
        // With output on, the eleventh valid fix in a row received within 2 seconds of the
        // previous write is the first forwarded to storage.
        if (outputEnabled && isStable()) {
            GameEngine.getStorage().applyState(fix, this);
        }
    }

    /**
     * With output on, the device time is also passed to storage's timer.
     */
    public void updateTime(long time) {
        synchronized (fix) {
            fix.timestamp = time;
        }
        if (outputEnabled) {
            GameEngine.getStorage().startTimer(time, true, false, this);
        }
    }

    /**
     * Copies under the vector lock, so the target never holds a list caught mid-sort or
     * mid-removal.
     */
    public void copySatellites(Vector<SatelliteInfo> target) {
        synchronized (satellites) {
            target.addAll(satellites);
        }
    }

    public void updateSpeed(double speed) {
        synchronized (fix) {
            fix.speed = speed;
        }
    }

    /**
     * True for 3 seconds after startOutput, after entering ready mode with output on, or after any
     * other update of the public field.
     */
    public boolean isRecentlyActive() {
        return System.currentTimeMillis() - lastActivityTime < 3000L;
    }

    /**
     * Requires work mode ready. The full menu needs a finished handshake and version info;
     * otherwise only the GPS status item is offered. After the full menu is shown, the version is
     * queried again, which loads the device's settings into the pages the menu holds.
     */
    public void showMenu() {
        if (!isReady()) {
            FileUtil.toast(GameEngine.getLocalizedString(387));
            return;
        }
        // Each item holds the page that picking it shows.
        OptionList menu = new OptionList(GameEngine.getLocalizedString(388), (java.util.List) null, -1, new SelectionListener2() {
            @Override
            public boolean onConfirmed(int id, int index, Object page) {
                GameEngine.registerScene((Dismissable) page);
                return true;
            }

            @Override
            public void onClosed(int id) {
            }
        });
        if (isHandshakeDone() && versionInfo != null) {
            menu.addItem(GameEngine.getLocalizedString(389), new DeviceSettingsPanel(this), true);
            // MR6 and MR7 models get a fixed set: GPS status, the test screen in config mode 1, and
            // a forward list for MR61, MR62 and MR7. Other models get MR5 settings, the device menu
            // and MR settings as their version allows.
            if (!versionInfo.model.startsWith("MR6") && !versionInfo.model.startsWith("MR7")) {
                String label;
                Dismissable action;
                if (!versionInfo.isM300OrMr() && !versionInfo.isNavCapable()) {
                    label = GameEngine.getLocalizedString(394);
                    action = new GpsScreen(true);
                } else {
                    if (versionInfo.model.startsWith("MR5")) {
                        menu.addItem(GameEngine.getLocalizedString(929), new PibListPage(this), false);
                    }
                    if (versionInfo.isMrOnly()) {
                        menu.addItem(GameEngine.getLocalizedString(390), new MainMenu(this), false);
                    }
                    if (versionInfo.model.startsWith("MR")) {
                        label = GameEngine.getLocalizedString(393);
                        action = new ChannelEditor(this);
                    } else {
                        label = GameEngine.getLocalizedString(394);
                        action = new GpsScreen(true);
                    }
                }
                menu.addItem(label, action, false);
            } else {
                menu.addItem(GameEngine.getLocalizedString(394), new GpsScreen(true), false);
                if (GameEngine.settings.debugMode == 1) {
                    menu.addItem("MR Test", new MrTestScreen(this), false);
                }
                if (versionInfo.model.startsWith("MR61") || versionInfo.model.startsWith("MR62") || versionInfo.model.startsWith("MR7")) {
                    menu.addItem("\u8f6c\u53d1\u5217\u8868", new PartitionPanel(this), false);
                }
            }
            GameEngine.registerScene(menu);
            // Sent after the full menu is registered; its reply reaches the pages through the
            // listeners' loadSettings.
            requestVersion();
        } else {
            menu.addItem(GameEngine.getLocalizedString(394), new GpsScreen(true), true);
            GameEngine.registerScene(menu);
        }
    }

    /**
     * Moves the system-78 lookup in markSatelliteSeen to the next recorded system run.
     */
    public void advanceActiveIndex() {
        currentSystemIndex++;
    }

    /**
     * Reuses an existing sync task by resetting it rather than creating a second one.
     */
    void startMagicSync() {
        GameEngine.logWarning("start magic syn");
        if (magicSync == null) {
            magicSync = new GpsSyncTask(this);
        } else {
            magicSync.reset();
        }
    }

    public boolean isHandshakeDone() {
        return handshakeDone;
    }

    /**
     * Fix counters restart, so isStable needs a new run of valid fixes after output starts.
     */
    public void startOutput() {
        outputEnabled = true;
        outputStartTime = System.currentTimeMillis();
        lastActivityTime = System.currentTimeMillis();
        validFixCount = 0;
        invalidFixCount = 0;
        send("$GPOUT,1,ADCG\r\n");
    }

    public boolean isWorkerStopped() {
        return readerThread == null;
    }

    /**
     * Pushes device data in three steps: TRE is enabled when navigation is active, then the route
     * is sent when the NAUN setting is 1 and the device can navigate, and then aiding data is
     * sent.
     */
    void syncDeviceData() {
        if (NavigationEngine.getInstance().isActive() && versionInfo != null) {
            enableTre();
        }
        if (GameEngine.getIntSetting("NAUN", 1) == 1 && versionInfo != null && versionInfo.isNavCapable()) {
            byte[] data = NavigationEngine.getInstance().getRouteData();
            // Navigation data is resent only when its length differs from the size the device
            // reported. The size is recorded right after queueing, so later calls skip the data
            // until the link is started again.
            if (data != null && navigationDataSize != data.length) {
                if (data.length > 65528) {
                    FileUtil.toast(GameEngine.getLocalizedString(1158));
                } else {
                    sendCommand(data, 0, NavigationEngine.getInstance().names);
                    navigationDataSize = data.length;
                }
            }
        }
        updateAidingData();
    }

    /**
     * Fresh means the last position was valid and written less than 2 seconds ago.
     */
    public boolean isFixFresh() {
        return fix.dirty && System.currentTimeMillis() - fix.expireTime < 2000L;
    }

    /**
     * Counters reset, so a later startOutput begins a new stable run.
     */
    public void stopOutput() {
        validFixCount = 0;
        invalidFixCount = 0;
        outputEnabled = false;
        send("$GPOUT,0,ADCG\r\n");
    }

    /**
     * More than 10 valid fixes in a row, the latest one still fresh.
     */
    public boolean isStable() {
        return isFixFresh() && validFixCount > 10;
    }

    public boolean hasScreen() {
        return versionInfo != null && versionInfo.isModernModel() && versionInfo.topMode != 3;
    }

    public boolean isStatusSyn() {
        return state == 10;
    }

    /**
     * Converts with the platform default charset; write errors are shown as a toast, not thrown.
     */
    public void send(String command) {
        try {
            byte[] bytes = command.getBytes();
            write(bytes, 0, bytes.length);
        } catch (Exception e) {
            FileUtil.toast(String.valueOf(e));
            e.printStackTrace();
        }
    }

    public void sendRaw(byte[] data) {
        send(data, 0, data.length);
    }

    @Override
    public boolean isReady() {
        return workMode == 1;
    }

    /**
     * Same error handling as send(String), for raw bytes.
     */
    public void send(byte[] data, int offset, int length) {
        try {
            write(data, offset, length);
        } catch (Exception e) {
            FileUtil.toast(String.valueOf(e));
            e.printStackTrace();
        }
    }

    /**
     * Copies the fix into target and returns null, so callers read the result from target.
     */
    public ViewState copyLocation(ViewState target) {
        target.copyFrom(fix);
        return null;
    }

    public void removeListener(RadioListener listener) {
        listeners.remove(listener);
    }

    /**
     * Encodes fixed-point integers by truncation: latitude 31.234567 gives 3123456, altitude 12.34
     * gives 123, and the bearing is truncated to whole degrees.
     */
    public void sendLocation(ViewState location) {
        send("$GPLOC," + location.timestamp + "," + (int) (location.latitude * 100000.0) + "," + (int) (location.longitude * 100000.0) + "," + location.status + ","
                + (int) (location.altitude * 10.0) + "," + location.count + "," + location.quality + "," + (int) location.bearing + ",OK\r\n");
    }

    /**
     * Type 0 clears the GPSNAV payload and any other type the GPSNAB one, matching sendCommand.
     */
    public void sendClearNavigation(int type) {
        send(type == 0 ? "$GPSCNAV,\r\n" : "$GPSCNAB,\r\n");
    }

    public void sendAlive() {
        send("$GPALV\r\n");
    }

    public void sendBand(int band) {
        send("$GPBAND," + band + "\r\n");
    }

    public void sendTrackClear() {
        send("$TRCLR,ADCG\r\n");
    }

    /**
     * Leaves ready mode and releases the device's download queue, so pending payloads are not
     * carried to a new link.
     */
    @Override
    public void onDisconnected() {
        GameEngine.getStorage().onDisconnected(this);
        changeWorkMode(-1);
        GpsDownloader.release(this);
    }

    public void sendQueryPib(int first, int second) {
        send("$GPQPIB," + first + "," + second + ",\r\n");
    }

    @Override
    public void onUpdate() {
        // Runs only while the link state is 1. One queued request is taken per call. The timers
        // are reset even when the request is refused, and state changes only when the handler
        // accepts.
        if (super.state == 1) {
            Integer request = stateRequests.poll();
            if (request != null) {
                lastQueryTime = stateChangedAt = System.currentTimeMillis();
                int requestedState = request;
                boolean accepted;
                if (requestedState != 1) {
                    if (requestedState != 2) {
                        if (requestedState != 3) {
                            if (requestedState == 4) {
                                accepted = onVersionReceived();
                            } else if (requestedState == 100) {
                                accepted = handleForward();
                            } else {
                                switch (requestedState) {
                                    case 10:
                                        startMagicSync();
                                        accepted = true;
                                        break;
                                    case 11:
                                        accepted = onSyncOk();
                                        break;
                                    case 12:
                                        accepted = onSyncFailed();
                                        break;
                                    default:
                                        accepted = false;
                                        break;
                                }
                            }
                        } else {
                            requestVersion();
                            accepted = true;
                        }
                    } else {
                        // Request 2 is accepted only from states 0 or 1. It marks the handshake
                        // done and chains request 3, which queries the version.
                        int current = state;
                        if (current != 0 && current != 1) {
                            accepted = false;
                        } else {
                            handshakeDone = true;
                            requestMode(3);
                            accepted = true;
                        }
                    }
                } else if (state != 0) {
                    accepted = false;
                } else {
                    send("$GPSQOK,\r\n");
                    accepted = true;
                }
                // A request for the current state is accepted without a log line.
                if (accepted && requestedState != state) {
                    GameEngine.logWarning("Bluetooth(" + address + ") State : " + stateName(state) + " ->  " + stateName(requestedState));
                    state = requestedState;
                }
            }
            // For 5 seconds after entering state 1, "$GPSQOK," is resent about once a second.
            // After that, the first frame with activity in the last 2 seconds forces state 100 and
            // ready mode without going through the queue.
            if (state == 1) {
                if (System.currentTimeMillis() - stateChangedAt > 5000L) {
                    if (System.currentTimeMillis() - lastActivityTime < 2000L) {
                        stateChangedAt = System.currentTimeMillis();
                        state = 100;
                        changeWorkMode(1);
                    }
                } else if (System.currentTimeMillis() - lastQueryTime > 1000L) {
                    send("$GPSQOK,\r\n");
                    lastQueryTime = System.currentTimeMillis();
                }
            }
            // The version is queried only after all queued payloads have left, so the device
            // reports its state after the transfer.
            if ((navigationQueued || dataQueued || versionRefreshRequested) && !GpsDownloader.forDevice(this).hasPending()) {
                requestVersion();
                navigationQueued = false;
                versionRefreshRequested = false;
                dataQueued = false;
            }
            if (versionInfo != null && versionInfo.navEnabled && System.currentTimeMillis() - lastTrackInfoTime > 10000L && (NavigationEngine.getInstance().isActive() || NavigationEngine.getInstance().isRouting())) {
                lastTrackInfoTime = System.currentTimeMillis();
                sendTrackInfo();
            }
        }
    }

    /**
     * Sends the current Unix time in seconds; the trailing space before CRLF is part of the
     * command.
     */
    public void sendQml() {
        send("$GPQML," + System.currentTimeMillis() / 1000L + " \r\n");
    }

    public void sendShl() {
        send("$GPSHL," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    /**
     * Work mode 0 marks the handshake; request 1 starts it on the next update.
     */
    @Override
    public void onConnected() {
        changeWorkMode(0);
        requestMode(1);
        // onUpdate runs the handshake and the queued state requests once a frame.
        GameEngine.addUpdateListener(this);
    }

    /**
     * The asterisk form is sent only from handleForward during its 5 to 9 second window.
     */
    public void sendQueryOkRetry() {
        send("$GPSQOK,*\r\n");
    }

    /**
     * Sends "1,ABCD" when a user is logged in (userId non-zero), else "0,0".
     */
    public void sendOip() {
        send("$GPOIP," + (GameEngine.settings.userId != 0 ? "1,ABCD" : "0,0") + "\r\n");
    }

    /**
     * Sent without a version refresh.
     */
    public void enableTre() {
        sendConfig("TRE,1", false);
    }

    public void disableTre() {
        sendConfig("TRE,0", false);
    }

    /**
     * The buffer flush is sent only after a handshake, followed by a 100 ms pause. Errors are
     * swallowed so that the rest of closing still runs. Dropping the reader reference makes
     * isWorkerStopped report true.
     */
    @Override
    protected void onClose() {
        try {
            if (handshakeDone) {
                try {
                    sendBufferFlush();
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (readerThread != null) {
                readerThread.stopped = true;
                readerThread = null;
            }
            GameEngine.getStorage().onDisconnected(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void releaseResources() {
    }

    /**
     * Builds the comma-separated status. When navigation is active it holds "TRL," with the
     * route's total length times 1000, truncated (12.5 gives 12500), and "TRT," with the summed
     * distance over all points. When routing it adds "DEST,", with a comma only if TRL is already
     * there. An empty result sends nothing.
     */
    public void sendTrackInfo() {
        String info;
        if (NavigationEngine.getInstance().isActive()) {
            Track route = NavigationEngine.getInstance().route;
            info = "TRL," + (int) (route.totalLength() * 1000.0) + ",TRT," + route.sumDistance(0, route.count() - 1);
        } else {
            info = "";
        }
        if (NavigationEngine.getInstance().isRouting()) {
            Track target = NavigationEngine.getInstance().route;
            int reached = target.currentIndex;
            // 65535 is sent when nothing has been reached yet (currentIndex is Integer.MAX_VALUE).
            // Otherwise the remaining point count is masked to 16 bits, with the subtraction
            // applied first. For example, 120 points with index 19 reached gives 100.
            int remaining = 65535;
            if (reached != Integer.MAX_VALUE) {
                remaining = 0xffff & target.count() - 1 - target.currentIndex;
            }
            if (!info.equals("")) {
                info = info + ",";
            }
            info = info + "DEST," + remaining;
        }
        if (!info.equals("")) {
            sendStatus(info);
        }
    }

    /**
     * A successful start launches the reader and releases the old download queue. Setting
     * navigationDataSize to -1 makes syncDeviceData resend the route, and state 0 with work mode 0
     * starts a new handshake. A failed start sets work mode -1.
     */
    @Override
    protected void onStarted(boolean connected) {
        int mode;
        if (connected) {
            readerThread = new PacketReader(this);
            readerThread.start();
            GpsDownloader.release(this);
            navigationDataSize = -1;
            mode = 0;
            state = 0;
        } else {
            mode = -1;
        }
        changeWorkMode(mode);
    }

    /**
     * Sends the current Unix time in seconds with the query, and sets versionQueried until
     * onVersionReceived clears it.
     */
    public void requestVersion() {
        versionQueried = true;
        send("$GPSQVER," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    /**
     * Resets the valid run before the link starts, so old fixes cannot count toward isStable.
     */
    @Override
    public void onStarting() {
        validFixCount = 0;
        GameEngine.getStorage().setItem(this);
    }

    public void queryUpgrade() {
        send("$GPSQUPG,\r\n");
    }

    public void sendReset() {
        send("$GPRST," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    /**
     * The refresh is posted with a delay of 500 rather than sent at once, so the version query
     * follows the config command instead of racing it.
     */
    public void sendConfig(String config, boolean refreshVersion) {
        send("$GPSNCFG," + config + ",R,ADCG\r\n");
        if (refreshVersion) {
            GameEngine.postRunnable(new Runnable() {
                @Override
                public void run() {
                    GpsBluetoothConnection.this.requestVersion();
                }
            }, 500);
        }
    }

    /**
     * Besides closing the stream, clears state, work mode and versionInfo, so menus and aiding
     * need a new version report. Unregistering stops onUpdate.
     */
    @Override
    public void close() {
        super.close();
        state = 0;
        changeWorkMode(-1);
        versionInfo = null;
        GameEngine.getStorage().onDisconnected(this);
        GameEngine.removeUpdateListener(this);
    }

    public void sendRsc(String value) {
        send("$GPRSC," + value + ",MoHang\r\n");
    }

    public void sendSleep() {
        send("$GPSLP,1\r\n");
    }

    public void sendQueryLoc(int type) {
        send("$GPSQLOC," + type + ",\r\n");
    }

    /**
     * Returns null for a null array and leaves null entries null. Each name is UTF-8 encoded,
     * falling back to the default charset if that fails.
     */
    static byte[][] toByteArrays(String[] names) {
        if (names == null) {
            return null;
        }
        byte[][] parts = new byte[names.length][];
        for (int index = 0; index < names.length; index++) {
            if (names[index] != null) {
                try {
                    parts[index] = names[index].getBytes("UTF-8");
                } catch (Exception e) {
                    parts[index] = names[index].getBytes();
                }
            }
        }
        return parts;
    }

    /**
     * The aiding data the receivers take: the ALP almanac that the version report announces (ALP,
     * ALPV).
     */
    String aidingType() {
        return "alp";
    }

    /**
     * An RMC fix: time in seconds (as updateTime and the fix's timestamp), position in degrees,
     * speed in km/h, course in degrees (-1 when none). The variation is not kept.
     */
    public void updateFix(boolean valid, long time, double longitude, double latitude, double speed, int course, double variation) {
        updateSpeed(speed);
        if (course >= 0) {
            updateHeading(course);
        }
        // Latitude and longitude are passed in setPosition's order. The current altitude and ratio
        // are kept, and -1 leaves the satellite count unchanged.
        setPosition(valid, time, latitude, longitude, fix.altitude, -1, fix.ratio);
    }

    /**
     * A GGA fix: altitude in metres, horizontal dilution and satellites in use. The altitude also
     * goes into pageIndex, where the phone's fixes keep it for the status screen.
     */
    public void updateLocation(int altitude, double hdop, int satellites) {
        synchronized (fix) {
            fix.altitude = altitude;
            fix.pageIndex = altitude;
            fix.hdop = hdop;
            fix.count = satellites;
        }
    }

    public void updateHeading(double heading) {
        synchronized (fix) {
            fix.bearing = heading;
        }
    }

    /**
     * Output is taken while the device streams positions (startOutput).
     */
    public boolean isAcceptingData() {
        return outputEnabled;
    }

    /**
     * Connected, and positions arrived within the last 3 seconds.
     */
    public boolean isAvailable() {
        return super.state == 1 && isRecentlyActive();
    }

    public boolean isNavigating() {
        return versionInfo != null && versionInfo.navEnabled && NavigationEngine.getInstance().isActive();
    }

    /**
     * True until the handshake makes the connection ready.
     */
    public boolean isIdle() {
        return workMode != workModeReady;
    }

    /**
     * Sets the run of systemIds directly that system 78 resolves to.
     */
    public void setActiveIndex(int index) {
        currentSystemIndex = index;
    }

    /**
     * close unregisters the update listener, so the handshake resumes only if the reopened link
     * calls onConnected again.
     */
    public void restart() {
        close();
        open();
    }
}
