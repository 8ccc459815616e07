package app.track3;

import app.GameEngine;
import app.map4.Track;
import app.util.TrackPoint;

/**
 * Route mode of the recorder: walks the points of a planned route and hands each to the recorder
 * as a sample, one a second, with altitude, speed and heading left at zero (the samples route mode
 * keeps), so the route is recorded as if it were driven.
 */
public class RouteTracker extends Thread {
    final Track route;
    final TrackRecorder recorder;

    public RouteTracker(Track route, TrackRecorder recorder) {
        this.route = route;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < route.count(); i++) {
                TrackPoint p = route.getChild(i);
                if (p == null) {
                    continue;
                }
                TrackPoint w = (TrackPoint) p.clone();
                w.convertTo((byte) 1);
                recorder.onSample(1, (int) (System.currentTimeMillis() / 1000L), w.y, w.x, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            // stopped (TrackRecorder.stopRoute)
        } catch (Exception e) {
            GameEngine.logException(e);
        }
    }
}
