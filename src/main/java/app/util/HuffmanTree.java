/*
 * Builds a binary decoding tree from a table of values grouped by code length, then decodes one
 * value at a time from the high bits of a bit field. The root sits at depth -1, so row i of the
 * table holds codes of length i+1. Each insert takes the leftmost free node at its depth, so the
 * values within one length get consecutive codes.
 */
package app.util;

public class HuffmanTree
{
	static class Node
	{
		Node[]	children = null;	// 左孩子与右孩子
		int 	code = 0;			// 节点所代表的二进制码
		boolean isLeaf = false;		// 该节点是否对应一个数值
		boolean locked = false;
		int 	depth = -1;			// 节点的深度
		int 	value = -1;			// 叶子节点对应的数值
	}
	Node root = null;
	HuffmanTree(){} 
	
	public void build(int[][] codeTable)
	{
		root = new Node();
		for (int i = 0; i < codeTable.length; i++)
			for (int j = 0; j < codeTable[i].length; j++)
				insert(root, i, codeTable[i][j]);
	}
	
	/**
	 * 递归算法，插入一个节点
	 * @param parent 当前节点
	 * @param code 该节点的码长（即插入的深度）
	 * @param value 该节点的数值
	 * @return 该节点是否被成功插入
	 */
	public boolean insert(Node parent, int code, int value)
	{
		// 已是叶子节点，无法插入
		if (parent.isLeaf)
			return false;
		// 若深度相同并未锁定，插入成功
		if (parent.depth == code && !parent.locked)
		{
			parent.value = value;
			parent.isLeaf = true;
			return true;
		}
		else if (parent.depth < code)
		{
			// 到其左孩子处继续插入，没有则创建
			if (parent.children == null)
				parent.children = new Node[2];
			if (parent.children[0] == null)
			{
				parent.children[0] = new Node();
				parent.children[0].depth = parent.depth+1;
				parent.children[0].code = parent.code<<1; // 末尾拼0
			}
			// The left child is tried before the right, so the table {{1},{2,3}} gives the codes
			// 0, 10 and 11.
			if (insert(parent.children[0], code, value))
				return true;
			// 否则到其右孩子处继续插入，没有则创建
			else
			{
				if (parent.children[1] == null)
				{
					parent.children[1] = new Node();
					parent.children[1].depth = parent.depth+1;
					parent.children[1].code = (parent.code<<1)+1; // 末尾拼1
				}
				if (insert(parent.children[1], code, value))
					return true;
			}
		}
		// 已到末尾依然无法插入成功，代表当前树上无合适节点，return false
		else
			return false;
		// Reached when neither child subtree has room at the requested depth, so the caller moves
		// on to its next branch.
		return false;
	}
	
	/**
	 * 给定二进制bin@size，查哈夫曼树得出数字
	 * 此处不进行二进制的堆存和前后端判定，由调用者自行判定前后端和代表的二进制数字
	 * @param bin 二进制数字存取的int数组（PS:目前的实现要求bin不越界，即bin[0]要完全容纳二进制字段size）
	 * @param size 所用的二进制字段长度(<16)，成功时更新为剩余长度
	 * @return 返回数字，出错则返回Integer.MIN_VALUE
	 */
	public int decode(int[] bin, int[] size)
	{
		Node rt = root;
		int size_sve = size[0];
		int target = 0;
		if ((target = (bin[0]>>size_sve)) != 0)
		{
			// 目标字段超过限长 size，抛出提示，任然继续运行
			System.out.println("get Huffman value failed!");
		}
		// Bits are read from bit size-1 downward, with 0 going left and 1 going right.
		while (size_sve > 0)
		{
			target = bin[0];
			rt = rt.children[(target>>(size_sve-1))&0x1];
			// 如搜索途中树上没有该分支则直接return
			if (rt == null)
				return Integer.MIN_VALUE;
			
			size_sve--;
			// 如果找到，返回值
			if (rt.isLeaf)
			{
				// 保留 bin[0]低 size_sve 位的二进制字段 
				bin[0] = (((0xffff)>>>(16-size_sve))&target); 
				// On a match, bin keeps only its unread low bits and size holds their count: bin 5
				// (101) with size 3 on the tree above returns 2, leaving bin 1 and size 1. On
				// failure, both are left unchanged.
				size[0] = size_sve;
				return rt.value;
			}
		}

		return Integer.MIN_VALUE;
	}
}
