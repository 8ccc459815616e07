/*
 * Base type for map labels and icons. It holds a position, a priority, a display mode and a box
 * relative to the position. Collision and intersection tests use that box shifted to the position,
 * computed once and cached; subclasses either set bounds or preset cachedBounds. Ordering uses
 * priority alone, while equals and hashCode use priority and position.
 */
package map.label;

import graphics.AnchorStore;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Matrix;

import app.model.Point;
import app.model.Tile;

public abstract class OverlayItem implements Comparable<OverlayItem> {
    protected final Point position;
    protected final int priority;
    /**
     * Offsets relative to position; it must be set before the first collision or intersection
     * test, because only the first result is kept.
     */
    protected Tile bounds;
    /**
     * Filled on first use by getCachedBounds; PathOverlayItem presets it instead of using bounds.
     */
    protected Tile cachedBounds;
    protected Display visibility;

    protected OverlayItem(Point position, Display visibility, int priority) {
        this.position = position;
        this.visibility = visibility;
        this.priority = priority;
    }

    /**
     * Overlay items with ALWAYS visibility can overlap
     */
    public boolean collidesWith(OverlayItem other) {
        // One side being ALWAYS is enough to skip the box test.
        if (Display.ALWAYS == this.visibility ||
            Display.ALWAYS == other.visibility) {
            return false;
        }
        return this.getCachedBounds().overlaps(other.getCachedBounds());
    }

    @Override
    public int compareTo(OverlayItem o) {
        // Sorts by ascending priority only; items with equal priority compare as 0 whatever their
        // position.
        if (this.priority < o.priority) {
            return -1;
        } else if (this.priority > o.priority) {
            return 1;
        } else {
            return 0;
        }
    }

    public abstract void draw(Canvas canvas, Point mapPos, Matrix matrix, AnchorStore state);

    /**
     * Returns the bounds of this overlay item, shifted to its correct position on the map
     */
    protected Tile getCachedBounds() {
        if (cachedBounds == null) {
            cachedBounds = bounds.shiftedBy(position);
        }
        return cachedBounds;
    }

    /**
     * @param bounds Bounding box of map area to be checked.
     * @return true if item intersects with given bounds, false otherwise
     */
    public boolean intersects(Tile bounds) {
        return this.getCachedBounds().overlaps(bounds);
    }

    @Override
    public boolean equals(Object other) {
        // visibility and bounds are not compared, so items differing only in those are equal.
        if (this == other) {
            return true;
        } else if (!(other instanceof OverlayItem)) {
            return false;
        }

        OverlayItem o = (OverlayItem) other;
        if (this.priority != o.priority) {
            return false;
        } else if (!this.position.equals(o.position)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items get equal hashes.
        int result = 7;
        result = 31 * result + position.hashCode();
        result = 31 * result + priority;
        return result;
    }

    @Override
    public String toString() {
        return "xy=" + position + ", priority=" + priority;
    }
}
