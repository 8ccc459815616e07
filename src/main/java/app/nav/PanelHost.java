/*
 * Contract for a panel that hosts GPS and Bluetooth position devices. Implementations supply
 * lifecycle calls (open, close, pause, restart), device lookup and registration by address string,
 * listener registration for item, selection and position events, and ViewState exchange through
 * applyState, resolveState and mergeState. Most default methods add no logic of their own and
 * forward to an abstract member under another name, so a change to that abstract member reaches
 * every alias of it. A few defaults read state outside the host: hasLicense asks LicenseManager,
 * isLoggedIn the GameEngine account, and follow hands a user id to the TrackingManager held in the
 * engine's resource cache.
 */
package app.nav;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.Destroyable;
import app.track3.GpsBluetoothConnection;
import app.track3.GpsLayer;
import app.track3.LocationSource;
import app.tracking.TrackingManager;
import device.Device;
import license.LicenseManager;

import java.util.ArrayList;
import java.util.Vector;

public interface PanelHost extends Destroyable {
    /**
     * isActive returns this value, and isStartLocked and isOffRoute can be true only while it is
     * true.
     */
    boolean isOpen();

    int getVisibleCount();

    /**
     * getGpsLayer and getCurrentMarker both return what this returns.
     */
    GpsLayer getController();

    int getLastIndex();

    void pause();

    void flush();

    void invalidateLayout();

    GeoPoint getGeoHelper();

    void refresh();

    void reset();

    void setTitle(String address);

    void setSubtitle(String address);

    void setMessage(String address);

    void setItem(Device newItem);

    /**
     * getDevice and getChannel are plain aliases of this lookup.
     */
    Device findItem(String address);

    void startTimer(long time, boolean isState, boolean isBytes, LocationSource source);

    int getTimeout();

    void setProgress(int option);

    void clearSelection();

    void writeRecord(byte[] data, int maxLength, String[] errorHolder);

    void setAdapter(GpsBluetoothConnection connection);

    void setIndex(int index);

    /**
     * addItemListener forwards here and removeItemListener to removeEventListener;
     * registerItemListener is a separate abstract member that no default reaches.
     */
    void addEventListener(ItemListener listener);

    void removeEventListener(ItemListener listener);

    int getSelectedIndex();

    /**
     * openPage and pushPage take the same NavListener and subIndex arguments.
     */
    void openPage(NavListener page, int subIndex);

    void loadItem(String address);

    boolean canGoBack();

    void pushPage(NavListener page, int subIndex);

    void showDialog(String address, String name, String url, boolean enabled, boolean persist);

    void addOnSelectListener(SelectListener listener);

    /**
     * onLocationUpdate forwards its ViewState and source here unchanged.
     */
    void applyState(ViewState state, LocationSource source);

    ViewState resolveState(ViewState state);

    /**
     * fillState calls this and drops the ViewState it returns.
     */
    ViewState mergeState(ViewState state);

    void finishPage();

    void dismiss();

    boolean isRunning();

    boolean isLoading();

    /**
     * isAvailable returns this value directly.
     */
    boolean hasEntries();

    Vector<SatelliteInfo> getEntries();

    Vector<SatelliteInfo> getPendingEntries();

    /**
     * getCurrentPosition, getLocation, getGpsPosition, getWaypointIndex and getSnapshot all return
     * what this returns, so they agree only through it.
     */
    GeoPoint getPosition();

    int getScrollOffset();

    boolean isEmpty();

    ArrayList<Device> getItems();

    int getItemCount();

    boolean isAttached();

    boolean isVisible();

    boolean isReady();

    boolean isConnected();

    int getState();

    int getIndex();

    ArrayList<Device> getDevices();

    boolean isPrimaryConnected();

    void registerItemListener(ItemListener listener);

    boolean isSecondaryConfigured();

    void prepare();

    void disableTre();

    void addPositionListener(NavListener listener, int type);

    void removePositionListener(NavListener listener, int type);

    /**
     * addDevice forwards all five arguments here in the same order.
     */
    void putDevice(String address, String name, String url, boolean enabled, boolean persist);

    int getPrimaryLevel();

    /**
     * clearData forwards here.
     */
    void closeAll();

    int getVersion();

    void onDisconnected(GpsBluetoothConnection connection);

    Vector<SatelliteInfo> getSatellites();

    /**
     * deactivateDevice, unsetDevice, releaseDevice and setDevice all forward here, so a change in
     * its behaviour changes all four.
     */
    void disableDevice(String address);

    void removeDevice(String address);

    void open();

    void close();

    /**
     * hasLocation, hasPosition, hasGpsFix, isNavigationAvailable, isDataLoaded and hasSnapshot
     * return this value unchanged, and isStartLocked and isOffRoute also depend on it.
     */
    boolean hasFix();

    void sendCommand(byte[] data, int length, String[] args);

    boolean isPrimaryActive();

    void setOption(int option);

    /**
     * isStale returns this value and isRecordingAllowed its negation, so recording is allowed
     * exactly while the host is not suspended.
     */
    boolean isSuspended();

    /**
     * resetConnections forwards here.
     */
    void restart();

    int getAltitude();

    int getSatelliteCount();

    boolean hasActiveDevice();

    // The names other screens use for the members above

    default GeoPoint getCurrentPosition() {
        return getPosition();
    }

    default GeoPoint getLocation() {
        return getPosition();
    }

    default GeoPoint getGpsPosition() {
        return getPosition();
    }

    default boolean hasLocation() {
        return hasFix();
    }

    default boolean hasPosition() {
        return hasFix();
    }

    default boolean hasGpsFix() {
        return hasFix();
    }

    default boolean isNavigationAvailable() {
        return hasFix();
    }

    default boolean isActive() {
        return isOpen();
    }

    default Device getDevice(String address) {
        return findItem(address);
    }

    default Device getChannel(String address) {
        return findItem(address);
    }

    default void addDevice(String address, String name, String url, boolean enabled, boolean persist) {
        putDevice(address, name, url, enabled, persist);
    }

    default void activateDevice(String address) {
        setTitle(address);
    }

    default void deactivateDevice(String address) {
        disableDevice(address);
    }

    default void unsetDevice(String address) {
        disableDevice(address);
    }

    default void releaseDevice(String address) {
        disableDevice(address);
    }

    default void forgetDevice(String address) {
        setSubtitle(address);
    }

    default void addItemListener(ItemListener listener) {
        addEventListener(listener);
    }

    default void removeItemListener(ItemListener listener) {
        removeEventListener(listener);
    }

    default void addSelectListener(SelectListener listener) {
        addOnSelectListener(listener);
    }

    default void onLocationUpdate(ViewState state, LocationSource source) {
        applyState(state, source);
    }

    default void fillState(ViewState state) {
        // fillState returns void, so the ViewState that mergeState returns is discarded; only what
        // mergeState does to its argument or to the host has an effect.
        mergeState(state);
    }

    default GpsLayer getGpsLayer() {
        return getController();
    }

    default void resetConnections() {
        restart();
    }

    default int getTimeSeconds() {
        return getItemCount();
    }

    /**
     * A pace (seconds per 1000 distance units) worked out by a device; none of the sources
     * reports one, so the recorder computes its own.
     */
    default boolean hasExternalSpeed() {
        // Implementations that do not override this report no external pace, whatever
        // getExternalSpeed would return.
        return false;
    }

    default int getExternalSpeed() {
        return getSelectedIndex();
    }

    default GeoPoint getWaypointIndex() {
        return getPosition();
    }

    default boolean isRecordingAllowed() {
        return !isSuspended();
    }

    int getDeviceId();

    /**
     * onBluetoothEnabled and onDeviceRegistered both do nothing but reload the devices through
     * here.
     */
    void loadDevices();

    default void onBluetoothEnabled() {
        loadDevices();
    }

    default void onDeviceRegistered() {
        loadDevices();
    }

    default void clearData() {
        closeAll();
    }

    /**
     * GPS is suspended to save the battery (setting GBAE).
     */
    default boolean isStale() {
        return isSuspended();
    }

    default boolean isDataLoaded() {
        return hasFix();
    }

    /**
     * While the GPS has a fix, a route starts at the current position.
     */
    default boolean isStartLocked() {
        // The && short-circuits, so hasFix is not called while the panel is closed; open with a
        // fix gives true, open without one or closed gives false.
        return isOpen() && hasFix();
    }

    default boolean isOffRoute() {
        // The same test as isStartLocked, so both are true together.
        return isStartLocked();
    }

    default PanelHost getLocator() {
        // The host is its own locator, so callers of getLocator act on this same object.
        return this;
    }

    default boolean hasSnapshot() {
        return hasFix();
    }

    default GeoPoint getSnapshot() {
        return getPosition();
    }

    default GpsLayer getCurrentMarker() {
        return getController();
    }

    /**
     * The Bluetooth navigator (MR device) takes navigation data.
     */
    default boolean isAvailable() {
        return hasEntries();
    }

    default void write(byte[] data, int length, String[] names) {
        writeRecord(data, length, names);
    }

    /** The size of the navigation route on the device (what write sent last). */
    int getSize();

    /** Clears the device's navigation data of the given type. */
    void setLimit(int type);

    /**
     * The other licence path of a route feature: the stored licence (LicenseManager) is valid.
     * Nothing else unlocks it.
     */
    default boolean hasLicense() {
        // A status of zero or above counts as licensed: -1 gives false, 0 gives true; isUnlocked
        // returns the same result.
        return LicenseManager.getLicenseStatus("ODM") >= 0;
    }

    default boolean isUnlocked() {
        return hasLicense();
    }

    /** Following a friend from the map needs a signed-in account. */
    default boolean isLoggedIn() {
        // The account is used without a null check, so getAccount returning null would throw
        // NullPointerException here.
        return GameEngine.getAccount().isOnline();
    }

    /** Follows a friend: the tracking manager takes the user as its tracked target. */
    default void follow(int uid) {
        ((TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class)).addTarget(uid, String.valueOf(uid));
    }

    /** Releases a device from the position source (null: every device), e.g. for tuning it. */
    default void setDevice(String address) {
        // Same forwarding as deactivateDevice, unsetDevice and releaseDevice; a null address is
        // passed on as it is.
        disableDevice(address);
    }
}
