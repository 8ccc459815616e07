package app.util;

/**
 * A named element with a string value, indexed children and indexed entries.
 */
public interface Node
{
    IntRect getParent();
    TrackPointSlot getFirst();
    void setName(String name);
    int getCount();
    void setValue(String value);
    String getValue();
    NodeChild getChild(int index);
    String getName();
    TrackPointSlot getEntry(int index);
}
