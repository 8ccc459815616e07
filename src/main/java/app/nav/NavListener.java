package app.nav;

/**
 * Receives positions from the GPS manager: onSample with every new sample (fixed-point values, see
 * GpsManager.tick), onLocation with the fix quality, dilution of precision and satellite count.
 */
public interface NavListener {
    void onSample(int mode, int time, int latitude, int longitude, int satellites, int altitude, int speed, int quality, int hdop, int vdop, int heading, int status, int info);

    void onLocation(double quality, double hdop, double satellites);
}
