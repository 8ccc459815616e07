/*
 * Holds the state of one motion-tracking session as public fields that other code reads and
 * updates: the latest location and sample time, the bearing, speed totals, counters, a sample list
 * and a retry timer. It also has one rate for the whole class, chosen from an integer setting.
 */
package app.motion;

import app.GameEngine;
import app.GeoPoint;
import app.util.RetryTimeout;

import java.util.Vector;

public class MotionTracker {
    public RetryTimeout timer;  // a timer to control the retrying loop.
    public GeoPoint loc;  // recent location
    public long lastSampleTime;    // the time of latest sample
    public double lastBearing;
    public Vector samples;
    public boolean firstSample;
    public double speedSum, avrgSpeed;
    public int sampleCnt, sampleTotal, pntsOnRoute;
    public boolean active;
    /**
     * Set once when the class is loaded, so a later change to the setting has no effect until
     * something assigns rate again.
     */
    public static double rate = computeRateSetting();
    public double readRateSetting;

    public static double computeRateSetting() {
        // Setting values 0 to 4 map to rising rates. A missing setting reads as 1, and any value
        // outside 0 to 4 lands on default, which falls through into case 1, so both give 0.03.
        switch (GameEngine.getIntSetting("NADA", 1)) {
            case 0:
                return 0.01;
            default:
            case 1:
                return 0.03;
            case 2:
                return 0.05;
            case 3:
                return 0.1;
            case 4:
                return 0.3;
        }
    }

    public MotionTracker() {
        readRateSetting = 0;
        lastBearing = -1;
        sampleCnt = 0;
        timer = new RetryTimeout(10000, 60000);
        sampleTotal = 0;
        pntsOnRoute = 0;
        active = false;
        loc = null;         // recent location
        lastSampleTime = 0;    // the timestamp of latest sample
        speedSum = 0.0D;
        avrgSpeed = 0.0D;
        firstSample = true;
        samples = new Vector();
    }


}
