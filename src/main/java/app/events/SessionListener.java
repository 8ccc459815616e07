/*
 * Callback contract for a Node track: opened, a position changed or removed, a range moved, and
 * state changes carrying a TrackPoint.
 */
package app.events;

import app.util.Node;
import app.util.TrackPoint;

import app.ui2.MenuItem;

public interface SessionListener {
    void onOpened(Node track);

    void onItemChanged(Node track, int position);

    void onItemRemoved(Node track, int position);

    void onItemRangeMoved(int fromPosition, int toPosition, Node tack, int location, int code, MenuItem menu);

    void onStateChanged(Node track, int state, TrackPoint info);
}
