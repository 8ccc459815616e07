/*
 * Downloads updated elevation files for the sources of a MapTileLayer. The first instance asks
 * ApiService for the shard root list, which a static field shares across all instances, and
 * prefetchTiles does nothing until it arrives. prefetchTiles asks each loaded source for the files
 * around the map center at a zoom, marks each one in flight and sends a signed request that writes
 * into local storage. onComplete decodes the request tag, clears the in-flight mark, checks the
 * checksum and copies the data over the source's file before reloading it. clearCache drops the
 * in-flight tables and the owner link.
 */
package app.map.tiles;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import map.layers.LayerCache;
import app.track2.TrackFile;
import app.util.ApiService;
import app.util.RecordStore;
import app.util.Md5Hex;

import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

class TileDownloader implements ResponseListener {
    /**
     * One table per source, keyed by the source path plus the file name, and created in
     * prefetchTiles with one slot per source.
     */
    Hashtable<String, LayerCache.FileEntry>[] inFlight = null;
    /**
     * Stays null until a roots response arrives without an error, so each instance built before
     * that sends its own request.
     */
    static Vector<String> shardUrls = null;
    int urlIndex = 0;
    MapTileLayer owner = null;

    TileDownloader(MapTileLayer owner) {
        this.owner = owner;
        if(shardUrls == null) {
            ApiService.getVectorMapDownloadRoots(0, new ResponseListener() {
                @Override
                public void onComplete(Request request) {
                    if (request.sent) {
                        JsonItem result = request.parseResponse();
                        if (result.findItem("error") == null) {
                            shardUrls = new Vector<String>();
                            JsonItem item = result.findItem("urls");
                            for (int i = 0; i < item.size2(); i++)
                                shardUrls.add(item.getStringAt(i));
                        }
                    }
                    request.release();
                }
            });
        }
    }

    /**
     * The tag was packed by prefetchTiles: the source index sits in the low 8 bits, center x in
     * bits 8 to 35 and center y from bit 36 up. Index 2 with x=5 and y=7 decodes back to 2, 5 and
     * 7; the shift left then arithmetic shift right restores x's sign from its 28th bit.
     */
    @Override
    public void onComplete(Request request) {
        int msgId;
        long tag = request.id;
        int index = (int)(tag&0xFF);
        int x = (int)(tag<<28>>36);
        int y = (int)(tag>>36);
        LayerCache.FileEntry entry = (LayerCache.FileEntry)request.attachment;
        String key = owner.sources[index].path + entry.name;
        // The in-flight mark is removed first so that a failed download does not block the
        // source's next prefetch.
        inFlight[index].remove(key);
        if (request.sent){
            boolean validated = false;
            // A file without a checksum footer is accepted unchecked.
            if (TrackFile.hasChecksumFooter(request.handler.openInputStream()))
                validated = TrackFile.hasValidChecksum(request.handler);
            else
                validated = true;
            if (validated) {
                RecordStore sink = null;
                try {
                    // The source is closed before its file is overwritten and loaded again
                    // afterwards; the catch block reloads it too, so it is open again after a
                    // failure.
                    owner.sources[index].cleanExpired(x,y);
                    owner.sources[index].close();
                    sink = GameEngine.getLocalStorage();
                    sink.openWritable(key);
                    sink.truncate(0);
                    request.handler.copyTo(sink);
                    sink.close();
                    sink = null;
                    owner.sources[index].load();
                    GameEngine.getNetworkManager().requestRedraw();
                    // One message id is shown for success and another for a rejected checksum or a
                    // failed copy.
                    msgId = 1015;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (sink != null)
                        sink.close();
                    try {
                        owner.sources[index].load();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    msgId = 1016;
                }
            } else {
                msgId = 1016;
            }
            GameEngine.showMessage(GameEngine.getLocalizedString(msgId));
        }
        // The handler is closed and the request released whether or not it was sent.
        request.handler.flush();
        request.handler.close();
        request.release();
    }

    void prefetchTiles(int zoom){
         if(GameEngine.isEnabled() && shardUrls != null) {
            if (inFlight == null) {
                inFlight = new Hashtable[owner.sources.length];
                for (int i = 0; i < inFlight.length; i++) {
                    inFlight[i] = new Hashtable<String, LayerCache.FileEntry>();
                }
            }
            GeoPoint center = GameEngine.getNetworkManager().getMapCenter();
            // The center is converted to mode 2 before the source is asked for files near it.
            if (center.coordState != 2) {
                center.convertTo((byte) 2);
            }

            for (int i = 0; i < owner.sources.length; i++) {
                // A source with any download pending is skipped, so each source has at most one
                // batch in flight.
                if (!owner.sources[i].isLoaded() || inFlight[i].size() != 0){
                    continue;
                }
                String key = null;
                try {
                    Vector<LayerCache.FileEntry> items = owner.sources[i].findEntries(zoom, center.x, center.y);
                    if (items != null && items.size()>0) {
                        for (int j = 0; j < items.size(); j++) {
                            LayerCache.FileEntry fileEntry = items.get(j);
                            key = owner.sources[i].path + fileEntry.name;
                            if (inFlight[i].containsKey(key)) {
                                continue;
                            }
                            inFlight[i].put(key, fileEntry);
                            RecordStore sink = GameEngine.getLocalStorage();
                            // The index must fit in 8 bits and x is masked to 28 bits so that
                            // onComplete can decode them.
                            long tag = (i | (((long)center.x&0xFFFFFFF)<<8) | ((long)center.y<<36));
                            String tempName = "temp/" + new Random(System.currentTimeMillis()) + ".tmp";
                            if(sink.exists(tempName)) {
                                sink.removeFile(tempName);
                            }
                            sink.openWritable(tempName);
                            sink.truncate(0);
                            ApiService.sendWithHandlerAndTag(tag, buildSignedUrl(key), sink,
                                    fileEntry, this);
                        }
                    }
                } catch(Exception e){
                    // Only the key being handled when the exception was thrown is cleared; files
                    // already sent stay marked until their own onComplete.
                    if (key != null)
                        inFlight[i].remove(key);
                    e.printStackTrace();
                }
            }
        }
    }

    void clearCache(){
        if (inFlight != null) {
            for (int i = 0; i < inFlight.length; i++)
                inFlight[i].clear();
            inFlight = null;
        }
        owner = null;
    }

    /**
     * Rotates through the shard roots. It signs the URL's file part with an uppercase MD5 built
     * from that part and its own MD5; the mirror's port is kept. Returns null with no shard
     * list or a malformed URL.
     */
    String buildSignedUrl(String resource) {
        try {
            if(shardUrls == null)
                return null;
            // The counter rotates through the roots, so with three roots successive calls use 0,
            // 1, 2 and then 0 again. The URL ends with "sign=" so that the hash can be appended to
            // it.
            String tempUrl = shardUrls.get(urlIndex++ % shardUrls.size()) + "?file="+resource+"&sign=";
            URL url = new URL(tempUrl);
            String file = url.getFile();
            String filemd5 = Md5Hex.md5String(file);
            String hashed =Md5Hex.md5String(file + "__!!__" + filemd5.toLowerCase() +
                    "__@@__" + filemd5.toUpperCase()).toUpperCase();
            // getFile returns the path together with the query, so the hash lands right after
            // "sign=".
            return url.getProtocol() + "://" + url.getAuthority() + file + hashed;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
