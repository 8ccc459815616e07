/*
 * Keeps a mapsforge FrameBuffer's size and transform in step with a Model. create registers one
 * instance on the frame buffer model, view dimension, view position and display model, so any of
 * them changing runs onChange. onChange resizes the buffer when the view size or overdraw factor
 * changed, then, holding both locks, turns the gap between the buffer's map position and the view
 * position into an offset and scale for adjustMatrix. detach removes all four registrations.
 */
package app.map3;

import app.geo.Settings2;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.view.FrameBuffer;

/**
 * A tile-layer's updater listens for changes in the map parameters (display, position,
 * size, frame) and adjusts the renderer's size and transform accordingly.
 */
public final class TileLayerUpdater implements Observer {

    private final FrameBuffer renderer;
    private final Model source;

    /**
     * Last size and factor acted on; they start as null and 0.0, so the first non-null size always
     * counts as a change because equals(null) is false.
     */
    private Dimension lastSize;
    private double lastScale;

    private TileLayerUpdater(FrameBuffer renderer,
                             Model source) {
        this.renderer = renderer;
        this.source = source;
    }

    /**
     *  Computes the renderer's offset, scale and pivot relative to the current frame position.
     */
    private void drawTile(MapPosition tile, Dimension tileSize, double zoom, LatLong loc) {
        MapPosition origin = source.mapViewPosition.getMapPosition();
        // World width in pixels at the buffer's zoom level, so both points below share one pixel
        // space.
        long d = MercatorProjection.getMapSize(tile.zoomLevel, source.displayModel.getTileSize());

        Point tileWorldOrigin = MercatorProjection.getPixel(tile.latLong, d);
        Point pos = MercatorProjection.getPixel(origin.latLong, d);
        // Offset from view center to buffer origin; e.g. buffer at x 1000 and center at x 1200
        // gives dx -200.
        double dx = tileWorldOrigin.x - pos.x;
        double dy = tileWorldOrigin.y - pos.y;

        double adx = 0;
        double ady = 0;
        if(loc != null) {
            Point locPixel = MercatorProjection.getPixel(loc, d);
            adx = locPixel.x - tileWorldOrigin.x;
            ady = locPixel.y - tileWorldOrigin.y;
        }

        // Scale factor over 2 to the buffer's level; e.g. factor 8 at level 2 gives 8 / 4 = 2.0.
        float resize = (float) (  zoom /  Math.pow(2, tile.zoomLevel));
        renderer.adjustMatrix((float) dx, (float) dy, resize, tileSize, (float) adx, (float) ady, tile.rotation, 0f, 0f);
    }

    /**
     * Truncates each side; e.g. 800x480 at 1.5 gives 1200x720, made square as 1200x1200 when
     * Settings2.filterEnabled.
     */
    public static Dimension scaleSize(Dimension size, double ratio) {
        int w  = (int) (size.width * ratio);
        int h = (int) (size.height * ratio);

        if (Settings2.filterEnabled) {
            h = w = Math.max(w, h);
        }

        return new Dimension(w, h);
    }

    public static TileLayerUpdater create(FrameBuffer renderer, Model source) {
        TileLayerUpdater ret = new TileLayerUpdater(renderer, source);

        source.frameBufferModel.addObserver(ret);
        source.mapViewDimension.addObserver(ret);
        source.mapViewPosition.addObserver(ret);
        source.displayModel.addObserver(ret);

        return ret;
    }

    private boolean sizeChanged(Dimension sourceSize, double zoom) {
        if (Double.compare(zoom, lastScale) != 0) {
            return true;
        }

        return !sourceSize.equals(lastSize);
    }

    @Override
    public void onChange() {
        Dimension sourceSize = source.mapViewDimension.getDimension();

        // No dimension yet: return before caching, so the next call tries again.
        if (sourceSize == null) {
            return;
        }

        double zoom = source.frameBufferModel.getOverdrawFactor();

        if (sizeChanged(sourceSize, zoom)) {
            Dimension resizeIfNeeded = scaleSize(sourceSize, zoom);

            // With the filter on the buffer only ever grows; with it off every new size is
            // applied.
            if ((!Settings2.filterEnabled) || (renderer.getDimension() == null) ||
                    (resizeIfNeeded.width > renderer.getDimension().width) ||
                    (resizeIfNeeded.height > renderer.getDimension().height)) {
                renderer.setDimension(resizeIfNeeded);
            }

            // Cached even when the buffer was kept, so the same pair does not re-enter this
            // branch.
            lastSize = sourceSize;
            lastScale = zoom;
        }

        // Both monitors are held so reading the frame position and changing the matrix are not
        // interleaved with other holders of these locks.
        synchronized (source.mapViewPosition) {
            synchronized (renderer) {
                MapPosition bounds =  source.frameBufferModel.getMapPosition();
                if (bounds != null) {

                    drawTile(bounds,
                            sourceSize,
                            source.mapViewPosition.getScaleFactor(),
                            source.mapViewPosition.getPivot());
                }
            }
        }
    }

    public void detach() {
        source.displayModel.removeObserver(this);
        source.mapViewPosition.removeObserver(this);
        source.mapViewDimension.removeObserver(this);
        source.frameBufferModel.removeObserver(this);
    }
}
