/*
 * Handles the choice made in a destination list for the checked anchor nodes. Picking the index of
 * the nodes' current group moves nothing. A String payload opens a name prompt that
 * NewGroupListener handles. Any other payload is used as the target group node for every TreeNode
 * in this listener's own payload vector.
 */
package app.anchor;

import app.GameEngine;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import ui.dialog.ConfirmDialog;
import ui.dialog.PayloadSelectionListener;

import java.util.Vector;

class ShareMoveDialog extends PayloadSelectionListener {
	final ShareTree tree;
	final int targetIndex;

	ShareMoveDialog(ShareTree src, Object data, int dest) {
	    super(data);
	    tree = src;
	    targetIndex = dest;
	}
	
	@Override
	public boolean onConfirmed(int commandId, int selectedIndex, Object payload) {
		if (selectedIndex == targetIndex) {
			// same group selected: nothing to move
		} else if (payload instanceof String) {
			Dismissable d = new ConfirmDialog(GameEngine.getLocalizedString(726), "", null, new NewGroupListener(this), 0);
			GameEngine.showDialog(d);
		}
		else {
			// this.payload holds the checked nodes, while the parameter payload is the chosen
			// destination.
			Vector nodes = (Vector) this.payload;
			for (int i = 0; i < nodes.size(); i++) {
				TreeNode node = (TreeNode)nodes.elementAt(i);
				tree.moveItem(node, (TreeNode)payload);

			}
		}
		// Runs after every branch, including the no-op one, so the tree always leaves check mode.
		tree.setCheckMode(false);
		tree.rebuildVisibleNodes();
		for (int i = 0; i < tree.getVisibleNodeCount(); i++) {
			TreeNode node = tree.getVisibleNode(i);
			tree.refreshNode(node);
		}
		tree.invalidate();
		return true;
	}
	
	
	@Override
	public void onClosed(int commandId){
		tree.setCheckMode(false);
		for(int i =0 ; i<tree.getVisibleNodeCount(); i++) {
			TreeNode node = tree.getVisibleNode(i);
			tree.refreshNode(node);
		}
		tree.invalidate();
	}
}
