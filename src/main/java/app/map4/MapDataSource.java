/*
 * Declares a keyed entry store: entries are checked, read and written by a long key plus a byte
 * type. Separate calls cover open, flush, commit, close and destroy, positioned int reads and
 * writes, and per-key flags.
 */
package app.map4;

import java.util.Vector;

public interface MapDataSource {

	boolean hasEntry(long key, byte type);

	Object getEntry(long key, byte type);

	void writeEntry(long key, byte[] data, byte type);
	void flush();
	void reset();
	void open();
	void setPath(String layerName);
	void setListener(TileLayer layer);
	void setTitle(String layerName);
	void close();
	void seek(long offset);
	void readInts(int[] values);
	void writeInts(int[] values);
	String getName3();
	void destroy();
	void setMode(int level);
	
	void commit();
	
	void remove(long key);
	void fillInts(int[] values);
	void setFlag(long key, boolean flag);
	void setItems(Vector items);

}
