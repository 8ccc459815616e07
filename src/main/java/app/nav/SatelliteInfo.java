package app.nav;

/**
 * One satellite in view: its number and system, the constellation letter shown on the sky plot
 * (0 until known), position in the sky, signal strength, and when it was last seen and last used
 * in the fix (System.currentTimeMillis()).
 */
public class SatelliteInfo {
    public int prn;
    public int system;
    public int symbol;
    public int elevation;
    public int azimuth;
    public int snr;
    public long lastSeen;
    public long markedAt;
}
