/*
 * Shows the anchors of one EventAnchorManager store as a two-level tree: top-level folder nodes
 * whose userData is the folder name String, each holding anchor nodes whose userData is a
 * TransferNode snapshot of an Anchor. The constructor fills the tree with reloadTree and then
 * registers the dialog as the store's listener, so onEntryChanged can later re-file a single
 * changed anchor in place; onDestroyed unregisters it. With an ItemChosenListener the dialog only
 * picks an anchor and reports its id, title and cloned location. Without one it offers moving,
 * deleting, map display, editing and folder management, mostly acting on the nodes checked in
 * check mode. Folders and the anchors inside each folder are ordered by pinyin.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.OptionList;
import ui.dialog.PayloadSelectionListener;
import ui.dialog.ProgressDialog;
import app.editor.MapEditor;
import app.drawing2.BitmapHolder;
import java.util.Vector;
import app.poi.Widget;
import geo.coords.PinyinSorter;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.util.FileUtil;
import app.util.Pair;
import app.ui3.AbstractTreePanel;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.waypoint.Waypoint;

public class TransferTree extends OptionDialog {
	String title = GameEngine.getLocalizedString(8);
	String emptyLabel = GameEngine.getLocalizedString(14);
	MenuItem cancelAction = new MenuItem(GameEngine.getLocalizedString(2));
	MenuItem saveAction = new MenuItem(GameEngine.getLocalizedString(3));
	MenuItem viewAction = new MenuItem(GameEngine.getLocalizedString(594));
	MenuItem reloadAction = new MenuItem(GameEngine.getLocalizedString(4));
	MenuItem retryAction = new MenuItem(GameEngine.getLocalizedString(5));
	MenuItem toggleAllAction = new MenuItem(GameEngine.getLocalizedString(788));
	MenuItem copyAction = new MenuItem(GameEngine.getLocalizedString(15));
	MenuItem deleteAction = new MenuItem(GameEngine.getLocalizedString(7));
	MenuItem clearAction = new MenuItem(GameEngine.getLocalizedString(17));
	MenuItem addFolderAction = new MenuItem(GameEngine.getLocalizedString(9));
	MenuItem renameAction = new MenuItem(GameEngine.getLocalizedString(21));
	MenuItem pauseAction = new MenuItem(GameEngine.getLocalizedString(10));
	MenuItem moveAction = new MenuItem(GameEngine.getLocalizedString(11));
	MenuItem openAction = new MenuItem(GameEngine.getLocalizedString(12));
	MenuItem closeAction = new MenuItem(GameEngine.getLocalizedString(10));

	BitmapHolder blankIcon = null;
	BitmapHolder eyeIcon = null;
	BitmapHolder collapsedIcon = null;
	BitmapHolder expandedIcon = null;
	
	EventAnchorManager store = null;
	/**
	 * Folder names in display order, taken from store.getCategories on reload and extended by
	 * findOrCreateFolder; the list is passed to WaypointScreen as the known groups.
	 */
	public Vector<String> folderNames = null;
	
	boolean loaded = false;
	/**
	 * Search text given to store.findByText on each rebuild; only the anchors that call returns
	 * get nodes.
	 */
	public String filter = null;
	
	ItemChosenListener listener;
	/**
	 * Used to fetch the store here and to fetch it again in onDestroyed to clear its listener.
	 */
	int storeId;

	public TransferTree(ItemChosenListener listener, int storeId) {
		super(GameEngine.getLocalizedString(725), null);
		this.storeId = storeId;
		touchFocusEnabled = true;
		closeRootOnHide = false;
		
		this.listener = listener;
		// A non-null listener turns the dialog into a picker that offers only the open action;
		// otherwise it gets the editing actions.
		if (listener != null) {
			addItem(openAction);
			addToSecondary(openAction);
		}
		else {
			addToSecondary(saveAction);
			addToPrimary(moveAction);
			addToPrimary(deleteAction);
			addItem(reloadAction);
			addItem(addFolderAction);
		}
		
		// Loading failures are swallowed and leave the remaining icons null; blankIcon and eyeIcon
		// are later handed to applyNodeColor for anchor nodes.
		try {
			eyeIcon = GameEngine.getCachedImage("/res/eye_mid.png");
			blankIcon = GameEngine.getCachedImage("/res/blank26.png");
			collapsedIcon = FileUtil.scaleBitmap(GameEngine.loadImage("/res/skin/share7.png"), GameEngine.lineHeight*4, GameEngine.lineHeight*4);
			expandedIcon = FileUtil.scaleBitmap(GameEngine.loadImage("/res/skin/share6.png"), GameEngine.lineHeight*4, GameEngine.lineHeight*4);
		} catch (Exception e) {}
		
		setEmptyText(GameEngine.getLocalizedString(48));
		store = EventAnchorManager.forId(storeId);
		// The folder nodes exist before setListener runs, so every change callback finds a built
		// tree.
		reloadTree();
		store.setListener(this);
	}
	
	public void onEntryChanged(Anchor entry) {
		updateEntry(entry);
	}
	
	/**
	 * When title, catalogId and group all match the snapshot, the node keeps its place and only
	 * has its data copied and its label redrawn. Otherwise it is unlinked and re-inserted under
	 * its group folder, and an id with no node gets a new one.
	 */
	private void updateEntry(Anchor entry) {
		TransferNode oldNode = null;
		TreeNode node = findNodeById(entry.anchorId);
		if (node != null) {
			oldNode = (TransferNode) node.userData;
			if (oldNode.title.equals(entry.name) && oldNode.state == entry.catalogId && FileUtil.equalsSafe(oldNode.parentName, entry.group)) {
				oldNode.copyFrom(entry);
				refreshNode(node);
				return;
			}
		}
		
		if (node != null) { // changed
			oldNode = (TransferNode) node.userData;
			if (oldNode.matches(entry)) {
				return;
			}
			
			oldNode.copyFrom(entry);
			// Removing the node first and refreshing the old folder updates that folder's child
			// count in its label.
			TreeNode parent = node.getParent(); // unlink old node
			removeNode(node);
			if (parent != null) {
				refreshNode(parent);
			}
		}
		
		if (node == null) {
			oldNode = new TransferNode(entry);
			node = createNode(oldNode);
		}
		
		// A null or empty group files the anchor under the ungrouped folder, which is created at
		// index 0, expanded and made visible if it is missing.
		TreeNode parent;
		
		// find target group
		if (oldNode.parentName != null && !oldNode.parentName.equals("")) {
			parent = findFolder(oldNode.parentName);
			if (parent == null) {
				parent = findOrCreateFolder(oldNode.parentName);
			}
		}
		else {
			String ungroupedLabel = AbstractTreePanel.ungroupedLabel;
			parent = findFolder(ungroupedLabel);
			if (parent == null) {
				parent = addNodeAt(0, ungroupedLabel, ungroupedLabel);
				applyNodeColors(parent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
				parent.expanded = true;
				rebuildVisibleNodes();
			}
		}
		
		// Keeps pinyin order of catalog plus title: the node is attached at the first sibling
		// whose key compares higher, so with keys "a" and "c" a new "b" goes at "c". With no
		// higher sibling, or no children, it is appended.
		if (parent.hasChildren()) {
			PinyinSorter sorter = new PinyinSorter();
			String pinyin = sorter.toPinyin(oldNode.subtitle + oldNode.title);
			Vector children = parent.getChildren();
			for (int i=0; i<children.size(); ++i) {
				TreeNode other = (TreeNode) children.elementAt(i);
				if (other.userData instanceof TransferNode) {
					TransferNode transferNode = (TransferNode) other.userData;
					String otherPinyin = sorter.toPinyin(transferNode.subtitle + transferNode.title);
					if (otherPinyin.compareTo(pinyin) > 0) {
						attachNode(other, node);
						refreshNode(parent);
						refreshNode(node);
						return;
					}
				}
			}
		}
		
		parent.appendChild(node);
		refreshNode(parent);
		refreshNode(node);
		return;
	}
	
	/**
	 * The folders' children are searched in the tree itself, as the flat node list misses nodes
	 * appended since it was last rebuilt; returns null when no anchor node has this id.
	 */
	TreeNode findNodeById(long id) {
		TreeNode root = getRoot();
		// Only folders and their direct children are scanned, which matches the depth that
		// reloadTree builds.
		for (int i=0; i<root.childCount(); ++i) {
			TreeNode folder = root.getChild(i);
			for (int j=0; j<folder.childCount(); ++j) {
				TreeNode node = folder.getChild(j);
				Object data = node.userData;
				if (data instanceof TransferNode && ((TransferNode)data).id == id) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the folder with this name, or inserts a new one while keeping folderNames in step
	 * with the tree's top level.
	 */
	TreeNode findOrCreateFolder(String name) {
		TreeNode parent = findFolder(name);
		if (parent != null) {
			return parent;
		}
		
		// folders are kept sorted by pinyin; the first one is skipped
		PinyinSorter sorter = new PinyinSorter();
		String pinyin = sorter.toPinyin(name);
		Vector root = getRootNode().getChildren();
		// Starting at index 1 keeps the first folder in front, since no new name is ever placed
		// before it.
		for (int i=1; i<root.size(); ++i) {
			TreeNode child = (TreeNode) root.elementAt(i);
			if ((child.userData instanceof String)) {
				String entry = (String) child.userData;
				String otherPinyin = sorter.toPinyin(entry);
				if (otherPinyin.compareTo(pinyin) > 0) {
					// insert here
					folderNames.insertElementAt(name, i);
					// The name goes into folderNames at the same index i as the new node, on the
					// assumption that the list lines up with the root's children.
					parent = insertNodeBefore(child, name, name);
					rebuildVisibleNodes();
					applyNodeColors(parent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
					refreshNode(parent);
					
					return parent;
				}
			}
		}
		
		// When no folder sorts after the name, it is appended at the end; the contains check keeps
		// the list free of duplicates.
		if (!folderNames.contains(name)) {
			folderNames.addElement(name);
		}
		parent = addNodeAtLevel(0, name, name);
		applyNodeColors(parent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
		rebuildVisibleNodes();
		refreshNode(parent);
		selectLastVisible();
		return parent;
	}
	
	TreeNode createNode(TransferNode transfer) {
		return new TreeNode(transfer.label(), transfer);
	}
	
	/**
	 * Only visible nodes are searched, so folders added since the last rebuildVisibleNodes are not
	 * found; returns null when no folder label equals name.
	 */
	TreeNode findFolder(String name) {
		for (int i = 0; i < getVisibleNodeCount(); i++) {
			TreeNode node = getVisibleNode(i);
			Object userData = node.userData;
			if ((userData instanceof String)) {
				String label = (String) userData;
				if (label.equals(name)) {
					return node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Re-files an anchor under the target folder and saves it: the stored entry is marked dirty
	 * and its group is set to the folder name, or to empty when the target is the first visible
	 * node. A target equal to the anchor's current group does nothing.
	 */
	void moveNode(TreeNode node, TreeNode target) {
		TransferNode transfer = (TransferNode) node.userData;
		String name = (String) target.userData;
		if (FileUtil.equalsSafe(transfer.parentName, name)) {
			return;
		}
		
		Anchor entry = store.loadEvent(transfer.id);
		entry.dirty = 1;
		entry.group = "";
		if (target != getVisibleNode(0)) {
			entry.group = name;
		}
		target.appendChild(node);
		store.store(entry, null);
	}

	/**
	 * Snapshot of the Anchor fields the tree displays and compares: finished mirrors isDirty,
	 * paused mirrors shared, state holds catalogId and parentName holds the group.
	 */
	class TransferNode {
		long id;
		boolean finished;
		boolean paused;
		int state;
		String title = null;
		String subtitle = null;
		String parentName = null;
		
		TransferNode(Anchor entry) {
			copyFrom(entry);
		}

		boolean matches(Anchor entry) {
			return entry.anchorId == id
				&& entry.isDirty() == finished
				&& entry.shared == paused
				&& FileUtil.equalsSafe(entry.name, title)
				&& FileUtil.equalsSafe(entry.catalog, subtitle)
				&& entry.catalogId == state
				&& FileUtil.equalsSafe(entry.group, parentName);
		}

		/**
		 * The title, followed by an extra localized string when the anchor is dirty.
		 */
		String label() {
			return title + (finished ? GameEngine.getLocalizedString(1548) : "");
		}
		
		void copyFrom(Anchor entry) {
			id = entry.anchorId;
			finished = entry.isDirty();
			paused = entry.shared;
			title = entry.name;
			subtitle = entry.catalog;
			state = entry.catalogId;
			parentName = entry.group;
		}
		
		@Override
		public String toString() {
			return id + "," + finished +"," + paused +"," + title +"," + subtitle +"," + state +"," + parentName;
		}
	}
	
	/**
	 * The listener is dropped and the store's listener cleared before the tree is reset, so no
	 * later store change reaches a destroyed dialog.
	 */
	@Override
	public void onDestroyed() {
		listener = null;
		EventAnchorManager.forId(storeId).clearListener();
		resetTree();
		super.onDestroyed();
	}

	@Override
	public void onEvent(NamedItem item) {
		if (item == null) {
			return;
		}

		int selectedId = getSelectedIndex();
		
		if (item == openAction) {
			if (selectedId >= 0 && getSelectedNode().userData instanceof TransferNode) {
				TransferNode transfer= (TransferNode) getSelectedNode().userData;
				long id = transfer.id;
				// The picker receives the anchor's stored location as a clone, and the dialog
				// closes after a single choice.
				listener.onItemChosen(id, transfer.title, store.loadEvent(id).location.clone());
				close();
			}
			return;
		}

		// With exactly one checked anchor, opens WaypointScreen on its stored entry together with
		// the folder list; check mode is switched off in either case.
		if (item == retryAction) {
			if (!isCheckMode()) {
				return;
			}
			
			Vector checked = getCheckedNodes();
			setCheckMode(false);
			if (checked.size() == 1) { // modify contents
				TransferNode transfer = (TransferNode) (((TreeNode)checked.firstElement()).userData);
				GameEngine.registerScene(new WaypointScreen(store, store.loadEvent(transfer.id), folderNames, null, true, false, false));
			}
		}
		else if (item == deleteAction) {
			// Deleting requires check mode and a confirmation dialog that returns 1; each checked
			// anchor is then dismissed from the store.
			if (!isCheckMode() || (ProgressDialog.showTimedDialog(null, GameEngine.inputState.getTitle(), GameEngine.getLocalizedString(1550), 0, -1) != 1)) {
				return;
			}
			
			Vector checked = getCheckedNodes();
			for (int i = 0; i < checked.size(); i++) {
				TransferNode node = (TransferNode) ((TreeNode)checked.elementAt(i)).userData;
				store.dismissEvent(node.id);
			}
			checked.clear();
			setCheckMode(false);
		}
		else if (item == closeAction) { // close selection
			setCheckMode(false);
			return;
		}
		else if (item == saveAction) {
			// In check mode every checked anchor is shown and all resulting points are uploaded in
			// one call. Outside check mode the selected anchor toggles between being removed from
			// the map and being shown with its point added.
			if (isCheckMode()) {
				Vector checked = getCheckedNodes();
				Vector newItems = new Vector();
				for (int i = 0; i < checked.size(); i++) {
					TransferNode node = (TransferNode) ((TreeNode)checked.elementAt(i)).userData;
					newItems.add(store.showEvent(node.id).getItem());
				}
				checked.clear();
				setCheckMode(false);
				invalidate();

				if (newItems.size() > 0) {
					GeoPoint arr[] = new GeoPoint[newItems.size()];
					newItems.copyInto(arr);
					newItems.clear();
					GameEngine.registerUiManager();
					GameEngine.getNetworkManager().uploadPoints(arr);
				}
				return;
			}
			
			TransferNode transfer = (TransferNode) getSelectedNode().userData;
			if (store.isShown(transfer.id)) {
				store.removeFromMap(transfer.id);
			}
			else {
				GeoPoint point = store.showEvent(transfer.id).getItem();
				GameEngine.getNetworkManager().addPoint(point);
				GameEngine.registerUiManager();
			}
			refreshNode(getSelectedNode());
			return;
		}
		else if (item == viewAction) {
			// A hidden anchor is shown with the option flag set and returns without redrawing its
			// node. For a shown anchor, its state is cleared for the current widget count and the
			// node is redrawn.
			TransferNode transfer = (TransferNode) getSelectedNode().userData;
			if (!store.isShown(transfer.id)) {
				GeoPoint point = store.showEventOptionally(transfer.id, true).getItem();
				GameEngine.getNetworkManager().addPoint(point);
				GameEngine.registerUiManager();
				return;
			}
			else {
				GameEngine.getNetworkManager().clearAnchorState(transfer.id, Widget.instanceCount);
			}
			
			refreshNode(getSelectedNode());
			return;
		}
		else if (item == addFolderAction) {
			// The callback ignores empty names and rejects invalid ones with a toast; returning
			// true lets the dialog close either way.
			GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(726), "", null, new ConfirmListener() {
				@Override
				public boolean onConfirm(int actionId, String text, Object userData) {
					if (text != null && !"".equals(text)) {
						if (FileUtil.isValidName(text)) {
							findOrCreateFolder(text);
						}
						else {
							FileUtil.showToast(GameEngine.getLocalizedString(727));
						}
					}
					return true;
				}
				
			}, 0));
			return;
		}
		else if (item == renameAction) {
			// Renaming works only on folder nodes: the folder's anchors move into the folder found
			// or created for the new name.
			TreeNode node = getSelectedNode();
			Object tag = node.userData;
			if (!(tag instanceof String)) {
				return;
			}
			String name = (String) tag;
			
			Dismissable dialog = new ConfirmDialog(GameEngine.getLocalizedString(726), name, null, new ConfirmListener() {
				@Override
				public boolean onConfirm(int actionId, String text, Object userData) {
					text = text.trim();
					if (text != null && !"".equals(text) && !name.equals(text)) {
						if (FileUtil.isValidName(text)) {
							TreeNode newParent = findOrCreateFolder(text);
							// move all items from current folder to new one
							for (int i=node.childCount()-1; i>=0; --i) {
								TreeNode item = node.getChild(i);
								if (item.userData instanceof TransferNode) {
									moveNode(item, newParent);
								}
							}
							// The old folder is removed only when it differs from the target and
							// is not the ungrouped folder, which stays even when it is emptied.
							if (newParent != node && !name.equals(AbstractTreePanel.ungroupedLabel)) { // not 'Ungrouped'
								removeNode(node);
							}
							
							markDirty();
							refreshNode(newParent);
						}
						else {
							FileUtil.showToast(GameEngine.getLocalizedString(727));
						}
					}
					return true;
				}
			}, 0);
			GameEngine.registerScene(dialog);
			return;
		}
		else if (item == toggleAllAction) {
			// The folder's attachment flag records whether all of its anchors are shown. When the
			// toggle is checked, the flag is cleared and each anchor is removed from the map.
			// Otherwise the flag is set and all anchors are shown and uploaded together.
			if (toggleAllAction.isChecked()) {
				TreeNode node = getSelectedNode();
				node.attachment = null;
				if (!(node.userData instanceof String)) {
					return;
				}
				
				for (int i=0, len=node.childCount(); i<len; ++i) {
					TreeNode child = node.getChild(i);
					if (child.userData instanceof TransferNode) {
						store.removeFromMap(((TransferNode) child.userData).id);
					}
				}
			}
			else {
				TreeNode node = getSelectedNode();
				if (!(node.userData instanceof String)) {
					return;
				}
				
				node.attachment = Boolean.TRUE;
				Vector addedItems = new Vector();

				for (int i=0, len=node.childCount(); i<len; ++i) {
					TreeNode child = node.getChild(i);
					if (child.userData instanceof TransferNode) {
						TransferNode transfer = (TransferNode) child.userData;
						GeoPoint point = store.showEvent(transfer.id).getItem();
						addedItems.add(point);
					}
				}
				if (addedItems.size() > 0) {
					GeoPoint arr[] = new GeoPoint[addedItems.size()];
					addedItems.copyInto(arr);
					GameEngine.registerUiManager();
					GameEngine.getNetworkManager().uploadPoints(arr);
					addedItems.clear();
				}
			}
			return;
		}
		else if (item == reloadAction) {
			reloadTree();
			return;
		}
		else if (item == clearAction) {
			// This works only while the selected map item is a MapEditor that is editing: the
			// checked anchors, or every anchor of the selected folder, are added to it as
			// waypoints in that order. Otherwise a message is shown and, in check mode, the
			// primary popup is posted again with a delay of 100.
			Object interactive = GameEngine.getNetworkManager().getSelectedItem();
			if (interactive instanceof MapEditor) {
				MapEditor editor = (MapEditor) interactive;
				if (editor.isEditing()) {
					Vector checked = new Vector();
					if (isCheckMode()) { // check mode
						Vector checkedNodes = getCheckedNodes();
						for (int i = 0; i < checkedNodes.size(); i++) {
							TransferNode node = (TransferNode) ((TreeNode)checkedNodes.elementAt(i)).userData;
							checked.add(node);
						}
						checkedNodes.clear();
						setCheckMode(false);
					}
					else {
						TreeNode node = getSelectedNode();
						if ((node.userData instanceof String)) {
							for (int i=0, len=node.childCount(); i<len; ++i) {
								TreeNode child = node.getChild(i);
								if (child.userData instanceof TransferNode) {
									checked.add(child.userData);
								}
							}
						}
					}
					
					for (int i = 0; i < checked.size(); i++) {
						TransferNode node = (TransferNode) checked.get(i);
						Waypoint entryToAdd = new Waypoint(store.loadEvent(node.id));
						editor.addWaypoint(entryToAdd);
					}
					
					return;
				}
			}

			GameEngine.showMessage(GameEngine.getLocalizedString(1551));
			if (isCheckMode()) {
				GameEngine.postRunnable(new Runnable() {
					@Override
					public void run() {
						showPrimaryPopup();
					}
				}, 100);
			}
			return;
		}
		else if (item == moveAction) {
			// In check mode, every top-level folder is offered with the first checked node's
			// folder preselected, and all checked nodes move only if another folder is picked.
			// Outside check mode, this enters check mode with the selected anchor checked.
			if (isCheckMode()) {
				Vector checked = getCheckedNodes();
				if (checked.size() <= 0) {
					return;
				}
				
				TreeNode node = (TreeNode) checked.elementAt(0);
				Vector items = getRoot().getChildren();
				Vector payload = new Vector();
				// The preselected index is found by matching folder names and stays 0 when no name
				// matches.
				String folderName = (String) node.getParent().userData;
				int index = 0;
				for (int i=0; i<items.size(); ++i) {
					String name = (String) ((TreeNode) items.elementAt(i)).userData;
					payload.add(new Pair(items.elementAt(i), ((TreeNode) items.elementAt(i)).getText()));
					if (name.equals(folderName)) {
						index = i;
					}
				}
				int selected = index;
				
				Dismissable dialog = new OptionList(GameEngine.getLocalizedString(729), payload, selected, new PayloadSelectionListener(checked) {
					@Override
					public boolean onConfirmed(int action, int currentSelect, Object userData) { // value changed
						if (currentSelect != selected) {
							Vector checkedNodes = (Vector) this.payload;
							for (int i=0; i<checkedNodes.size(); ++i) {
								TreeNode node = (TreeNode) checkedNodes.elementAt(i);
								moveNode(node, (TreeNode)userData);
							}
						}
						setCheckMode(false);
						rebuildVisibleNodes();
						for (int i = 0; i < getVisibleNodeCount(); i++) {
							refreshNode(getVisibleNode(i));
						}
						invalidate();
						return true;
					}
										
					@Override
					public void onClosed(int action) { // cancelled
						setCheckMode(false);
						for (int i = 0; i < getVisibleNodeCount(); i++) {
							refreshNode(getVisibleNode(i));
						}
						invalidate();
					}
				});
				GameEngine.registerScene(dialog);
			}
			else {
				TreeNode node = getVisibleNode(selectedId);
				if ((node.userData instanceof TransferNode)) {
					setCheckMode(true);
					selectOrCheck(node);
				}
			}
			return;
		}
		else {
			super.onEvent(item);
			return;
		}
		
		// Only the retry and delete branches fall through to this repaint.
		invalidate();
	}
	
	@Override
	public void onSelectionUpdate() {
		// Rebuilds the check-mode menu from the number of checked nodes: save appears for more
		// than one unless the engine is quitting, retry only for exactly one, and move, clear,
		// delete and close are always added.
		getPrimaryRoot().clearItems();
		if (getCheckedNodes() == null) return;
		int checked = getCheckedNodes().size();
		
		if (checked > 1 && !GameEngine.quitting) {
			addToPrimary(saveAction);
		}
		if (checked == 1) {
			addToPrimary(retryAction);
		}
		addToPrimary(moveAction);
		addToPrimary(clearAction);
		addToPrimary(deleteAction);
		addToPrimary(closeAction);
	}
	

    /**
     * An anchor can be checked only while the network manager holds no anchor state for it at the
     * current widget count; folder nodes are never checkable.
     */
    @Override
    public boolean isCheckable(TreeNode node) {
    	Object tag = node.userData;
    	if (tag instanceof TransferNode) {
    		TransferNode transfer = (TransferNode) tag;
    		if (GameEngine.getNetworkManager().findAnchorState(transfer.id, Widget.instanceCount) == null) {
				return true;
			}
    	}

		return false;
	}

	public void removeNodeById(long id) {
		TreeNode node = findNodeById(id);
		if (node != null) {
			TreeNode parent = node.getParent();
			deleteNode(node);
			if (parent != null) {
				refreshNode(parent);
			}
		}
	}
	
	/**
	 * Anchors get their label and an icon: eyeIcon when an anchor state exists, otherwise the
	 * style for their state or blankIcon. Anchor nodes are skipped in check mode. Folders show
	 * their name with the child count, such as "Work (3)".
	 */
	public void refreshNode(TreeNode node) {
		
		String text = null;
		Object tag = node.userData;
		if ((tag instanceof TransferNode)) {
			if (isCheckMode()) {
				return;
			}
			TransferNode transfer = (TransferNode) node.userData;

			BitmapHolder icon = null;
			if (GameEngine.getNetworkManager().findAnchorState(transfer.id, Widget.instanceCount) == null) {
				// status icons
				icon = Anchor.resolveStyle(transfer.state);
				if (icon == null) {
					icon = blankIcon;
				}
			}
			else {
				icon = eyeIcon;
			}
			
			applyNodeColor(node, icon);
			text = transfer.label();
		}
		else if ((tag instanceof String)) {
			String label = (String) tag;
			text = label + " (" + node.childCount() + ")";
		}
		else {
			return;
		}
		
		node.setLabel(text);
	}
	
	/**
	 * Rebuilds the whole tree: one top-level folder per store category, with only the first one
	 * expanded, each filled with the matching anchors sorted by pinyin of catalog plus name.
	 */
	public void reloadTree() {
		loaded = true;
		resetTree();
		Vector cachedItems = store.findByText(filter);
		PinyinSorter sorter = new PinyinSorter();

		folderNames = store.getCategories();
		
		// loop folders
		for (int i=0; i<folderNames.size(); ++i) {
			String folderName = folderNames.elementAt(i);
			TreeNode parent = addNodeAtLevel(0, folderName, folderName);
			if (i == 0) {
				parent.expanded = true;
			}
			applyNodeColors(parent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
			
			Vector itemsToAdd = new Vector();
			Vector sortEntries = new Vector();
			
			// find all item of current folder
			for (int j=0; j<cachedItems.size(); ++j) {
				// && binds tighter than ||, so an anchor joins either the ungrouped folder, when
				// its group is null or empty, or the folder named by its group.
				Anchor entry = (Anchor) cachedItems.elementAt(j);
				// collect items into sub-tree
				if (folderName.equals(AbstractTreePanel.ungroupedLabel) && (entry.group == null || entry.group.equals("")) || folderName.equals(entry.group)) {
					itemsToAdd.addElement(entry);
					sortEntries.addElement(entry.catalog + entry.name);
				}
			}
			
			// sort by pinyin of catalog and name
			sorter.sortByPinyin(itemsToAdd, sortEntries, true);
			
			for (int j=0; j<itemsToAdd.size(); ++j) {
				Anchor entry = (Anchor) itemsToAdd.elementAt(j);
				TransferNode node = new TransferNode(entry);
				TreeNode added = createNode(node);
				parent.appendChild(added);
				refreshNode(added);
			}
			
			refreshNode(parent);
		}
	}
	
	/**
	 * Fills the primary menu for the selected node: anchors get the editing actions, or only save
	 * in picker mode. Folders get rename, the show-all toggle set from the folder's attachment
	 * flag, and clear.
	 */
	@Override
	public void onPreShow() {
		closePrimary();
		TreeNode node = getSelectedNode();
		if ((node.userData instanceof TransferNode)) {
			if (listener == null) {
				addToPrimary(retryAction);
				addToPrimary(moveAction);
				addToPrimary(clearAction);
				addToPrimary(deleteAction);
				addToPrimary(closeAction);
				primarySession.setFontStyle(2);
			}
			else {
				addToPrimary(saveAction);
				primarySession.setFontStyle(1);
			}
		}
		else {
			addToPrimary(renameAction);
			Object data = node.attachment;
			toggleAllAction.setChecked(data == null ? false : ((Boolean)data).booleanValue());
			addToPrimary(toggleAllAction);
			addToPrimary(clearAction);
			primarySession.setFontStyle(1);
		}
		super.onPreShow();
	}
	
	/**
	 * The secondary menu holds save, or open in picker mode, only while an anchor node is
	 * selected.
	 */
	@Override
	public void notifyChanged() {
		closeSecondary();
		if ((getSelectedNode().userData instanceof TransferNode)) {
			addToSecondary(listener == null ? saveAction : openAction);
		}
		super.notifyChanged();
	}

}
