package app.gps.overlay;

import app.util.TrackPoint;

/**
 * A point marker to draw on a track: its point index, screen position, size and highlight, and
 * for typed markers the point itself.
 */
class RouteMarker {
    final int index;
    final int x;
    final int y;
    final boolean small;
    final boolean highlighted;
    TrackPoint point;

    RouteMarker(int index, int x, int y, boolean small, boolean highlighted) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.small = small;
        this.highlighted = highlighted;
    }
}
