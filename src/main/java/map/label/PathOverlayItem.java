/*
 * Draws a text string along a polyline route. It draws first with an optional outline paint, then
 * with the main paint, changing each paint's colour for a non-NONE anchor state and restoring it
 * afterwards. Its position is the route's first point. Its collision box is the route's box
 * widened by half the stroke width, stored directly in cachedBounds while bounds stays null.
 * arrowPlacement decides whether the path follows the segments forward or in reverse.
 */
package map.label;

import java.util.List;

import graphics.AnchorStore;
import org.mapsforge.core.graphics.TextOrientation;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Display;
import graphics.Component;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.GraphicFactory;

import app.model.Path2;
import app.model.Point;
import app.model.Segment;
import app.model.Tile;

public class PathOverlayItem extends OverlayItem {
    private final GraphicFactory graphics;
    private final Path2 route;
    private final String text;
    private final Paint pathStyle;
    private final Paint outlineStyle;
    private final TextOrientation arrowPlacement;

    /**
     * Creates an overlay item that draws its text along the segments of a path.
     * The bounds are the path's bounds expanded by half of the stroke width.
     */
    public PathOverlayItem(GraphicFactory graphics, Path2 route, Display visibility, int priority,
                           String text, Paint pathStyle, Paint outlineStyle,
                           double strokeWidth, TextOrientation arrowPlacement) {
        // route.segments must not be empty. The first segment's start becomes the position used by
        // equals and hashCode.
        super(route.segments.get(0).start, visibility, priority);
        this.graphics = graphics;
        this.route = route;
        this.text = text;
        this.pathStyle = pathStyle;
        this.outlineStyle = outlineStyle;
        // Left null because cachedBounds is preset below, so getCachedBounds never reads bounds.
        this.bounds = null;

        // Find the bounds of the whole paths shape
        Tile boundsShape = route.bounds();

        // expand by half of the stroke width
        double half = strokeWidth / 2.0D;
        // A strokeWidth of 4 widens each side by 2.
        this.cachedBounds = boundsShape.expanded(half, half, half, half);

        this.arrowPlacement = arrowPlacement;
    }

    private Path buildPath(Point mapPos) {
        // Build a path relative to the map position
        List<Segment> segments = route.segments;
        Segment first = segments.get(0);
        boolean drawReverse;
        // RIGHT always keeps segment order and LEFT always reverses it. AUTO_DOWN reverses when
        // the first segment runs toward larger x, and any other value reverses when it does not. A
        // first segment from x 10 to x 30 is reversed under AUTO_DOWN and drawn forward under the
        // default.
        switch (arrowPlacement) {
            case RIGHT:
                drawReverse = false;
                break;
            case LEFT:
                drawReverse = true;
                break;
            case AUTO_DOWN:
                drawReverse = first.end.x > first.start.x;
                break;
            default:
                drawReverse = first.end.x <= first.start.x;
        }
        Path path = graphics.createPath();
        Point p;

        // Joins the points by assuming each segment starts where the previous one ends. Segments
        // A→B and B→C give A, B, C forward and C, B, A in reverse.
        if (!drawReverse) {
            // Subtracting mapPos turns map coordinates into canvas coordinates for this draw.
            p = first.start.translate(-mapPos.x, -mapPos.y);
            path.moveTo((float) p.x, (float) p.y);

            for (int i = 0; i < segments.size(); i++) {
                p = (segments.get(i)).end.translate(-mapPos.x, -mapPos.y);
                path.lineTo((float) p.x, (float) p.y);
            }
        } else {
            p = segments.get(segments.size() - 1).end.translate(-mapPos.x, -mapPos.y);
            path.moveTo((float) p.x, (float) p.y);

            for (int i = segments.size() - 1; i >= 0; i--) {
                p = (segments.get(i)).start.translate(-mapPos.x, -mapPos.y);
                path.lineTo((float) p.x, (float) p.y);
            }
        }
        return path;
    }

    @Override
    public void draw(Canvas canvas, Point mapPos, Matrix matrix, AnchorStore state) {
        Path path = buildPath(mapPos);

        if (outlineStyle != null) {
            // The Paint objects are shared fields, so the colour is saved here and put back after
            // drawing.
            int origState = this.outlineStyle.getColor();
            if (state != AnchorStore.NONE) {
                this.outlineStyle.setColor(Component.withState(origState, state));
            }
            // following the road shape if it is curve
            canvas.drawPathText(this.text, path, this.outlineStyle);
            if (state != AnchorStore.NONE) {
                this.outlineStyle.setColor(origState);
            }
        }

        // The main paint is drawn after the outline so it lies on top of it.
        int origState = this.pathStyle.getColor();
        if (state != AnchorStore.NONE) {
            this.pathStyle.setColor(Component.withState(origState, state));
        }
        canvas.drawPathText(this.text, path, this.pathStyle);
        if (state != AnchorStore.NONE) {
            this.pathStyle.setColor(origState);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", text=" + text;
    }
}
