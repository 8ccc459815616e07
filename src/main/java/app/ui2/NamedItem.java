package app.ui2;

public class NamedItem {
    public Listener listener = null;
    public Object tag = null;
    String name;
    public long id;
    /**
     * Shared by all items. Negative or omitted ids draw from it, starting at 10000.
     */
    static long nextId = 10000;
    /**
     * Leaves id 0 and name null.
     */
    public NamedItem() {
    }
    public NamedItem(long itemId) {
        id = itemId;
        if (itemId < 0)
            id = nextId++;
    }
    public NamedItem(String n) {
        id = nextId++;
        name = n;
    }
    public NamedItem(long itemID, String n, Listener r) {
        id = itemID;
        if (itemID < 0)
            id = nextId++;
        name = n;
        listener = r;
    }
    public NamedItem(long itemId, String n) {
        id = itemId;
        if (itemId < 0)
            id = nextId++;
        name = n;
    }
    public void setName(String a) {
        name = a;
    }
    public long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public void setListener(Listener r2) {
        listener = r2;
    }
}
