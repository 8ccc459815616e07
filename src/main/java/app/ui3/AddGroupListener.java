/*
 * Opens the new-group name dialog from the move list's plus button. It keeps the panel, the nodes
 * to move and the option list so that AddGroupDialogCallback can use them once a name is
 * confirmed.
 */
package app.ui3;

import java.util.Vector;
import app.ui2.TreeNode;

class AddGroupListener implements app.ui2.Listener {

	final AbstractTreePanel outer;
	final Vector<TreeNode> selectedNodes;
	final ui.dialog.OptionList optionList;

	AddGroupListener(AbstractTreePanel paramAbstractTreePanel, Vector<TreeNode> selected, ui.dialog.OptionList list) {
		outer = paramAbstractTreePanel;

		selectedNodes = selected;
		optionList = list;
	}

	@Override
	public void onEvent(app.ui2.NamedItem btn) {
		ui.dialog.ConfirmDialog dialog = new ui.dialog.ConfirmDialog(
				app.GameEngine.getLocalizedString(726), "", null, new AddGroupDialogCallback(this), 0);

		app.GameEngine.registerScene(dialog);
	}
}
