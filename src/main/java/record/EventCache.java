package record;

import app.cache.ObjectCache;

import java.util.Vector;

/**
 * An ObjectCache under the names its session store calls: readAll() and delete().
 */
public class EventCache extends ObjectCache {
    public EventCache(String storeName, Class itemClass) {
        super(storeName, itemClass);
    }

    public Vector readAll() {
        return this.getAll();
    }

    public void delete(int key) {
        this.remove(key);
    }
}
