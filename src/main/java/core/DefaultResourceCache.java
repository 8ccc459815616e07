package core;

import app.GameEngine;
import app.catalog.Destroyable;
import app.core.SkinManager;
import cache.ResourceCache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The engine's shared services: the modules that load() attaches (SkinManager, from
 * app.tracking.HandlerRegistry) are found by class; any other class asked for is made once with
 * its no-argument constructor and kept.
 */
public class DefaultResourceCache extends SkinManager implements ResourceCache {
    private final Hashtable<Class, Object> items = new Hashtable<Class, Object>();

    @Override
    public synchronized Object get(Class cls) {
        Object o = findSkin(cls);
        if (o == null) {
            o = items.get(cls);
        }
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
        Object o = findSkin(cls);
        return o != null ? o : items.get(cls);
    }

    /** Detaches the modules, destroys the other services that can be destroyed and forgets all. */
    @Override
    public synchronized void clear() {
        unload();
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

    /** Forgets the services made on request, without destroying them. */
    @Override
    public synchronized void flush() {
        items.clear();
    }
}
