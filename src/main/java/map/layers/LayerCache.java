/*
 * Keeps one map layer's vector block files ready for drawing and hit queries. load builds an index
 * from the stored "list" and "list_daily" text files, scans local storage for matching .lvd/.fts
 * files, and registers the layer in the static instances list, where findLayer and the static
 * track and village helpers find it. draw and queryObjects open a file's block only when its
 * bounds meet the requested area, and trimOpenFiles closes blocks outside the padded view. The
 * constructor loads, then asks ApiService for fresh file lists whose callbacks rewrite the index
 * files and reread them. release undoes load, so the collections and renderers are null outside a
 * load and release pair.
 */
package map.layers;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.CanvasPainter;
import app.draw.BorderOverlayPainter;
import app.draw.LabelOverlayPainter;
import app.draw.OverlayPainter;
import app.draw.PlainLabelLayer;
import app.draw.PolygonLayer;
import app.draw.RouteLayer;
import app.draw.TextLabelLayer;
import geo.feature.ContourFeature;
import geo.feature.Feature;
import geo.feature.NamedPointFeature;
import geo.feature.PointsFeature;
import geometry.Rect2;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.render.TextBatch;
import app.map4.Track;
import app.track2.TrackFile;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.RecordStore;
import app.util.TrackPoint;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LayerCache {
   /**
    * Holds loaded layers only: load appends this layer and release removes it, so findLayer and
    * the static helpers cannot reach an unloaded layer.
    */
   static Vector<LayerCache> instances = new Vector<>();
   /**
    * Painters chosen by initRenderers from layerName and handed to every block draw; null for a
    * name initRenderers does not know, and after release.
    */
   OverlayPainter[] renderers = null;
   /**
    * Case-insensitive prefix a file name must start with, tested on the part after the first '/'
    * when there is one past index 0; set only for "MY_FOOTPRINTS/".
    */
   String nameFilter = null;
   /**
    * Required ending, matched against the lowercased file name, so it must itself be lowercase;
    * null lets every name through to the .lvd/.fts check.
    */
   String suffix = null;
   /**
    * Read from the first line of the stored "list" file; since the constructor loads before
    * requesting, the stored version is the one sent.
    */
   int version = 0;
   /**
    * Same as version, for the stored "list_daily" file.
    */
   int dailyVersion = 0;
   private boolean loaded = false;
   /**
    * Files whose block is currently open; each is also in files, and trimOpenFiles and release
    * close and drop them.
    */
   Vector<LayerCache.LayerFile> openFiles = null;
   /**
    * Local block files accepted by loadFiles, each with bounds and local size.
    */
   Vector<LayerCache.LayerFile> files = null;
   /**
    * Index entries keyed by file name; holds the same objects as entries, so a localSize set
    * through one is seen through the other.
    */
   Hashtable<String, LayerCache.FileEntry> entriesByName = null;
   Vector<LayerCache.FileEntry> entries = null;
   /**
    * Inclusive zoom range; draw, queryObjects and isInScale unload the layer for a level outside
    * it.
    */
   int minLevel;
   int maxLevel;
   public String layerName;

   // Follows the given points along way/footprint features that cover the longest run of them.
   public static synchronized Track buildTrack(Vector<Rect2> points, int level) {
      Track track = new Track();
      LayerCache wayLayer = findLayer("TRACK_WAY/");
      LayerCache footprintLayer = findLayer("FOOTPRINTS/");
      LayerCache[] layers = new LayerCache[]{wayLayer, footprintLayer};
      // With neither layer loaded nothing is matched and null is returned.
      if(wayLayer != null || footprintLayer != null) {
         // Each pass covers a leading run of the remaining points with one feature, then drops the
         // covered points except the last, so the next run starts where this one ended.
         while(points.size() > 0) {
            Rect2 point = points.firstElement();
            int maxCount = 0;
            PointsFeature bestFeature = null;

            for(int layerIndex = 0; layerIndex < 2; ++layerIndex) {
               LayerCache layer = layers[layerIndex];
               if(layer != null) {
                  // Features are looked up only around the first remaining point, so every run
                  // starts there.
                  Feature[] objects = layer.queryObjects(points.firstElement(), level);
                  if(objects != null && objects.length > 0) {
                     for(int oi = 0; oi < objects.length; ++oi) {
                        Feature o = objects[oi];
                        if(o instanceof ContourFeature) {
                           PointsFeature json = (ContourFeature)o;
                           int count = 0;
                           // Counts points from the start that lie on this feature, stopping at
                           // the first miss; e.g. points A, B, C, D with C off the feature give 2.
                           for(int i = 0; i < points.size(); ++i) {
                              point = points.get(i);
                              if(!json.intersects(point)) {
                                 break;
                              }

                              ++count;
                           }

                           // A feature covering all remaining points wins at once and ends the
                           // search through this layer's objects.
                           if(count == points.size()) {
                              bestFeature = json;
                              maxCount = count;
                              break;
                           }

                           // A partial run needs at least two points and must be strictly longer
                           // than the best so far, so on a tie the earlier feature, and way
                           // features before footprint ones, are kept.
                           if(count > 1 && maxCount < count) {
                              bestFeature = json;
                              maxCount = count;
                           }
                        }
                     }
                  }
               }
            }

            // No feature covers the first two remaining points, or the single remaining one, so
            // the track ends with what was built.
            if(maxCount == 0) {
               break;
            }

            Rect2 first = points.firstElement();
            Rect2 last = points.get(maxCount - 1);
            // The vertex indexes where the run's first and last points first hit the feature bound
            // the stretch of geometry copied.
            int fromIndex = bestFeature.firstHitIndex(first);
            int toIndex = bestFeature.firstHitIndex(last);
            // The start of the first run is added once; later runs begin at the previous run's
            // last point, which is already on the track.
            if(track.count() == 0) {
               track.addPointAtEnd(new TrackPoint(first.getCenterX(), first.getCenterY(), (byte)2));
            }

            // Coordinates are interleaved, so vertex k sits at coords[2k] and coords[2k + 1].
            int[] coords = bestFeature.getPoints();
            // Forward runs add vertices fromIndex + 1 through toIndex, e.g. 2 to 5 adds 3, 4, 5;
            // backward runs add fromIndex down to toIndex + 1, e.g. 5 to 2 adds 5, 4, 3.
            if(fromIndex <= toIndex) {
               while(++fromIndex <= toIndex) {
                  int pos = fromIndex * 2;
                  track.addPointAtEnd(new TrackPoint(coords[pos], coords[pos + 1], (byte)2));
               }
            } else {
               for(; fromIndex > toIndex; --fromIndex) {
                  int pos = fromIndex * 2;
                  track.addPointAtEnd(new TrackPoint(coords[pos], coords[pos + 1], (byte)2));
               }
            }

            track.addPointAtEnd(new TrackPoint(last.getCenterX(), last.getCenterY(), (byte)2));
            if(maxCount == points.size()) {
               points.clear();
               break;
            }

            // Removes maxCount - 1 points; e.g. with 5 points and 3 covered, points 3 to 5 remain,
            // starting at the shared point. A partial run has maxCount of at least 2, so every
            // pass removes at least one point and the loop ends.
            for(int j = maxCount; j > 1; --j) {
               points.remove(0);
            }
         }
      }

      return track.count() == 0?null:track;
   }

   /**
    * Collects up to 100 VILLAGE/ features in bounds whose label contains name, case-sensitively,
    * or every label when name is null; returns an empty list, not null, when the layer is not
    * loaded or nothing matches.
    */
   public static synchronized FeatureList findVillages(String name, Rect2 bounds, int level) {
      FeatureList ret = new FeatureList();
      LayerCache layer = findLayer("VILLAGE/");
      if(layer != null) {
         Feature[] objects = layer.queryObjects(bounds, level);
         if(objects != null && objects.length > 0) {
            for(int i = 0; i < objects.length; ++i) {
               // Every object from this layer is cast to NamedPointFeature, so its files must hold
               // only such features.
               NamedPointFeature f = (NamedPointFeature)objects[i];
               if(name == null || f.label.indexOf(name) >= 0) {
                  ret.add(f.label, f.getPointX(), f.getPointY());
                  if(ret.size() == 100) {
                     break;
                  }
               }
            }
         }
      }

      return ret;
   }

   /**
    * Picks the TRACK_WAY/ feature near the first point with the smallest summed distance to all
    * points and returns its point set; null if the layer is not loaded or none qualifies. An empty
    * points vector makes firstElement throw NoSuchElementException.
    */
   public static synchronized Track findNearestTrack(Vector<Rect2> points, int level) {
      LayerCache layer = null;
      layer = findLayer("TRACK_WAY/");
      if(layer == null) {
         return null;
      } else {
         Track t = null;
         Rect2 first = points.firstElement();
         Feature[] objects = layer.queryObjects(first, level);
         if(objects != null && objects.length > 0) {
            double minDistance = Double.MAX_VALUE;
            int bestIndex = -1;

            for(int i = 0; i < objects.length; ++i) {
               PointsFeature cf = (ContourFeature)objects[i];
               // A negative distance marks a point the feature does not reach, and any such point
               // rules the feature out.
               double delta = cf.distanceTo(first);
               if(delta >= 0.0D) {
                  for(int pi = 1; pi < points.size(); ++pi) {
                     Rect2 p = points.get(pi);
                     double d = cf.distanceTo(p);
                     if(!(d >= 0.0D)) {
                        delta = -1.0D;
                        break;
                     }

                     delta += d;
                  }

                  // Strict less-than keeps the earlier feature on a tie; e.g. sums 6 then 6 keep
                  // the first, 7 then 6 take the second.
                  if(delta >= 0.0D && delta < minDistance) {
                     minDistance = delta;
                     bestIndex = i;
                  }
               }
            }

            if(bestIndex >= 0) {
               ContourFeature best = (ContourFeature)objects[bestIndex];
               t = best.toPointSet();
            }
         }

         return t;
      }
   }

   /**
    * Fits the view to one named file, using the registered layer's recorded bounds when the layer
    * is loaded and otherwise reading the file header from storage.
    */
   public static void zoomToTrack(String layerName, String fileName) {
      LayerCache layer = findLayer(layerName);
      GeoPoint[] point;
      if(layer != null) {
         for(LayerCache.LayerFile tf : layer.files) {
            if(tf.fileName.equals(fileName)) {
               // Bounds centred at exactly (0, 0) count as empty and only show a message instead
               // of moving the view.
               if(tf.bounds.getCenterX() == 0 && tf.bounds.getCenterY() == 0) {
                  GameEngine.showMessage(GameEngine.getLocalizedString(135));
               } else {
                  // The corners are (x, y) and (x + width, y + height) in coordinate type 2, the
                  // same type trimOpenFiles converts the view into.
                  point = new GeoPoint[]{new GeoPoint(tf.bounds.x, tf.bounds.y, (byte)2), new GeoPoint(tf.bounds.x + tf.bounds.width, tf.bounds.y + tf.bounds.height, (byte)2)};
                  GameEngine.getNetworkManager().showArea(point, true);
                  // After fitting, zooms in to at least level 10; levels already closer are left
                  // alone.
                  if(GameEngine.getNetworkManager().getZoomLevel() < 10) {
                     GameEngine.getNetworkManager().setZoomLevel(10, true);
                  }
               }
            }
         }
      } else {
         RecordStore rms = GameEngine.getLocalStorage();
         rms.openWritable(layerName + fileName);
         // Only a store that passes verifyAndMark is wrapped in a TrackFile; on that path the
         // TrackFile is closed, on the other the bare store.
         if(TrackFile.verifyAndMark(rms)) {
            TrackFile tf = new TrackFile(rms);
            if(tf.header.getCenterX() == 0 && tf.header.getCenterY() == 0) {
               GameEngine.showMessage(GameEngine.getLocalizedString(135));
            } else {
               point = new GeoPoint[]{new GeoPoint(tf.header.x, tf.header.y, (byte)2), new GeoPoint(tf.header.x + tf.header.width, tf.header.y + tf.header.height, (byte)2)};
               GameEngine.getNetworkManager().showArea(point, true);
               if(GameEngine.getNetworkManager().getZoomLevel() < 10) {
                  GameEngine.getNetworkManager().setZoomLevel(10, true);
               }
            }
            tf.close();
         } else {
            rms.close();
         }
      }

   }

   /**
    * Exact, case-sensitive match on the name including its trailing '/'; returns the first
    * registered layer, or null if none is loaded under that name.
    */
   public static LayerCache findLayer(String layerName) {
      for(int i = 0; i < instances.size(); ++i) {
         LayerCache c = instances.get(i);
         if(c.layerName.equals(layerName)) {
            return c;
         }
      }

      return null;
   }

   /**
    * Names are matched ignoring case, BOUNDARY/ by prefix and the rest exactly; VILLAGE/ and CITY/
    * share a plain label painter, and the footprint layers get a route painter plus a text
    * painter. Any other name leaves renderers null and only logs.
    */
   private void initRenderers() {
      if(this.layerName.equalsIgnoreCase("CONTOUR/")) {
         this.renderers = new OverlayPainter[1];
         this.renderers[0] = new LabelOverlayPainter();
      } else if(this.layerName.toUpperCase().startsWith("BOUNDARY/")) {
         this.renderers = new OverlayPainter[1];
         this.renderers[0] = new BorderOverlayPainter();
      } else if(!this.layerName.equalsIgnoreCase("VILLAGE/") && !this.layerName.equalsIgnoreCase("CITY/")) {
         if(this.layerName.equalsIgnoreCase("TRACK_WAY/")) {
            this.renderers = new OverlayPainter[1];
            this.renderers[0] = new RouteLayer("");
         } else if(this.layerName.equalsIgnoreCase("FOOTPRINTS/")) {
            this.renderers = new OverlayPainter[2];
            this.renderers[0] = new RouteLayer("_FP");
            this.renderers[1] = new TextLabelLayer("_FP");
         } else if(this.layerName.equalsIgnoreCase("MY_FOOTPRINT/")) {
            this.renderers = new OverlayPainter[2];
            this.renderers[0] = new RouteLayer("_M");
            this.renderers[1] = new TextLabelLayer("_M");
         } else if(this.layerName.equalsIgnoreCase("WATER/")) {
            this.renderers = new OverlayPainter[1];
            this.renderers[0] = new PolygonLayer();
         } else {
            GameEngine.logTrace("Can not find Reander for Layer " + this.layerName);
         }
      } else {
         this.renderers = new OverlayPainter[1];
         this.renderers[0] = new PlainLabelLayer();
      }

   }

   /**
    * Rebuilds files from what storage lists under the layer name; returns false if any step
    * throws, leaving files partly filled, and load does not check the result.
    */
   private boolean loadFiles() {
      this.files.clear();
      RecordStore rms = GameEngine.getLocalStorage();
      rms.openWritable(this.layerName);
      String[] fileList = rms.listFiles();
      rms.close();

      try {
         for(int i = 0; i < fileList.length; ++i) {
            if(this.nameFilter != null) {
               // 47 is '/', so for a name like "dir/x.fts" only "x.fts" is tested against the
               // filter.
               if(fileList[i].indexOf(47) > 0) {
                  if(!fileList[i].substring(fileList[i].indexOf(47) + 1).toLowerCase().startsWith(this.nameFilter.toLowerCase())) {
                     continue;
                  }
               } else if(!fileList[i].toLowerCase().startsWith(this.nameFilter.toLowerCase())) {
                  continue;
               }
            }

            if(this.suffix == null || fileList[i].toLowerCase().endsWith(this.suffix)) {
               // The settings key drops the last four characters and turns '/' into '_', e.g.
               // "a/b.fts" gives "MS_FP_a_b"; any stored value other than the default 1 skips the
               // file.
               if(this.layerName.equalsIgnoreCase("FOOTPRINTS/")) {
                  // footprint files can be switched off one by one in the settings
                  if(GameEngine.getIntSetting("MS_FP_" + fileList[i].substring(0, fileList[i].length() - 4).replace("/", "_"), 1) != 1) {
                     continue;
                  }
               }

               // Only .lvd and .fts files become entries, whatever the suffix allows.
               if(fileList[i].toLowerCase().endsWith(".lvd") || fileList[i].toLowerCase().endsWith(".fts")) {
                  LayerCache.LayerFile entry = new LayerCache.LayerFile();
                  entry.fileName = fileList[i];
                  entry.size = (int)GameEngine.getLocalStorage().getFileLength(this.layerName + fileList[i]);
                  // The index entry's localSize is updated even if the file is rejected below.
                  LayerCache.FileEntry se = this.entriesByName.get(fileList[i]);
                  if(se != null) {
                     se.localSize = entry.size;
                  }

                  // When the local size equals the indexed size the index bounds are trusted and
                  // the file is not opened; e.g. 2048 against 2048 reuses them, 1000 against 2048
                  // reads the header.
                  if(se != null && se.localSize == se.size) {
                     entry.bounds = se.bounds;
                     this.files.addElement(entry);
                  } else {
                     RecordStore rms2 = GameEngine.getLocalStorage();
                     rms2.openWritable(this.layerName + fileList[i]);
                     // Files failing verification are left out of files altogether.
                     if(!TrackFile.verifyAndMark(rms2)) {
                        rms2.close();
                     } else {
                        TrackFile tf = new TrackFile(rms2);
                        entry.bounds = tf.header;
                        tf.close();
                        this.files.addElement(entry);
                     }
                  }
               }
            }
         }

         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * readIndex creates fresh entries with localSize 0, so without this copy a reread index would
    * mark every present file as missing or mismatched.
    */
   void syncSizes() {
      for(int i = 0; i < this.files.size(); ++i) {
         LayerCache.LayerFile mf = this.files.get(i);
         LayerCache.FileEntry se = this.entriesByName.get(mf.fileName);
         if(se != null) {
            se.localSize = mf.size;
         }
      }

   }

   public LayerCache(String name, int minLevel, int maxLevel) {
      this.minLevel = minLevel;
      this.maxLevel = maxLevel;
      this.layerName = name;
      System.currentTimeMillis();
      if(name.equals("MY_FOOTPRINTS/")) {
         this.nameFilter = "FootPrints";
         this.suffix = ".fts";
      } else if(name.equals("FOOTPRINTS/")) {
         this.suffix = ".fts";
      }

      // Loading first reads the stored index, so the version and dailyVersion sent below are those
      // of the lists already on disk.
      this.load();
      // The layer name is sent without its last character, the trailing '/'.
      ApiService.getVectorMapFileList(0L, this.layerName.substring(0, this.layerName.length() - 1), this.version, new ResponseListener() {
         @Override
         public void onComplete(Request req) {
            if(req.sent) {
               JsonItem json = req.parseResponse();
               String ret;
               // An "error" value of -1 deletes the stored list; any other value leaves it
               // untouched and skips the reload.
               if(json.findItem("error") != null) {
                  if(json.getIntByKey("error") != -1) {
                     return;
                  }

                  RecordStore data = GameEngine.getLocalStorage();
                  data.removeFile(LayerCache.this.layerName + "list");
               } else {
                  ret = json.getStringByKey("data");
                  // The "data" text becomes the new list file, read back by readIndex on reload.
                  FileUtil.writeTextFile(LayerCache.this.layerName + "list", ret, true);
               }

               // reload rereads the index only if the layer is still loaded when the callback
               // runs.
               LayerCache.this.reload();
            }

         }
      });
      // Only TRACK_WAY/ also fetches the daily list.
      if(name.equals("TRACK_WAY/")) {
         ApiService.getVectorMapFileListDaily(0L, this.layerName.substring(0, this.layerName.length() - 1), this.dailyVersion, new ResponseListener() {
            @Override
            public void onComplete(Request req) {
               if(req.sent) {
                  JsonItem json = req.parseResponse();
                  String ret;
                  if(json.findItem("error") != null) {
                     if(json.getIntByKey("error") != -1) {
                        return;
                     }

                     RecordStore data = GameEngine.getLocalStorage();
                     data.removeFile(LayerCache.this.layerName + "list_daily");
                  } else {
                     ret = json.getStringByKey("data");
                     FileUtil.writeTextFile(LayerCache.this.layerName + "list_daily", ret, true);
                  }

                  LayerCache.this.reload();
               }

            }
         });
      }

   }

   /**
    * Besides answering, loads the layer when level is inside minLevel..maxLevel and unloads it
    * otherwise; e.g. with 8..14, level 14 loads and 15 unloads.
    */
   public boolean isInScale(int level) {
      if(level <= this.maxLevel && level >= this.minLevel) {
         if(!this.loaded) {
            this.load();
         }

         return true;
      } else {
         this.unload();
         return false;
      }
   }

   /**
    * Deletes local files covering (x, y) that have no index entry or whose size differs from the
    * indexed one; runs only when loaded and after a list with a nonzero version was read, so files
    * are not removed while no index is known.
    */
   public void cleanExpired(int x, int y) {
      if(this.loaded) {
         if(this.version != 0 || this.dailyVersion != 0) {
            Vector<LayerCache.LayerFile> remove = new Vector<>();
            Vector removeSE = new Vector();

            for(int ri = 0; ri < this.files.size(); ++ri) {
               LayerCache.LayerFile mf = this.files.get(ri);
               LayerCache.FileEntry se = this.entriesByName.get(mf.fileName);
               if(mf.bounds.contains(x, y) && (se == null || se.localSize != se.size)) {
                  String ext = "";
                  if(se != null) {
                     ext = " lsize=" + se.localSize + " sSize=" + se.size;
                  }

                  GameEngine.logWarning("cleanExpireedCache " + mf.fileName + " for ,Sif is Null:" + (se == null) + ext);
                  remove.add(mf);
               }
            }

            if(remove.size() > 0) {
               // Unloading first closes every open block and drops the layer from the registry
               // before its files are deleted; it stays unloaded until the next load.
               this.unload();

               for(int ri = 0; ri < remove.size(); ++ri) {
                  RecordStore rms = GameEngine.getLocalStorage();
                  for(LayerCache.LayerFile mf : remove) {
                     rms.removeFile(this.layerName + mf.fileName);
                  }
               }
            }

         }
      }
   }

   public synchronized void unload() {
      if(this.loaded) {
         this.release();
         this.loaded = false;
      }

   }

   /**
    * Closes every open block, then empties and nulls the collections and renderers and leaves the
    * registry; each step checks for null, so calling it on a layer never loaded does not fail.
    */
   public void release() {
      if(this.openFiles != null && this.openFiles.size() > 0) {
         Enumeration<LayerCache.LayerFile> i = this.openFiles.elements();

         while(i.hasMoreElements()) {
            LayerCache.LayerFile mf = i.nextElement();
            mf.block.close();
            mf.block = null;
         }

         this.openFiles.removeAllElements();
      }

      instances.remove(this);
      if(this.openFiles != null) {
         this.openFiles.clear();
      }

      if(this.files != null) {
         this.files.clear();
      }

      if(this.entriesByName != null) {
         this.entriesByName.clear();
      }

      if(this.entries != null) {
         this.entries.clear();
      }

      this.entries = null;
      this.entriesByName = null;
      this.openFiles = null;
      this.files = null;
      this.renderers = null;
      this.loaded = false;
   }

   /**
    * Draws each file meeting viewBounds through all renderers, opening blocks on demand; out of
    * range it unloads and returns false.
    */
   public synchronized boolean draw(Rect2 viewBounds, int level, Rect2 transform, CanvasPainter[] ap, int dpi, int detailLevel, TextBatch batch) {
      if(level <= this.maxLevel && level >= this.minLevel) {
         if(!this.loaded) {
            this.load();
         }

         try {
            for(int i = 0; i < this.files.size(); ++i) {
               LayerCache.LayerFile mf = this.files.get(i);
               if(mf.bounds.intersects(viewBounds)) {
                  // A failed open is logged and the file skipped for this call only; the next draw
                  // tries again.
                  if(mf.block == null) {
                     TrackFile file = new TrackFile(this.layerName + mf.fileName);
                     if(file.file == null) {
                        GameEngine.logTrace("Open Block File " + this.layerName + mf.fileName + " failed!");
                        continue;
                     }

                     mf.block = file;
                     this.openFiles.addElement(mf);
                  }

                  // lastUsed is stamped with GameEngine.startTime rather than the current clock.
                  mf.lastUsed = GameEngine.startTime;
                  mf.block.drawFeatures(viewBounds, level, transform, ap, dpi, detailLevel, this.renderers, batch);
               }
            }

            // Runs after drawing so blocks just used but outside the padded view are closed again.
            this.trimOpenFiles();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         // True only for layers given two painters, FOOTPRINTS/ and MY_FOOTPRINT/.
         return this.renderers.length > 1;
      } else {
         this.unload();
         return false;
      }
   }

   /**
    * Returns the features of every file meeting viewBounds, in file order, as one array: empty
    * when nothing intersects, null when the level is out of range, after unloading, or when
    * anything throws.
    */
   public synchronized Feature[] queryObjects(Rect2 viewBounds, int level) {
      if(level <= this.maxLevel && level >= this.minLevel) {
         if(!this.loaded) {
            this.load();
         }

         try {
            Vector<Feature[]> found = new Vector<>();
            int num = 0;

            for(int i = 0; i < this.files.size(); ++i) {
               LayerCache.LayerFile mf = this.files.get(i);
               if(mf.bounds.intersects(viewBounds)) {
                  if(mf.block == null) {
                     TrackFile file = new TrackFile(this.layerName + mf.fileName);
                     if(file.file == null) {
                        continue;
                     }

                     mf.block = file;
                     this.openFiles.addElement(mf);
                  }

                  mf.lastUsed = GameEngine.startTime;
                  Feature[] features = mf.block.getFeatures(viewBounds, level);
                  num += features.length;
                  found.addElement(features);
               }
            }

            // Parts are gathered first so the result is allocated once at full size; e.g. parts of
            // 3, 0 and 2 features give length 5, with the third part at offset 3.
            Feature[] result = new Feature[num];
            int offset = 0;

            for(int k = 0; k < found.size(); ++k) {
               Feature[] part = found.elementAt(k);
               System.arraycopy(part, 0, result, offset, part.length);
               offset += part.length;
            }

            this.trimOpenFiles();
            return result;
         } catch (Exception ex) {
            ex.printStackTrace();
            return null;
         }
      } else {
         this.unload();
         return null;
      }
   }

   /**
    * Lists index entries covering (x, y) whose local size differs from the indexed one; an entry
    * with no local file has localSize 0 and is listed unless its size is 0, while daily entries
    * without bounds never are. Null when not loaded.
    */
   public Vector<LayerCache.FileEntry> filesToDownload(int x, int y) {
      if(!this.loaded) {
         return null;
      } else {
         Vector<LayerCache.FileEntry> ret = new Vector<>();

         for(int i = 0; i < this.entries.size(); ++i) {
            LayerCache.FileEntry se = this.entries.get(i);
            if(se.bounds != null && se.bounds.contains(x, y) && se.localSize != se.size) {
               GameEngine.logWarning("getFilesToDownload " + se.name + " ,lsize=" + se.localSize + " sSize=" + se.size + ", (" + x + "," + y + ") in " + se.bounds + " ");
               ret.add(se);
            }
         }

         return ret;
      }
   }

   public int rendererCount() {
      return this.renderers.length;
   }

   public boolean isLoaded() {
      return this.loaded;
   }

   /**
    * Order matters: readIndex needs the fresh maps, and loadFiles needs the index to reuse bounds
    * and set local sizes; the layer is registered only after both.
    */
   public synchronized void load() {
      if(!this.loaded) {
         this.openFiles = new Vector<>();
         this.files = new Vector<>();
         this.entriesByName = new Hashtable<>();
         this.entries = new Vector<>();
         this.initRenderers();
         this.readIndex();
         this.loadFiles();
         this.loaded = true;
         instances.addElement(this);
      }
   }

   // The index files hold a version line, then lines "name|size|x|y|width|height".
   void readIndex() {
      // One exception ends the whole read, keeping entries parsed so far and skipping the daily
      // list and syncSizes.
      try {
         this.entriesByName.clear();
         this.entries.clear();
         String mv = FileUtil.readTextFile(this.layerName + "list");
         // An absent or empty main list leaves entries empty, but the daily list is still read.
         if(mv != null && !mv.equals("")) {
            String[] lines = mv.split("\n");
            String ver = lines[0];
            if(ver != null && !ver.equals("")) {
               this.version = Integer.parseInt(ver);
            }

            for(int i = 1; i < lines.length; ++i) {
               String ln = lines[i];
               if(!ln.trim().equals("")) {
                  // E.g. "a.lvd|2048|10|20|30|40" gives size 2048 and Rect2(10, 20, 30, 40); lines
                  // with fewer than six fields are skipped here.
                  String[] fields = FileUtil.split(ln, '|');
                  if(fields.length >= 6) {
                     LayerCache.FileEntry se = new LayerCache.FileEntry();
                     se.name = fields[0].trim();
                     se.size = Integer.parseInt(fields[1].trim());
                     se.bounds = new Rect2(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()));
                     this.entriesByName.put(se.name, se);
                     this.entries.add(se);
                  }
               }
            }
         }

         String daily = FileUtil.readTextFile(this.layerName + "list_daily");
         if(daily != null) {
            String[] lines = daily.split("\n");
            String ver = lines[0];
            if(ver != null && !ver.equals("")) {
               this.dailyVersion = Integer.parseInt(ver);
            }

            for(int i = 1; i < lines.length; ++i) {
               String ln = lines[i];
               if(!ln.trim().equals("")) {
                  String[] fields = FileUtil.split(ln, '|');
                  LayerCache.FileEntry se = new LayerCache.FileEntry();
                  se.name = fields[0].trim();
                  se.size = Integer.parseInt(fields[1].trim());
                  // Daily entries are kept even without bounds. A daily entry with a name already
                  // in the main list replaces it in the name map and in entries.
                  if(fields.length >= 6) {
                     se.bounds = new Rect2(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()));
                  }

                  LayerCache.FileEntry old = this.entriesByName.put(se.name, se);
                  if(old != null) {
                     this.entries.remove(old);
                  }
                  this.entries.add(se);
               }
            }
         }

         // On a first load files is still empty here, and loadFiles sets the sizes itself.
         this.syncSizes();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Rereads the index but does not rescan storage, so files and open blocks stay as they are;
    * skipped when unloaded, since the next load reads the index anyway.
    */
   void reload() {
      if(this.isLoaded()) {
         this.readIndex();
      }
   }

   // Closes open block files that are no longer near the visible area.
   void trimOpenFiles() {
      if(this.openFiles.size() > 0) {
         IntRect area = GameEngine.getNetworkManager().getViewRect();
         // Padding times scale, truncated to int, widens each side; e.g. padding 1.5 at scale 100
         // gives 150.
         int pfx = (int)(GameEngine.getNetworkManager().getPadding() * GameEngine.getNetworkManager().getScale());
         GeoPoint start = new GeoPoint(area.x - pfx, area.y - pfx, GameEngine.getNetworkManager().getCoordType());
         GeoPoint end = new GeoPoint(area.x + area.width + pfx, area.y + area.height + pfx, GameEngine.getNetworkManager().getCoordType());
         // Converted to coordinate type 2 so the rectangle matches the file bounds.
         start.convertTo((byte)2);
         end.convertTo((byte)2);
         Rect2 bounds = new Rect2(start.x, start.y, end.x - start.x, end.y - start.y);
         // Walks backwards so removing an element does not skip the next one.
         for(int k = this.openFiles.size() - 1; k >= 0; --k) {
            LayerCache.LayerFile mf = this.openFiles.get(k);
            if(!mf.bounds.intersects(bounds)) {
               mf.block.close();
               mf.block = null;
               this.openFiles.removeElement(mf);
            }
         }
      }

   }

   /**
    * Asks each painter to refresh its colours and keeps them; does nothing before load or after
    * release.
    */
   public void disposeRenderers() {
      if(this.renderers != null) {
         for(OverlayPainter lr : this.renderers) {
            lr.refreshColors();
         }
      }

   }

   /**
    * One local block file: block is its open TrackFile or null while closed, and bounds come from
    * the index or the file header.
    */
   class LayerFile {
      TrackFile block = null;
      String fileName = null;
      Rect2 bounds = null;
      int size = 0;
      long lastUsed = 0L;
   }

   /**
    * One index line: size is what the list expects and localSize what storage holds, and a
    * mismatch marks the file for download and, in cleanExpired, for deletion.
    */
   public static class FileEntry {
      public String name = null;
      public int minZoom = 8;
      public int maxZoom = 20;
      public int size = 0;
      public int localSize = 0;
      public Rect2 bounds = null;
   }
}
