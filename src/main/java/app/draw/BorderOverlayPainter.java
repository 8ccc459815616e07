/*
 * Draws each feature's polyline for the given detail level as a thick line: four one-pixel-offset
 * strokes in the border color under a centre stroke in a middle color, with each segment kept or
 * skipped by testing it against the visible rectangle. The color comes from a stored setting that
 * refreshColors reloads; the default value stands for no custom color and is replaced by fixed
 * translucent grays chosen by the render level.
 */
package app.draw;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import geo.feature.Feature;
import geo.feature.TypeFeature;
import geometry.Rect2;

import java.util.Vector;

/**
 * Renders borders.
 */
public class BorderOverlayPainter implements OverlayPainter {

    /**
     * Packed color read from the setting whose key is the network manager's prefix plus a fixed
     * suffix; 0x808080 is the default.
     */
    int borderColor = GameEngine.getIntSetting(
            GameEngine.getNetworkManager().getSettingsPrefix() + "_DMLBC", 0x808080);
    
    /**
     * Reloads the border color from the settings
     */
    @Override
    public void refreshColors() {
        borderColor = GameEngine.getIntSetting(GameEngine.getNetworkManager().getSettingsPrefix() +
            "_DMLBC",
            0x808080);
    }
    
    /**
     * Renders a set of borders on the screen
     * @param featuresToDraw an array of features to draw
     * @param intersection the area of intersection (polygon x, y, width, heigth)
     * @param level the level of detail The current map level of detail
     * @param gr the target Graphics object
     * @param xc the width of the target area
     * @param yc the height of the target area
     * @param textRenderer the text batch
     */
    @Override
    public void paint(final Feature[] featuresToDraw,
            final Rect2 intersection, final int level,
            final CanvasPainter gr,
            final int xc, final int yc, TextBatch textRenderer
        ) {

        final Rect2 bounds = new Rect2(0, 0, xc, yc);
        final Vector labels = new Vector();
        int borderColor = this.borderColor;
        int midColor;
        final long t0 = System.currentTimeMillis();
        // 0x808080 means that no custom color has been set
        if ((borderColor&0xffffff) == 0x808080){
            // With the default color, a nonzero render level gives 0xA0-alpha gray 0x808080 for
            // the outer strokes and 0xC0-alpha 0xC0C0C0 for the centre; level zero gives fainter,
            // darker grays, and both become 0xA0606060 when there is also no base layer.
            borderColor = GameEngine.RenderState.level != 0 ? 0xA0808080 : 0x60606060;
            midColor = GameEngine.RenderState.level != 0 ? 0xC0C0C0C0 : 0x80606060;
            if (GameEngine.RenderState.level == 0 && GameEngine.getNetworkManager().getBaseLayer() == null){
                midColor = borderColor = 0xA0606060;
            }
        }else{
            // A custom color is used for both stroke colors, so the line draws in a single color.
            midColor = borderColor;
        }
        gr.setFillColor(borderColor);
        for (int i = 0; i < featuresToDraw.length; i++) {
            // Every feature is cast to TypeFeature, so any other Feature subtype throws
            // ClassCastException.
            TypeFeature feature = (TypeFeature) featuresToDraw[i];
            int points[] = feature.getLevelPoints(level);
            // Fewer than four ints means fewer than two x,y pairs, so there is no segment to draw.
            if ((points == null) || (points.length < 4)) {
                continue;
            }
            // draw the polygon
            int x = 0;
            int yp = 0;
            boolean visible = false;

            double bestLabelSlope = Double.MAX_VALUE;

            double bestLabelSlope2 = bestLabelSlope;

            int totalLabelSegmentLength = 0;

            // points holds x,y pairs; each step handles the segment from the pair at j-2 to the
            // pair at j.
            for (int j = 2; j < points.length; j += 2) {
                int xx = points[j];
                int yy = points[j + 1];
                if (intersection.intersects(xx, yy, points[j - 2], points[j - 1])) {
                    // After a segment outside the view, the start point is projected afresh
                    // instead of reusing the last end point.
                    if (!visible) {
                        // Projects map coordinates to pixels relative to the intersection origin,
                        // scaling both axes by xc; with intersection x 1000, width 2000 and xc
                        // 500, map x 1500 lands at 500*500/2000 = 125.
                        x = (points[j - 2] - intersection.x) * xc / intersection.width;
                        yp = (points[j - 1] - intersection.y) * xc / intersection.height;
                    }
                    visible = true;
                    int oldX = x;
                    x = (xx - intersection.x) * xc / intersection.width;
                    int oldY = yp;
                    yp = (yy - intersection.y) * xc / intersection.height;
                    if (bestLabelSlope != 0) {
                        if (x != oldX) {
                            double segmentSlope = Math.abs(
                                ((double) yy - points[j - 1]) / (xx - points[ j - 2]));
                            if (bestLabelSlope > segmentSlope) {
                                bestLabelSlope = segmentSlope;
                            }
                        }
                        if (yp != oldY) {
                            double segmentSlope = Math.abs(((double) points[ j ] - points[ j - 2]) / (points[j + 1] - points[ j - 1]));
                            if (bestLabelSlope2 > segmentSlope) {
                                bestLabelSlope2 = segmentSlope;
                            }
                        }
                    }
                    // Screen y is flipped by subtracting from bounds.width, which equals xc; these
                    // four strokes sit one pixel around the centre stroke to thicken it.
                    gr.drawLine(oldX + 1, bounds.width - oldY, x + 1, bounds.width - yp);
                    gr.drawLine(oldX - 1, bounds.width - oldY, x - 1, bounds.width - yp);
                    gr.drawLine(oldX, bounds.width - oldY + 1, x + 1, bounds.width - yp + 1);
                    gr.drawLine(oldX, bounds.width - oldY - 1, x + 1, bounds.width - yp - 1);
                    if (totalLabelSegmentLength < 50) {
                        totalLabelSegmentLength += ((int) Math.sqrt((x - oldX) * (x - oldX) + (yp - oldY) * (yp - oldY)));
                    }
                    // The centre stroke uses midColor, then the fill color is restored for the
                    // next segment's outer strokes.
                    gr.setFillColor(midColor);
                    gr.drawLine(oldX, bounds.width - oldY, x, bounds.width - yp);
                    gr.setFillColor(borderColor);

                } else {
                    // Marks the chain as broken so the next visible segment re-projects its start.
                    visible = false;
                }
            }

        }
    }
}
