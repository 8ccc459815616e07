/*
 * One node of the circle tree. It summarises rows start to end of the point array by their minimum
 * enclosing circle, with the centre in summary x and y and the radius in z, then recursively
 * halves the range.
 */
package app.geo.mark;

import geometry.MinimumCircleFinder;

class QuadTreeNode {
	Vec3 summary;
	QuadTreeNode[] children = null;
	
	int start;
	int end;
	int order; // breadth-first index, assigned by QuadTree.toList
	int depth;
	
	void build(int[][] xValues, int start, int end, int depth, int parts, int maxDepth) {
    	this.start = start;
    	this.end = end;
    	this.depth = depth;
    	summary = new Vec3();
    	System.currentTimeMillis();
    	MinimumCircleFinder finder = new MinimumCircleFinder();
    	finder.findCircleForRange(xValues, start, end);
    	summary.x = finder.center[0];
    	summary.y = finder.center[1];
    	summary.z = finder.radius;
    	// Splitting continues while the range holds more than parts rows and depth is below
    	// maxDepth. Both children include the middle row; for example, start 0, end 9 and parts 4
    	// give mix 4 and children covering 0-4 and 4-9.
    	if (parts < end - start + 1 && depth < maxDepth) {
        	int mix = (start + end) / 2;
        	children = new QuadTreeNode[2];
            children[0] = new QuadTreeNode();
            children[0].build(xValues, start, mix, depth+1, parts, maxDepth);
            children[1] = new QuadTreeNode();
            children[1].build(xValues, mix, end, depth+1, parts, maxDepth);
    	}
    }
}
