/*
 * Reports the map position to the network while tracking is on. setPosition or startTracking marks
 * a pending update. A later isEnabled call sends the current point for reverse geocoding once the
 * wait and readiness checks pass, and onComplete hands the returned text to the network manager. A
 * menu item toggles tracking, and attach starts tracking at once.
 */
package app.tracking;

import app.GameEngine;
import app.map4.BaseComponent;
import app.json.Request;
import app.json.ResponseListener;
import app.json.JsonItem;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.ApiService;
import app.util.IntPoint;
import plugin.Context;
import plugin.Handler;

public class LocationTracker extends BaseComponent implements Handler, Listener, ResponseListener {

    @Override
    public void setState(int code) {
    }

    @Override
    public void onComplete(Request request) {
        // Reset before the checks below, so a reply that is ignored still lets the next request go
        // out.
        readyToSend = true;
        // Replies that arrive after tracking has stopped, and requests that were never sent, do
        // not change the location data.
        if (active && request.sent) {
            JsonItem jsonContent = request.parseResponse();
            // The text is passed on only when the first element of the reply is 0.
            if (jsonContent.getIntAt(0) == 0) {
                GameEngine.getNetworkManager().setLocationData(jsonContent.getStringAt(1));
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Returns false on every path; its real effect is the request it may send. A send needs
        // all of these: a pending move, at least 2000 ms since lastUpdateTime (compared with
        // GameEngine.startTime), no outstanding request, and an enabled engine.
        if (!moved) {
            return false;
        }

        long now = GameEngine.startTime;
        // Every qualifying move also resets lastUpdateTime, so movement keeps pushing the send
        // back. For example, a move at 1000 blocks a send at 2500 and allows one at 3000.
        if (now - lastUpdateTime < 2000L || !readyToSend) {
            return false;
        }
        if (!GameEngine.isEnabled()) {
            return false;
        }
        else {
            IntPoint point = callback.getCurrentPoint();
            // The sent point is recorded so setPosition measures movement from it rather
            // than from the last reading.
            lastX = point.x;
            lastY = point.y;
            moved = false;
            lastUpdateTime = now;
            ApiService.regeocode(0L, point.x, point.y, this);
            // Stays false until onComplete runs, so at most one geocoding request is in flight at
            // a time.
            readyToSend = false;
            return false;
        }
    }

    @Override
    public void onEvent(NamedItem code) {
        // Flips the tracking state, then sets the menu item's check mark to match the new state.
        if (active) {
            stopTracking();
        } else {
            startTracking();
        }
        ((MenuItem)code).setChecked(active);
    }

    @Override
    public boolean attach(Context context, MenuItem menuItem) {
        attachedItem = menuItem;

        startTracking();
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }


    volatile int lastX;
    volatile int lastY;
    volatile long lastUpdateTime = 0L;
    volatile boolean readyToSend = true;
    int updateIntervalMs = 2000;
    volatile boolean moved;
    volatile boolean active;

    MenuItem attachedItem = null;

    public LocationTracker() {
        moved = false;
        active = false;
    }

    @Override
    public void setPosition(int i, int j) {
        // A move counts only when either coordinate is at least 5000 away from the last sent
        // point. With lastX at 100000, an i of 104999 is ignored and 105000 counts.
        if (active && (Math.abs(i - lastX) >= 5000 || Math.abs(j - lastY) >= 5000)) {
            lastUpdateTime = GameEngine.startTime;
            moved = true;
        }
    }


    public void stopTracking() {
        GameEngine.getNetworkManager().unregister(this);
        active = false;
        // Clears the shared location text so no old position stays visible after tracking stops.
        GameEngine.getNetworkManager().setLocationData("");
        GameEngine.requestRepaint();
    }

    public void startTracking() {
        GameEngine.getNetworkManager().register(this);
        // Setting moved lets the first request go out without waiting for real movement.
        moved = true;
        active = true;
    }
}
