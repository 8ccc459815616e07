package app.track3;

/**
 * The server's copy of one track as the last sync listed it: its remote id, the track's name under
 * tracks/, the MD5 of the server's bytes and of the local file ("" when there is none), size in
 * bytes and the share flag.
 */
public class DownloadEntry {
    public long id;
    public String name;
    public String remoteMd5;
    public String localMd5;
    public int size;
    public boolean shared;

    public DownloadEntry(long id, String name, String remoteMd5, String localMd5, int size, boolean shared) {
        this.id = id;
        this.name = name;
        this.remoteMd5 = remoteMd5;
        this.localMd5 = localMd5;
        this.size = size;
        this.shared = shared;
    }

    /**
     * 0 when the local file matches the server's copy, 1 when the local file differs, 3 when
     * there is no local file. A track with no entry at all is on this device only (2).
     */
    public int getState() {
        if (localMd5 == null || localMd5.equals("")) {
            return 3;
        }
        return localMd5.equals(remoteMd5) ? 0 : 1;
    }
}
