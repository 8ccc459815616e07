/*
 * Renders map tiles by drawing each LayerCache source that covers the tile's zoom onto a reused
 * off-screen canvas and returning a new bitmap built from it. It also starts downloads of missing
 * source files when the map centre moves. The constructor drops the first seven characters of the
 * spec and parses the rest into sources. getEntry turns the key into bounds with tileBounds,
 * resizes the canvas, overlay and pixel buffers to the current tile size, and posts
 * requestMissingTiles to the event queue. commit frees buffers, sources and the downloader before
 * the superclass commit.
 */
package map.tiles2;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.map4.AbstractLoader;
import app.render.TextBatch;
import app.util.FileUtil;
import app.util.IntPoint;
import geometry.Rect2;
import map.layers.LayerCache;

public class TileLayer extends AbstractLoader {
   /**
    * Read once at construction; tileBounds handles only types 2 and 3 and returns null for any
    * other.
    */
   byte tileType;
   LayerCache[] sources;
   /**
    * Sized for a 256x256 tile up front and reallocated in getEntry when the tile size differs.
    */
   int[] pixels;
   BitmapHolder canvas;
   BitmapHolder overlayCanvas;
   CanvasPainter canvasTexture;
   CanvasPainter overlayTexture;
   /**
    * Index 0 is the main canvas painter and index 1 the overlay painter; the array is passed to
    * every source's draw call.
    */
   CanvasPainter[] textures;
   /**
    * Hold the map centre x and y from the last getEntry that posted a download pass; MAX_VALUE
    * makes the first call post one.
    */
   int lastWidth;
   int lastHeight;
   String host;
   TileDownloader downloader;
   String cachedKey;

   public TileLayer(String spec) {
      super(spec);
      this.tileType = GameEngine.getNetworkManager().getTileType();
      this.sources = null;
      this.pixels = new int[65536];
      this.canvas = null;
      this.overlayCanvas = null;
      this.canvasTexture = null;
      this.overlayTexture = null;
      this.textures = new CanvasPainter[2];
      this.lastWidth = Integer.MAX_VALUE;
      this.lastHeight = Integer.MAX_VALUE;
      this.host = "";
      this.downloader = null;
      this.cachedKey = null;
      // The remainder after seven characters is kept in host and parsed as the source list; a spec
      // shorter than seven characters throws.
      this.host = spec.substring(7);
      spec = this.host;
      System.currentTimeMillis();
      this.loadSources(spec);
   }

   @Override
   public void open() {
      LayerCache[] sources = this.sources;
      if (sources != null) {
         for(int i = 0; i < sources.length; ++i) {
            sources[i].disposeRenderers();
         }
      }

   }

   @Override
   public void close() {
   }

   @Override
   public Object getEntry(long key, byte type) {
      try {
         if (this.closed) {
            return null;
         }

         int size = GameEngine.getNetworkManager().getTileSize();
         if (this.pixels == null) {
            this.pixels = new int[size * size];
         } else if (this.pixels.length != size * size) {
            this.pixels = null;
            this.pixels = new int[size * size];
         }

         // The canvas is recreated when the tile size changes, and its painter is taken from the
         // new bitmap.
         if (this.canvas == null || this.canvas.getWidth() != size) {
            if (this.canvas != null) {
               this.canvas.recycle();
               this.canvas = null;
            }

            this.canvasTexture = (this.canvas = BitmapHolder.create(size, size)).getPainter();
         }

         if (this.canvasTexture == null) {
            this.canvasTexture = this.canvas.getPainter();
         }

         this.textures[0] = this.canvasTexture;
         int zoom = (int)(key >> 40);
         System.currentTimeMillis();
         Rect2 bounds = this.tileBounds(key, this.tileType);
         // The canvas is reused for every tile, so it is cleared before drawing.
         this.canvasTexture.clearRect(0, 0, size, size);
         TextBatch labels = new TextBatch();

         for(int i = 0; i < this.sources.length; ++i) {
            if (this.sources[i].isInScale(zoom)) {
               int canvasCount = this.sources[i].rendererCount();
               // The overlay canvas is created only when a source uses two renderers, recreated on
               // a size change, and cleared before each such source draws.
               if (canvasCount == 2) {
                  if (this.overlayCanvas == null) {
                     this.textures[1] = this.overlayTexture = (this.overlayCanvas = BitmapHolder.create(size, size)).getPainter();
                  } else if (this.overlayCanvas.getWidth() != size) {
                     this.overlayCanvas.recycle();
                     this.textures[1] = this.overlayTexture = (this.overlayCanvas = BitmapHolder.create(size, size)).getPainter();
                  }

                  this.overlayTexture.clearRect(0, 0, size, size);
               }

               // sources drawing on two canvases get the overlay merged onto the main canvas
               if (this.sources[i].draw(bounds, zoom, bounds, this.textures, size, size, labels) && canvasCount > 1) {
                  this.canvasTexture.save();
                  this.canvasTexture.drawBitmap(this.overlayCanvas, 0, 0, 20);
                  this.canvasTexture.restore();
               }
            }
         }

         // The canvas is read into pixels and a new BitmapHolder is built from them, so the
         // returned tile is a different object from the canvas the next call draws on.
         this.canvas.getPixels(this.pixels, 0, size, 0, 0, size, size);
         BitmapHolder tile = BitmapHolder.createFromPixels(this.pixels, size, size, true);
         // Labels are attached to the tile only when the batch has any.
         if (labels.itemCount() > 0) {
            tile.addDisposable(labels);
         }

         IntPoint center = GameEngine.getNetworkManager().getCenter();
         // An unchanged centre returns the tile without scheduling another download pass.
         if (center.x == this.lastWidth && center.y == this.lastHeight) {
            return tile;
         }

         this.lastWidth = center.x;
         this.lastHeight = center.y;
         if (this.downloader == null) {
            this.downloader = new TileDownloader(this);
         }

         // requestMissingTiles runs on the main loop, not on the caller's thread.
         GameEngine.eventQueue.post(new Runnable() {
            @Override
            public void run() {
               // The downloader is read when the task runs, so the pass is skipped if commit has
               // already dropped it.
               TileDownloader current = TileLayer.this.downloader;
               if (current != null)
                  current.requestMissingTiles();
            }
         });
         return tile;
      } catch (Exception e) {
         // Any failure while rendering is logged and the tile comes back as null.
         GameEngine.logException(e);
         return null;
      }
   }

   @Override
   public void writeEntry(long key, byte[] data, byte type) {
   }

   @Override
   public void remove(long key) {
   }

   @Override
   public void commit() {
      try {
         this.textures = null;
         this.canvasTexture = null;
         this.overlayTexture = null;
         if (this.canvas != null) {
            this.canvas.recycle();
            this.canvas = null;
         }

         if (this.overlayCanvas != null) {
            this.overlayCanvas.recycle();
            this.overlayCanvas = null;
         }

         this.pixels = null;
         if (this.sources != null) {
            for(int i = 0; i < this.sources.length; ++i) {
               this.sources[i].release();
               this.sources[i] = null;
            }

            this.sources = null;
         }

         if (this.downloader != null) {
            // Releasing the downloader nulls its pending tables and layer, so downloads completing
            // after commit store nothing.
            this.downloader.release();
            this.downloader = null;
         }
      } catch (Exception e) {
         GameEngine.logException(e);
         e.printStackTrace();
      }

      super.commit();
   }

   @Override
   protected long packedState(long key) {
      // The same value is returned for every key.
      return 255L;
   }

   // key layout: zoom in bits 40 and up, tile row in bits 20-39, tile column in bits 0-19
   Rect2 tileBounds(long key, byte type) {
      int zoom = (int)(key >> 40);
      int tileY = (int)(key >> 20) & 1048575;
      int tileX = (int)key & 1048575;
      if (type == 2) {
         // Type 2 splits a 36,000,000-unit span into 2^zoom tiles shifted by -18,000,000; e.g. at
         // zoom 1 the tile size is 18,000,000, so tile (1, 0) starts at x 0, y -18,000,000.
         double tileSize = 3.6E7D / (double)(1 << zoom);
         return new Rect2((int)(tileX * tileSize) - 18000000, (int)(tileY * tileSize) - 18000000, (int) tileSize, (int) tileSize);
      } else if (type == 3) {
         // Type 3 splits a 32,768,000-unit span shifted by -16,384,000. Both corners are converted
         // to type 2, and width and height become the differences of the converted corners.
         double tileSize = 3.2768E7D / (double)(1 << zoom);
         int top = (int)(tileY * tileSize - 1.6384E7D);
         int left = (int)(tileX * tileSize - 1.6384E7D);
         GeoPoint topLeft = new GeoPoint(left, top, (byte)3);
         topLeft.convertTo((byte)2);
         GeoPoint bottomRight = new GeoPoint((int)((double)left + tileSize), (int)((double)top + tileSize), (byte)3);
         bottomRight.convertTo((byte)2);
         return new Rect2(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
      } else {
         return null;
      }
   }

   // spec: entries separated by '|', each "name,int,int"
   public boolean loadSources(String spec) {
      if (spec != null) {
         // E.g. "roads,3,12|labels,5,18" gives two sources; an entry without two integer fields
         // throws. Any non-null spec returns true.
         String[] entries = FileUtil.split(spec, '|');
         if (entries.length > 0) {
            this.sources = new LayerCache[entries.length];

            for(int i = 0; i < this.sources.length; ++i) {
               String[] parts = FileUtil.split(entries[i], ',');
               this.sources[i] = new LayerCache(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
