/*
 * Holds process-wide location, filtering and provider settings as public static mutable fields, so
 * any code can read or reassign them directly, with no synchronization or range checks.
 */
package app.geo;

/**
 * Uygulama ayar bayraklarını tutan sınıf.
 * Başlangıçta sabit değerlerle gelir.
 */
public final class Settings2 {

    // ── Konum tanıma ayarları ─────────────────────────────────────────────────
    public static int  minDistanceMicro = 10000000;
    public static int    minTimeSeconds = 1;

    public enum LocationMode { QUALITY, SPEED, OFF }
    public static LocationMode locationMode = LocationMode.QUALITY;

    // ── Filtreleme ayarları ───────────────────────────────────────────────────
    public static boolean filterEnabled = true;

    public enum PoiMode { ALL, POI }
    public static PoiMode poiMode = PoiMode.POI;

    public static boolean smoothingEnabled = true;

    // ── Sağlayıcı bayrakları ─────────────────────────────────────────────────
    public static boolean useGps     = true;
    /**
     * GPS and network providers are independent booleans, so both may be enabled at once, as they
     * are by default.
     */
    public static boolean useNetwork = true;

    // ── Genel ─────────────────────────────────────────────────────────────────
    public static boolean debugMode  = false;
}
