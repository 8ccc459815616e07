/*
 * Resolves tile requests through AbstractLoader.getEntry and hands each result to the request's
 * owner as data, a listener or an image. While paused, submissions are resolved at once on the
 * caller's thread. Otherwise single requests go to pendingRequests and arrays to queuedBatches,
 * and a notify wakes the worker thread. Each pass of run takes all pending singles, or else one
 * batch. It checks cancelRequested before each item and waits on this object when both queues are
 * empty. The index arrays and mode set through the setters are passed along to every setData call.
 */
package app.map4;

import java.util.Vector;

import app.GameEngine;
import app.drawing2.BitmapHolder;

class TileLoader implements Runnable {
    /**
     * When true, submissions are resolved immediately, and run skips its start-up delay and the
     * yield between tiles.
     */
    boolean paused = false;

    /**
     * These three arrays and mode are passed by reference to each setData call, so a setter
     * applied between requests changes what later tiles receive.
     */
    int[] primaryIndex = null;
    int[] secondaryIndex = null;
    int[] tertiaryIndex = null;

    volatile int mode = 0;

    boolean stopped = false;

    /**
     * Set by clearQueue and checked before each item in run, so a batch in progress stops at its
     * next request. It is reset whenever new work is taken and after each batch.
     */
    volatile boolean cancelRequested = false;

    /** -1 = accept all layers; >= 0 = only accept this layer index. */
    volatile int layerFilter = -1;

    private AbstractLoader tileSource;

    /**
     * Single requests. Each pass of run takes all of them at once, and before any queued batch.
     */
    private volatile Vector pendingRequests = new Vector();
    /**
     * Whole arrays from submitBatch, taken one per pass in arrival order.
     */
    private volatile Vector queuedBatches = new Vector();

    TileLoader(AbstractLoader tileSource) {
        this.tileSource = tileSource;
    }

    void clearQueue() {
        // Only queued batches are dropped; requests already in pendingRequests remain and are
        // still processed.
        synchronized (queuedBatches) {
            queuedBatches.removeAllElements();
            cancelRequested = true;
        }
    }

    /**
     * Runs synchronously on the caller's thread. Null entries are skipped, and any result that is
     * neither a byte array nor a tile listener is passed on as a bitmap.
     */
    public void processBatch(TileRequest[] batch) {
        if (batch != null) {
            for (int i = 0; i < batch.length; i++) {
                TileRequest req = batch[i];

                if (req == null) {
                    continue;
                }

                Object entry = tileSource.getEntry(req.key, req.kind);
                if (entry instanceof byte[]) {
                    byte[] data = (byte[]) entry;
                    req.data = data;
                    req.owner.setData(data, req.key,
                            primaryIndex, secondaryIndex, tertiaryIndex, mode);
                }
                else if (entry instanceof TileImage.TileListener) {
                    req.owner.setListener((TileImage.TileListener) entry);
                }
                else {
                    req.owner.setImage((BitmapHolder) entry, req.key);
                }
            }
        }
    }

    public void submitRequest(TileRequest req) {
        if (paused) {
            // Unlike run, this path passes empty byte arrays to setData and never removes keys
            // from tileSource.
            Object entry = tileSource.getEntry(req.key, req.kind);

            if (entry instanceof byte[]) {
                byte[] data = (byte[]) entry;
                req.data = data;
                req.owner.setData(data, req.key, primaryIndex,
                        secondaryIndex, tertiaryIndex, mode);
            }
            else if (entry instanceof TileImage.TileListener) {
                req.owner.setListener((TileImage.TileListener) entry);
            }
            else {
                req.owner.setImage((BitmapHolder) entry, req.key);
            }
        }
        else {
            synchronized (pendingRequests) {
                pendingRequests.addElement(req);
            }
            // notify must hold this object's monitor; it wakes run if it is waiting for work.
            synchronized (this) {
                notify();
            }
        }
    }

    public void submitBatch(TileRequest[] requests) {
        if (paused) {
            processBatch(requests);
        }
        else {
            synchronized (queuedBatches) {
                queuedBatches.addElement(requests);
            }
            synchronized (this) {
                notify();
            }
        }
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void setTertiaryIndex(int[] tertiaryIndex) {
        this.tertiaryIndex = tertiaryIndex;
    }

    void setSecondaryIndex(int[] secondaryIndex) {
        this.secondaryIndex = secondaryIndex;
    }

    void setPrimaryIndex(int[] primaryIndex) {
        this.primaryIndex = primaryIndex;
    }

    void spawnThread() {
        // Threads are named "MCR:" plus a static counter, giving "MCR:0", "MCR:1" and so on across
        // all loaders.
        new Thread(this, "MCR:" + (threadCount++)).start();
    }

    static int threadCount = 0;

    @Override
    public void run() {
        try {
            // Paired with onLoad in the finally block, so both run once per thread however the
            // loop ends.
            GameEngine.onStart();

            while (!tileSource.closed) {
                if (!this.paused) {
                    Thread.sleep(20);
                    // Wait until the engine has been running long enough
                    do {
                        // After a 20 ms pause, polls every 50 ms until GameEngine.getElapsedTime()
                        // reaches 150 or the source closes.
                        if (GameEngine.getElapsedTime() >= 150) {
                            break;
                        }
                        Thread.sleep(50);
                    }
                    while (!tileSource.closed);
                }

                boolean workDone = false;
                TileRequest[] requests = null;

                synchronized (pendingRequests) {
                    // Copying and clearing happen under one lock, so a request added meanwhile
                    // lands in the next pass rather than being lost.
                    if (pendingRequests.size() > 0) {
                        requests = new TileRequest[pendingRequests.size()];
                        pendingRequests.copyInto(requests);
                        pendingRequests.removeAllElements();
                        cancelRequested = false;
                    }
                }

                if (requests == null) {
                    synchronized (queuedBatches) {
                        if (queuedBatches.size() > 0) {
                            requests = (TileRequest[]) queuedBatches
                                    .firstElement();
                            queuedBatches.removeElementAt(0);
                            // Cleared in the same step as the take so a cancel made earlier does
                            // not abort this new work.
                            cancelRequested = false;
                        }
                    }
                }

                if (requests != null) {

                    for (int i = 0; i < requests.length; i++) {
                        if (cancelRequested) {
                            cancelRequested = false;
                            workDone = true;
                            break;
                        }

                        TileRequest req = requests[i];
                        if (req == null) {
                            continue;
                        }
                        // The layer is read from the key bits from 40 upward. Key (3L << 40) | 5
                        // gives 3, so that request passes only when layerFilter is -1 or 3.
                        if (layerFilter >= 0
                                && (req.key >> 40) != layerFilter) {
                            continue;
                        }

                        Object entry = tileSource.getEntry(req.key, req.kind);
                        if (entry instanceof byte[]) {
                            byte[] data = (byte[]) entry;
                            req.data = data;
                            // A non-empty array goes to the owner and is removed from tileSource
                            // if the owner's state is still 0 afterwards. An empty array is always
                            // removed.
                            if (data.length > 0) {
                                req.owner.setData(data, req.key,
                                        primaryIndex, secondaryIndex,
                                        tertiaryIndex, mode);
                                if (req.owner.state == 0) {
                                    tileSource.remove(req.key);
                                }
                            }
                            else {
                                tileSource.remove(req.key);
                            }
                        }
                        else if (entry != null) {
                            if (entry instanceof BitmapHolder) {
                                req.owner.setImage((BitmapHolder) entry, req.key);
                            }
                            else if (entry instanceof TileImage.TileListener) {
                                req.owner.setListener((TileImage.TileListener) entry);
                            }
                        }

                        if (!this.paused) {
                            try {
                                Thread.yield();
                            }
                            catch (Exception e) {
                                GameEngine.logError(-1134, e);
                            }
                        }
                    }

                    // Setting workDone makes the loop look for more work at once instead of
                    // waiting.
                    cancelRequested = false;
                    workDone = true;
                }

                if (!workDone) {
                    synchronized (this) {
                        try {
                            // Emptiness is rechecked while holding this monitor, which submitters
                            // must also take to notify. Work added before the check is therefore
                            // seen, and work added after it wakes the wait.
                            if (pendingRequests.isEmpty() && queuedBatches.isEmpty()) {
                                wait();
                            }
                        }
                        catch (Exception e) {
                            GameEngine.logError(-1135, e);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            GameEngine.logError(2049, e);
        }
        catch (Error e) {
            // On an Error, a replacement thread is started before this one ends; then a collection
            // is requested and the trace printed.
            spawnThread();
            System.gc();
            e.printStackTrace();
        } finally {
            GameEngine.onLoad();
        }
    }
}
