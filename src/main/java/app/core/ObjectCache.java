/*
 * Fixed-size cache matched by key equals, with least-recently-used replacement. Access times come
 * from GameEngine.startTime, so entries touched in the same tick tie. get refreshes an entry's
 * time.
 */
package app.core;

import app.GameEngine;

public class ObjectCache {

    Entry[] entries = null;

    public ObjectCache(int cacheSize) {

        entries = new Entry[cacheSize];
        for (int a = 0; a < entries.length; a++) {

            entries[a] = new Entry();
        }

    }

    /**
     * A slot whose key equals the new key is reused. Otherwise the oldest slot is chosen, and ties
     * go to the lowest index. For example, times 500, 200 and 200 pick slot 1. Empty slots have
     * time 0, so they fill first. A size of 0 or a null key throws.
     */
    public void put(Object key, Object value) {
        int cur = 0;
        long smallest = entries[0].lastAccess;
        for (int a = 0; a < entries.length; a++) {

            if (key.equals(entries[a].key)) {
                cur = a;
                break;
            }

            if (entries[a].lastAccess < smallest) {
                cur = a;
                smallest = entries[a].lastAccess;
            }
        }
        entries[cur].key = key;
        entries[cur].lastAccess = GameEngine.startTime;
        entries[cur].value = value;

    }

    public Object get(Object key) {

        // A null key returns null rather than throwing.
        if (key == null) {
            return null;
        }

        for (int a = 0; a < entries.length; a++) {

            if (key.equals(entries[a].key)) {
                entries[a].lastAccess = GameEngine.startTime;
                return entries[a].value;
            }

        }

        return null;
    }

    @Override
    public String toString() {
        String out = "Cache len " + entries.length + "\n";
        for (int a = 0; a < entries.length; a++) {
            if (entries[a].key != null) {
                out += a + " " + entries[a].key.toString() + "\n";
            }
        }

        return out;
    }


    /**
     * One slot. Slots are created empty and are never removed, only overwritten.
     */
    class Entry {


        Object key = null;
        Object value = null;
        long lastAccess = 0;

    }
}
