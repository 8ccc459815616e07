/*
 * Shows items in a two-level tree of named groups and lets the user delete, rename, move and add
 * groups through dialogs. Group rows hold their name as a String in userData, and item rows hold a
 * TreeItem. setItemsSelecting builds the whole tree from a flat list via GroupIndex, which orders
 * groups and items by pinyin. updateItem and ensureGroup later insert single items and groups at
 * their sorted place. Items store the ungrouped case as '', while its row shows ungroupedLabel, so
 * every path between the two maps one to the other. Subclasses supply node creation, item
 * rendering, and the permission checks and change callbacks that the edit paths call.
 */
package app.ui3;

import app.catalog.SentenceBundle;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import app.drawing2.BitmapHolder;
import java.util.Hashtable;
import java.util.Vector;
import geo.coords.PinyinSorter;
import app.tasks.TaskBase;
import app.util.FileUtil;
import app.util.Pair;
import app.ui2.MenuItem;
import app.ui2.TreeNode;

public abstract class AbstractTreePanel extends OptionDialog {

	/**
	 * Label of the group row for items whose group is the empty string; the move and update paths
	 * map it back to '' before comparing with an item's group.
	 */
	public static final String ungroupedLabel = app.GameEngine.getLocalizedString(24);

	/**
	 * Starts at Long.MAX_VALUE and is decremented by the TreeItem constructor whenever that
	 * constructor receives a negative id.
	 */
	public static long tempIdCounter = Long.MAX_VALUE;

	/**
	 * These icons are static: the first panel constructed loads them, and every later instance
	 * reuses them.
	 */
	protected static BitmapHolder shareIcon = null;
	protected static BitmapHolder cloudIcon = null;
	protected static BitmapHolder cloudUploadIcon = null;

	/**
	 * Name of the top group that holds items with isGroupRow set; GroupIndex puts it first, and
	 * the move lists leave it out.
	 */
	public final String rootName = app.GameEngine.getLocalizedString(23);
	/**
	 * Read by createGroupNode, so it must be set before groups are built for their rows to get an
	 * on/off switch.
	 */
	public boolean showSwitches = false;

	protected static BitmapHolder switchOnIcon = null;
	protected static BitmapHolder switchOffIcon = null;

	protected MenuItem deleteButton = new MenuItem(app.GameEngine.getLocalizedString(7));
	protected MenuItem moveButton = new MenuItem(app.GameEngine.getLocalizedString(22));
	protected MenuItem refreshButton = new MenuItem(app.GameEngine.getLocalizedString(10));
	protected MenuItem addGroupButton = new MenuItem(app.GameEngine.getLocalizedString(9));
	protected MenuItem renameButton = new MenuItem(app.GameEngine.getLocalizedString(21));
	protected BitmapHolder blankIcon = null;
	protected BitmapHolder eyeIcon = null;
	boolean busy = false;

	public AbstractTreePanel(String title) {
		super(title, null);
		multiSelectEnabled = true;
		groupsFoldable = true;

		eyeIcon = app.GameEngine.getCachedImage("/res/eye_mid.png");
		blankIcon = app.GameEngine.getCachedImage("/res/blank26.png");

		// Each shared icon is loaded only while still null, scaled to four line heights square;
		// the switch icons are twice as wide as tall.
		if (shareIcon == null) {
			BitmapHolder img = app.GameEngine.loadImage("/res/skin/share7.png");
			shareIcon = FileUtil.scaleImage(img, app.GameEngine.lineHeight * 4, app.GameEngine.lineHeight * 4);
		}

		if (cloudIcon == null) {
			BitmapHolder img = app.GameEngine.loadImage("/res/skin/cloud.png");
			cloudIcon = FileUtil.scaleImage(img, app.GameEngine.lineHeight * 4, app.GameEngine.lineHeight * 4);
		}

		if (cloudUploadIcon == null) {
			BitmapHolder img = app.GameEngine.loadImage("/res/skin/cloud_upload.png");
			cloudUploadIcon = FileUtil.scaleImage(img, app.GameEngine.lineHeight * 4, app.GameEngine.lineHeight * 4);
		}

		if (switchOnIcon == null) {
			BitmapHolder img = app.GameEngine.loadImage("/res/skin/switch_on.png");
			switchOnIcon = FileUtil.scaleImage(img, app.GameEngine.lineHeight * 4 * 2, app.GameEngine.lineHeight * 4);
		}

		if (switchOffIcon == null) {
			BitmapHolder img = app.GameEngine.loadImage("/res/skin/switch_off.png");
			switchOffIcon = FileUtil.scaleImage(img, app.GameEngine.lineHeight * 4 * 2, app.GameEngine.lineHeight * 4);
		}

		setHint(app.GameEngine.getLocalizedString(828));
	}

	/**
	 * Moves the item in target to toGroup. Setting group first matters because updateItem compares
	 * the item's group with its current parent row to decide whether to detach it and reinsert it
	 * sorted in the new group. After the subclass is told, renameGroupItems rewrites a root-group
	 * child with the same name under fromGroup, if one exists.
	 */
	private void relocateItem(TreeNode target, String fromGroup, String toGroup) {
		TreeItem treeItem = (TreeItem) target.userData;

		treeItem.group = toGroup;
		updateItem(treeItem);

		onItemRenamed(treeItem);

		String name = treeItem.name;
		renameGroupItems(fromGroup, name, toGroup, name);
	}

	/**
	 * Refuses a move when the target group already has an item of that name, and otherwise defers
	 * to the subclass check.
	 */
	private final boolean isPlacementAllowed(TreeItem item, String group) {
		if (isDuplicate(group, item.getName())) {
			return false;
		}
		return checkItemTarget(item, group);
	}

	protected abstract boolean checkItemTarget(TreeItem treeItem, String group);

	/**
	 * Asks the user to pick or create a group and hands the choice to task as its payload. The
	 * options are the visible top-level groups other than the root group. Picking the ungrouped
	 * label sends '' as the payload. The task runs on a new thread when its done flag is set, and
	 * on the calling thread otherwise.
	 */
	public void showMoveDialog(final TaskBase task) {
		Vector<TreeNode> groups = getVisibleRoot().getChildren();
		Vector<Object> options = new Vector<>();

		for (int i = 0; i < groups.size(); i++) {
			if (!((String) groups.elementAt(i).userData).equalsIgnoreCase(rootName)) {
				options.add(new Pair(groups.elementAt(i), groups.elementAt(i).userData));
			}
		}

		final ui.dialog.OptionList list = new ui.dialog.OptionList(
			app.GameEngine.getLocalizedString(729),
			options,
			0,
			new ui.dialog.PayloadSelectionListener(task) {

				@Override
				public void onClosed(int type) {
					setSelectionMode(false);
					for (int i = 0; i < getNodeCount(); i++) {
						refreshNodeLabel(getNodeAt(i));
					}
					invalidate();
				}

				@Override
				public boolean onConfirmed(int left, int index, Object data) {
					final String group;
					// The list may report either a plain label or the group node from the chosen
					// Pair; both reduce to the group name.
					if (data instanceof String) {
						group = (String) data;
					} else {
						TreeNode node = (TreeNode) data;
						group = (String) node.userData;
					}
					task.payload = group;
					if (task.payload.equals(ungroupedLabel)) {
						task.payload = "";
					}
					if (task.done) {
						new Thread(task).start();
					} else {
						task.run();
					}
					return true;
				}
			});

		// Plus button: asks for a new group name, creates it with ensureGroup, runs the task with
		// that name and closes the list. A blank or invalid name only shows a message and leaves
		// the list open.
		app.ui2.Listener listener = new app.ui2.Listener() {

			@Override
			public void onEvent(app.ui2.NamedItem item) {
				ui.dialog.ConfirmDialog dialog = new ui.dialog.ConfirmDialog(
					app.GameEngine.getLocalizedString(726),
					"",
					null,
					new ui.dialog.ConfirmListener() {

						@Override
						public boolean onConfirm(int type, String text, Object data) {
							String tip;
							if (text == null || text.trim().equals("")) {
								tip = app.GameEngine.getLocalizedString(1556);
							} else {
								String input = text.trim();
								if (FileUtil.isValidName(input)) {
									ensureGroup(input);
									task.payload = input;
									if (task.done) {
										new Thread(task).start();
									} else {
										task.run();
									}
									list.dismiss();
									return true;
								}
								tip = app.GameEngine.getLocalizedString(727);
							}
							app.GameEngine.showMessage(tip);
							return true;
						}
					},
					0);

				app.GameEngine.registerScene(dialog);
			}
		};

		MenuItem addButton = new MenuItem(-1L, app.GameEngine.getLocalizedString(9));
		addButton.setListener(listener);
		list.addMenuItem(addButton);
		list.showPlusButton();

		app.GameEngine.registerScene(list);
	}

	/**
	 * Builds a group row whose userData is its name. With showSwitches set, the row gets a switch
	 * icon that starts off, matching SwitchListener's initial state.
	 */
	public TreeNode createGroupNode(String groupName) {
		TreeNode groupNode = new TreeNode(groupName, groupName);
		if (showSwitches) {
			BitmapHolder switchIcon = switchOffIcon;
			groupNode.addIcon(
				"switchBtn",
				0,
				2,
				switchIcon,
				5,
				false,
				app.GameEngine.lineHeight * 4 * 2,
				app.GameEngine.lineHeight * 6)
				.setClickListener(new SwitchListener(groupName, groupNode));
		}

		return groupNode;
	}

	@Override
	public boolean isCheckable(TreeNode node) {
		return node.level != 0;
	}

	protected abstract TreeNode createItemNode(TreeItem treeItem);

	/**
	 * Removes every node that findItems returns for a 'group/name' key, refreshing each parent's
	 * count label and notifying the subclass once per removed item.
	 */
	public void removeItemsByKey(String lookupKey) {
		Vector<TreeNode> matchedNodes = findItems(lookupKey);

		for (int i = 0; i < matchedNodes.size(); i++) {
			TreeNode node = matchedNodes.get(i);
			TreeItem treeItem = (TreeItem) node.userData;
			TreeNode parent = node.getParent();
			removeNode(node);
			if (parent != null) {
				refreshNodeLabel(parent);
			}
			onItemRemoved(treeItem);
		}
	}

	/**
	 * Does nothing when no row matches by TreeItem.isSameAs, so onItemRemoved fires only for an
	 * item actually removed.
	 */
	public void removeItem(TreeItem treeItem) {
		TreeNode node = findNode(treeItem);
		if (node != null) {
			TreeNode parent = node.getParent();
			removeNode(node);
			if (parent != null) {
				refreshNodeLabel(parent);
			}
			onItemRemoved(treeItem);
		}
	}

	protected Vector<TreeNode> findItems(String path) {
		String[] parts = splitPath(path);
		return findItemsIn(parts[0], parts[1]);
	}

	/**
	 * Skips group rows and matches exact name and group. This filter adds each match and returns
	 * false, whereas findFirstNodeIn's filter returns true on a match. The whole collected vector
	 * is returned.
	 */
	protected Vector<TreeNode> findItemsIn(final String groupName, final String itemName) {
		TreeView.NodeFilter filter = new TreeView.NodeFilter() {

			@Override
			public boolean matches(TreeNode node, Object data) {
				Object nodeData = node.userData;
				if (nodeData instanceof TreeItem) {
					TreeItem item = (TreeItem) nodeData;
					if (!item.isGroupRow
						&& item.getName().equals(itemName)
						&& groupName.equals(item.group)) {
						((Vector<TreeNode>) data).add(node);
					}
				}
				return false;
			}
		};

		Vector<TreeNode> results = new Vector<>();
		super.collectNodes(root, filter, results);
		return results;
	}

	/**
	 * Scans rows 0 to getRowCount()-1 and returns the first whose userData is a String equal to
	 * groupName, or null.
	 */
	protected TreeNode findGroupNode(String groupName) {
		for (int i = 0; i < getRowCount(); i++) {
			TreeNode node = getNodeAt(i);
			Object nodeData = node.userData;
			if (nodeData instanceof String && ((String) nodeData).equals(groupName)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Lists top-level group names without the root group and puts the ungrouped label first,
	 * inserting it when absent. Expects at least one non-root group row, as names.get(0) is read.
	 */
	public Vector<String> getGroupNames() {
		Vector<TreeNode> groups = getVisibleRoot().getChildren();
		Vector<String> names = new Vector<>();

		for (int i = 0; i < groups.size(); i++) {
			String name = (String) groups.elementAt(i).userData;
			if (!name.equalsIgnoreCase(rootName)) {
				names.add(name);
			}
		}

		if (!names.get(0).equals(ungroupedLabel)) {
			names.insertElementAt(ungroupedLabel, 0);
		}

		return names;
	}

	/**
	 * Matches by isSameAs, so ids decide when both are non-zero and group plus name decide
	 * otherwise; group rows are skipped.
	 */
	protected TreeNode findNode(TreeItem treeItem) {
		for (int i = 0; i < getRowCount(); i++) {
			TreeNode node = getNodeAt(i);
			Object nodeData = node.userData;
			if (nodeData instanceof TreeItem) {
				TreeItem item = (TreeItem) nodeData;
				if (!item.isGroupRow && item.isSameAs(treeItem)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first node the filter collected whose TreeItem id equals itemId, or null; unlike
	 * findNode, group rows are not excluded.
	 */
	protected TreeNode findNodeById(final long itemId) {
		TreeView.NodeFilter filter = new TreeView.NodeFilter() {

			@Override
			public boolean matches(TreeNode node, Object data) {
				Object nodeData = node.userData;
				if (nodeData instanceof TreeItem && ((TreeItem) nodeData).getId() == itemId) {
					((Vector<TreeNode>) data).add(node);
					return true;
				}
				return false;
			}
		};

		Vector<TreeNode> results = new Vector<>();
		super.collectNodes(root, filter, results);

		if (results.size() > 0) {
			return results.get(0);
		}

		return null;
	}

	protected TreeNode findFirstNode(String path) {
		String[] parts = splitPath(path);
		return findFirstNodeIn(parts[0], parts[1]);
	}

	protected TreeNode findFirstNodeIn(final String groupName, final String itemName) {
		TreeView.NodeFilter filter = new TreeView.NodeFilter() {

			@Override
			public boolean matches(TreeNode node, Object data) {
				Object nodeData = node.userData;
				if (nodeData instanceof TreeItem) {
					TreeItem item = (TreeItem) nodeData;
					if (!item.isGroupRow
						&& item.getName().equals(itemName)
						&& groupName.equals(item.group)) {
						((Vector<TreeNode>) data).add(node);
						return true;
					}
				}
				return false;
			}
		};

		Vector<TreeNode> results = new Vector<>();
		super.collectNodes(root, filter, results);

		if (results.size() > 0) {
			return results.get(0);
		}
		return null;
	}

	/**
	 * Relies on the root group being placed at the front, so only row 0 is checked.
	 */
	public TreeNode getRootGroupNode() {
		TreeNode node = getNodeAt(0);
		if (node != null) {
			Object nodeData = node.userData;
			if (nodeData instanceof String && ((String) nodeData).equals(rootName)) {
				return node;
			}
		}
		return null;
	}

	protected TreeNode findNodeByPath(String path) {
		String[] parts = splitPath(path);
		return findChildNode(parts[0], parts[1]);
	}

	/**
	 * Searches only the direct children of the root group row, comparing name and group; returns
	 * null when row 0 is not the root group.
	 */
	protected TreeNode findChildNode(String groupName, String itemName) {
		TreeNode rootNode = getRootGroupNode();
		if (rootNode != null) {
			for (int i = 0; i < rootNode.childCount(); i++) {
				TreeNode child = rootNode.getChild(i);
				Object nodeData = child.userData;
				if (nodeData instanceof TreeItem) {
					TreeItem item = (TreeItem) nodeData;
					if (item.getName().equals(itemName) && groupName.equals(item.group)) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares case-sensitively against the visible top-level rows, including the root group.
	 */
	protected boolean hasGroup(String groupName) {
		Vector<TreeNode> groups = getVisibleRoot().getChildren();
		for (int i = 0; i < groups.size(); i++) {
			if (((String) groups.elementAt(i).userData).equals(groupName)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isDuplicate(String group, String name) {
		return findFirstNodeIn(group, name) != null;
	}

	/**
	 * ensureGroup skips these two names when choosing where to sort a new group in.
	 */
	protected boolean isReservedGroup(String groupName) {
		return groupName.equals(ungroupedLabel) || groupName.equals(rootName);
	}

	public void setItems(Vector<TreeItem> items) {
		setItemsSelecting(items, null);
	}

	/**
	 * Rebuilds the tree from scratch. GroupIndex yields the root group first, then the '' group,
	 * then the rest in pinyin order. When selectedGroup is non-empty, only that group is expanded;
	 * otherwise the ungrouped group is. Item nodes are appended before the group's label is
	 * refreshed, so the count includes them.
	 */
	public void setItemsSelecting(Vector<TreeItem> items, String selectedGroup) {
		busy = true;
		clearNodes();
		GroupIndex groupIndex = new GroupIndex();
		groupIndex.groupItems(items);

		Vector<String> groupNames = groupIndex.groupNames;
		for (int i = 0; i < groupNames.size(); i++) {
			String groupName = groupNames.get(i);
			Vector<TreeItem> groupItems = groupIndex.itemsByGroup.get(groupName);

			// GroupIndex keys ungrouped items by ''; the row shows the localized label instead.
			if (groupName.equals("")) {
				groupName = ungroupedLabel;
			}

			TreeNode groupNode = createGroupNode(groupName);
			addNode(groupNode);
			setFoldIcons(
				groupNode,
				app.GameEngine.getCachedImage("/res/collapse.png"),
				app.GameEngine.getCachedImage("/res/expand.png"));

			if (selectedGroup != null && !selectedGroup.equals("")) {
				if (groupName.equals(selectedGroup)) {
					groupNode.expanded = true;
				}
			} else if (groupName.equals(ungroupedLabel)) {
				groupNode.expanded = true;
			}

			// The '' group that GroupIndex adds when no item had it has no map entry, so get
			// returns null and the row stays empty with count 0.
			if (groupItems != null) {
				for (int j = 0; j < groupItems.size(); j++) {
					TreeNode itemNode = createItemNode(groupItems.get(j));
					groupNode.appendChild(itemNode);
					refreshNodeLabel(itemNode);
				}
			}

			refreshNodeLabel(groupNode);
		}

		groupIndex.clear();
		layoutNodes();
	}

	/**
	 * Moves each selected item node into the target group, mapping the ungrouped label to ''. Each
	 * node is looked up again by the item's current group and name. Items already in the target
	 * are skipped. A blocked move shows a message while the others proceed. Afterwards selection
	 * mode ends and every label is refreshed, so group counts reflect the moves.
	 */
	void moveItemsToGroup(Vector<TreeNode> params_selected, String params_targetGroup) {
		if (params_targetGroup.equals(ungroupedLabel)) {
			params_targetGroup = "";
		}

		for (int i = 0; i < params_selected.size(); i++) {
			Object nodeData = params_selected.elementAt(i).userData;
			if (nodeData instanceof TreeItem) {
				TreeItem item = (TreeItem) nodeData;
				TreeNode target = findFirstNodeIn(item.group, item.name);
				String fromGroup = item.group;
				if (!fromGroup.equals(params_targetGroup)) {
					TreeItem targetItem = (TreeItem) target.userData;
					if (isPlacementAllowed(targetItem, params_targetGroup)) {
						relocateItem(target, fromGroup, params_targetGroup);
					} else {
						app.GameEngine.showMessage(app.GameEngine.getLocalizedString(832));
					}
				}
			}
		}

		setSelectionMode(false);
		layoutNodes();

		for (int i = 0; i < getNodeCount(); i++) {
			refreshNodeLabel(getNodeAt(i));
		}

		invalidate();
	}

	protected abstract void onGroupAdded(String groupName);

	/**
	 * Called by SwitchListener after each toggle; the default does nothing.
	 */
	protected void onSwitchToggled(String switchKey, TreeNode groupNode, boolean on) {}

	protected abstract void onItemRemoved(TreeItem treeItem);

	protected abstract void onItemRenamed(TreeItem treeItem);

	/**
	 * Drops the listener and the tree nodes before the superclass tears down.
	 */
	@Override
	public void destroy() {
		listener = null;
		clearNodes();
		super.destroy();
	}

	protected abstract void renderItem(TreeNode node);

	/**
	 * Splits on '/'. For example, 'Work/notes' gives {'Work','notes'}, 'notes' gives {'','notes'},
	 * and 'a/b/c' gives {'a','b'} with the rest dropped.
	 */
	public String[] splitPath(String path) {
		String[] parts = path.split("/");
		String groupName;
		if (parts.length == 1) {
			groupName = "";
		} else {
			groupName = parts[0];
			path = parts[1];
		}

		return new String[] { groupName, path };
	}

	/**
	 * Group rows show their name and child count, such as 'Work (3)'; item rows are drawn by the
	 * subclass.
	 */
	protected void refreshNodeLabel(TreeNode node) {
		Object nodeData = node.userData;
		if (nodeData instanceof String) {
			node.setLabel((String) nodeData + " (" + node.childCount() + ")");
		} else {
			renderItem(node);
		}
	}

	/**
	 * Dispatches the panel's own menu buttons by identity and passes any other action to the
	 * superclass.
	 */
	@Override
	public void onEvent(app.ui2.NamedItem action) {
		if (action == null) {
			return;
		}

		int cursor = getCursor();

		if (action == deleteButton) {
			if (isSelectionMode()) {
				// In selection mode, selected items are deleted only when the timed dialog returns
				// 1; group rows and items refused by canDelete stay.
				if (ui.dialog.ProgressDialog.showTimedDialog(
					null,
					app.GameEngine.inputState.getTitle(),
					app.GameEngine.getLocalizedString(1596),
					0,
					-1) == 1) {
					Vector<TreeNode> selectedNodes = getSelectedNodes();

					for (int i = 0; i < selectedNodes.size(); i++) {
						Object nodeData = selectedNodes.elementAt(i).userData;
						if (nodeData instanceof TreeItem) {
							TreeItem item = (TreeItem) nodeData;
							if (!item.isGroupRow && canDelete(item)) {
								removeItem(item);
							}
						}
					}

					selectedNodes.clear();
					setSelectionMode(false);
					invalidate();
				}
			} else {
				// Outside selection mode, only an empty group row at the cursor is removed, and
				// only if isGroupDeletable allows it.
				TreeNode targetNode = getCurrentNode();
				if (targetNode.userData instanceof String
					&& !targetNode.hasChildren()
					&& isGroupDeletable((String) targetNode.userData)) {
					removeNode(targetNode);
				}
			}
		} else if (action == refreshButton) {
			// Refresh only leaves selection mode.
			setSelectionMode(false);
		} else if (action == addGroupButton) {
			// Add group: a blank, invalid or already existing name shows a message; otherwise the
			// group is created at its sorted place.
			ui.dialog.ConfirmDialog dialog = new ui.dialog.ConfirmDialog(
				app.GameEngine.getLocalizedString(726),
				"",
				null,
				new ui.dialog.ConfirmListener() {

					@Override
					public boolean onConfirm(int type, String text, Object data) {
						String tip;
						if (text == null || text.trim().equals("")) {
							tip = app.GameEngine.getLocalizedString(1556);
						} else {
							String groupName = text.trim();
							if (FileUtil.isValidName(groupName) && !hasGroup(groupName)) {
								ensureGroup(groupName);
								tip = SentenceBundle.formatById(25, groupName);
							} else {
								tip = app.GameEngine.getLocalizedString(1555);
							}
						}

						app.GameEngine.showMessage(tip);
						return true;
					}
				},
				0);

			app.GameEngine.registerScene(dialog);
		} else if (action == renameButton) {
			TreeNode targetNode = getCurrentNode();
			Object nodeData = targetNode.userData;
			String targetName;
			Dismissable dialogToShow;

			// Group rename: moves the old group's items into a new or existing group, then removes
			// the old row once it is empty.
			if (nodeData instanceof String) {
				targetName = (String) nodeData;
				dialogToShow = new ui.dialog.ConfirmDialog(
					app.GameEngine.getLocalizedString(726),
					targetName,
					null,
					new ui.dialog.ConfirmListener() {

						@Override
						public boolean onConfirm(int type, String text, Object data) {
							// Empty or unchanged input closes the dialog with no change.
							if (text == null || "".equals(text) || targetName.equals(text)) {
								return true;
							}

							String groupName = text.trim();
							// A name that fails validation, or that already names a group row, is
							// refused.
							boolean invalid = !FileUtil.isValidName(groupName) || findGroupNode(groupName) != null;
							if (invalid) {
								app.GameEngine.showMessage(app.GameEngine.getLocalizedString(829));
								return true;
							}

							if (canRenameGroup(targetName, groupName)) {
								TreeNode newGroupNode = ensureGroup(groupName);
								// Walks the children from the end because relocateItem takes each
								// moved child out of targetNode, which would shift later indices
								// in a forward loop. Items that fail isPlacementAllowed stay
								// behind.
								for (int i = targetNode.childCount() - 1; i >= 0; i--) {
									TreeNode child = targetNode.getChild(i);
									Object childData = child.userData;
									if (childData instanceof TreeItem
										&& isPlacementAllowed((TreeItem) childData, groupName)) {
										relocateItem(child, targetName, (String) newGroupNode.userData);
									}
								}

								newGroupNode.expanded = targetNode.expanded;
								// The old row is kept if items remain in it, if it is the
								// ungrouped row, or if ensureGroup returned that same row.
								if (newGroupNode != targetNode
									&& !targetName.equals(ungroupedLabel)
									&& targetNode.childCount() == 0) {
									deleteNode(targetNode);
								}

								updateNodes();
								refreshNodeLabel(newGroupNode);
							}
							return true;
						}
					},
					0);
			} else {
				if (!(nodeData instanceof TreeItem)) {
					return;
				}

				// Item rename: the item travels as dialog data, and the clash check runs against
				// the item's own group.
				TreeItem treeItem = (TreeItem) getNodeAt(cursor).userData;
				ConfirmDialog dialog = new ConfirmDialog(
					app.GameEngine.getLocalizedString(830),
					treeItem.name,
					null,
					new ConfirmListener() {

						@Override
						public boolean onConfirm(int type, String text, Object data) {
							if (text == null || "".equals(text)) {
								return true;
							}

							TreeItem targetItem = (TreeItem) data;
							String duplicateCheckTarget = targetItem.group;
							// A name already used in the item's group shows an alert and keeps the
							// old name.
							boolean duplicate = isDuplicate(duplicateCheckTarget, text);
							if (duplicate) {
								FileUtil.showAlert(app.GameEngine.getLocalizedString(831));
							} else {
								TreeItem item = (TreeItem) targetNode.userData;
								String oldItemName = item.name;
								// canMoveItem receives the new name and may veto it. updateItem
								// refreshes the node, and renameGroupItems then sets the new name
								// on the matching root-group child.
								if (canMoveItem(item, text)) {
									updateItem(item);

									String group = item.group;
									renameGroupItems(group, oldItemName, group, text);

									onItemEdited(item);
								}
							}
							return true;
						}
					},
					0);

				dialog.data = treeItem;
				dialogToShow = dialog;
			}

			app.GameEngine.registerScene(dialogToShow);
		} else if (action == moveButton) {
			// In selection mode only item nodes are moved; otherwise the node at the cursor is
			// moved when it is an item node.
			Vector<TreeNode> selectedNodes = new Vector<>();

			if (isSelectionMode()) {
				Vector<TreeNode> selected = getSelectedNodes();
				for (int i = 0; i < selected.size(); i++) {
					TreeNode node = selected.get(i);
					if (node.userData instanceof TreeItem) {
						selectedNodes.add(node);
					}
				}
			} else {
				selectedNodes = new Vector<>();
				if (getNodeAt(cursor).userData instanceof TreeItem) {
					selectedNodes.add(getNodeAt(cursor));
				}
			}

			if (selectedNodes.size() <= 0) {
				return;
			}

			// Preselects the first node's group, with its '' group shown as the ungrouped label.
			TreeNode firstNode = (TreeNode) selectedNodes.elementAt(0);
			Vector<TreeNode> groupNodes = getVisibleRoot().getChildren();
			Vector<Object> optionItems = new Vector<>();
			String selectedGroup = ((TreeItem) firstNode.userData).group;

			if (selectedGroup.equals("")) {
				selectedGroup = ungroupedLabel;
			}

			int selectedIndex = 0;

			for (int i = 0; i < groupNodes.size(); i++) {
				String groupLabel = (String) groupNodes.elementAt(i).userData;
				if (!groupLabel.equalsIgnoreCase(rootName)) {
					Pair pair = new Pair(
						groupNodes.elementAt(i),
						groupNodes.elementAt(i).userData);

					if (groupLabel.equals(selectedGroup)) {
						// This is an index into optionItems, not groupNodes, because the root
						// group is skipped.
						selectedIndex = optionItems.size();
					}

					optionItems.add(pair);
				}
			}

			final int initialCheckedIndex = selectedIndex;
			final ui.dialog.OptionList optionList = new ui.dialog.OptionList(
				app.GameEngine.getLocalizedString(729),
				optionItems,
				selectedIndex,
				new ui.dialog.PayloadSelectionListener(selectedNodes) {

					@Override
					public void onClosed(int type) {
						setSelectionMode(false);
						for (int i = 0; i < getNodeCount(); i++) {
							refreshNodeLabel(getNodeAt(i));
						}
						invalidate();
					}

					@Override
					public boolean onConfirmed(int left, int checked, Object data) {
						// Confirming the group that was preselected moves nothing.
						if (checked != initialCheckedIndex) {
							if (data instanceof String) {
								moveItemsToGroup(
									(Vector<TreeNode>) payload,
									(String) data);
							} else {
								TreeNode targetNode = (TreeNode) data;
								moveItemsToGroup(
									(Vector<TreeNode>) payload,
									(String) targetNode.userData);
							}
						}
						return true;
					}
				});

			// The plus button creates a group through AddGroupListener and moves selectedNodes
			// into it.
			app.ui2.Listener addGroupListener = new AddGroupListener(this, selectedNodes, optionList);

			MenuItem addButton = new MenuItem(-1L, app.GameEngine.getLocalizedString(9));
			addButton.setListener(addGroupListener);
			optionList.addMenuItem(addButton);
			optionList.showPlusButton();
			optionList.setAutoConfirm(false);
			app.GameEngine.registerScene(optionList);
		} else {
			super.onEvent(action);
		}
	}

	/**
	 * Puts treeItem's node under the group named by its group field, keeping that group sorted. An
	 * existing node matched by isSameAs keeps its item object, which takes the new values through
	 * copyFrom. If that node already sits in the right group, it is only relabelled; otherwise it
	 * is detached and its old group's count is refreshed. When no node exists, createItemNode
	 * makes one. A missing ungrouped row is inserted at index 0, and other missing groups are made
	 * with ensureGroup.
	 */
	protected void updateItem(TreeItem treeItem) {
		TreeNode existingNode = findNode(treeItem);
		TreeNode newNode;

		if (existingNode != null) {
			TreeNode parentNode = existingNode.getParent();
			String parentGroup = (String) parentNode.userData;
			if (parentGroup.equals(ungroupedLabel)) {
				parentGroup = "";
			}

			TreeItem existingItem = (TreeItem) existingNode.userData;
			if (parentGroup.equals(treeItem.group)) {
				if (existingItem != treeItem) {
					existingItem.copyFrom(treeItem);
				}
				refreshNodeLabel(existingNode);
				return;
			}

			if (existingItem != treeItem) {
				existingItem.copyFrom(treeItem);
			}

			deleteNode(existingNode);
			refreshNodeLabel(parentNode);
			// From here on, the object already in the tree, not the argument, is reinserted.
			treeItem = existingItem;
			newNode = existingNode;
		} else if (existingNode == null) {
			newNode = createItemNode(treeItem);
		} else {
			newNode = existingNode;
			treeItem = null;
		}

		String groupName = treeItem.group;
		TreeNode groupNode;

		if (groupName == null || groupName.equals("")) {
			String ungroupedName = ungroupedLabel;
			groupNode = findGroupNode(ungroupedName);
			if (groupNode == null) {
				groupNode = insertNode(0, ungroupedName, ungroupedName);
				setFoldIcons(
					groupNode,
					app.GameEngine.getCachedImage("/res/collapse.png"),
					app.GameEngine.getCachedImage("/res/expand.png"));
			}
		} else {
			groupNode = findGroupNode(groupName);
			if (groupNode == null) {
				groupNode = ensureGroup(groupName);
			}
		}

		// Keep the group sorted: insert before the first item that sorts after the new one
		boolean inserted = false;
		// Example: with children whose pinyin keys are A and C and an incoming B, C compares
		// greater, so the node goes before C. If no child sorts after the incoming node, it is
		// appended.
		if (groupNode.hasChildren()) {
			PinyinSorter sorter = new PinyinSorter();
			String incomingLabel = ((TreeItem) newNode.userData).getLabel();
			String incomingPinyin = sorter.toPinyin(incomingLabel);

			Vector<TreeNode> children = groupNode.getChildren();
			for (int i = 0; i < children.size(); i++) {
				TreeNode child = children.elementAt(i);
				Object childData = child.userData;
				if (childData instanceof TreeItem) {
					String childLabel = ((TreeItem) childData).getLabel();
					String childPinyin = sorter.toPinyin(childLabel);
					if (PinyinSorter.comparePinyin(
						childPinyin,
						incomingPinyin,
						false,
						true) > 0) {
						placeBefore(child, newNode);
						inserted = true;
						break;
					}
				}
			}
		}

		// Only the append path calls updateNodes and layoutNodes here.
		if (!inserted) {
			groupNode.appendChild(newNode);
			updateNodes();
			layoutNodes();
		}

		refreshNodeLabel(groupNode);
		refreshNodeLabel(newNode);
	}

	/**
	 * Looks only among the root group's direct children via findChildNode; when nothing matches,
	 * everything stays unchanged.
	 */
	void renameGroupItems(String groupName, String itemName, String newGroupName, String newItemName) {
		TreeNode target = findChildNode(groupName, itemName);
		if (target != null) {
			TreeItem treeItem = (TreeItem) target.userData;
			treeItem.group = newGroupName;
			treeItem.name = newItemName;
			refreshNodeLabel(target);
		}
	}

	/**
	 * When the group already exists, shows a message and returns its row, so callers can use the
	 * result either way. Otherwise it scans top-level rows from index 1 and inserts before the
	 * first non-reserved group whose pinyin sorts after the new name. It falls back to
	 * addNodeAt(0, ...) when none does. onGroupAdded is called only for a newly created group.
	 */
	public TreeNode ensureGroup(String groupName) {
		TreeNode existingGroup = findGroupNode(groupName);
		if (existingGroup != null) {
			app.GameEngine.showMessage(SentenceBundle.formatById(24, groupName));
			return existingGroup;
		}

		PinyinSorter sorter = new PinyinSorter();
		String targetPinyin = sorter.toPinyin(groupName);

		TreeNode cacheNode = getFullRoot();
		Vector<TreeNode> rootChildren = cacheNode.getChildren();

		for (int i = 1; i < rootChildren.size(); i++) {
			TreeNode child = rootChildren.elementAt(i);
			Object childData = child.userData;
			if (childData instanceof String && !isReservedGroup((String) childData)) {
				String childPinyin = sorter.toPinyin((String) child.userData);
				if (PinyinSorter.comparePinyin(childPinyin, targetPinyin, false, true) > 0) {
					TreeNode newGroupNode = insertNodeBefore(child, groupName, groupName);
					rebuildNodes();
					setFoldIcons(
						newGroupNode,
						app.GameEngine.getCachedImage("/res/collapse.png"),
						app.GameEngine.getCachedImage("/res/expand.png"));
					refreshNodeLabel(newGroupNode);
					onGroupAdded(groupName);
					return newGroupNode;
				}
			}
		}

		TreeNode newGroupNode = addNodeAt(0, groupName, groupName);
		setFoldIcons(
			newGroupNode,
			app.GameEngine.getCachedImage("/res/collapse.png"),
			app.GameEngine.getCachedImage("/res/expand.png"));
		rebuildNodes();
		refreshNodeLabel(newGroupNode);
		onGroupAdded(groupName);
		return newGroupNode;
	}

	public void editItem(TreeItem treeItem) {
		updateItem(treeItem);
	}

	protected abstract boolean canDelete(TreeItem treeItem);

	protected boolean isGroupDeletable(String groupName) {
		return true;
	}

	protected boolean canRenameGroup(String oldName, String newName) {
		return true;
	}

	protected abstract boolean canMoveItem(TreeItem treeItem, String newName);

	protected abstract void onItemEdited(TreeItem treeItem);

	/**
	 * Groups a flat item list for setItemsSelecting: groupNames holds the keys in display order
	 * and itemsByGroup the items per key; clear releases both after use.
	 */
	class GroupIndex {

		PinyinSorter sorter = new PinyinSorter();
		Vector<String> groupNames = new Vector<>();
		Hashtable<String, Vector<TreeItem>> itemsByGroup = new Hashtable<>();

		/**
		 * Group rows are filed under rootName. An item with a null or empty name still registers
		 * its group, so an empty group can be listed, but the item itself is not stored.
		 */
		void addToGroup(TreeItem item) {
			String groupKey;
			if (item.isGroupRow) {
				groupKey = rootName;
			} else {
				groupKey = item.group;
			}

			if (itemsByGroup.containsKey(groupKey)) {
				if (item.name != null && !item.name.equals("")) {
					itemsByGroup.get(groupKey).add(item);
				}
			} else {
				groupNames.add(groupKey);

				Vector<TreeItem> groupItems = new Vector<>();
				if (item.name != null && !item.name.equals("")) {
					groupItems.add(item);
				}
				itemsByGroup.put(groupKey, groupItems);
			}
		}

		public void clear() {
			groupNames.clear();
			itemsByGroup.clear();
		}

		public void groupItems(Vector<TreeItem> items) {
			groupNames.clear();
			itemsByGroup.clear();

			for (int i = 0; i < items.size(); i++) {
				TreeItem item = items.get(i);
				addToGroup(item);
			}

			// groupNames is both the list being sorted and its own sort keys.
			sorter.sortByPinyinOrder(groupNames, groupNames, false, true);

			if (groupNames.contains(rootName)) {
				groupNames.remove(rootName);
				groupNames.insertElementAt(rootName, 0);
			}

			// After this the '' group is always present, placed right after the root group, or
			// first when there is no root group.
			if (!groupNames.contains("")) {
				if (groupNames.size() > 0 && groupNames.get(0).equals(rootName)) {
					groupNames.insertElementAt("", 1);
				} else {
					groupNames.insertElementAt("", 0);
				}
			}

			for (int i = 0; i < groupNames.size(); i++) {
				String groupKey = groupNames.get(i);
				Vector<TreeItem> groupItems = itemsByGroup.get(groupKey);
				if (groupItems == null || groupItems.size() == 0) {
					continue;
				}

				// Pinned items are kept out of sorting and put back at the top
				Vector<String> labels = new Vector<>();
				Vector<TreeItem> pinnedItems = new Vector<>();
				for (int j = 0; j < groupItems.size(); j++) {
					TreeItem item = groupItems.get(j);

					if (item.pinned) {
						// j-- revisits the index the next item shifted into, which keeps labels
						// parallel to the items that remain.
						groupItems.remove(j);
						pinnedItems.add(item);
						j--;
					} else {
						labels.add(groupItems.get(j).getLabel());
					}
				}

				sorter.sortByPinyinOrder(groupItems, labels, false, true);
				// Inserting at 0 from the last pinned item backwards keeps the pinned items in
				// their input order at the top.
				for (int j = pinnedItems.size() - 1; j >= 0; j--) {
					groupItems.insertElementAt(pinnedItems.get(j), 0);
				}
			}
		}
	}

	/**
	 * A row's value: group '' means ungrouped, isGroupRow files the item under the root group, and
	 * pinned keeps it above the sorted items.
	 */
	public class TreeItem {

		public String group = "";
		public String name = "";
		public String label = "";
		public long id = 0L;
		public Object data = null;
		public boolean isGroupRow = false;
		public boolean pinned = false;

		public TreeItem() {
		}

		public TreeItem(long itemId, String itemName, String groupName, String itemLabel, Object itemData) {
			// A negative id leaves the id at 0 and only advances the temporary counter
			if (itemId < 0L) {
				AbstractTreePanel.tempIdCounter--;
			} else {
				this.id = itemId;
			}

			this.name = itemName;
			this.group = groupName;
			if (groupName == null) {
				this.group = "";
			}

			this.label = itemLabel;
			this.data = itemData;
		}

		public TreeItem(TreeItem other) {
			copyFrom(other);
		}

		@Override
		public TreeItem clone() {
			return new TreeItem(this);
		}

		/**
		 * Ids decide only when both are non-zero; otherwise, for example, two items with id 0
		 * named 'a' in group 'Work' count as the same.
		 */
		public boolean isSameAs(TreeItem other) {
			if (other.id != 0L && id != 0L) {
				return id == other.id;
			}

			return group.equals(other.group) && name.equals(other.name);
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Copies name, group (null becomes ''), label, id and data, but not isGroupRow or pinned,
		 * so copies made through the copy constructor keep those at false.
		 */
		public void copyFrom(TreeItem other) {
			name = other.name;
			group = other.group;
			if (group == null) {
				group = "";
			}

			label = other.label;
			id = other.id;
			data = other.data;
		}
	}

	/**
	 * Tracks one group row's switch. btnOn starts false to match the off icon set in
	 * createGroupNode, and each click flips it, swaps the icon and reports the new state to
	 * onSwitchToggled.
	 */
	class SwitchListener implements ui.ClickListener {

		boolean btnOn = false;
		String key;
		TreeNode item;

		SwitchListener(String key, TreeNode item) {
			this.key = key;
			this.item = item;
		}

		@Override
		public boolean onClick(int x, int y) {
			btnOn = !btnOn;
			item.setIconByName(
				"switchBtn",
				btnOn ? AbstractTreePanel.switchOnIcon : AbstractTreePanel.switchOffIcon);
			onSwitchToggled(key, item, btnOn);
			return true;
		}
	}
}
