/*
 * Stores a point as double x and y plus a coordState tag from 0 to 7, and converts it between
 * those states in place. convertTo first calls normalize to bring the point to state 1, then calls
 * convertToState to move it on to the target, so every conversion passes through state 1. If the
 * target equals the current state, nothing changes. Most helpers divide x and y by 1.0E5 before
 * calling an external converter, then store the result scaled back by 1.0E5 and cast to int, so
 * the fields hold whole numbers afterwards. distanceBetween converts copies of both points to
 * state 1 and applies the haversine formula.
 */
package app;

import app.catalog.MercatorProjection;
import app.util.DoublePoint;
import app.util.MathUtils;
import geo.coords.CoordCorrector;
import geo.coords.CoordinateConverter;
import geo.coords.CoordinatePolynomial;
import geo.coords.OffsetConverter;
import geo.coords.PiecewiseConverter;

public class DoubleGeoPoint extends app.util.DoublePoint {
    /**
     * Names which of the states 0 to 7 x and y are in. Every conversion helper writes x, y and
     * this field together.
     */
    public byte coordState;
    /**
     * Kept by the constructors and clone. No conversion or distance code here reads it.
     */
    public int index = 0;

    public DoubleGeoPoint(double x, double y, byte coordState) {
        super(x, y);
        this.coordState = coordState;
    }

    public DoubleGeoPoint(double x, double y, int index, byte coordState) {
        super(x, y);
        this.index = index;
        this.coordState = coordState;
    }

    /**
     * Widens the GeoPoint's int coordinates to doubles and keeps its index and state. The GeoPoint
     * satellites count is not carried over.
     */
    public DoubleGeoPoint(GeoPoint other) {
        super(other.x, other.y);
        this.index = other.index;
        this.coordState = other.coordState;
    }

    public boolean convertTo(byte target) {
        return convertToChecked(target, true);
    }

    /**
     * Returns false only when normalize or convertToState reports false. Each helper they call
     * returns true, so the point reaches the target unless a converter throws.
     */
    public boolean convertToChecked(byte target, boolean checked) {
        byte current = this.coordState;
        // When the point is already in the target state, the round trip through state 1 is
        // skipped, so no rounding is added.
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
        // State 1 and any value outside 0 to 7 match no case and leave the point unchanged. State
        // 7 is undone by toState6, which itself finishes in state 1.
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
        // Runs only after normalize, so every case starts from state 1. A target of 1, or one
        // outside 0 to 7, leaves the point in state 1.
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
        CoordCorrector.fromGcjPoint(this);
        this.coordState = 1;
    }

    boolean toState1Resolved() {
        resolveFromGrid();
        this.coordState = 1;
        return true;
    }

    /**
     * Adding 0.5 before the int cast rounds half up: 1234567.6 becomes 1234568. For negative
     * values the cast truncates toward zero, so -0.6 becomes 0. The converter output is stored
     * without the 1.0E5 factor.
     */
    boolean toState3() {
        double[] offset = PiecewiseConverter.forwardOffset(this.x / 1.0E5, this.y / 1.0E5);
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
        // The state 3 values go to the converter unscaled, because toState3 stored them that way.
        // The result is then scaled by 1.0E5 with the same half-up rounding.
        double[] inverse = PiecewiseConverter.inverseOffset(this.x, this.y);
        this.x = (int) (inverse[0] * 1.0E5 + 0.5);
        this.y = (int) (inverse[1] * 1.0E5 + 0.5);
        this.coordState = 1;
        return true;
    }

    boolean toState4(boolean flag) {
        CoordinateConverter.toGcj(this);
        this.coordState = 4;
        return true;
    }

    boolean toState1Inverse(boolean flag) {
        CoordinateConverter.toWgs(this);
        this.coordState = 1;
        return true;
    }

    /**
     * result starts as a copy of the input and offsetInto fills it in. The casts truncate, so
     * 12.345678 becomes 1234567, not 1234568.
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
     * offsetInto and then gcjFromWgs are applied to the same array. Truncation to int happens only
     * once, after both steps.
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
     * Reverses toState6Pair in the opposite order: wgsFromGcj first, then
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
        CoordCorrector.toGcjPoint(this);
        this.coordState = 0;
    }

    /**
     * Handles the step from state 2 to state 1. The projected doubles are copied as they are, with
     * no int cast.
     */
    void resolveFromGrid() {
        DoublePoint pixel = MercatorProjection.mercatorToLatLon(this.x, this.y);
        this.x = pixel.x;
        this.y = pixel.y;
    }

    void resolveFromGridAlt() {
        DoublePoint pixel = MercatorProjection.latLonToMercator(this.x, this.y);
        this.x = pixel.x;
        this.y = pixel.y;
    }

    /**
     * Called with the point in state 1. It first moves the point to state 6, then turns those
     * degrees into Mercator values truncated to int.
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
     * It sets state 6 part way through but then calls toState1Double, so a point leaving state 7
     * ends in state 1, as normalize expects.
     */
    boolean toState6() {
        double[] merc = CoordinatePolynomial.convertFromMercator(this.x, this.y);
        this.x = (int) (merc[0] * 1.0E5);
        this.y = (int) (merc[1] * 1.0E5);
        this.coordState = 6;
        toState1Double();
        return true;
    }

    @Override
    public DoubleGeoPoint clone() {
        // Copies coordinates, index and state, so distanceBetween can convert the copy without
        // changing the caller's point.
        return new DoubleGeoPoint(this.x, this.y, this.index, this.coordState);
    }

    @Override
    public String toString() {
        return "(" + this.x + "," + this.y + "," + this.coordState + ")";
    }

    // Great-circle distance in kilometres; arguments are in degrees.
    private static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // The radius is in kilometres, which sets the unit of the result. For two points one
        // degree of latitude apart on one meridian, dlat is about 0.017453 rad and the result is
        // about 111.32 km.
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

    public static double distanceBetween(DoubleGeoPoint p1, DoubleGeoPoint p2) {
        DoubleGeoPoint a = p1;
        DoubleGeoPoint b = p2;
        // This is true unless both points are already in state 1. Only the points not in state 1
        // are cloned and converted, so the arguments keep their values.
        if (p1.coordState != p2.coordState || p1.coordState != 1) {
            if (p1.coordState != 1) {
                a = p1.clone();
                a.convertTo((byte) 1);
            }
            if (p2.coordState != 1) {
                b = p2.clone();
                b.convertTo((byte) 1);
            }
        }
        // Latitude is read from y and longitude from x, each divided by 1.0E5.
        double lat1 = a.y / 1.0E5;
        double lon1 = a.x / 1.0E5;
        double lat2 = b.y / 1.0E5;
        double lon2 = b.x / 1.0E5;
        return haversineDistance(lat1, lon1, lat2, lon2);
    }

    private static double toRadians(double degrees) {
        return degrees * 3.141592653589793 / 180.0;
    }
}
