/*
 * Mutable pair of double coordinates held in public fields.
 */
package app.util;

public class DoublePoint {
    public double x;
    public double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
