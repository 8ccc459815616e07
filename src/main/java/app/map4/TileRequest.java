package app.map4;

/**
 * A pending request for the data of a {@link TileImage}.
 */
public class TileRequest {
    public int width = 0;
    public int height = 0;
    public byte[] data = null;
    /**
     * Starts at 0. Width, height and data stay empty until filled.
     */
    public byte state = 0;
    public TileImage owner;
    public long key;
    public byte kind;

    public TileRequest(TileImage owner, long key, byte kind) {
        this.owner = owner;
        this.key = key;
        this.kind = kind;
    }
}
