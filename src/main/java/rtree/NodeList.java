/*
 * Entry list for one tree node that also records each added element in a hashtable, and serializes
 * its entries into a single length-prefixed block.
 */
package rtree;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import geo.feature.PointFeature;
import geometry.Rect2;

class NodeList extends Vector
{
	Hashtable index = new Hashtable();

	NodeList()
	{
	}

	/**
	 * Builds the block in memory so its byte length can be written first; returns that length plus
	 * 4 for the prefix, or 0 if writing throws.
	 */
	int write(DataOutputStream w, Rect2 bbox)
	{
		int len = 0;
		if (this.size() < 0)
		{
			return 0;
		}

		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(buf);

			// version (bits 0-1) | hasPayload (bit 2) | hasExtra (bit 3)
			short v = (short) (Format.VERSION | Format.hasPayload << 2 | Format.hasExtra << 3);
			// With VERSION 1 and both flags 0 the header is 1; each entry then adds a 4-byte value
			// and an 8-byte key, so two entries give 26 data bytes and a return of 30.
			dout.writeShort(v);

			int cnt = this.size();

			for (int i = 0; i < cnt; i++)
			{
				Entry e = (Entry) this.elementAt(i);
				dout.writeInt(e.value);

				// data of the entry
				if (Format.VERSION == 1)
				{
					long key = e.feature.boundsKey(bbox);
					dout.writeLong(bbox.encodeKey(key));
				}
				else if (Format.VERSION == 2)
				{
					PointFeature p = ((PointFeature) (e.feature));

					int key = bbox.encodePoint(p.getPointX(),
							p.getPointY());
					dout.writeInt(key);
				}

				if (Format.hasPayload == 1)
				{
					if (e.extra == null)
					{
						dout.writeShort(0);
						continue;
					}

					byte[] xb = e.extra.toBytes();
					if (xb == null || xb.length == 0)
					{
						dout.writeShort(0);
						continue;
					}

					dout.writeShort(xb.length);
					dout.write(xb);
				}
			}

			byte[] data = buf.toByteArray();
			w.writeInt(data.length);
			w.write(data);
			len += data.length + 4;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return len;
	}

	@Override
	public void addElement(Object element)
	{
		super.addElement(element);
		index.put(element, element);
	}

}
