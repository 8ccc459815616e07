/*
 * Draws an annotation whose shape comes from the track in its OverlayOptions, projecting each
 * track point to screen coordinates through a MapView3 when one is given, or through the network
 * manager's getPosition otherwise. The projected coordinates are cached in points, which hitTest
 * later reads, so hit testing reflects whatever drawGraph last produced. When not selected, only
 * the track indices returned by indexGroup are drawn; when selected, every track point is drawn
 * with numbered oval markers, and selectedIndex is clamped to a real vertex. Name, text and
 * visibility are stored directly on item.
 */
package app.chart;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.editor.MapEditor;
import app.events.SessionListener;
import app.map4.MapView3;
import app.overlay.OverlayOptions;
import app.poi.SceneHost;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.TrackPoint;
import geometry.PolygonUtil;

public class GraphView extends AbstractAnnotation {
    IntRect bounds = null;

    public int rangeEnd = Integer.MAX_VALUE;

    public OverlayOptions item;
    /**
     * Vertex highlighted in the selected branch of drawGraph and used to split the outline while
     * dragging; drawGraph clamps it so it never points at the closing duplicate point.
     */
    public int selectedIndex = -1;
    public int rangeStart = -1;
    public SessionListener overlay = null;
    /**
     * Used twice in drawGraph: its cursor decides whether anything is drawn, and its origin
     * rectangle limits which vertices receive markers.
     */
    SceneHost theme = GameEngine.getNetworkManager();
    /**
     * Passed as the final argument of drawPlainText when the text label is drawn.
     */
    int labelGap = 5;

    int anchorX = 0;

    /**
     * Mean of the projected points, recomputed on every draw and used as the anchor of the text
     * label.
     */
    int averageX = 0;
    int averageY = 0;

    // screen coordinates: points[0] holds x values, points[1] holds y values
    int[][] points = new int[2][];

    final int invalidIndex = -1;

    final int defaultScale = 1;

    int lastIndex = -1;

    public GraphView(MapEditor map, OverlayOptions options) {
        super(map);
        item = options;
        // Inherited handle size, fixed for this annotation type.
        handleSize = 30;
    }

    @Override
    public void setText(String text) {
        // The owner is marked dirty here and in setName, but not in setVisible.
        this.getOwner().markDirty();
        item.text = text;
    }

    @Override
    public IntRect getBounds() {
        // These bounds drive the overlap test at the start of drawGraph.
        return item.track.getBounds();
    }

    @Override
    public void destroy() {
        // With points set to null, hitTest returns false from then on.
        item.release();
        points = null;
    }

    @Override
    public boolean isVisible() {
        return item.visible;
    }

    @Override
    public Object getModel() {
        return item;
    }

    @Override
    public void setName(String name) {
        this.getOwner().markDirty();
        item.name = name;
    }

    @Override
    public void draw(CanvasPainter c, boolean draft, boolean canvas) {
        // Passing a null map makes drawGraph project through the network manager.
        drawGraph(c, null, canvas);
    }

    FontCache strokeStyle = GameEngine.fontOutline;

    public void drawGraph(final CanvasPainter c, final MapView3 map, final boolean canvas) {
        // When the cursor region misses the track bounds nothing is redrawn, so points keeps the
        // shape from the last frame that was drawn.
        if (!theme.getCursor().overlaps(getBounds())) {
            return;
        }
        c.setTextStyle(strokeStyle);
        // Reset before the empty-track return so a stale centroid is not reused.
        averageX = averageY = 0;

        if (item.track.count() == 0) {
            return;
        }
        if (!selected) {
            // Only this subset of track indices is projected and drawn while unselected.
            final int[] markers = item.track.indexGroup(GameEngine.getNetworkManager().getCount());
            IntPoint s;
            // More than two markers form a closed polygon and need one extra slot for the repeated
            // first point; four markers give arrays of length 5. Arrays are reallocated only when
            // the required length changes.
            if (markers.length > 2) {
                if (points[0] == null || points[0].length != markers.length + 1) {
                    points[0] = new int[markers.length + 1];
                    points[1] = new int[markers.length + 1];
                }
            }
            else {
                if (points[0] == null || points[0].length != markers.length) {
                    points[0] = new int[markers.length];
                    points[1] = new int[markers.length];
                }
            }
            for (int i = 0; i < markers.length; i++) {
                final TrackPoint pt = item.track.getChild(markers[i]);
                if (map == null) {
                    s = GameEngine.getNetworkManager().getPosition(pt);
                }
                else {
                    s = map.toScreenPoint(pt);
                }
                points[0][i] = s.x;
                points[1][i] = s.y;
                if (item.text != null) {
                    averageX += points[0][i];
                    averageY += points[1][i];
                }
            }
            // Sums were accumulated only when text exists, so the division is skipped otherwise.
            if (item.text != null) {
                averageX /= markers.length;
                averageY /= markers.length;
            }
            // close the polygon by repeating the first point
            if (markers.length > 2) {
                points[0][markers.length] = points[0][0];
                points[1][markers.length] = points[1][0];
            }
            // The fill receives length minus one so the closing duplicate is left out, while the
            // outline below receives the full length and therefore closes.
            if (markers.length > 2) {
                c.setFillColor(item.fillColor);
                PathDrawer.drawPoints(c, points, points[0].length - 1);
            }
            // The canvas flag replaces the item's own color with a fixed one.
            c.setFillColor(!canvas ? item.color : 0x00ff0000);
            PathDrawer.drawPolyline(c, points, points[0].length, GameEngine.lineHeight / 4);

        }
        else {
            c.setTextStyle(GameEngine.fontPlain);
            final int count = item.track.count();
            // Same sizing rule as the unselected branch, using every track point instead of the
            // marker subset.
            if (count > 2) {
                if (points[0] == null || points[0].length != count + 1) {
                    points[0] = new int[count + 1];
                    points[1] = new int[count + 1];
                }

            }
            else {
                if (points[0] == null || points[0].length != count) {
                    points[0] = new int[count];
                    points[1] = new int[count];
                }
            }
            IntPoint s;
            for (int i = 0; i < count; i++) {
                final TrackPoint pt = item.track.getChild(i);
                if (map == null) {
                    s = GameEngine.getNetworkManager().getPosition(pt);
                }
                else {
                    s = map.toScreenPoint(pt);
                }
                points[0][i] = s.x;
                points[1][i] = s.y;
                if (item.text != null) {
                    averageX += points[0][i];
                    averageY += points[1][i];
                }
            }
            // A length above 3 means count is above 2 and the last slot is the closing point; with
            // count 4 the length is 5 and selectedIndex is capped at 3.
            if (points[0].length > 3) {
                if (selectedIndex >= points[0].length - 1) {
                    selectedIndex = points[0].length - 2;
                }
                points[0][points[0].length - 1] = points[0][0];
                points[1][points[0].length - 1] = points[1][0];
            }
            else {
                // Without a closing slot the length equals count, so the cap is count minus one.
                if (selectedIndex >= points[0].length) {
                    selectedIndex = points[0].length - 1;
                }
            }

            // Divided by count even without text; the sums then stayed zero, so the result is
            // zero.
            averageX /= count;
            averageY /= count;
            if (points[0].length > 3) {
                c.setFillColor(item.fillColor);
                PathDrawer.drawPoints(c, points, points[0].length - 1);
            }
            c.setFillColor(!canvas ? item.color : 0x00ff0000);
            if (dragging) {
                // draw the outline in two parts, split after the selected vertex
                PathDrawer.drawPolylinePart(c, points, 0, selectedIndex + 1, GameEngine.lineHeight / 4 + 1);
                // The second part is drawn only if any vertices remain after the selected one.
                if (selectedIndex + 1 < points[0].length - 1) {
                    PathDrawer.drawPolylinePart(c, points, selectedIndex + 1, points[0].length - 1 - (selectedIndex + 1) + 1, GameEngine.lineHeight / 4 + 1);
                }
            }
            else {
                PathDrawer.drawPolyline(c, points, points[0].length, GameEngine.lineHeight / 4 + 1);
            }

            final IntRect rect = theme.getOrigin();

            if (selected) {

                final int base = GameEngine.fontPlain.getLineHeight();
                // Marker height is four thirds of the font line height; a line height of 12 gives
                // 16.
                final int baseHeight = base * 4 / 3;
                // Excludes the closing duplicate so each vertex gets exactly one marker.
                int divider = points[0].length;
                if (divider > 3) {
                    divider--;
                }
                for (int i = 0; i < divider; i++) {
                    // Vertices outside the origin rectangle get no marker.
                    if (rect.containsPoint(points[0][i], points[1][i])) {
                        if (canvas) {
                            if (i == selectedIndex) {
                                c.setFillColor(0x0000ff00);
                            }
                            else {
                                c.setFillColor(0x000000ff);
                            }
                        }
                        else {
                            c.setFillColor(0x00808080);
                        }
                        final String label = String.valueOf(i) + "1113";
                        // The width is the measured label plus a third of the line height, but
                        // never less than the height. A 20-pixel label at line height 12 gives 24,
                        // and short labels give a circle.
                        int width = base / 3 + GameEngine.fontPlain.measureString(label);
                        if (width < baseHeight) {
                            width = baseHeight;
                        }
                        final int halfWidth = width / 2;
                        final int halfHeight = baseHeight / 2;

                        c.fillOval((points[0][i] - halfWidth), (points[1][i] - halfHeight), width, baseHeight);
                        if (i == selectedIndex) {
                            c.setFillColor(0x00000000);
                        }
                        else {
                            c.setFillColor(0x00ffffff);
                        }
                        c.strokeOval((points[0][i] - halfWidth), (points[1][i] - halfHeight), width, baseHeight);
                        c.drawTextAligned(label, points[0][i], points[1][i], 3);
                    }
                }
            }
        }
        // Null and empty text both skip the label, which is centered on the averaged point.
        if (item.text != null && !item.text.equals("")) {
            final int color;
            final int backColor;
            // The render level picks between two foreground and background pairs: level 0 uses one
            // pair, and every other level uses the other.
            if (GameEngine.RenderState.level == 0) {
                color = 0x00d0d0d0;
                backColor = 0x00000000;
            }
            else {
                color = 0x00404040;
                backColor = 0x00ffffff;
            }
            c.setTextStyle(GameEngine.fontSelectedLarge);
            // The outline width scales with the font; a line height of 30 gives 4.
            PathDrawer.drawPlainText(c, item.text, color, backColor, c.getTextStyle().getLineHeight() / 10 + 1, averageX, averageY, labelGap);

        }

    }

    @Override
    public void setVisible(boolean visible) {
        this.item.visible = visible;
    }

    public String getName() {
        return item.name;
    }

    public long getTimestamp() {
        return item.timestamp;
    }

    public String getText() {
        return item.text;
    }

    /**
     * Tests whether the given screen point lies inside the last drawn polygon.
     */
    public boolean hitTest(final int x, final int y) {
        // The full arrays are tested, including the closing point when the shape has more than two
        // vertices.
        if (points != null && points[0] != null) {
            return PolygonUtil.isInsidePolygon(points[0], points[1], points[0].length, x, y);
        }
        return false;
    }

    public void setSelected(final boolean selected) {
        // Chooses which branch drawGraph takes on the next draw.
        this.selected = selected;
    }

}
