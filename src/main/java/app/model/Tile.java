package app.model;

import org.mapsforge.core.model.Rectangle;

/**
 * A rectangle given by left, top, right and bottom: mapsforge's Rectangle under the names that
 * the overlay and tile code use.
 */
public class Tile extends Rectangle {

    public Tile(double left, double top, double right, double bottom) {
        super(left, top, right, bottom);
    }

    /** Grown by the given amount on each side. */
    public Tile expanded(double left, double top, double right, double bottom) {
        return new Tile(this.left - left, this.top - top, this.right + right, this.bottom + bottom);
    }

    public boolean overlaps(Tile other) {
        return intersects(other);
    }

    /** Moved by the point's x and y. */
    public Tile shiftedBy(Point p) {
        return new Tile(left + p.x, top + p.y, right + p.x, bottom + p.y);
    }
}
