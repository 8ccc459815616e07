/*
 * Extends a point polyline with a 16-bit type code that is read and written after the inherited
 * point data, and lazily builds a pyramid of simplified point-index sets for coarser levels.
 */
package geo.feature;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TypeFeature extends PointsFeature {
	public int[][] pyramid=null;
	public int type;

	public TypeFeature() {
	}

	/**
	 * Reads nothing, because PointsFeature.readFeature has already consumed the type byte;
	 * readFrom must follow.
	 */
	static Feature readFeature(DataInputStream in) {
		try {
			return new TypeFeature();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean readFrom(DataInputStream in) throws IOException {
		if(!super.readFrom(in))
			return false;
		// type
		type = in.readShort();
		return true;
	}

	@Override
	public int writeTo(DataOutputStream out) {
		try {
			int size = super.writeTo(out);
			// type
			out.writeShort(type);
			return size + 2;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	@Override
	protected int writeType(DataOutputStream out) {
		try {
			return super.writeType(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Built on the first call and kept. ln = 16 - level picks the entry, so level 16 gets the
	 * threshold-4 set and each lower level a threshold four times larger. Levels above 16 return
	 * all points, and levels that are too coarse return null.
	 */
	public int[] getLevelPoints(int level){
		if(pyramid==null){
			PolylineSimplifier s=new PolylineSimplifier();
			s.setPoints(points);
			double threshold=4;
			s.simplify(threshold);
			Vector list=new Vector();
			list.addElement(s.getKeptIndices());
			threshold*=threshold;
			int points[]=s.getSignificantIndices(threshold);
			while(points.length>1){
				list.addElement(points);
				threshold*=4;
				points=s.getSignificantIndices(threshold);
			}
			pyramid=new int[list.size()][];
			list.copyInto(pyramid);
		}
		
		int ln=16-level;
		if(ln<0)
			return points;
		
		if(pyramid.length<=ln){
			return null;
		}
		
		// Each index picks one x, y pair from this.points.
		int points[]=pyramid[ln];
		int p[]=new int[points.length*2];
		for(int i=0;i<points.length;i++){
			p[i*2]=this.points[points[i]*2];
			p[i*2+1]=this.points[points[i]*2+1];
		}
		return p;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("Type:");
		sb.append(type);
		sb.append('\n');
		return sb.toString();
	}
}
