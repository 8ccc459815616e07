/*
 * Persistent string cache kept in a record store named StringCache, tracking up to 200 entries.
 * Each record holds a 4-byte key hash, an 8-byte timestamp and then the value's UTF-8 bytes. An
 * in-memory list maps each hash and time to its record id. Entries are matched by key hashCode
 * only, so two keys with equal hashCodes share one entry. All public methods are synchronized on
 * the instance.
 */
package app.core;

import app.GameEngine;
import app.codec.Decoder;
import app.codec.RecordStore;
import app.codec.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class StringCache {

    static volatile StringCache instance;
    String name = null;
    Vector records = new Vector();

    int maxRecords;

    /**
     * Rebuilds the in-memory list from the store. Records older than 24 hours (86,400,000 ms) stay
     * in the store but are not tracked.
     */
    private StringCache(String name, int maxEntries) {

        this.name = name;
        this.maxRecords = maxEntries;

        RecordStore rs = null;
        try {
            rs = RecordStore.open(name, true);
            Decoder e = rs.enumerateRecords(null, null, false);
            // Iterates while the decoder's isClosed reports true, taking each record id from
            // count.
            while (e.isClosed()) {
                int n = e.count();

                byte[] cached = rs.getRecord(n);
                ByteArrayInputStream bais = new ByteArrayInputStream(cached);
                DataInputStream dis = new DataInputStream(bais);
                StringCacheEntry entry = new StringCacheEntry(n, dis.readInt(), dis.readLong());

                if (System.currentTimeMillis() - entry.time < 24 * 60 * 60000) {
                    records.addElement(entry);
                }
                dis.close();
                bais.close();
            }

            rs.close();
        } catch (Exception exe) {
            closeQuietly(rs);

            GameEngine.logError(-1014, exe);
        }

    }

    /**
     * Created on the first call with 200 as the limit, then reused.
     */
    public static StringCache getInstance() {

        if (instance == null) {
            instance = new StringCache("StringCache", 200);
        }

        return instance;
    }

    /**
     * Clears the cache
     */
    public synchronized void clear() {
        try {
            // If removing the store throws, the in-memory list is left unchanged.
            RecordStore.elementRemovedAt(name);
            records.removeAllElements();

        } catch (Exception e) {

            GameEngine.logError(-1016, e);
        }
    }

    /**
     * If the string is in the cache returns it's value
     *
     * @param key the key to look up
     */
    public synchronized String get(String key) {

        for (int a = 0; a < records.size(); a++) {
            StringCacheEntry current = (StringCacheEntry) records.elementAt(a);
            // Only the hashCode is compared. A null key throws here, outside the try block.
            if (current.hash == key.hashCode()) {

                RecordStore rs = null;
                try {
                    rs = RecordStore.open(name, true);
                    byte[] rec = rs.getRecord(current.offset);

                    rs.close();
                    rs = null;

                    // Skips the 12 header bytes (int hash plus long time). For example, the value
                    // ab is stored in a 14-byte record and read back as 2 bytes.
                    return new String(rec, 12, rec.length - 12, "UTF-8");
                } catch (Exception e) {
                    // On a read failure, the error is logged and the scan continues, so the method
                    // may return null.
                    closeQuietly(rs);

                    GameEngine.logError(-1015, e);
                }

            }

        }
        return null;
    }

    public synchronized void put(String key, String value) {

        RecordStore rs = null;
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int hash = key.hashCode();
            // The timestamp is the current frame's start time. The constructor later compares it
            // against wall-clock time for the 24-hour cutoff.
            long time = GameEngine.startTime;
            dos.writeInt(hash);
            dos.writeLong(time);
            byte[] bytes = value.getBytes("UTF-8");

            dos.write(bytes, 0, bytes.length);

            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();

            // The check is strictly greater than, so up to 201 entries can be tracked. The put
            // that finds 201 wipes the store and ends with this value as the only entry.
            if (records.size() > maxRecords) {
                clear();
            }

            boolean exists = false;
            long oldest = Long.MAX_VALUE;
            int pos = -1;

            for (int a = 0; a < records.size(); a++) {
                StringCacheEntry current = (StringCacheEntry) records.elementAt(a);
                if (current.hash == hash) {
                    exists = true;
                    pos = a;
                    break;
                }

                if (current.time < oldest) {
                    oldest = current.time;
                    pos = a;
                }
            }

            // An entry with the same hash has its record overwritten in place under the same id,
            // and its time is refreshed.
            if (exists) {
                StringCacheEntry current = (StringCacheEntry) records.elementAt(pos);
                current.hash = hash;
                current.time = time;
                rs = RecordStore.open(name, true);
                rs.setRecord(current.offset, data, 0, data.length);
                rs.close();
            } else {
                rs = RecordStore.open(name, true);
                // addRecord returns the new record's id, which becomes the entry's offset.
                StringCacheEntry added = new StringCacheEntry(rs.addRecord(data, 0, data.length), hash, time);
                records.addElement(added);
                rs.close();
            }

        } catch (RecordStoreException e) {
            // A store failure empties the whole cache without logging. Other failures are logged
            // and leave the cache as it is.
            closeQuietly(rs);
            clear();
        } catch (Exception e) {
            closeQuietly(rs);

            GameEngine.logError(-1018, e);
        }

    }

    /**
     * Errors from close are swallowed so that cleanup cannot replace the original failure.
     */
    private static void closeQuietly(RecordStore rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }
}
