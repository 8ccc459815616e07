/*
 * Stores a growable list of integer x/y points and turns it into either a compact byte record or
 * readable text.
 */
package geo.feature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class PointList implements BinaryEncodable
{
	public Vector points;

	/**
	 * Writes one count byte, then each point as two big-endian ints, so two points take 1 + 2*8 =
	 * 17 bytes; any exception is printed and the result is null.
	 */
	@Override
	public byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
			DataOutputStream dos = new DataOutputStream(bos) ;
			int count = Math.min(points.size(), 255); // its count is one byte: points past the 255th are left out
			dos.writeByte(count);
			for(int i=0; i<count; i++)
			{
				Point p = (Point)points.elementAt(i);
				dos.writeInt(p.x);
				dos.writeInt(p.y);
			}
			return bos.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public PointList()
	{
		points = new Vector();
	}
	
	public void addPoint(int x,int y)
	{
		Point p = new Point();
		p.x = x;
		p.y = y;
		points.addElement(p);
	}
	
	public int size()
	{
		return points.size();
	}
	
	/**
	 * Writes the full count and then every point, so two points give "2 [1,2] [3,4] "; unlike
	 * toBytes, the output is not capped at 255.
	 */
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(size());
		s.append(' ');
		for (int i = 0; i < points.size(); i++)
		{
			Point p = (Point) points.elementAt(i);
			s.append('[');
			s.append(p.x);
			s.append(',');
			s.append(p.y);
			s.append("] ");
		}
		return s.toString();
	}
	
	/**
	 * Inner non-static class, so each Point needs an enclosing PointList instance, which addPoint
	 * supplies.
	 */
	public class Point
	{
		public int x;
		public int y;
	}
			
}
