/*
 * Holds an item's id, name, listener and tag. Constructors given a negative id, and the name-only
 * constructor, draw the id from a static counter that starts at 10000 and increases by one per
 * use.
 */
package app.ui2;

public class NamedItem {
    public Listener listener = null;
    public Object tag = null;
    String name;
    public long id;
    static long nextId = 10000;
    /**
     * Leaves id at 0 and name null without touching the counter.
     */
    public NamedItem() {
    }
    public NamedItem(long itemId) {
        id = itemId;
        if (itemId < 0)
            id = nextId++;
    }
    public NamedItem(String itemName) {
        id = nextId++;
        name = itemName;
    }
    public NamedItem(long itemID, String itemName, Listener itemListener) {
        id = itemID;
        if (itemID < 0)
            id = nextId++;
        name = itemName;
        listener = itemListener;
    }
    public NamedItem(long itemId, String itemName) {
        id = itemId;
        if (itemId < 0)
            id = nextId++;
        name = itemName;
    }
    public void setName(String itemName) {
        name = itemName;
    }
    public long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public void setListener(Listener itemListener) {
        listener = itemListener;
    }
}
