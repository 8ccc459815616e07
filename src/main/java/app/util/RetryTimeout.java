package app.util;

import app.GameEngine;

/**
 * Back-off timer checked against GameEngine.startTime. isExpired reports when more than
 * currentTimeout milliseconds have passed since the last tick and starts a new interval, while
 * backOff lengthens the interval up to maxTimeout. The defaults are 5000 and 120000 ms.
 */
public class RetryTimeout {
    int maxTimeout;
    int initialTimeout;
    public int currentTimeout;
    long lastTick;

    public RetryTimeout() {
        this.maxTimeout = 120000;
        this.initialTimeout = 5000;
        this.currentTimeout = 5000;
        this.lastTick = GameEngine.startTime;
    }

    public RetryTimeout(int minMillis, int maxMillis) {
        this.maxTimeout = 120000;
        this.initialTimeout = 5000;
        this.currentTimeout = 5000;
        this.lastTick = GameEngine.startTime;
        this.initialTimeout = minMillis;
        this.maxTimeout = maxMillis;
        this.currentTimeout = minMillis;
    }

    /**
     * Adds 1.5 times the current value plus 1000: 5000 becomes 13500, then 34750, then 87875, and
     * the next step's addition of 132812 reaches the maximum, so the value is set to 120000. The
     * addition, not the new total, is compared with the maximum, so a total can exceed maxTimeout
     * until the next call clamps it.
     */
    public void backOff() {
        if (this.currentTimeout > this.maxTimeout) {
            this.currentTimeout = this.maxTimeout;
        } else if (this.currentTimeout < this.maxTimeout) {
            int adder = this.currentTimeout * 3 / 2 + 1000;
            if (adder < this.maxTimeout) {
                this.currentTimeout += adder;
            } else {
                this.currentTimeout = this.maxTimeout;
            }
        }

    }

    public boolean isExpired() {
        // The comparison is strict, and a true result moves lastTick so the next interval starts
        // now.
        if (GameEngine.startTime - this.lastTick > (long) this.currentTimeout) {
            this.lastTick = GameEngine.startTime;
            return true;
        } else {
            return false;
        }
    }

    public void resetTimeout() {
        this.currentTimeout = this.initialTimeout;
    }

    public void restart(int offset, int timeout) {
        // Backdates the tick so the first expiry comes after just over offset milliseconds:
        // restart(1000, 5000) expires once slightly more than 1000 ms have passed.
        this.lastTick = GameEngine.startTime - (long) timeout + (long) offset;
        this.currentTimeout = timeout;
    }

    public void touch() {
        // Starts a new interval without changing its length.
        this.lastTick = GameEngine.startTime;
    }

    public void configure(int minMillis, int maxMillis) {
        this.initialTimeout = minMillis;
        this.maxTimeout = maxMillis;
        this.currentTimeout = minMillis;
    }
}
