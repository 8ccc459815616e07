package app.core;

/**
 * In-memory index of one stored string: key hash, record id and write time.
 */
public class StringCacheEntry {

    public int hash;
    public int offset;  //index in the records store where the string will be stores
    public long time;

    public StringCacheEntry(int offset, int hash, long time) {
        this.hash = hash;
        this.offset = offset;
        this.time = time;
    }
}
