package app.filebrowser;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import app.GameEngine;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import ui.dialog.SelectionListener2;

/**
 * Picks a file or folder from the device's storage. Rows are ".." (up), the folders (ending in
 * "/") and the files whose names end with one of the filter's '|'-separated endings (all files
 * when there is no filter). A tap opens a folder; a tap on a file hands its path to the listener.
 * In multi-selection rows are checked instead, and OK hands over the checked paths joined by
 * '|'. Without multi-selection OK hands over the folder shown, so a folder can be picked too.
 * Cancelling hands over null.
 */
public class FileBrowserScreen extends OptionDialog {
	SelectionListener selectionListener;
	String[] filters;
	boolean multiSelect;
	boolean directorySelect;
	boolean refreshOnShow = false;
	String currentPath;
	MenuItem okItem = new MenuItem(GameEngine.getLocalizedString(119));
	static final String UP = "..";

	public FileBrowserScreen(Dismissable parent, SelectionListener listener, String title, String filter, boolean multiSelect, String startPath) {
		this(parent, listener, title, filter, multiSelect, false, startPath);
	}

	public FileBrowserScreen(Dismissable parent, SelectionListener listener, String title, String filter, boolean multiSelect, boolean directorySelect, String startPath) {
		super(title, parent);
		this.selectionListener = listener;
		this.multiSelect = multiSelect;
		this.directorySelect = directorySelect;
		if (filter != null && !filter.trim().equals("")) {
			filters = filter.toLowerCase().split("\\|");
		}
		exitWhenNothingChecked = false;
		setListener(new SelectionListener2() {
			@Override
			public boolean onConfirmed(int id, int index, Object value) {
				return choose((String) value);
			}

			@Override
			public void onClosed(int id) {
			}
		}, 0);
		addItem(okItem);
		if (startPath == null || startPath.equals("")) {
			startPath = GameEngine.getImageCacheDir();
		}
		if (startPath == null || !new File(startPath).isDirectory()) {
			startPath = "/";
		}
		showFolder(startPath);
	}

	public void enableDirectorySelect() {
		directorySelect = true;
		updateCheckable();
	}

	/** The folder is listed again each time the browser is shown. */
	public void enableRefresh() {
		refreshOnShow = true;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	boolean accepts(String name) {
		if (filters == null) {
			return true;
		}
		String lower = name.toLowerCase();
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].length() > 0 && lower.endsWith(filters[i])) {
				return true;
			}
		}
		return false;
	}

	/** Lists a folder; path ends with "/". */
	public void showFolder(String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		currentPath = path;
		resetTree();
		setTitle(path);
		File dir = new File(path);
		if (dir.getParentFile() != null) {
			addNode(UP, UP);
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && !files[i].isHidden()) {
					addNode(files[i].getName() + "/", files[i].getPath() + "/");
				}
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && accepts(files[i].getName())) {
					addNode(files[i].getName(), files[i].getPath());
				}
			}
		}
		setMultiSelect(multiSelect);
	}

	boolean isFolder(String path) {
		return path == null || path.equals(UP) || path.endsWith("/");
	}

	/** Handles a tapped row; returns true when the browser is to close. */
	boolean choose(String path) {
		if (path == null) {
			return false;
		}
		if (path.equals(UP)) {
			File parent = new File(currentPath).getParentFile();
			if (parent != null) {
				showFolder(parent.getPath());
			}
			return false;
		}
		if (path.endsWith("/")) {
			showFolder(path);
			return false;
		}
		return selectionListener == null || selectionListener.onSelect(path);
	}

	@Override
	public boolean isCheckable(TreeNode node) {
		String path = (String) node.userData;
		return path != null && !path.equals(UP) && (!path.endsWith("/") || directorySelect);
	}

	@Override
	public void activateSelected(int x, int y) {
		TreeNode node = getSelected();
		// While rows are being checked, a folder is opened by a tap beside its check box (as a
		// parent row of the tree unfolds), and one that cannot be checked by any tap.
		if (isMultiSelect() && node != null && (!isCheckable(node) || isFolder((String) node.userData) && !node.checkBounds.containsPoint(x, y))) {
			choose((String) node.userData);
			return;
		}
		super.activateSelected(x, y);
	}

	@Override
	public void onEvent(NamedItem item) {
		if (item == okItem) {
			String result;
			if (multiSelect) {
				Vector<TreeNode> checked = getCheckedNodes();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; checked != null && i < checked.size(); i++) {
					if (sb.length() > 0) {
						sb.append('|');
					}
					sb.append((String) checked.elementAt(i).userData);
				}
				result = sb.toString();
			} else {
				result = currentPath;
			}
			if (selectionListener == null || selectionListener.onSelect(result)) {
				close();
			}
		} else {
			super.onEvent(item);
		}
	}

	@Override
	public void onShow() {
		if (refreshOnShow && currentPath != null) {
			showFolder(currentPath);
		}
		super.onShow();
	}

	@Override
	public boolean canCancel() {
		boolean cancel = super.canCancel();
		if (cancel && selectionListener != null) {
			selectionListener.onSelect(null);
		}
		return cancel;
	}
}
