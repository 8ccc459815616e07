/*
 * Converts between degree-based coordinates and a Mercator plane, each direction with a double and
 * an int variant. R = 5.729577951308233E06 is 180/π × 100000, so a plane x equals the longitude in
 * the same 1/100000-degree units. The constant 1.7453292519943294e-07 is its reciprocal,
 * π/180/100000. Every result has .5 added.
 */
package app.catalog;

import app.util.DoublePoint;
import app.util.IntPoint;

/**
 * Mercator projection for coordinates given in 1/100000 degree units.
 * y = log(tan(lat) + sec(lat)) * R
 */

public class MercatorProjection {

    /**
     * Takes longitude first. For example, lon 100000 (1°) gives lonRad ≈ 0.0174533, times R =
     * 100000, so x = 100000.5.
     */
    public static DoublePoint latLonToMercator(double lon, double lat) {
        DoublePoint ans = new DoublePoint(0, 0);
        double latRad = (lat * Math.PI / 180) / 100000;
        double lonRad = (lon * Math.PI / 180) / 100000;
        final double R = 5.729577951308233E06;
        ans.x = lonRad * R + .5;
        // (sin+1)/cos equals tan+sec; at a latitude of ±90° the cosine is zero.
        ans.y = Math.log((Math.sin(latRad) + 1) / Math.cos(latRad)) * R + .5;
        return (ans);
    }

    /**
     * The cast truncates toward zero after .5 is added, which rounds non-negative results half up.
     */
    public static IntPoint toPixel(int lon, int lat) {
        IntPoint ans = new IntPoint(0, 0);
        double latRad = (lat * Math.PI / 180) / 100000;
        final double R = 5.729577951308233E06;
        ans.x = (int) (lon * Math.PI / 180 / 100000 * R + .5);
        ans.y = (int) (Math.log((Math.sin(latRad) + 1) / Math.cos(latRad)) * R + .5);
        return (ans);
    }

    /**
     * Clamps to ±18000000, which is ±180° in plane units, then applies 2·atan(e^y) − π/2 to get
     * the latitude in radians and converts it back to 1/100000 degree.
     */
    public static double yToLat(double y) {
        if (y < -18000000) {
            y = -18000000;
        } else if (y > 18000000) {
            y = 18000000;
        }
        double lat = (Math.atan(Math.exp(y * 1.7453292519943294e-07)) - Math.PI / 4) * 2;
        return lat * 180 / Math.PI * 100000 + .5;
    }

    public static DoublePoint mercatorToLatLon(double x, double y) {

        if (x < -18000000) {
            x = -18000000;
        } else if (x > 18000000) {
            x = 18000000;
        }

        if (y < -18000000) {
            y = -18000000;
        } else if (y > 18000000) {
            y = 18000000;
        }

        DoublePoint ans = new DoublePoint(0, 0);
        double lat = (Math.atan(Math.exp(y * 1.7453292519943294e-07)) - Math.PI / 4) * 2;

        // Scaling by the reciprocal of R and then by 180/π·100000 cancels out, so x comes back as
        // the clamped input plus .5.
        ans.x = x * 1.7453292519943294e-07 * 180 / Math.PI * 100000 + .5;
        ans.y = lat * 180 / Math.PI * 100000 + .5;
        return ans;
    }

    public static IntPoint toLatLon(int x, int y) {

        if (x < -18000000) {
            x = -18000000;
        } else if (x > 18000000)
            x = 18000000;
        if (y < -18000000) {
            y = -18000000;
        } else if (y > 18000000)
            y = 18000000;

        IntPoint ans = new IntPoint(0, 0);
        double lat = (Math.atan(Math.exp(y * 1.7453292519943294e-07)) - Math.PI / 4) * 2;
        ans.x = (int) (x * 1.7453292519943294e-07 * 180 / Math.PI * 100000 + .5);
        ans.y = (int) (lat * 180 / Math.PI * 100000 + .5);
        return ans;
    }
}
