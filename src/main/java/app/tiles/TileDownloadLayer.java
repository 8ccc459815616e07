/*
 * Lets the user draw a polyline and downloads the map tiles that the line crosses, at levels
 * chosen per layer. The action button either opens a LevelSelectDialog, which fills maxLevels and
 * calls startDownloading(), or stops a running TileDownloader. onDownloadStopped() and the stop
 * branch both return the layer to its editable state. buildTileRequests() turns the polyline, its
 * bounding box and maxLevels into one TileRequest per selected layer, and drawBackground() shows
 * the downloader's progress while one exists.
 */
package app.tiles;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SentenceBundle;
import app.drawing2.CanvasPainter;
import app.map4.LayerRegistry;
import app.map4.TileLayer;
import app.poi.SceneItem;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntRect;
import game.ui.track.PolylineEditor;
import geo.RectClipper;

import java.util.Hashtable;
import java.util.Vector;

public class TileDownloadLayer extends PolylineEditor implements TileDownloadHost {

    /**
     * Filled by LevelSelectDialog through getZoomLevels() and read by buildTileRequests(); a layer
     * key absent here is not downloaded.
     */
    public Hashtable maxLevels = new Hashtable(); // Map<String, Integer> layerName -> maxLevel
    MenuItem actionButton3 = new MenuItem(GameEngine.getLocalizedString(235));
    /**
     * Non-null exactly while a download runs; isDownloading() and the button label follow it.
     */
    TileDownloader downloader = null;

    public TileDownloadLayer(int id, String name) {
        super(id, name);
        mode3 = 11;
        menu.getRootItem().appendItem(actionButton3);
        setClickTargetVisible(true);
        hitTestEnabled = true;
    }

    @Override
    public void startDownloading() {
        // The downloader gets this layer as its host, which gives it access to buildTileRequests()
        // and the callbacks.
        downloader = new TileDownloader(this);
        downloader.start();
        actionButton3.setLabel(GameEngine.getLocalizedString(236));
        backButton.setVisible(false);
        // Editing is turned off while tiles download, so the polyline stays fixed.
        // onDownloadStopped() and the stop branch of onEvent turn it back on.
        enabled = false;
        GameEngine.requestRepaint();
    }

    @Override
    public void onDestroyed() {
        // Asks a running download to stop when the layer is destroyed, then drops the reference.
        if (downloader != null) {
            downloader.requestStop();
            downloader = null;
        }
    }

    @Override
    public void onDownloadStopped() {
        downloader = null;
        actionButton3.setLabel(GameEngine.getLocalizedString(235));
        backButton.setVisible(true);
        enabled = true;
        GameEngine.requestRepaint();
    }

    public IntRect getCurrentSource() {
        return boundingBox();
    }

    @Override
    public Hashtable getZoomLevels() {
        return maxLevels;
    }

    @Override
    public void drawBackground(CanvasPainter c) {
        super.drawBackground(c);
        if (visible) {
            // The field is read once into a local because the stop paths can set it to null
            // between the check and the reads below.
            TileDownloader current = downloader;
            if (current != null) {
                String[] languages = GameEngine.languages;
                if (current.currentLayerName != null) {
                    c.setTextStyle(GameEngine.bodyFont);
                    FileUtil.drawString(c,
                        SentenceBundle.formatById(16, "layer", LayerRegistry.getLayerName(current.currentLayerName), "level", current.currentLevel) + " - "
                            + current.progress + "%",
                        originX, originY, 3, Integer.MIN_VALUE, 14737632, 8421504);
                }
            }
        }
    }

    @Override
    public boolean isDownloading() {
        return downloader != null;
    }

    @Override
    public void onEvent(NamedItem sender) {
        if (sender == actionButton3) {
            if (downloader == null) {
                int errorCode = 0;
                // An error is shown when no server sources are loaded. getInstance() starts a load
                // in that case, so a later press can succeed.
                if (TileSourceRegistry.getInstance().isEmpty()) {
                    errorCode = 237;
                } else {
                    Vector layers = GameEngine.getNetworkManager().getLayers();
                    int count = 0;
                    for (int i = 0; i < layers.size(); i++) {
                        SceneItem layer = (SceneItem) layers.elementAt(i);
                        // Counts only tile layers with a registered name. Unlike the dialog, this
                        // count does not check the cache type or the KEY_TIANDITU setting.
                        if ((layer instanceof TileLayer) && LayerRegistry.getLayerName(((TileLayer) layer).getName4()) != null) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        errorCode = 1121;
                    }
                }
                if (errorCode == 0) {
                    LevelSelectDialog dialog = new LevelSelectDialog(this);
                    GameEngine.registerScene(dialog);
                    return;
                }
                String errorMsg = GameEngine.getLocalizedString(errorCode);
                GameEngine.showMessage(errorMsg);
            } else {
                // The stop branch requests the stop and resets the button and editing state at
                // once, without waiting for onDownloadStopped().
                backButton.setVisible(true);
                downloader.requestStop();
                downloader = null;
                actionButton3.setLabel(GameEngine.getLocalizedString(235));
                enabled = true;
            }
        }
        else {
            super.onEvent(sender);
        }
    }

    /**
     * Each TileRequest's tiles array is indexed by level, and entry L holds the tile keys at level
     * L that the polyline touches. An entry stays null when the level is below the layer's min
     * zoom, when the bounding box spans less than one tile in pixels, or when no tile is hit.
     */
    @Override
    public Vector<TileRequest> buildTileRequests() {
        Vector<TileRequest> allTiles = new Vector<TileRequest>();
        IntRect bbox = getCurrentSource();
        Vector layers = GameEngine.getNetworkManager().getLayers();
        int tileSize = GameEngine.getNetworkManager().getTileSize();
        for (int i = 0; i < layers.size(); i++) {
            SceneItem layer = (SceneItem) layers.elementAt(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                // Sets the cache title on every tile layer, including ones with no chosen level.
                tileLayer.cache.setTitle(tileLayer.getName());
                String layerName = tileLayer.getName4();
                if (maxLevels.containsKey(layerName)) {
                    if (TileSourceRegistry.getInstance().getSource(layerName) != null) {
                        TileRequest req = new TileRequest();
                        req.layerName = layerName;
                        req.store = tileLayer.cache;
                        int maxLevel = ((Integer)maxLevels.get(layerName)).intValue();
                        int minLevel = tileLayer.getMinZoom();
                        // Sized maxLevel + 1 so that req.tiles[level] can be indexed directly by
                        // level number.
                        req.tiles = new long[maxLevel + 1][];
                        for (int level = minLevel; level <= maxLevel; level++) {
                            // Width of the bounding box in pixels at this level; levels where it
                            // is narrower than one tile are skipped.
                            int tileCount = (int)(bbox.width / GameEngine.getNetworkManager().getResolution(level));
                            if (tileCount >= tileSize) {
                                GeoPoint topLeft = new GeoPoint(bbox.x, bbox.y, GameEngine.getNetworkManager().getProjection());
                                // computeKey packs a position with x in the low 32 bits and y in
                                // the high 32 bits. These are the units the loops below step
                                // through in tileSize increments.
                                long earthKey = tileLayer.computeKey(topLeft, level);
                                int startX = (int)(earthKey & 0xFFFFFFFFL);
                                int startY = (int)(earthKey >> 32);
                                Vector tileIds = new Vector();
                                // The polyline is converted to the same per-level coordinates so
                                // it can be clipped against tile rectangles.
                                int[] polyline = new int[points.size() * 2];
                                for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                                    GeoPoint p = (GeoPoint) points.get(pointIndex);
                                    long pKey = tileLayer.computeKey(p, level);
                                    polyline[pointIndex * 2] = (int)(pKey & 0xFFFFFFFFL);
                                    polyline[pointIndex * 2 + 1] = (int)(pKey >> 32);
                                }
                                // col walks the y axis and row walks the x axis, one tile at a
                                // time from the top-left corner, across the bbox height and
                                // width in pixels.
                                int tileCountY = (int)(bbox.height / GameEngine.getNetworkManager().getResolution(level));
                                for (int col = startY; col <= startY + tileCountY; col = col + tileSize) {
                                    for (int row = startX; row <= startX + tileCount; row = row + tileSize) {
                                        // Integer division maps a coordinate to its tile index:
                                        // with tileSize 256, row 1000 gives rowIndex 3 and a clip
                                        // rectangle from x 768 to 1024.
                                        int colIndex = col / tileSize;
                                        int rowIndex = row / tileSize;
                                        RectClipper clipper =
                                                new RectClipper(
                                                        rowIndex * tileSize,
                                                        colIndex * tileSize,
                                                        rowIndex * tileSize + tileSize,
                                                        colIndex * tileSize + tileSize);

                                        int[] clipped = clipper.clipPolyline(polyline);
                                        // A tile is kept only when part of the polyline falls
                                        // inside its rectangle; lying inside the bounding box is
                                        // not enough.
                                        if (clipped != null) {
                                            tileIds.add(new Long(tileLayer.tileKey(rowIndex, colIndex, level)));
                                        }
                                    }
                                }

                                if (tileIds.size() > 0) {
                                    long[] tiles = new long[tileIds.size()];
                                    for (int j = 0; j < tileIds.size(); j++) {
                                        tiles[j] = ((Long) tileIds.get(j)).longValue();
                                    }
                                    req.tiles[level] = tiles;
                                }
                            }
                        }
                        // The request is added even when every level stayed null.
                        allTiles.add(req);
                    }
                } // end of layerName check
            } // end of layer instanceof TileLayer
        } // end of layers loop
        return allTiles;
    }

}
