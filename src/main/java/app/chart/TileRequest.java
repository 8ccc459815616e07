package app.chart;

import app.GameEngine;
import app.map4.Track;

/**
 * Replay of a route (RouteLayer.startAnimation): its thread moves the track's anchor and current
 * point on by one point every STEP_MS and repaints. progress is the track time replayed so far,
 * in hours. pause and resume hold and continue the replay; cancel ends it. A replay that reaches
 * the last point hands back to the layer through release.
 */
public class TileRequest implements Runnable {
    static final int STEP_MS = 40;

    final Track track;
    final RouteLayer layer;
    public volatile double progress;
    volatile boolean paused;
    volatile boolean cancelled;
    final Thread thread = new Thread(this);

    public TileRequest(Track track, RouteLayer layer) {
        this.track = track;
        this.layer = layer;
        this.thread.setDaemon(true);
    }

    @Override
    public void run() {
        try {
            int count = this.track.count();
            for (int i = 1; i < count && !this.cancelled; i++) {
                while (this.paused && !this.cancelled) {
                    Thread.sleep(100);
                }
                if (this.cancelled) {
                    return;
                }
                this.track.setAnchor(i);
                this.track.currentIndex = i;
                this.progress = (this.track.getChild(i).time - this.track.getChild(0).time) / 3600.0;
                GameEngine.requestRepaint();
                Thread.sleep(STEP_MS);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (!this.cancelled) {
            this.layer.release();
        }
    }

    public void start() {
        this.thread.start();
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void cancel() {
        this.cancelled = true;
        this.thread.interrupt();
    }
}
