/*
 * Stores one point as two int coordinates and reads and writes the point type byte shared by its
 * subclasses. createFrom reads that byte and returns an empty instance of the matching class.
 * writeHeader writes the same byte, so both must use the same codes.
 */
package geo.feature;

import geometry.Rect2D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PointFeature extends Feature{

	int pointX,pointY;
	
	// 类型: 0 点, 1 带label的点, 3 带样式的标注点
	static Feature createFrom(DataInputStream stream){
		try {
			int type=stream.readUnsignedByte();
			switch (type) {
			case 0: {
				return new PointFeature();
			}
			case 3: {
				return StyledLabelFeature.createFrom(stream);
			}			
			case 1: {
				return NamedPointFeature.createFrom(stream);
			}
			default: {
				// Unknown codes are caught here and give null.
				throw new Exception("UnKnow Feature Type");
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	// 实现父类 方法

	@Override
	public Rect2D getBounds(){
		// Bounds and clip both give a 1x1 rectangle at the point, and clip ignores its argument.
		return new Rect2D(pointX,pointY,1,1);
	}
	@Override
	public Rect2D clip(Rect2D rect){
		return new Rect2D(pointX,pointY,1,1);
	}
	@Override
	public boolean intersects(Rect2D rect){
		return rect.contains(pointX,pointY);
	}
	
	@Override
	public boolean readFrom(DataInputStream stream) throws IOException {
		// 读取 坐标
		pointX =stream.readInt();
		pointY =stream.readInt();
		return true;
	}
	@Override
	public int writeTo(DataOutputStream stream) {
		// The result is the parent's byte count plus 8; if writing fails the error is printed and
		// the count is still returned.
		int totalSize=super.writeTo(stream);
		try {
			stream.writeInt(pointX);
			stream.writeInt(pointY);
			totalSize +=8;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return totalSize;
	}
	
	@Override
	protected int writeHeader(DataOutputStream stream) {
		try {
			int totalSize=super.writeHeader(stream);
			// StyledLabelFeature must be tested first because it is a subclass of
			// NamedPointFeature and would match that test too.
			if(this instanceof StyledLabelFeature){
				stream.writeByte(3);
			}else if(this instanceof NamedPointFeature){
				stream.writeByte(1);			
			}else{
				stream.writeByte(0);	
			}
			return totalSize + 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public int getPointX() {
		return pointX;
	}

	public int getPointY() {
		return pointY;
	}
	@Override
	public String toString(){
		return new StringBuffer().append("POINT[").append(this.pointX).append(',')
			.append( this.pointY).append("] ").toString();
	}	
}
