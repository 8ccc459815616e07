/*
 * Holds a track line with per-point side arrays and a multi-level index pyramid, and converts it
 * to and from a binary record. fromPoints fills the coordinates, the optional elevation, time and
 * speed arrays and the pyramid, and toPointSet turns the arrays back into editable track points.
 * readFrom and writeTo must stay in step block for block. The trailing level pair, speed block and
 * range pair are optional, and the reader decides whether each is present from how many bytes
 * remain.
 */
package geo.feature;

import app.map4.Track;
import app.util.TrackPoint;
import geo.PointCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** 轨迹要素 */
public class ContourFeature extends PointsFeature {

	/**
	 * fromPoints fills this with speed times ten, truncated to int, and leaves it null when speed
	 * is off.
	 */
	public int [] heights=null;			// 轨迹点数据 : 速度×10
	public int [] levels=null;			// 轨迹点数据 : 存储 海拔高度 用于编辑
	public int [] ranks=null;			// 轨迹点数据 : 存储 时间
	public int [] indices=null;			// 轨迹点数据 : 索引
	/**
	 * payloads[i] belongs to point index keys[i]; readFrom allocates both with the same length and
	 * writeTo walks them together.
	 */
	byte [][] payloads;						// 轨迹点扩展数据
	public int []    keys;							// 轨迹点扩展数据 关联的轨迹点索引
	byte [] blob;
	public int minLevel=-1;
	/**
	 * fromPoints stores the first positive time here, or 0 when there is none or time is off.
	 */
	public int maxLevel=0;						// 首个有效时间
	public int rangeStart=-1;
	public int rangeEnd=-1;
	public int lineColor=-1;						// 线颜色, -1 表示按级别着色

	public int [][] pyramid=null;		// 轨迹点数据 : 金字塔 ， 缩略图
	

/**
 * Returns an empty instance without reading from the stream.
 */
public static Feature readFeature(DataInputStream stream){
	try {
		return new ContourFeature();
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return null;
}

// 从TrackPoint 数组  以及其他要素 生成新轨迹要素
public static ContourFeature fromPoints(Vector<TrackPoint> points, int start,int count, boolean intensity,boolean time,boolean speed){
	// Coordinates are interleaved, so point i sits at 2i and 2i+1.
	int [] pxs=new int[count*2];
	int maxTime=0;
	for(int i=0;i<count;i++){
		TrackPoint pt=(TrackPoint)points.elementAt(i+start);
		pt.convertTo((byte) 2);
		pxs[i*2]=pt.x;
		pxs[i*2+1]=pt.y;
	}
	int [] levels=null;
	if(intensity){
		levels=new int[count];
		for(int i=0;i<count;i++){
			TrackPoint pt=(TrackPoint)points.elementAt(i+start);
			levels[i]=pt.elevation;
		}	
	}
	int [] times=null;
	if(time){
		times=new int[count];
		maxTime=0;
		for(int i=0;i<count;i++){
			TrackPoint pt=(TrackPoint)points.elementAt(i+start);
			int t=pt.time;
			// 非正的时间记为 0
			if(t>0){
				times[i]=t;
				// Only the first positive time is kept: times 0, 120, 130 leave maxTime at 120.
				if(maxTime==0){
					maxTime=t;
				}
			}else{
				times[i]=0;
			}
		}
	}
	int[] speeds=null;
	if(speed){
		speeds=new int[count];
		for(int i=0;i<count;i++){
			TrackPoint pt=(TrackPoint)points.elementAt(i+start);
			// Truncated toward zero, so speed 3.47 becomes 34.
			speeds[i]=(int)(pt.speed *10);
		}		
	}
	ContourFeature line=new ContourFeature();
	line.setPoints(pxs);
	line.levels=levels;
	line.ranks=times;
	line.heights=speeds;
	
	PolylineSimplifier simpler=new PolylineSimplifier();
	simpler.setPoints(pxs);
	// Level 0 holds the indices kept at tolerance 4.0, and each further level doubles step, so the
	// thresholds passed are 16, 64, 256 and so on. The loop stops at the first result with at most
	// one index, and that result is not stored.
	simpler.simplify(2*2.0);
	Vector vectIndex=new Vector();
	vectIndex.addElement(simpler.getKeptIndices());
	double step=2*2.0;int level=2;
	int [] indices=simpler.getSignificantIndices(step*step);
	while(indices.length>1){
		vectIndex.addElement(indices);
		level=level*2;
		step=level*2.0;
		indices=simpler.getSignificantIndices(step*step);
	}
	line.pyramid=new int[vectIndex.size()][];
	line.maxLevel=maxTime;
	vectIndex.copyInto(line.pyramid);
	return line;
}
@Override
public boolean readFrom(DataInputStream stream) throws IOException {
	if(!super.readFrom(stream))
		return false;
	// Each pyramid level is an int length followed directly by compressed indices, with no
	// compressed-byte length, unlike the levels and ranks blocks below.
	int level=stream.readInt();
	if(level>0){
		checkLength(stream, level, 4);
		pyramid=new int[level][];
		for(int i=0;i<level;i++){
			int length=stream.readInt();
			pyramid[i]=new int[length];
			PointCodec.readCompressedPoints(stream, pyramid[i], 0, 1, length);
		}			
	}
	int lenIndices=stream.readInt();
	if(lenIndices>0){
		checkLength(stream, lenIndices, 4);
		indices=new int[lenIndices];
		for(int i=0;i<lenIndices;i++){
			indices[i]=stream.readInt();
		}			
	}	
	int blobSize=stream.readInt();
	if(blobSize>0){
		checkLength(stream, blobSize, 1);
		blob=new byte[blobSize];
		stream.readFully(blob);		
	}
	// 读取 高度数据
	int intensityLen=stream.readInt();
	if(intensityLen>0){
		// This length only advances the stream; the decoder consumes the bytes itself.
		stream.readInt();	// 压缩长度
		levels=new int[intensityLen];
		PointCodec.readCompressedPoints(stream, levels, 0, 1, intensityLen);
	}
	// 读取 时间数据
	int trackTimeLen=stream.readInt();
	if(trackTimeLen>0){
		stream.readInt();	// 压缩长度
		ranks=new int[trackTimeLen];
		PointCodec.readCompressedPoints(stream, ranks, 0, 1, trackTimeLen);
	}	
	// 读取 扩展数据
	int count=stream.readInt();
	if(count>0){
		stream.readInt();	// 数据总长度
		checkLength(stream, count, 8);
		this.keys=new int[count];
		this.payloads=new byte[count][];
		for(int i=0;i<count;i++){
			int pointIndex=stream.readInt();
			int dataLen=stream.readInt();
			keys[i]=pointIndex;
			checkLength(stream, dataLen, 1);
			payloads[i]=new byte[dataLen];
			stream.readFully(payloads[i]);			
		}
	}	
	if(stream.available()>0){
		maxLevel=stream.readInt();
		minLevel=stream.readInt();
	}
	// More than 8 bytes means two placeholder ints and a speed block follow; exactly 8 bytes means
	// only the range pair, which the next test reads.
	if(stream.available()>8){
		stream.skip(8L);
		int streamLen=stream.readInt();
		if(streamLen>0){
			stream.readInt();	// 压缩长度
			heights=new int[streamLen];
			PointCodec.readCompressedPoints(stream, heights, 0, 1, streamLen);
		}
	}
	if(stream.available()>=8){
		rangeStart=stream.readInt();
		rangeEnd=stream.readInt();
	}
	return true;
}
// 检查元素个数不超过流中剩余的数据
private static void checkLength(DataInputStream stream, int count, int unitSize) throws IOException {
	// The long product avoids int overflow, e.g. count 2^30 with unit 4; the test relies on
	// available() reporting the bytes left in the record.
	if((long)count*unitSize > stream.available()){
		throw new IOException("Invalid length: " + count);
	}
}
@Override
public int writeTo(DataOutputStream stream) {
	try {
		int totalSize=super.writeTo(stream);
		// 写 金字塔数据
		if(pyramid != null ){
			stream.writeInt(pyramid.length);		
			totalSize += 4;
			for(int i=0;i<pyramid.length;i++){
				stream.writeInt(pyramid[i].length);
				totalSize += 4;
				byte [] bytes= PointCodec.writeCompressedPoints(pyramid[i], 0, 1);
				stream.write (bytes);
				totalSize += bytes.length ;
			}
		}else{
			stream.writeInt(0);
			totalSize += 4;
		}
		if(indices != null){
			stream.writeInt(indices.length);
			totalSize += 4;
			for(int i=0;i<indices.length;i++){
				stream.writeInt(indices[i]);
				totalSize += 4;
			}			
		}else{
			stream.writeInt(0);
			totalSize += 4;
		}
		if(blob != null){
			stream.writeInt(blob.length);
			stream.write(blob);
			totalSize += 4;
			totalSize += blob.length;
		}else{
			stream.writeInt(0);
			totalSize += 4;			
		}
		//写高度数据
		if(levels != null ){
			byte [] bytes=PointCodec.writeCompressedPoints(levels, 0, 1);
			if(bytes !=null){
				stream.writeInt(levels.length);
				stream.writeInt(bytes.length);
				stream.write(bytes);
				totalSize += 8;
				totalSize += bytes.length;				
			}else{
				stream.writeInt(0);
				totalSize += 4;	
			}
		}else{
			stream.writeInt(0);
			totalSize += 4;	
		}
		//写时间数据
		if(ranks != null ){
			byte [] bytes=PointCodec.writeCompressedPoints(ranks, 0, 1);
			if(bytes !=null){
				stream.writeInt(ranks.length);
				stream.writeInt(bytes.length);
				stream.write(bytes);
				totalSize += 8;
				totalSize += bytes.length;				
			}else{
				stream.writeInt(0);
				totalSize += 4;	
			}
		}else{
			stream.writeInt(0);
			totalSize += 4;	
		}
		//写扩展数据
		if(keys != null ){
			// 计算数据大小
			int length=0;
			for(int i=0;i<payloads.length;i++){
				length += payloads[i].length;
			}
			stream.writeInt(keys.length);
			// The total counts payload bytes plus 8 header bytes per entry: payloads of 3 and 5
			// bytes give 8+16=24.
			stream.writeInt(length+keys.length*8);			
			totalSize += 8;
			for(int i=0;i<payloads.length;i++){
				stream.writeInt(keys[i]);
				stream.writeInt(payloads[i].length);
				stream.write(payloads[i]);			
				totalSize += 8;
				totalSize += payloads[i].length;					
			}
		}else{
			stream.writeInt(0);
			totalSize += 4;				
		}
		stream.writeInt(maxLevel);
		totalSize += 4;
		stream.writeInt(minLevel);
		totalSize += 4;				
		//写速度数据
		if(heights != null ){
			// These are the two zero ints that readFrom passes over with skip(8).
			stream.writeInt(0);
			totalSize += 4;
			stream.writeInt(0);
			totalSize += 4;
			byte [] bytes=PointCodec.writeCompressedPoints(heights, 0, 1);
			if(bytes !=null){
				stream.writeInt(heights.length);
				stream.writeInt(bytes.length);
				stream.write(bytes);
				totalSize += 8;
				totalSize += bytes.length;				
			}else{
				stream.writeInt(0);
				totalSize += 4;	
			}
		}
		// With no speed block, only these 8 bytes remain, which matches readFrom's >=8 range test.
		if(rangeStart != -1  || rangeEnd > 0){
			stream.writeInt(rangeStart );
			stream.writeInt(rangeEnd );
			totalSize += 8;
		}
		return totalSize;
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return -1;
}
@Override
protected int writeHeader(DataOutputStream stream) {
	try {
		return super.writeHeader(stream);
	}catch(Exception ex){
		ex.printStackTrace();
	}
	return -1;
}

// 转换为点集做编辑
public Track toPointSet(){
	// Elevation and time come back from levels and ranks, which must hold one entry per point; the
	// speeds in heights are not restored.
	Track line=new Track();
	for(int i=0;i<points.length/2;i++){
		TrackPoint pt=new TrackPoint();
		pt.coordState=2;
		pt.x=points[i*2];
		pt.y=points[i*2+1];
		if(this.levels != null){
			pt.elevation=levels[i];
		}
		if(this.ranks != null){
			pt.time=ranks[i];
		}
		line.addPointAtEnd(pt);
	}
	return line;
}

@Override
public String toString(){
	StringBuffer buf=new StringBuffer(super.toString());
	if(this.levels != null){
		buf.append("Height:");
		for(int i=0;i<this.levels.length;i++){
			buf.append(this.levels[i]);
			buf.append(' ');
		}
		buf.append('\n');
	}	
	return buf.toString();
}
}
