/*
 * Moves a point with int x and y between coordState values 0 to 7 in place. convertTo calls
 * normalize to reach state 1, then convertToState to reach the target. The structure matches
 * DoubleGeoPoint, but this class calls the int entry points fromGcjPixel, toGcjInt, toWgsInt,
 * toLatLon, toPixel and convertIntFromMercator. sameAs, copyFrom and the alias methods compare or
 * copy only x, y and coordState. The static methods give great-circle, flat and per-axis
 * distances. distanceBetween does its conversion on DoubleGeoPoint copies when either point is not
 * in state 1.
 */
package app;

import app.catalog.MercatorProjection;
import app.util.IntPoint;
import app.util.MathUtils;
import geo.coords.CoordCorrector;
import geo.coords.CoordinateConverter;
import geo.coords.CoordinatePolynomial;
import geo.coords.OffsetConverter;
import geo.coords.PiecewiseConverter;

public class GeoPoint extends app.util.IntPoint {
    /**
     * Names which of the states 0 to 7 x and y are in. Every conversion helper rewrites x, y and
     * this field together.
     */
    public byte coordState;
    public int index = 0;
    /** Satellites in the fix this position came from (GpsManager.getPosition); 0 when unknown. */
    public int satellites = 0;

    /**
     * With no state given, the point starts in state 0.
     */
    public GeoPoint(int x, int y) {
        super(x, y);
        this.coordState = 0;
    }
    
    public GeoPoint(int x, int y, byte coordState) {
        super(x, y);
        this.coordState = coordState;
    }

    public GeoPoint(int x, int y, int index, byte coordState) {
        super(x, y);
        this.index = index;
        this.coordState = coordState;
    }

    /**
     * Copies x, y, index and coordState. satellites starts at 0 in the new point.
     */
    public GeoPoint(GeoPoint other) {
        super(other.x, other.y);
        this.index = other.index;
        this.coordState = other.coordState;
    }

    /**
     * Copies only x, y and coordState. index and satellites keep this point's own values, unlike
     * the copy constructor, which also copies index.
     */
    public void copyFrom(GeoPoint other) {
        this.x = other.x;
        this.y = other.y;
        this.coordState = other.coordState;
    }

    public boolean convertTo(byte target) {
        return convertToChecked(target, true);
    }

    /**
     * False can only come from normalize or convertToState. Each helper they reach returns true.
     */
    public boolean convertToChecked(byte target, boolean checked) {
        byte current = this.coordState;
        // When the point is already in the target state, nothing is converted, so the point gains
        // no rounding from a trip through state 1.
        if (target != current) {
            if (!normalize()) {
                return false;
            }
            if (!convertToState(target)) {
                return false;
            }
        }
        return true;
    }

    // Brings the point back to state 1, from which every other state is reached.
    boolean normalize() {
        // State 1 and values outside 0 to 7 match no case. State 7 goes through toState6, which
        // finishes in state 1.
        switch (this.coordState) {
            case 0:
                toState1Wrapped();
                break;
            case 2:
                if (!toState1Resolved()) {
                    return false;
                }
                break;
            case 3:
                if (!toState1Checked(true)) {
                    return false;
                }
                break;
            case 4:
                if (!toState1Inverse(true)) {
                    return false;
                }
                break;
            case 5:
                if (!toState1Alt()) {
                    return false;
                }
                break;
            case 6:
                if (!toState1Double()) {
                    return false;
                }
                break;
            case 7:
                if (!toState6()) {
                    return false;
                }
                break;
        }
        return true;
    }

    boolean convertToState(int targetState) {
        // Each case assumes state 1, because normalize has just run. A target of 1 or an unknown
        // value leaves the point in state 1 and still returns true.
        switch (targetState) {
            case 0:
                toState0();
                break;
            case 2:
                if (!toState2()) {
                    return false;
                }
                break;
            case 3:
                toState3Flag(true);
                break;
            case 4:
                if (!toState4(true)) {
                    return false;
                }
                break;
            case 5:
                if (!toState5()) {
                    return false;
                }
                break;
            case 6:
                if (!toState6Pair()) {
                    return false;
                }
                break;
            case 7:
                if (!toState7()) {
                    return false;
                }
                break;
        }
        return true;
    }

    void toState1Wrapped() {
        CoordCorrector.fromGcjPixel(this);
        this.coordState = 1;
    }

    boolean toState1Resolved() {
        resolveFromGrid();
        this.coordState = 1;
        return true;
    }

    boolean toState3() {
        double[] offset = PiecewiseConverter.forwardOffset(this.x / 1.0E5, this.y / 1.0E5);
        // The added 0.5 rounds half up for positive values: 1234567.5 becomes 1234568. Negative
        // values truncate toward zero instead, so -0.6 becomes 0. The output is stored without the
        // 1.0E5 factor.
        this.x = (int) (offset[0] + 0.5);
        this.y = (int) (offset[1] + 0.5);
        this.coordState = 3;
        return true;
    }

    boolean toState3Flag(boolean flag) {
        toState3();
        return true;
    }

    boolean toState1Checked(boolean flag) {
        toState1();
        return true;
    }

    boolean toState1() {
        // The raw state 3 values go to the converter, matching the unscaled storage in toState3.
        double[] inverse = PiecewiseConverter.inverseOffset(this.x, this.y);
        this.x = (int) (inverse[0] * 1.0E5 + 0.5);
        this.y = (int) (inverse[1] * 1.0E5 + 0.5);
        this.coordState = 1;
        return true;
    }

    boolean toState4(boolean flag) {
        CoordinateConverter.toGcjInt(this);
        this.coordState = 4;
        return true;
    }

    boolean toState1Inverse(boolean flag) {
        CoordinateConverter.toWgsInt(this);
        this.coordState = 1;
        return true;
    }

    /**
     * result is pre-filled with the input and overwritten by offsetInto. The int casts truncate,
     * so 12.345678 becomes 1234567.
     */
    boolean toState5() {
        double lat = this.x / 1.0E5;
        double lon = this.y / 1.0E5;
        double[] result = {lat, lon};
        OffsetConverter.offsetInto(lat, lon, result);
        this.x = (int) (result[0] * 1.0E5);
        this.y = (int) (result[1] * 1.0E5);
        this.coordState = 5;
        return true;
    }

    boolean toState1Alt() {
        double[] inverse = OffsetConverter.inverseOffset(this.x / 1.0E5, this.y / 1.0E5);
        this.x = (int) (inverse[0] * 1.0E5);
        this.y = (int) (inverse[1] * 1.0E5);
        this.coordState = 1;
        return true;
    }

    /**
     * Both converters write into the same array, and the result is truncated to int once, after
     * both.
     */
    boolean toState6Pair() {
        double lat = this.x / 1.0E5;
        double lon = this.y / 1.0E5;
        double[] result = {lat, lon};
        OffsetConverter.offsetInto(lat, lon, result);
        CoordinatePolynomial.gcjFromWgs(result[0], result[1], result);
        this.x = (int) (result[0] * 1.0E5);
        this.y = (int) (result[1] * 1.0E5);
        this.coordState = 6;
        return true;
    }

    /**
     * Reverses toState6Pair in the opposite order: the polynomial step first, then
     * OffsetConverter.inverseOffset.
     */
    boolean toState1Double() {
        double lat = this.x / 1.0E5;
        double lon = this.y / 1.0E5;
        double[] approx = {lat, lon};
        CoordinatePolynomial.wgsFromGcj(lat, lon, approx);
        double[] exact = OffsetConverter.inverseOffset(approx[0], approx[1]);
        this.x = (int) (exact[0] * 1.0E5);
        this.y = (int) (exact[1] * 1.0E5);
        this.coordState = 1;
        return true;
    }

    boolean toState2() {
        resolveFromGridAlt();
        this.coordState = 2;
        return true;
    }

    void toState0() {
        CoordCorrector.toGcjPixel(this);
        this.coordState = 0;
    }

    /**
     * Handles the step from state 2 to state 1, using the IntPoint that
     * MercatorProjection.toLatLon returns.
     */
    void resolveFromGrid() {
        IntPoint pixel = MercatorProjection.toLatLon(this.x, this.y);
        this.x = pixel.x;
        this.y = pixel.y;
    }

    void resolveFromGridAlt() {
        IntPoint pixel = MercatorProjection.toPixel(this.x, this.y);
        this.x = pixel.x;
        this.y = pixel.y;
    }

    /**
     * Expects state 1. It passes through state 6 and then stores the Mercator values truncated to
     * int.
     */
    boolean toState7() {
        toState6Pair();
        double lat = this.x / 1.0E5;
        double lon = this.y / 1.0E5;
        double[] merc = CoordinatePolynomial.convertToMercator(lat, lon);
        this.x = (int) merc[0];
        this.y = (int) merc[1];
        this.coordState = 7;
        return true;
    }

    /**
     * Although it sets state 6, it then calls toState1Double, so leaving state 7 ends in state 1.
     */
    boolean toState6() {
        double[] merc = CoordinatePolynomial.convertIntFromMercator(this.x, this.y);
        this.x = (int) (merc[0] * 1.0E5);
        this.y = (int) (merc[1] * 1.0E5);
        this.coordState = 6;
        toState1Double();
        return true;
    }

    /* The names the callers use for the members around. */

    public boolean isSameAs(GeoPoint other) {
        // isSameAs, setFrom, convert and project forward to sameAs, copyFrom and convertTo and add
        // no checks of their own.
        return sameAs(other);
    }

    public void setFrom(GeoPoint other) {
        copyFrom(other);
    }

    public boolean convert(byte target) {
        return convertTo(target);
    }

    public boolean project(byte target) {
        return convertTo(target);
    }

    public boolean sameAs(GeoPoint other) {
        // A null argument gives false instead of throwing.
        if (other == null) {
            return false;
        }
        // index and satellites are ignored. The same place held in two different states compares
        // unequal, so convert both points to one state first.
        return this.x == other.x && this.y == other.y && this.coordState == other.coordState;
    }

    @Override
    public GeoPoint clone() {
        // The copy keeps index and state, but satellites is 0 because the constructor does not
        // take it.
        return new GeoPoint(this.x, this.y, this.index, this.coordState);
    }

    @Override
    public String toString() {
        return "(" + this.x + "," + this.y + "," + this.coordState + ")";
    }

    // Great-circle distance in kilometres; arguments are in degrees.
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // The radius is in kilometres. One degree of latitude along a meridian gives about 111.32
        // km.
        double r = 6378.137;
        double rlat1 = toRadians(lat1);
        double rlat2 = toRadians(lat2);
        double dlat = toRadians(lat1) - toRadians(lat2);
        double dlon = toRadians(lon1) - toRadians(lon2);
        return 2.0 * r * Math.asin(Math.sqrt(
            MathUtils.square(Math.sin(dlat / 2.0)) +
            Math.cos(rlat1) * Math.cos(rlat2) *
            MathUtils.square(Math.sin(dlon / 2.0))));
    }

    public static double flatDistanceSquared(double lat1, double lon1, double lat2, double lon2) {
        // Longitude difference is shrunk by cos(lat1), and the result is in square degrees with no
        // square root. For example, at lat1 60 a 2 degree longitude gap with equal latitudes gives
        // dx 1 and a result of 1.0.
        double dx = (lon1 - lon2) * Math.cos(toRadians(lat1));
        double dy = lat1 - lat2;
        return dx * dx + dy * dy;
    }

    public static double scaledDistance(int x1, int y1, int x2, int y2) {
        // Each int is divided by 1.0E5, with x passed as latitude and y as longitude.
        return haversineDistance(x1 / 1.0E5, y1 / 1.0E5, x2 / 1.0E5, y2 / 1.0E5);
    }

    public static double distanceBetween(GeoPoint p1, GeoPoint p2) {
        double lat1, lon1, lat2, lon2;
        // When both points are in state 1, the values are read directly, latitude from y and
        // longitude from x, with no copies made.
        if (p1.coordState == p2.coordState && p1.coordState == 1) {
            lat1 = p1.y / 1.0E5;
            lon1 = p1.x / 1.0E5;
            lat2 = p2.y / 1.0E5;
            lon2 = p2.x / 1.0E5;
        } else {
            // Other states are converted on DoubleGeoPoint copies, so p1 and p2 keep their values
            // and state.
            DoubleGeoPoint a = new DoubleGeoPoint(p1);
            DoubleGeoPoint b = new DoubleGeoPoint(p2);
            if (a.coordState != 1) a.convertTo((byte) 1);
            if (b.coordState != 1) b.convertTo((byte) 1);
            lat1 = a.y / 1.0E5;
            lon1 = a.x / 1.0E5;
            lat2 = b.y / 1.0E5;
            lon2 = b.x / 1.0E5;
        }
        return haversineDistance(lat1, lon1, lat2, lon2);
    }

    public static double longitudeArcDistance(double lat, double lon1, double lon2) {
        double r = 6378.137;
        double rlat = toRadians(lat);
        double dlon = toRadians(lon2) - toRadians(lon1);
        // The result is signed and negative when lon2 is less than lon1. At latitude 60, a 1
        // degree gap gives cos 0.5, and 12756.274 times asin(0.0043633) is about 55.66 km.
        return 2.0 * r * Math.asin(Math.cos(rlat) * Math.sin(dlon / 2.0));
    }

    public static double latitudeArcDistance(double lat1, double lat2) {
        double r = 6378.137;
        // Meridian arc length, signed by lat2 minus lat1. One degree gives 0.017453 times
        // 6378.137, about 111.32 km.
        return toRadians(lat2 - lat1) * r;
    }

    private static double toRadians(double degrees) {
        return degrees * 3.141592653589793 / 180.0;
    }
}
