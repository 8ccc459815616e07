/*
 * Takes the confirmed text of a group-name prompt and moves nodes into that group. A non-empty,
 * valid trimmed name is found or created as a group in the dialog's tree, and every TreeNode in
 * the dialog's payload vector is moved there. Otherwise a localized message is shown. Both paths
 * return true.
 */
package app.anchor;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.ui2.TreeNode;
import app.util.FileUtil;
import ui.dialog.ConfirmListener;

import java.util.Vector;

class NewGroupListener implements ConfirmListener {
	final ShareMoveDialog dialog;
	NewGroupListener(ShareMoveDialog d) {
		dialog = d;
	}
	@Override
	public boolean onConfirm(int selectedIndex, String value, Object payload) {
		String err = null;
		if (value == null || value.trim().equals("")) err = GameEngine.getLocalizedString(1556);
		else {
			value = value.trim();
			if (FileUtil.isValidName(value)) {
				TreeNode dest = dialog.tree.findOrCreateGroup(value);
				GameEngine.showMessage(SentenceBundle.formatById(25, new Object[] { value }));
				Vector nodes = (Vector)dialog.payload;
				for (int i = 0; i < nodes.size(); i++) {
					TreeNode node = (TreeNode)nodes.elementAt(i);
					dialog.tree.moveItem(node, dest);
				}
				
				return true;
			}
			else err = GameEngine.getLocalizedString(1555);
		}
		GameEngine.showMessage(err);
		return true;
		 
	}
	
}
