/*
 * Answers area-and-zoom queries over a quadrant tree whose leaves keep their feature records in a
 * byte stream. queryFeatures walks the tree level by level and follows only nodes whose bounds
 * meet the queried rectangle. At each leaf it loads the record block from the stream if it is not
 * already held, then decodes the entries, filters them by zoom range and by box overlap or point
 * containment, and collects 24-bit feature ids. Loaded leaves are kept in a static Vector, least
 * recently used first, which is trimmed after a query.
 */
package app.track2;

import app.GameEngine;
import geo.IntList;
import geometry.Rect2;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Tree node whose feature data is read from the stream on demand and kept in a shared cache.
 */
public class CachedRTreeNode extends RTreeNode 
{
	//cache limits grow by one step for every 32000000 of memory above 32000000
	int AGE_FACTOR = (int)((GameEngine.gameView.getMemorySize() - 32000000L)/32000000L) + 1;
	/**
	 * Example: with 96000000 reported, AGE_FACTOR is 64000000/32000000 + 1 = 3, which gives a
	 * limit of 96 and a threshold of 48. Below 32000000 the division truncates toward zero, so the
	 * factor stays 1. Other platforms use fixed values of 8 and 4.
	 */
	int CACHE_LIMIT = GameEngine.isSupportedPlatform() ? AGE_FACTOR * 32 : 8;
	int CACHE_TRIM_THRESHOLD = GameEngine.isSupportedPlatform() ? AGE_FACTOR * 16 : 4;
		
	/**
	 * Loaded leaves, least recently used first, shared by all instances.
	 */
	static Vector cache;
	
	@Override
	public void release()
	{
		  // Removed so the shared cache no longer holds, or later trims, a released node.
		  if(cache != null) cache.removeElement(this);
		  
		  super.release();
	}

    public int[] queryFeatures(Rect2 map, int currentZoom, DataInputStream stream)
    {
    	try
    	{
	    	if(cache == null) cache = new Vector();
	    	
	    	int i, j, fType, pos, entry;
	    	double scale, scaleY;
	    	boolean hasChildren, hasExtraData, processPoints, processBoxes;
	    	boolean visible;
	    	Rect2 bbox, nodeBbox;
	
	    	Vector resultList = new Vector();        	
	        // The leading int is dropped, and streamOffset counts from the byte after it, which is
	        // where dataOffset values are measured from. The stream is only ever moved forward, so
	        // it must start at that int.
	        stream.readInt();
	        
	        int lineSize, coordSize;
	        
	    	Vector nodeList = new Vector();
	    	CachedRTreeNode[] cNodes;
	    	nodeList.addElement(this);
	    	//current position in the stream; node data is reached by skipping forward
	    	int streamOffset = 0;
	    	int sOff;
	    	while(nodeList.size() > 0)
	    	{
	    		cNodes = new CachedRTreeNode[nodeList.size()];		    		
	    		nodeList.copyInto(cNodes);
	    		nodeList.removeAllElements();
	    		
	    		for(i=0; i<cNodes.length; i++)
	    		{
	    			// Subtrees outside the queried rectangle are skipped together with their
	    			// children.
	    			if(cNodes[i].bounds.intersects(map))
	    			{
		    	    	hasChildren = false;
		    			for(j = 0; j < cNodes[i].children.length; j++)
		    			{
		    				if(cNodes[i].children[j] != null)
		    				{
		    					hasChildren = true;
		    					nodeList.addElement(cNodes[i].children[j]);
		    				}
		    			}
	    					    						    			
	    	    		if(!hasChildren)
	    	    		{
	    	    			if(cNodes[i].data == null)
	    	    			{
	    	    					// A negative offset means the node has no records; it stays
	    	    					// unloaded and is skipped below.
	    	    					if( cNodes[i].dataOffset >= 0)
	    		    				{
	    	    						sOff = cNodes[i].dataOffset;
	    		    					// skip may move fewer bytes than asked; when it moves
	    		    					// none, one byte is read instead so the loop still
	    		    					// advances.
	    		    					while(streamOffset < sOff) 
	    		    					{
	    		    						long skipped = stream.skip(sOff  - streamOffset);
	    		    						if(skipped <= 0) { stream.readByte(); skipped = 1; }
	    		    						streamOffset += (int)skipped;
	    		    					}
		    	    						
	    	    						// Block layout: an int length, an unsigned short of flags,
	    	    						// then length - 2 entry bytes, because the length includes
	    	    						// the flags. The offset grows by the bytes actually read,
	    	    						// which can be fewer at the end of the stream.
	    	    						lineSize = stream.readInt();
	    	    						cNodes[i].flags = stream.readUnsignedShort();
	    	    						cNodes[i].data = readBytes(stream, lineSize - 2);
	    	    						streamOffset += (4 + 2 + cNodes[i].data.length);
	    	    						cache.addElement(cNodes[i]);
	    	    					}
	    	    					
	    	    			}
	    	    			else 
	    	    			{
	    	    				//move to the end as most recently used
	    	    				cache.removeElement(cNodes[i]);
	    	    				cache.addElement(cNodes[i]);
	    	    			}
	
	    	    			if(cNodes[i].data == null) continue;
		
			    	    	// Bits 0..1 choose the coordinates: type 1 has four 16-bit values,
			    	    	// type 2 has two, and other types have none, so their entries are
			    	    	// stepped over without producing ids.
			    	    	fType = cNodes[i].flags & 0x03;
			    	    	hasExtraData = ((cNodes[i].flags >> 2) & 0x01) != 0;
			    	    	if(fType == 1)
			    	    	{
			    	    		processBoxes = true;
			    	    		coordSize = 8;
			    	    		processPoints = false;
			    	    	}
			    	    	else if(fType == 2)
			    	    	{
			    	    		processPoints = true;
			    	    		processBoxes = false;
			    	    		coordSize = 4;
			    	    	}
			    	    	else
			    	    	{
			    	    		processBoxes = false;
			    	    		processPoints = false;
			    	    		coordSize = 0;
			    	    	}
			    	    	
			    	    	cNodes[i].lastUsed = GameEngine.startTime;
		    	    		
		    	    		IntList featureList = new IntList(512, 128);
		    	    		
		    	    		//drop boxes that are not larger than the queried area in both directions
		    	    		boolean skipSmall = ((cNodes[i].flags >>3) & 0x07) == 4;
		    	    		// One 256th of the queried size; for example, a width of 51200 gives
		    	    		// 200.
		    	    		int mapWidth = map.width>>8;
		    	    		int mapHeight = map.height>>8;
			    	    	
	    		    		nodeBbox = cNodes[i].bounds;
	    		    		//coordinates are stored as 16-bit fractions of the node bounds
	    		    		scale = (double)nodeBbox.width/(double)0x0000ffff;
	    		    		// Example: a node width of 131070 gives a scale of 2, so a stored x of
	    		    		// 100 maps to nodeBbox.x + 200.
	    		    		scaleY = (double)nodeBbox.height/(double)0x0000ffff;
			    	    
	    		    		byte[] nodeBuffer = cNodes[i].data;
	    		    		bbox = new Rect2();
	    	
	    					for(pos = 0; pos < nodeBuffer.length; )
	    	    	    	{
	    	    	    		//high nibble: first zoom level, low nibble: number of zoom levels (0 = no upper limit)
	    	    	    		entry = nodeBuffer[pos] & 0xff;
	    	    	    		// Example: 0x32 shows the entry at zoom 3 and 4 (3 <= zoom < 3 +
	    	    	    		// 2), 0x30 shows it from zoom 3 upward, and 0 shows it at every
	    	    	    		// zoom.
	    	    	    		if(entry == 0)
	    	    	    			visible = true;
	    	    	    		else
	    	    	    			visible = !(currentZoom < ((entry >>> 4) & 0x0f) || currentZoom >= ((entry & 0x0f) == 0 ? Integer.MAX_VALUE : ((entry & 0x0f) + ((entry >>> 4) & 0x0f))));
	      
	    	    	    		if(visible)
	    	    	    		{
	    	    	    			if(processBoxes)
	    	    	    			{
	    	    	    				// Box entry: the id is in bytes 1..3, the min corner in
	    	    	    				// 4..7 and the max corner in 8..11. The min is floored and
	    	    	    				// the max ceiled, and width and height are max minus min.
	    	    	    				bbox.x = (int)Math.floor((((nodeBuffer[pos + 4] & 0xff) << 8) | (nodeBuffer[pos + 5] & 0xff)) * scale) + nodeBbox.x;
	    	    	    				bbox.y = (int)Math.floor((((nodeBuffer[pos + 6] & 0xff) << 8) | (nodeBuffer[pos + 7] & 0xff)) * scaleY) + nodeBbox.y;
	    	    	    				bbox.width = (int)Math.ceil((((nodeBuffer[pos + 8] & 0xff) << 8) | (nodeBuffer[pos + 9] & 0xff)) * scale) + nodeBbox.x - bbox.x;
	    	    	    				bbox.height = (int)Math.ceil((((nodeBuffer[pos + 10] & 0xff) << 8) | (nodeBuffer[pos + 11] & 0xff)) * scaleY) + nodeBbox.y - bbox.y;
	    					    	    	
	    					    	    if(bbox.intersects(map) && (!skipSmall || (bbox.width > mapWidth && bbox.height > mapHeight)))
	    				    	    	{  
	    	    	    					// Big-endian 24-bit id; for example, bytes 01 02 03
	    	    	    					// give 66051.
	    	    	    					featureList.add(((nodeBuffer[pos+1] & 0xff) << 16) | ((nodeBuffer[pos+2] & 0xff) << 8) | (nodeBuffer[pos+3] & 0xff));
	    					    	    }
	    	    	    			}
	    	    	    			else if(processPoints && map.contains(
	    				    	    				(int)Math.floor((((nodeBuffer[pos + 4] & 0xff) << 8) | (nodeBuffer[pos + 5] & 0xff)) * scale) + nodeBbox.x,
	    				    	    				(int)Math.floor((((nodeBuffer[pos + 6] & 0xff) << 8) | (nodeBuffer[pos + 7] & 0xff)) * scaleY) + nodeBbox.y)) 
	    	    	    			{
	    	    	    				featureList.add(((nodeBuffer[pos+1] & 0xff) << 16) | ((nodeBuffer[pos+2] & 0xff) << 8) | (nodeBuffer[pos+3] & 0xff));
	    	    	    			}
	    				    	}
	    	    	   			// Entry size: 1 zoom byte, 3 id bytes and the coordinates, then,
	    	    	   			// when flag bit 2 is set, a 2-byte length and that many bytes. A
	    	    	   			// point entry with an extra length of 5 spans 8 + 2 + 5 = 15
	    	    	   			// bytes.
	    	    	   			pos = pos + 4 + coordSize; if(hasExtraData) pos += 2 + (((nodeBuffer[pos] & 0xff) << 8) | (nodeBuffer[pos+1] & 0xff)); 
	    	    			}
	
	    		    		if(featureList.size() > 0)
	    		    		{
	    		    			resultList.addElement(featureList.toArray());
	    		   	   		}
	    	    		}
	    			}
	
	    		}
	    	}
	    	
    	   // null when no leaf matched, the lone array when one did, otherwise the merged arrays.
    	   int[] ret = null;	    	
	    	if(resultList.size() == 1)
	    		ret = (int[])resultList.firstElement();
	    	else if(resultList.size() > 1)
	    	{
	    		int[][] objs = new int[resultList.size()][];
	    		resultList.copyInto(objs);
	    		
	    		//combine the id lists of all nodes
			    ret = IntList.merge(objs);
			}
	    	
	        resultList.removeAllElements();
	
	        // Trimming starts only past the threshold. Walking backwards keeps the remaining
	        // indices valid across removeElementAt, and entries whose data is already null are
	        // dropped as well.
	        if(cache.size() > CACHE_TRIM_THRESHOLD)
	        {
	        	//drop data not used for more than a minute
	        	for(i=cache.size() - 1; i>=0; i--)
	        	{
	        		CachedRTreeNode node = (CachedRTreeNode)cache.elementAt(i);
	    			if(node.data != null)
	    			{
	    				if((GameEngine.startTime - node.lastUsed) > 60000)
	    				{
	    					node.data = null;
	    					cache.removeElementAt(i);		    	    								
	    				}
	    			}
	    			else cache.removeElementAt(i);		    	    								    	    			
	        	}    			
	        
		    	// Entries are then evicted from the front, oldest use first, until at most
		    	// CACHE_LIMIT remain; their data is cleared so a later query reloads it from the
		    	// stream.
		    	while(cache.size() > CACHE_LIMIT)
		    	{
		    		((CachedRTreeNode)cache.firstElement()).data = null;
	    			cache.removeElementAt(0);		    	    								
		    	} 
	        }
	    	
			return ret;	
    	}
    	catch(Exception e){e.printStackTrace();}
    	
    	// Any read or format error is printed, and the query returns null, the same as when
    	// nothing matches.
    	return null;
    }
    
    /**
     * Reads in 8192-byte chunks until length bytes arrive or the stream ends, so the result may be
     * shorter than length; a negative length throws IOException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException
    {
    	if(length < 0) throw new IOException("Invalid block length " + length);
    	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    	byte[] buffer = new byte[8192];
    	int n;
    	while(length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) > 0)
    	{
    		out.write(buffer, 0, n);
    		length -= n;
    	}
    	return out.toByteArray();
    }
}
