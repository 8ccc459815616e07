/*
 * Builds and manages a tree in which each node has up to four children, each covering one quadrant
 * of its parent. readTree reads a table of fixed-size node records, creates one CachedRTreeNode
 * per record and links them starting from the first record. The records carry no bounds, so
 * assignBounds must be called on the root before the tree is queried. numberNodes, release and
 * toString each walk the built tree.
 */
package app.track2;

import geometry.Rect2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Node of a tree with up to four children, each covering one quadrant of its parent's bounds.
 */
public class RTreeNode 
{
	/**
	 * Links a read node to its children by their indices in the node list
	 */
	static class NodeLink
	{
		CachedRTreeNode node;
		int[] childIndices;
		boolean linked;
		
		NodeLink()
		{
			childIndices = new int[4];
		}
		
		/**
		 * Recurses depth-first from the root and sets each child's depth to its parent's plus one.
		 * A record reached a second time throws, so the child indices must form a tree rooted at
		 * the first record. Records that are never reached stay unlinked.
		 */
		void link(Vector nodes)
		{
			if(linked) throw new IllegalStateException("Node referenced more than once");
			linked = true;
			
			for(int i=0; i<childIndices.length; i++)
			{
				// A negative index means that slot has no child.
				if(childIndices[i] < 0) continue;
				
				node.children[i] = ((NodeLink)nodes.elementAt(childIndices[i])).node;
				node.children[i].depth = node.depth + 1;
				((NodeLink)nodes.elementAt(childIndices[i])).link(nodes);
			}
		}		
	}

	int id = -1;		
	
	int capacity = 1024;	
	int depth = 0;
	int code = 0;
	Rect2 bounds = null;
	byte[] data = null;
	
	CachedRTreeNode[] children = new CachedRTreeNode[4];
	long lastUsed = 0;
	
	/**
	 * Where this node's record block starts in the query stream; a negative value means the node
	 * has no records.
	 */
	int dataOffset = 0;

	/** 
	 * bits 0..1: 1 = entries carry a box, 2 = entries carry a point
	 * bit 2: each entry is followed by a length-prefixed block
	 * bits 3..5: 4 = skip boxes not larger than the queried area
	 */
	int flags = 0;

	public static CachedRTreeNode readTree(DataInputStream data)
	{
		try
		{
			// Layout: an int that is discarded, an int byte count, then that many bytes of 24-byte
			// records (code, data offset and four child indices). A trailing partial record fails
			// with EOFException, and the method returns null.
			data.readInt();
			byte[] rTreeData = readBytes(data, data.readInt());
			
			ByteArrayInputStream bytes = new ByteArrayInputStream(rTreeData);
			DataInputStream rTreeInfo = new DataInputStream(bytes);
			
			int id = 0;	
			Vector nodes = new Vector();
			NodeLink nodeLink;
			while(rTreeInfo.available() > 0)
			{
				nodeLink = new NodeLink();
				
				int code = rTreeInfo.readInt();
				int dataOffset = rTreeInfo.readInt();
				nodeLink.childIndices[0] = rTreeInfo.readInt();
				nodeLink.childIndices[1] = rTreeInfo.readInt();
				nodeLink.childIndices[2] = rTreeInfo.readInt();
				nodeLink.childIndices[3] = rTreeInfo.readInt();

				CachedRTreeNode node = new CachedRTreeNode();
				// Ids follow record order, the same index space that childIndices refers to.
				node.id = id++;
				node.dataOffset = dataOffset;
				node.code = code;		
				nodeLink.node = node;
				nodes.addElement(nodeLink);
			}
			
			// An empty table makes firstElement throw; like any read error, it is printed and null
			// is returned.
			nodeLink = (NodeLink)nodes.firstElement();
			//link the children starting at the root
			nodeLink.link(nodes);
			
			return nodeLink.node;
		}
		catch(Exception e){e.printStackTrace();}
		
		return null;
	}	
	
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
	
	//releases this node and all its children
	public void release()
	{
		bounds = null;		
		if(data != null) data = null;
		
		for(int i=0; i<children.length; i++)
			if(children[i] != null)
			{
				// Children are CachedRTreeNode instances, so this call also removes each of them
				// from the shared cache.
				children[i].release();
				children[i] = null;
			}
		
		children = null;
	}
	
    public void numberNodes()
    {
    	int cNodePos, nodeCt = 0, rectNodeCt;	
    	CachedRTreeNode[] cNodes;
    	Vector nodes = new Vector();
    	nodes.addElement(this);
    	while(nodes.size() > 0)
    	{
    		cNodes = new CachedRTreeNode[nodes.size()];
    		nodes.copyInto(cNodes);
    		nodes.removeAllElements();
    		for(cNodePos=0; cNodePos<cNodes.length; cNodePos++)
    		{
    			// Breadth-first numbering: the root gets 0, then each level follows in order, with
    			// children in slot order 0..3.
    			cNodes[cNodePos].id = nodeCt++;
	    		for(rectNodeCt=0; rectNodeCt < cNodes[cNodePos].children.length; rectNodeCt++)
	    			if(cNodes[cNodePos].children[rectNodeCt] != null) nodes.addElement(cNodes[cNodePos].children[rectNodeCt]);    			
	    		
    		}
    	}
    }

    
	public void assignBounds(Rect2 bounds)
	{	
		this.bounds = bounds;
		
		for(int i=0; i<children.length; i++)
			if(children[i] != null)
			{
				// Slot i sits in column i%2 and row i/2. Example: bounds (0,0,100,50) give child 3
				// the rectangle (50,25,50,25).
				int x = i%2, y = i/2;
				
				//each child covers one quadrant
				children[i].assignBounds(new Rect2(bounds.x + (x * bounds.width/2), bounds.y + (y * bounds.height/2), bounds.width/2, bounds.height/2));			
			}
	}
	
    @Override
    public String toString()
    {
    	boolean empty;
    	CachedRTreeNode[] nodes;
    	Vector searchNodes = new Vector();
    	searchNodes.addElement(this);
    	StringBuffer str = new StringBuffer();
    	int i;
    	while(searchNodes.size() > 0)
    	{
    		nodes = new CachedRTreeNode[searchNodes.size()];
    		searchNodes.copyInto(nodes);
    		searchNodes.removeAllElements();
    		for(i=0; i<nodes.length; i++)
    		{
    			empty = false;
    			// A node is listed if it has record bytes or at least one child; its children are
    			// visited either way.
    			if(nodes[i].data == null || nodes[i].data.length <= 0)
    			{
    				empty = true;
    				
    				for(int j=0; j<nodes[i].children.length; j++)
    					if(nodes[i].children[j] != null)
    					{
    						empty = false;
    						break;
    					}
    			}
    			
    			if(!empty)
    			{
	    			str.append("RTree ");
	    			str.append(nodes[i].depth);
	    			str.append(' ');
	    			str.append(Integer.toBinaryString(nodes[i].code));
	    			str.append(' ');
	    			str.append(nodes[i].id);
	    			str.append('\n');
	    			str.append("\tBBOX " + nodes[i].bounds.toString());
	    			str.append('\n');
	    			
	    			if(nodes[i].data != null)
	    			{
		    			str.append("\tFeatures ");
		    			str.append(nodes[i].data.length);
		    			str.append('\n');
	    			}
    			}
    			
    			for(int j=0; j<nodes[i].children.length; j++)
    				if(nodes[i].children[j] != null) searchNodes.addElement(nodes[i].children[j]);
    		}
    	}
    	
    	return str.toString();
    }
    

}
