/*
 * Contract for overlay painters: paint draws features into a screen area at a detail level, and
 * refreshColors reloads colors from the settings.
 */
package app.draw;

import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import geo.feature.Feature;
import geometry.Rect2;

public interface OverlayPainter {

    public abstract void paint(Feature[] features, Rect2 bounds, int level,
            CanvasPainter painter, int width, int height, TextBatch textBatch);

    public abstract void refreshColors();

}
