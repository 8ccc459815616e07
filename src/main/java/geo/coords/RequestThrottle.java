/*
 * Lets one caller hold the gate at a time, but lets a waiter through once 1000 ms have passed
 * since the last acquire.
 */
package geo.coords;

import app.GameEngine;

public class RequestThrottle {
    volatile long lastUseTime = 0;
    volatile boolean inUse = false;

    public synchronized void acquire() {
        while (this.inUse && GameEngine.startTime - this.lastUseTime < 1000) {
            try {
                Thread.sleep(50);
            } catch (Exception err) {
                GameEngine.logError(-1004, err);
            }
            // Refreshing the shared clock here lets the 1000 ms wait run out.
            GameEngine.startTime = System.currentTimeMillis();
        }
        this.inUse = true;
        this.lastUseTime = GameEngine.startTime;
    }

    public void release() {
        this.inUse = false;
    }
}
