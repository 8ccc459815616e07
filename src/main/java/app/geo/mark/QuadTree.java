/*
 * Builds a binary tree of enclosing circles over a range of point rows, then flattens it
 * breadth-first and numbers each node with its list position.
 */
package app.geo.mark;

import java.util.Vector;

class QuadTree {
	QuadTreeNode root;
    
    void build(int[][] xValues, int parts, int maxDepth) {
        root = new QuadTreeNode();
        root.build(xValues, 0, xValues.length - 1, 0, parts, maxDepth);
    }

    /**
     * build must run first, because with root still null the loop sets order on null. The root
     * gets 0, its children get 1 and 2, and numbering continues level by level.
     */
    Vector<QuadTreeNode> toList() {
    	Vector<QuadTreeNode> nodes = new Vector<QuadTreeNode>();
    	nodes.add(root);
        int index = 0;
        while (index < nodes.size()) {
            QuadTreeNode currentNode = nodes.get(index);
            currentNode.order = index;
            index++;
            if (currentNode.children != null) {
                nodes.add(currentNode.children[0]);
                nodes.add(currentNode.children[1]);
            }
        }
        return nodes;
    }

}
