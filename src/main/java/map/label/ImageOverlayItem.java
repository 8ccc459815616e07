/*
 * Draws a bitmap icon at a map position, optionally rotated. When no bounds are given, the box is
 * centred on the position and sized to the icon. A 20x10 icon gets (-10,-5,10,5). Equality also
 * requires the same icon object.
 */
package map.label;

import graphics.AnchorStore;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Bitmap;

import app.model.Point;
import app.model.Tile;

public class ImageOverlayItem extends OverlayItem {
    public Bitmap icon;
    public final float rotation;

    public ImageOverlayItem(Point position, Display visibility, int priority, Tile perimeter,
                            Bitmap icon) {
        this(position, visibility, priority, perimeter, icon, 0);
    }

    public ImageOverlayItem(Point position, Display visibility, int priority, Tile perimeter,
                            Bitmap icon, float rotation) {
        super(position, visibility, priority);

        this.icon = icon;
        this.rotation = rotation;
        // When a perimeter is given it is used as is; otherwise the box below is built from the
        // icon's size.
        this.bounds = perimeter;

        if (perimeter == null) {
            double halfWidth = icon.getWidth() / 2.0D;
            double halfHeight = icon.getHeight() / 2.0D;
            this.bounds = new Tile(-halfWidth, -halfHeight, halfWidth, halfHeight);
        }
    }

    @Override
    public void draw(Canvas canvas, Point mapPos, Matrix matrix, AnchorStore state) {
        // Reset first because the matrix is passed in and reused between draws.
        matrix.reset();
        // Places the icon's corner at the item position minus the map position, plus the box's
        // left and top. A position of (100,50), a map position of (0,0) and a box of (-10,-5,10,5)
        // translate by (90,45).
        matrix.translate(((int) (this.position.x - mapPos.x + this.bounds.left)), ((int) (this.position.y - mapPos.y + this.bounds.top)));
        if (rotation != 0) {
            // Rotates about (-left, -top) inside the bitmap, which is the item position; for a
            // centred box that is the icon's middle, (10,5) in the example.
            matrix.rotate(rotation,
                (float) -this.bounds.left,
                (float) -this.bounds.top);
        }
        canvas.drawBitmap(this.icon, matrix, 1.0f);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        } else if (!(other instanceof ImageOverlayItem)) {
            return false;
        }
        ImageOverlayItem o = (ImageOverlayItem) other;
        // Icons are compared by identity, so two distinct Bitmap objects never match even if they
        // hold the same picture.
        return this.icon == o.icon;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the icon's hash to the base hash of position and priority.
        result = 31 * result + icon.hashCode();
        return result;
    }
}
