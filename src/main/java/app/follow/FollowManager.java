package app.follow;

import app.GameEngine;
import app.map4.FirmwareVersion;
import app.poi.PlayerMarker;
import app.tracking.TrackingManager;

/**
 * Holds the one player marker the map follows; the map centres on it while it is set.
 */
public class FollowManager {
    PlayerMarker target = null;

    public boolean isActive() {
        return target != null;
    }

    public void setTarget(PlayerMarker marker) {
        target = marker;
        if (marker != null && marker.getPosition() != null) {
            GameEngine.getNetworkManager().centerOn(marker.getPosition(), false);
        }
    }

    public PlayerMarker getTarget() {
        return target;
    }

    /** The marker of the tracked device or user with this id, or null. */
    public PlayerMarker findTarget(int id) {
        TrackingManager tm = (TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class);
        FirmwareVersion fv = tm != null ? tm.getTarget(id) : null;
        return fv != null ? fv.owner : null;
    }
}
