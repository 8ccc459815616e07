/*
 * Handles the name typed for a new group while moving items. A blank or invalid name shows a
 * message and leaves the option list open. A valid name is created by ensureGroup, or returned by
 * it if it already exists, and the selected items are then moved into it before the list is
 * closed.
 */
package app.ui3;

class AddGroupDialogCallback implements ui.dialog.ConfirmListener {

	final AddGroupListener listener;

	AddGroupDialogCallback(AddGroupListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onConfirm(int type, String data, Object payload) {
		String message;
		if (data == null || data.trim().equals("")) {
			message = app.GameEngine.getLocalizedString(1556);
		} else {
			data = data.trim();
			if (app.util.FileUtil.isValidName(data)) {
				listener.outer.ensureGroup(data);
				app.GameEngine.showMessage(app.catalog.SentenceBundle.formatById(25, data));

				// Move the selected items into the newly created group
				listener.outer.moveItemsToGroup(listener.selectedNodes, data);
				listener.optionList.dismiss();
				return true;
			}
			message = app.GameEngine.getLocalizedString(727);
		}
		app.GameEngine.showMessage(message);
		return true;
	}
}
