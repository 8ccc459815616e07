/*
 * Keeps string settings in a static in-memory table that load() fills from the "key_data" store,
 * which holds a '|'-separated list of alternating keys and values. get() falls back to Settings2
 * for keys the table lacks. putAndNotify() updates the table, marks it dirty and calls both the
 * global listeners and the listeners registered for that key. save() writes the table back in the
 * same format and also writes an ini file through TileCache. load() must run first: until then get
 * returns null and puts store nothing, although listeners are still called.
 */
package app.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import app.GameEngine;
import app.core.KeyValueListener;
import app.settings.Settings2;
import app.map.FileStore;
import app.map2.TileCache;

public class ConfigStore {
    /**
     * Null until load() runs and again after dispose(); raw Hashtable whose values get() casts to
     * String.
     */
    static Hashtable cache;
    private static Vector<KeyValueListener> listeners = new Vector<>();
    /**
     * Maps one key to the listeners for that key only; lists are created on first registration,
     * and removeListener does not touch them.
     */
    private static HashMap<String, Vector<KeyValueListener>> keyedListeners = new HashMap<>();
    /**
     * Set by remove and putAndNotify when the table actually changes; save writes "key_data" only
     * while it is true.
     */
    static boolean dirty;

    public static void addListener(KeyValueListener listener) {
        // The contains check stops duplicates within the global list, but a listener registered
        // both globally and for a key receives that key's puts twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public static void addKeyedListener(KeyValueListener listener, String key) {
        Vector<KeyValueListener> listenerList = keyedListeners.get(key);
        if (listenerList == null) {
            listenerList = new Vector<>();
            keyedListeners.put(key, listenerList);
        }

        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }

    }

    public static void clearAndSave() {
        // Needs a loaded table, since cache is dereferenced without a null check.
        cache.clear();
        save();
    }

    public static void remove(String key) {
        if (cache != null) {
            // Only a key that was really present marks the table dirty, so removing an absent key
            // does not force a rewrite.
            if (cache.remove(key) != null) {
                dirty = true;
            }
        }

    }

    public static void load() {
        // Only the first call reads the store; later calls keep the in-memory values until
        // dispose() resets cache to null.
        if (cache == null) {
            cache = new Hashtable();
            String data = FileStore.readFile("key_data");
            if (data != null) {
                Vector parts = FileUtil.splitEscaped('|', data);

                // Entries are read in pairs and an odd trailing element is dropped: 5 parts give 2
                // entries and the fifth is ignored.
                for (int i = 0; i < parts.size() / 2; ++i) {
                    cache.put(parts.elementAt(i * 2), parts.elementAt(i * 2 + 1));
                }
            }
        }

    }

    public static String get(String key) {
        // Before load() even the Settings2 fallback is skipped.
        if (cache == null) {
            return null;
        } else {
            String value = (String) cache.get(key);
            if (value == null) {
                value = Settings2.getSetting(key);
            }

            return value;
        }
    }

    public static boolean isEnabled(String key) {
        String value = get(key);
        // Any value other than a missing one or exactly "0" counts as on, so "false" returns true.
        return value != null && !value.equals("0");
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return FileUtil.parseIntOr(value, defaultValue);
        }
    }

    public static long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        } else {
            // Unlike getInt, no default is passed to the parser, so a non-numeric stored value
            // throws NumberFormatException to the caller.
            return Long.parseLong(value);
        }
    }

    public static void removeListener(KeyValueListener listener) {
        // Removes the listener from the global list only.
        listeners.remove(listener);
    }

    /**
     * The ini write and the "key_data" write have separate catches, so a failure in the first does
     * not stop the second. The ini is written only when the scheme is not "gen", dirty is set or
     * the file is missing, and openWritable reports true.
     */
    public static void save() {
        try {
            String confstr;
            if (!TileCache.getScheme().equals("gen")) {
                confstr = "[conf]\nversion=7.16\ntype=" + TileCache.getScheme() + "\n";
                confstr = confstr + "cache_dir=" + GameEngine.getStringSetting("ImageCacheDir", "") + "\n";
                RecordStore f = TileCache.createFactory();
                try {
                    if (dirty || !f.exists("GpsMaps_Cache.ini")) {
                        if (f.openWritable("GpsMaps_Cache.ini")) {
                            // Truncating before writing at offset 0 keeps bytes from a longer
                            // earlier file from remaining after the new text.
                            f.truncate(0L);
                            f.seekWrite(0L);
                            f.writeString(confstr);
                        }
                    }
                } finally {
                    // Closing in finally releases the store even when a write throws; the
                    // exception then reaches the outer catch.
                    f.close();
                }
            }
        } catch (Exception ex) {
            GameEngine.logError(-1047, ex);
        }

        if (dirty) {
            try {
                Enumeration e = cache.keys();
                Vector parts = new Vector();

                // Flattens the table into the alternating key, value list that load() splits
                // again; the order follows Hashtable enumeration, not insertion.
                while (e.hasMoreElements()) {
                    String keyname = e.nextElement().toString();
                    String keyvalue = cache.get(keyname).toString();
                    parts.addElement(keyname);
                    parts.addElement(keyvalue);
                }

                FileStore.writeFile("key_data", FileUtil.joinEscaped('|', parts));
            } catch (Exception ex) {
                GameEngine.logError(-1050, ex);
            }
        }

    }

    public static void dispose() {
        // Requires a loaded table; afterwards the next load() rereads "key_data".
        cache.clear();
        cache = null;
    }

    public static boolean put(String name, String value) {
        return putAndNotify(name, value, true);
    }

    /**
     * Returns true only when the table is loaded and the value differs, but when notify is true
     * the listeners run in every case. For example, put("a","1") twice returns true and then
     * false, and the listeners are called both times. The value must be non-null because equals is
     * called on it.
     */
    public static boolean putAndNotify(String name, String value, boolean notify) {
        boolean changed = false;
        if (cache != null && !value.equals(cache.get(name))) {
            cache.put(name, value);
            dirty = true;
            changed = true;
        }

        if (notify) {
            // Index-based iteration over the synchronized Vector, in registration order.
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).putValue(name, value);
            }

            Vector<KeyValueListener> listenerList = keyedListeners.get(name);
            if (listenerList != null) {
                Iterator<KeyValueListener> it = listenerList.iterator();

                while (it.hasNext()) {
                    KeyValueListener listener = it.next();
                    listener.putValue(name, value);
                }
            }
        }

        return changed;
    }

    public static void putInt(String name, int value) {
        put(name, String.valueOf(value));
    }

    /* The names the callers use for the members above. */

    public static boolean putString(String name, String value, boolean notify) {
        return putAndNotify(name, value, notify);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }
}
