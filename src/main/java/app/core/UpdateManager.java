/*
 * Calls each registered Listener's onUpdate at most once per its interval in milliseconds. The
 * check happens whenever updateAll runs. Removal is deferred: markRemoved collects listeners, and
 * the next updateAll drops them before updating. A removal requested during a pass therefore takes
 * effect on the following pass. register ignores a listener that is already present.
 */
package app.core;

import app.GameEngine;
import app.util.Listener;

import java.util.Vector;

public class UpdateManager {

    Vector<UpdateEntry> updatables = new Vector<UpdateEntry>();

    Vector<Listener> removed = null;

    public void flushRemoved() {
        if (removed != null) {
            // Walks backwards so that removing an index does not shift entries not yet visited.
            // Matching uses equals.
            for (int a = updatables.size() - 1; a >= 0; a--) {
                UpdateEntry entry = updatables.get(a);
                if (removed.contains(entry.updatable)) {
                    updatables.remove(a);
                }
            }

            removed.removeAllElements();
            removed = null;
        }
    }


    public void updateAll() {

        try {
            // Writes the shared GameEngine.startTime, which the interval checks and other engine
            // code read.
            GameEngine.startTime = System.currentTimeMillis();


            flushRemoved();


            for (int a = 0; a < updatables.size(); a++) {

                UpdateEntry entry = updatables.elementAt(a);

                // The test is strict: with interval 1000 and lastRun 5000, the entry runs once
                // startTime reaches 6001. lastRun starts at 0, so new entries run on their first
                // pass.
                if ((GameEngine.startTime - entry.lastRun) > entry.interval) {


                    try {
                        entry.updatable.onUpdate();
                        // Left unchanged when onUpdate throws, so a failing listener is retried on
                        // the next pass.
                        entry.lastRun = GameEngine.startTime;
                    } catch (Exception e) {


                        GameEngine.logError(-2028, e);
                        GameEngine.logTrace("UpdateThread " + entry.updatable.getClass().getName() + " " + e.getMessage());
                    }

                }


            }

        } catch (Exception e) {

            GameEngine.logError(-1013, e);
        }

    }

    public void register(int interval, Listener updatable) {

        boolean exists = false;
        for (int a = updatables.size() - 1; a >= 0; a--) {

            // Duplicates are detected by identity. A second registration only logs a trace and
            // keeps the original interval.
            if (updatables.get(a).updatable == updatable) {
                exists = true;
                break;
            }
        }
        if (exists) {

            GameEngine.logTrace("regesterUpdatable exist " + updatable.getClass().getName());


        } else {
            updatables.addElement(new UpdateEntry(interval, updatable));
        }

    }


    /**
     * Marks an updatable to be removed on the next update pass.
     *
     * @param updatable the updatable to remove
     */
    public void markRemoved(Listener updatable) {

        // Created on demand. flushRemoved sets it back to null once the removals are applied.
        if (removed == null) {
            removed = new Vector<Listener>();
        }

        removed.addElement(updatable);

    }
}
