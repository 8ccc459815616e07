/*
 * Keeps a grid of map tiles that covers the viewport, plus a hash of every tile it has created,
 * keyed by a packed column, row and level value. When a setter marks the layer dirty, isEnabled
 * calls reloadTiles. That method works out which tile belongs in each grid cell, reuses a hashed
 * tile or creates a new one, and sends one batch of TileRequest objects to the cache. setPaint
 * draws the grid, and can first combine the tiles of linked layers into each tile's offscreen
 * image. isEnabled also trims the hash, least recently used first, once it grows well past the
 * grid size. markFinished tears down the hash, the cache and the grid in that order.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.map2.TileCache;
import app.poi.SceneItem;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.RetryTimeout;
import geo.coords.MapImageCache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * The grid is null until setCellSize runs, so every loading method checks tiles before it uses
 * rowCount and colCount.
 */
public class TileLayer extends BaseComponent {
    /**
     * Setters raise this flag. isEnabled clears it and rebuilds the grid, but only while the
     * engine is not inactive, so a raised flag waits until the engine is active.
     */
    boolean dirty = true;
    boolean keepCache = false; // flush the cache at exit instead of destroying it
    /**
     * Indexed [row][column]. A cell is null when clipping drops it or no tile could be made for
     * it.
     */
    public MapTile[][] tiles = null;
    int rowCount = 0;
    int colCount = 0;
    IntRect viewport = new IntRect();
    public MapDataSource cache = null; // this will be different depending on source
    public boolean alphaBlend = false;
    RetryTimeout timer = null;
    /**
     * Sent with every TileRequest. It comes from the layer registry when the layer is listed
     * there, from the callback otherwise, and from the parent layer in setOwner.
     */
    public byte zoom = 0; // data type
    public Hashtable highlighted = new Hashtable();
    public Vector<TileLayer> linked = new Vector<TileLayer>(); // other layers drawn into the same tile images
    /**
     * Only moves forward when a trim actually removes tiles, so the size check runs on every
     * isEnabled call after 5000 of GameEngine.startTime have passed.
     */
    long lastCleanup = 0; // time of last cleanup
    /**
     * Stops loadVisible and reloadTiles from re-entering each other. Each method resets it in its
     * finally block, so early returns also clear it.
     */
    boolean loading = false;
    /**
     * Outlives grid reallocation so tiles can be reused after a resize. markFinished empties it
     * and sets it to null.
     */
    Hashtable<Long, MapTile> tileByKey = new Hashtable<>();
    int zoomCap;
    int maxZoom;
    int minZoom;
    public String sourceUrl;
    
    public TileLayer(String name, String source, int minZoom, int maxZoom, int zoomCap) {
        // A cap of zero means the cap equals maxZoom; for example, maxZoom 18 with zoomCap 0 gives
        // 18.
        this.zoomCap = (zoomCap == 0) ? maxZoom : zoomCap;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.sourceUrl = source;
        if (source != null) {
            // A layer with a source URL gets a shared TileCache entry with its path set to the
            // layer name; otherwise it uses a local MapImageCache named after the layer.
            cache = TileCache.acquire(source);
            cache.setPath(name);
        } else {
            cache = new MapImageCache(name, 16);
        }
        this.setName(name);
        callback = GameEngine.getNetworkManager();
        // Runs after setName, because the registry lookup uses this.name.
        LayerRegistry.Layer layer = LayerRegistry.getLayerById(this.name);
        if (layer != null) {
            zoom = layer.getDataType();
            this.priority = layer.order;
        }
        else {
            zoom = callback.getDataType();
        }
    }

	@Override
	public void setCellSize(int cx, int cy) { // view size
	    viewport.width = cx;
	    viewport.height = cy;
	    try {
	        float size = callback.getTileSize(); // tile edge size
	        // Division is in float because size is float. With cx 800 and a 256-pixel tile,
	        // ceil(3.125) + 1 gives 5 columns; the extra column covers the partial tiles at both
	        // edges when the grid is offset.
	        colCount = (int)Math.ceil(cx / size) + 1; // how many tiles we need
	        rowCount = (int)Math.ceil(cy / size) + 1;
	        // The new grid holds no references, but tileByKey keeps the tiles, so reloadTiles can
	        // put them back.
	        tiles = new MapTile[rowCount][colCount];
	        // hash is not resized, keep it
	        if (callback.getZoomLevel() != -1) {
	            dirty = true;
	        }
	    } catch (Exception e) {
	        GameEngine.logError(-1139, e);
	    }
    }

	@Override
    public void setStartTime(long start) {
	    if (tiles != null) {
	        for (int ty = 0; ty < tiles.length; ty++) {
	            for (int tx = 0; tx < tiles[ty].length; tx++) {
	                // Flagging the matching tile makes setPaint rebuild its combined image when
	                // linked layers exist.
	                if ((tiles[ty][tx] != null) && (tiles[ty][tx].getKey() == start)) {
	                    tiles[ty][tx].setLoading(true);
	                    // This break only leaves the inner loop, so later rows are still searched.
	                    break; // only the first match in a row
	                }
	            }
	        }
	    }
	    
	    MapTile item = tileByKey.get(start);
	    if (item != null) {
	        item.setLoading(true);
	    }
	    
	    // A layer with an owner forwards the call and does not mark itself dirty; only a layer
	    // without an owner schedules a repaint itself.
	    if (owner != null) {
	        owner.setStartTime(start); // delegate to parent
	    } else {
	        dirty = true; // repaint
	    }
    }

	@Override
    public void setLooping(boolean on) {
	    int x = viewport.x;
	    int y = viewport.y;
	    int w = viewport.width;
	    int h = viewport.height;
	    // Grows the shorter side to match the longer one and keeps the centre; for example, w 800
	    // and h 600 gives y -= 100 and h = 800.
	    if (on) { // make square
	        if (w > h) {
	            y -= (w - h) / 2;  // center vertically
	            h = w;
	        } else {
                x -= (h - w) / 2;  // center horizontally
                w = h;
	        }
	    } else {
	        IntRect bounds = callback.getScreenBounds();
	        x = bounds.x;
	        y = bounds.y;
	        w = bounds.width;
	        h = bounds.height;
	    }
	    // The offset is set before the size because setCellSize reallocates the grid and may mark
	    // the layer dirty.
	    setPadding(x, y);
	    setCellSize(w, h);
    }

    @Override
    public void setRepeat(int repeat) {
        dirty = true; // redraw
    }

	@Override
	public void setPadding(int dx, int dy) {
	    viewport.x = dx;
	    viewport.y = dy;
    }

	@Override
    public void setPaint(CanvasPainter cb, boolean selectable) {
	    // A call with selectable false draws nothing at all.
	    if (!selectable) {
	        return;
	    }
	    
	    int request = callback.getZoomLevel();
	    // Outside the layer's zoom range the viewport is filled with the index colour, unless the
	    // index is -1.
	    if ((request < minZoom) || (request > maxZoom)) {
            if (index != -1) {
	            cb.setFillColor(index);
	            cb.fillRect(viewport.x, viewport.y, viewport.width, viewport.height);
	        }
	    } else { // drawing in the range
	        // Each tile that is flagged loading or has no image gets its offscreen image cleared
	        // and redrawn. The layer's own tile is drawn first, then the tile in the same cell of
	        // each linked layer. Linked grids are indexed with this layer's rows and columns, so
	        // they must be at least as large.
	        if (linked.size() > 0) {
	            for (int ty = 0; ty < rowCount; ty++) {
	                for (int tx = 0; tx < colCount; tx++) {
	                    MapTile tile = tiles[ty][tx];
	                    if ((tile != null) && (tile.isLoading() || (tiles[ty][tx].image == null))) {
	                        // The flag is cleared first so that the image is rebuilt only once for
	                        // each loading signal.
	                        tiles[ty][tx].setLoading(false);
	                        BitmapHolder offscreen = tiles[ty][tx].getImage();
	                        offscreen.releaseDisposables();
	                        tiles[ty][tx].drawTo(offscreen, this.index);
	                        for (TileLayer layer : linked) {
	                            MapTile one = layer.tiles[ty][tx];
	                            if (one != null) {
	                                one.drawTo(offscreen, -1);
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        
	        for (int ty = 0; ty < rowCount; ty++) {
	            for (int tx = 0; tx < colCount; tx++) {
	                MapTile tile = tiles[ty][tx];
	                if (tile != null) {
	                    // The last argument is true only for a layer with priority 0.
	                    tile.draw(cb, index, priority == 0);
	                    // Highlight keys are boxed tile keys. The outline is always 255 by 255
	                    // pixels, whatever the tile size.
	                    if (highlighted.containsKey(new Long(tile.getKey()))) {
	                        cb.setFillColor(0xffffff); // outline highlighted
	                        cb.strokeRect(tile.screenX, tile.screenY, 255, 255);
	                    }
	                }
	            }
	        }
	    }
    }

	@Override
    public void onReset() {
	    // Both the grid and the hash are walked. A grid tile is not always in the hash, because
	    // reloadTiles above zoomCap puts new tiles in the grid only.
	    for (int ty = 0; ty < rowCount; ty++) {
	        for (int tx = 0; tx < colCount; tx++) {
	            MapTile tile = tiles[ty][tx];
	            if (tile != null) {
	                tile.setLoading(true);
	            }
	        }
	    }
	    Iterator<Entry<Long, MapTile>> it = tileByKey.entrySet().iterator();
	    while (it.hasNext()) {
	        Entry<Long, MapTile> entry = it.next();
            MapTile item = entry.getValue();
	        item.setLoading(true);
	    }
    }

	@Override
    public void markFinished() {
        // Tiles whose data is not ready are passed to cache.seek before they are disposed. After
        // this, the hash and the cache are null.
        if (tileByKey != null) {
            for (long key : tileByKey.keySet()) {
                MapTile tile = tileByKey.get(key);
                if (!tile.data.ready) {
                    cache.seek(key);
                }
                tile.dispose();
            }
            tileByKey.clear();
            tileByKey = null;
        }
        if (cache != null) {
            cache.setTitle(name);
            // keepCache comes from setEnabled.
            if (keepCache) {
                cache.flush();
            } else {
                cache.destroy();
            }
            cache = null;
        }
        if (tiles != null) {
            for (int ty = 0; ty < tiles.length; ty++) {
                // The grid is allocated as a rectangle, so the length of row 0 is the width of
                // every row.
                for (int tx = 0; tx < tiles[0].length; tx++) {
                    MapTile tile = tiles[ty][tx];
                    if (tile != null) {
                        tile.dispose();
                        tiles[ty][tx] = null;
                    }
                }
            }
        }
        tiles = null;
    }

	@Override
    public void setOwner(SceneItem parent) {
	    super.setOwner(parent);
	    // The parent must be a TileLayer or null. With a null parent the listener is set to null,
	    // and zoom keeps its own value.
	    cache.setListener((TileLayer)parent);
	    if (parent != null) {
	        zoom = ((TileLayer)parent).zoom;
	    }
    }

	@Override
    public void setPosition(int x, int y) {
	    dirty = true;
	}

	@Override
    public void dispose() {
	}

    public void resume() {
        dirty = true;
    }

    public void pauseTiles() {
        for (int ty = 0; ty < rowCount; ty++) {
            for (int tx = 0; tx < colCount; tx++) {
                MapTile tile = tiles[ty][tx];
                if (tile != null) {
                	tile.releaseImage();
                }
            }
        }
        Iterator<java.util.Map.Entry<Long, MapTile>> it = tileByKey.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Long, MapTile> entry = it.next();
            MapTile item = entry.getValue();
            item.releaseImage();
        }
    }

    /**
     * Packs the column into bits 0 to 19, the row into bits 20 to 39 and the level into bits 40 to
     * 47. Higher bits are masked off, so the sum equals an OR. For example, column 3, row 5 and
     * level 2 give 3 + 5242880 + 2199023255552 = 2199028498435.
     */
    public long tileKey(int tx, int ty, int lev) {
        return (tx & 1048575L) +
               ((((long)ty) & 1048575L) << 20) +
               ((((long)lev) & 0xff) << 40);
   }

   public byte getZoom() {
       return zoom;
   }

   @Override
    public boolean isOver(int x, int y) {
        return false;
    }

   public String getName4() {
       return name;
   }

   public int getMaxZoom() {
       return maxZoom;
   }

   @Override
    public boolean containsPoint(int x, int y) {
        return false;
    }

   @Override
    public boolean isVisibleAt(int zoom) {
        return false;
    }

   public int getMinZoom() {
       return minZoom;
   }
   
   /**
    * The callback returns the column in the low 32 bits and the row in the high 32 bits; the
    * result is packed back the same way.
    */
   public long computeKey(GeoPoint geo, int lev) {
       long retVal = callback.geoToTile(geo, lev);
       
       // match source data to display zoom
       long tx = (int)(retVal & 0xffffffff);
       long ty = (int)((retVal >> 32) & 0xffffffff);
       byte tileZoom = callback.getDataType();

       // Above level 9, when the layer's zoom differs from the callback's data type, the point is
       // converted and the shift is divided by the resolution. For example, a shift of 300 at
       // resolution 100 adds 3, since int casts truncate toward zero.
       if ((lev > 9) && (this.zoom != tileZoom)) { // data is at another zoom
           GeoPoint convertedGeo = geo.clone();
           convertedGeo.convertTo(this.zoom);
           double mpp = callback.getResolution(lev);
           tx += (int)((convertedGeo.x - geo.x) / mpp);
           ty += (int)((convertedGeo.y - geo.y) / mpp);
       }

       retVal = (ty << 32) | tx;
       return retVal;
   }

    /**
     * Drops every hashed tile whose data is not ready, then creates and requests tiles for the
     * grid positions that pass the clip test. It fills the hash only and leaves the grid cells as
     * they are.
     */
    public void loadTiles(int lev, int xb, int yb, int curStep, int curSize) {
        try {
            if ((tiles == null) || (lev < minZoom) || (lev > maxZoom) || (lev > zoomCap)) {
	            return;
	        }
            cache.setTitle(name);
	        if (tileByKey != null) {
                // Keys are gathered first because removing from a Hashtable while iterating its
                // key set would make the fail-fast iterator throw.
                Vector<Long> delKeys = new Vector<>(); // keys to delete from the hash 
	            for (long key : tileByKey.keySet()) {
	                MapTile tile = tileByKey.get(key);
	                if (!tile.data.ready) {
	                    delKeys.add(key);
	                }
	            }
	            for (long key : delKeys) {
	                tileByKey.remove(key);
	            }
	        }
	        int tileSize = callback.getTileSize();
	        int tileDrawSize = callback.getTileDrawSize();
	        Vector batch = new Vector();
	        
            // Level 3, for example, gives 8 tiles per side, indexed 0 to 7.
            int maxPos = 1 << lev; // number of floor tiles
            for (int ty = 0; ty < rowCount; ty++) {
                for (int tx = 0; tx < colCount; tx++) {
                    // 1. skip off screen tiles
                    if (!callback.isClippingDisabled() &&
                        !(((ty + yb) <= (maxPos-1)) &&
                          ((tx + xb) <= (maxPos-1)) &&
                          (curStep + (tx * tileSize) < viewport.getCenterX() * 2 - 6) &&
                          ((curSize - (ty * tileSize) + tileSize > 6) && (curStep + ((tx + 1) * tileSize) > 6)) &&
                          (curSize - (ty * tileSize) < viewport.getCenterY() * 2 - 6))) {
                        continue;
                    }

                    // 2. create tiles that are missing or empty
                    long key = tileKey(xb + tx, yb + ty, lev);
                    MapTile item = tileByKey.get(key);
                    if ((item == null) || (item.isEmpty())) {
                        // An empty tile is also replaced; put then overwrites the old hash entry.
                        item = new MapTile(key, tileByKey, this, tileSize, tileDrawSize, viewport, alphaBlend);
                        // Stamped so that the trim in isEnabled treats the tile as fresh.
                        item.lastUsed = GameEngine.startTime;
                        tileByKey.put(key, item);
                        batch.addElement(new TileRequest(item.data, key, zoom));
                    }
                }
            }
            if (batch.size() > 0) {
                cache.setItems(batch);
            }
	    } catch (Exception e) {
	        GameEngine.logError(-1141, e);
	    }
    }

    /**
     * Sends a new request for every hashed tile whose data is not ready, whether or not it is
     * still on screen.
     */
    public void flushTiles() {
        Vector batch = new Vector();
        for (long key : tileByKey.keySet()) {
            MapTile tile = tileByKey.get(key);
            if (!tile.data.ready) {
                batch.addElement(new TileRequest(tile.data, key, zoom));
            }
        }
        if (batch.size() > 0) {
            cache.setItems(batch);
        }
    }

    @Override
    public boolean isEnabled() {
        // When the refresh interval has expired, all tiles are dropped and the cache is closed.
        // clearTiles marks the layer dirty, so the reload below runs in the same call unless the
        // engine is inactive.
        if ((timer != null) && timer.isExpired()) {
            clearTiles();
            cache.close();
        }
        boolean retVal = false;
        if (dirty && !GameEngine.inactive) {
            dirty = false;
            reloadTiles();
            // True tells the caller that the grid was rebuilt.
            retVal = true;
        }
        if ((GameEngine.startTime - lastCleanup > 5000) && (cache != null)) {
            // Trimming starts above three grids' worth of tiles and brings the hash back to two.
            // For example, a 5 by 4 grid with 75 hashed tiles removes 75 - 40 = 35 of the least
            // recently used.
            if (tileByKey.size() > rowCount * colCount * 3) {
                lastCleanup = GameEngine.startTime;
                Collection<MapTile> tiles = tileByKey.values();
                ArrayList list = new ArrayList(tiles); // sort tiles by last used time
                Comparator<MapTile> comparator = new Comparator<MapTile>() {
                    @Override
                    public int compare(MapTile f1, MapTile f2) { 
                        // Sorts in ascending lastUsed order, so the tiles removed first are the
                        // oldest.
                        return (int)(f1.lastUsed - f2.lastUsed); 
                    } 
                };
                list.sort(comparator);
                int delCount = tileByKey.size() - rowCount * colCount * 2; // back to normal
                for (int i = delCount; i > 0; i--) {
                    MapTile one = (MapTile)list.remove(0);
                    if (!one.data.ready) {
                        cache.seek(one.data.tileKey);
                    }
                    tileByKey.remove(one.data.tileKey);
                    one.dispose();
                }
            }
        }
        return retVal;
    }

    /** The tiles of the visible grid still waiting for their data. */
    public int countLoading() {
        int n = 0;
        for (int ty = 0; tiles != null && ty < rowCount; ty++) {
            for (int tx = 0; tx < colCount; tx++) {
                MapTile tile = tiles[ty][tx];
                // Null cells and tiles without data are not counted.
                if (tile != null && tile.data != null && !tile.data.ready) {
                    n++;
                }
            }
        }
        return n;
    }

    public void clearTiles() {
        // The grid is walked with rowCount and colCount, so setCellSize must already have
        // allocated it. The layer is marked dirty so the next isEnabled rebuilds everything.
        for (int ty = 0; ty < rowCount; ty++) {
            for (int tx = 0; tx < colCount; tx++) {
                tiles[ty][tx] = null;
            }
        }
        for (long key : tileByKey.keySet()) {
            MapTile tile = tileByKey.get(key);
            if (!tile.data.ready) {
                cache.seek(tile.data.tileKey);
            }
            tile.dispose();
        }
        tileByKey.clear();
        dirty = true;
    }

    public void setOpacity(final int opacity) {
        cache.setMode(opacity);
    }

    public void setRefreshInterval(final int secs) {
        // Zero or a negative value turns periodic refresh off; 30, for example, makes a 30000 ms
        // RetryTimeout.
        if (secs > 0) {
            int millis = secs * 1000;
            timer = new RetryTimeout(millis, millis);
        }
        else {
            timer = null;
        }
    }

    public void setBounds(final int bounds, final int padding, final int scaleSlider, final int cx) {
        // The first two arguments become the viewport's x and y offset, and the last two its width
        // and height.
        setPadding(bounds, padding);
        setCellSize(scaleSlider, cx);
        dirty = true;
        GameEngine.requestRepaint();
    }

    public void setIndexes(int[] bounds) {
        cache.writeInts(bounds);
    }

    @Override
    public void setEnabled(final boolean keepCache) {
        // Only decides whether markFinished flushes or destroys the cache.
        this.keepCache = keepCache; // keep cache?
    }

    public void setWindow(final int[] content) {
        cache.fillInts(content);
    }

    public void setLevels(int[] points) {
        cache.readInts(points);
    }

    @Override
    public void setState(int level) {
        // Grid tiles get the level; hashed tiles outside the grid keep their old one.
        if (tiles != null) {
            for (int ty = 0; ty < rowCount; ty++) {
                for (int tx = 0; tx < colCount; tx++) {
                    MapTile tile = tiles[ty][tx];
                    if (tile != null) {
                        tile.setLevel(level);
                    }
                }
            }
        }
        dirty = true;
    }

    /**
     * Finds the grid cell whose screen rectangle holds the viewport centre, removes its key from
     * the cache and requests it again. The break leaves only the inner loop, so each row can add
     * at most one request.
     */
    public void loadVisible() {
        try {
            if (loading) {
                return;
            }
            // Set before the null check; the finally block still clears it on that early return.
            loading = true;
            if (tiles == null) {
                return;
            }
            IntPoint top = new IntPoint(0, 0);
            IntPoint bot = new IntPoint(0, 0);
            // From how they are used below, top receives the screen position of the first tile and
            // bot its column and row index.
            callback.computeTileOrigin(zoom, viewport, top, bot);
            int yb = bot.y;
            int xb = bot.x;
            int curStep = top.x;
            int curSize = top.y;
            
            int tileSize = callback.getTileSize();
            Vector batch = new Vector();
            IntRect rect = new IntRect(0, 0, tileSize, tileSize);
            for (int ty = 0; ty < rowCount; ty++) {
                for (int tx = 0; tx < colCount; tx++) {
                    MapTile item = tiles[ty][tx];
                    rect.x = curStep + tx * tileSize; // set screen position
                    rect.y = curSize - ty * tileSize;
                    if (!rect.containsPoint(viewport.getCenterX(), viewport.getCenterY())) {
                        continue;
                    }
                    // The key uses the callback's current zoom level, not the zoom field sent in
                    // the request.
                    long key = tileKey(tx + xb, yb + ty, callback.getZoomLevel());
                    if (cache != null) {
                        cache.remove(key);
                    }
                    batch.addElement(new TileRequest(item.data, key, zoom));
                    break; // got it
                }
            }
            if (cache != null) {
                cache.setItems(batch);
            }
        } catch (Exception e) {
            GameEngine.logError(-1140, e);
        } finally {
            loading = false;
        }
    }

    void reloadTiles() {
        try {
            if (loading) {
                return;
            }
            loading = true;
            if (tiles == null) { // tile grid is not ready
                return;
            }
            int lev = callback.getZoomLevel();
            // Outside the zoom range the grid is emptied, but the hash keeps its tiles for when
            // the range is entered again.
            if ((lev < minZoom) || (lev > maxZoom)) {
                for (int ty = 0; ty < rowCount; ty++) {
                    for (int tx = 0; tx < colCount; tx++) {
                        tiles[ty][tx] = null;
                    }
                }
                return;
            }

            IntPoint top = new IntPoint(0, 0);
            IntPoint bot = new IntPoint(0, 0);
            callback.computeTileOrigin(zoom, viewport, top, bot);
            int yb = bot.y;
            int xb = bot.x;
            int curStep = top.x;
            int curSize = top.y;
            
            int tileSize = callback.getTileSize();
            int tileDrawSize = callback.getTileDrawSize();
            Vector batch = new Vector();
            // This bound comes from the callback, while loadTiles uses 1 << lev.
            int maxPos = callback.getTileCount(); // number of floor tiles
            for (int ty = 0; ty < rowCount; ty++) {
                for (int tx = 0; tx < colCount; tx++) {
                    if (!callback.isClippingDisabled() &&
                            !(((ty + yb) <= (maxPos-1)) &&
                              ((tx + xb) <= (maxPos-1)) &&
                              (curStep + (tx * tileSize) < viewport.getCenterX() * 2 - 6) &&
                              ((curSize - (ty * tileSize) + tileSize > 6) && (curStep + ((tx + 1) * tileSize) > 6)) &&
                              (curSize - (ty * tileSize) < viewport.getCenterY() * 2 - 6))) {
                        // Only the grid cell is cleared; the tile stays in the hash for reuse.
                        tiles[ty][tx] = null; // drop
                        continue;
                    }
                    long key = tileKey(xb + tx, yb + ty, callback.getZoomLevel());
                    MapTile item = tiles[ty][tx];
                    // A cell that already holds the tile for this key is kept as it is; otherwise
                    // the hash is asked first.
                    if ((item == null) || (key != item.getKey())) { // not in grid, get or create
                        item = tileByKey.get(key);
                        if ((item == null) || item.isEmpty()) { // missing or was deleted
                            // When tile creation is disabled, the cell stays empty.
                            if (!callback.isTileCreationDisabled()) {
                                item = new MapTile(key, tileByKey, TileLayer.this, tileSize, tileDrawSize, viewport, alphaBlend);
                                // Above zoomCap the new tile goes into the grid only: it is
                                // neither hashed nor requested by this method.
                                if (lev <= zoomCap) {
                                    tileByKey.put(key, item);
                                    batch.addElement(new TileRequest(item.data, key, zoom));
                                }
                            } else {
                                item = null;
                            }
                        } else {
                            // A hashed tile whose data is still not ready is requested again on
                            // every reload within the cap.
                            if (!item.data.ready && (lev <= zoomCap)) {
                                batch.addElement(new TileRequest(item.data, key, zoom)); // request again
                            }
                        }
                        tiles[ty][tx] = item;
                    }
                    if (item != null) {
                        // Every tile that stays visible is stamped, which keeps it out of the trim
                        // in isEnabled.
                        item.lastUsed = GameEngine.startTime;
                    }
                    if (item != null) {
                        item.setVisible(true);
                        // Uses the same screen position as the clip test above.
                        item.setPosition(curStep + tx * tileSize, curSize - ty * tileSize); // set screen position
                    }
                }
            }
            // Nothing is sent above zoomCap or when the batch is empty.
            if ((lev <= zoomCap) && (batch.size() > 0)) {
                cache.setItems(batch);
            }
        } catch (Exception error) {
            GameEngine.logError(-1141, error);
        } finally {
            loading = false;
        }
    }
}
