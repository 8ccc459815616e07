/*
 * Event carrying an x, y point; the inherited payload stays null.
 */
package app.core;

public class PointEvent extends Event {

    public int x;
    public int y;

    public PointEvent(int code, int x, int y) {
        super(code, null);
        this.x = x;
        this.y = y;
    }
}
