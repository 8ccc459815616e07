/*
 * Adds a UTF-8 label and a one-byte color code after the point coordinates; PointFeature's type
 * byte 1 selects this class on read.
 */
package geo.feature;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 带label的点
public class NamedPointFeature extends PointFeature{
	public String label;
	public int colorCode;

	public NamedPointFeature(){
	}
	
	public NamedPointFeature(int pX,int pY,String s){
		pointX=pX;pointY=pY;
		label=s;
	}
	
	/**
	 * PointFeature.createFrom has already consumed the type byte, so only an empty instance is
	 * made for readFrom to fill.
	 */
	static Feature createFrom(DataInputStream stream){
		try {
			return new NamedPointFeature();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	public boolean readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		// 读取 Label
		int labelLen=stream.readUnsignedByte();
		if(labelLen >0){
			byte[] label = new byte[labelLen];
			stream.readFully(label);
			this.label=new String(label,"UTF-8");
		}
		this.colorCode=stream.readUnsignedByte();
		return true;
	}
	@Override
	public int writeTo(DataOutputStream stream) {
		try {
			int totalSize=super.writeTo(stream);
			if(label != null && ! "".equals(label)){
				byte [] labelBytes=label.getBytes("UTF-8");
				// The length field is one unsigned byte, so at most 255 bytes are kept. The loop
				// then steps back while the cut byte is a UTF-8 continuation byte (10xxxxxx), so
				// no multi-byte character is split.
				int labelLen=Math.min(labelBytes.length,255);
				while(labelLen<labelBytes.length && (labelBytes[labelLen]&0xC0)==0x80) labelLen--;
				stream.writeByte(labelLen);
				stream.write(labelBytes,0,labelLen);
				totalSize +=1;
				totalSize += labelLen;
			}else{
				stream.writeByte(0);
				totalSize +=1;	
			}
			// Only the low 8 bits are written, and readFrom returns them as 0 to 255.
			stream.writeByte(this.colorCode);
			totalSize +=1;	
			return totalSize;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	@Override
	public String toString(){
		return super.toString() + ' ' + this.label+'\n';
	}	
}
