/*
 * Shades one tile later, once its image is ready. It holds a filled height grid and renderer
 * settings, reads the image's pixels, shades them in place from the grid and writes them back,
 * adding contour labels as a text batch. The tile size comes from the grid, which has one border
 * cell on each side.
 */
package app.map.tiles;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.hillshade.HillshadeRenderer;
import app.map4.TileImage;
import app.render.TextBatch;

class TileRenderTask implements TileImage.TileListener {
    HillshadeRenderer renderer;
    double[][] grid;
    int level;
    double scale;
    boolean satellite;
    int variant;

    /**
     * fillMode is not stored; the last argument becomes variant and is passed as
     * computeHillshade's final argument.
     */
    TileRenderTask(HillshadeRenderer renderer, double[][] grid, int level, double scale,
            boolean satellite, int fillMode, int variant) {
        this.renderer = renderer;
        this.grid = grid;
        this.level = level;
        this.scale = scale;
        this.satellite = satellite;
        this.variant = variant;
    }

    @Override
    public void onImageReady(BitmapHolder bitmap) {

        // A 258 by 258 grid gives a 256-pixel tile.
        int gridSize = grid.length - 2;
        int[] pixels = new int[gridSize * gridSize];
        bitmap.getPixels(pixels, 0, gridSize, 0, 0, gridSize, gridSize);
        // The renderer is shared with MapTileLayer, so the light side is set on every call from
        // this task's flag.
        if (satellite)
            renderer.useLeftLight();
        else renderer.useRightLight();
        HillshadeRenderer.ContourLabel[] labels = renderer.computeHillshade(grid,
                scale, true, gridSize, level, pixels, 1, variant);
        bitmap.setPixels(gridSize, gridSize, pixels);
        bitmap.getCanvas();
        if (labels != null) {
            TextBatch textBatch = new TextBatch();
            float floatGridSize = gridSize;
            for (HillshadeRenderer.ContourLabel label : labels) {
                if (label != null) {
                    textBatch.addTextItem(String.valueOf(label.level), label.color, -1, 0,
                            GameEngine.fontOutline, label.column / floatGridSize,
                            label.row / floatGridSize, 3);
                }
            }
            bitmap.addDisposable(textBatch);
        }
    }

    /**
     * Drops the grid and the renderer so that a finished task does not hold them.
     */
    @Override
    public void destroy() {
        grid = null;
        renderer = null;
    }
}
