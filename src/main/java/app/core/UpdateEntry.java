/*
 * Holds one listener with its update interval and last run time.
 */
package app.core;

import app.util.Listener;

class UpdateEntry {

    int interval;
    Listener updatable;
    long lastRun = 0;


    UpdateEntry(int interval, Listener updatable) {
        this.interval = interval;
        this.updatable = updatable;
    }
}
