/*
 * Keeps one class of SerialItem both in a Hashtable keyed by getId() and in a RecordStore. reload
 * rebuilds the table from every record in the store. put and remove change memory and the store
 * together, and all methods synchronize on the cache. A record's store id (recordId) is kept on
 * the item, so it can be deleted later and so getAll can order items.
 */
package app.cache;

import app.GameEngine;
import app.codec.Decoder;
import app.codec.RecordStore;
import data.SerialItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Items of one class kept in memory by their id and in the record store of the given name, one
 * record an item. The store is read when the cache is made and again on reload().
 */
public class ObjectCache {
    protected final String storeName;
    protected final Class itemClass;
    protected final Hashtable<Integer, SerialItem> items = new Hashtable<Integer, SerialItem>();

    public ObjectCache(String storeName, Class itemClass) {
        this.storeName = storeName;
        this.itemClass = itemClass;
        // The constructor reads the store at once, so a new cache already holds what is stored.
        this.reload();
    }

    public synchronized void reload() {
        this.items.clear();
        try {
            RecordStore store = RecordStore.open(this.storeName, true);
            try {
                Decoder ids = store.enumerateRecords(null, null, false);
                // On the store's enumerator, isClosed() means another id is left and count()
                // returns it. Ids come in ascending order.
                while (ids.isClosed()) {
                    int n = ids.count();
                    SerialItem raw = new SerialItem();
                    raw.recordId = n;
                    raw.data = store.getRecord(n);
                    // itemClass needs a no-argument constructor that can be called this way.
                    // Otherwise the loop fails, the error is logged, and the cache keeps only the
                    // items read so far.
                    SerialItem item = (SerialItem) this.itemClass.getDeclaredConstructor().newInstance();
                    item.copyFrom(raw);
                    // The record id is set again after copyFrom, in case copyFrom overwrote it.
                    item.recordId = n;
                    // If two records give the same getId(), the one with the higher record id is
                    // read later and stays in the table.
                    this.items.put(item.getId(), item);
                }
            } finally {
                store.close();
            }
        } catch (Exception e) {
            GameEngine.logException(e);
        }
    }

    public synchronized SerialItem get(int id) {
        return this.items.get(id);
    }

    /** Stores the item, replacing the one with the same id. */
    public synchronized void put(SerialItem item) {
        try {
            SerialItem old = this.items.get(item.getId());
            byte[] bytes = item.toBytes();
            RecordStore store = RecordStore.open(this.storeName, true);
            try {
                // A record id of 0 or less means the old item was never stored. Store ids start at
                // 1.
                if (old != null && old.recordId > 0) {
                    try {
                        // If deleting the old record fails, the error is logged and the new record
                        // is still added.
                        store.deleteRecord(old.recordId);
                    } catch (Exception e) {
                        GameEngine.logException(e);
                    }
                }
                // The new record always gets a fresh, higher id. A replaced item therefore moves
                // to the end of getAll.
                item.recordId = store.addRecord(bytes, 0, bytes.length);
            } finally {
                store.close();
            }
        } catch (Exception e) {
            GameEngine.logException(e);
        }
        // The table is updated even when writing to the store failed. Until the next reload,
        // memory can then hold an item the store does not.
        this.items.put(item.getId(), item);
    }

    public synchronized void remove(int id) {
        SerialItem old = this.items.remove(id);
        if (old != null && old.recordId > 0) {
            try {
                RecordStore store = RecordStore.open(this.storeName, true);
                try {
                    store.deleteRecord(old.recordId);
                } finally {
                    store.close();
                }
            } catch (Exception e) {
                GameEngine.logException(e);
            }
        }
    }

    /** Every item, in the order they were stored. */
    public synchronized Vector getAll() {
        // The Hashtable has no order, so the items are sorted by record id. That id grows with
        // each put, giving the order of storing.
        Vector all = new Vector(this.items.values());
        Collections.sort(all, new Comparator() {
            public int compare(Object a, Object b) {
                // Subtracting cannot overflow here, because stored record ids are positive ints.
                return ((SerialItem) a).recordId - ((SerialItem) b).recordId;
            }
        });
        return all;
    }
}
