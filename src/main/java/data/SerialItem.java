package data;

/**
 * An item that an ObjectCache keeps as one record: it is filed under getId(), stored as
 * toBytes(), and read back by copyFrom() from a plain item holding the stored bytes.
 */
public class SerialItem {
    /** The record number in the store; -1 before the item is stored. */
    public int recordId = -1;
    /** The bytes as read from the store. */
    public byte[] data;
    public String name;

    public int getId() {
        return this.recordId;
    }

    public void copyFrom(SerialItem other) {
        this.recordId = other.recordId;
        this.data = other.data;
        this.name = other.name;
    }

    public byte[] toBytes() {
        return this.data;
    }
}
