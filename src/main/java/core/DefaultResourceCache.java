package core;

import app.GameEngine;
import app.catalog.Destroyable;
import cache.ResourceCache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates each requested service on first use with its no-argument constructor and keeps it.
 */
public class DefaultResourceCache implements ResourceCache {
    private final Hashtable<Class, Object> items = new Hashtable<Class, Object>();

    @Override
    public synchronized Object get(Class cls) {
        Object o = items.get(cls);
        if (o == null) {
            try {
                java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                o = c.newInstance();
                items.put(cls, o);
            } catch (Exception e) {
                GameEngine.logError(-1007, e);
            }
        }
        return o;
    }

    @Override
    public Object getService(Class cls) {
        return get(cls);
    }

    @Override
    public synchronized Object find(Class cls) {
        return items.get(cls);
    }

    /** Destroys the services that can be destroyed and forgets all. */
    @Override
    public synchronized void clear() {
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof Destroyable) {
                try {
                    ((Destroyable) o).destroy();
                } catch (Exception ex) {
                    GameEngine.logError(-1008, ex);
                }
            }
        }
        items.clear();
    }

    /** Forgets all services without destroying them. */
    @Override
    public synchronized void flush() {
        items.clear();
    }
}
