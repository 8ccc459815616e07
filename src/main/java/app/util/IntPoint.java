/*
 * Mutable pair of int coordinates held in public fields, used by IntRect.getCenter.
 */
package app.util;

public class IntPoint {
    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int x;
    public int y;
}
