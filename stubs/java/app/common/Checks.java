// Stand-in for Google Play services' precondition checks (the name the in-tree sign-in copies use).
package app.common;

public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
