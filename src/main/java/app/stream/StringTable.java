/*
 * Stores string pairs in two parallel vectors, so a key and its value share the same index. That
 * lets the positional getters, setValue and name lookups stay aligned. Lookups compare names with
 * equals and use the first match.
 */
package app.stream;

import java.util.Vector;

public class StringTable {

    private static int initialCapacity = 10;
    private Vector keys = null;
    private Vector values = null;

    public StringTable() {
        keys = new Vector(initialCapacity);
        values = new Vector(initialCapacity);
    }

    /**
     * add appends even when the name already exists. Later duplicates are then hidden from
     * lookupValue and put, but still reachable by index.
     */
    public synchronized void add(String name, String value) {
        keys.addElement(name);
        values.addElement(value);
    }

    public String getKey(int index) {
        return (String) keys.elementAt(index);
    }

    public String lookupValue(String name) {
        // A null name is rejected before the search.
        if (name == null) {
            throw new NullPointerException();
        } else {
            int index = keys.indexOf(name);
            return index > -1 ? (String) values.elementAt(index) : null;
        }
    }

    public String getValue(int index) {
        return (String) values.elementAt(index);
    }

    /**
     * put replaces the value at the first matching key and returns the old value. If there is no
     * match, it appends a new pair and returns null.
     */
    public synchronized String put(String name, String value) {
        int index = keys.indexOf(name);
        if (index == -1) {
            keys.addElement(name);
            values.addElement(value);
            return null;
        } else {
            String oldValue = (String) values.elementAt(index);
            values.setElementAt(value, index);
            return oldValue;
        }
    }

    /**
     * Only the value changes, so the key at that index stays the same.
     */
    public synchronized String setValue(int index, String value) {
        String oldValue = (String) values.elementAt(index);
        values.setElementAt(value, index);
        return oldValue;
    }

    public int size() {
        return keys.size();
    }
}
