/*
 * Keeps byte entries keyed by a long id in two record stores: one for the data, one for 12-byte
 * index records pairing an id with its data record id. The constructor opens or creates both and
 * rebuilds the in-memory id map from the index store. writeEntry appends to both stores and the
 * map, and getEntry reads through the map. close and commit both delete the stores, so the shown
 * code drops entries all at once; close reopens them empty, and commit leaves them closed.
 */
package geo.coords;

import app.GameEngine;
import app.codec.RecordStore;
import app.map4.AbstractLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class MapImageCache extends AbstractLoader {
    /**
     * Maps an id to its data record id; loadIndex replays the index store to rebuild it.
     */
    Hashtable indexMap = null;
    RecordStore imageStore = null;
    RecordStore indexStore = null;
    int cacheLimit = 100;
    String cacheName;

    public MapImageCache(String name, int size) {
        super(name);
        // Errors here are only printed, so fields opened before a failure stay set and later ones
        // stay null.
        try {
            this.cacheName = name;
            setPath(this.cacheName);
            this.cacheLimit = size;
            this.imageStore = RecordStore.open("M_" + this.cacheName, true);
            this.indexStore = RecordStore.open("MI_" + this.cacheName, true);
            this.indexMap = new Hashtable();
            loadIndex();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void loadIndex() {
        // Reads record ids from 1 upward; the first null record or any exception ends the scan,
        // and a later record for the same id replaces an earlier one.
        for (int i = 1; ; i++) {
            try {
                byte[] rec = (byte[]) this.indexStore.getRecord(i);
                if (rec == null) {
                    break;
                }
                DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(rec));
                long id = dIn.readLong();
                int index = dIn.readInt();
                dIn.close();
                this.indexMap.put(new Long(id), new Integer(index));
            } catch (Exception err) {
                break;
            }
        }
    }

    /**
     * open, setMode, readInts, remove and fillInts do nothing here.
     */
    @Override
    public void open() {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void readInts(int[] paramArrayOfInt) {
    }

    @Override
    public synchronized void close() {
        // Empties the cache rather than just closing it: both stores are deleted and recreated, so
        // it stays usable. writeEntry calls this when space runs low.
        try {
            this.indexMap.clear();
            this.indexStore.close();
            this.imageStore.close();
            RecordStore.delete("M_" + this.cacheName);
            RecordStore.delete("MI_" + this.cacheName);
            this.imageStore = RecordStore.open("M_" + this.cacheName, true);
            this.indexStore = RecordStore.open("MI_" + this.cacheName, true);
        } catch (Exception err) {
            GameEngine.logTrace("MapImageCahce removeSomeImage:" + err.toString());
        }
    }

    @Override
    public synchronized Object getEntry(long id, byte type) {
        try {
            // The type argument is unused, and any exception returns null.
            Integer index = (Integer) this.indexMap.get(new Long(id));
            return this.imageStore.getRecord(index);
        } catch (Exception err) {
            GameEngine.logTrace("MapImageCache getImage:" + err.toString());
            err.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized void writeEntry(long id, byte[] data, byte type) {
        try {
            // An id already present is skipped, so its first data stays until the cache is
            // emptied.
            if (!this.indexMap.containsKey(new Long(id))) {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream(8);
                DataOutputStream dOut = new DataOutputStream(bOut);
                dOut.writeLong(id);
                // If free space is under the entry size plus 10000 bytes, the whole cache is wiped
                // before adding.
                if (this.imageStore.getSizeAvailable() < data.length + 10000) {
                    close();
                }
                try {
                    int index = this.imageStore.addRecord(data, 0, data.length);
                    // Only a positive record id is indexed, as the 8-byte id then the 4-byte
                    // record id, matching what loadIndex reads.
                    if (index > 0) {
                        dOut.writeInt(index);
                        this.indexStore.addRecord(bOut.toByteArray(), 0, bOut.size());
                        this.indexMap.put(new Long(id), new Integer(index));
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                dOut.close();
                bOut.close();
            }
        } catch (Exception err) {
            GameEngine.logTrace("MapImageCahce addImage:" + err.toString());
        }
    }

    @Override
    public void remove(long id) {
    }

    @Override
    public synchronized void commit() {
        try {
            this.imageStore.close();
            this.indexStore.close();
            RecordStore.delete("M_" + this.cacheName);
            RecordStore.delete("MI_" + this.cacheName);
        } catch (Exception err) {
            err.printStackTrace();
        }
        super.commit();
    }

    @Override
    public void fillInts(int[] paramArrayOfInt) {
    }

    @Override
    protected long packedState(long id) {
        // Puts getImageSize in the high 32 bits with the low 32 bits zero; e.g. 5 gives 5L << 32 =
        // 21474836480.
        return ((long) getImageSize(id)) << 32;
    }

    public int getImageSize(long id) {
        // Returns the stored record id, not a byte count, or 0 for an unknown id.
        Integer index = (Integer) this.indexMap.get(new Long(id));
        if (index != null) {
            return index.intValue();
        }
        return 0;
    }
}
