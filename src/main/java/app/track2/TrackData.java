/*
 * Holds one track file's bounding rectangle, its FeatureCache and its spatial index tree. load
 * reads these three in order from the stream, then sets the tree's bounds and numbers its nodes.
 * drawFeatures and getFeatures query the index through section (0,1,1) for feature indices, then
 * pass them to the cache, which opens its own sections on the same TrackFile. release drops the
 * cache and index.
 */
package app.track2;

import app.draw.OverlayPainter;
import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import geo.feature.Feature;
import geometry.Rect2;

import java.io.DataInputStream;

public class TrackData {
	FeatureCache featureCache = new FeatureCache();
	Rect2 header = null;
	CachedRTreeNode index = null;
	
	/**
	 * Returns null if an exception escapes or the load reports false.
	 */
	public static TrackData fromStream(DataInputStream istream)
	{
		try{
			TrackData data = new TrackData();
			if(!data.load(istream))
				return null;
			return data;
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	public static Rect2 readHeader(DataInputStream istream)
	{
		return Rect2.read(istream);
	}
	
   public void release()
   {
       header = null;
       if(featureCache != null)
       {
    	   featureCache.clear();
    	   featureCache = null;
       }
       
		if(index != null)
		{
			index.release();    
			index = null;
		}
   }
	
	public void drawFeatures(Rect2 boundingBox, int zoom, TrackFile dataFile, Rect2 bb, CanvasPainter[] painters, int v2, int v3, OverlayPainter[] overlays, TextBatch tb)
	{
		try{
			DataInputStream idxInput = dataFile.openSection(0,1,1);
			// The returned indices select records in the feature data that FeatureCache reads.
			int[] seq = index.queryFeatures(boundingBox,zoom, idxInput);
			idxInput.close();
			// The index stream is released before the cache starts opening feature sections.
			dataFile.closeStream();
			if(seq != null)
				featureCache.renderFeatures(seq, dataFile, zoom, bb, painters,v2,v3, overlays, tb);
			dataFile.closeStream();
		}
		catch(Exception e){e.printStackTrace();}		
	}
	
	public Feature[] getFeatures(Rect2 boundingBox, int zoom, TrackFile dataFile)
	{
		try{
			DataInputStream idxInput = dataFile.openSection(0,1,1);
			int[] seq = index.queryFeatures(boundingBox,zoom, idxInput);
			idxInput.close();
			dataFile.closeStream();
			Feature[] fts = featureCache.getFeatures(seq, dataFile);
			dataFile.closeStream();
			return fts;
		}
		catch(Exception e){e.printStackTrace();}
		return null;		
	}

	public boolean load(DataInputStream istream)
	{
		try{
		/* Get rectangle */
		header = Rect2.read(istream);
		/* Get feature cache */
		featureCache.load(istream);
		/* Get tree */
		index = RTreeNode.readTree(istream);
		// The tree receives the file's overall bounds before its nodes are numbered.
		index.assignBounds(header);
		index.numberNodes();
		return true;
		}
		catch(Throwable err){err.printStackTrace();return false;}
	}
	
	public void setCacheScale(int v){
		// FeatureCache rotates its young generation at half this value.
		featureCache.capacity = v; 
	}
	
}
