/*
 * A single shared thread that drains a queue of TileRequests through 16 TileFetchThread workers of
 * its own, taking the newest request first. For each tile key it calls setFlag(key, true) when the
 * store already holds the tile and setFlag(key, false) when no URL can be built. Otherwise it
 * waits for a worker to accept the tile. cancelLayer drops the queued requests for a layer and,
 * through currentLayerName, cuts short the request being processed for it. The loop ends when
 * cancelled is set or GameEngine.shutdownStarted is true, and the workers are then stopped.
 */
package app.tiles;

import app.GameEngine;

import java.util.Vector;

public class TileWorkerPool extends Thread {
    static volatile TileWorkerPool instance;
    final int workerCount;
    boolean cancelled;
    TileFetchThread[] workers;
    /**
     * Volatile so that a name set by cancelLayer on another thread is seen by the level and key
     * loops. It is cleared to null each time a request is taken, so a cancel affects only the
     * request running at that moment.
     */
    volatile String currentLayerName;
    Vector<TileRequest> requestQueue;

    private TileWorkerPool() {
        this.workerCount = 16;
        this.cancelled = false;
        this.workers = new TileFetchThread[16];
        this.currentLayerName = null;
        this.requestQueue = new Vector<>();
        for (int i = 0; i < this.workers.length; i++) {
            this.workers[i] = new TileFetchThread();
            this.workers[i].start();
        }
    }

    /**
     * Creates and starts the pool on the first call; later calls return the same instance.
     */
    public static TileWorkerPool getInstance() {
        if (instance == null) {
            instance = new TileWorkerPool();
            instance.start();
        }
        return instance;
    }

    public void enqueue(TileRequest req) {
        synchronized (this.requestQueue) {
            this.requestQueue.add(req);
        }
    }

    public void cancelLayer(String name) {
        synchronized (this.requestQueue) {
            // Walks backwards so that removing an element does not shift the ones not yet visited.
            for (int i = this.requestQueue.size() - 1; i >= 0; i--) {
                if (this.requestQueue.get(i).layerName.equals(name)) {
                    this.requestQueue.remove(i);
                }
            }
            this.currentLayerName = name;
        }
    }

    @Override
    public void run() {
        int i;
        while (!this.cancelled && !GameEngine.shutdownStarted) {
            // Sleeps half a second when the queue is empty; this size read is unlocked and is
            // rechecked below.
            if (this.requestQueue.size() == 0) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            } else {
                TileRequest req;
                synchronized (this.requestQueue) {
                    int lastIdx = this.requestQueue.size() - 1;
                    // cancelLayer may have emptied the queue between the size check and taking the
                    // lock.
                    if (lastIdx < 0) {
                        continue;
                    }
                    // Takes the most recently added request, so newer requests are served before
                    // older ones.
                    req = this.requestQueue.get(lastIdx);
                    this.requestQueue.remove(lastIdx);
                    this.currentLayerName = null;
                }
                String name = req.layerName;
                TileSource src = TileSourceRegistry.getInstance().getSource(name);
                int depth = req.tiles.length - 1;
                for (int level = 0; level <= depth && !this.cancelled && !name.equals(this.currentLayerName); level++) {
                    long[] keys = req.tiles[level];
                    if (keys != null) {
                        for (long key : keys) {
                            if (!name.equals(this.currentLayerName)) {
                                int tx = (int) (key & 1048575);
                                int ty = (int) ((key >> 20) & 1048575);
                                // Unlike TileDownloader, this takes the zoom level from bits 40 to
                                // 59 of the key, not from the array index.
                                int lvl = (int) ((key >> 40) & 1048575);
                                String url = null;
                                String attr = null;
                                if (src != null) {
                                    url = src.buildUrl(tx, ty, lvl);
                                    attr = src.attribution;
                                }
                                if (url != null) {
                                    // src is not null here, since a null src leaves url null.
                                    if (req.store.hasEntry(key, (byte) src.maxZoom)) {
                                        req.store.setFlag(key, true);
                                    } else {
                                        // Wait until one of the workers accepts the tile.
                                        while (true) {
                                            boolean submitted = false;
                                            for (i = 0; i < this.workers.length; i++) {
                                                submitted = this.workers[i].submit(req.store, url, attr, key, src.maxZoom);
                                                if (submitted) {
                                                    break;
                                                }
                                            }
                                            if (submitted) {
                                                break;
                                            }
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    req.store.setFlag(key, false);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        try {
            // Same shutdown as TileDownloader: each worker gets its stopped flag set, and idle
            // ones are also notified under their monitor.
            for (i = 0; i < this.workers.length; i++) {
                TileFetchThread worker = this.workers[i];
                worker.stopped = true;
                if (worker.isIdle()) {
                    synchronized (this.workers[i]) {
                        this.workers[i].notify();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
