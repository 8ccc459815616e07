package app.events;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keyed publish/subscribe bus: a message posted under a key reaches every listener registered
 * under that key, on the poster's thread.
 */
public class EventBus {

    /**
     * Receives the messages of the keys it is registered for. Implementers override the one
     * callback they use; the bus calls each of them.
     */
    public interface EventListener {
        default void onMessage(String key, Object message) {
        }

        default void onNotify(String key, Object message) {
        }

        default void onDataReceived(String key, Object message) {
        }

        default void onBusEvent(String key, Object message) {
        }

        default void onEvent(String key, Object message) {
        }
    }

    public interface Listener extends EventListener {
        @Override
        void onEvent(String key, Object message);
    }

    private static EventBus instance = null;

    private final Hashtable<String, Vector<EventListener>> listeners = new Hashtable<String, Vector<EventListener>>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(String key, EventListener listener) {
        Vector<EventListener> v = listeners.get(key);
        if (v == null) {
            v = new Vector<EventListener>();
            listeners.put(key, v);
        }
        if (!v.contains(listener)) {
            v.addElement(listener);
        }
    }

    public synchronized void removeListener(String key, EventListener listener) {
        Vector<EventListener> v = listeners.get(key);
        if (v != null) {
            v.removeElement(listener);
            if (v.isEmpty()) {
                listeners.remove(key);
            }
        }
    }

    public void register(String key, EventListener listener) {
        addListener(key, listener);
    }

    public void subscribe(String key, EventListener listener) {
        addListener(key, listener);
    }

    public void unregister(String key, EventListener listener) {
        removeListener(key, listener);
    }

    public void unsubscribe(String key, EventListener listener) {
        removeListener(key, listener);
    }

    public void post(String key, Object message) {
        Vector<EventListener> v;
        synchronized (this) {
            v = listeners.get(key);
            if (v == null) {
                return;
            }
            v = new Vector<EventListener>(v);
        }
        for (int i = 0; i < v.size(); i++) {
            EventListener l = v.elementAt(i);
            l.onMessage(key, message);
            l.onNotify(key, message);
            l.onDataReceived(key, message);
            l.onBusEvent(key, message);
            l.onEvent(key, message);
        }
    }

    public void publish(String key, Object message) {
        post(key, message);
    }

    public void notifyState(String key, Object state) {
        post(key, state);
    }

    public void log(String key, String text) {
        post(key, text);
    }
}
