package app.geo;

import app.model.LatLng;

/**
 * Geodezik yardımcılar — iki nokta arası mesafe, metre ↔ derece ve
 * mikro-derece ↔ derece dönüşümleri, enlem/boylam doğrulaması.
 */
public final class GeoMath {

    /** Ekvator çevresi (metre). */
    private static final double EQUATORIAL_CIRCUMFERENCE = 4.007501668557849E07;

    /** İki nokta arasındaki mesafe (derece cinsinden, düzlemsel). */
    public static double distance(LatLng first, LatLng second) {
        // The result is in degrees, not meters. For example, (0,0) to (3,4) gives 5.
        return Math.hypot(first.longitude - second.longitude, first.latitude - second.latitude);
    }

    /** İlk ve son nokta çakışıyorsa true döner. */
    public static boolean isClosed(LatLng[] points) {
        // An empty array throws ArrayIndexOutOfBoundsException at points[0].
        return distance(points[0], points[points.length - 1]) < 1e-09;
    }

    /** Mikro-derece → derece (1e6). */
    public static double microdegreesToDegrees(int microdegrees) {
        return (double) microdegrees / 1000000.0;
    }

    /** Metre → enlem derecesi. */
    public static double metersToLatitudeDegrees(int meters) {
        // Example: 1000 m gives 360000 / 40075016.69, about 0.00898 degrees.
        return meters * 360 / EQUATORIAL_CIRCUMFERENCE;
    }

    /**
     * Metre → boylam derecesi, verilen enlemde cos düzeltmeli.
     * cos(lat)→0 olduğundan ±90 etrafında çok büyük değerler üretir.
     */
    public static double metersToLongitudeDegrees(int meters, double latitude) {
        // At latitude 60 the cosine is 0.5, so the same meters give twice the degrees that the
        // latitude conversion gives.
        return meters * 360 / (Math.cos(Math.toRadians(latitude)) * EQUATORIAL_CIRCUMFERENCE);
    }

    public static double validateLatitude(double latitude) {
        // NaN fails every comparison, so without its own check it would pass validation.
        if (Double.isNaN(latitude) || latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        }
        return latitude;
    }

    public static double validateLongitude(double longitude) {
        if (Double.isNaN(longitude) || longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        }
        return longitude;
    }
}
