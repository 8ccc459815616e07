/*
 * Keeps a table of Bluetooth position devices keyed by address, together with the platform
 * location provider, and decides which of them feeds one shared fix. The table is stored as a JSON
 * array in the "BTD" setting, and most methods that change it call saveDevices and then
 * loadDevices so that memory and setting agree. After open(), onUpdate runs on each engine update.
 * It handles a level-based pause, calls updateState at most once a second to pick the primary and
 * secondary devices and to switch the live mode between 1 (location provider) and 2 (primary
 * device), and then hands a snapshot of the fix to track and fix listeners. Callers pass samples
 * with their LocationSource through applyState and startTimer, which write into fix under its lock
 * and raise dirty for onUpdate to consume. Many PanelHost methods near the end only forward to the
 * members above.
 */
package app.track3;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SpeechText;
import device.Device;
import device.DeviceFactory;
import app.events.EventBus;
import app.json.JsonItem;
import app.nav.ItemListener;
import app.nav.PanelHost;
import app.map.GpsLocationListener;
import app.nav.NavListener;
import app.nav.SatelliteInfo;
import app.nav.SelectListener;
import app.nav.ViewState;
import app.poi.SceneHost;
import app.poi.Widget;
import app.util.FileUtil;
import app.util.Listener;
import view.GameView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class GpsManager implements PanelHost, Listener, EventBus.EventListener {

    /**
     * Device table keyed by address. loadDevices, saveDevices and chooseActiveDevice hold its
     * monitor while they walk it.
     */
    Hashtable<String, Device> devices = new Hashtable<>();

    /**
     * primary is the device chosen by chooseActiveDevice to give positions. secondary is the first
     * enabled, usable MR device found. Both point into devices, and the same object can be both,
     * which is why several methods compare them before stopping output.
     */
    GpsBluetoothConnection primary = null;
    GpsBluetoothConnection secondary = null;

    /**
     * Created by openGps through reflection and cleared by closeGps; null means the platform
     * provider is not running.
     */
    GpsLocationListener locationProvider = null;

    /**
     * Set by open() and cleared first thing in close(). While it is false, updateState returns
     * after choosing devices and hasFix reports no fix.
     */
    boolean open = false;

    /**
     * Raised by openGps when the provider refuses to start while a primary exists. Until open()
     * clears it, openGps returns false at once, so updateState's calls each second do nothing.
     */
    volatile boolean pending = false;

    /**
     * Listener lists for addPositionListener types 0 (fix quality) and 1 (track samples). They are
     * created on first add and set back to null when emptied, so in onUpdate null stands for no
     * listeners.
     */
    Vector fixListeners = null;
    Vector trackListeners = null;
    /**
     * These listeners receive onSelected(1) from open, onSelected(0) from close and onSelected(10)
     * on every live-mode switch made by updateState.
     */
    Vector<SelectListener> stateListeners = new Vector<>();
    Vector<ItemListener> sourceListeners = null;
    /**
     * Copied into the reconnect flag of each newly chosen primary in chooseActiveDevice.
     */
    boolean autoSwitch = true;
    /**
     * GameEngine.frameTime of the last snapshot whose dirty flag was set, written in onUpdate.
     */
    long lastUpdate = 0;
    long idleSince = 0;

    /**
     * Live source: 0 after close, 1 for the location provider, 2 for the primary Bluetooth device.
     * This differs from getMode(), which reads the preference that steers updateState's switching.
     */
    int mode = 0;

    /**
     * Map layer created by open and added to the scene, then removed and cleared by close;
     * onUpdate moves it to each new track position.
     */
    public GpsLayer session = null;

    boolean ready = false;

    /**
     * Sample counters kept by applyState for samples that are not mode one. A dirty sample
     * increments fixCount and zeroes goodCount, and a clean one does the reverse. fixStartTime
     * holds the time of the latest dirty sample, or 0. isFixStable and isVisible read these
     * counters and openGps zeroes them.
     */
    long lastSampleTime = 0;
    long fixStartTime = 0;
    int fixCount = 0;
    int goodCount = 0;

    /**
     * The shared fix, written by source callbacks and read by onUpdate, mergeState and
     * getPosition; multi-field copies happen inside synchronized (fix). lastFix is onUpdate's
     * latest snapshot and the baseline for spotting changes in quality, hdop or satellite count.
     */
    ViewState fix = new ViewState();
    ViewState lastFix = null;

    /**
     * Set with every write to fix. onUpdate clears it before taking its copy, so a write that
     * lands during the copy raises it again and is picked up on the next update.
     */
    volatile boolean dirty = false;

    /**
     * Pause state driven by onUpdate's level check. While suspended, applyState and startTimer
     * skip their live-mode-2 clause but still copy through their live-mode-1 clause. suspendStart
     * is when the running below- or above-threshold timer began, or 0 when no timer runs.
     */
    boolean suspended = false;

    long suspendStart = 0;
    /**
     * Time of the last updateState call, used to throttle it to once a second. It starts at
     * construction time, so the first call comes about a second later.
     */
    long startedAt = System.currentTimeMillis();
    /**
     * Set by destroy; from then on onUpdate returns at once.
     */
    boolean destroyed = false;

    int counter = 0;

    /**
     * Drops the list when it empties, so that null again means no listeners for chooseActiveDevice
     * and onDisconnected.
     */
    @Override
    public synchronized void removeEventListener(ItemListener l) {
        if (this.sourceListeners != null) {
            this.sourceListeners.removeElement(l);
            if (this.sourceListeners.size() == 0) {
                this.sourceListeners = null;
            }
        }
    }

    /**
     * Returns the fix timestamp last stored by startTimer, truncated to int.
     */
    @Override
    public int getItemCount() {
        return (int) this.fix.timestamp;
    }

    /**
     * Filters each sample by the "GDDS" preference from getMode. With 0, only the primary is
     * heard, or any source while there is no primary. With 1, the primary is heard only while
     * stable, and the location provider only while the primary is missing or unstable. With any
     * other value, every source is heard except the primary while the provider has a fix.
     */
    @Override
    public void applyState(ViewState data, LocationSource source) {
        GpsBluetoothConnection primaryItem;
        int currentMode = getMode();
        if (currentMode == 0) {
            primaryItem = this.primary;
            if (source != primaryItem && primaryItem != null) {
                return;
            }
        } else if (currentMode == 1) {
            primaryItem = this.primary;
            if (source == primaryItem) {
                if (!primaryItem.isStable()) {
                    return;
                }
            } else if (source != this.locationProvider || primaryItem != null && primaryItem.isStable()) {
                return;
            }
        } else if (source == this.primary) {
            GpsLocationListener provider = this.locationProvider;
            if (provider != null && provider.hasFix()) {
                return;
            }
        }
        // Relays the sample to a distinct secondary that is available, navigating and without a
        // fresh fix of its own, unless its version info reports topMode 3.
        GpsBluetoothConnection secondary = this.secondary;
        if (secondary != null && this.primary != secondary && secondary.isAvailable() && (this.secondary.versionInfo == null || this.secondary.versionInfo.topMode != 3)) {
            if (this.secondary.isNavigating() && !this.secondary.isFixFresh()) {
                this.secondary.sendLocation(data);
            }
        }
        // Example: three dirty samples in a row leave fixCount 3, goodCount 0 and fixStartTime at
        // the time of the third. One clean sample then gives fixCount 0, goodCount 1 and
        // fixStartTime 0.
        if (!data.isModeOne()) {
            this.lastSampleTime = System.currentTimeMillis();
            if (data.dirty) {
                this.goodCount = 0;
                this.fixCount++;
            } else {
                this.goodCount++;
                this.fixCount = 0;
            }
            this.fixStartTime = data.dirty ? System.currentTimeMillis() : 0;
        }
        // && binds tighter than ||. The first clause therefore needs open, not suspended, a
        // mode-one sample and live mode 2, while the second needs only a mode-zero sample and live
        // mode 1.
        if (this.open && !this.suspended && data.isModeOne() && this.mode == 2 || data.isModeZero() && this.mode == 1) {
            synchronized (this.fix) {
                this.fix.copyFrom(data);
                this.dirty = true;
            }
        }
    }

    @Override
    public void refresh() {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.enableTre();
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Reads straight from the primary whatever the live mode, unlike mergeState. A null dst gets a
     * new ViewState, and with no primary the result is returned untouched.
     */
    @Override
    public ViewState resolveState(ViewState dst) {
        if (dst == null) {
            dst = new ViewState();
        }
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.copyLocation(dst);
        }
        return dst;
    }

    @Override
    public int getSelectedIndex() {
        return (int) this.fix.speed;
    }

    /**
     * In live mode 2 the primary's own location is copied; in modes 0 and 1 the shared fix is
     * copied under its lock. A null result gets a new ViewState.
     */
    @Override
    public ViewState mergeState(ViewState result) {
        if (result == null) {
            result = new ViewState();
        }
        if (this.mode == 2) {
            GpsBluetoothConnection primary = this.primary;
            if (primary != null) {
                primary.copyLocation(result);
            }
        } else {
            synchronized (this.fix) {
                result.copyFrom(this.fix);
            }
        }
        return result;
    }

    /**
     * Enables the device stored under address and turns off same-class devices before saving.
     * address must be a key of devices.
     */
    @Override
    public void setTitle(String address) {
        // Two devices clash when both are MR devices, or when both are ready and not MR. An
        // enabled dev also passes this test against itself, so it may be closed here and then
        // reopened below.
        Device dev = this.devices.get(address);
        Enumeration<Device> it = this.devices.elements();
        while (it.hasMoreElements()) {
            Device d = it.nextElement();
            if (d.isEnabled() && ((d.isMrDevice() && dev.isMrDevice()) || (dev.isReady() && !dev.isMrDevice() && d.isReady() && !d.isMrDevice()))) {
                d.setEnabled(false);
                d.close();
            }
        }
        dev.setEnabled(true);
        dev.open();
        // Saving and then reloading makes the stored list and the table's enabled flags agree.
        // loadDevices sees the flags just set and leaves them as they are.
        saveDevices();
        loadDevices();
    }

    @Override
    public void setItem(Device device) {
        GameEngine.uiManager.requestLayout();
    }

    /**
     * Stops and drops the provider, so the next openGps builds a fresh instance.
     */
    void closeGps() {
        GameEngine.logWarning("closeLocationGPS ---------------------------------------");
        GpsLocationListener provider = this.locationProvider;
        if (provider != null) {
            provider.stop();
        }
        this.locationProvider = null;
    }

    /**
     * Satellites come from the primary whatever the live mode. Entries not seen for more than 10 s
     * are dropped; the loop runs backwards so each removal leaves the unvisited indexes in place.
     * Example: an entry last seen 12000 ms ago is removed, one seen 9000 ms ago is kept.
     */
    @Override
    public Vector<SatelliteInfo> getEntries() {
        Vector<SatelliteInfo> res = new Vector<>();
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.copySatellites(res);
        }
        for (int i = res.size() - 1; i >= 0; i--) {
            if (System.currentTimeMillis() - res.get(i).lastSeen > 10000L) {
                res.remove(i);
            }
        }
        return res;
    }

    @Override
    public boolean hasEntries() {
        GpsBluetoothConnection secondary = this.secondary;
        return secondary != null && secondary.versionInfo != null && this.secondary.versionInfo.isModernModel();
    }

    @Override
    public GpsLayer getController() {
        return this.session;
    }

    @Override
    public int getScrollOffset() {
        return this.fix.offset;
    }

    @Override
    public void clearSelection() {
        this.ready = false;
    }

    /**
     * A listener already present (by equals) is not added twice; the list is created on first use.
     */
    @Override
    public synchronized void addOnSelectListener(SelectListener l) {
        if (this.stateListeners == null) {
            this.stateListeners = new Vector<>();
        } else if (this.stateListeners.contains(l)) {
            return;
        }
        this.stateListeners.addElement(l);
    }

    /**
     * Clears primary or secondary if it was the removed device; saves and reloads even when address
     * is unknown.
     */
    @Override
    public void setSubtitle(String address) {
        Device device = this.devices.get(address);
        if (device != null) {
            // The link is closed before the references go. Clearing primary here means the next
            // chooseActiveDevice compares against null and sends no lost-device event for this
            // device.
            device.close();
            GpsBluetoothConnection secondary = this.secondary;
            if (secondary == device) {
                this.secondary = null;
            }
            GpsBluetoothConnection primary = this.primary;
            if (primary == device) {
                this.primary = null;
            }
            this.devices.remove(address);
        }
        saveDevices();
        loadDevices();
    }

    /**
     * A null address means the current primary, which may itself be null.
     */
    @Override
    public Device findItem(String address) {
        if (address == null) {
            return this.primary;
        }
        return this.devices.get(address);
    }

    /**
     * Uses the same source filter as applyState. The time is stored only in the same two cases:
     * isState in live mode 2 while open and not suspended, or isBytes in live mode 1.
     */
    @Override
    public void startTimer(long time, boolean isState, boolean isBytes, LocationSource source) {
        GpsBluetoothConnection primary;
        int mode = getMode();
        if (mode == 0) {
            primary = this.primary;
            if (source != primary && primary != null) {
                return;
            }
        } else if (mode == 1) {
            primary = this.primary;
            if (source == primary) {
                if (!primary.isStable()) {
                    return;
                }
            } else if (source != this.locationProvider || primary != null && primary.isStable()) {
                return;
            }
        } else if (source == this.primary) {
            GpsLocationListener provider = this.locationProvider;
            if (provider != null && provider.hasFix()) {
                return;
            }
        }
        if (this.open && !this.suspended && isState && this.mode == 2 || isBytes && this.mode == 1) {
            synchronized (this.fix) {
                this.fix.timestamp = time;
                this.dirty = true;
            }
        }
    }

    @Override
    public void setIndex(int index) {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.setActiveIndex(index);
        }
    }

    /**
     * A Bluetooth device change reloads the table from the stored list.
     */
    @Override
    public void onEvent(String event, Object data) {
        if (event.equals("BLUE_DEVICE_CHANGED")) {
            loadDevices();
        }
    }

    /**
     * Returns 1 only while the location provider is live; modes 0 and 2 both give 0.
     */
    @Override
    public int getIndex() {
        return this.mode != 1 ? 0 : 1;
    }

    /**
     * The table is filled later on the engine's event queue, so it is empty right after
     * construction.
     */
    public GpsManager() {
        GameEngine.eventQueue.post(new Runnable() {
            @Override
            public void run() {
                GpsManager.this.loadDevices();
            }
        });
    }

    /**
     * Refreshes primary and secondary, then, while open, moves the live mode according to the
     * "GDDS" preference. Each path ends in a return, except those that fall through to startOutput
     * at the end.
     */
    void updateState() {
        chooseActiveDevice();
        if (!this.open) {
            return;
        }
        // isReady: the provider has delivered more than 10 dirty samples in a row, the last under
        // 2 s ago. primaryAvailable: a primary exists and is available. igoReady: the primary is
        // also stable.
        int currentMode = getMode();
        boolean noDevice = this.primary == null;
        boolean isReady = isFixStable();
        boolean primaryAvailable = isUsable(this.primary);
        boolean igoReady = shouldSwitchTo(this.primary);
        if (currentMode != 0) {
            // Preference 2 (the default, and any value other than 0 or 1) favours the provider. It
            // is kept open and takes over as soon as it is stable. It yields to the primary only
            // after more than 10 s without a dirty sample, and only when the primary is available,
            // recently active and stable.
            if (currentMode != 1) {
                if (this.locationProvider == null) {
                    openGps();
                }
                // Leaving Bluetooth: the stable provider takes over, listeners and the user are
                // told, and the primary stops sending output.
                if (this.mode == 2) {
                    if (!isReady) {
                        return;
                    }
                    this.mode = 1;
                    for (SelectListener listener : this.stateListeners) {
                        listener.onSelected(10);
                    }
                    GameEngine.showMessage(GameEngine.getLocalizedString(1137));
                    GpsBluetoothConnection primary = this.primary;
                    if (primary == null) {
                        return;
                    }
                    primary.stopOutput();
                    return;
                }
                // Already on the provider: a primary that is still recently active is told to stop
                // output.
                if (isReady) {
                    if (!primaryAvailable) {
                        return;
                    }
                    GpsBluetoothConnection primary = this.primary;
                    if (primary == null || !primary.isRecentlyActive()) {
                        return;
                    }
                    this.primary.stopOutput();
                    return;
                }
                // fixStartTime is 0 once a clean sample arrives, so now minus 0 always passes.
                // Example: a last dirty sample 12 s ago passes, one 5 s ago returns.
                if (!primaryAvailable || System.currentTimeMillis() - this.fixStartTime <= 10000L) {
                    return;
                }
                GpsBluetoothConnection primary = this.primary;
                // A recently active, stable primary takes over as live mode 2. A primary that is
                // not recently active falls through to startOutput at the end.
                if (primary == null || primary.isRecentlyActive()) {
                    if (!igoReady) {
                        return;
                    }
                    this.mode = 2;
                    for (SelectListener listener : this.stateListeners) {
                        listener.onSelected(10);
                    }
                    GameEngine.showMessage(GameEngine.getLocalizedString(1136));
                    return;
                }
            } else {
                if (!primaryAvailable) {
                    if (this.mode != 2) {
                        if (this.locationProvider == null) {
                            openGps();
                        }
                        return;
                    }
                    this.mode = 1;
                    if (this.locationProvider == null) {
                        openGps();
                    }
                    for (SelectListener listener : this.stateListeners) {
                        listener.onSelected(10);
                    }
                    GameEngine.showMessage(GameEngine.getLocalizedString(1137));
                    return;
                }
                if (igoReady) {
                    if (this.mode != 2) {
                        this.mode = 2;
                        GameEngine.showMessage(GameEngine.getLocalizedString(1136));
                        for (SelectListener listener : this.stateListeners) {
                            listener.onSelected(10);
                        }
                    }
                    if (this.locationProvider == null) {
                        return;
                    }
                    closeGps();
                    return;
                }
                // Available but not stable. A recently active primary in live mode 2 is kept while
                // okSince is within 60 s or isStatusSyn holds, and after that the provider takes
                // over. Example: okSince 90 s ago and not syn switches to mode 1. A primary that
                // is not recently active falls through to startOutput.
                GpsBluetoothConnection primary = this.primary;
                if (primary == null || primary.isRecentlyActive()) {
                    if (this.mode == 2) {
                        if (this.primary != null) {
                            long now = System.currentTimeMillis();
                            GpsBluetoothConnection current = this.primary;
                            if (now - current.okSince <= 60000L || current.isStatusSyn()) {
                                return;
                            }
                        }
                        this.mode = 1;
                        if (this.locationProvider == null) {
                            openGps();
                        }
                        GameEngine.showMessage(GameEngine.getLocalizedString(1137));
                        for (SelectListener listener : this.stateListeners) {
                            listener.onSelected(10);
                        }
                    }
                    return;
                }
            }
        } else {
            // Preference 0 relies on the primary. The provider is tried only while there is no
            // primary and no provider is running.
            if (noDevice) {
                GpsLocationListener locationSource4 = this.locationProvider;
                if (locationSource4 == null) {
                    this.mode = 1;
                    if (locationSource4 == null) {
                        openGps();
                    }
                    GameEngine.showMessage(GameEngine.getLocalizedString(1137));
                    for (SelectListener listener : this.stateListeners) {
                        listener.onSelected(10);
                    }
                }
                return;
            }
            // A known primary that is not yet available is waited for, with no fallback to the
            // provider.
            if (!primaryAvailable) {
                return;
            }
            // The first switch to the primary closes the provider. On later ticks, a primary that
            // is not recently active is told to start output again.
            if (this.mode != 2) {
                this.mode = 2;
                GameEngine.showMessage(GameEngine.getLocalizedString(1136));
                for (SelectListener listener : this.stateListeners) {
                    listener.onSelected(10);
                }
                if (this.locationProvider == null) {
                    return;
                }
                closeGps();
                return;
            }
            if (this.primary.isRecentlyActive()) {
                return;
            }
        }
        // Reached only with a non-null primary that is not recently active, to wake its output.
        this.primary.startOutput();
    }

    /**
     * In live mode 1, the position counts as visible only after more than 5 consecutive dirty
     * samples and a provider fix count above 20. Otherwise it is visible when there is no primary
     * or the primary is available.
     */
    @Override
    public boolean isVisible() {
        if (this.mode == 1) {
            GpsLocationListener provider = this.locationProvider;
            return this.fixCount > 5 && provider != null && provider.getFixCount() > 20;
        }
        GpsBluetoothConnection primary = this.primary;
        return primary == null || primary.isAvailable();
    }

    /**
     * Returns a new list sorted by name, so callers get a steady order whatever the Hashtable's
     * iteration order.
     */
    @Override
    public ArrayList<Device> getDevices() {
        ArrayList<Device> list = new ArrayList<>();
        list.addAll(this.devices.values());
        list.sort(new Comparator<Device>() {
            @Override
            public int compare(Device first, Device second) {
                return first.getName().compareTo(second.getName());
            }
        });
        return list;
    }

    @Override
    public boolean isPrimaryConnected() {
        GpsBluetoothConnection primary = this.primary;
        return primary != null && primary.versionInfo != null && this.primary.versionInfo.usesMrProtocol();
    }

    /**
     * A listener already present (by equals) is skipped; the list is created on first use.
     */
    @Override
    public synchronized void registerItemListener(ItemListener l) {
        if (this.sourceListeners == null) {
            this.sourceListeners = new Vector<>();
        } else if (this.sourceListeners.contains(l)) {
            return;
        }
        this.sourceListeners.addElement(l);
    }

    @Override
    public boolean isSecondaryConfigured() {
        GpsBluetoothConnection secondary = this.secondary;
        return secondary != null && secondary.versionInfo != null && this.secondary.versionInfo.isMrFamily();
    }

    @Override
    public void prepare() {
    }

    @Override
    public void disableTre() {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.disableTre();
        }
    }

    /**
     * destroyed is set first so that onUpdate stops at once. Devices are closed but stay in the
     * table, and both position listener lists are emptied and dropped.
     */
    @Override
    public void destroy() {
        this.destroyed = true;
        close();
        for (Device device : this.devices.values()) {
            device.close();
        }
        Vector listeners = this.fixListeners;
        if (listeners != null) {
            listeners.removeAllElements();
            this.fixListeners = null;
        }
        Vector tracks = this.trackListeners;
        if (tracks != null) {
            tracks.removeAllElements();
            this.trackListeners = null;
        }
    }

    /**
     * Coordinates become degrees × 100000, truncated, longitude first; for example 121.123456
     * gives 12112345. The satellite count comes from the same fix under the same lock.
     */
    @Override
    public GeoPoint getPosition() {
        if (hasFix()) {
            synchronized (this.fix) {
                ViewState current = this.fix;
                GeoPoint point = new GeoPoint((int) (current.longitude * 100000.0), (int) (current.latitude * 100000.0), (byte) 1);
                point.satellites = this.fix.count;
                return point;
            }
        }
        return null;
    }

    /**
     * Type 0 removes a fix listener and type 1 a track listener; other types are ignored. An
     * emptied list is set to null.
     */
    @Override
    public synchronized void removePositionListener(NavListener listener, int type) {
        if (type == 0) {
            Vector listeners = this.fixListeners;
            if (listeners != null) {
                listeners.removeElement(listener);
                if (this.fixListeners.size() == 0) {
                    this.fixListeners = null;
                }
            }
        } else if (type == 1) {
            Vector tracks = this.trackListeners;
            if (tracks != null) {
                tracks.removeElement(listener);
                if (this.trackListeners.size() == 0) {
                    this.trackListeners = null;
                }
            }
        }
    }

    public boolean hasSecondaryState() {
        GpsBluetoothConnection secondary = this.secondary;
        return secondary != null && secondary.versionInfo != null && this.secondary.versionInfo.recordEnabled;
    }

    /**
     * An existing entry is updated in place and taken out of the table, so the clash loop below
     * cannot disable it. Only enabled devices are put (back) in. Calling this with enabled false
     * therefore drops an existing entry from the table and from the list saveDevices writes, and
     * an unknown address with enabled false is never stored. Existing entries must be
     * GpsBluetoothConnection instances for the cast.
     */
    @Override
    public void putDevice(String address, String name, String url, boolean enabled, boolean persist) {
        Device device;
        if (this.devices.containsKey(address)) {
            device = this.devices.get(address);
            device.setEnabled(enabled);
            GpsBluetoothConnection connection = (GpsBluetoothConnection) device;
            connection.syncEnabled = persist;
            connection.setUrl(url);
            if (!enabled) {
                device.close();
            }
            this.devices.remove(address);
        } else {
            device = DeviceFactory.create(address, name, url, enabled, persist);
        }
        if (enabled) {
            for (Device other : this.devices.values()) {
                // Same clash rule as setTitle.
                if (other.isEnabled() && (other.isMrDevice() && device.isMrDevice() || device.isReady() && !device.isMrDevice() && other.isReady() && !other.isMrDevice())) {
                    other.setEnabled(false);
                    other.close();
                }
            }
            this.devices.put(address, device);
            device.open();
        }
        saveDevices();
        loadDevices();
    }

    /**
     * Returns 0 unless the primary reports the MR protocol.
     */
    @Override
    public int getPrimaryLevel() {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null && primary.versionInfo != null && this.primary.versionInfo.usesMrProtocol()) {
            return this.primary.versionInfo.getMrLevel();
        }
        return 0;
    }

    /**
     * Empties the table without saving, so the stored list keeps the devices and the next
     * loadDevices brings them back.
     */
    @Override
    public void closeAll() {
        for (Device device : this.devices.values()) {
            device.close();
        }
        this.devices.clear();
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    /**
     * Packs the primary device's hardware and firmware versions into one int;
     * returns 1 in internal GPS mode, 2 when no version is known yet and 0 without a device.
     */
    @Override
    public int getVersion() {
        if (getIndex() == 1) {
            return 1;
        }
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            if (primary.versionInfo == null) {
                return 2;
            }
            // Hardware comes from protocolVersion split on '_' and firmware from romVersion split
            // on '.', one byte each. hardware[0] fills bits 24–31, hardware[1] bits 16–23,
            // firmware[0] bits 8–15 and firmware[1] bits 0–7. Example: "3_7" and "1.12" give
            // 0x0307010C. Each string needs two numeric parts, and a non-numeric part throws
            // NumberFormatException.
            String[] hardware = FileUtil.split(this.primary.versionInfo.protocolVersion, '_');
            String[] firmware = FileUtil.split(this.primary.versionInfo.romVersion, '.');
            int major = Integer.parseInt(hardware[0]) << 24;
            return Integer.parseInt(hardware[1]) << 16 | major | Integer.parseInt(firmware[0]) << 8 | Integer.parseInt(firmware[1]);
        }
        return 0;
    }

    /**
     * Listeners get event 0 with the connection, the same code chooseActiveDevice sends when the
     * primary is lost.
     */
    @Override
    public void onDisconnected(GpsBluetoothConnection connection) {
        Vector<ItemListener> listeners = this.sourceListeners;
        if (listeners != null) {
            for (ItemListener listener : listeners) {
                listener.onItemEvent(0, connection);
            }
        }
        GameEngine.uiManager.refresh();
    }

    /**
     * Satellites come from whichever source is live: the provider in mode 1, the primary in mode
     * 2, none in mode 0. The same 10 s staleness filter as getEntries follows, with one clock
     * reading for all entries.
     */
    @Override
    public Vector<SatelliteInfo> getSatellites() {
        Vector<SatelliteInfo> res = new Vector<>();
        int currentMode = this.mode;
        if (currentMode == 1) {
            GpsLocationListener provider = this.locationProvider;
            if (provider != null) {
                provider.setSatellites(res);
            }
        } else if (currentMode == 2) {
            GpsBluetoothConnection primary = this.primary;
            if (primary != null) {
                primary.copySatellites(res);
            }
        }
        long now = System.currentTimeMillis();
        for (int i = res.size() - 1; i >= 0; i--) {
            if (now - res.get(i).lastSeen > 10000L) {
                res.remove(i);
            }
        }
        return res;
    }

    /**
     * A null address disables every enabled device; otherwise only that one is disabled. The
     * result is saved and reloaded so the flags persist.
     */
    @Override
    public void disableDevice(String address) {
        if (address == null) {
            for (Device device : this.devices.values()) {
                if (device.isEnabled()) {
                    device.setEnabled(false);
                    device.close();
                }
            }
        } else {
            Device device = this.devices.get(address);
            if (device != null && device.isEnabled()) {
                device.setEnabled(false);
                device.close();
            }
        }
        saveDevices();
        loadDevices();
    }

    /**
     * Suspension runs only while the game view is monitoring and "GBAE" is positive. When not
     * suspended, the level must stay below the threshold for more than 30 s to pause. When
     * suspended, it must stay at or above the threshold for more than 2 s to resume. Each
     * suspended tick below it, and the tick that starts the resume timer, return early and skip
     * updateState and delivery. Example with threshold 20: level 15 starts the timer, and 31 s
     * later the source pauses.
     */
    @Override
    public void onUpdate() {
        if (this.destroyed) {
            return;
        }
        boolean checkPower = isPowerCheckEnabled();
        // resetTime stays 0 on every path except the one that starts the below-threshold timer, so
        // storing it on the other paths clears suspendStart.
        long resetTime = 0L;
        if (checkPower) {
            int threshold = GameEngine.getIntSetting("GBAE", 0);
            if (threshold > 0) {
                int level = GameEngine.gameView.getLevel();
                if (this.suspended) {
                    if (level < threshold) {
                        this.suspendStart = 0L;
                        return;
                    }
                    if (this.suspendStart == 0L) {
                        this.suspendStart = System.currentTimeMillis();
                        return;
                    }
                    if (System.currentTimeMillis() - this.suspendStart > 2000L) {
                        GameEngine.logWarning("Gps is resumed");
                        this.suspended = false;
                        GameEngine.showMessage(GameEngine.getLocalizedString(1599));
                        GameEngine.speak("\u53ee\u549a " + SpeechText.getText(34));
                        this.suspendStart = resetTime;
                    }
                } else if (level >= threshold) {
                    this.suspendStart = resetTime;
                } else if (this.suspendStart == 0L) {
                    resetTime = System.currentTimeMillis();
                    this.suspendStart = resetTime;
                } else if (System.currentTimeMillis() - this.suspendStart > 30000L) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1598));
                    GameEngine.logWarning("Gps is paused");
                    this.suspended = true;
                    GameEngine.speak("\u53ee\u549a " + SpeechText.getText(33));
                    this.suspendStart = resetTime;
                }
            }
        } else {
            this.suspendStart = 0L;
            this.suspended = false;
        }
        // Throttles updateState to once a second.
        if (System.currentTimeMillis() - this.startedAt > 1000L) {
            this.startedAt = System.currentTimeMillis();
            updateState();
        }
        boolean notifyTrack;
        boolean notifyFix;
        if (this.dirty) {
            this.dirty = false;
            ViewState snapshot = new ViewState();
            synchronized (this.fix) {
                snapshot.copyFrom(this.fix);
            }
            // lastUpdate advances only for dirty snapshots.
            if (snapshot.dirty) {
                this.lastUpdate = GameEngine.frameTime;
            }
            // Fix listeners hear only the first snapshot and those whose quality, hdop or
            // satellite count differ from the previous snapshot.
            if (this.fixListeners != null) {
                ViewState previous = this.lastFix;
                notifyFix = previous == null || previous.quality != snapshot.quality || previous.hdop != snapshot.hdop || previous.count != snapshot.count;
            } else {
                notifyFix = false;
            }
            // Track listeners are skipped while latitude or longitude is exactly 0.0.
            notifyTrack = this.trackListeners != null && snapshot.latitude != 0.0 && snapshot.longitude != 0.0;
            this.lastFix = snapshot;
        } else {
            notifyFix = false;
            notifyTrack = false;
        }
        if (notifyTrack) {
            GpsBluetoothConnection primary = this.primary;
            // Samples go out only from the provider in live mode 1 or from an available primary.
            if (this.mode == 1 || primary != null && primary.isAvailable()) {
                for (int index = 0; index < this.trackListeners.size(); index++) {
                    NavListener listener = (NavListener) this.trackListeners.elementAt(index);
                    int currentMode = this.mode;
                    ViewState last = this.lastFix;
                    // The order the listeners read (TrackRecorder, MapView2): degrees × 100000
                    // truncated, altitude in metres, speed in km/h × 1000 rounded, bearing,
                    // satellites, dop × 10, accuracy in metres, temperature and pressure. For
                    // example speed 12.3456 gives 12346 and hdop 1.26 gives 12.
                    listener.onSample(currentMode, (int) last.timestamp, (int) (last.latitude * 100000.0), (int) (last.longitude * 100000.0), (int) last.altitude, (int) (last.speed * 1000.0 + 0.5),
                            (int) last.bearing, last.count, (int) (last.hdop * 10.0), (int) (last.vdop * 10.0), (int) last.ratio, last.temperature, last.pageSize);
                }
            }
            // The map layer follows each track position, longitude first, in degrees × 100000.
            Widget layer = this.session;
            if (layer != null) {
                ViewState last = this.lastFix;
                layer.setItem(new GeoPoint((int) (last.longitude * 100000.0), (int) (last.latitude * 100000.0), (byte) 1));
            }
        }
        // Fix listeners get quality, hdop and satellite count unscaled, unlike the track samples.
        if (notifyFix) {
            for (int index = 0; index < this.fixListeners.size(); index++) {
                NavListener listener = (NavListener) this.fixListeners.elementAt(index);
                ViewState last = this.lastFix;
                listener.onLocation(last.quality, last.hdop, last.count);
            }
        }
    }

    /**
     * Unlike setSubtitle, nothing is saved here, and primary and secondary keep their references.
     */
    @Override
    public void removeDevice(String address) {
        if (this.devices.containsKey(address)) {
            this.devices.get(address).close();
            this.devices.remove(address);
        }
    }

    @Override
    public void close() {
        // open is cleared first, so updateState and applyState's live-mode-2 clause stop acting
        // while the rest shuts down. Listeners then hear onSelected(0), the primary stops output,
        // the layer leaves the scene, the provider is stopped and the live mode returns to 0.
        this.open = false;
        if (this.stateListeners != null) {
            for (int index = 0; index < this.stateListeners.size(); index++) {
                this.stateListeners.elementAt(index).onSelected(0);
            }
        }
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.stopOutput();
        }
        GameEngine.getScene().removeWidgetItem(this.session);
        this.session = null;
        closeGps();
        this.mode = 0;
        SceneHost scene = GameEngine.getScene();
        if (scene != null) {
            scene.setFollowing(false);
        }
        GameEngine.updateStatus();
    }

    /**
     * Reports a fix only while open. Mode 1 asks the provider and mode 2 asks whether the
     * primary's fix is fresh; mode 0 or a missing source gives false.
     */
    @Override
    public boolean hasFix() {
        if (this.open) {
            int currentMode = this.mode;
            if (currentMode != 1) {
                if (currentMode == 2) {
                    GpsBluetoothConnection primary = this.primary;
                    return primary != null ? primary.isFixFresh() : false;
                }
            } else {
                GpsLocationListener provider = this.locationProvider;
                if (provider != null) {
                    return provider.hasFix();
                }
            }
        }
        return false;
    }

    // Device selection mode from the "GDDS" setting: 0, 1 or 2 (default)
    int getMode() {
        // applyState, startTimer and updateState handle any value other than 0 or 1 as 2.
        return GameEngine.getIntSetting("GDDS", 2);
    }

    @Override
    public void sendCommand(byte[] data, int length, String[] args) {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.sendCommand(data, length, args);
        }
    }

    boolean isPowerCheckEnabled() {
        // Returns false while there is no game view, which also turns off the pause logic in
        // onUpdate.
        GameView view = GameEngine.gameView;
        return view != null ? view.isMonitoring() : false;
    }

    boolean shouldSwitchTo(GpsBluetoothConnection connection) {
        // Returns false for null, because isUsable's instanceof test fails.
        return isUsable(connection) && connection.isStable();
    }

    boolean isUsable(Device device) {
        return device instanceof GpsBluetoothConnection && ((GpsBluetoothConnection) device).isAvailable();
    }

    boolean isFixStable() {
        // True when the provider is open, its last dirty sample came less than 2 s ago and more
        // than 10 dirty samples came in a row. Example: 11 dirty samples, the last 1.5 s ago,
        // gives true; one clean sample sets fixCount and fixStartTime to 0 and gives false.
        return this.locationProvider != null && System.currentTimeMillis() - this.fixStartTime < 2000L && this.fixCount > 10;
    }

    @Override
    public boolean isPrimaryActive() {
        GpsBluetoothConnection primary = this.primary;
        // Reads navEnabled from the primary's version info; false until that info is known.
        if (primary != null && primary.versionInfo != null) {
            return this.primary.versionInfo.navEnabled;
        }
        return false;
    }

    // Syncs the device table with the list stored under "BTD"
    public void loadDevices() {
        // An empty setting leaves list empty, and then every device in the table is closed and
        // removed below. A parse exception is printed, and the loop uses whatever list holds.
        String stored = GameEngine.getStringSetting("BTD", "");
        JsonItem list = JsonItem.createArray();
        if (!stored.equals("")) {
            try {
                list.parse(stored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (this.devices) {
            HashSet<String> addresses = new HashSet<>();
            for (int index = 0; index < list.size2(); index++) {
                JsonItem item = list.getItem(index);
                String address = item.getStringByKey("addr");
                // Each address is recorded so that devices missing from the list can be found
                // afterwards.
                addresses.add(address);
                String name = item.getStringByKey("name");
                String url = item.getStringByKey("url");
                int enabled = item.getIntByKey("isEnable");
                Device device = this.devices.get(address);
                boolean keepEnabled = true;
                // A new entry is created with persist true and opened only when isEnable is 1. An
                // existing one gets its name updated but not its url; it is opened or closed only
                // when its enabled flag changes, and then takes the stored flag.
                if (device == null) {
                    Device created = DeviceFactory.create(address, name, url, enabled == 1, true);
                    this.devices.put(address, created);
                    if (enabled == 1) {
                        created.open();
                    }
                } else {
                    device.setName(name);
                    if (enabled == 1 != device.isEnabled()) {
                        if (enabled == 1) {
                            device.open();
                        } else {
                            device.close();
                        }
                    }
                    if (enabled != 1) {
                        keepEnabled = false;
                    }
                    device.setEnabled(keepEnabled);
                }
            }
            // Removals are collected first and applied afterwards, because removing from the
            // Hashtable while iterating its values would throw ConcurrentModificationException.
            // Matching uses getAddress, which must equal the key the device was stored under.
            Vector<Device> removed = new Vector<>();
            for (Device device : this.devices.values()) {
                if (!addresses.contains(device.getAddress())) {
                    removed.add(device);
                    if (device.isEnabled()) {
                        device.close();
                    }
                }
            }
            for (Device device : removed) {
                this.devices.remove(device.getAddress());
            }
        }
    }

    @Override
    public void open() {
        // The starting live mode is 1 when a location service exists and 2 otherwise; updateState
        // revises it within about a second. pending is cleared so openGps may try again, and the
        // layer is made once and reused.
        int index = 0;
        this.pending = false;
        this.open = true;
        if (GameEngine.hasLocationService()) {
            this.mode = 1;
        } else {
            this.mode = 2;
        }
        GameEngine.addUpdateListener(this);
        if (this.session == null) {
            this.session = new GpsLayer(GameEngine.getScene().getPosition());
        }
        if (this.stateListeners != null) {
            for (; index < this.stateListeners.size(); index++) {
                this.stateListeners.elementAt(index).onSelected(1);
            }
        }
        GameEngine.getScene().addWidget(this.session);
    }

    @Override
    public void setOption(int option) {
        // Sends the band choice to the secondary and confirms with a message; without a secondary
        // nothing happens.
        GpsBluetoothConnection secondary = this.secondary;
        if (secondary != null) {
            secondary.sendBand(option);
            GameEngine.showMessage(GameEngine.getLocalizedString(874));
        }
    }

    boolean openGps() {
        // Returns true when a provider is already running or has just started. It returns false
        // without a location service, while pending, or when start-up fails. A refused requestGps
        // closes the whole manager when there is no primary, and otherwise raises pending. The
        // sample counters are reset even when a provider already exists.
        if (!GameEngine.hasLocationService()) {
            return false;
        }
        if (this.pending) {
            return false;
        }
        this.goodCount = 0;
        this.fixCount = 0;
        this.fixStartTime = 0L;
        this.lastSampleTime = 0L;
        GameEngine.logWarning("openLocationGPS  ---------------------------------------");
        if (this.locationProvider == null) {
            try {
                // The provider is created by class name through reflection; a failure here is
                // printed and reported with an error message.
                if ((this.locationProvider = (GpsLocationListener) Class.forName("app.map.GpsLocationListener").newInstance()).requestGps()) {
                    GameEngine.showTimedMessage(GameEngine.getLocalizedString(1134), 5, false);
                    return true;
                }
                closeGps();
                if (this.primary == null) {
                    close();
                } else {
                    this.pending = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileUtil.showError(GameEngine.getLocalizedString(1135));
            }
            return false;
        }
        return true;
    }

    public void resetSecondary() {
        GpsBluetoothConnection secondary = this.secondary;
        if (secondary != null) {
            secondary.sendReset();
        }
    }

    @Override
    public boolean isSuspended() {
        return this.suspended;
    }

    @Override
    public void restart() {
        GpsBluetoothConnection primary = this.primary;
        if (primary != null) {
            primary.restart();
        }
    }

    // Stores the device table under "BTD"
    public void saveDevices() {
        JsonItem list = JsonItem.createArray();
        synchronized (this.devices) {
            // Each device is written with the four keys loadDevices reads, with isEnable as 1 or
            // 0.
            for (Device device : this.devices.values()) {
                JsonItem item = new JsonItem(11, "", null);
                list.addItem(item);
                item.putString("addr", device.getAddress());
                item.putString("name", device.getName());
                item.putString("url", device.getUrl());
                item.putLong("isEnable", device.isEnabled() ? 1L : 0L);
            }
        }
        GameEngine.putStringSetting("BTD", list.toString());
    }

    @Override
    public synchronized void addPositionListener(NavListener listener, int type) {
        // Duplicates are found by identity here, not by equals as in the other add methods. Types
        // other than 0 and 1 are ignored.
        int index = 0;
        Vector target;
        if (type == 0) {
            if (this.fixListeners == null) {
                this.fixListeners = new Vector<>();
            } else {
                for (; index < this.fixListeners.size(); index++) {
                    if (this.fixListeners.elementAt(index) == listener) {
                        return;
                    }
                }
            }
            target = this.fixListeners;
        } else {
            if (type != 1) {
                return;
            }
            if (this.trackListeners == null) {
                this.trackListeners = new Vector<>();
            } else {
                for (; index < this.trackListeners.size(); index++) {
                    if (this.trackListeners.elementAt(index) == listener) {
                        return;
                    }
                }
            }
            target = this.trackListeners;
        }
        target.addElement(listener);
    }

    // Picks the primary device (preferred "PGA" entry first) and the secondary MR device
    void chooseActiveDevice() {
        String preferred = GameEngine.getStringSetting("PGA", "");
        synchronized (this.devices) {
            Device candidate;
            // A "PGA" preference is used only when it is non-empty, does not end in "0" and names
            // a device in the table. It then becomes the starting candidate even when not enabled.
            if (!preferred.equals("") && !preferred.endsWith("0") && this.devices.containsKey(preferred)) {
                candidate = this.devices.get(preferred);
            } else {
                candidate = null;
            }
            Device mrDevice = null;
            // Among enabled, usable devices, a ready one replaces the candidate when there is none
            // yet, or when the candidate is MR and this one is not, so non-MR devices win over MR
            // ones. The first enabled, usable MR device in iteration order becomes the secondary,
            // and it need not be ready.
            for (Device device : this.devices.values()) {
                if (device.isEnabled() && isUsable(device)) {
                    if (device.isReady() && (candidate == null || candidate.isMrDevice() && !device.isMrDevice())) {
                        candidate = device;
                    }
                    if (device.isMrDevice() && mrDevice == null) {
                        mrDevice = device;
                    }
                }
            }
            GpsBluetoothConnection previous = this.primary;
            // On a change, item listeners hear 0 with the old primary when none is left, or 1 with
            // the new one.
            if (candidate != previous) {
                if (candidate == null) {
                    this.primary = null;
                    Vector<ItemListener> listeners = this.sourceListeners;
                    if (listeners != null) {
                        for (ItemListener listener : listeners) {
                            listener.onItemEvent(0, previous);
                        }
                    }
                } else {
                    this.primary = (GpsBluetoothConnection) candidate;
                    Vector<ItemListener> listeners = this.sourceListeners;
                    if (listeners != null) {
                        for (ItemListener listener : listeners) {
                            listener.onItemEvent(1, this.primary);
                        }
                    }
                }
                // The new primary starts output with the autoSwitch reconnect flag, and a distinct
                // secondary is silenced and kept from reconnecting.
                GpsBluetoothConnection current = this.primary;
                if (current != null) {
                    current.reconnect = this.autoSwitch;
                    current.startOutput();
                    GpsBluetoothConnection other = this.secondary;
                    if (other != null && other != this.primary) {
                        other.stopOutput();
                        this.secondary.reconnect = false;
                    }
                }
            }
            // A new secondary is silenced too, unless it is also the primary.
            if (this.secondary != mrDevice) {
                GpsBluetoothConnection connection = (GpsBluetoothConnection) mrDevice;
                this.secondary = connection;
                if (connection != null && connection != this.primary) {
                    connection.stopOutput();
                    this.secondary.reconnect = false;
                }
            }
        }
    }

    @Override
    public int getAltitude() {
        return (int) this.fix.altitude;
    }

    @Override
    public int getSatelliteCount() {
        return this.fix.count;
    }

    @Override
    public boolean hasActiveDevice() {
        // True while either the primary or the secondary is present and not idle.
        GpsBluetoothConnection primary = this.primary;
        if (primary == null || primary.isIdle()) {
            GpsBluetoothConnection other = this.secondary;
            if (other == null || other.isIdle()) {
                return false;
            }
        }
        return true;
    }

    public void writeData(byte[] data, int offset, int length) {
        // Data and commands here go to the secondary, not the primary; without one they are
        // dropped.
        GpsBluetoothConnection secondary = this.secondary;
        if (secondary != null) {
            secondary.writeData(data, offset, length);
        }
    }

    public void writeCommand(byte[] data, int offset, int length) {
        GpsBluetoothConnection secondary = this.secondary;
        if (secondary != null) {
            secondary.writeCommand(data, offset, length);
        }
    }

    // PanelHost's names for the members above

    @Override
    public synchronized void addEventListener(ItemListener l) {
        // Holds this monitor and calls registerItemListener, which also synchronizes on this; Java
        // monitors are re-entrant, so this does not block.
        registerItemListener(l);
    }

    @Override
    public int getVisibleCount() {
        return getSatelliteCount();
    }

    @Override
    public int getLastIndex() {
        return getIndex();
    }

    @Override
    public void pause() {
        // The GPS menu's first item, offered while closed: turns the position source on.
        open();
    }

    @Override
    public void flush() {
        restart();
    }

    @Override
    public void invalidateLayout() {
        // setItem ignores its argument and only requests a layout.
        setItem(null);
    }

    @Override
    public GeoPoint getGeoHelper() {
        return getPosition();
    }

    @Override
    public void reset() {
        resetSecondary();
    }

    @Override
    public void setMessage(String address) {
        removeDevice(address);
    }

    @Override
    public int getTimeout() {
        return getVersion();
    }

    @Override
    public void setProgress(int option) {
        setOption(option);
    }

    @Override
    public void writeRecord(byte[] data, int length, String[] args) {
        // getSize reports the stored size, and setLimit(0) resets it.
        sendCommand(data, length, args);
        // type 0 is the navigation route (GPSNAV); sendCommand queues only what is below 65528
        if (length == 0 && this.primary != null && data.length < 65528) {
            this.routeSize = data.length;
        }
    }

    /** Bytes of the navigation route last sent to the device, so an unchanged route isn't resent. */
    int routeSize = 0;

    @Override
    public int getSize() {
        return this.routeSize;
    }

    /** Clears the device's navigation data of the given type (0 route, 1 the other). */
    @Override
    public void setLimit(int type) {
        if (this.primary != null) {
            this.primary.sendClearNavigation(type);
        }
        // The stored route size is reset even when there is no primary.
        if (type == 0) {
            this.routeSize = 0;
        }
    }

    @Override
    public void setAdapter(GpsBluetoothConnection connection) {
        onDisconnected(connection);
    }

    @Override
    public void openPage(NavListener listener, int type) {
        removePositionListener(listener, type);
    }

    @Override
    public void pushPage(NavListener listener, int type) {
        addPositionListener(listener, type);
    }

    @Override
    public void loadItem(String address) {
        disableDevice(address);
    }

    @Override
    public boolean canGoBack() {
        return hasFix();
    }

    @Override
    public void showDialog(String address, String name, String url, boolean enabled, boolean persist) {
        putDevice(address, name, url, enabled, persist);
    }

    @Override
    public void finishPage() {
        close();
    }

    @Override
    public void dismiss() {
        close();
    }

    @Override
    public boolean isRunning() {
        return isSuspended();
    }

    @Override
    public Vector<SatelliteInfo> getPendingEntries() {
        return getSatellites();
    }

    @Override
    public boolean isEmpty() {
        return !hasActiveDevice();
    }

    @Override
    public ArrayList<Device> getItems() {
        return getDevices();
    }

    @Override
    public boolean isAttached() {
        return isPrimaryActive();
    }

    @Override
    public boolean isReady() {
        return isSecondaryConfigured();
    }

    @Override
    public boolean isConnected() {
        return isPrimaryConnected();
    }

    @Override
    public int getState() {
        return getPrimaryLevel();
    }

    /**
     * The node id of the Bluetooth receiver that gives the fix; 0 for the phone's own GPS.
     */
    @Override
    public int getDeviceId() {
        GpsBluetoothConnection connection = this.primary;
        // Outside live mode 2, without a primary, or before version info arrives, the result is 0.
        return this.mode == 2 && connection != null && connection.versionInfo != null ? FileUtil.parseIntOrDefault(connection.versionInfo.deviceId, 0) : 0;
    }
}
