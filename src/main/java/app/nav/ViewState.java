/*
 * Mutable holder of public fields for position, motion, satellite quality and paging values, with
 * a mode number tested by two helpers. Instances are filled and copied field by field; copyFrom
 * makes one state equal to another in every field.
 */
package app.nav;

public class ViewState {
    public boolean dirty;
    public long timestamp;
    public double latitude;
    public double longitude;
    public double altitude;
    public double bearing;
    public int count;
    public double distance;
    public double speed;
    public int pageIndex;
    public int pageSize;
    public int temperature;
    public int offset;
    public double ratio;
    public long expireTime;
    public int mode;
    public int quality;
    public double hdop;
    public double vdop;
    public int status;
    public int info;
    public int visibleSatellites;
    public int trackedSatellites;
    public int signalStrength;

    /**
     * The no-argument form delegates with mode 0, so a new default state answers isModeZero true.
     */
    public ViewState() {
        this(0);
    }

    public ViewState(int mode) {
        // The fields from quality to signalStrength are not set here and keep Java's default of
        // zero.
        this.dirty = false;
        this.timestamp = 0L;
        this.latitude = 0.0D;
        this.longitude = 0.0D;
        this.altitude = 0.0D;
        this.bearing = 0.0D;
        this.count = 0;
        this.distance = 0.0D;
        this.speed = 0.0D;
        this.pageIndex = 0;
        this.pageSize = 0;
        // temperature (degrees Celsius, 100 while unknown) is the only non-zero default; every
        // other field starts at zero or false.
        this.temperature = 100;
        this.offset = 0;
        this.ratio = 0.0D;
        this.expireTime = 0L;
        // mode is stored as given with no range check; any value other than 0 or 1 makes both
        // isModeOne and isModeZero false.
        this.mode = mode;
    }

    public boolean isModeOne() {
        return this.mode == 1;
    }

    public boolean isModeZero() {
        return this.mode == 0;
    }

    /**
     * Copies all 24 fields, mode and dirty included, so afterwards the two states are equal field
     * by field; a field not listed here would keep its old value. A null other throws
     * NullPointerException on the first read.
     */
    public void copyFrom(ViewState other) {
        this.dirty = other.dirty;
        this.timestamp = other.timestamp;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.altitude = other.altitude;
        this.bearing = other.bearing;
        this.count = other.count;
        this.distance = other.distance;
        this.speed = other.speed;
        this.pageIndex = other.pageIndex;
        this.pageSize = other.pageSize;
        this.temperature = other.temperature;
        this.offset = other.offset;
        this.ratio = other.ratio;
        this.expireTime = other.expireTime;
        this.mode = other.mode;
        this.quality = other.quality;
        this.hdop = other.hdop;
        this.vdop = other.vdop;
        this.status = other.status;
        this.info = other.info;
        this.visibleSatellites = other.visibleSatellites;
        this.trackedSatellites = other.trackedSatellites;
        this.signalStrength = other.signalStrength;
    }
}
