/*
 * Lets a map view take the GPS manager's samples through onLocationChanged, and gives both
 * listener methods defaults so a view implements only its own two methods.
 */
package app.nav;

/**
 * A map view that follows the GPS manager's positions; the manager's samples reach it through
 * onLocationChanged.
 */
public interface ParentView extends NavListener {
    void onLocationChanged(int source, int fix, int latitude, int longitude, int altitude, int speed, int bearing, int accuracy, int satellites, int usedSatellites, int hdop, int vdop, int pdop);

    void onGpsUpdate(int source, int latitude, int longitude, int speed, int bearing, double altitude, double accuracy);

    @Override
    default void onSample(int mode, int time, int latitude, int longitude, int altitude, int speed, int bearing, int satellites, int hdop, int vdop, int accuracy, int temperature, int pressure) {
        // Mode becomes the source and the sample time becomes the fix; used satellites and PDOP go
        // in as 0, and temperature and pressure are dropped.
        onLocationChanged(mode, time, latitude, longitude, altitude, speed, bearing, accuracy, satellites, 0, hdop, vdop, 0);
    }

    @Override
    default void onLocation(double quality, double hdop, double satellites) {
    }
}
