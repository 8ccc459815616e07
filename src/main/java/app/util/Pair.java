/*
 * Mutable holder of two untyped objects; the no-argument constructor leaves both null.
 */
package app.util;

public class Pair {
    public Pair() {
        this.first = null;
        this.second = null;
    }

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object first;
    public Object second;
}
