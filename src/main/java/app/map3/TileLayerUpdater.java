package app.map3;

import app.event.UpdateListener;
import app.geo.Projection;
import app.geo.Settings2;
import app.layer.LayerRenderer;
import app.model.LatLng;
import app.model.MapPosition;
import app.model.Point;
import app.model.Size;
import app.view.MapContext;

/**
 * A tile-layer's updater listens for changes in the map parameters (display, position,
 * size, frame) and adjusts the renderer's size and transform accordingly.
 */
public final class TileLayerUpdater implements UpdateListener {

    private final LayerRenderer renderer;
    private final MapContext source;

    private Size lastSize;
    private double lastScale;

    private TileLayerUpdater(LayerRenderer renderer,
                             MapContext source) {
        this.renderer = renderer;
        this.source = source;
    }

    /**
     *  Computes the renderer's offset, scale and pivot relative to the current frame position.
     */
    private void drawTile(MapPosition tile, Size tileSize, double zoom, LatLng loc) {
        MapPosition origin = source.frame.getMapPosition();
        long d = Projection.getMapSize(tile.zoomLevel, source.displayModel.getTileSize());

        Point tileWorldOrigin = Projection.getPixel(tile.latLong, d);
        Point pos = Projection.getPixel(origin.latLong, d);
        double dx = tileWorldOrigin.x - pos.x;
        double dy = tileWorldOrigin.y - pos.y;

        double adx = 0;
        double ady = 0;
        if(loc != null) {
            Point tileWorldOrigin2 = Projection.getPixel(loc, d);
            adx = tileWorldOrigin2.x - tileWorldOrigin.x;
            ady = tileWorldOrigin2.y - tileWorldOrigin.y;
        }

        float resize = (float) (  zoom /  Math.pow(2, tile.zoomLevel));
        renderer.setTransform((float) dx, (float) dy, resize, tileSize, (float) adx, (float) ady);
    }

    public static Size scaleSize(Size size, double ratio) {
        int w  = (int) (size.width * ratio);
        int h = (int) (size.height * ratio);

        if (Settings2.filterEnabled) {
            h = w = Math.max(w, h);
        }

        return new Size(w, h);
    }

    public static TileLayerUpdater create(LayerRenderer renderer, MapContext source) {
        TileLayerUpdater ret = new TileLayerUpdater(renderer, source);

        source.viewPosition.addObserver(ret);
        source.viewDimension.addObserver(ret);
        source.frame.addObserver(ret);
        source.displayModel.addObserver(ret);

        return ret;
    }

    private boolean sizeChanged(Size sourceSize, double zoom) {
        if (Double.compare(zoom, lastScale) != 0) {
            return true;
        }

        return !sourceSize.equals(lastSize);
    }

    @Override
    public void onUpdate() {
        Size sourceSize = source.viewDimension.getDimension();

        if (sourceSize == null) {
            return;
        }

        double zoom = source.viewPosition.getScaleFactor();

        if (sizeChanged(sourceSize, zoom)) {
            Size resizeIfNeeded = scaleSize(sourceSize, zoom);

            if ((!Settings2.filterEnabled) || (renderer.getSize() == null) ||
                    (resizeIfNeeded.width > renderer.getSize().width) ||
                    (resizeIfNeeded.height > renderer.getSize().height)) {
                renderer.setSize(resizeIfNeeded);
            }

            lastSize = sourceSize;
            lastScale = zoom;
        }

        synchronized (source.frame) {
            synchronized (renderer) {
                MapPosition bounds =  source.viewPosition.getMapPosition();
                if (bounds != null) {

                    drawTile(bounds,
                            sourceSize,
                            source.frame.getScale(),
                            source.frame.getPivot());
                }
            }
        }
    }

    public void detach() {
        source.displayModel.removeObserver(this);
        source.frame.removeObserver(this);
        source.viewDimension.removeObserver(this);
        source.viewPosition.removeObserver(this);
    }
}
