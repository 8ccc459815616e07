/*
 * Tracks tile requests for one map layer and routes them between a background TileLoader thread
 * and the shared TileWorkerPool. setItems decodes each request's locally stored packed state. It
 * passes missing or stale tiles to enqueueNew, which records them in entries and batches unseen
 * keys into one pool request, and it hands tiles with local data to the worker. onComplete accepts
 * downloaded image data, stores it through writeEntry, gives it to matching pending requests and
 * then drops those keys from entries. The shown methods that read or change entries are
 * synchronized on the loader, and commit stops and detaches the worker.
 */
package app.map4;

import app.GameEngine;
import app.map2.TileCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map.tiles.MapTileLayer;
import app.tiles.TileWorkerPool;
import app.util.ApiService;
import app.util.FileUtil;

import java.util.Vector;

public abstract class AbstractLoader implements MapDataSource, ResponseListener {
    /**
     * Integer.MAX_VALUE means the server version is not known yet, so setItems treats no stored
     * tile as stale; the callback in setPath replaces it.
     */
    public int serverVersion;
    TileLoader worker;
    protected int level;
    /**
     * Requests waiting for a server download; a key may appear here more than once, and every copy
     * is removed when its download completes.
     */
    public Vector entries;
    String url;
    public boolean closed;
    String key;
    // base-32 alphabet used by encodeKey
    static final char[] ALPHABET = new char[]{'4','K','7','H','U','I','C','R','B','L','J','1','E','A','F','D','2','P','5','3','6','T','S','N','Q','9','O','0','V','G','M','8'};

    /**
     * Hands this loader to TileCache.recycle; being final, subclasses cannot change it.
     */
    public final void destroy() {
        TileCache.recycle(this);
    }

    /**
     * True only when the stored height (low 24 bits) is nonzero and the stored state byte equals
     * state; a packed value whose low 24 bits are zero gives false whatever its state byte.
     */
    public boolean hasEntry(long tileKey, byte state) {
        long packed = this.packedState(tileKey);
        return (packed & 16777215L) > 0L && (packed >> 24 & 255L) == (state & 255);
    }

    /**
     * fillInts, readInts and writeInts forward the array to the worker's secondary, primary and
     * tertiary index without a null check, so they are meant for use while the worker is live.
     */
    public void fillInts(int[] values) {
        this.worker.setSecondaryIndex(values);
    }

    public void readInts(int[] values) {
        this.worker.setPrimaryIndex(values);
    }

    /**
     * Consumes and empties items; a decoded height of zero means nothing is stored locally for
     * that tile.
     */
    public void setItems(Vector items) {
        int count = items.size();
        TileRequest[] requests = new TileRequest[count];
        items.copyInto(requests);
        items.removeAllElements();

        int n;
        // packed state: width in the high 32 bits, state in bits 24-31, height in the low 24 bits
        for(n = 0; n < count; ++n) {
            // For packed (10L << 32) | (3L << 24) | 20 this yields width 10, state 3 and height
            // 20.
            long packed = this.packedState(requests[n].key);
            requests[n].width = (int)(packed >>> 32 & 4294967295L);
            requests[n].height = (int)(packed & 16777215L);
            requests[n].state = (byte)((int)(packed >> 24 & 255L));
        }

        Vector outVec;
        TileRequest[] outArr;
        int fresh;
        // Missing tiles are downloaded and removed from the array. Stale tiles (state differs from
        // a known server version while the engine runs) are downloaded but stay in the array, so
        // they also reach the worker.
        if (GameEngine.isEnabled()) {
            outVec = new Vector();

            for(n = 0; n < count; ++n) {
                if (requests[n] != null) {
                    if (requests[n].height == 0) {
                        outVec.addElement(requests[n]);
                        requests[n] = null;
                    } else if (this.serverVersion != Integer.MAX_VALUE && requests[n].state != (byte)this.serverVersion && GameEngine.isRunning()) {
                        outVec.addElement(requests[n]);
                    }
                }
            }

            if (outVec.size() > 0) {
                this.enqueueNew(outVec);
            }
        } else {
            // With the engine disabled nothing is downloaded; requests with no local data are
            // simply dropped.
            for(n = 0; n < count; ++n) {
                if (requests[n].height == 0) {
                    requests[n] = null;
                }
            }
        }

        if (this.worker != null) {
            fresh = 0;

            int i;
            for(i = 0; i < count; ++i) {
                if (requests[i] != null) {
                    ++fresh;
                }
            }

            // Compacts the surviving requests into an exact-size array so the worker gets a single
            // batch.
            if (fresh > 0) {
                outArr = new TileRequest[fresh];
                int j = 0;

                for(i = 0; i < count; ++i) {
                    if (requests[i] != null) {
                        outArr[j++] = requests[i];
                    }
                }

                this.worker.submitBatch(outArr);
            }
        }

    }

    /**
     * Returns the locally stored record for a tile key, in the layout decoded by setItems and
     * hasEntry.
     */
    protected abstract long packedState(long tileKey);

    protected AbstractLoader(String key) {
        this.serverVersion = Integer.MAX_VALUE;
        this.url = null;
        this.level = 255;
        this.closed = false;
        this.worker = null;
        this.entries = new Vector();
        this.key = key;
        // The worker thread starts during construction, before any subclass constructor body has
        // run.
        this.worker = new TileLoader(this);
        this.worker.spawnThread();
    }

    public void setMode(int level) {
        this.level = level;
        this.worker.setMode(level);
    }

    public void setTitle(String layerName) {
        if (this.worker != null) {
            this.worker.clearQueue();
        }

        // Drops the worker's queue and cancels pool work for the named layer; the name is passed
        // on, not stored in url.
        TileWorkerPool.getInstance().cancelLayer(layerName);
    }

    /**
     * stopped is set before notifyAll, so a worker thread waiting on its own monitor wakes and
     * sees it. Clearing the field afterwards makes the later null checks skip the worker.
     */
    public void commit() {
        this.closed = true;
        TileLoader worker = this.worker;
        if (worker != null) {
            worker.stopped = true;
            synchronized(worker) {
                this.worker.notifyAll();
            }
            this.worker = null;
        }
    }

    public void setListener(TileLayer layer) {
    }

    /**
     * Removes every pending request for the key, scanning backwards so removals do not shift
     * unvisited indexes; with submit true, each removed request is also handed to the worker.
     */
    public synchronized void setFlag(long tileKey, boolean submit) {
        for(int idx = this.entries.size() - 1; idx >= 0; --idx) {
            TileRequest request = (TileRequest)this.entries.elementAt(idx);
            if (request.key == tileKey) {
                if (this.worker != null && submit) {
                    this.worker.submitRequest(request);
                }

                this.entries.removeElementAt(idx);
            }
        }

    }

    /**
     * Emits one ALPHABET character per 5 bits, least significant group first; for example 33
     * (binary 100001) gives index 1 twice, i.e. "KK", and 0 gives an empty string.
     */
    protected String encodeKey(long value) {
        StringBuffer buffer = new StringBuffer(7);

        while(value != 0L) {
            buffer.append(ALPHABET[(int)((long)31 & value)]);
            value >>= 5;
        }

        return buffer.toString();
    }

    /**
     * Drops every pending request for the key and calls GameEngine.setDelay once per dropped copy.
     */
    public synchronized void seek(long tileKey) {
        for(int idx = this.entries.size() - 1; idx >= 0; --idx) {
            if (((TileRequest)this.entries.elementAt(idx)).key == tileKey) {
                GameEngine.setDelay(tileKey);
                this.entries.removeElementAt(idx);
            }
        }

    }

    /**
     * Every request is added to entries, but a key goes to the pool only if no entry held it yet.
     * Because entries grows inside the loop, a key repeated in the same call is requested once.
     * All new keys are sent as one batch in tiles[0], with this loader as store and url as the
     * layer name.
     */
    protected synchronized void enqueueNew(Vector requests) {
        Vector newKeys = new Vector();
        TileWorkerPool pool = TileWorkerPool.getInstance();

        TileRequest request;
        boolean known;
        int idx;
        for(idx = 0; idx < requests.size(); ++idx) {
            request = (TileRequest)requests.elementAt(idx);
            known = false;

            for(int k = 0; k < this.entries.size(); ++k) {
                if (((TileRequest)this.entries.elementAt(k)).key == request.key) {
                    known = true;
                    break;
                }
            }

            if (!known) {
                newKeys.add(Long.valueOf(request.key));
            }

            this.entries.addElement(request);
        }

        if (newKeys.size() > 0) {
            app.tiles.TileRequest batch = new app.tiles.TileRequest();
            batch.store = this;
            batch.layerName = this.url;
            batch.tiles = new long[1][];
            idx = newKeys.size();
            long[] keys = new long[idx];

            for(int m = 0; m < idx; ++m) {
                keys[m] = (Long)newKeys.get(m);
            }

            batch.tiles[0] = keys;
            pool.enqueue(batch);
        }

    }

    /**
     * MapTileLayer instances skip the version query, so their serverVersion stays at
     * Integer.MAX_VALUE and setItems never refetches their tiles as stale. For other layers the
     * version arrives asynchronously and is written only if the request was sent.
     */
    public void setPath(String layerName) {
        this.url = layerName;
        if (!(this instanceof MapTileLayer)) {
            ApiService.getTileVersion(0L, layerName, new ResponseListener() {
                public void onComplete(Request request) {
                    if (request.sent) {
                        JsonItem response = request.parseResponse();
                        int version = response.getIntByKey("version");
                        AbstractLoader.this.serverVersion = version;
                    }

                }
            });
        }

    }

    public String getKey() {
        return this.key;
    }

    public String getName3() {
        return this.key;
    }

    /**
     * Queued loads are dropped; subclasses close their files.
     */
    public void close() {
        if (this.worker != null) {
            this.worker.clearQueue();
        }
    }

    /**
     * Hands this loader to TileCache.release; final like destroy.
     */
    public final void flush() {
        TileCache.release(this);
    }

    public void writeInts(int[] values) {
        this.worker.setTertiaryIndex(values);
    }

    public void reset() {
    }

    /**
     * Data is kept only if its first byte is 0, 1, -1 or 2, it starts with a GIF header, or
     * FileUtil.isImageData accepts it. The version is stored truncated to a byte, the same width
     * as the state byte that setItems compares.
     */
    public synchronized void onComplete(Request request) {
        if (request.sent) {
            JsonItem response = request.parseResponse();
            int version = response.getIntByKey("version");
            byte[] data = response.getBytesByKey("data");
            if (data != null && data.length != 0) {
                byte first = data[0];
                // 71, 73, 70 is the "GIF" header
                if (first == 0 || first == 1 || first == -1 || first == 2 || first == 71 && data[1] == 73 && data[2] == 70 || FileUtil.isImageData(data, 0, data.length)) {
                    this.writeEntry(request.id, data, (byte)version);

                    // Every pending copy of the key gets the same data and goes back to the
                    // worker, which is read once into a local because commit may clear the field
                    // concurrently.
                    for(int idx = this.entries.size() - 1; idx >= 0; --idx) {
                        TileRequest pending = (TileRequest)this.entries.elementAt(idx);
                        if (pending.key == request.id) {
                            pending.data = data;
                            TileLoader loader;
                            if ((loader = this.worker) != null) {
                                loader.submitRequest(pending);
                            }
                        }
                    }
                }
            }
        }

        // Runs whether or not the download succeeded, so a rejected or failed response still
        // clears the key's pending requests, and a later enqueueNew will request that key again.
        int idx = this.entries.size() - 1;

        while(true) {
            if (idx < 0) {
                return;
            }

            if (((TileRequest)this.entries.elementAt(idx)).key == request.id) {
                this.entries.removeElementAt(idx);
            }

            --idx;
        }
    }
}
