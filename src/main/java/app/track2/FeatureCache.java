/*
 * Serves map features from a track file's feature data through a two-generation memory cache. load
 * must run first: it counts the offset-table entries, switches to mode 0 and creates both
 * Hashtables. renderFeatures and getFeatures first read an 8-byte offset/length entry for each
 * uncached feature from the section opened with openSection(0,0,0), then read the feature bytes in
 * a second forward pass. New features go into caches[0], and rotateCaches turns that generation
 * into caches[1] when it passes capacity/2. clear drops everything, and a render or lookup in
 * progress stops once it sees the cache gone.
 */
package app.track2;

import app.GameEngine;
import app.draw.OverlayPainter;
import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import app.util.FileUtil;
import geo.feature.Feature;
import geometry.Rect2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class FeatureCache {
	
	/**
	 * 1 selects the lookup path through featureVector and offsets; load switches it to 0, the
	 * Hashtable path.
	 */
	int mode = 1;
	
	/**
	 * Integer division on the memory budget. For example, 96,000,000 gives (64,000,000 /
	 * 32,000,000) + 1 = 3, while any budget between 0 and 32,000,000 truncates to 0 and gives 1.
	 */
	int scaleFactor = (int) ((GameEngine.gameView.getMemoryBudget()-32000000L)/32000000L)+1;
	/**
	 * With a scale of 3, a supported platform gets 3072 entries and any other gets 128.
	 * TrackData.setCacheScale may overwrite this.
	 */
	public int capacity = GameEngine.isSupportedPlatform()?scaleFactor*1024:128;
	
	Vector featureVector = null;
	long [] offsets = null;
	
	/**
	 * Index 0 takes new entries and index 1 holds the previous generation. Lookups check both.
	 */
	Hashtable<Integer,Feature> [] caches = new Hashtable[2];
	int featureCount = 0;	

	public FeatureCache(){
		
	}
	
	public void clear(){
		if(caches!=null){
		for(int c=0;c<caches.length;c++){
			if(caches[c]!=null) caches[c].clear();
			caches[c] = null;
		}
		}
		caches = null;
		offsets = null;
		if(featureVector!=null)
		   featureVector.removeAllElements();
		featureVector = null;
	}
	
	/**
	 * Paints the features listed by index in sequence, in batches of up to 64, through every
	 * overlay with the painter at the same index. Cached features are painted during the first
	 * pass, and loaded ones in the second. The caller's sequence array is modified, and exceptions
	 * are printed and swallowed.
	 */
	public void renderFeatures(int[] sequence, TrackFile dataFile, int zoom, Rect2 bb, CanvasPainter[] painters, int v2, int v3, OverlayPainter[] overlays, TextBatch tb){
		final int buffer_size = 64;
		
		try{
			int n = sequence.length;
			
			Feature [] cached_features = new Feature[buffer_size];
			
			int write_pending = 0;
			
			
			DataInputStream featureStream = null;
			int [] offset_length_pair = null;
			int section_end = 0;
			int stream_pos = 0; 
			
			for(int i=0;i<sequence.length;i++){
				// A cache cleared by clear ends rendering early.
				if(caches==null) return;
				Feature f = caches[0].get(new Integer(sequence[i]));
				if(f==null) f = caches[1].get(new Integer(sequence[i]));
				if(f==null){
					// The offset stream only moves forward, so it is reopened when the stream is
					// still unopened or the wanted entry lies behind the current position.
					if(featureStream==null||sequence[i]*8-stream_pos<0){
						featureStream = dataFile.openSection(0, 0, 0); 
						int section_size = featureStream.readInt();
						// Pairs are stored by position i in sequence, not by feature index, so the
						// second pass can find them with the same i.
						if(offset_length_pair==null) offset_length_pair = new int [sequence.length*2];
						section_end = section_size;
						stream_pos = 0; 
					}
					// Entry k sits at byte k*8 of the table. For k = 5 and stream_pos = 0, this
					// skips 40 bytes, reads two ints and leaves stream_pos at 48.
					if(sequence[i]*8-stream_pos>0)
					   featureStream.skip(sequence[i]*8-stream_pos);
					offset_length_pair[i*2] = featureStream.readInt();
					offset_length_pair[i*2+1] = featureStream.readInt();
					stream_pos = sequence[i]*8+8;
				}else{
					// -1 marks a feature already painted from cache, so the second pass skips it.
					sequence[i] = -1;
					cached_features[write_pending++] = f;
					if(write_pending==buffer_size){
						for(int p=0;p<overlays.length;p++)
						  overlays[p].paint(cached_features, bb, zoom, painters[p],v2,v3,tb);  
						for(int p=0;p<write_pending;p++)
							cached_features[p] = null;
						write_pending = 0;
					}
				}
					
			}
			
			if(featureStream!=null){ 
				// Moves to the end of the offset table, then steps over the following 4-byte int.
				// Positions from here count from the same point that openSection(0,0,1) plus one
				// readInt reaches.
				featureStream.skip(section_end-stream_pos+4);
			
				stream_pos = 0;
				byte [] featureBuffer = null;
				// The value from getFilePointer serves as an upper bound for each record length
				// read below.
				long file_size = dataFile.file.getFilePointer();
				for(int i=0;i<sequence.length;i++){
					if(caches==null) return;
					if(sequence[i]!=-1){
					int p = offset_length_pair[i*2];
					int l = offset_length_pair[i*2+1];
					if(p>stream_pos){ 
							featureStream.skip(p-stream_pos);
							stream_pos = p;
					}else if(p<stream_pos){ 
						// Going back means reopening the feature part of the section and skipping
						// forward to p.
						featureStream = dataFile.openSection(0, 0, 1);
						featureStream.readInt();
						featureStream.skip(p);
						stream_pos = p;
					}
					if(l<0||l>file_size) throw new IOException("Invalid feature length "+l);
					// The buffer is reused and grows only when a record is larger than any seen
					// before.
					if(featureBuffer==null||featureBuffer.length<l) featureBuffer = new byte[l];
					FileUtil.readFullyAt(featureStream,featureBuffer,0,l);
					stream_pos += l;
					// Parsing from a copy of exactly l bytes keeps stream_pos accurate, whatever
					// Feature.read consumes.
					Feature f = Feature.read(new DataInputStream(new ByteArrayInputStream(featureBuffer,0,l)));
					cached_features[write_pending++] = f;
					if(write_pending==buffer_size){
						for(int k=0;k<overlays.length;k++)
						  overlays[k].paint(cached_features, bb, zoom, painters[k],v2,v3,tb);  
						for(int k=0;k<write_pending;k++)
							cached_features[k] = null;
						write_pending = 0;
					}					 
					if(f!=null){
						caches[0].put(new Integer(sequence[i]), f);
						// For example, with capacity 3072, rotation happens when the 1537th entry
						// enters caches[0].
						if(caches[0].size()>capacity/2)
						   rotateCaches();	
					}
					
					}					
				}
				// Rotates once more after the pass if caches[0] has reached half the capacity.
				if(caches != null&&caches[0].size()>=capacity/2)
					rotateCaches();				
			}
			
			if(caches!=null&&write_pending!=0){
				// The final partial batch is copied to an exact-length array, so overlays see no
				// trailing nulls.
				Feature[] fs = new Feature[write_pending];
				System.arraycopy(cached_features,0,fs,0,fs.length);
				for(int k=0;k<overlays.length;k++)
				   overlays[k].paint(fs, bb, zoom, painters[k],v2,v3,tb); 
			}			
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Returns the features for the distinct indices in sequence, in ascending order. It returns
	 * null on any exception, including an empty sequence, where sequence[0] throws. The caller's
	 * array is sorted in place.
	 */
	public Feature[] getFeatures(int[] sequence, TrackFile dataFile){
		try{
			long startTime = System.currentTimeMillis();
			int imax = sequence.length-1;
			Arrays.sort(sequence);
			int lim = sequence[0];
			int nc=1;
			// Duplicates are found next to each other after sorting. For example, {7,3,7,1} sorts
			// to {1,3,7,7} and becomes {1,3,7,-1} with nc = 3, then compacts to {1,3,7}.
			for(int i=1;i<imax+1;i++){
				int nxt = sequence[i];
				if(nxt!=lim){
					nc++;
					lim = nxt; 
				}else sequence[i] = -1;
			}
			if(nc!=imax+1) {
				int [] uniques = new int[nc];
				for(int i=0,j=0;i<imax+1;i++) if(sequence[i]!=-1) uniques[j++] = sequence[i];
				sequence = uniques;
			}
			Feature [] features = new Feature[sequence.length];
			
			if(mode==1){
				DataInputStream featureStream = dataFile.openSection(0, 0, 1); 
				int section_size = featureStream.readInt();
				System.currentTimeMillis();
				int stream_pos = 0;				
				for(int i=0;i<sequence.length;i++){
					if(featureVector.elementAt(sequence[i])!=null){
						features[i] = (Feature) featureVector.elementAt(sequence[i]);
						continue;
					}
					long PL = offsets[sequence[i]];
					// The long packs the record offset in its high 32 bits and its length in its
					// low 32 bits. For example, 0x0000001000000020 gives p = 16 and l = 32.
					int p = (int) (PL>>>32);
					int l = (int) (PL&(-1));
					if(p>stream_pos) {
						featureStream.skip(p-stream_pos);
						stream_pos = p;
					}else if(p<stream_pos){
						featureStream = dataFile.openSection(0, 0, 1); 
						featureStream.readInt();
						featureStream.skip(p);
						stream_pos = p;
					}
					Feature f = Feature.read(featureStream);
					// Advancing by l assumes Feature.read consumed exactly l bytes.
					stream_pos += l;
					features[i] = f;
					featureVector.setElementAt(f, sequence[i]);
				}
			}else{
				
				DataInputStream featureStream = null;
				int [] offset_length_pair = null;
				int section_end = 0;
				int stream_pos = 0; 
				
				for(int i=0;i<sequence.length;i++){
					features[i] = caches[0].get(sequence[i]);
					if(features[i]==null) features[i] = caches[1].get(sequence[i]);
					
					if(features[i]==null){
						if(featureStream==null||sequence[i]*8-stream_pos<0){
							featureStream = dataFile.openSection(0, 0, 0); 
							int section_size = featureStream.readInt();
							if(offset_length_pair==null) offset_length_pair = new int [sequence.length*2];
							section_end = section_size;
							stream_pos = 0; 
						}
						if(sequence[i]*8-stream_pos>0)
						   featureStream.skip(sequence[i]*8-stream_pos);
						offset_length_pair[i*2] = featureStream.readInt();
						offset_length_pair[i*2+1] = featureStream.readInt();
						stream_pos = sequence[i]*8+8;
					}
				}
				
				if(featureStream!=null){ 
					featureStream.skip(section_end-stream_pos+4);
				
					stream_pos = 0;
					for(int i=0;i<sequence.length;i++){
						// Features already taken from either cache need no read.
						if(features[i]!=null||features[i]!=null) continue;
						int p = offset_length_pair[i*2];
						int l = offset_length_pair[i*2+1];
						if(p>stream_pos) {
							featureStream.skip(p-stream_pos);
							stream_pos = p;
						}else if(p<stream_pos){ 
							featureStream = dataFile.openSection(0, 0, 1);
							featureStream.readInt();
							featureStream.skip(p);
							stream_pos = p;
						}
						Feature f = Feature.read(featureStream);
						stream_pos += l;
						features[i] = f;
						if(f!=null){
							caches[0].put(new Integer(sequence[i]),f);
							if(caches[0].size()>capacity/2) 
							   rotateCaches();
						}
					}
					if(caches[0].size()>=capacity/2)
						rotateCaches();
					
				}	
			}
			return features;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	public boolean load(DataInputStream istream){
		try{
			int u =  istream.readInt();
			// The offset table holds 8 bytes per feature. For example, a size of 800 gives 100
			// features.
			new FeatureCache();
						
			/* offset table, 8 bytes per feature */
			int section_size = istream.readInt();			
			featureCount = section_size/8;
			mode = 0;
			for(int i=0;i<caches.length;i++)
			  caches[i] = new Hashtable<Integer, Feature>();
			// Skips both size-prefixed blocks, leaving istream at the data that TrackData.load
			// reads next.
			istream.skip(section_size);
			
			section_size = istream.readInt();
			istream.skip(section_size);			
			
		}catch(Exception e){e.printStackTrace();return false;}
		return true;
	}
	
	/**
	 * Discards the old generation, demotes caches[0] to caches[1] and starts an empty caches[0]. A
	 * feature found only in caches[1] is not copied back, so it leaves at the next rotation.
	 */
	void rotateCaches(){
		int secure_index = 1;
		caches[secure_index].clear();
		caches[secure_index] = null;	
		caches[secure_index] = caches[0];
		caches[0] = null;
		caches[0] = new Hashtable<Integer, Feature>();		
	}
		
    public String toString(){
	StringBuffer buffer = new StringBuffer();
	buffer.append("FeatureSet size ").append(featureCount).append("\n");
	return buffer.toString();
    }
}
