/*
 * Turns Android GPS positions into the shared ViewState fix object and hands each update to
 * storage through onLocationUpdate. requestGps first stops any running GpsLocationThread and waits
 * for location permission if needed. It then shows a dialog or message when the GPS provider is
 * off, and otherwise calls startGps, which creates a GpsLocationThread around this listener. Each
 * Location that reaches handleLocation fills the same fix object and is either accepted (dirty
 * set) or rejected. hasFix reports whether the last accepted fix is still under 20 seconds old.
 * The fix instance, lastFixTime, fixCount and timeSkew persist across updates, and stopThread
 * clears gpsThread and provider.
 */
package app.map;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import app.GameEngine;
import app.nav.SatelliteInfo;
import app.nav.ViewState;
import app.track3.LocationSource;
import app.tasks.TaskBase;

import com.seltevan.android.MainActivity;

import java.util.Vector;

public class GpsLocationListener implements LocationSource, LocationListener {
    LocationProvider provider;
    boolean running;
    float speed;
    float bearing;
    double altitude;
    double longitude;
    double latitude;
    double secondaryLongitude;
    double secondaryLatitude;
    float accuracy;
    /**
     * A single ViewState reused for every update, so storage always receives the same object with
     * overwritten fields.
     */
    ViewState fix;
    GpsLocationThread gpsThread;
    boolean hasPermission;
    public boolean enabled;
    GpsStatus.Listener satelliteListener;
    /**
     * System time in ms when a fix was last accepted; hasFix measures freshness against it.
     */
    long lastFixTime;
    int fixCount;
    /**
     * Smallest clock difference seen between fix time and system time; it sets the baseline for
     * rejecting drifting fixes in handleLocation.
     */
    long timeSkew;
    final int updateIntervalMs;

    public GpsLocationListener() {
        this.provider = null;
        this.running = false;
        this.speed = 0.0f;
        this.bearing = 0.0f;
        this.altitude = 0.0d;
        this.longitude = 0.0d;
        this.latitude = 0.0d;
        this.secondaryLongitude = 0.0d;
        this.secondaryLatitude = 0.0d;
        this.accuracy = 0.0f;
        this.fix = new ViewState(0);
        this.gpsThread = null;
        this.hasPermission = false;
        this.enabled = false;
        this.satelliteListener = new GpsStatus.Listener() {

            @Override 
            public void onGpsStatusChanged(int event) {
            }
        };
        this.lastFixTime = 0;
        this.fixCount = 0;
        this.timeSkew = 0;
        this.updateIntervalMs = 2000;
    }

    /**
     * Stops the loop and drops the thread only when a provider is recorded, and clears the
     * provider in every case.
     */
    public void stopThread() {
        if (this.provider != null) {
            this.gpsThread.stopLoop();
            this.gpsThread = null;
        }
        this.provider = null;
    }

    /**
     * Returns false after showing message 1068 when the GPS provider is disabled or missing; any
     * exception is logged with code -1170 and also yields false.
     */
    public boolean startGps() {
        try {
            LocationManager locationManager = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.provider = null;
            } else {
                this.provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
            }
            if (this.provider == null) {
                GameEngine.showTimedMessage(GameEngine.getLocalizedString(1068), 3, false);
                return false;
            }
            this.gpsThread = new GpsLocationThread(this);
            this.gpsThread.start();
            return true;
        } catch (Exception e) {
            GameEngine.logError(-1170, e);
            return false;
        }
    }

    public void stop() {
        stopThread();
    }

    public int getFixCount() {
        return this.fixCount;
    }

    public void setSatellites(Vector<SatelliteInfo> sats) {
        // Reads the field once so a stopThread on another thread cannot null it between the check
        // and the call.
        GpsLocationThread gpsThread = this.gpsThread;
        if (gpsThread != null) {
            gpsThread.copySatellites(sats);
        }
    }

    public boolean hasFix() {
        // A fix older than 20 seconds no longer counts
        if (this.fix.dirty && Math.abs(System.currentTimeMillis() - this.lastFixTime) > 20000) {
            // Clearing dirty makes later calls return false until handleLocation accepts a new
            // fix; e.g. lastFixTime 1000 and now 22000 gives 21000 > 20000, so false.
            this.fix.dirty = false;
        }
        return this.fix.dirty;
    }

    /**
     * Returns true only once permission is granted, the GPS provider is on and startGps succeeds.
     */
    public boolean requestGps() {
        try {
            stop();
            if (!MainActivity.instance.isLocationPermitted()) {
                TaskBase request = new TaskBase(0) {
                    @Override
                    public void run() {
                    }
                };
                // Wait for the permission answer when the request is deferred
                if (MainActivity.instance.handleRequest(request) == -1) {
                    // handleRequest returning -1 means the answer comes later; this polls once a
                    // second and blocks the calling thread until the request's priority leaves 0.
                    while (request.priority == 0) {
                        Thread.sleep(1000);
                    }
                    // After the wait, any priority other than 1 counts as refused.
                    if (request.priority != 1) {
                        return false;
                    }
                }
            }
            LocationManager locationManager = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.provider = null;
            } else {
                try {
                    this.provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    GameEngine.showTimedMessage(GameEngine.getLocalizedString(1066), 5, false);
                    e.printStackTrace();
                    return false;
                }
            }
            if (this.provider == null) {
                // The first call with GPS off sets trackOnResume and posts the enable-GPS dialog
                // to the UI thread. A call while the flag is still set clears it and shows message
                // 1067 instead.
                if (!MainActivity.instance.trackOnResume) {
                    MainActivity.instance.trackOnResume = true;
                    MainActivity.instance.postToUi(new Runnable() {

                        @Override 
                        public void run() {
                            MainActivity.instance.showGpsDisabledDialog();
                        }
                    });
                } else {
                    MainActivity.instance.trackOnResume = false;
                    GameEngine.showTimedMessage(GameEngine.getLocalizedString(1067), 5, false);
                }
                return false;
            }
            // A usable provider resets the flag so the next disabled state shows the dialog again.
            MainActivity.instance.trackOnResume = false;
        } catch (Exception e) {
            GameEngine.logError(-1170, e);
            return false;
        }
        // startGps looks the provider up again and starts the thread.
        return startGps();
    }

    void handleLocation(Location location) {
        if (location != null) {
            try {
                if (this.fix != null) {
                    if (this.gpsThread != null) {
                        this.fix.count = this.gpsThread.getSatelliteCount();
                    }
                    // Location time is in ms, so the timestamp holds whole seconds; e.g. 5500 ms
                    // gives 5 while expireTime keeps 5500.
                    this.fix.timestamp = (int) (location.getTime() / 1000);
                    this.fix.expireTime = location.getTime();
                    this.speed = location.getSpeed();
                    this.bearing = location.getBearing();
                    this.longitude = location.getLongitude();
                    this.latitude = location.getLatitude();
                    this.fix.latitude = this.latitude;
                    this.fix.longitude = this.longitude;
                    // A position of exactly 0,0 is treated as no position; it is still reported,
                    // but marked not fresh.
                    if (this.fix.longitude == 0.0d && this.fix.latitude == 0.0d) {
                        this.fix.dirty = false;
                        GameEngine.getStorage().onLocationUpdate(this.fix, this);
                        return;
                    }
                    // Reject fixes whose time drifts too far from the system clock
                    long diff = Math.abs(location.getTime() - System.currentTimeMillis());
                    // Starting with timeSkew 0, a fix 1900000 ms off is rejected and raises
                    // timeSkew to 1900000. The limit becomes 3700000, so a later fix 2000000 ms
                    // off is accepted and lowers timeSkew to 2000000.
                    if (diff > this.timeSkew + 1800000L) {
                        this.timeSkew = diff;
                        this.fix.dirty = false;
                        GameEngine.getStorage().onLocationUpdate(this.fix, this);
                        return;
                    }
                    // Keeping the smallest difference tightens the limit again as the clock offset
                    // shrinks.
                    if (diff < this.timeSkew) {
                        this.timeSkew = diff;
                    }
                    long now = System.currentTimeMillis();
                    this.lastFixTime = now;
                    this.altitude = location.getAltitude();
                    this.accuracy = location.getAccuracy();
                    // Speed in m/s times 3.6 gives km/h, stored in fix.speed; e.g. 10 m/s gives
                    // 36. fix.altitude holds the altitude in metres, as the Bluetooth receivers
                    // fill it and the position listeners read it.
                    this.fix.speed = this.speed * 3.6f;
                    this.fix.altitude = this.altitude;
                    this.fix.bearing = this.bearing;
                    // Altitude in whole metres goes into pageIndex, and accuracy goes
                    // into ratio below.
                    this.fix.pageIndex = (int) this.altitude;
                    // View page size and item limit are copied into the fix alongside the
                    // position.
                    this.fix.pageSize = GameEngine.gameView.getPageSize();
                    this.fix.temperature = GameEngine.gameView.getMaxItems();
                    this.fix.ratio = this.accuracy;
                    // Only this path marks the fix fresh, counts it and stamps lastFixTime.
                    this.fix.dirty = true;
                    this.fixCount++;
                    GameEngine.getStorage().onLocationUpdate(this.fix, this);
                }
            } catch (Exception e) {
                // A failure part way leaves the fix partly updated and not reported.
                GameEngine.logError(-1169, e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    /**
     * Provider changes are not tracked here; requestGps checks the provider state each time it
     * runs.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
