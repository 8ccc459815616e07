/*
 * Collects posted events and hands them out in batches. post applies per-code rules: code 7 is
 * coalesced and code 14 is de-duplicated. drain empties the queue into an array. The lock's
 * acquire and release bracket each change to the shared vector.
 */
package app.core;

import geo.coords.RequestThrottle;

import java.util.Vector;

public class EventQueue {

    Vector queue = new Vector();
    RequestThrottle lock = new RequestThrottle();

    /**
     * Returns null when nothing is queued. Otherwise it returns a snapshot in posting order and
     * empties the queue.
     */
    public Event[] drain() {

        if (queue.size() > 0) {
            lock.acquire();
            Event[] events = new Event[queue.size()];
            queue.copyInto(events);
            queue.removeAllElements();
            lock.release();

            return events;
        }

        return null;
    }

    public synchronized void post(Event evtData) {
        lock.acquire();
        // A newer code-7 event overwrites the queued one in its slot, so it keeps the older
        // event's place in line.
        if (evtData.code == 7) {  // only one queued event of this code is kept

            boolean found = false;
            for (int x = 0; x < queue.size(); x += 1) {
                Event e = (Event) queue.elementAt(x);
                if (e.code == 7) {
                    queue.setElementAt(evtData, x);
                    found = true;
                    evtData = null;
                    break;
                }
            }

            if (!found) {
                queue.addElement(evtData);
            }

        } else if (evtData.code == 14) {
            // Event does not override equals, so this skips only the very same code-14 object
            // posted twice.
            if (!queue.contains(evtData)) {
                queue.addElement(evtData);
            }
        } else {

            queue.addElement(evtData);
        }

        lock.release();
    }


}
