/*
 * Runs one tile download at a time on its own thread. submit() hands over a URL, query, tile key
 * and level while the thread is idle, and run() fetches the tile and writes it into the given
 * cache. The idle flag carries the handoff: submit() clears it and notifies while holding the
 * thread's monitor, and run() sets it again after the cache write, then waits for the next job.
 */
package app.tiles;

import app.json.Request;
import app.map4.MapDataSource;
import download.DownloadThread;

public class TileFetchThread extends Thread {
    boolean idle = true;
    boolean stopped = false;
    MapDataSource cache;
    String url = null;
    String query = null;
    long tileKey = 0L;
    int level = 0;
    int id;
    /**
     * Shared by all instances; each new thread takes the next id.
     */
    static int counter = 0;

    public TileFetchThread() {
        this.id = counter++;
    }

    /**
     * Returns false and changes nothing while a job is still pending, so the caller has to try
     * another thread or retry later.
     */
    public boolean submit(MapDataSource cache, String url, String query, long key, int level) {
        if (idle) {
            this.level = level;
            this.cache = cache;
            this.url = url;
            this.query = query;
            tileKey = key;
            synchronized(this) {
                notify();
                idle = false;
                return true;
            }
        } else {
            return false;
        }
    }

    byte[] fetchTile(String url, String query, long key) {
        Request request = new Request(0L);
        request.endpoint = url;
        request.baseUrl = query;
        // At most two attempts are made. An unsent request with a non-zero error code ends the
        // loop early, while an empty response is retried.
        for (int i = 0; i < 2; ++i) {
            DownloadThread.fetchTile(request);
            if (request.sent) {
                byte[] data = request.getResponseBytes();
                if (data != null && data.length != 0) {
                    return data;
                }
            } else {
                if (request.errorCode != 0) {
                    return null;
                }
            }
        }

        return null;
    }

    public boolean isIdle() {
        return idle;
    }

    @Override
    public void run() {
        while (!stopped) {
            synchronized(this) {
                if (!idle) {
                    byte[] data = this.fetchTile(url, query, tileKey);
                    if (data != null && data.length > 0) {
                        this.cache.writeEntry(tileKey, data, (byte)level);
                        // The flag records success or failure for the key, so a failed tile is
                        // marked as well.
                        this.cache.setFlag(tileKey, true);
                    } else {
                        this.cache.setFlag(tileKey, false);
                    }

                    idle = true;
                }

                try {
                    if (!stopped) {
                        wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
