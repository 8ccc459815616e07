/*
 * A ring-slider scene whose menu item toggles downloading of map tiles around its position.
 * Choosing the item opens a LevelSelectDialog when tile sources and named tile layers exist.
 * startDownloading runs a TileDownloader thread, which calls buildTileRequests to learn what to
 * fetch and calls onDownloadStopped when it ends on its own. While it runs, the back button is
 * hidden, the screen is disabled, and drawBackground prints the downloader's layer, level and
 * progress. Choosing the item again stops the thread and restores the screen at once.
 */
package app.tiles;

import app.GeoPoint;
import app.GameEngine;
import app.catalog.SentenceBundle;
import app.drawing2.CanvasPainter;
import app.map4.LayerRegistry;
import app.map4.TileLayer;
import app.poi.SceneItem;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import game.ui.track.RingSlider;

import java.util.Hashtable;
import java.util.Vector;

public class MapScreen extends RingSlider implements TileDownloadHost {
    TileDownloader downloader = null;
    /**
     * Maps a layer name to an Integer deepest zoom level; only layers listed here go into tile
     * requests.
     */
    public Hashtable zoomLevels = new Hashtable();
    /**
     * Its label switches to string 236 while a download runs and back to 235 after.
     */
    MenuItem toggleLabel = new MenuItem(GameEngine.getLocalizedString(235));

    public MapScreen(int uniqueId, String name, GeoPoint loc, int radiusPx) {
        super(uniqueId, name, loc, radiusPx);
        this.mode = 11;
        this.menu.getRootItem().appendItem(this.toggleLabel);
        setClickTargetVisible(true);
        this.hitTestEnabled = true;
    }

    @Override
    public void startDownloading() {
        // The downloader starts its 16 fetch workers in its constructor, before this thread
        // starts.
        this.downloader = new TileDownloader(this);
        this.downloader.start();
        this.toggleLabel.setLabel(GameEngine.getLocalizedString(236));
        this.backButton.setVisible(false);
        this.enabled = false;
        GameEngine.requestRepaint();
    }

    @Override
    public void onDestroyed() {
        // This only asks the thread to stop; a stopped run then skips the onDownloadStopped
        // callback.
        if (this.downloader != null) {
            this.downloader.requestStop();
            this.downloader = null;
        }
    }

    @Override
    public void onDownloadStopped() {
        this.downloader = null;
        this.toggleLabel.setLabel(GameEngine.getLocalizedString(235));
        this.backButton.setVisible(true);
        this.enabled = true;
        GameEngine.requestRepaint();
    }

    public IntRect getViewportRect() {
        IntPoint p = getPosition();
        int i = this.radius;
        // A square around the position: position (100, 80) with radius 50 gives (50, 30, 100,
        // 100).
        return new IntRect(p.x - i, p.y - i, i * 2, i * 2);
    }

    @Override
    public Hashtable getZoomLevels() {
        return this.zoomLevels;
    }

    @Override
    public void drawBackground(CanvasPainter g) {
        super.drawBackground(g);
        if (this.visible) {
            // Copied to a local because onDownloadStopped can clear the field from the downloader
            // thread between the null check and the reads below.
            TileDownloader tileDownloader = this.downloader;
            if (tileDownloader != null) {
                String[] languages = GameEngine.languages;
                if (tileDownloader.currentLayerName != null) {
                    g.setTextStyle(GameEngine.bodyFont);
                    FileUtil.drawTextLine(g, SentenceBundle.formatById(16, "layer", LayerRegistry.getLayerName(tileDownloader.currentLayerName), "level", tileDownloader.currentLevel) + " - " + tileDownloader.progress + "%", this.originX, this.originY, 3, Integer.MIN_VALUE, 14737632, 8421504);
                }
            }
        }
    }

    @Override
    public boolean isDownloading() {
        return this.downloader != null;
    }

    @Override
    public void onEvent(NamedItem item) {
        int messageId;
        if (item != this.toggleLabel) {
            super.onEvent(item);
        } else if (this.downloader == null) {
            // With no tile sources this shows message 237. With sources but no TileLayer item
            // named in LayerRegistry, it shows 1121. Otherwise it opens the level dialog and
            // returns.
            if (!TileSourceRegistry.getInstance().isEmpty()) {
                Vector<SceneItem> items = GameEngine.getNetworkManager().getItems();
                int count = 0;
                for (int i = 0; i < items.size(); i++) {
                    SceneItem poi = items.elementAt(i);
                    if ((poi instanceof TileLayer) && LayerRegistry.getLayerName(((TileLayer) poi).getName()) != null) {
                        count++;
                    }
                }
                if (count != 0) {
                    GameEngine.registerScene(new LevelSelectDialog(this));
                    return;
                }
                messageId = 1121;
            } else {
                messageId = 237;
            }
            GameEngine.showMessage(GameEngine.getLocalizedString(messageId));
        } else {
            // Undoes startDownloading directly; unlike onDownloadStopped, it requests no repaint.
            this.backButton.setVisible(true);
            this.downloader.requestStop();
            this.downloader = null;
            this.toggleLabel.setLabel(GameEngine.getLocalizedString(235));
            this.enabled = true;
        }
    }

    @Override
    public Vector<TileRequest> buildTileRequests() {
        Vector<TileRequest> requests = new Vector<>();
        IntRect vp = getViewportRect();
        Vector<SceneItem> layers = GameEngine.getNetworkManager().getItems();
        int tileSize = GameEngine.getNetworkManager().getTileSize();
        // diagExtra widens the circle test below: for tileSize 256 it is (int)(1.414 * 128) - 16 =
        // 181 - 16 = 165.
        int tileCenterOffset = tileSize / 2;
        int diagExtra = (int) (Math.sqrt(2.0d) * tileCenterOffset) - 16;
        for (int i = 0; i < layers.size(); i++) {
            SceneItem poi = layers.elementAt(i);
            if (poi instanceof TileLayer) {
                TileLayer tm = (TileLayer) poi;
                // Cleared for every TileLayer, including ones that get no request.
                tm.highlighted.clear();
                String name = tm.getName();
                if (this.zoomLevels.containsKey(name) && TileSourceRegistry.getInstance().getSource(name) != null) {
                    TileRequest item = new TileRequest();
                    item.layerName = name;
                    item.store = tm.cache;
                    int depth = ((Integer) this.zoomLevels.get(name)).intValue();
                    int minZoom = tm.getMinZoom();
                    // Indexed by zoom level, so slots below the layer's minimum zoom stay null and
                    // TileDownloader skips them. A depth below minZoom leaves every slot null.
                    item.tiles = new long[(depth + 1)][];
                    while (minZoom <= depth) {
                        // zoomRadius is the viewport width divided by the resolution at this zoom.
                        // The grid scan spans it around the center, plus one extra tile on the
                        // high side.
                        int zoomRadius = (int) (vp.width / GameEngine.getNetworkManager().getResolution(minZoom));
                        long key = tm.computeKey(getPosition(), minZoom);
                        // The center is read from the key, with x in the low 32 bits and y in the
                        // high 32 bits.
                        int centerX = (int) key;
                        int centerY = (int) (key >> 32);
                        Vector tileKeys = new Vector();
                        int startY = centerY - (zoomRadius / 2);
                        while (startY <= ((zoomRadius / 2) + centerY) + tileSize) {
                            int startX = centerX - (zoomRadius / 2);
                            while (startX <= ((zoomRadius / 2) + centerX) + tileSize) {
                                int tileX = startX / tileSize;
                                int tileY = startY / tileSize;
                                int tileCenterX = (tileSize * tileX) + tileCenterOffset;
                                int tileCenterY = (tileSize * tileY) + tileCenterOffset;
                                // Tiles not containing the center are kept only inside the circular area.
                                if (centerX <= tileSize * tileX || centerX >= (tileX + 1) * tileSize || centerY <= tileSize * tileY || centerY >= (tileY + 1) * tileSize) {
                                    // A tile needs its center within zoomRadius / 2 +
                                    // tileCenterOffset on both axes and within zoomRadius / 2 +
                                    // diagExtra in straight-line distance. With zoomRadius 1000
                                    // and tileSize 256, a center 600 away on each axis passes the
                                    // box limit of 628 but is 848 away, beyond 665, so it is
                                    // dropped.
                                    if (Math.abs(tileCenterX - centerX) <= (zoomRadius / 2) + tileCenterOffset && Math.abs(tileCenterY - centerY) <= (zoomRadius / 2) + tileCenterOffset) {
                                        if (Math.sqrt((double) (((tileCenterX - centerX) * (tileCenterX - centerX)) + ((tileCenterY - centerY) * (tileCenterY - centerY)))) <= ((double) ((zoomRadius / 2) + diagExtra))) {
                                            tileKeys.add(Long.valueOf(tm.tileKey(tileX, tileY, minZoom)));
                                        }
                                    }
                                } else {
                                    // The tile strictly containing the center is always kept.
                                    tileKeys.add(Long.valueOf(tm.tileKey(tileX, tileY, minZoom)));
                                }
                                startX += tileSize;
                            }
                            startY += tileSize;
                        }
                        long[] keysArray = new long[tileKeys.size()];
                        for (int j = 0; j < tileKeys.size(); j++) {
                            keysArray[j] = ((Long) tileKeys.get(j)).longValue();
                        }
                        item.tiles[minZoom] = keysArray;
                        minZoom++;
                    }
                    requests.add(item);
                }
            }
        }
        return requests;
    }
}
