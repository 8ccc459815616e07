/*
 * Writes a list of features as one record: a total length, an index of (offset, size) int pairs,
 * and the concatenated feature bytes. Each feature is first written into a memory buffer, so the
 * sizes are known before output.
 */
package geo.feature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class FeatureSet {
	Vector<Feature> features=new Vector<Feature>();

	public FeatureSet(){
	}
	
	public int addFeature(Feature feature) {
		features.addElement(feature);
		return features.size()-1;
	}	

	public int getFeatureCount(){
		return features.size();
	}
	
	public int writeTo(DataOutputStream stream) {
		try {
			int	recSize=0;

			// An empty set keeps the same layout: total 8, then zero index and blob lengths.
			if(features.size()==0){
				stream.writeInt(8);
				stream.writeInt(0);
				stream.writeInt(0);
				return 12;
			}
			ByteArrayOutputStream bosData= new ByteArrayOutputStream();
			DataOutputStream dosData = new DataOutputStream(bosData);
			
			ByteArrayOutputStream bosIndex= new ByteArrayOutputStream();
			DataOutputStream dosIndex = new DataOutputStream(bosIndex);
			int totalRec=0;
			for(int i=0;i<features.size();i++){
				recSize=((Feature)features.elementAt(i)).writeTo(dosData);
				dosIndex.writeInt(totalRec);
				dosIndex.writeInt(recSize);
				totalRec +=recSize;
			}
			byte[] byteIndex = bosIndex.toByteArray();	
			byte[] byteBlob = bosData.toByteArray();			
			// The first int counts the bytes after it, and the return value is 4 more. Offsets are
			// relative to the blob start; 3 features give a 24-byte index.
			stream.writeInt(byteIndex.length+8+byteBlob.length);
			stream.writeInt(byteIndex.length);
			stream.write(byteIndex);
			totalRec=8+byteIndex.length;
			stream.writeInt(byteBlob.length);
			stream.write(byteBlob);
			totalRec +=4+byteBlob.length;


			dosData.close();bosData.close();dosIndex.close();bosIndex.close();
			return totalRec;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
		
	@Override
	public String toString(){
		return new StringBuffer().append("FeatureSet size ").append(this.features.size()).append("\n").toString();
	}	
}
