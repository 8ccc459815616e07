package app.nav;

/**
 * Receives positions from the GPS manager: onSample with every new sample (fixed-point values, see
 * GpsManager.tick), onLocation with the fix quality, dilution of precision and satellite count.
 */
public interface NavListener {
    void onSample(int mode, int time, int latitude, int longitude, int altitude, int speed, int bearing, int satellites, int hdop, int vdop, int accuracy, int temperature, int pressure);

    void onLocation(double quality, double hdop, double satellites);
}
