/*
 * Axis-aligned rectangle in doubles that normalize() keeps at non-negative width and height.
 * containsPoint is strict on every edge, so points on the border count as outside.
 */
package app.util;

public class DoubleRect {
    public DoubleRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.normalize();
    }

    public boolean containsPoint(double x, double y) {
        return x < this.x + this.width && x > this.x && y < this.y + this.height && y > this.y;
    }

    /**
     * Moves the origin to the opposite edge: x=10 with width=-4 becomes x=6 with width=4.
     */
    public void normalize() {
        if (this.width < 0.0) {
            this.x += this.width;
            this.width = -this.width;
        }

        if (this.height < 0.0) {
            this.y += this.height;
            this.height = -this.height;
        }

    }

    public double x;
    public double y;
    public double width;
    public double height;
}
