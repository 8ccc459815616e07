/*
 * Builds hillshade tiles from elevation data. getEntry decodes a packed tile key into a bounding
 * rectangle and asks every HillshadeCache source to fill a height grid that has a one-cell border.
 * It then either shades that grid straight into a bitmap with contour labels or, when a listener
 * is attached, returns a TileRenderTask that shades it later. The sources come from the spec
 * parsed in the constructor, and reset loads map-type preferences into the shared
 * HillshadeRenderer. A change of map center or zoom posts a prefetch through a lazily created
 * TileDownloader, and close releases the buffers, the sources and the downloader.
 */
package app.map.tiles;

import app.GameEngine;
import app.GeoPoint;
import colormap.Palette;
import app.drawing2.BitmapHolder;
import app.catalog.MercatorProjection;
import geometry.Rect2;
import app.grid.TileGrid;
import app.hillshade.HillshadeRenderer;
import app.map4.AbstractLoader;
import app.map4.TileLayer;
import app.render.TextBatch;
import terrain.hillshade.HillshadeCache;
import app.util.FileUtil;
import app.util.IntPoint;

public class MapTileLayer extends AbstractLoader {
    HillshadeCache[] sources = null;
    int modeNone = 0, modeOne =1;
    int modeTwo = 2;
    int modeThree = 3;
    int modeFour = 4;
    int modeFive = 5, modeSix = 6, modeSeven = 7;
    int[] scaleSteps = {200,100,40,20,10,5,2,1};
    /**
     * Indexed by zoom and covering zooms 0 through 21: -1 means no contour step, and any other
     * value indexes scaleSteps, so zoom 16 gives index 4 and a step of 10.
     */
    int[] levelTable = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,2,3,4,4,5,5,5,5};
    /**
     * Set by setListener to 1 when a TileLayer is attached and 0 otherwise; 1 makes getEntry defer
     * shading to a TileRenderTask.
     */
    int variant = 0;
    /**
     * Reused across getEntry calls and reallocated together with scratchGrid only when the tile
     * size changes.
     */
    int[] pixels = null;
    double[][] scratchGrid = null;
    /**
     * Last map center and zoom that triggered a prefetch; the MAX_VALUE start makes the first
     * getEntry call post one.
     */
    int lastX = Integer.MAX_VALUE, lastY = Integer.MAX_VALUE, lastZoom = Integer.MAX_VALUE;
    String mapType = null;
    String layerSpec = "";
    TileDownloader downloader = null;
    HillshadeRenderer settings = new HillshadeRenderer();
    long lastRequestTime = 0;
    long lastFetchTime = 0;
    boolean satellite = false;

    /**
     * Returns a BitmapHolder, a TileRenderTask in variant 1, or null when closed, when no source
     * filled the grid, or on any exception, which is logged rather than thrown.
     */
    @Override
    public Object getEntry(final long bounds, final byte boundsMode) {
        try {
            System.currentTimeMillis();
            // The key packs zoom above bit 40, x in bits 20 to 39 and y in the low 20 bits, as
            // computeTileBounds also decodes it.
            final int zoom =(int)(bounds >> 40);
            if(closed)
                return null;
            BitmapHolder bitmap = null;
            double[][] gridBuffer = null;
            final int mtsize = GameEngine.getNetworkManager().getTileSize();

            // The grid has one extra cell on each side, so a 256-pixel tile uses a 258 by 258
            // grid.
            if (pixels == null || pixels.length != mtsize*mtsize) {
                pixels = new int[mtsize*mtsize];
                scratchGrid = new double[mtsize + 2][mtsize + 2];
            }
            // The task keeps its grid until the image arrives, so it needs its own array; the
            // shared scratch grid would be overwritten by the next call.
            if(1 == variant)
                gridBuffer = new double[mtsize + 2][mtsize + 2];
            else
                gridBuffer = scratchGrid;
            Rect2 extent = computeTileBounds(bounds, boundsMode);
            boolean gridfilled = false;
            // Zeroing is needed because the buffer is reused and a source may fill only part of
            // it.
            for (int row = mtsize + 1; row >= 0; row--)
                for (int col = mtsize + 1; col >= 0; col--)
                    gridBuffer[row][col] = 0.0;

            // gridfilled is set if any source filled part of the grid.
            for (int i = 0; i < sources.length; i++) {
                // The OR keeps the flag true once any source reports filling data; the null check
                // returns early if close ran while a source was rendering.
                gridfilled |= sources[i].render(zoom, extent, gridBuffer,
                        mtsize + 2, mtsize + 2);
                if (sources == null)
                    return null;
            }
            if (gridfilled) {

                final double clat = MercatorProjection.yToLat(extent.centerY());
                // Dividing by 100000 turns the latitude into degrees, so coordinates are in
                // hundred-thousandths of a degree; the cosine shrinks the per-pixel distance
                // toward the poles.
                final double cos = Math.cos(clat/100000*Math.PI/180.0);
                final double dm_per_km = 6370996.81*cos;
                double radi_per_dm = extent.width/100000.0*Math.PI*dm_per_km/(mtsize*180.0);

                // Zoom 14 maps to index 2 and a step of 40; every zoom below 14 gives 0.
                int step = levelTable[zoom] != -1 ? scaleSteps[levelTable[zoom]] : 0;
                if(1 == variant) {
                    // narrower data border for TIANDITU at low zoom levels
                    int shrink = zoom < 10 && "TIANDITU".equals(mapType)
                            ? (new int[]{48,48,48,48,48,48,40,32,24,16})[zoom] : 0;
                    // Returning here skips the prefetch block below, so deferred tiles never
                    // trigger a download.
                    TileRenderTask task = new TileRenderTask(settings, gridBuffer, step,
                                radi_per_dm, clat < 0 || !satellite, variant, shrink);
                    return task;
                } else {

                    // The light side is state on the shared renderer, which TileRenderTask also
                    // switches, so it must be set before every shading call.
                    settings.useLeftLight();
                    HillshadeRenderer.ContourLabel[] labels = settings.computeHillshade(gridBuffer,
                            radi_per_dm, true, mtsize, step, pixels, variant, 0);

                    // Label positions are divided by the tile size to get fractions of the tile,
                    // so column 128 on a 256-pixel tile is placed at 0.5.
                    bitmap = BitmapHolder.fromPixels(pixels, mtsize, mtsize, true);
                    bitmap.makeMutable();
                    bitmap.getCanvas();
                    if (labels != null) {
                        TextBatch textBatch = new TextBatch();
                        float test_mtsize = mtsize;
                        for (HillshadeRenderer.ContourLabel label : labels) {
                            if (label != null) {
                                textBatch.addTextItem(String.valueOf(label.level),
                                        label.color, -1, 0, GameEngine.fontOutline,
                                        label.column / test_mtsize,
                                        label.row / test_mtsize, 3);
                            }
                        }
                        // The label batch is attached to the bitmap so that it is disposed along
                        // with it.
                        bitmap.addDisposable(textBatch);
                    }
                }
            }
            IntPoint ip = GameEngine.getNetworkManager().getMapCenter();
            if (ip.x != lastX || ip.y != lastY || zoom != lastZoom) {
                lastX = ip.x;
                lastY = ip.y;
                lastZoom = zoom;
                if (downloader == null) {
                    downloader = new TileDownloader(this);
                }
                // The runnable reads the downloader when it runs, so if close has nulled it in the
                // meantime the prefetch does nothing.
                GameEngine.eventQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        TileDownloader current = downloader;
                        if (current != null)
                            current.prefetchTiles(zoom);
                    }
                });
            }
            return bitmap;
        } catch (Exception e) {
            GameEngine.logException(e);
            return null;
        }
    }

    @Override
    public void setListener(TileLayer bl) {
        this.variant = bl !=null ? 1 : 0;
    }

    /**
     * The first four characters of the spec are dropped before parsing, so a shorter spec throws.
     */
    public MapTileLayer(String spec) {
        super(spec);
        layerSpec = spec.substring(4);
        System.currentTimeMillis();
        parseLayers(layerSpec);
        reset();
    }

    @Override
    public void reset() {
        // getEntry never sees zoom -1, so the next call after a reset always posts a prefetch.
        lastZoom = -1;
        settings.colorScale = Palette.DEM_6000.createColorMap();
        settings.renderMode = 2;
        settings.customShading = false;
        settings.opacity = 0.0;
        satellite = false;
        String type = GameEngine.getPreference("__CUR_MAP_TYPE_", "");
        // HILLSHADE clears the type, which skips the satellite branch and makes the option lookups
        // below use unprefixed keys.
        if (type.equals("HILLSHADE")) {
            settings.renderMode = 3;
            type = null;
        }
        if (type != null && (type.equals("SATELLITE") || type.equals("SATELLITE_CH"))) {
            satellite = true;
            settings.opacity = 0.5;
            settings.renderMode = 5;
        }
        if (2 == variant) {
            settings.shadeColor = -2141167520;
            settings.lightColor = 1616928864;
            settings.customShading = true;
        }
        mapType = type;
        // per-map-type overrides of the renderer options
        String[] keys = {"DMLCM", "DMLTBC", "DMLTSL", "DMLBL", "DMLTSCR", "DMTCC", "DMTCC2", "DMTCIS"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // With map type SATELLITE this reads SATELLITE_DMLCM; with no type it reads plain
            // DMLCM.
            String value = GameEngine.getPreference(mapType != null ? mapType + "_" + key : key, null);
            if (value != null) {
                settings.setOption(key, value);
            }
        }
    }

    @Override
    public void writeEntry(long tileIndex, byte[] data, byte cacheState) {

    }

    @Override
    protected long packedState(long tileIndex) {
        return 0xff;
    }

    @Override
    public void remove(long bounds) {
    }

    /**
     * Mode -1 falls back to the network manager's coordinate mode, and any mode other than 2, 3 or
     * 4 gives null. In mode 2 the key's x becomes the rectangle's y origin: at zoom 1 the cell is
     * 18000000 wide, so x=1, y=0 gives origin (-18000000, 0).
     */
    Rect2 computeTileBounds(long rect, byte coordState) {

        Rect2 extent = null;
        byte originalState;
        double resolution;
        int zoom = (int) (rect >> 40);
        int x = (int) (rect >> 20) & 0xFFFFF;
        int y = (int) (rect) & 0xFFFFF;

        if (coordState == -1) {
            originalState = GameEngine.getNetworkManager().getCoordMode();
        } else {
            originalState = coordState;
        }

        int orix, oriy;
        if (originalState == 2) {
            resolution = 36000000.0 / (1 << zoom);
            orix = (int) (resolution * y) - 18000000;
            oriy = (int) (resolution * x) - 18000000;
            return new Rect2(orix, oriy, (int) resolution, (int) resolution);
        } else if (originalState == 4) {
            // Modes 4 and 3 compute both corners in their own system and convert them to mode 2
            // before building the rectangle.
            resolution = 36000000.0 / (1 << zoom);
            oriy = (int) (x * resolution) - 18000000;
            orix = (int) (y * resolution) - 18000000;
            GeoPoint min = new GeoPoint(orix, oriy, (byte) 4);
            min.convertTo((byte) 2);
            GeoPoint max = new GeoPoint((int)(orix + resolution), (int)(oriy + resolution), (byte) 4);
            max.convertTo((byte) 2);
            return new Rect2(min.x, min.y, max.x - min.x, max.y - min.y);
        } else if (originalState == 3) {
            // Mode 3 spans 32768000 units centred on zero, so at zoom 0 one tile covers -16384000
            // to 16384000.
            resolution = 32768000.0 / (1 << zoom);
            oriy = (int) (x * resolution - 16384000);
            orix = (int) (y * resolution - 16384000);
            GeoPoint min = new GeoPoint(orix, oriy, (byte) 3);
            min.convertTo((byte) 2);
            GeoPoint max = new GeoPoint((int)(orix + resolution), (int)(oriy + resolution), (byte) 3);
            max.convertTo((byte) 2);
            return new Rect2(min.x, min.y, max.x - min.x, max.y - min.y);
        }

        return extent;
    }


    /**
     * Entries are separated by '|' and each must read "path,int,int"; a missing field or a
     * non-number throws out of the constructor. If the split yields no entries, sources is left as
     * it was.
     */
    public boolean parseLayers(String spec) {
        if (spec != null) {
            String[] params = FileUtil.split(spec, '|');
            if(params.length > 0) {
                sources = new HillshadeCache[params.length];
                for (int i = 0; i < sources.length; i++) {
                    String[] fields = FileUtil.split(params[i], ',');
                    sources[i] = new HillshadeCache(fields[0], Integer.parseInt(fields[1]),
                            Integer.parseInt(fields[2]));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void open() {
    }

    /**
     * Cleanup failures are logged, and super.destroy still runs afterwards.
     */
    @Override
    public void close() {
        try {
            pixels = null;
            scratchGrid = null;
            TileGrid.resetCache();
            if (sources != null) {
                for (int i = 0; i < sources.length; i++) {
                    sources[i].release();
                    sources[i] = null;
                }
                sources = null;
            }
            if (downloader != null) {
                downloader.clearCache();
                downloader = null;
            }
        } catch (Exception e) {
            GameEngine.logException(e);
            e.printStackTrace();
        }
        super.destroy();
    }
}
