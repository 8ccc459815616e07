package app.astro;

/**
 * Where the sun and the moon stand in the sky for a place and a moment: azimuth (degrees from north,
 * clockwise) and zenith angle (degrees from straight up; above 90 is below the horizon). Low
 * precision formulas (about a degree), enough to place the icons around the map's compass.
 */
public class SunMoon {

    public static class Position {
        public double sunAzimuth;
        public double sunZenith;
        public double moonAzimuth;
        public double moonZenith;
    }

    /**
     * @param longitude degrees east
     * @param latitude  degrees north
     * @param millis    time in milliseconds since 1970 (UTC)
     */
    public Position compute(double longitude, double latitude, long millis) {
        double d = millis / 86400000.0 - 10957.5; // days since J2000.0
        Position p = new Position();

        // Sun: mean anomaly and ecliptic longitude.
        double g = Math.toRadians(norm(357.529 + 0.98560028 * d));
        double q = norm(280.459 + 0.98564736 * d);
        double sunLon = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double[] sun = horizontal(sunLon, 0.0, d, longitude, latitude);
        p.sunAzimuth = sun[0];
        p.sunZenith = sun[1];

        // Moon: mean longitude, mean anomaly, argument of latitude with the main terms.
        double l = norm(218.316 + 13.176396 * d);
        double m = Math.toRadians(norm(134.963 + 13.064993 * d));
        double f = Math.toRadians(norm(93.272 + 13.229350 * d));
        double moonLon = Math.toRadians(l + 6.289 * Math.sin(m));
        double moonLat = Math.toRadians(5.128 * Math.sin(f));
        double[] moon = horizontal(moonLon, moonLat, d, longitude, latitude);
        p.moonAzimuth = moon[0];
        p.moonZenith = moon[1];
        return p;
    }

    /** Ecliptic longitude and latitude (radians) to azimuth and zenith angle (degrees). */
    static double[] horizontal(double lon, double lat, double d, double longitude, double latitude) {
        double e = Math.toRadians(23.439 - 0.0000004 * d);
        double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
        double siderealTime = Math.toRadians(norm(280.16 + 360.9856235 * d + longitude));
        double h = siderealTime - ra;
        double phi = Math.toRadians(latitude);
        double altitude = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
        double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
        return new double[]{norm(Math.toDegrees(azimuth) + 180.0), 90.0 - Math.toDegrees(altitude)};
    }

    static double norm(double degrees) {
        double r = degrees % 360.0;
        return r < 0 ? r + 360.0 : r;
    }
}
