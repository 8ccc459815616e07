package app.geo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Basit LRU (Least Recently Used) Cache.
 * Kapasite aşıldığında en uzun süredir erişilmeyen kayıt çıkarılır.
 * Thread-safe değildir — dışarıdan senkronizasyon gerekir.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    public final int capacity;

    public LruCache(int capacity) {
        // The third argument true puts the map in access order, so get() moves an entry to the
        // tail and the head is the least recently used.
        super(initialCapacity(capacity), 0.6F, true);
        this.capacity = capacity;
    }

    /**
     * LinkedHashMap iç dizisinin başlangıç boyutunu hesaplar:
     * capacity / 0.6 + 2. Negatif capacity için IllegalArgumentException fırlatır.
     */
    private static int initialCapacity(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negative: " + capacity);
        }
        return (int) (capacity / 0.6F) + 2;
    }

    @Override
    protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
        // Runs after each insertion, so size never stays above capacity. With capacity 0, every
        // new entry is evicted at once.
        return size() > capacity;
    }
}
