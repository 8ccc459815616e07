/*
 * Simplifies a polyline with the Douglas–Peucker scheme. setPoints loads flat x/y pairs as
 * vertices with z = 0. simplify keeps both ends, then keeps the vertex farthest from each chord
 * for as long as its squared distance exceeds the tolerance. The getters read the kept flags and
 * stored distances back as index arrays, so simplify must run first. All distances are squared, so
 * each tolerance is in squared units.
 */
package geo.feature;

import java.util.Enumeration;
import java.util.Vector;

public class PolylineSimplifier 
{
	/**
	 * Gives the squared distance from P to the infinite line through the two points, as the
	 * squared cross product over the squared length; P (0,1) against (0,0)-(2,0) gives l = -2, so
	 * 4 / 4 = 1.
	 */
	public static double pointSegmentDistSq(long px,long py, long x1, long y1, long x2, long y2)
	{
		if( x1==x2 && y1==y2)
		{
			long dpx=px-x1;
			long dpy=py-y1;
			return dpx*dpx+dpy*dpy;
		}
		double dx=x1-x2;
		double dy=y1-y2;
		double l=(y1-py)*(x2-x1)-(x1-px)*(y2-y1);
		return  l*l/(dx*dx+dy*dy);
	}

	/**
	 * Gives the squared distance from P to the 3D line through A and B as |(A-P)×(B-P)|² / |A-B|²;
	 * when all three z values agree it uses the 2D formula.
	 */
	public static double pointPlaneDistSq(long px,long py,long pz, long x1, long y1,long z1,long x2, long y2,long z2)
	{
		if( pz == z1 && z1 == z2)
			return pointSegmentDistSq(px,py,x1,y1,x2,y2);
		double ux = (double)x1 - px;
		double uy = (double)y1 - py;
		double uz = (double)z1 - pz;
		double vx = (double)x2 - px;
		double vy = (double)y2 - py;
		double vz = (double)z2 - pz;
		double cx = uy*vz - uz*vy;
		double cy = uz*vx - ux*vz;
		double cz = ux*vy - uy*vx;
		double dx = (double)x1-x2;
		double dy = (double)y1-y2;
		double dz = (double)z1-z2;
		return (cx*cx + cy*cy + cz*cz)/(dx*dx + dy*dy + dz*dz);
	}
	
	public Vector points;
	
	/**
	 * Stores the farthest interior vertex's squared distance on that vertex; if it is above the
	 * tolerance, the vertex is kept and both halves, which share it, are processed the same way.
	 */
	void simplifyRange(int first,int last,double maxDistance)
	{
		Vertex v1 = (Vertex)points.elementAt(first);
		Vertex v2 = (Vertex)points.elementAt(last);
		double m = 0.0;
		int mID = 0;
		for(int i=first+1; i<last; i++)
		{
			Vertex v = (Vertex)points.elementAt(i);
			double d;
			if(v.z == v1.z && v1.z == v2.z)
				d = pointSegmentDistSq(v.x,v.y,v1.x,v1.y,v2.x,v2.y);
			else
				d = pointPlaneDistSq(v.x,v.y,v.z,v1.x,v1.y,v1.z,v2.x,v2.y,v2.z);
			if(d>m)
			{
				m = d;
				mID = i;
			}
		}
		Vertex v = (Vertex)points.elementAt(mID);
		v.distance = m;

		if(m>maxDistance)
		{
			v.kept = true;
			simplifyRange(first,mID,maxDistance);
			simplifyRange(mID,last,maxDistance);
		}
	}
	
	public PolylineSimplifier()
	{
		points = new Vector();
	}
	
	// iPoints holds coordinate pairs: iPoints[2i] = x and iPoints[2i+1] = y.
	public void setPoints(int[] iPoints)
	{
		// Odd-length input throws ArrayIndexOutOfBoundsException when the missing y is read.
		points.removeAllElements();
		for(int i=0; i<iPoints.length; i+=2)
			points.addElement(new Vertex(iPoints[i],iPoints[i+1],0,false));
	}
	
	/**
	 * Needs at least one vertex, because on an empty list elementAt(-1) throws.
	 */
	public void simplify(double maxDistance)
	{
		int n = points.size();
		((Vertex)points.elementAt(n-1)).kept = true;
		((Vertex)points.elementAt(0)).kept = true;
		simplifyRange(0,n-1,maxDistance);
	}
	
	/**
	 * One pass counts the kept vertices and a second fills an array of exactly that size, so the
	 * indices come out in ascending order.
	 */
	public int[] getKeptIndices()
	{
		int n = points.size();
		Enumeration e = points.elements();
		int j=0;
		for(int i=0; i<n; i++)
		{
			Vertex v = (Vertex)e.nextElement();
			if(v.kept) j++;
		}
		int[] keptIndices = new int[j];
		e = points.elements();
		j=0;
		for(int i=0; i<n; i++)
		{
			Vertex v = (Vertex)e.nextElement();
			if(v.kept)
			{
				keptIndices[j] = i;
				j++;
			}
		}
		return keptIndices;
	}
	
	/**
	 * Returns 0, then every vertex whose stored distance exceeds maxDistance, then n-1; distances
	 * [0,5,1,9,0] with tolerance 2 give [0,1,3,4].
	 */
	public int[] getSignificantIndices(double maxDistance)
	{
		int n = points.size();
		Enumeration e = points.elements();
		int count = 0;
		while(e.hasMoreElements())
			if(((Vertex)e.nextElement()).distance>maxDistance) 
				count++;
		if(count==0)
		{
			Vertex v1 = (Vertex)points.firstElement();
			Vertex v2 = (Vertex)points.lastElement();
			double d;
			// When both endpoints share a z value, the segment from v2 to v2 is degenerate, so d
			// is the squared distance from first to last vertex.
			if(v1.z == v2.z)
				d = pointSegmentDistSq(v1.x,v1.y,v2.x,v2.y,v2.x,v2.y);
			else
				d = pointPlaneDistSq(v1.x,v1.y,v1.z,v2.x,v2.y,v2.z,v2.x,v2.y,v2.z);
			if(d>maxDistance)
				return new int[] {0,n-1};
			else
				return new int[] {0};
		}
		else
		{
			int[] significantIndices = new int[count+2];
			int j = 1;
			significantIndices[0] = 0;
			significantIndices[count+1] = n-1;
			e = points.elements();
			for(int i=0; i<n; i++)
			{
				Vertex v = (Vertex)e.nextElement();
				if(v.distance>maxDistance)
				{
					significantIndices[j] = i;
					j++;
				}
			}
			return significantIndices;
		}
	}
}
