/*
 * Tracks the device's location and satellites. run requests GPS updates, and network updates too
 * when that provider is on and setting GLE is 1. It then polls the last GPS fix every 2 s until a
 * newer fix appears, at which point it drops network updates. A HandlerThread registers a GNSS
 * status callback that rebuilds the satellite list. stopLoop wakes the poll loop and ends it,
 * after which run unregisters the callback, removes the updates and quits the handler thread.
 */
package app.map;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.seltevan.android.MainActivity;

import java.util.Hashtable;
import java.util.Vector;

import app.GameEngine;
import app.nav.SatelliteInfo;

class GpsLocationThread extends Thread implements LocationListener {

    GpsLocationListener listener = null;
    final int mode;
    boolean gpsOnly = false;
    GnssStatus.Callback  gnssCallback;
    HandlerThread handlerThread;
    GpsLocationThread(GpsLocationListener listener) {
        this.mode= 0;
        this.listener = listener;
        gnssCallback = new GnssStatus.Callback() {

            @Override
            public void onStarted() {
                GameEngine.logWarning("Location GPS Start");
            }

            @Override
            public void onStopped() {
                GameEngine.logWarning("Location GPS Stop");
            }

            @Override
            public void onFirstFix(int ttffMillis) {
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
                satelliteCount = status.getSatelliteCount();
                // The list is rebuilt on each callback, while satelliteMap keeps entries so
                // markedAt survives between callbacks.
                synchronized (satellites) {
                satellites.clear();
                for(int i=0;i<satelliteCount;i++) {
                    int svid = status.getSvid(i);
                    int symbol;
                    switch (status.getConstellationType(i)) {
                        case GnssStatus.CONSTELLATION_GLONASS:
                            symbol = 'L';
                            break;
                        case GnssStatus.CONSTELLATION_BEIDOU:
                            symbol = 'B';
                            break;
                        case GnssStatus.CONSTELLATION_GALILEO:
                            symbol = 'A';
                            break;
                        default:
                            symbol = 'P';
                            break;
                    }
                    // key combines the constellation letter and the satellite id
                    int key = symbol * 100 + svid;
                    SatelliteInfo info = satelliteMap.get(key);
                    if(info == null) {
                        info = new SatelliteInfo();
                        info.prn = svid;
                        satelliteMap.put(key,info);
                    }
                    info.symbol = symbol;
                    info.azimuth = (int)status.getAzimuthDegrees(i);
                    info.elevation = (int)status.getElevationDegrees(i);
                    info.lastSeen = System.currentTimeMillis();
                    // markedAt advances only while the satellite is used in the fix.
                    if(status.usedInFix(i))
                        info.markedAt = info.lastSeen;
                    info.snr = (int)status.getCn0DbHz(i);
                    if(satellites != null) {
                        satellites.addElement(info);
                    }
                }
                }
            }
        };
        // registerGnssStatusCallback is called with a null handler, so callbacks run on the looper
        // of the thread that registered them, here this HandlerThread.
        handlerThread = new HandlerThread("GnssStatus") {
            @Override
            protected void onLooperPrepared() {
                LocationManager locationManager = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);
                if(!locationManager.registerGnssStatusCallback(gnssCallback,null))
                    GameEngine.logWarning("registerGnssStatusCallback failed");
            }
        };
    }

    public void stopLoop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    private volatile boolean stopped = false;

    long lastFixTime = 0;
    int satelliteCount = 0;
    Vector<SatelliteInfo> satellites = new Vector<SatelliteInfo>();
    Hashtable<Integer, SatelliteInfo> satelliteMap = new Hashtable<Integer,SatelliteInfo>();

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void copySatellites(Vector<SatelliteInfo> target) {
        // Copying under the same lock as the rebuild means a reader never sees a half-filled list.
        synchronized (satellites) {
            target.clear();
            target.addAll(satellites);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String provider = location.getProvider();
        // While gpsOnly is set, only network-provider locations reach the listener; once it is
        // cleared, every location passes.
        if (gpsOnly && !provider.equals(LocationManager.NETWORK_PROVIDER))
            return;
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void run() {
        GameEngine.onStart();
        Looper.prepare();

        LocationManager locationManager = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);

        // Updates are delivered on the main looper, not on this thread's.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && GameEngine.getIntSetting("GLE", 1) == 1) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            gpsOnly = true;
        }
        handlerThread.start();
        while (!stopped) {
            try {
                boolean hasLocation = false;
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    long t = gpsLocation.getTime();
                    // The first fix only records its time. A later fix counts as new only if its
                    // time is greater: after a fix at 1000, one at 3000 sets hasLocation.
                    if (lastFixTime == 0) {
                        lastFixTime = t;
                    } else if (t > lastFixTime) {
                        lastFixTime = t;
                        hasLocation = true;
                    }
                }
                if (!hasLocation && gpsOnly) {
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else if (hasLocation && gpsOnly) {
                    gpsOnly = false;
                    locationManager.removeUpdates(this);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
                }

                synchronized (this) {
                    // Sleeps up to 2 s; stopLoop's notifyAll ends the wait early.
                    wait(2000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        locationManager.removeUpdates(this);
        handlerThread.quitSafely();
        satellites.clear();
        GameEngine.onLoad();
    }
}
