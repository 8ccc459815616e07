package geometry;

import app.util.IntRect;

/** The bounding rectangle of point and polygon features; a Rect2 under the name they use. */
public class Rect2D extends Rect2 {
    public Rect2D() {
    }

    public Rect2D(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public Rect2D(IntRect rect) {
        super(rect);
    }
}
