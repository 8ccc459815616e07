/*
 * Mutable pair of integer coordinates with public x and y.
 */
package geometry;

public class Point {
    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
