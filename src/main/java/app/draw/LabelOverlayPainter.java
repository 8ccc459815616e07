/*
 * Draws height-line features and their height labels. Each visible segment is projected to the
 * screen and stroked, thickened only on lines that get a label. For labelled lines it tracks the
 * flattest segment by two slope measures and the squared length drawn, then anchors the height
 * text on the chosen segment near the screen centre. Labels are collected first and drawn after
 * all lines, each over an eight-way shadow, and any that would not fit fully on screen are
 * dropped. Colors come from a stored setting whose default picks fixed grays by render level.
 */
package app.draw;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.render.TextBatch;
import app.util.FileUtil;
import app.util.IntPoint;
import geo.feature.Feature;
import geo.feature.HeightFeature;
import geometry.Rect2;

import java.util.Vector;

public class LabelOverlayPainter implements OverlayPainter {

    /**
     * Font used both to measure label text for centring and to draw it.
     */
    FontCache textRenderer = FontCache.obtain(0, 0, 32);

    /**
     * Packed color read from the setting whose key is the network manager's prefix plus a fixed
     * suffix; 0x808080 is the default.
     */
    int labelColor = GameEngine.getIntSetting(GameEngine.getNetworkManager().getSettingsPrefix() + "_DMLCC",
            0x808080);    
    
    @Override
    public void refreshColors() {
        labelColor = GameEngine.getIntSetting(GameEngine.getNetworkManager().getSettingsPrefix() +
            "_DMLCC", 0x808080);        
    }
    
    /**
     * Renders a set of height lines with their height labels on the screen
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
            final int xc, final int yc, TextBatch textRenderer) {
        final Rect2 bounds = new Rect2(0, 0, xc, yc);
        final Vector labels = new Vector(); // contains LabelEntry items
        int lightColor = labelColor;
        int midColor;

        final long t0 = System.currentTimeMillis();
        // 0x808080 means that no custom color has been set
        if ((lightColor&0xffffff) == 0x808080){
            lightColor = GameEngine.RenderState.level != 0 ? 0xA0808080 : 0x60606060;
            midColor = GameEngine.RenderState.level != 0 ? 0xC0C0C0C0 : 0x80606060;
            if (GameEngine.RenderState.level == 0 && GameEngine.getNetworkManager().getBaseLayer() == null){
                midColor = lightColor = 0xA0606060;
            }
        }else{
            midColor = lightColor;
        }
        gr.setFillColor(lightColor);
        int labelOffset;
        // labelOffset is the height step that gets a label: every 500 at level 12, 250 at 13, 100
        // at 14, and 50 at other levels.
        switch (level) {
            case 12:
                labelOffset = 500;
                break;
            case 13:
                labelOffset = 250;
                break;
            case 14:
                labelOffset = 100;
                break;
            default:
                labelOffset = 50;
        }
        for (int i = 0; i < featuresToDraw.length; i++) {
            // Every feature is cast to HeightFeature, so any other Feature subtype throws
            // ClassCastException.
            final HeightFeature feature = (HeightFeature) featuresToDraw[i];
            // At level 14, lines whose height ends in 50, such as 150 or 1250, are skipped
            // entirely, not only left unlabelled.
            if ((feature.height % 100 == 50) && (level == 14)) {
                continue;
            }

            int points[] = feature.getLevelPoints(level);
            if ((points == null) || (points.length < 4)) {
                continue;
            }
            // draw the polygon
            int x = 0;
            int yp = 0;
            boolean visible = false;
            boolean showLabel = false;
            // A line is labelled when its height is a multiple of labelOffset, or at level 18 and
            // above for any height; at level 13 a 750 line is labelled and a 700 line is not.
            if ((labelOffset > 0) && ((feature.height % labelOffset == 0) ||
                    (level >= 18))) {
                showLabel = true;
            }
            // bestLabelSlope tracks the smallest |dy/dx| with its pair index and bestLabelSlope2
            // the smallest |dx/dy| with its own; starting at MAX_VALUE lets any finite slope
            // replace them.
            double bestLabelSlope = Double.MAX_VALUE;

            double bestLabelSlope2 = bestLabelSlope;

            int optimalLabelPosition = 0;

            int optimalLabelPosition2 = 0;

            int totalLabelSegmentLength = 0;
            int j = 2;
            while (j < points.length) {
                int xx = points[j];
                int yy = points[j + 1];
                if (intersection.intersects(xx, yy, points[j - 2], points[j - 1])) {
                    if (!visible) {
                        x = (points[j - 2] - intersection.x) * xc / intersection.width;
                        yp = (points[j - 1] - intersection.y) * xc / intersection.height;
                    }
                    visible = true;
                    int oldX = x;
                    x = (xx - intersection.x) * xc / intersection.width;
                    int oldY = yp;
                    yp = (yy - intersection.y) * xc / intersection.height;
                    if (showLabel) {
                        // Once a segment with slope 0 is found, neither slope is updated any
                        // further.
                        if (bestLabelSlope != 0) {
                            // Only segments that move on screen along x feed the dy/dx slope, and
                            // only those that move along y feed the dx/dy slope.
                            if (x != oldX) {
                                double segmentSlope = Math.abs(
                                        ((double) yy - points[j - 1]) / (xx - points[ j - 2]));
                                if (bestLabelSlope > segmentSlope) {
                                    bestLabelSlope = segmentSlope;
                                    optimalLabelPosition = j;
                                }
                            }
                            if (yp != oldY) {
                                double segmentSlope = Math.abs(((double) points[ j ] - points[ j - 2]) / (points[j + 1] - points[ j - 1]));
                                if (bestLabelSlope2 > segmentSlope) {
                                    bestLabelSlope2 = segmentSlope;
                                    optimalLabelPosition2 = j;
                                }
                            }
                        }
                        // Labelled lines get four offset strokes around the centre stroke;
                        // unlabelled lines get the centre stroke alone in lightColor.
                        gr.drawLine(oldX + 1, bounds.width - oldY, x + 1, bounds.width - yp);
                        gr.drawLine(oldX - 1, bounds.width - oldY, x - 1, bounds.width - yp);
                        gr.drawLine(oldX, bounds.width - oldY + 1, x + 1, bounds.width - yp + 1);
                        gr.drawLine(oldX, bounds.width - oldY - 1, x + 1, bounds.width - yp - 1);
                        // Sums squared segment lengths and stops adding once the sum reaches 2500
                        // (50 pixels squared); three 30-pixel segments give 900, 1800, then 2700,
                        // enough to allow a label.
                        if (totalLabelSegmentLength < 2500) {
                            totalLabelSegmentLength += (x - oldX) * (x - oldX) + (yp - oldY) * (yp - oldY);
                        }
                    }
                    if (showLabel) {
                        gr.setFillColor(midColor);
                    }
                    gr.drawLine(oldX, bounds.width - oldY, x, bounds.width - yp);
                    if (showLabel) {
                        gr.setFillColor(lightColor);
                    }

                } else {
                    visible = false;
                }
                j += 2;
            }
            if (showLabel) {
                if (totalLabelSegmentLength > 2500) {
                    // If the flattest dy/dx slope is at most 1 (45 degrees or flatter), that
                    // segment wins; otherwise the segment with the smallest dx/dy is used.
                    if (!(bestLabelSlope > 1)) { // not too steep
                        optimalLabelPosition2 = optimalLabelPosition;
                    }
                    // An index of 0 means no segment was recorded, so the first segment, ending at
                    // pair 2, is used instead.
                    if (optimalLabelPosition2 < 2) {
                        optimalLabelPosition2 = 2;
                    }
                    // Keeps the read of the pair's y value at index +1 inside the array.
                    if (optimalLabelPosition2 < points.length - 1) {
                        final int labelX = (points[optimalLabelPosition2 - 2] - intersection.x) * xc / intersection.width;
                        final int labelY = (points[optimalLabelPosition2 - 1] - intersection.y) * xc / intersection.height;
                        final int labelX2 = (points[optimalLabelPosition2 ] - intersection.x) * xc / intersection.width;
                        final int labelY2 = (points[optimalLabelPosition2 + 1] - intersection.y) * xc / intersection.height;
                        // The anchor is the point closestPointOnSegment gives for (xc/2, xc/2) and
                        // the chosen segment, then its y is flipped like the lines.
                        final IntPoint labelPt = FileUtil.closestPointOnSegment((xc / 2), (xc / 2), labelX,
                                labelY, labelX2, labelY2);
                        labels.addElement(new LabelEntry(labelPt.x, bounds.width - labelPt.y, String.valueOf(feature.height)));
                    }
                }
            }
        }
        // The font must be set before measuring, so widths and heights match what is drawn.
        gr.setTextStyle(this.textRenderer);

        for (int i = 0; i < labels.size(); i++) {
            final LabelEntry label = (LabelEntry) labels.elementAt(i);
            final String text = label.text;
            final int tw = this.textRenderer.measureString(text);
            final int th = this.textRenderer.getLineHeight();
            // Moves the anchor to the text's top-left so the text is centred on it; this
            // overwrites the entry's stored position.
            label.x = label.x - (tw / 2);
            label.y = label.y - (th / 2);
            // The whole text box must lie inside the screen; labels partly outside are dropped,
            // not clipped.
            if (label.x < bounds.x || tw + label.x > bounds.x + bounds.width) {
                continue;
            }
            if (label.y + th > bounds.y + bounds.height || label.y < bounds.y) {
                continue;
            }

            // Eight one-pixel offsets in a translucent contrasting color form an outline under the
            // main text.
            gr.setFillColor(GameEngine.RenderState.level == 0 ? 0xC0DFDFDF : 0xC0101010); //shadow color
            gr.drawTextAligned(text, label.x - 1, label.y, 20);
            gr.drawTextAligned(text, label.x + 1, label.y, 20);
            gr.drawTextAligned(text, label.x, label.y - 1, 20);
            gr.drawTextAligned(text, label.x, label.y + 1, 20);
            gr.drawTextAligned(text, label.x - 1, label.y - 1, 20);
            gr.drawTextAligned(text, label.x - 1, label.y + 1, 20);
            gr.drawTextAligned(text, label.x + 1, label.y - 1, 20);
            gr.drawTextAligned(text, label.x + 1, label.y + 1, 20);
            gr.setFillColor(GameEngine.RenderState.level == 0 ? 0x101010 : 0xDFDFDF);
            gr.drawTextAligned(text, label.x, label.y, 20);
        }
    }
    
    /**
     * A pending label: screen anchor and height text, with x and y moved to the text's top-left
     * before drawing.
     */
    class LabelEntry {
        int x;
        int y;
        String text;
        LabelEntry(int x, int y, String s) {
            this.x = x;
            this.y = y;
            text = s;
        }
    }
}
