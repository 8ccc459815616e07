/*
 * Downloads missing map files for a TileLayer's sources from a rotating list of mirrors and stores
 * them in local storage. The first constructor call fetches the mirror list into the static
 * mirrorUrls, and requestMissingTiles does nothing until it arrives. When the map centre moves,
 * requestMissingTiles asks each loaded, idle source for files and records them in pendingTiles. It
 * then sends one request per file, packing the source index and centre into the request id.
 * onComplete checks the body, rewrites and reloads the source file, and clears the pending key;
 * release empties the tables and detaches the layer.
 */
package map.tiles2;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.track2.TrackFile;
import app.util.ApiService;
import app.util.Md5Hex;
import app.util.RecordStore;
import map.layers.LayerCache;

import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

class TileDownloader implements ResponseListener {
   /**
    * Shared by all instances. It stays null if the list request fails or reports an error, in
    * which case the next new instance asks again.
    */
   static Vector<String> mirrorUrls;
   int minX = Integer.MAX_VALUE;
   int minY = Integer.MAX_VALUE;
   TileLayer layer;
   /**
    * Centre coordinates of the last download pass; the MAX_VALUE start makes the first call
    * proceed.
    */
   int lastCenterX = Integer.MAX_VALUE;
   int lastCenterY = Integer.MAX_VALUE;
   /**
    * One table per source, keyed by layer name plus file name. It is created lazily in
    * requestMissingTiles and reset to null by release.
    */
   Hashtable<String, LayerCache.FileEntry>[] pendingTiles = null;
   /**
    * Advanced on every URL build, so mirrors are used in turn.
    */
   int mirrorIndex = 0;

   TileDownloader(TileLayer layer) {
      this.layer = layer;
      if (mirrorUrls == null) {
         ApiService.getVectorMapDownloadRoots(0L, new ResponseListener() {
            @Override
            public void onComplete(Request request) {
               if (request.sent) {
                  JsonItem response = request.parseResponse();
                  if (response.findItem("error") == null) {
                     TileDownloader.mirrorUrls = new Vector<>();
                     JsonItem urls = response.findItem("urls");

                     for(int i = 0; i < urls.size2(); ++i) {
                        TileDownloader.mirrorUrls.add(urls.getStringAt(i));
                     }
                  }
               }

            }
         });
      }

   }

   @Override
   public void onComplete(Request request) {
      if (request.sent && this.layer != null) {
         // id layout: source index in the low byte, then the center x and y (see requestMissingTiles)
         long id = request.id;
         final int sourceIndex = (int)(255L & id);
         // E.g. source 1 with centre (5, 7) is sent as 1 | 5<<8 | 7<<36. Shifting left 28 then
         // right 36 recovers 5 as a sign-extended 28-bit value, and the shift by 36 recovers 7.
         int centerX = (int)(id << 28 >> 36);
         int centerY = (int)(id >> 36);
         LayerCache.FileEntry entry = (LayerCache.FileEntry)request.attachment;
         final String key = this.layer.sources[sourceIndex].layerName + entry.name;
         int messageId;
         // A body without a checksum footer is accepted as is; one with a footer must validate, or
         // the pending key is dropped at once and message 1016 is shown.
         if (!TrackFile.hasChecksumFooter(request.handler.openInputStream()) || TrackFile.hasValidChecksum(request.handler)) {
            RecordStore store = null;
            try {
               this.layer.sources[sourceIndex].cleanExpired(centerX, centerY);
               // The source is unloaded before its stored file is truncated and overwritten, and
               // is loaded again afterwards.
               this.layer.sources[sourceIndex].unload();
               store = GameEngine.getLocalStorage();
               store.openWritable(key);
               store.truncate(0L);
               request.handler.copyTo(store);
               store.close();
               // Nulling store stops the catch block from closing it a second time.
               store = null;
               this.layer.sources[sourceIndex].load();
               GameEngine.getNetworkManager().refresh();
               // After a stored download, a key leaves pendingTiles 5 seconds later. Until its
               // table is empty, the source gets no new requests.
               GameEngine.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     Hashtable<String, LayerCache.FileEntry>[] pending = TileDownloader.this.pendingTiles;
                     if (pending != null) {
                        pending[sourceIndex].remove(key);
                     }
                  }
               }, 5000);
               messageId = 1015;
            } catch (Exception e) {
               e.printStackTrace();
               if (store != null)
                  store.close();
               // On failure the key is removed at once rather than after a delay, so the source
               // becomes eligible again on the next centre change.
               this.pendingTiles[sourceIndex].remove(key);
               try {
                  this.layer.sources[sourceIndex].load();
               } catch (Exception e2) {
                  e2.printStackTrace();
               }
               messageId = 1016;
            }
         } else {
            this.pendingTiles[sourceIndex].remove(key);
            messageId = 1016;
         }

         GameEngine.showMessage(GameEngine.getLocalizedString(messageId));
      } else if (this.layer != null) {
         // The request was not sent: only its pending entry is dropped, using the source index
         // from the low byte.
         int index = (int)(255L & request.id);
         this.pendingTiles[index].remove(this.layer.sources[index].layerName + ((LayerCache.FileEntry)request.attachment).name);
      }

      // Reached after each branch above, so the response handler is closed and the request
      // released whether or not anything was stored.
      request.handler.flush();
      request.handler.close();
      request.release();
   }

   void requestMissingTiles() {
      if (GameEngine.isEnabled() && mirrorUrls != null) {
         if (this.pendingTiles == null) {
            this.pendingTiles = new Hashtable[this.layer.sources.length];

            for(int i = 0; i < this.pendingTiles.length; ++i) {
               this.pendingTiles[i] = new Hashtable<>();
            }
         }

         GeoPoint center = GameEngine.getNetworkManager().getCenter();
         // The centre is converted to coordinate type 2 before it is compared and packed into
         // request ids.
         if (center.coordState != 2) {
            center.convertTo((byte)2);
         }

         if (center.x != this.lastCenterX || center.y != this.lastCenterY) {
            this.lastCenterX = center.x;
            this.lastCenterY = center.y;

            for(int i = 0; i < this.layer.sources.length; ++i) {
               // A source gets requests only while loaded and with nothing pending, so each source
               // has at most one batch in flight.
               if (this.layer.sources[i].isLoaded() && this.pendingTiles[i].size() == 0) {
                  String key = null;
                  try {
                     Vector<LayerCache.FileEntry> files = this.layer.sources[i].filesToDownload(center.x, center.y);
                     if (files != null && files.size() > 0) {
                        for(int j = 0; j < files.size(); ++j) {
                           LayerCache.FileEntry entry = files.get(j);
                           key = this.layer.sources[i].layerName + entry.name;
                           if (!this.pendingTiles[i].containsKey(key)) {
                              this.pendingTiles[i].put(key, entry);
                              RecordStore store = GameEngine.getLocalStorage();
                              String tempPath = "temp/" + new Random(System.currentTimeMillis()) + ".tmp";
                              if (store.exists(tempPath)) {
                                 store.removeFile(tempPath);
                              }

                              // The temporary file is emptied and passed to the request as the
                              // handler that receives the body.
                              store.openWritable(tempPath);
                              store.truncate(0L);
                              // x is masked to 28 bits at bit 8 and y sits from bit 36, matching
                              // the decoding in onComplete.
                              ApiService.sendWithHandlerAndTag(i | ((long)center.x & 268435455L) << 8 | (long)center.y << 36, this.buildMirrorUrl(this.layer.sources[i].layerName + entry.name), store, entry, this);
                           }
                        }
                     }
                  } catch (Exception e) {
                     // Only the key being handled when the exception occurred is removed; entries
                     // already sent earlier in the batch stay pending.
                     if (key != null)
                        this.pendingTiles[i].remove(key);
                     e.printStackTrace();
                  }
               }
            }
         }
      }

   }

   void release() {
      if (this.pendingTiles != null) {
         for(int i = 0; i < this.pendingTiles.length; ++i) {
            this.pendingTiles[i].clear();
         }

         this.pendingTiles = null;
      }

      // With layer null, later completions store nothing and touch no pending table, but they
      // still release their requests.
      this.layer = null;
   }

   // Picks the next mirror in turn and appends the MD5 signature of the request path.
   String buildMirrorUrl(String fileName) {
      try {
         Vector<String> urls = mirrorUrls;
         if (urls == null) {
            return null;
         } else {
            // With three mirrors, successive calls use indexes 0, 1, 2, 0 and so on.
            String unsigned = urls.get(this.mirrorIndex++ % urls.size()) + "?file=" + fileName + "&sign=";
            URL url = new URL(unsigned);
            String file = url.getFile();
            // The signature covers the path and query up to "&sign=" and is appended straight
            // after it. The rebuilt URL keeps the protocol, host, port and that file part. Returns
            // null when there are no mirrors or the URL is malformed.
            String hash = Md5Hex.md5String(file);
            // The signature is the upper-case MD5 of the file part joined with fixed markers and
            // the lower- and upper-case hex of its first hash.
            String signature = Md5Hex.md5String(file + "__!!__" + hash.toLowerCase() + "__@@__" + hash.toUpperCase()).toUpperCase();
            return url.getProtocol() + "://" + url.getAuthority() + file + signature;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
