package app.draw;

import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import geo.feature.Feature;
import geometry.Rect2;

/**
 * Implementations draw features through a CanvasPainter and cache colors reloaded in
 * refreshColors.
 */
public interface OverlayPainter {

    public abstract void paint(Feature[] feature, Rect2 rect2, int i,
            CanvasPainter j2meGraphics, int i1, int j1, TextBatch textBatch);

    public abstract void refreshColors();

}
