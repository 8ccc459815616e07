/*
 * Extends the named point record with an int style id and a text format stored as JSON bytes with
 * a one-byte length, written after the label and color. PointFeature's type byte 3 selects this
 * class.
 */
package geo.feature;

import app.anchor.Anchor;
import app.json.JsonItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 带样式与文字格式的标注点
public class StyledLabelFeature extends NamedPointFeature{
	public int styleId;
	public JsonItem textFormat;
	
	public StyledLabelFeature(){
		styleId=0;
		textFormat=null;
	}
	/**
	 * The anchor is dereferenced, so it must be non-null.
	 */
	public StyledLabelFeature(int px,int py,String txt,Anchor anchor){
		super(px,py,txt);
		textFormat=null;
		styleId=anchor.catalogId;
		textFormat = anchor.buildMedia();
	}
	
	/**
	 * Returns an empty instance, because PointFeature.createFrom has already read the type byte.
	 */
	static Feature createFrom(DataInputStream stream){
		try {
			return new StyledLabelFeature();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	public boolean readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		styleId=stream.readInt();
		// A zero length leaves textFormat as the constructor set it, which is null for the
		// no-argument constructor.
		int extendLen=stream.readUnsignedByte();
		if(extendLen >0){
			byte[] extend = new byte[extendLen];
			stream.readFully(extend);
			textFormat=new JsonItem();
			textFormat.parseBytes(extend);							
		}
		return true;
	}
	@Override
	public int writeTo(DataOutputStream stream) {
		try {
			int totalSize=super.writeTo(stream);
			stream.writeInt(styleId);
			totalSize +=4;
			// A missing or empty format is written as length 0, and readFrom then builds no
			// textFormat.
			if(textFormat == null || textFormat.size2() <= 0){
				stream.writeByte(0);
				totalSize +=1;
			}else{
				byte [] extend=textFormat.toBytes();
				if(extend.length > 255) extend = new byte[0]; // its length is one byte: a longer format is left out
				stream.writeByte(extend.length);
				stream.write(extend);
				totalSize +=1;
				totalSize += extend.length;				
			}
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
