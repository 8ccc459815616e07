/*
 * Immutable latitude/longitude pair. When Settings2.smoothingEnabled is set, the constructor
 * passes both values through the GeoMath validators. Points sort by latitude, then longitude, and
 * equality compares both doubles exactly.
 */
package app.model;

import app.geo.GeoMath;
import app.geo.Settings2;

import java.util.regex.Pattern;

//经纬度
public class LatLng implements Comparable<LatLng> {


    public final double latitude;
    public final double longitude;
    /**
     * Captures two unsigned decimal numbers from text such as "POINT (1.5 2.5)"; minus signs are
     * not matched.
     */
    private static final Pattern POINT_PATTERN = Pattern.compile(".*POINT\\s?\\(([\\d\\.]+)\\s([\\d\\.]+)\\).*");

    public LatLng(double latitude, double longitude) {
        // The flag is read only here, so changing it later does not affect points already built.
        this.latitude = Settings2.smoothingEnabled ? GeoMath.validateLatitude(latitude) : latitude;
        this.longitude = Settings2.smoothingEnabled ? GeoMath.validateLongitude(longitude) : longitude;
    }

    @Override
    public int compareTo(LatLng another) {
        // Latitude decides first and longitude breaks ties: (10,5) against (10,7) gives -1. If a
        // NaN is involved, neither branch matches and the result is 0.
        if (latitude > another.latitude || (latitude == another.latitude && longitude > another.longitude)) {
            return 1;
        }
        if (latitude < another.latitude || (latitude == another.latitude && longitude < another.longitude)) {
            return -1;
        }
        return 0;
    }

    /**
     * 到此坐标的距离
     */
    public double distanceTo(LatLng latLng) {
        return GeoMath.distance(this, latLng);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;

        LatLng latLng = (LatLng) o;

        if (latitude != latLng.latitude) return false;
        return longitude == latLng.longitude;
    }

    @Override
    public int hashCode() {
        // Each coordinate's 64-bit pattern is folded into 32 bits by XOR-ing its halves, then
        // combined with the usual 31 multiplier.
        long temp = Double.doubleToLongBits(latitude);
        int result = 31 + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
