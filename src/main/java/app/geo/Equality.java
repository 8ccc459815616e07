package app.geo;

/**
 * Null-safe eşitlik yardımcıları.
 *
 *  - areEqual(a, b): referans eşitliği OR (non-null a && a.equals(b)). Null-toleranslı.
 *  - stringHash(s):  String.hashCode() sarmalı.
 */
public final class Equality {

    public static boolean areEqual(Object a, Object b) {
        // The == test returns true for two nulls and skips equals for the same reference.
        return a == b || (a != null && a.equals(b));
    }

    public static int stringHash(String s) {
        // A null s throws NullPointerException, unlike areEqual.
        return s.hashCode();
    }
}
