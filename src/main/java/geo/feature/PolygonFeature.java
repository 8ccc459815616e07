/*
 * Stores a polygon as interleaved vertex coordinates with optional LOD index levels, a color and a
 * name, and reads and writes them in a binary layout. readFrom decodes the vertices through
 * readVertices, recomputes bbox with updateBounds, then reads the LOD levels, color and name;
 * writeTo writes the same sequence. At draw time getLodVertices picks a reduced vertex set for a
 * view level, and clipVerticesAtLevel clips it to a rectangle.
 */
package geo.feature;

import geo.PointCodec;
import geo.RectClipper;
import geometry.Rect2;
import geometry.Rect2D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PolygonFeature extends Feature {
	public int color =0;						// 颜色
	public Rect2D bbox=null;	// 多边形 边框 ， 索引 、读取时设置
	int [] vertices=null;						// 多边形 数据 :顶点坐标 	
	/**
	 * Each level lists vertex numbers, not array offsets; getLodVertices multiplies them by 2.
	 */
	int [][] lodLevels=null;			// 多边形 LOD 顶点索引 ， 
	String   name=null;					// 多边形 显示的名称
static Feature createFrom(DataInputStream stream){
	try {
		// Only type 0 is accepted, matching the single 0 byte from writeHeader; other codes are
		// printed and give null.
		int type=stream.readUnsignedByte();
		switch (type) {
			case 0: {
				return new PolygonFeature();
			}
		
			default: {
				throw new Exception("UnKnow Feature Type");
			}
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return null;
}
// 实现父类虚函数
@Override
public Rect2D getBounds(){
	return bbox;
}
@Override
public Rect2D clip(Rect2D rect){
	// Gives null when bbox is missing or disjoint from rect, otherwise the bounds of the clipped
	// outline.
	if(bbox != null && bbox.intersects(rect)){
		return Feature.boundsOf(clipVertices(rect));
	}
	return null;
}
@Override
public boolean intersects(Rect2D rect){
	// The cheap bbox test comes first, then a real clip whose non-null result counts as a hit.
	return  this.bbox != null && this.bbox.intersects(rect) && 	new RectClipper(rect.x,rect.y,rect.x+rect.width,rect.y+rect.height).clipPolyline(this.vertices) != null;
}
@Override
public boolean readFrom(DataInputStream stream) throws IOException {
	if(!readVertices(stream)){
		return false;
	}
	// A zero vertex count ends the record, which matches writeTo's early return after the count.
	if(vertices != null){
		updateBounds();
		// 读取 图元属性 LOD Level
		int lodLevels=stream.readUnsignedByte();
		if(lodLevels>0){
			this.lodLevels=new int[lodLevels][];
			for(int i=0;i<lodLevels;i++){
				// The LOD count fits one unsigned byte, and each level length fits one unsigned
				// short.
				int length=stream.readUnsignedShort();
				this.lodLevels[i]=new int[length];
				PointCodec.readCompressedPoints(stream, this.lodLevels[i], 0, 1, length);
			}
		}	
		// 读取 图元属性 颜色 、名称
		this.color=stream.readInt();
		int labelLen = stream.readUnsignedShort();
		if(labelLen> 0){
			byte[] label = new byte[labelLen];
			stream.readFully(label);		
			try {
				this.name=new String(label,"UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
	}
	return true;
}
@Override
public int writeTo(DataOutputStream stream) {
	int totalSize=super.writeTo(stream);
	try {
		if(vertices == null || vertices.length==0){
			stream.writeShort(0);
			totalSize +=2;
			return totalSize;
		}
		// The count is written as a short and read back unsigned, so up to 65535 vertices
		// round-trip. X values and then Y values are encoded as separate strided runs.
		stream.writeShort(vertices.length / 2);
		totalSize +=2;
		byte [] bytes=PointCodec.writeCompressedPoints(vertices, 0, 2);
		stream.write (bytes);
		totalSize += bytes.length ;
		bytes=PointCodec.writeCompressedPoints(vertices, 1, 2);
		stream.write (bytes);
		totalSize += bytes.length ;
		if(lodLevels != null){
			stream.writeByte(lodLevels.length);
			totalSize += 1;			
			for(int i=0;i<lodLevels.length;i++){
				int[] level=lodLevels[i];
				stream.writeShort(level.length);
				totalSize += 2;
				bytes = PointCodec.writeCompressedPoints(level, 0, 1);
				stream.write (bytes);
				totalSize += bytes.length ;
			}
		}else{
			stream.writeByte(0);
			totalSize += 1;			
		}
		// 写 颜色 、名称
		stream.writeInt(this.color);
		totalSize += 4;
		if(this.name != null){
			byte [] labelBytes;
			labelBytes=this.name.getBytes("UTF-8");
			stream.writeShort(labelBytes.length);
			totalSize +=2;
			stream.write(labelBytes);
			totalSize += labelBytes.length;
		}else{
			stream.writeShort(0);
			totalSize +=2;	
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return totalSize;
}
@Override
protected int writeHeader(DataOutputStream stream) {
	try {
		int totalSize=super.writeHeader(stream);
		stream.writeByte(0);
		return totalSize + 1;
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return -1;
}

// 其他函数
public int[] clipVertices(Rect2 rect){
	return new RectClipper(rect.x,rect.y,rect.x+rect.width,rect.y+rect.height).clipPolyline(this.vertices);
}
// 根据当前绘制的分辨率级别 选择--裁剪
public int[] clipVerticesAtLevel(Rect2 rect,int viewLvl){
	// 取未裁剪 顶点集 ， 首先进行LOD 抽稀
	int [] vertices=this.getLodVertices(viewLvl);
	if(vertices==null)
		return null;
	// 顶点不超过 3 个时 忽略裁剪
	if(vertices.length<=6){
		return vertices;
	} 
	return new RectClipper(rect.x,rect.y,rect.x+rect.width,rect.y+rect.height).clipPolyline(vertices);
}

public int[] getLodVertices(int viewLvl){
	if(lodLevels != null){
		// View level 17 maps to LOD 0, so viewLvl 15 gives index 2. Views above 17 clamp to 0, and
		// an index past the last level gives null.
		int lvlIndex=17-viewLvl;
		if(lvlIndex < 0) lvlIndex=0;
		else if(lodLevels.length<=lvlIndex) return null;
		int [] vertices=new int[lodLevels[lvlIndex].length *2];
		for(int i=0;i<lodLevels[lvlIndex].length;i++){
			vertices[i*2]=this.vertices[lodLevels[lvlIndex][i]*2];
			vertices[i*2+1]=this.vertices[lodLevels[lvlIndex][i]*2+1];
		}
		return vertices;
	}
	// Without LOD data the field array itself is returned, not a copy, so a caller's changes alter
	// this polygon.
	return this.vertices;
}
public boolean readVertices(DataInputStream stream){
	try {
		// Clearing first means a zero count leaves vertices null, which readFrom uses to skip the
		// rest of the record.
		vertices=null;
		int count=stream.readUnsignedShort();
		if(count>0){
			vertices=new int[count*2];
			// 读取 X 坐标
			PointCodec.readCompressedPoints(stream, vertices, 0, 2, count);
			// 读取 Y 坐标
			PointCodec.readCompressedPoints(stream, vertices, 1, 2, count);
		}
		return true;
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return  false;
}
// 更新bbox; 无顶点时置空
public void updateBounds(){
	Rect2D r = null;
	if (vertices != null) {
		int i, xmin, ymin, xmax, ymax;
		xmin = ymin = Integer.MAX_VALUE;
		xmax = ymax = Integer.MIN_VALUE;
		for (i = 0; i < vertices.length; i += 2) {
			if (vertices[i] < xmin) {
				xmin = vertices[i];
			}
			if (vertices[i] > xmax) {
				xmax = vertices[i];
			}
			if (vertices[i + 1] < ymin) {
				ymin = vertices[i + 1];
			}
			if (vertices[i + 1] > ymax) {
				ymax = vertices[i + 1];
			}
		}
		// An existing bbox object is updated in place. Width and height are max minus min, so a
		// single vertex gives a zero-size box.
		if (bbox != null) {
			this.bbox.set(xmin, ymin, xmax - xmin, ymax - ymin);
			return;
		}
		r = new Rect2D(xmin, ymin, xmax - xmin, ymax - ymin);
	}
	this.bbox = r;
}
@Override
public String toString(){
	StringBuffer stringBuffer=new StringBuffer();
	stringBuffer.append("FeaturePolygon ------------------------------------------- \n");
	if(this.name !=null){
		stringBuffer.append("Name:");stringBuffer.append(name);stringBuffer.append('\n');
	}
	stringBuffer.append("Color:");stringBuffer.append(this.color);stringBuffer.append('\n');	
	if(bbox != null ){
		stringBuffer.append("BBOX:");stringBuffer.append(this.bbox.toString());stringBuffer.append('\n');	
	}
	if(this.vertices != null){
		stringBuffer.append("POINTS(" + vertices.length/2+ "):");
		for(int i=0;i<this.vertices.length;i+=2){
			stringBuffer.append(i/2);stringBuffer.append(' ');
			stringBuffer.append('[');
			stringBuffer.append(vertices[i]);
			stringBuffer.append(',');
			stringBuffer.append(vertices[i+1]);
			stringBuffer.append("] ");
		}
		stringBuffer.append('\n');
	}	
	if(this.lodLevels != null){
		stringBuffer.append("LOD LEVELS :" + lodLevels.length ); stringBuffer.append("\n");
		for(int lvl=0;lvl<lodLevels.length;lvl++){
			// LOD entries print vertex numbers, not coordinates.
			stringBuffer.append("LOD LEVEL : " + lvl + "\n \tPOINTS(" + lodLevels[lvl].length+"):");
			for(int i=0;i<lodLevels[lvl].length;i++){
				stringBuffer.append(i);stringBuffer.append(' ');
				stringBuffer.append('[');
				stringBuffer.append(lodLevels[lvl][i]);
				stringBuffer.append("] ");
			}
			stringBuffer.append('\n');
		}
	}
	return stringBuffer.toString();
}

}
