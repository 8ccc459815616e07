package app.track3;

import app.account.Account;
import app.bluetooth.BluetoothConnection;
import app.common.Settings;
import app.common.Updatable;
import app.common.Utils;
import app.common.WebApi;
import app.core.App;
import app.debug.MrTestScreen;
import app.gps.GpsFix;
import app.nav.SatelliteInfo;
import app.gps.device.DeviceRecord;
import app.gps.device.ForwardListAction;
import app.gps.device.GpsListener;
import app.gps.device.GpsStatusAction;
import app.gps.device.MagicSync;
import app.gps.device.Mr5SettingsAction;
import app.gps.device.MrSettingsAction;
import app.gps.device.UpgradeAction;
import app.gps.device.UploadQueue;
import app.gps.device.VersionInfo;
import app.menu.MenuAction;
import app.nav.NavigationData;
import app.net.Response;
import app.net.ResponseCallback;
import app.net.ResponseData;
import app.route.Route;
import app.target.NavigationTarget;
import app.ui.MenuDialog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GpsBluetoothConnection extends BluetoothConnection implements Updatable, GpsSource {
    static volatile long lastAidingCheck;
    volatile ReaderThread readerThread;
    final int workModeIdle;
    final int workModeReady;
    final int workModeNone;
    int workMode;
    volatile boolean navigationQueued;
    volatile boolean dataQueued;
    volatile boolean versionRefreshRequested;
    volatile boolean versionQueried;
    boolean reserved;
    volatile GpsFix fix;
    volatile boolean handshakeDone;
    private volatile int state;
    volatile MagicSync magicSync;
    public Hashtable<Integer, SatelliteInfo> satelliteMap;
    public Vector<SatelliteInfo> satellites;
    public Vector<GpsListener> listeners;
    public volatile VersionInfo versionInfo;
    volatile long lastTrackInfoTime;
    public volatile long lastOutputTime;
    public volatile long outputStartTime;
    public int validFixCount;
    public int invalidFixCount;
    public long lastValidFixTime;
    public int totalValidFixes;
    volatile long queryStartTime;
    public volatile Hashtable<Integer, DeviceRecord> records;
    boolean syncEnabled;
    volatile boolean outputEnabled;
    boolean showInfo;
    boolean keepAlive;
    Queue<Integer> stateRequests;
    long stateChangedAt;
    long lastQueryTime;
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
        fix = new GpsFix(1);
        handshakeDone = false;
        state = 0;
        magicSync = null;
        satelliteMap = new Hashtable<>();
        satellites = new Vector<>();
        listeners = new Vector<>();
        versionInfo = null;
        lastTrackInfoTime = 0L;
        lastOutputTime = 0L;
        outputStartTime = System.currentTimeMillis();
        validFixCount = 0;
        invalidFixCount = 0;
        lastValidFixTime = 0L;
        totalValidFixes = 0;
        queryStartTime = System.currentTimeMillis();
        records = new Hashtable<>();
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
        // calls to resetSystemCount.
        systemIds = new int[8];
        // This assignment decides syncEnabled; the earlier true is overwritten.
        this.syncEnabled = syncEnabled;
    }

    public void sendNavigation(byte[] data, int type, String[] names) {
        sendNavigation(data, type, Utils.toByteArrays(names));
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        super.write(data, offset, length);
    }

    public void sendNavigation(byte[] data, int type, byte[][] parts) {
        // Only payloads below 65528 bytes are queued; larger ones just show a toast.
        // navigationQueued makes update() query the version once the upload queue is idle.
        if (data.length < 65528) {
            navigationQueued = true;
            UploadQueue queue = UploadQueue.forConnection(this);
            if (type == 0) {
                queue.enqueue("GPSNAV", null, data, App.text(1339), false);
            } else {
                queue.enqueue("GPSNAB", null, data, App.text(1340), false);
            }
            if (parts != null) {
                // The part key is type << 7 | index, so indexes must stay below 128 to keep clear
                // of the type bits. Type 1, part 3 gives 131.
                for (int index = 0; index < parts.length; index++) {
                    if (parts[index] != null) {
                        // key combines the navigation type with the part index
                        queue.enqueue("GPSNCT", type << 7 | index, parts[index], App.text(396), false);
                    }
                }
            }
        } else {
            App.toast(App.text(1158));
        }
    }

    public void addListener(GpsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void sendAidingData(int version, byte[] data) {
        // Payloads of 65536 bytes or more are dropped without notice. The packet is the 12-byte
        // header followed by the payload, so 6000 bytes become 6012.
        if (data.length < 65536) {
            byte[] packet = new byte[data.length + 12];
            // header: magic, version, payload length
            Utils.putInt(packet, 0, 1095520320);
            Utils.putInt(packet, 4, version);
            Utils.putInt(packet, 8, data.length);
            System.arraycopy(data, 0, packet, 12, data.length);
            UploadQueue queue = UploadQueue.forConnection(this);
            // -1 means no aiding upload is queued. Any other status only shows a toast, so at most
            // one GPSALP upload is ever pending. Status 0 selects text 932; anything else selects
            // 933.
            int status = queue.statusOf("GPSALP");
            if (status == -1) {
                queue.enqueue("GPSALP", null, packet, "AGPS", false);
            } else {
                App.toast(new StringBuilder().append(App.text(1230)).append(App.text(status == 0 ? 932 : 933)).toString());
            }
        }
    }

    /**
     * systemIds records each run of satellites from one system in arrival order. A new slot is
     * used only when the system differs from the last one recorded. After resetSystemCount sets
     * the index to -1, the first satellite fills slot 0.
     */
    public void addSatellite(SatelliteInfo satellite) {
        int lastIndex = this.lastSystemIndex;
        if (lastIndex == -1) {
            int[] ids = this.systemIds;
            lastIndex++;
            this.lastSystemIndex = lastIndex;
            ids[lastIndex] = satellite.system;
        } else {
            int[] ids = this.systemIds;
            int lastSystem = ids[lastIndex];
            int system = satellite.system;
            if (lastSystem != system) {
                lastIndex++;
                this.lastSystemIndex = lastIndex;
                ids[lastIndex] = system;
            }
        }
        // Satellites are keyed by system << 16 | prn, so prn must fit in 16 bits. System 2, prn 5
        // gives 131077.
        satelliteMap.put(satellite.system << 16 | satellite.prn, satellite);
        // Insert and sort happen under the list lock, so getSatellites never copies a half-sorted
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
     * Commands with a time field send the current Unix time in seconds.
     */
    public void sendVoc() {
        send("$GPVOC," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    public void markSatellite(int system, int prn) {
        // System 78 is replaced by the system at currentSystemIndex, which nextSystem advances and
        // resetSystemIndex sets back to 0.
        SatelliteInfo satellite = getSatellite(system == 78 ? systemIds[currentSystemIndex] : system, prn);
        if (satellite != null) {
            satellite.markedAt = System.currentTimeMillis();
        }
    }

    public void resetSystemIndex() {
        currentSystemIndex = 0;
    }

    /**
     * Decides whether a request for state 100 is accepted. From states 0 and 1 the device gets 10
     * seconds: a zero queryStartTime starts the timer and sends one retry, each call between 5 and
     * 9 seconds after it resends "$GPSQOK,*", and after 10 seconds forward mode is accepted
     * anyway. From state 4 it is accepted only once the work mode is ready, and from state 11
     * always.
     */
    boolean handleForward() {
        int current = state;
        if (current != 0 && current != 1) {
            if (current == 4) {
                return workMode == 1;
            }
            if (current == 11) {
                return true;
            }
            // In any other state the request is refused, but track info may still be sent, at most
            // once per 10 seconds.
            if (current == 100 && versionInfo != null && versionInfo.supportsTrackInfo() && System.currentTimeMillis() - lastTrackInfoTime > 10000L
                    && (App.navigator().isNavigating() || App.targets().hasTarget())) {
                lastTrackInfoTime = System.currentTimeMillis();
                sendTrackInfo();
            }
        } else {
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

    public void resetSystemCount() {
        lastSystemIndex = -1;
    }

    /**
     * Makes the connection ready and drops the MagicSync, so the next sync creates a fresh one. It
     * pushes navigation and aiding data when sync is enabled and stops position output on MR6/MR7
     * names. The state change is always accepted.
     */
    boolean onSyncFailed() {
        App.toast(App.text(1702));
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

    public void sendStatus(String status) {
        send("$GPSTAT," + status + ",R,ADCG\r\n");
    }

    /**
     * Same steps as onSyncFailed, without the toast.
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

    public void sendTvd(byte[] data, int offset, int length) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write("$GPTVD,".getBytes("UTF-8"));
            // Each backslash, CR or LF in the payload is preceded by a backslash, so only the
            // final CRLF ends the line. Bytes 65,10 go out as 65,92,10. Bytes are read from offset
            // through offset + length - 1.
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
            App.toast(App.errors.lastError());
            e.printStackTrace();
        }
    }

    /**
     * versionInfo must already be parsed when state 4 is requested, because it is read here
     * without a null check. Listeners are told on every call.
     */
    boolean onVersionReceived() {
        App.locationManager().removeSource(this);
        versionQueried = false;
        for (int index = 0; index < listeners.size(); index++) {
            listeners.get(index).onVersionInfo(this, versionInfo);
        }
        // During the first handshake (work mode 0), sync starts only from states 0, 2 or 3, and
        // goes straight to 11 when sync is disabled. From other states the request is refused and
        // the state stays. Once the connection is ready, the next state is forward (100).
        if (workMode == 0) {
            if (versionInfo.networkMode != 0) {
                sendOip();
            }
            int current = state;
            if (current != 0 && current != 2 && current != 3) {
                return false;
            }
            requestState(syncEnabled ? 10 : 11);
            return true;
        }
        requestState(100);
        return true;
    }

    /**
     * Same framing and escaping as sendTvd, under the "$GPRVD," prefix.
     */
    public void sendRvd(byte[] data, int offset, int length) {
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
            App.toast(App.errors.lastError());
            e.printStackTrace();
        }
    }

    void changeWorkMode(int workMode) {
        this.workMode = workMode;
        // Entering ready with output on restarts lastOutputTime, so isOutputActive stays true for
        // the next 3 seconds.
        if (workMode == 1 && outputEnabled) {
            lastOutputTime = System.currentTimeMillis();
        }
        App.log("changeWorkMode to " + workMode);
    }

    /**
     * Only raises the flag; update() sends the version query once uploads are idle. The argument
     * has no effect.
     */
    public void requestVersionRefresh(boolean refresh) {
        versionRefreshRequested = true;
    }

    /**
     * Aiding data lives in two files: "<type>V" holds a 4-byte version and "<type>" holds the
     * payload. The version is compared with the clock in seconds, so it acts as a Unix timestamp.
     * For example, alp version 1,000,000 is sent only before 1,086,400, and other types only
     * before 1,604,800.
     */
    void updateAidingData() {
        if (versionInfo == null) {
            return;
        }
        if (versionInfo.supportsAiding() && versionInfo.aidingType() != null && versionInfo.aidingVersion >= 0 && Settings.getInt("GAM", 1) == 1) {
            byte[] versionBytes = Utils.readFile(versionInfo.aidingType() + "V");
            int version = versionBytes != null ? Utils.readInt(versionBytes, 0) : 0;
            // The server is asked at most once an hour. lastAidingCheck is static, so all
            // connections share it. It is set only on success, so a failed request is retried on
            // the next call.
            if (App.isOnline() && App.now - lastAidingCheck > 3600000L) {
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        String type = GpsBluetoothConnection.this.versionInfo.aidingType();
                        byte[] storedVersion = Utils.readFile(type + "V");
                        int savedVersion = 0;
                        int previousVersion = storedVersion != null ? Utils.readInt(storedVersion, 0) : 0;
                        if (response.success) {
                            GpsBluetoothConnection.lastAidingCheck = App.now;
                            ResponseData data = response.getData();
                            int result = data.getInt("RESULT");
                            // A positive RESULT that differs from the stored version replaces both
                            // files, with the version file written first.
                            if (result > 0 && result != previousVersion) {
                                byte[] payload = data.getBytes("DATA");
                                byte[] header = new byte[4];
                                Utils.writeInt(header, 0, result);
                                Utils.writeFile(type + "V", header);
                                Utils.writeFile(type, payload);
                            }
                        }
                        // This runs whether or not the request succeeded. It sends whatever is
                        // stored if it differs from the device's version and has not expired.
                        // Files of 5000 bytes or less are never sent.
                        byte[] savedBytes = Utils.readFile(type + "V");
                        if (savedBytes != null) {
                            savedVersion = Utils.readInt(savedBytes, 0);
                        }
                        // alp data is valid for a day, other data for a week
                        if (savedVersion > 0 && GpsBluetoothConnection.this.versionInfo.aidingVersion != savedVersion
                                && System.currentTimeMillis() / 1000L < (type.equals("alp") ? 24 : 168) * 3600 + savedVersion) {
                            byte[] aiding = Utils.readFile(type);
                            if (aiding != null && aiding.length > 5000) {
                                GpsBluetoothConnection.this.sendAidingData(savedVersion, aiding);
                            }
                        }
                    }
                };
                if (versionInfo.aidingType().equals("ano")) {
                    WebApi.requestAnoData(0L, versionInfo.model, versionInfo.firmware, version, callback);
                } else {
                    WebApi.requestAlpData(0L, versionInfo.model, versionInfo.firmware, version, callback);
                }
            } else {
                // When offline or within the hour, only the stored data is considered, under the
                // same expiry and size rules.
                String type = versionInfo.aidingType();
                if (version > 0 && versionInfo.aidingVersion != version && System.currentTimeMillis() / 1000L < (type.equals("alp") ? 24 : 168) * 3600 + version) {
                    byte[] aiding = Utils.readFile(type);
                    if (aiding != null && aiding.length > 5000) {
                        sendAidingData(version, aiding);
                    }
                }
            }
        }
    }

    public void setFixQuality(int fixMode, double hdop, int fixQuality) {
        synchronized (fix) {
            fix.fixMode = fixMode;
            fix.hdop = hdop;
            fix.fixQuality = fixQuality;
        }
    }

    /**
     * Does nothing for device mode 3 or without version info. Navigation mode 1 or auto navigation
     * starts navigation, or resumes it if it is paused.
     */
    public void applyVersionInfo() {
        if (versionInfo != null && versionInfo.deviceMode != 3) {
            if (versionInfo.navigationMode == 1 || versionInfo.autoNavigation) {
                if (!App.navigator().isNavigating()) {
                    App.navigator().startNavigation();
                } else if (App.navigator().isPaused()) {
                    App.navigator().resume();
                }
            }
            for (int index = 0; index < listeners.size(); index++) {
                listeners.get(index).onDeviceChanged();
            }
            App.mainView.setNavigationEnabled(versionInfo.autoNavigation);
            App.mainView.refresh();
        }
    }

    public void setSatelliteCounts(int visibleSatellites, int trackedSatellites, int signalStrength) {
        synchronized (fix) {
            fix.visibleSatellites = visibleSatellites;
            fix.trackedSatellites = trackedSatellites;
            fix.signalStrength = signalStrength;
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift entries not yet visited. Satellites
     * not updated for more than 4 seconds leave both the list and the map.
     */
    public void removeExpiredSatellites() {
        for (int index = satellites.size() - 1; index >= 0; index--) {
            SatelliteInfo satellite = satellites.get(index);
            if (System.currentTimeMillis() - satellite.updatedAt > 4000L) {
                synchronized (satellites) {
                    satellites.remove(index);
                }
                Hashtable<Integer, SatelliteInfo> hashtable = satelliteMap;
                int system = satellite.system << 16;
                hashtable.remove(Integer.valueOf(satellite.prn | system));
            }
        }
    }

    /**
     * Only queues the request. It is checked and applied in update(), where it may be refused.
     */
    public void requestState(int newState) {
        App.log(" GPS Request " + stateName(state) + " -> " + stateName(newState));
        stateRequests.add(newState);
    }

    void sendBufferFlush() {
        send("$GPSBUF,\r\n");
    }

    public VersionInfo parseVersionInfo(String text) {
        App.log("VersionInfo:" + text);
        String[] fields = Utils.split(text, ',');
        versionInfo = new VersionInfo(fields);
        applyVersionInfo();
        return versionInfo;
    }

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
                                        return App.text(56);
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

    public SatelliteInfo getSatellite(int system, int prn) {
        return satelliteMap.get(system << 16 | prn);
    }

    /**
     * A satelliteCount of -1 keeps the previous count. Valid and invalid fixes are counted as
     * consecutive runs, each resetting the other.
     */
    public void setPosition(boolean valid, long time, double latitude, double longitude, double altitude, int satelliteCount, double accuracy) {
        synchronized (fix) {
            fix.valid = valid;
            fix.time = time;
            fix.receivedAt = App.now;
            fix.latitude = latitude;
            fix.longitude = longitude;
            fix.altitude = altitude;
            if (satelliteCount != -1) {
                fix.satelliteCount = satelliteCount;
            }
        }
        if (valid) {
            validFixCount++;
            invalidFixCount = 0;
            lastValidFixTime = App.now;
            totalValidFixes++;
        } else {
            invalidFixCount++;
            validFixCount = 0;
        }
        // Fixes reach the location manager only while output is on and the fix is stable. Stable
        // means fresher than 2 seconds and more than 10 valid fixes in a row, so the 11th
        // consecutive valid fix is the first one forwarded.
        if (outputEnabled && hasStableFix()) {
            App.locationManager().onFix(fix, this);
        }
    }

    public void setTime(long time) {
        synchronized (fix) {
            fix.time = time;
        }
        if (outputEnabled) {
            App.locationManager().onTime(time, true, false, this);
        }
    }

    public void getSatellites(Vector<SatelliteInfo> vector) {
        synchronized (satellites) {
            vector.addAll(satellites);
        }
    }

    public void setSpeed(double speed) {
        synchronized (fix) {
            fix.speed = speed;
        }
    }

    public boolean isOutputActive() {
        return System.currentTimeMillis() - lastOutputTime < 3000L;
    }

    /**
     * Requires work mode ready. The full menu needs a finished handshake and version info;
     * otherwise only the close item is offered. After the full menu is shown, the version is
     * queried again.
     */
    public void showMenu() {
        if (!isReady()) {
            App.toast(App.text(387));
            return;
        }
        MenuDialog menu = new MenuDialog(App.text(388));
        if (isHandshakeDone() && versionInfo != null) {
            menu.addItem(App.text(389), new GpsStatusAction(this), true);
            // MR6 and MR7 models get a fixed set: close, the test screen in config mode 1, and a
            // forward list for MR61, MR62 and MR7. Other models get MR5 settings, upgrade and MR
            // settings as their version allows.
            if (!versionInfo.model.startsWith("MR6") && !versionInfo.model.startsWith("MR7")) {
                String label;
                MenuAction action;
                if (!versionInfo.supportsConfig() && !versionInfo.supportsNavigation()) {
                    label = App.text(394);
                    action = new CloseConnectionAction(true);
                } else {
                    if (versionInfo.model.startsWith("MR5")) {
                        menu.addItem(App.text(929), new Mr5SettingsAction(this), false);
                    }
                    if (versionInfo.supportsUpgrade()) {
                        menu.addItem(App.text(390), new UpgradeAction(this), false);
                    }
                    if (versionInfo.model.startsWith("MR")) {
                        label = App.text(393);
                        action = new MrSettingsAction(this);
                    } else {
                        label = App.text(394);
                        action = new CloseConnectionAction(true);
                    }
                }
                menu.addItem(label, action, false);
            } else {
                menu.addItem(App.text(394), new CloseConnectionAction(true), false);
                if (App.config.mode == 1) {
                    menu.addItem("MR Test", new MrTestScreen(this), false);
                }
                if (versionInfo.model.startsWith("MR61") || versionInfo.model.startsWith("MR62") || versionInfo.model.startsWith("MR7")) {
                    menu.addItem("\u8f6c\u53d1\u5217\u8868", new ForwardListAction(this), false);
                }
            }
            App.showMenu(menu);
            queryVersion();
        } else {
            menu.addItem(App.text(394), new CloseConnectionAction(true), true);
            App.showMenu(menu);
        }
    }

    public void nextSystem() {
        currentSystemIndex++;
    }

    /**
     * An existing MagicSync is restarted rather than replaced; the sync end handlers clear it.
     */
    void startMagicSync() {
        App.log("start magic syn");
        if (magicSync == null) {
            magicSync = new MagicSync(this);
        } else {
            magicSync.restart();
        }
    }

    public boolean isHandshakeDone() {
        return handshakeDone;
    }

    /**
     * Fix counters restart, so hasStableFix needs a new run of valid fixes after output starts.
     */
    public void startOutput() {
        outputEnabled = true;
        outputStartTime = System.currentTimeMillis();
        lastOutputTime = System.currentTimeMillis();
        validFixCount = 0;
        invalidFixCount = 0;
        send("$GPOUT,1,ADCG\r\n");
    }

    public boolean isReaderStopped() {
        return readerThread == null;
    }

    void syncDeviceData() {
        if (App.navigator().isNavigating() && versionInfo != null) {
            enableTrackReport();
        }
        if (App.getIntSetting("NAUN", 1) == 1 && versionInfo != null && versionInfo.supportsNavigation()) {
            byte[] data = NavigationData.getInstance().getData();
            // Navigation data is resent only when its length differs from the size the device
            // reported. The size is recorded right after queueing, so later calls skip the data
            // until a new version report replaces versionInfo.
            if (data != null && versionInfo.navigationDataSize != data.length) {
                if (data.length > 65528) {
                    App.toast(App.text(1158));
                } else {
                    sendNavigation(data, 0, NavigationData.getInstance().names);
                    versionInfo.navigationDataSize = data.length;
                }
            }
        }
        updateAidingData();
    }

    public boolean hasFreshFix() {
        return fix.valid && System.currentTimeMillis() - fix.receivedAt < 2000L;
    }

    public void stopOutput() {
        validFixCount = 0;
        invalidFixCount = 0;
        outputEnabled = false;
        send("$GPOUT,0,ADCG\r\n");
    }

    public boolean hasStableFix() {
        return hasFreshFix() && validFixCount > 10;
    }

    public boolean hasScreen() {
        return versionInfo != null && versionInfo.hasScreen && versionInfo.deviceMode != 3;
    }

    public boolean isSyncing() {
        return state == 10;
    }

    public void send(String command) {
        try {
            // getBytes uses the platform default charset.
            byte[] bytes = command.getBytes();
            write(bytes, 0, bytes.length);
        } catch (Exception e) {
            App.toast(App.errors.lastError());
            e.printStackTrace();
        }
    }

    public void send(byte[] data) {
        send(data, 0, data.length);
    }

    @Override
    public boolean isReady() {
        return workMode == 1;
    }

    public void send(byte[] data, int offset, int length) {
        try {
            write(data, offset, length);
        } catch (Exception e) {
            App.toast(App.errors.lastError());
            e.printStackTrace();
        }
    }

    /**
     * The fix is copied into target, and the return value is always null.
     */
    public GpsFix copyFix(GpsFix target) {
        target.copyFrom(fix);
        return null;
    }

    public void removeListener(GpsListener listener) {
        listeners.remove(listener);
    }

    public void sendLocation(GpsFix location) {
        // Latitude and longitude are sent as degrees times 100000 and altitude as times 10, all
        // truncated toward zero. So 31.234567 becomes 3123456 and 12.34 becomes 123.
        send("$GPLOC," + location.time + "," + (int) (location.latitude * 100000.0) + "," + (int) (location.longitude * 100000.0) + "," + location.fixMode + ","
                + (int) (location.altitude * 10.0) + "," + (int) location.satelliteCount + "," + location.fixQuality + "," + (int) location.heading + ",OK\r\n");
    }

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
     * The upload queue is cleared so nothing queued for this link survives the disconnect.
     */
    @Override
    protected void onDisconnected() {
        App.onGpsDisconnected(this);
        changeWorkMode(-1);
        UploadQueue.clear(this);
    }

    public void sendQueryPib(int first, int second) {
        send("$GPQPIB," + first + "," + second + ",\r\n");
    }

    @Override
    public void update() {
        // Runs only while connectionState is 1. One queued request is taken per call. The timers
        // are reset even when the request is refused, and state changes only when the handler
        // accepts.
        if (connectionState == 1) {
            Integer integer = stateRequests.poll();
            if (integer != null) {
                lastQueryTime = stateChangedAt = System.currentTimeMillis();
                int intValue = integer;
                boolean accepted;
                // State 1 is accepted only from 0 and sends "$GPSQOK,". State 2 is accepted only
                // from 0 or 1; it marks the handshake done and queues 3. State 3 always queries
                // the version. Unknown values are refused.
                if (intValue != 1) {
                    if (intValue != 2) {
                        if (intValue != 3) {
                            if (intValue == 4) {
                                accepted = onVersionReceived();
                            } else if (intValue == 100) {
                                accepted = handleForward();
                            } else {
                                switch (intValue) {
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
                            queryVersion();
                            accepted = true;
                        }
                    } else {
                        int current = state;
                        if (current != 0 && current != 1) {
                            accepted = false;
                        } else {
                            handshakeDone = true;
                            requestState(3);
                            accepted = true;
                        }
                    }
                } else if (state != 0) {
                    accepted = false;
                } else {
                    send("$GPSQOK,\r\n");
                    accepted = true;
                }
                if (accepted && intValue != state) {
                    App.log("Bluetooth(" + address + ") State : " + stateName(state) + " ->  " + stateName(intValue));
                    state = intValue;
                }
            }
            // In state 1, "$GPSQOK," is resent once a second for 5 seconds. After that, if
            // position output arrived within the last 2 seconds, the connection goes straight to
            // forward and ready without a version. Otherwise it stays in state 1 with no further
            // resends.
            if (state == 1) {
                if (System.currentTimeMillis() - stateChangedAt > 5000L) {
                    if (System.currentTimeMillis() - lastOutputTime < 2000L) {
                        stateChangedAt = System.currentTimeMillis();
                        state = 100;
                        changeWorkMode(1);
                    }
                } else if (System.currentTimeMillis() - lastQueryTime > 1000L) {
                    send("$GPSQOK,\r\n");
                    lastQueryTime = System.currentTimeMillis();
                }
            }
            // Queued uploads or a refresh request trigger one version query once the upload queue
            // is idle, and then all three flags are cleared.
            if ((navigationQueued || dataQueued || versionRefreshRequested) && !UploadQueue.forConnection(this).isBusy()) {
                queryVersion();
                navigationQueued = false;
                versionRefreshRequested = false;
                dataQueued = false;
            }
            if (versionInfo != null && versionInfo.supportsTrackInfo() && System.currentTimeMillis() - lastTrackInfoTime > 10000L && (App.navigator().isNavigating() || App.targets().hasTarget())) {
                lastTrackInfoTime = System.currentTimeMillis();
                sendTrackInfo();
            }
        }
    }

    public void sendQueryMl() {
        send("$GPQML," + System.currentTimeMillis() / 1000L + " \r\n");
    }

    public void sendShl() {
        send("$GPSHL," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    @Override
    public void onConnected() {
        changeWorkMode(0);
        requestState(1);
    }

    public void sendQueryOkRetry() {
        send("$GPSQOK,*\r\n");
    }

    public void sendOip() {
        send("$GPOIP," + (Account.getInstance().isLoggedIn() ? "1,ABCD" : "0,0") + "\r\n");
    }

    public void enableTrackReport() {
        sendConfig("TRE,1", false);
    }

    public void disableTrackReport() {
        sendConfig("TRE,0", false);
    }

    /**
     * The buffer flush is sent only after a handshake, followed by a 100 ms pause. Errors are
     * swallowed so that the rest of closing still runs. Dropping the reader reference makes
     * isReaderStopped report true.
     */
    @Override
    protected void onClosing() {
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
                readerThread.cancelled = true;
                readerThread = null;
            }
            App.locationManager().onSourceClosed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTrackInfo() {
        String info;
        if (App.navigator().isNavigating()) {
            Route route = App.navigator().getPlan().route;
            // Route length is multiplied by 1000 and truncated. TRT is the distance from the first
            // route point to the last.
            info = "TRL," + (int) (route.getLength() * 1000.0) + ",TRT," + route.getDistance(0, route.getPointCount() - 1);
        } else {
            info = "";
        }
        if (App.targets().hasTarget()) {
            NavigationTarget target = NavigationData.getInstance().target;
            int reached = target.reachedIndex;
            // 65535 is sent when nothing has been reached yet (reachedIndex is Integer.MAX_VALUE).
            // Otherwise the remaining point count is masked to 16 bits, with the subtraction
            // applied first. For example, 120 points with index 19 reached gives 100.
            int remaining = 65535;
            if (reached != Integer.MAX_VALUE) {
                remaining = 0xffff & target.route.getPointCount() - 1 - target.reachedIndex;
            }
            if (!info.equals("")) {
                info = info + ",";
            }
            info = info + "DEST," + remaining;
        }
        // Nothing is sent when there is neither navigation nor a target.
        if (!info.equals("")) {
            sendStatus(info);
        }
    }

    /**
     * A successful connect starts a new reader, clears leftover uploads and resets the state to 0
     * before the work mode becomes idle. A failed connect sets the work mode to none.
     */
    @Override
    protected void onConnectResult(boolean connected) {
        int mode;
        if (connected) {
            readerThread = new ReaderThread(this);
            readerThread.start();
            UploadQueue.clear(this);
            mode = 0;
            state = 0;
        } else {
            mode = -1;
        }
        changeWorkMode(mode);
    }

    public void queryVersion() {
        versionQueried = true;
        send("$GPSQVER," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    @Override
    public void onStarted() {
        validFixCount = 0;
        App.onGpsStarted(this);
    }

    public void queryUpgrade() {
        send("$GPSQUPG,\r\n");
    }

    public void sendReset() {
        send("$GPRST," + System.currentTimeMillis() / 1000L + ",\r\n");
    }

    /**
     * With refreshVersion set, the version is queried 500 ms later.
     */
    public void sendConfig(String config, boolean refreshVersion) {
        send("$GPSNCFG," + config + ",R,ADCG\r\n");
        if (refreshVersion) {
            App.runDelayed(new Runnable() {
                @Override
                public void run() {
                    GpsBluetoothConnection.this.queryVersion();
                }
            }, 500);
        }
    }

    /**
     * Clears the state, work mode and versionInfo after the link closes, and removes this source.
     */
    @Override
    public void close() {
        super.close();
        state = 0;
        changeWorkMode(-1);
        versionInfo = null;
        App.locationManager().removeSource(this);
    }

    public void sendRsc(String value) {
        send("$GPRSC," + value + ",MoHang\r\n");
    }

    public void sendSleep() {
        send("$GPSLP,1\r\n");
    }

    public void queryLocation(int type) {
        send("$GPSQLOC," + type + ",\r\n");
    }
}
