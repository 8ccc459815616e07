/*
 * Builds a fixed list of two handler entries when constructed, one for TrackingManager and one for
 * LocationTracker, and returns that same list to callers.
 */
package app.tracking;

import java.util.Vector;

import app.GameEngine;

public class HandlerRegistry {

    Vector handlers = null;

    public HandlerRegistry() {
        handlers = new Vector();
        try {
            int steps[] = TrackingManager.distanceSteps;
            handlers.addElement(new HandlerEntry(TrackingManager.class, 202, null, null, null));

            handlers.addElement(new HandlerEntry(LocationTracker.class, 209, null, "", null));
        }
        catch (Exception ex) {
            GameEngine.logError(-1224, ex);
        }
    }

    public Vector getHandlers() {
        return handlers;
    }
}
