// Stand-in for Google Play services' internal Preconditions helper: the null check the Tasks API
// calls.
package f3;

public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
