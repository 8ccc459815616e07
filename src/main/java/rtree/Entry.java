/*
 * Pooled tree item records: obtain reuses the most recently recycled instance or constructs a new
 * one, counted in created, and recycle clears most fields and returns the instance to the shared
 * pool, so a recycled entry must not be used afterwards.
 */
package rtree;

import java.util.Vector;

import geo.feature.BinaryEncodable;
import geo.feature.Feature;

public class Entry
{
	public int value = 0;
	public Feature feature = null;
	public byte type = 0;
        public byte[] data = null;
	public BinaryEncodable extra = null;
	public int sortKey = Integer.MAX_VALUE;

	public static int created = 0;

	private Entry()
	{
		created++;
	}

	public static Vector<Entry> pool = new Vector<Entry>();
	public static Entry obtain()
	{
		if (pool.size() > 0)
		{
			Entry ret = (Entry) pool.lastElement();
			pool.remove(pool.size() - 1);
			return ret;
		}
		return new Entry();
	}

	public void recycle()
	{
		value = 0;
		feature = null;
		type = 0;
		extra = null;
		sortKey = Integer.MAX_VALUE;
		pool.add(this);
	}
}
