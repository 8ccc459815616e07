/*
 * Base scene item holding a name, a listener list, an owner layer and a use counter, with inert
 * defaults for most SceneItem callbacks. acquire and release raise the counter, and release also
 * reports onStatusChanged. release2 and onDetach lower it, and when it reaches zero markFinished
 * reports onMessage and sets the finished flag. Listeners are called in insertion order with the
 * component's current name.
 */
package app.map4;

import app.drawing2.CanvasPainter;
import app.poi.SceneHost;
import app.poi.SceneItem;
import app.poi.TextCallback;

import java.util.Vector;

public abstract class BaseComponent implements SceneItem {
    /**
     * Number of outstanding acquisitions; release2 keeps it from going below zero.
     */
    protected int activeCount;
    /**
     * Returned by getIndex; defaults to Integer.MAX_VALUE.
     */
    public int priority;
    protected SceneHost callback;
    String name;
    boolean done;
    protected Vector listeners;
    protected TileLayer owner;
    public boolean visible;
    /**
     * Set by setDepth and starting at -1; ColorComponent uses it as its fill color.
     */
    int index;

    public void setFilter(long filter) {
    }

    /**
     * Listeners get onInfo before the count drops, so they run before the component may be marked
     * finished.
     */
    public void onDetach() {
        for(int idx = 0; idx < this.listeners.size(); ++idx) {
            ((TextCallback)this.listeners.elementAt(idx)).onInfo(this.getName());
        }

        this.release2();
    }

    public void onEnd() {
    }

    public void setPaint(CanvasPainter painter, boolean selected) {
    }

    public void resume() {
    }

    public void setLooping(boolean looping) {
    }

    public void pause() {
    }

    public void setPosition(int x, int y) {
    }

    public void setCellSize(int width, int height) {
    }

    public void dispose() {
    }

    public void setState(int state) {
    }

    /**
     * Because of the clamp, a call at zero still reaches markFinished: count 1 goes to 0 and
     * finishes, and count 0 goes to -1, back to 0, and notifies listeners again.
     */
    public void release2() {
        --this.activeCount;
        if (this.activeCount < 0) {
            this.activeCount = 0;
        }

        if (this.activeCount == 0) {
            this.markFinished();
        }

    }

    public void setDepth(int index) {
        this.index = index;
    }

    public String getName() {
        return this.name;
    }

    public void setPadding(int x, int y) {
    }

    public void attachHost(SceneHost host) {
        this.callback = host;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHit(int x, int y) {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public void addListener(TextCallback listener) {
        this.listeners.addElement(listener);
    }

    public boolean matchesName(String name) {
        return this.name != null ? this.name.equals(name) : false;
    }

    public boolean isInside(int x, int y) {
        return false;
    }

    /**
     * Returns priority, not the index field set by setDepth.
     */
    public int getIndex() {
        return this.priority;
    }

    public boolean isOver(int x, int y) {
        return false;
    }

    /**
     * Raises the counter through acquire before notifying, so a matching release2 is needed for
     * the count to return to zero.
     */
    public void release() {
        this.acquire();

        for(int idx = 0; idx < this.listeners.size(); ++idx) {
            ((TextCallback)this.listeners.elementAt(idx)).onStatusChanged(this.getName());
        }

    }

    /**
     * Listeners run before done is set, so isFinished still returns false inside their onMessage
     * callbacks.
     */
    public void markFinished() {
        for(int idx = 0; idx < this.listeners.size(); ++idx) {
            ((TextCallback)this.listeners.elementAt(idx)).onMessage(this.getName());
        }

        this.done = true;
    }

    public boolean containsPoint(int x, int y) {
        return false;
    }

    public void update() {
    }

    /**
     * The cast requires item to be a TileLayer or null; any other SceneItem throws
     * ClassCastException.
     */
    public void setOwner(SceneItem item) {
        this.owner = (TileLayer)item;
    }

    public boolean isInBounds(int x, int y) {
        return false;
    }

    public boolean isFinished() {
        return this.done;
    }

    public void setRepeat(int count) {
    }

    /**
     * True whenever an owner has been set, regardless of any selection state.
     */
    public boolean isSelected() {
        return this.owner != null;
    }

    public boolean canSelect(int x, int y) {
        return false;
    }

    public void acquire() {
        ++this.activeCount;
    }

    public boolean canMove(int x, int y) {
        return false;
    }

    /**
     * Starts visible, unfinished, unnamed, ownerless, at the lowest priority and with a zero
     * count.
     */
    public BaseComponent() {
        this.priority = Integer.MAX_VALUE;
        this.done = false;
        this.index = -1;
        this.owner = null;
        this.name = null;
        this.callback = null;
        this.listeners = new Vector();
        this.visible = true;
        this.activeCount = 0;
    }

    public boolean isVisibleAt(int value) {
        return false;
    }

    public void setActive(boolean active) {
    }

    public void onBegin() {
    }

    public void setStartTime(long time) {
    }

    public void onReset() {
    }

    public void setEnabled(boolean enabled) {
    }
}
