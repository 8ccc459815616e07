/*
 * Loads plugin Handler instances from the HandlerRegistry and attaches each to this context,
 * optionally with a menu item requested from the engine. The handlers are kept in load order.
 * findSkin resolves a class or interface to the first loaded handler assignable to it and
 * remembers the answer. unload detaches every handler and clears the list and that class lookup.
 * Names recorded through subscribe are kept.
 */
package app.core;

import app.GameEngine;
import plugin.Handler;
import plugin.Context;
import app.tracking.HandlerEntry;
import app.tracking.HandlerRegistry;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.util.FileUtil;

import java.util.Hashtable;
import java.util.Vector;

public class SkinManager implements Context {

    Vector skins = new Vector();


    Hashtable skinsByName = new Hashtable();
    Hashtable skinsByClass = new Hashtable();


    /**
     * A hit returns the remembered handler. On a miss, the handlers are scanned in load order and
     * the first match is stored. If two handlers implement the requested type, the one loaded
     * first wins. A failed lookup is not stored, so every later call scans again.
     */
    public Handler findSkin(Class cls) {

        Handler cached = (Handler) skinsByClass.get(cls);
        if (cached != null) {
            return cached;
        } else {


            for (int a = 0; a < skins.size(); a++) {

                Handler current = (Handler) skins.elementAt(a);

                if (cls.isAssignableFrom(current.getClass())) {
                    skinsByClass.put(cls, current);
                    return current;
                }
            }
        }


        return null;
    }

    @Override
    public void subscribe(Handler ds, String name) {

        skinsByName.put(name, ds);

    }

    public void load() {

        try {
            Vector handlers = new HandlerRegistry().getHandlers();
            for (int a = 0; a < handlers.size(); a++) {
                HandlerEntry handler = (HandlerEntry) handlers.elementAt(a);

                try {


                    Handler instance = handler.createInstance();

                    MenuItem r = null;

                    // A menu item is requested only for entries with a name. The label is split on
                    // backticks and each piece is parsed as an int. A non-numeric piece throws,
                    // which skips this handler.
                    if (handler.name != null) {
                        String[] data = FileUtil.split(handler.label, '`');

                        int[] d = new int[data.length];

                        for (int i = 0; i < d.length; i++) {
                            d[i] = Integer.parseInt(data[i]);
                        }

                        // The handler instance is cast to Listener, so a named handler must
                        // implement it.
                        r = GameEngine.requestNetworkResource(handler.code, handler.name, handler.tip, (Listener) instance,
                                d, false);
                    }

                    // Attached before it is listed, so a handler whose attach throws is never
                    // added.
                    instance.attach(this, r);

                    skins.addElement(instance);
                } catch (Exception e) {

                    GameEngine.logTrace("Regester skin[" + handler.name + "] failed : " + e.toString());


                    GameEngine.logError(-1019, e);
                }
            }
        } catch (Exception e) {

            GameEngine.logError(-1020, e);
        }
    }


    public void unload() {

        for (int a = 0; a < skins.size(); a++) {
            Handler skin = (Handler) skins.elementAt(a);
            skin.detach();
        }

        skins.removeAllElements();
        // Cleared along with the list so that findSkin cannot return a detached handler.
        skinsByClass.clear();

    }


}
