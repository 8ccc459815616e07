/*
 * A tree node holding a key, a value, an expanded flag and children by key.
 */
package app.util;

import java.util.HashMap;

class TreeNode
{
	 boolean expanded = false;
	 String key = null;
	 Object value = null;
	 HashMap<String, TreeNode> children = new HashMap<String, TreeNode>();
}
