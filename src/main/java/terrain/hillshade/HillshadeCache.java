/*
 * Keeps a local store of ".lht" value-grid block files under one storage path and reads values
 * from them, either a grid at a time for rendering or a single point at a time. The constructor
 * loads the local list files and index, then asks the API for fresh main and daily file lists;
 * each reply rewrites or deletes its list file and re-reads it. load builds the shared collections
 * and registers the instance in the static instances vector, and release undoes both. Blocks are
 * split into high-detail ones (entry minZoom of 8 or more) and low-detail ones. Their files are
 * opened lazily as TileGrid objects and tracked in loadedBlocks, and trimBlocks closes those
 * outside the visible area after each render.
 */
package terrain.hillshade;

import app.GameEngine;
import app.GeoPoint;
import app.grid.TileGrid;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.catalog.MercatorProjection;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.RecordStore;
import geometry.Rect2;
import map.layers.LayerCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HillshadeCache {
   /**
    * Taken from the first line of the "list" file and sent with the main list request;
    * cleanExpired does nothing while it is 0.
    */
   int listCount = 0;
   /**
    * Taken from the first line of the "list_daily" file and sent with the daily list request.
    */
   int dailyCount = 0;
   /**
    * Set by load and cleared by close and release; findEntries, cleanExpired and reloadList act
    * only while it is true.
    */
   private boolean loaded = false;
   /**
    * Blocks whose tiff grid is currently open, so release and trimBlocks can close them; null
    * after release.
    */
   Vector<HillshadeCache.Block> loadedBlocks = null;
   /**
    * Blocks from entries with minZoom of 8 or more, sampled at level zoom - 8.
    */
   Vector<HillshadeCache.Block> highBlocks = null;
   /**
    * Blocks from entries with minZoom below 8, sampled at level zoom - 3.
    */
   Vector<HillshadeCache.Block> lowBlocks = null;
   /**
    * List entries keyed by file name; a later daily entry with the same name replaces the earlier
    * one.
    */
   Hashtable<String, LayerCache.FileEntry> entriesByName = null;
   Vector<LayerCache.FileEntry> entries = null;
   public int minZoom;
   public int maxZoom;
   public String path;
   /**
    * Every loaded cache; load adds to it and release removes from it, so findByPath and sample
    * only see loaded caches.
    */
   static Vector<HillshadeCache> instances = new Vector();
   /**
    * Result of the last sample query, null when no block covered it; returned unchanged while the
    * next four fields match the new query.
    */
   static Integer lastValue = null;
   static int lastX = 0;
   static int lastY = 0;
   static int lastZoom = 0;
   static byte lastType = 0;

   public HillshadeCache(String path, int minZoom, int maxZoom) {
      this.minZoom = minZoom;
      this.maxZoom = maxZoom;
      this.path = path;
      System.currentTimeMillis();
      this.load();
      // The path passed to the API drops its final character, so "HILLSHADE/" is sent as
      // "HILLSHADE". With no error the data is stored as the list file; error -1 deletes it; any
      // other error keeps the old file and skips the reload.
      ApiService.getVectorMapFileList(0L, this.path.substring(0, this.path.length() - 1), this.listCount, new ResponseListener() {
         @Override
         public void onComplete(Request request) {
            if (request.sent) {
               JsonItem response = request.parseResponse();
               if (response.findItem("error") == null) {
                  String data = response.getStringByKey("data");
                  FileUtil.writeString(HillshadeCache.this.path + "list", data, true);
               } else if (response.getIntByKey("error") == -1) {
                  GameEngine.getLocalStorage().removeFile(HillshadeCache.this.path + "list");
               } else {
                  return;
               }

               HillshadeCache.this.reloadList();
            }

         }
      });
      // Same exchange as above for the daily list, stored under "list_daily".
      ApiService.getVectorMapFileListDaily(0L, this.path.substring(0, this.path.length() - 1), this.dailyCount, new ResponseListener() {
         @Override
         public void onComplete(Request request) {
            if (request.sent) {
               JsonItem response = request.parseResponse();
               if (response.findItem("error") == null) {
                  String data = response.getStringByKey("data");
                  FileUtil.writeString(HillshadeCache.this.path + "list_daily", data, true);
               } else if (response.getIntByKey("error") == -1) {
                  GameEngine.getLocalStorage().removeFile(HillshadeCache.this.path + "list_daily");
               } else {
                  return;
               }

               HillshadeCache.this.reloadList();
            }

         }
      });
   }

   /**
    * Linear search by exact path match over the registered caches; null when none matches or the
    * cache has been released.
    */
   public static HillshadeCache findByPath(String path) {
      for(int index = 0; index < instances.size(); ++index) {
         HillshadeCache cache = (HillshadeCache)instances.get(index);
         if (cache.path.equals(path)) {
            return cache;
         }
      }

      return null;
   }

   /**
    * Samples at fixed zoom 15; a point with no covering block gives 0, the same as a stored value
    * of 0.
    */
   public static int sampleAt(GeoPoint point) {
      Integer value = sample(15, point.x, point.y, point.coordState);
      return value != null?value.intValue():0;
   }

   public static Integer sample(int zoom, int x, int y, byte type) {
      // the last query and its result are cached so repeated lookups are cheap
      if (zoom != lastZoom || x != lastX || y != lastY || lastType != type) {
         lastZoom = zoom;
         lastX = x;
         lastY = y;
         lastType = type;
         // Only the cache registered under "HILLSHADE/" is consulted, whatever path other
         // instances use.
         HillshadeCache cache = findByPath("HILLSHADE/");
         if (cache != null) {
            // Point coordinates are converted to coordinate type 2 before they are compared with
            // block bounds.
            if (type != 2) {
               GeoPoint point = new GeoPoint(x, y, type);
               point.convertTo((byte)2);
               x = point.x;
               y = point.y;
            }

            int index;
            // At zoom 8 and above the high blocks are searched first, and the first block
            // containing the point wins. When none does, the search falls through to the low
            // blocks; at zoom 15 that means level 7 for a high block or 12 for a low block.
            if (zoom >= 8) {
               for(index = 0; index < cache.highBlocks.size(); ++index) {
                  Block block = (Block)cache.highBlocks.get(index);
                  if (block.bounds.contains(x, y)) {
                     if (block.tiff == null) {
                        // The grid is opened with the block origin in units of 100000 (bounds.x
                        // 3500000 gives 35) and with the last argument set to 1 when the block is
                        // wider than 2000000.
                        TileGrid grid = new TileGrid(GameEngine.getImageCacheDir() + cache.path + block.fileName, false, block.bounds.x / 100000, block.bounds.y / 100000, block.bounds.width > 2000000 ? 1 : 0);
                        if (grid.isOpen()) {
                           block.tiff = grid;
                           if (cache.loadedBlocks == null) {
                              return null;
                           }

                           cache.loadedBlocks.addElement(block);
                        } else {
                           GameEngine.logTrace("Open TiffBlock File " + cache.path + block.fileName + " failed!");
                           // A file that fails to open is skipped and the search moves on; tiff
                           // stays null, so the open is tried again on the next call.
                           continue;
                        }
                     }

                     int value = cache.sampleBlock(zoom - 8, block, x, y);
                     lastValue = Integer.valueOf(value);
                     return lastValue;
                  }
               }
            }

            for(index = 0; index < cache.lowBlocks.size(); ++index) {
               Block block = (Block)cache.lowBlocks.get(index);
               if (block.bounds.contains(x, y)) {
                  if (block.tiff == null) {
                     TileGrid grid = new TileGrid(GameEngine.getImageCacheDir() + cache.path + block.fileName, false, block.bounds.x / 100000, block.bounds.y / 100000, block.bounds.width > 2000000 ? 1 : 0);
                     if (grid.isOpen()) {
                        block.tiff = grid;
                        if (cache.loadedBlocks == null) {
                           return null;
                        }

                        cache.loadedBlocks.addElement(block);
                     } else {
                        GameEngine.logTrace("Open TiffBlock File " + cache.path + block.fileName + " failed!");
                        continue;
                     }
                  }

                  int value = cache.sampleBlock(zoom - 3, block, x, y);
                  lastValue = Integer.valueOf(value);
                  return lastValue;
               }
            }
         }

         // Reached when there is no cache or no block contains the point; caching null makes
         // repeats of the same query return null at once.
         lastValue = null;
      }

      return lastValue;
   }

   public static boolean hasInstances() {
      return instances.size() > 0;
   }

   /** The elevation at a point as sample gives it; the map view and info overlay call it so. */
   public static Integer getElevation(int zoom, int x, int y, byte type) {
      return sample(zoom, x, y, type);
   }

   public static boolean isAvailable() {
      return hasInstances();
   }

   /**
    * Rebuilds both block lists from the ".lht" names (any case) found in the storage directory.
    * Each file's length is copied into its list entry, and a block is kept only when an entry
    * exists and its local size equals the listed size. Files with no entry or partly downloaded
    * files are left out. Returns false if an exception stops the scan partway.
    */
   private boolean loadIndex() {
      this.highBlocks.clear();
      this.lowBlocks.clear();
      RecordStore storage = GameEngine.getLocalStorage();
      storage.openWritable(this.path);
      String[] names = storage.listDirectories();
      storage.close();

      try {
         for(int index = 0; index < names.length; ++index) {
            if (names[index].toLowerCase().endsWith(".lht")) {
               Block block = new Block();
               block.fileName = names[index];
               block.fileSize = (int)GameEngine.getLocalStorage().getFileLength(this.path + names[index]);
               LayerCache.FileEntry entry = (LayerCache.FileEntry)this.entriesByName.get(names[index]);
               if (entry != null) {
                  entry.localSize = block.fileSize;
                  block.minLevel = entry.minZoom;
                  block.maxLevel = entry.maxZoom;
               }

               // only completely downloaded files are used
               if (entry != null && entry.localSize == entry.size) {
                  // Bounds come from the list entry, not from the file, which is why files without
                  // an entry are never added.
                  block.bounds = entry.bounds;
                  (entry.minZoom < 8?this.lowBlocks:this.highBlocks).addElement(block);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      return true;
   }

   /**
    * Copies each indexed block's file size into the matching entry, so entries rebuilt by readList
    * carry the local size of files already on disk.
    */
   void syncEntrySizes() {
      int start = 0;

      int index;
      Block block;
      LayerCache.FileEntry entry;
      for(index = 0; index < this.highBlocks.size(); ++index) {
         block = (Block)this.highBlocks.get(index);
         entry = (LayerCache.FileEntry)this.entriesByName.get(block.fileName);
         if (entry != null) {
            entry.localSize = block.fileSize;
         }
      }

      for(index = start; index < this.lowBlocks.size(); ++index) {
         block = (Block)this.lowBlocks.get(index);
         entry = (LayerCache.FileEntry)this.entriesByName.get(block.fileName);
         if (entry != null) {
            entry.localSize = block.fileSize;
         }
      }

   }

   /**
    * Deletes block files that cover (x, y) but whose list entry is missing or records a local size
    * different from the listed size. It works only while loaded and after a main list has given a
    * nonzero listCount.
    */
   public void cleanExpired(int x, int y) {
      if (this.loaded) {
         if (this.listCount != 0) {
            Vector expired = new Vector();
            new Vector();

            int index;
            for(index = 0; index < this.highBlocks.size(); ++index) {
               HillshadeCache.Block block = (HillshadeCache.Block)this.highBlocks.get(index);
               LayerCache.FileEntry entry = (LayerCache.FileEntry)this.entriesByName.get(block.fileName);
               if (block.bounds.contains(x, y) && (entry == null || entry.localSize != entry.size)) {
                  GameEngine.logWarning("cleanExpireedCache " + block.fileName + " for ,Sif is Null:" + (entry == null) + (entry != null?" lsize=" + entry.localSize + " sSize=" + entry.size:""));
                  expired.add(block);
               }
            }

            for(index = 0; index < this.lowBlocks.size(); ++index) {
               HillshadeCache.Block block = (HillshadeCache.Block)this.lowBlocks.get(index);
               LayerCache.FileEntry entry = (LayerCache.FileEntry)this.entriesByName.get(block.fileName);
               if (block.bounds.contains(x, y) && (entry == null || entry.localSize != entry.size)) {
                  GameEngine.logWarning("cleanExpireedCache " + block.fileName + " for ,Sif is Null:" + (entry == null) + (entry != null?" lsize=" + entry.localSize + " sSize=" + entry.size:""));
                  expired.add(block);
               }
            }

            if (expired.size() > 0) {
               // Closing first shuts every open grid and unregisters the cache before its files
               // are removed; the next render call reloads it through load.
               this.close();

               for(index = 0; index < expired.size(); ++index) {
                  RecordStore storage = GameEngine.getLocalStorage();
                  Enumeration blocks = expired.elements();

                  while(blocks.hasMoreElements()) {
                     HillshadeCache.Block block = (HillshadeCache.Block)blocks.nextElement();
                     storage.removeFile(this.path + block.fileName);
                  }
               }
            }
         }

      }
   }

   /**
    * Synchronized like load, so a release cannot interleave with building the collections.
    */
   public synchronized void close() {
      if (this.loaded) {
         this.release();
         this.loaded = false;
      }

   }

   /**
    * Closes every open grid, unregisters the instance and drops all collections; after this the
    * block lists are null until load runs again.
    */
   public void release() {
      if (this.loadedBlocks != null && this.loadedBlocks.size() > 0) {
         Enumeration blocks = this.loadedBlocks.elements();

         while(blocks.hasMoreElements()) {
            HillshadeCache.Block block = (HillshadeCache.Block)blocks.nextElement();
            if (block.tiff != null) {
               block.tiff.close();
            }

            block.tiff = null;
         }

         this.loadedBlocks.removeAllElements();
      }

      instances.remove(this);
      if (this.loadedBlocks != null) {
         this.loadedBlocks.clear();
      }

      if (this.highBlocks != null) {
         this.highBlocks.clear();
      }

      if (this.lowBlocks != null) {
         this.lowBlocks.clear();
      }

      if (this.entriesByName != null) {
         this.entriesByName.clear();
      }

      if (this.entries != null) {
         this.entries.clear();
      }

      this.entries = null;
      this.entriesByName = null;
      this.loadedBlocks = null;
      this.highBlocks = null;
      this.lowBlocks = null;
      this.loaded = false;
   }

   /**
    * Fills one block's share of a columns x rows output grid covering area. Columns are mapped
    * linearly across the block width; rows are mapped by latitude and counted down from the top of
    * the area.
    */
   void renderBlock(HillshadeCache.Block block, int level, Rect2 area, double[][] values, int columns, int rows) {
      block.lastUsed = GameEngine.startTime;
      TileGrid grid = block.tiff;
      double columnCount = columns;
      int areaWidth = area.width;
      Rect2 blockBounds = block.bounds;
      int blockWidth = blockBounds.width;
      // share of the block width covered by one output column
      double columnStep = areaWidth / columnCount / blockWidth;
      int areaX = area.x;
      int blockX = blockBounds.x;
      double startOffset;
      int startColumn;
      // When the area starts left of the block, output starts at the column where the block
      // begins: areaX 1500, blockX 2000, width 1000 and 100 columns give column 50. Otherwise
      // output starts at column 0 with a fractional offset into the block.
      if (areaX <= blockX) {
         startColumn = (int)((blockX - areaX) * columnCount / areaWidth);
         startOffset = 0.0D;
      } else {
         startOffset = (double)(areaX - blockX) / blockWidth;
         startColumn = 0;
      }

      // Number of columns from the start offset to the block's right edge, or to the area's right
      // edge when that comes first; it is then clamped so no column goes past the last one.
      int columnSpan = (int)Math.ceil((areaX + areaWidth >= blockX + blockWidth?1.0D:(double)(areaX + areaWidth - blockX) / blockWidth) / columnStep - Math.floor(startOffset / columnStep));
      int usedColumns = startColumn + columnSpan > columns?columns - startColumn:columnSpan;
      int areaHeight = area.height;
      double rowStep = (double)areaHeight / rows;
      int areaY = area.y;
      Rect2 bounds = block.bounds;
      int blockY = bounds.y;
      int blockHeight = bounds.height;
      double top;
      int startRow;
      // y grows upward, so the top edge is y + height. Example: area y 0, height 1000 and 10 rows
      // give rowStep 100. With a block at y 200 and height 500, top is 700, startRow is 3, bottom
      // is 200 and usedRows is ceil(7) - floor(2) = 5.
      if (areaY + areaHeight > blockY + blockHeight) {
         top = blockY + blockHeight;
         startRow = (int)Math.floor((areaY + areaHeight - top) / rowStep);
      } else {
         top = areaY + areaHeight;
         startRow = 0;
      }

      double bottom = Math.max(area.y, block.bounds.y);
      int usedRows = (int)(Math.ceil(top / rowStep) - Math.floor(bottom / rowStep));
      if (startRow + usedRows > rows) {
         usedRows = rows - startRow;
      }

      // rows are placed by latitude so the mercator distortion is respected
      double[] rowPositions = new double[usedRows];
      Rect2 latBounds = block.bounds;
      double topLat = MercatorProjection.yToLat(latBounds.y + latBounds.height);
      double latSpan = topLat - MercatorProjection.yToLat(block.bounds.y);

      for(int row = 0; row < usedRows; ++row) {
         // Fraction from the block's top latitude down to each row's latitude: 0 at the block top
         // and 1 at its bottom.
         rowPositions[row] = (topLat - MercatorProjection.yToLat(top - row * rowStep)) / latSpan;
      }

      // Passes the start column and row with the used counts, so this block writes only its own
      // cells of values.
      grid.sampleGrid(level, startOffset, columnStep, rowPositions, values, startColumn, startRow, usedColumns, usedRows);
   }

   /**
    * Returns whether any block was drawn into values. A zoom outside minZoom..maxZoom releases the
    * whole cache and returns false, and an unloaded cache is loaded first. Any exception also
    * gives false.
    */
   public boolean render(int zoom, Rect2 area, double[][] values, int columns, int rows) {
      if (zoom > this.maxZoom || zoom < this.minZoom) {
         this.close();
         return false;
      } else if (!this.loaded) {
         this.load();
      }

      boolean rendered = false;

      try {
         if (zoom >= 8) {
            for(int index = 0; index < this.highBlocks.size(); ++index) {
               HillshadeCache.Block block = (HillshadeCache.Block)this.highBlocks.get(index);
               if (block.bounds.intersects(area)) {
                  if (block.tiff == null) {
                     TileGrid grid = new TileGrid(GameEngine.getImageCacheDir() + this.path + block.fileName, false, block.bounds.x / 100000, block.bounds.y / 100000, block.bounds.width > 2000000 ? 1 : 0);
                     if (grid.isOpen()) {
                        block.tiff = grid;
                        if (this.loadedBlocks == null) {
                           return false;
                        }

                        this.loadedBlocks.addElement(block);
                     } else {
                        GameEngine.logTrace("Open TiffBlock File " + this.path + block.fileName + " failed!");
                        continue;
                     }
                  }

                  this.renderBlock(block, zoom - 8, area, values, columns, rows);
                  rendered = true;
               }
            }
         }

         // Low blocks cover zoom 10 and below. Under zoom 8 they are always drawn. From 8 to 10
         // they are drawn only if a cell is still exactly 0.0 after the high pass, so a true
         // stored zero also triggers them.
         if (zoom <= 10) {
            // low resolution blocks are only needed where the detailed ones left gaps
            boolean hasGaps = true;
            if (zoom >= 8) {
               hasGaps = false;

               for(int column = 0; column < columns; ++column) {
                  for(int row = 0; row < rows; ++row) {
                     // values is indexed [row][column].
                     if (values[row][column] == 0.0D) {
                        hasGaps = true;
                        break;
                     }
                  }

                  if (hasGaps) {
                     break;
                  }
               }
            }

            if (hasGaps) {
               for(int index = 0; index < this.lowBlocks.size(); ++index) {
                  HillshadeCache.Block block = (HillshadeCache.Block)this.lowBlocks.get(index);
                  if (block.bounds.intersects(area)) {
                     if (block.tiff == null) {
                        TileGrid grid = new TileGrid(GameEngine.getImageCacheDir() + this.path + block.fileName, false, block.bounds.x / 100000, block.bounds.y / 100000, block.bounds.width > 2000000 ? 1 : 0);
                        if (grid.isOpen()) {
                           block.tiff = grid;
                           if (this.loadedBlocks == null) {
                              return false;
                           }

                           this.loadedBlocks.addElement(block);
                        } else {
                           GameEngine.logTrace("Open TiffBlock File " + this.path + block.fileName + " failed!");
                           continue;
                        }
                     }

                     this.renderBlock(block, zoom - 3, area, values, columns, rows);
                     rendered = true;
                  }
               }
            }
         }

         // Runs after every drawing pass, so grids outside the current view are closed straight
         // away.
         this.trimBlocks();
         return rendered;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Lists entries whose zoom range includes zoom, whose bounds contain the point and whose local
    * size differs from the listed size. These are the files not yet fully on disk. Returns null
    * while not loaded.
    */
   public Vector<LayerCache.FileEntry> findEntries(int zoom, int x, int y) {
      if (!this.loaded) {
         return null;
      } else {
         Vector<LayerCache.FileEntry> result = new Vector<>();

         for(int index = 0; index < this.entries.size(); ++index) {
            LayerCache.FileEntry entry = (LayerCache.FileEntry)this.entries.get(index);
            if (zoom <= entry.maxZoom && zoom >= entry.minZoom && entry.bounds.contains(x, y) && entry.localSize != entry.size) {
               result.add(entry);
            }
         }

         return result;
      }
   }

   /**
    * Single-point form of renderBlock: the row is a latitude fraction from the block top and the
    * column a linear fraction of the width. A point a quarter of the way across gives column 0.25.
    * The one sampled cell is truncated to int.
    */
   int sampleBlock(int level, HillshadeCache.Block block, int x, int y) {
      block.lastUsed = GameEngine.startTime;
      TileGrid grid = block.tiff;
      double topLat = MercatorProjection.yToLat(block.bounds.y + block.bounds.height);
      double bottomLat = MercatorProjection.yToLat(block.bounds.y);
      double row = topLat - MercatorProjection.yToLat(y);
      double span = topLat - bottomLat;
      row /= span;
      span = (double)block.bounds.width;
      double column = ((double)x - block.bounds.x) / span;
      double[] rowPositions = new double[]{row};
      double[][] result = new double[1][1];
      grid.sampleGrid(level, column, 0.0D, rowPositions, result, 0, 0, 1, 1);
      return (int)result[0][0];
   }

   public boolean isLoaded() {
      return this.loaded;
   }

   /**
    * readList already ends with loadIndex; the second call clears both block lists first, so
    * blocks are not duplicated.
    */
   public synchronized void load() {
      if (!this.loaded) {
         this.loadedBlocks = new Vector();
         this.highBlocks = new Vector();
         this.lowBlocks = new Vector();
         this.entriesByName = new Hashtable();
         this.entries = new Vector();
         this.readList();
         this.loadIndex();
         this.loaded = true;
         instances.addElement(this);
      }

   }

   /**
    * Each list file has a count on its first line, then lines of name|size|x|y|width|height. Blank
    * lines and lines with fewer than six fields are skipped. A missing or empty file adds nothing.
    * A number that fails to parse ends the read at that point, leaving the entries read so far and
    * skipping the block rebuild.
    */
   void readList() {
      try {
         this.entriesByName.clear();
         this.entries.clear();
         String content = FileUtil.readString(this.path + "list");
         if (content != null && !content.equals("")) {
            String[] lines = content.split("\n");
            // An empty first line leaves listCount unchanged.
            if (lines[0] != null && !lines[0].equals("")) {
               this.listCount = Integer.parseInt(lines[0]);
            }

            for(int index = 1; index < lines.length; ++index) {
               String line = lines[index];
               if (!line.trim().equals("")) {
                  String[] fields = FileUtil.splitByChar(line, '|');
                  if (fields.length >= 6) {
                     LayerCache.FileEntry entry = new LayerCache.FileEntry();
                     entry.name = fields[0].trim();
                     entry.size = Integer.parseInt(fields[1].trim());
                     entry.bounds = new Rect2(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()));
                     this.entriesByName.put(entry.name, entry);
                     this.entries.add(entry);
                  }
               }
            }
         }

         String dailyContent = FileUtil.readString(this.path + "list_daily");
         if (dailyContent != null && !dailyContent.equals("")) {
            String[] lines = dailyContent.split("\n");
            if (lines[0] != null && !lines[0].equals("")) {
               this.dailyCount = Integer.parseInt(lines[0]);
            }

            for(int index = 1; index < lines.length; ++index) {
               String line = lines[index];
               if (!line.trim().equals("")) {
                  String[] fields = FileUtil.splitByChar(line, '|');
                  if (fields.length >= 6) {
                     LayerCache.FileEntry entry = new LayerCache.FileEntry();
                     // Daily entries are fixed to zoom 1..7, so their blocks always land in
                     // lowBlocks. A daily name equal to one in the main list replaces it in
                     // entriesByName and in entries.
                     entry.minZoom = 1;
                     entry.maxZoom = 7;
                     entry.name = fields[0].trim();
                     entry.size = Integer.parseInt(fields[1].trim());
                     entry.bounds = new Rect2(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()));
                     LayerCache.FileEntry old = this.entriesByName.put(entry.name, entry);
                     if (old != null) {
                        this.entries.remove(old);
                     }
                     this.entries.add(entry);
                  }
               }
            }
         }

         // Rebuilds the block lists so they follow the entries just read.
         this.loadIndex();
         this.syncEntrySizes();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only while loaded, since readList needs the collections that load creates.
    */
   void reloadList() {
      if (this.isLoaded()) {
         this.readList();
      }

   }

   /**
    * Closes open grids whose block does not meet the current view. The view is taken from the
    * network manager's cursor, widened on every side by tileScale times scaleFactor, and converted
    * to coordinate type 2.
    */
   void trimBlocks() {
      if (this.loadedBlocks.size() > 0) {
         IntRect view = GameEngine.getNetworkManager().getCursor();
         int margin = (int)(GameEngine.getNetworkManager().getTileScale() * GameEngine.getNetworkManager().getScaleFactor());
         GeoPoint topLeft = new GeoPoint(view.x - margin, view.y - margin, GameEngine.getNetworkManager().getCoordSystem());
         GeoPoint bottomRight = new GeoPoint(view.x + view.width + margin, view.y + view.height + margin, GameEngine.getNetworkManager().getCoordSystem());
         topLeft.convertTo((byte)2);
         bottomRight.convertTo((byte)2);
         Rect2 visible = new Rect2(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);

         // Iterates over a copy because matching blocks are removed from loadedBlocks inside the
         // loop.
         Enumeration blocks = new Vector(this.loadedBlocks).elements();

         while(blocks.hasMoreElements()) {
            HillshadeCache.Block block = (HillshadeCache.Block)blocks.nextElement();
            if (!block.bounds.intersects(visible)) {
               block.tiff.close();
               block.tiff = null;
               this.loadedBlocks.removeElement(block);
            }
         }
      }

   }

   /**
    * One block file: its name, size and bounds from the index, plus its grid, which stays null
    * until first sampled.
    */
   class Block {
      TileGrid tiff = null;
      int minLevel = 8;
      int maxLevel = 20;
      String fileName = null;
      Rect2 bounds = null;
      int fileSize = 0;
      /**
       * Set to GameEngine.startTime whenever the block is sampled or rendered.
       */
      long lastUsed = 0L;
   }
}
