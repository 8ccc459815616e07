/*
 * A named node with a string value, integer bounds, and indexed TrackPoint children and entries.
 */
package app.util;

public interface Node
{
    IntRect getBounds();
    TrackPoint getFirst();
    void setName(String name);
    int getCount();
    void setValue(String value);
    String getValue();
    TrackPoint getChild(int index);
    String getName();
    TrackPoint getEntry(int index);
}
