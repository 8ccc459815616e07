/*
 * Keeps numbered byte records in memory and rewrites one file per store after every add, set or
 * delete. Stores live in the static openStores table by name. open makes the store or shares an
 * existing one and counts openers. close counts down and removes the table entry when the count
 * reaches zero. Every record method first checks that the store is open. enumerateRecords returns
 * an Enumerator that walks a fixed list of ids, one cursor going forward and one going back.
 */
package app.codec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.seltevan.android.MainActivity;

/**
 * A named store of numbered byte records, kept in one file per store under the app's files
 * folder ("rms"). Record ids start at 1 and are never reused. Stores of one name are shared: open
 * returns the same store until every opener has closed it.
 */
public class RecordStore {
    /**
     * This table is keyed by the name exactly as given, not by its file name.
     */
    static final Hashtable<String, RecordStore> openStores = new Hashtable<String, RecordStore>();
    /** Largest total size of one store's records, in bytes. */
    static final long MAX_SIZE = 64L * 1024 * 1024;

    private final String name;
    private final File file;
    private int openCount;
    /**
     * The next id handed out is stored in the file as well, so ids of deleted records stay unused
     * after reopening.
     */
    private int nextId = 1;
    private final Hashtable<Integer, byte[]> records = new Hashtable<Integer, byte[]>();

    private RecordStore(String name, File file) {
        this.name = name;
        this.file = file;
    }

    static File folder() {
        // Without the activity, for example outside Android, stores go to the JVM's temp folder.
        File base = MainActivity.instance != null ? MainActivity.instance.getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "rms");
        dir.mkdirs();
        return dir;
    }

    static File fileOf(String name) {
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters other than letters, digits, '_' and '-' become '_'. Names that differ
            // only in such characters, such as "a.b" and "a_b", therefore share one file.
            safe.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? c : '_');
        }
        return new File(folder(), safe + ".rms");
    }

    public static synchronized RecordStore open(String name, boolean create) throws RecordStoreException {
        RecordStore rs = openStores.get(name);
        if (rs == null) {
            File f = fileOf(name);
            // With create false, a store with no file fails. With create true, a missing file just
            // gives an empty store.
            if (!f.exists() && !create) {
                throw new RecordStoreException("Record store not found: " + name);
            }
            rs = new RecordStore(name, f);
            rs.load();
            openStores.put(name, rs);
        }
        // Each open needs its own close. The store leaves the table only when the count returns to
        // zero.
        rs.openCount++;
        return rs;
    }

    /** Deletes the named store and its records; an open store is emptied too. */
    public static synchronized void delete(String name) {
        RecordStore rs = openStores.remove(name);
        if (rs != null) {
            // Any holder of the old object now gets "closed" from checkOpen, since the count is 0.
            // A later open builds a new store from no file, so its ids start again at 1.
            rs.records.clear();
            rs.openCount = 0;
        }
        fileOf(name).delete();
    }

    public static void deleteStore(String name) {
        delete(name);
    }

    /** Same as delete. */
    public static void elementRemovedAt(String name) {
        delete(name);
    }

    private void load() throws RecordStoreException {
        if (!this.file.exists()) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(this.file)));
            try {
                // File layout, all in big-endian ints: the next id, the record count, then for
                // each record its id, its length and its bytes.
                this.nextId = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int id = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    this.records.put(id, data);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RecordStoreException("Cannot read record store " + this.name + ": " + e);
        }
    }

    private void save() throws RecordStoreException {
        try {
            // The whole store is written to a .tmp file first, then renamed over the real file. A
            // failed write therefore leaves the old file in place.
            File tmp = new File(this.file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeInt(this.nextId);
                out.writeInt(this.records.size());
                // Records go out in Hashtable order. load does not need them in id order.
                for (Enumeration<Integer> e = this.records.keys(); e.hasMoreElements();) {
                    Integer id = e.nextElement();
                    byte[] data = this.records.get(id);
                    out.writeInt(id);
                    out.writeInt(data.length);
                    out.write(data);
                }
            } finally {
                out.close();
            }
            if (!tmp.renameTo(this.file)) {
                // If the rename cannot replace an existing file, the old file is deleted and the
                // rename is tried once more.
                this.file.delete();
                tmp.renameTo(this.file);
            }
        } catch (IOException e) {
            throw new RecordStoreException("Cannot write record store " + this.name + ": " + e);
        }
    }

    private void checkOpen() throws RecordStoreException {
        if (this.openCount <= 0) {
            throw new RecordStoreException("Record store closed: " + this.name);
        }
    }

    public synchronized void close() throws RecordStoreException {
        // Closing more times than opened throws here.
        checkOpen();
        // The class lock guards openStores, as in open. This lock is always taken after the
        // store's own lock.
        synchronized (RecordStore.class) {
            // The entry is removed only if it is still this object. After delete and a new open,
            // the name points to a different store.
            if (--this.openCount == 0 && openStores.get(this.name) == this) {
                openStores.remove(this.name);
            }
        }
    }

    public synchronized int getSize() {
        int size = 0;
        for (Enumeration<byte[]> e = this.records.elements(); e.hasMoreElements();) {
            // Each record is counted as its bytes plus 8, for its id and length ints in the file.
            // Records of 10 and 0 bytes give 26. The 8-byte file header is not counted.
            size += e.nextElement().length + 8;
        }
        return size;
    }

    public synchronized int getSizeAvailable() {
        // The result is clamped to between 0 and Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, MAX_SIZE - getSize()));
    }

    public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        checkOpen();
        if (getSize() + length > MAX_SIZE) {
            throw new RecordStoreException("Record store full: " + this.name);
        }
        // The data is copied, so the caller may reuse its array. A zero length stores an empty
        // record without reading data.
        byte[] copy = new byte[length];
        if (length > 0) {
            System.arraycopy(data, offset, copy, 0, length);
        }
        // The id is used up before save. If save throws, the record stays in memory and the id is
        // not handed out again.
        int id = this.nextId++;
        this.records.put(id, copy);
        save();
        return id;
    }

    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        checkOpen();
        byte[] data = this.records.get(id);
        if (data == null) {
            throw new RecordStoreException("Invalid record id " + id);
        }
        // A copy is returned, so callers cannot change the stored bytes.
        return data.clone();
    }

    public byte[] readBytes(int id) throws RecordStoreException {
        return getRecord(id);
    }

    public synchronized void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
        checkOpen();
        if (!this.records.containsKey(id)) {
            throw new RecordStoreException("Invalid record id " + id);
        }
        byte[] copy = new byte[length];
        if (length > 0) {
            System.arraycopy(data, offset, copy, 0, length);
        }
        // The record keeps its id. Only its bytes are replaced.
        this.records.put(id, copy);
        save();
    }

    public synchronized void deleteRecord(int id) throws RecordStoreException {
        checkOpen();
        // An unknown or already deleted id throws. nextId does not go back, so the id is never
        // reused.
        if (this.records.remove(id) == null) {
            throw new RecordStoreException("Invalid record id " + id);
        }
        save();
    }

    /**
     * The ids of the records that pass filter (all when null), ordered by comparator when given,
     * else by id.
     */
    public synchronized Decoder enumerateRecords(Validator filter, final ByteComparer comparator, boolean keepUpdated)
            throws RecordStoreException {
        checkOpen();
        Vector<Integer> ids = new Vector<Integer>();
        for (Enumeration<Integer> e = this.records.keys(); e.hasMoreElements();) {
            Integer id = e.nextElement();
            // The filter gets the stored array itself, not a copy.
            if (filter == null || filter.validate(this.records.get(id))) {
                ids.addElement(id);
            }
        }
        java.util.Collections.sort(ids, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                if (comparator != null) {
                    // The comparator decides first. Ties, and every pair when there is no
                    // comparator, fall back to ascending id. For example, with ids 5 and 2
                    // comparing equal, 2 comes first.
                    int c = comparator.compare(records.get(a), records.get(b));
                    if (c != 0) {
                        return c;
                    }
                }
                return a.compareTo(b);
            }
        });
        // The enumerator holds its own list of ids. Records added or deleted later do not change
        // it.
        return new Enumerator(ids);
    }

    public Decoder enumerate(Validator filter, ByteComparer comparator, boolean keepUpdated) throws RecordStoreException {
        return enumerateRecords(filter, comparator, keepUpdated);
    }

    /**
     * Walks the enumerated ids: isClosed() tells whether a next id is left, count() returns it;
     * isReady() and decode() do the same backwards.
     */
    static class Enumerator implements Decoder {
        Vector<Integer> ids;
        int next;
        int previous;

        Enumerator(Vector<Integer> ids) {
            this.ids = ids;
            this.next = 0;
            // The two cursors are independent. Moving forward does not use up what remains when
            // moving backward.
            this.previous = ids.size() - 1;
        }

        public boolean isClosed() {
            return this.ids != null && this.next < this.ids.size();
        }

        public int count() throws RecordStoreException {
            if (!isClosed()) {
                throw new RecordStoreException("No more records");
            }
            return this.ids.elementAt(this.next++);
        }

        public boolean isReady() {
            return this.ids != null && this.previous >= 0;
        }

        public int decode() throws RecordStoreException {
            if (!isReady()) {
                throw new RecordStoreException("No previous record");
            }
            return this.ids.elementAt(this.previous--);
        }

        public void destroy() {
            // After destroy, both directions report nothing left, and count or decode throw.
            this.ids = null;
        }
    }
}
