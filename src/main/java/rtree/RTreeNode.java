package rtree;

import java.io.DataOutputStream;
import java.util.Vector;

import geo.feature.Feature;
import geometry.Rect2;
import stream.StreamBuffer;

/**
 * 空间索引四叉树的节点结构
 *
 */
public class RTreeNode
{
	/**
	 * With two path bits per level, depth 14 fills exactly the 28 bits below the 4-bit depth
	 * field.
	 */
	public static int MAX_DEPTH = 14;

	public int order = -1;// node order

	public int capacity = 1024; // How many member in node before subdivision

	public int depth = 0;// depth of the node in tree.
	/** Top 4 bits hold the depth, the lower bits hold two XY bits per level of the path. **/
	// (value >> 28) to get the encoded depth
	public int path = 0;

	public int insertCount = 0;

	public Rect2 bounds = null;

	public NodeList items = new NodeList();

	public RTreeNode[] children = new RTreeNode[4];

	int childCount = 0;

	public static long insertTime = 0;

	public static long searchTime = 0;

	public static RTreeNode create(Rect2 bounds, int capacity, int depth)
	{
		RTreeNode node = new RTreeNode();
		node.bounds = bounds;
		node.capacity = capacity;
		node.depth = depth;
		return node;
	}

	RTreeNode()
	{
	}

        /**
         * Find if node has no children in all dirs, and is not holder of any element
         */
	public boolean isEmpty()
	{
            // A node with no items and no children is skipped by both assignOrder and write.
            if (items != null && items.size() > 0)
            {
                return false;
            }

            int i;
            for ( i = 0; i < children.length; i++ )
            {
                if (children[i] != null)
                {
                    /** If one of children exists is enough **/
                    return false;
                }
            }

            return true;
	}

	/**
	 * Insert node and quad divide if needed.
	 *
	 * @param fe
	 *             Item need to store, E should contains boundary information
	 *             for check and split of QuadTree.
	 * @param id
	 *             Used to encode the record's index on storage device
	 * @return
	 *             Return if stored or not.
	 */
	public boolean insert(Feature fe, int id)
	{
		/** 记录下插入开始的时刻 **/
		final long start = System.currentTimeMillis();

		/** 要插入的数据不在本节点的范围之内 **/
		if (!fe.intersects(this.bounds))
		{
			// This is the only false result; once the feature meets the bounds, insert returns
			// true even if no child takes it.
			return false;
		}
		
		this.insertCount++;

		/** 测试要加入元素在索引中的查找时间 **/
		final long searchBegin = System.currentTimeMillis();
		searchTime += (System.currentTimeMillis() - searchBegin);

		boolean isDir = false;
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] != null)
			{
				isDir = true;
				break;
			}
		}

		/** 访问的结点方向 **/
		if (isDir)
		{
			/** 访问的结点是方向结点则把新的要素插入到对应的子结点中 **/
			for (int i = 0; i < children.length; i++)
			{
				// A split always creates all four children, so no slot is null here. The feature
				// goes to every quadrant it intersects, so one feature can sit in several leaves.
				children[i].insert(fe, id);
			}
		}
		/** 访问的是叶子结点 **/
		else
		{
			/** 把新的要素加入到结点的对应要素列表中 **/
			Entry entry = Entry.obtain();
			entry.value = id;
			entry.feature = fe;
			// A node at MAX_DEPTH never splits, so its list grows past capacity.
			this.items.addElement(entry);

			/** 检查插入新要素后结点是否已满需要分裂 **/
			if (this.items.size() > this.capacity && this.depth < MAX_DEPTH)
			{
                            /** 结点是叶子，但是数据量超出了节点限量, 数据全部移入子节点 **/
                            for (int i = 0; i < items.size(); i++)
                            {
                                Entry ent = (Entry) this.items.elementAt(i);
                                /** 一条要素插入到索引树中 **/
                                Feature fet = ent.feature;
                                int val = ent.value;  

                                // Value and feature were copied out first because recycle clears
                                // them and hands the entry to the pool.
                                ent.recycle();

                                boolean hasInsert = false;
                                for (int ci = 0; ci < children.length; ci++)
                                {
                                    /** 根据响应的四个方向子结点是否存在进行分支 **/
                                    if (children[ci] == null)
                                    {
                                        // As (column,row), ci 0 is (0,0), 1 is (1,0), 2 is (0,1)
                                        // and 3 is (1,1).
                                        int xi = ci % 2; // column of the quadrant
                                        int yi = ci / 2; // row of the quadrant

                                        Rect2 parent =  bounds;
                                        Rect2 b = new Rect2(parent.x + xi * parent.width / 2,
                                        parent.y + yi * parent.height / 2, parent.width / 2, parent.height / 2);

                                        /** 在给定的方向下分支,将子结点指向新分支的子结点 **/
                                        children[ci] = create(b, this.capacity,
                                        this.depth + 1);

                                        /** The depth is stored in the top 4 bits **/
                                        children[ci].path = xi | (yi << 1)
                                        | (this.path << 2);

                                        // Shifting the parent path left 2 moves its depth field
                                        // out of place, so bits 28-31 are cleared before the new
                                        // depth goes in. Root child 3 gets 3 | 1<<28; its child 1
                                        // gets 1 | 3<<2 = 13, then | 2<<28.
                                        children[ci].path &= 0xFFFFFFF; // 4bits head used.
                                        children[ci].path |= ((depth + 1) << 28);
                                    }

                                    if (children[ci].insert(fet, val))
                                    {
                                        hasInsert = true;
                                    }
                                }

                                // Failure is only printed; the feature is then in no child, and
                                // insert still returns true.
                                if (!hasInsert)
                                {
                                    /** 插入子节点失败,退回到本节点进行检查 **/
                                    System.out.println("Parent（" + this.bounds + "）: "
                                        + fet.intersects(this.bounds));
                                    
                                    for (int fc = 0; fc < children.length; fc++)
                                    {
                                        System.out.println("child（" + children[fc].bounds + "）: "
                                        + fet.intersects(children[fc].bounds));
                                    }
                                    System.out.println("Error: failed insert !");
                                }
                            }

                            /** 分支后现存结无效邻接点表**/
                            items.removeAllElements();
			}
		}

		final long timeCost = (System.currentTimeMillis() - start);
		insertTime += (timeCost);

		return true;
	}

	/**
	 * The record holds path, item offset (-1 for a directory node) and the four child orders (-1
	 * where a child is absent), 24 bytes in all. On failure it returns only the bytes written so
	 * far.
	 */
	int writeNode(DataOutputStream w, int itemNo)
	{
		int len = 0;

		try
		{
			w.writeInt(this.path);
			len += 4;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return len;
		}

		try
		{
			w.writeInt(itemNo);
			len += 4;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return len;
		}

		try
		{

			for (int i = 0; i < this.children.length; i++)
			{
				int c = -1;
				if (this.children[i] != null)
				{
					c = this.children[i].order;
				}
				w.writeInt(c);// Node's order.
				len += 4;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return len;

	}


	/**
	 *  Write node and items to bytes in struct format.
	 *  <br>
	 * @param w is the DataOutputStream to write on.
	 *
	 * @return The byte length of the block, or -1 on error.
	 *  <br>
	 *  Layout: [total length] [node bytes length] [node bytes] [item bytes length] [item bytes]
	 */
	public int write(DataOutputStream w)
	{
		int total = 0;
		
		// Orders must exist before any parent is written, since its record stores its children's
		// orders. Both passes walk breadth-first and skip empty nodes in the same way, so the nth
		// node record has order n.
		assignOrder();

		StreamBuffer nodes = new StreamBuffer();
		DataOutputStream nw = nodes.getStream();
		
		StreamBuffer items = new StreamBuffer();
		DataOutputStream mw = items.getStream();

		Vector list = new Vector();
		list.addElement(this);

		// Byte offset of the next item block in the items section, with each block counted with
		// its 4-byte length prefix.
		int itemNo = 0;
		while (list.size() > 0)
		{
			final int sz = list.size();
			RTreeNode[] nds = new RTreeNode[sz];
			list.copyInto(nds);
			list.clear();

			for (int j = 0; j < sz; j++)
			{				
                            /** 过滤掉所有的空索引结点，只处理包含要素或者是方向结点 **/
                            if (nds[j].isEmpty())
                            {
                                    continue;
                            }

                            /** 要索引的要素个数 **/
                            int dataCount = nds[j].items.size();
                            if (dataCount > 0)
                            {
				RTreeNode node = nds[j];
	
				int itemLen = node.items.write(mw, node.bounds);
				node.writeNode(nw, itemNo);
		
				itemNo += itemLen;
                            }
                            else
                            {
                                /** 方向结点 **/
                                nds[j].writeNode(nw, -1);
                            }

			// handle children of current node.
				for (int i = 0; i < nds[j].children.length; i++)
				{
					RTreeNode c = nds[j].children[i];
					if (c == null)
					{
						continue;
					}
					list.addElement(c);
				}
			}
		}

		items.flush();
		nodes.flush();

		try
		{
			// The 8 covers the two section-length ints, not this total itself. 48 node bytes and
			// 100 item bytes give 156, with 160 bytes written.
			total = (int) (8 + nodes.size() + items.size());
			w.writeInt(total); // block total bytes index.
			w.writeInt((int) nodes.size());
			nodes.writeTo(w);
			nodes.reset();
			w.writeInt((int) items.size());
			items.writeTo(w);
			items.reset();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}

		return total;

	}

	/**
	 * Assign order number of node breadth-first, skipping empty nodes.
	 */
	public void assignOrder()
	{
		Vector list = new Vector();
		list.addElement(this);

		int nodeCount = 0;
		while (list.size() > 0)
		{
			final int sz = list.size();
			RTreeNode[] nds = new RTreeNode[sz];
			list.copyInto(nds);
			list.clear();

                        /** 为所有的结点设置编号 **/
			for (int j = 0; j < sz; j++)
			{
                            if (nds[j].isEmpty())
                            {
                                continue;
                            }
                            
                            nds[j].order = nodeCount;
                            nodeCount++;

                            for (int i = 0; i < nds[j].children.length; i++)
                            {
				    RTreeNode c = nds[j].children[i];
				    if (c == null)
					{
					    continue;
					}
					list.addElement(c);
                            }
			}
		}
	}


}
