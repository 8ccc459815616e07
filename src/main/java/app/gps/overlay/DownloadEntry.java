package app.gps.overlay;

import app.util.IntRect;

/**
 * The screen rectangle of one marked or labelled track point, kept for touch hit-testing.
 */
public class DownloadEntry {
    public final int index;
    public final IntRect bounds;

    public DownloadEntry(int index, IntRect bounds) {
        this.index = index;
        this.bounds = bounds;
    }
}
