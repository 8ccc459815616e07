package geometry;

import app.util.IntRect;

public class Rect2 extends IntRect {
    public Rect2() {
    }

    public Rect2(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
