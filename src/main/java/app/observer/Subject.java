package app.observer;

import java.util.Vector;

/**
 * Keeps the listeners that a store or tracker tells about its changes.
 */
public class Subject {
    protected Vector listeners = new Vector();

    public void addListener(Observer listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public void removeListener(Observer listener) {
        this.listeners.removeElement(listener);
    }
}
