/*
 * Measures polygon areas on the WGS84 ellipsoid: project turns longitude and latitude in degrees
 * into planar metres with a cylindrical equal-area formula, and polygonAreaAcres applies the
 * shoelace formula to the projected vertices and converts the result to acres. The public factors
 * convert acres into the other units the readout shows.
 */
package geo;

public class Projection {

    public static double squareMetersPerAcre = 4046.87;
    public static double squareKmPerAcre = 0.00404687;

    public static double unitConstant = 6.0702846336;

    // The factors under the names the area readout uses: acres to square metres, to mu, to
    // square kilometres.
    public static final double primaryFactor = squareMetersPerAcre;
    public static final double localFactor = unitConstant;
    public static final double secondaryFactor = squareKmPerAcre;

    // Cylindrical equal-area projection on the WGS84 ellipsoid, result in meters
    public static MercatorPoint project(double lon, double lat) {
        double ys;
        double semimajor = 6378137;
        double e = 0.006694379990197414;
        double ecc = 0.0818191908429643;
        double k = 0.9933056200098026;
        // Multiplying degrees by π/180 gives radians; the same factor turns longitude into easting
        // below.
        double qs = Math.sin(lat * 0.017453292519943295);
        double eccQs = qs * ecc;
        ys = k * (qs / (1.0 - qs * qs * e) - 6.111035746609262 * Math.log((1.0 - eccQs) / (eccQs + 1.0)));
        return new MercatorPoint(lon * semimajor * 0.017453292519943295, ys * semimajor * 0.5);
    }

    public static double polygonArea(double[][] polygon) {
        return polygonAreaAcres(polygon);
    }

    /**
     * Vertices are [lon, lat] pairs and at least one is needed. The closing edge from last to
     * first is summed before the consecutive edges, and the absolute value makes the result
     * independent of winding order. A ring that repeats its first vertex at the end adds a zero
     * term, so open and closed rings give the same area.
     */
    public static double polygonAreaAcres(double[][] polygon) {
        MercatorPoint first = project(polygon[0][0], polygon[0][1]);
        MercatorPoint last = project(polygon[polygon.length - 1][0], polygon[polygon.length - 1][1]);
        double areaPrecise = (last.easting * first.northing) - (first.easting * last.northing);
        for (int i = 0; i < polygon.length - 1; ++i) {
            MercatorPoint e0 = project(polygon[i + 1][0], polygon[i + 1][1]);
            MercatorPoint e1 = project(polygon[i][0], polygon[i][1]);
            areaPrecise += (e1.easting * e0.northing) - (e0.easting * e1.northing);
        }
        return Math.abs(areaPrecise / 4046.87 / -2.0);
    }


    static class MercatorPoint {
        double easting, northing;

        MercatorPoint(double e, double n) {
            easting = e;
            northing = n;
        }
    }
}
