/*
 * A background thread that downloads one host's tile requests through 16 TileFetchThread workers,
 * which it creates and starts in its constructor. run walks each request's layer, zoom level and
 * tile key. It skips tiles whose URL is null or that the store already holds, and hands the rest
 * to the first worker that accepts. currentLayerName, currentLevel and progress are published for
 * the host to draw. At the end it stops the workers and, unless stopped, reports to the host.
 */
package app.tiles;

import app.GameEngine;
import app.util.RetryTimeout;

import java.util.Vector;

public class TileDownloader extends Thread {
    boolean stopped;
    int currentLevel;
    String currentLayerName;
    int progress;
    TileFetchThread[] workers;
    TileDownloadHost host;
    final int workerCount = 16;

    TileDownloader(TileDownloadHost host) {
        this.stopped = false;
        this.currentLevel = 0;
        this.currentLayerName = null;
        this.progress = 0;
        this.workers = new TileFetchThread[workerCount];
        this.host = host;
        for (int i = 0; i < this.workers.length; i++) {
            this.workers[i] = new TileFetchThread();
            this.workers[i].start();
        }
    }

    public void requestStop() {
        // Read only by the request and level loops, so handing out the current level's keys
        // continues until that level is done.
        this.stopped = true;
    }

    @Override
    public void run() {
        // Repaints are requested only when this reports expiry, not for every tile.
        RetryTimeout retryTimeout = new RetryTimeout(1000, 1000);
        Vector<TileRequest> requests = this.host.buildTileRequests();
        for (int reqIdx = 0; reqIdx < requests.size() && !this.stopped; reqIdx++) {
            TileRequest req = requests.get(reqIdx);
            TileSource src = TileSourceRegistry.getInstance().getSource(req.layerName);
            if (src != null) {
                this.currentLayerName = req.layerName;
                this.progress = 0;
                int depth = req.tiles.length - 1;
                for (int level = 0; level <= depth && !this.stopped; level++) {
                    long[] keys = req.tiles[level];
                    if (keys != null) {
                        this.currentLevel = level;
                        int totalCount = keys.length;
                        int i = 0;
                        for (long key : keys) {
                            i++;
                            // The percentage of this level's keys reached so far; the 3rd of 8
                            // gives 300 / 8 = 37.
                            this.progress = (i * 100) / totalCount;
                            // The low 20 bits give the tile x and the next 20 bits the tile y; the
                            // level comes from the array index instead.
                            int tx = (int) (key & 1048575);
                            int ty = (int) ((key >> 20) & 1048575);
                            if (retryTimeout.isExpired()) {
                                GameEngine.requestRepaint();
                            }
                            String url = src.buildUrl(tx, ty, level);
                            if (url != null && !req.store.hasEntry(key, (byte) src.maxZoom)) {
                                // Wait until one of the workers accepts the tile.
                                while (true) {
                                    boolean ok = false;
                                    for (int j = 0; j < this.workers.length; j++) {
                                        ok = this.workers[j].submit(req.store, url, src.attribution, key, src.maxZoom);
                                        if (ok) {
                                            break;
                                        }
                                    }
                                    if (ok) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        try {
            // Waits five seconds before telling the workers to stop. Each worker gets its stopped
            // flag set, and idle ones are also notified under their own monitor, since notify
            // requires holding it.
            Thread.sleep(5000);
            for (int i = 0; i < this.workers.length; i++) {
                TileFetchThread thread = this.workers[i];
                thread.stopped = true;
                if (thread.isIdle()) {
                    synchronized (this.workers[i]) {
                        this.workers[i].notify();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A stopped run does not report: its host has already reversed the start by hand and may
        // have started another run since.
        if (!this.stopped) {
            this.host.onDownloadStopped();
        }
    }
}
