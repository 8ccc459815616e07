/*
 * Shows stored anchors as a two-level tree. Group nodes carry the group name String as user data,
 * and item nodes carry a ShareNode copy of an Anchor. reloadTree rebuilds everything from
 * AnchorManager search results. onItemChanged, updateItem and removeItem patch single nodes as the
 * manager reports changes to the listener set in the constructor. Buttons dispatched in onEvent
 * act on the selected node, or on the checked nodes in check mode: moving between groups, sharing,
 * taking anchors off the map, deleting and adding waypoints to a map editor. With a callback the
 * tree works as a picker that reports one anchor and closes.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.editor.MapEditor;
import app.poi.SceneItem;
import app.poi.Widget;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.Pair;
import app.waypoint.Waypoint;
import geo.coords.PinyinSorter;
import ui.ClickListener;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.OptionList;
import ui.dialog.ProgressDialog;

import java.util.Comparator;
import java.util.Vector;

public class ShareTree extends OptionDialog {
	
	/**
	 * Shared tree returned by getInstance; onDestroyed hands the manager listener back to it when
	 * a different tree is destroyed.
	 */
	static volatile ShareTree instance;

	String titleText;
	String subtitleText;
    /**
     * onEvent compares buttons by identity, so the same MenuItem objects must be the ones placed
     * in the menus.
     */
    MenuItem addButton = new MenuItem(GameEngine.getLocalizedString(2)); 
    MenuItem deleteButton = new MenuItem(GameEngine.getLocalizedString(3));
    MenuItem unshareButton = new MenuItem(GameEngine.getLocalizedString(594));
    MenuItem refreshButton = new MenuItem(GameEngine.getLocalizedString(4));
    MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(5));
    MenuItem starButton = new MenuItem(GameEngine.getLocalizedString(788));
    MenuItem renameButton = new MenuItem(GameEngine.getLocalizedString(15));
    MenuItem removeButton = new MenuItem(GameEngine.getLocalizedString(7));
    MenuItem moveButton = new MenuItem(GameEngine.getLocalizedString(17));
    MenuItem newGroupButton = new MenuItem(GameEngine.getLocalizedString(9));
    MenuItem editGroupButton = new MenuItem(GameEngine.getLocalizedString(21));
    MenuItem copyButton = new MenuItem(GameEngine.getLocalizedString(10));
    MenuItem pasteButton = new MenuItem(GameEngine.getLocalizedString(11));
    MenuItem selectButton =  new MenuItem(GameEngine.getLocalizedString(12));
    MenuItem cancelButton = new MenuItem(GameEngine.getLocalizedString(10));
    MenuItem exportButton = new MenuItem(GameEngine.getLocalizedString(121));
    MenuItem helpButton = new MenuItem(GameEngine.getLocalizedString(587));

	BitmapHolder blankIcon = null, eyeIcon = null;
	BitmapHolder shareIcon = null;
	BitmapHolder shareIconSelected = null;

	AnchorManager anchorManager;
	/**
	 * Field initialisers run in order, so this expression assigns anchorManager before the
	 * constructor body uses it. reloadTree later replaces groupNames, and findOrCreateGroup
	 * extends it.
	 */
	public Vector<String> groupNames = (anchorManager = AnchorManager.getInstance()).getGroups();
	boolean loading = false;
	/**
	 * Passed unchanged to AnchorManager.search by reloadTree.
	 */
	public String filterText = null;
	
	// 즐겨찾기에서 호출한 경우의 콜백. anchor 선택후 호출한다.
	ItemChosenListener callback;
	
	/**
	 * The shared tree has no owner and no callback, so it gets the full management menus. A
	 * destroyed instance is replaced rather than reused.
	 */
	public static ShareTree getInstance() {
		if(instance == null || instance.isDestroyed()) instance = new ShareTree(null, null);
		return instance;
    }
	
	
	/**
	 * With a callback only the select button is offered; without one, the delete, paste, remove,
	 * export and new-group entries are added.
	 */
	public ShareTree(Dismissable owner, ItemChosenListener callback) {
		super(null, owner);
		
		this.titleText= GameEngine.getLocalizedString(8);
		this.subtitleText = GameEngine.getLocalizedString(14);
		markMenuAsRadio = true;
		compactMode = false;
		this.callback = callback;

		if(callback != null) {
			this.addItem(selectButton);
			this.addToSecondary(selectButton);
		}
		else {
			this.addToSecondary(deleteButton);
			this.addToPrimary(pasteButton);
			this.addToPrimary(removeButton);
			this.addItem(exportButton);
			menuColumns = 1;
			this.addMenuItem(newGroupButton);
			
			newGroupButton.setListener(this);
			
		}
		try {
			eyeIcon = GameEngine.getCachedImage("/res/eye_mid.png");
			blankIcon = GameEngine.getCachedImage("/res/blank26.png");
			// Any failure while loading icons is swallowed, leaving the icons not yet assigned as
			// null.
			shareIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/skin/share7.png"), GameEngine.lineHeight*4, GameEngine.lineHeight*4);
			shareIconSelected = FileUtil.scaleImage(GameEngine.loadImage("/res/skin/share6.png"), GameEngine.lineHeight*4, GameEngine.lineHeight*4);
		}
		catch(Exception ex) {}
		
		this.setEmptyText(GameEngine.getLocalizedString(48));
		// Registers this tree for anchor change notifications and replaces whatever listener was
		// set before.
		AnchorManager.getInstance().listener = this;
	}

	// 트리 노드에 붙는 anchor 정보의 사본
	class ShareNode {
		/**
		 * Key used by findItemNode and for loading the Anchor back from AnchorManager.
		 */
		long id;
		boolean dirty;
		boolean shared;
		String date = null;
		String name = null;     
		String catalog = null;  
		int catalogId;
		String group = null;
		
		ShareNode(Anchor anchor) {
			copyFrom(anchor);
		}
		/**
		 * Compares every copied field except date, so a change only in creation time still counts
		 * as a match.
		 */
		boolean matches(Anchor anchor) {
			return anchor.anchorId == id && anchor.isDirty() == dirty && anchor.shared == shared && FileUtil.safeEquals(anchor.name, name) && 
					FileUtil.safeEquals(anchor.catalog, catalog) && anchor.catalogId == catalogId && FileUtil.safeEquals(anchor.group, group);
		}
		
		/**
		 * A dirty anchor gets a localized suffix; a null name is rendered as the text "null" by
		 * string concatenation.
		 */
		String label() {
			return name + (dirty ? GameEngine.getLocalizedString(1548) : "");
		}
		
		void copyFrom(Anchor anchor) {
			id = anchor.anchorId;
			// The factor 1000L makes the product a long, so a large createTime such as
			// 2,000,000,000 gives 2,000,000,000,000 without int overflow.
			date = DateUtil.formatWithPattern(anchor.createTime * 1000L, "Ymd");
			dirty = anchor.isDirty();
			shared = anchor.shared;
			name = anchor.name;
			catalog = anchor.catalog;
			catalogId = anchor.catalogId;
			group = anchor.group;
		}

		@Override
		public String toString() {
			return id + "," + dirty + "," + shared + "," + name + "," + catalog + "," + catalogId + "," + group;	
		}
		
	}

	@Override
	public void onDestroyed() {
		callback = null;
		// The listener goes to the shared instance only if it is another live tree; otherwise it
		// is cleared, so a destroyed tree stops receiving changes.
		if (AnchorManager.getInstance().listener == this)
			AnchorManager.getInstance().listener = (instance != null && instance != this && !instance.isDestroyed()) ? instance : null;
		resetTree();
		super.onDestroyed();
	}
	
	/**
	 * Inserts or updates the node for one anchor. A known node with the same name, catalogId and
	 * group is updated in place. A known node with other changes is detached and reinserted. An
	 * unknown id gets a new node. Reinsertion uses the anchor's group, or the ungrouped group when
	 * the group is null or empty, and creates that group if it is missing.
	 */
	private void upsertEntry(Anchor anchor) {
		TreeNode node = findItemNode(anchor.anchorId), newParent, oldParent;
		ShareNode userData = node != null ? (ShareNode)node.userData : null;
		if (node != null && userData.name.equals(anchor.name) && userData.catalogId == anchor.catalogId && FileUtil.safeEquals(userData.group, anchor.group)) {
			userData.copyFrom(anchor);
			refreshNode(node);
			return;
		}
		if (node != null) {
			if (userData.matches(anchor))
				return;
			// The copy is refreshed before removal so the group lookup below already uses the new
			// group.
			userData.copyFrom(anchor);
			oldParent = node.getParent(); 
			removeNode(node);
			if (oldParent != null) 
				refreshNode(oldParent);
		}
		if (node == null) {
			userData = new ShareNode(anchor);
			node = createNode(userData);
		}
		
		if (userData.group != null && !userData.group.equals("")) {
			newParent = findGroupNode(userData.group);
			if (newParent == null)
				newParent = findOrCreateGroup(userData.group);
		}
		else {
			// The ungrouped group is created at index 0 and expanded, keeping it first in the
			// tree.
			newParent = findGroupNode(AbstractTreePanel.ungroupedLabel);
			if (newParent == null) {
				String txt = AbstractTreePanel.ungroupedLabel;
				newParent =  addNodeAt(0, txt, txt);
				applyNodeColors(newParent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
				newParent.expanded = true;
				// Rebuilt so the new group is among the visible nodes that findGroupNode scans.
				rebuildVisibleNodes();
			}
		}
		// 그룹 안에서 이름 순서대로 끼워 넣는다.
		if (newParent.hasChildren()) {
			// Keeps each group sorted by the pinyin of catalog plus name. If sibling keys compare
			// as "b" < "d" and the new key is "c", the loop stops at the "d" child and hands it to
			// attachNode. With no greater key, the node is appended at the end.
			PinyinSorter ps = new PinyinSorter();
			String pinyin = ps.toPinyin(((ShareNode)node.userData).catalog + ((ShareNode)node.userData).name);
			Vector children = newParent.getChildren();
			for (int i = 0; i < children.size(); i++) {
				TreeNode child = (TreeNode)children.elementAt(i);
				if (child.userData instanceof ShareNode) {
					if (ps.toPinyin(((ShareNode)child.userData).catalog + ((ShareNode)child.userData).name).compareTo(pinyin) > 0) {
						attachNode(child, node);
						refreshNode(newParent);
						refreshNode(node);
						return;
					}
				}
			}
		}

		newParent.appendChild(node);
		refreshNode(newParent);
		refreshNode(node);
	}

	public static void saveEntry(Anchor anchor)  {
		AnchorManager.getInstance().store(anchor, null);
	}
	
	/**
	 * Searches only visible nodes and matches String user data equal to name; returns null when
	 * none matches.
	 */
	TreeNode findGroupNode(String name) {
		for (int i = 0; i < getVisibleNodeCount(); i++) {
			TreeNode node = getVisibleNode(i);
			if (node.userData instanceof String && ((String)node.userData).equals(name)) 
				return node;
		}
		return null;
	}
	
	/**
	 * Walks exactly two levels, root to group to item, over the full tree rather than visible
	 * nodes, so items in collapsed groups are found. Returns null for an unknown id.
	 */
	TreeNode findItemNode(long anchorId) {
		TreeNode root = getRoot();
		for (int i = 0; i < root.childCount(); i++) {
			TreeNode group = root.getChild(i);
			for (int j = 0; j < group.childCount(); j++) {
				TreeNode node = group.getChild(j);
				if (node.userData instanceof ShareNode && ((ShareNode)node.userData).id == anchorId)
					return node;
			}
		}
		return null;
	}

	/**
	 * Only item nodes with no transfer found by findTransfer(id, 3) can be checked; group nodes
	 * never can.
	 */
	@Override
	public boolean isCheckable(TreeNode node) {
		//전송중은 선택불가 image로 보여준다. 
		if(node.userData instanceof ShareNode && GameEngine.getNetworkManager().findTransfer(((ShareNode)node.userData).id, 3) == null)
			return true;
		return false;
	}
	
	/**
	 * Does nothing when the anchor already belongs to the destination group. Otherwise it marks
	 * the reloaded anchor dirty, stores its new group and reparents the node.
	 */
	void moveItem(TreeNode srcNode, TreeNode destParent) {
		ShareNode userData = (ShareNode)srcNode.userData;
		String groupName = ((String)destParent.userData);
		if (FileUtil.safeEquals(userData.group, groupName))
			return;
		// The stored Anchor, not the ShareNode copy, is modified and saved, so the copy catches up
		// only through a later update.
		Anchor anchor = anchorManager.load(userData.id);
		anchor.dirty = 1;
		anchor.group = "";
		// the first visible group holds the ungrouped anchors
		if(destParent != getVisibleNode(0))
			anchor.group = groupName;
		
		// The node moves without labels being refreshed; callers such as ShareMoveDialog and the
		// group rename refresh afterwards.
		destParent.appendChild(srcNode);
		anchorManager.store(anchor, null);
	}
	
	
	public void onItemChanged(Anchor entry) {
		upsertEntry(entry);
	}
	
	/**
	 * Unknown ids are ignored; the former parent is refreshed so its count label drops.
	 */
	public void removeItem(long anchorId) {
		TreeNode node = findItemNode(anchorId), parent;
		if (node != null) {
			parent = node.getParent();
			deleteNode(node);
			if (parent != null) 
				refreshNode(parent);
		}
	}

	/**
	 * Rebuilds from scratch with one top-level node per manager group name. Only the first group
	 * is expanded, and each group is filled with its anchors, newest first. An anchor whose group
	 * is not in the list gets no node.
	 */
	public void reloadTree() {
		loading = true;
		resetTree();
		Vector<Anchor> anchors = anchorManager.search(filterText);
		PinyinSorter ps = new PinyinSorter();
		groupNames = anchorManager.getGroups();
		for (int i = 0; i < groupNames.size(); i++) {
			String txt = groupNames.elementAt(i);
			TreeNode parent =  addNodeAtLevel(0, txt, txt);
			if (i == 0) parent.expanded = true;
			applyNodeColors(parent, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
			
			Vector<Anchor> itemsVector = new Vector<Anchor>();
			for (int j = 0; j < anchors.size(); j++) {
				Anchor anchor = anchors.elementAt(j);
				// && binds tighter than ||, so an anchor matches as (ungrouped label and null or
				// empty group) or an exact group name.
				if (txt.equals(AbstractTreePanel.ungroupedLabel) && (anchor.group == null || anchor.group.equals("")) || txt.equals(anchor.group)) {
					itemsVector.addElement(anchor);
				}
			}

			// For createTimes 100 and 250, compare(100, 250) returns 150, which is positive, so
			// 250 is placed first.
			itemsVector.sort(new Comparator<Anchor>() {
				@Override
				public int compare(Anchor item1, Anchor item2) {
					// Reversed order so newest items will be at the top
					return item2.createTime - item1.createTime;
				}
			});
		
			
			for (int j = 0; j < itemsVector.size(); j++) {
				
				Anchor anchor = itemsVector.elementAt(j);
				ShareNode item = new ShareNode(anchor);
				TreeNode itemNode = createNode(item);
				parent.appendChild(itemNode);
				refreshNode(itemNode);
			}
			refreshNode(parent);
		}
	}
	
	/**
	 * Refreshes the node even when the copy already matches, so a change in transfer state still
	 * reaches the icon; unknown ids are ignored.
	 */
	public void updateItem(Anchor anchor) {
		TreeNode treeNode = findItemNode(anchor.anchorId);
		if (treeNode != null) {
			ShareNode userData = (ShareNode)treeNode.userData;
			if (!userData.matches(anchor)) 
				userData.copyFrom(anchor);
			refreshNode(treeNode);
		}
	}

	/**
	 * Item nodes are redrawn only outside check mode; group nodes show their name and child count,
	 * for example "Home (3)".
	 */
	public void refreshNode(TreeNode node) {
		if (node.userData instanceof ShareNode) {
			if(!isCheckMode())
			{
				BitmapHolder icon;
				ShareNode userData = (ShareNode)node.userData;
				// 전송중이 아닌것만 카테고리 아이콘, 전송중이면 Eye icon
				if(GameEngine.getNetworkManager().findTransfer(userData.id, 3) == null ){
					// Without a transfer the icon comes from the catalog style, falling back to
					// the blank icon; during a transfer the eye icon is used.
					icon = Anchor.resolveStyle(userData.catalogId);
					if(icon == null)
						icon = blankIcon;
				}
				else
					icon = eyeIcon;
				applyNodeColor(node, icon);
				
				node.setLabel(userData.label());
			
				BitmapHolder img = (userData.shared ? shareIconSelected : shareIcon);
				// Each refresh binds a new ToggleStarListener to the same anchor id.
				node.addIconItem(1,"share",0,2,img ,5,false, GameEngine.lineHeight*6,GameEngine.lineHeight*6).setClickListener(new ToggleStarListener(userData.id));
			}
		}
		else if (node.userData instanceof String) {
			node.setLabel((String)node.userData + " (" + node.childCount() + ")");
		}
	}
	
	/**
	 * Click handler for an item's share icon, bound to one anchor id.
	 */
	class ToggleStarListener implements ClickListener {
		long id;
		ToggleStarListener(long id) {
			this.id = id;
		}
		@Override
		public boolean onClick(int extra, int payload) {
			String msg;
			AnchorManager anchorManager = AnchorManager.getInstance();
			Anchor anchor = anchorManager.load(id);
			// Sharing toggles only for anchors with gpsCoord set; the others get only a message.
			// Toggled anchors are marked dirty, stored and refreshed in the tree.
			if (anchor.gpsCoord) {
				anchor.shared = !anchor.shared;
				anchor.dirty = 1;
				anchorManager.store(anchor, null);
				updateItem(anchor);
				msg = anchor.shared ? GameEngine.getLocalizedString(977) : GameEngine.getLocalizedString(978);
			}
			else
				msg = GameEngine.getLocalizedString(1553);
			GameEngine.showMessage(msg);
			return true;
		}
		
	}
	
	
		/**
		 * Dispatches on button identity; unknown sources go to the superclass.
		 */
		@Override
		public void onEvent(NamedItem source) {

			if (source == null) return;
			int selectedIndex = getSelectedIndex();
			if (source == selectButton) {
				// Picker mode accepts only an item node. The callback gets a clone of the stored
				// location, and then the tree closes.
				if (selectedIndex < 0 || !(getSelectedNode().userData instanceof ShareNode)) return;
				ShareNode userData = (ShareNode)getSelectedNode().userData;
				callback.onItemChosen(userData.id, userData.name, anchorManager.load(userData.id).location.clone());
				close();
			}
			else if (source == helpButton) {
				GeoPoint rspd = GameEngine.getNetworkManager().getHelpPoint();
				GameEngine.uiManager.showPanel(6, rspd);
			}
			else if (source == openButton) {
				// Opens the editor only when exactly one node is checked, but leaves check mode in
				// every case.
				if (!isCheckMode()) return;
				TreeNode node;
				Vector<TreeNode> itemz = getCheckedNodes();
				this.setCheckMode(false);
				if (itemz.size() == 1) {
					node = itemz.firstElement();
					ShareNode favoriteUiItem = (ShareNode)node.userData;
					WaypointScreen scene = new WaypointScreen(anchorManager, anchorManager.load(favoriteUiItem.id), groupNames, null, true, false, false);
					GameEngine.showDialog(scene);
				}
				invalidate();
			}
			else if (source == removeButton) {
				if (!isCheckMode()) return;

				// Continues only when the timed dialog returns 1.
				if(ProgressDialog.showTimedDialog(null, GameEngine.inputState.getDisplay(), GameEngine.getLocalizedString(1550), 0, -1) != 1)
					return;

				Vector<TreeNode> itemz = getCheckedNodes();
				for (int i = 0; i < itemz.size(); i++) {
					TreeNode node = itemz.elementAt(i);
					ShareNode favoriteUiItem = (ShareNode)node.userData;
					// Only the manager is told; the nodes are not removed here.
					anchorManager.markDeleted(favoriteUiItem.id);
				}
				itemz.clear();
				this.setCheckMode(false);
				invalidate();
			}
			else if (source == cancelButton) {
				this.setCheckMode(false);
			}
			else if (source == deleteButton) {
				ShareNode userData;
				GeoPoint shareTarget = null;
				// In check mode, the overlay items of all checked anchors are shared in a single
				// shareAll call after check mode ends; with nothing checked, nothing is sent.
				if (isCheckMode()) {
					Vector<Object> targets = new Vector<Object>();
					Vector<TreeNode> checked = getCheckedNodes();
					for (int i = 0; i < checked.size(); i++) {
						userData = (ShareNode)(checked.elementAt(i)).userData;
						targets.add(anchorManager.getOverlay(userData.id).getItem());
					}
					checked.clear();
					this.setCheckMode(false);
					invalidate();
					if (targets.size() > 0) {
						GeoPoint[] list = new GeoPoint[targets.size()];
						targets.copyInto(list);
						targets.clear();
						GameEngine.registerUiManager();
						GameEngine.getNetworkManager().shareAll(list);
					}
					return;
				}
				else {
					// A single selection toggles: an anchor on the map is removed from it,
					// otherwise its overlay item is shared.
					TreeNode cNode = getSelectedNode();
					userData = (ShareNode)cNode.userData;
					if (anchorManager.isOnMap(userData.id)) 
						anchorManager.removeFromMap(userData.id);			
					else  {
						shareTarget = anchorManager.getOverlay(userData.id).getItem();
						GameEngine.getNetworkManager().share(shareTarget);
						GameEngine.registerUiManager();
					}
				}			
				refreshNode(getSelectedNode());
			} 
			else if (source == unshareButton) {
				ShareNode userData = (ShareNode)getSelectedNode().userData;
				GeoPoint cancelShareTarget = null;
				// Without the anchor on the map, the overlay from getOverlayFor(id, true) is
				// shared; with it on the map, the pending transfer is cancelled and the node
				// refreshed.
				if (anchorManager.isOnMap(userData.id) == false) {
					cancelShareTarget= anchorManager.getOverlayFor(userData.id, true).getItem();
					GameEngine.getNetworkManager().share(cancelShareTarget);
					GameEngine.registerUiManager();
				}
				else {
					GameEngine.getNetworkManager().cancelTransfer(userData.id, 3);
					refreshNode(getSelectedNode());
				}
				
			}
			
			else if (source == newGroupButton) {
				// Empty input is ignored without a message, an invalid name shows an alert, and a
				// valid name finds or creates the group.
				Dismissable dialog = new ConfirmDialog(GameEngine.getLocalizedString(726), "", null, new ConfirmListener() {
					@Override
					public boolean onConfirm(int selectedIndex, String value, Object payload) {
						if (value == null || "".equals(value)) {}
						else if (FileUtil.isValidName(value))
							findOrCreateGroup(value);
						else FileUtil.showAlert(GameEngine.getLocalizedString(727));
						return true;
					}

				}, 0);
			   GameEngine.showDialog(dialog);	
			}
			else if (exportButton == source) {
				// 체크 모드를 켜거나 끈다.
				if(primarySession == null || !primarySession.hasParent())
				{
					// Without a primary session with a parent, check mode starts with a cancel
					// entry in the popup; otherwise the session closes and check mode ends.
					closePrimary();
					this.addToPrimary(cancelButton);
					this.setCheckMode(true);
					super.showPrimaryPopup();
				}
				else  {
					this.setCheckMode(false);
					primarySession.close();
					invalidate();
				}
			}
			else if (source == starButton) {
				// 그룹 전체를 지도에서 내리거나 올린다.
				if (starButton.isChecked()) {
					// The group's attachment marker records the star state that onPreShow reads. A
					// checked star clears it and removes every child anchor from the map.
					// Otherwise it sets the marker and shares all child overlays together.
					TreeNode node = getSelectedNode();
					if (node.userData instanceof String) {
						node.attachment = null;
						int count = node.childCount();
						for (int i = 0; i < count; i++) {
							TreeNode child = node.getChild(i);
							Object userData = child.userData;
							if (userData instanceof ShareNode) {
								anchorManager.removeFromMap(((ShareNode)userData).id);
								refreshNode(child);
							}
						}
					}
					return;
				}
				TreeNode node = getSelectedNode();
				if (node.userData instanceof String) {
					node.attachment = Boolean.TRUE;
					int count = node.childCount();
					Vector<GeoPoint> targets = new Vector<GeoPoint>();
					for (int i = 0; i < count; i++) {
						TreeNode child = node.getChild(i);
						Object userData = child.userData;
						if (userData instanceof ShareNode) {
							Widget overlay = anchorManager.getOverlay(((ShareNode)userData).id);
							refreshNode(child);
							targets.add(overlay.getItem());
						}
					}
					if (targets.size() > 0) {
						GeoPoint[] list = new GeoPoint[targets.size()];
						targets.copyInto(list);
						GameEngine.registerUiManager();
						GameEngine.getNetworkManager().shareAll(list);
						targets.clear();
						return;
					}
				}
				return;
			}
			
			else if (source == moveButton) {
				// Works only while a MapEditor is the current scene and is being edited.
				// Otherwise a message is shown.
				SceneItem scene = GameEngine.getNetworkManager().getCurrentScene();
				// Works only while the current scene is a MapEditor that is editing. The checked
				// items are used in check mode, or all items of a selected group otherwise.
				if(scene instanceof MapEditor) {
					MapEditor editor = (MapEditor) scene;
					if(editor.isEditing() == true)
					{
						TreeNode node;
						Vector<ShareNode> itemz = new Vector<ShareNode>();
						if (isCheckMode()) {
							Vector<TreeNode> checked = getCheckedNodes();
							
							for(int i = 0; i < checked.size(); i ++) {
								node = checked.elementAt(i);
								itemz.add((ShareNode) node.userData);
							}							
							checked.clear();
							this.setCheckMode(false);
						}
						else {
							// A selected single item adds nothing here, so only the return
							// follows.
							node = getSelectedNode();
							if (node.userData instanceof String) {	
								int count = node.childCount();
								for (int i = 0; i < count; i++) {
									Object userData = (node.getChild(i)).userData;
									if (userData instanceof ShareNode) 
										itemz.add((ShareNode)userData);
								}
							}
						}
						if (itemz.size() > 0) {
							for (int i = 0; i < itemz.size(); i++)
								editor.addWaypoint(new Waypoint(anchorManager.load(itemz.get(i).id)));
						}
						return;
					}
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(1551));
				// The check-mode popup is shown again through a posted runnable after the message.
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
			else if (source == pasteButton) {
				if (!isCheckMode()) {
					// Outside check mode, pressing paste on an item enters check mode and checks
					// that item.
					TreeNode node = getVisibleNode(selectedIndex);
					if (node.userData instanceof ShareNode) {
							this.setCheckMode(true);
						selectOrCheck(node);
					}
				}
				else { //multi select paste
					// Builds the destination list: a leading entry with a null node, then one Pair
					// per top-level group.
					Vector<TreeNode> checked = getCheckedNodes();
					if(checked.size() <= 0)
						return;
					TreeNode target = checked.elementAt(0);
					Vector children = this.getRootNode().getChildren();
					Vector<Object> destObject = new Vector<Object>();
					destObject.add(new Pair(null, GameEngine.getLocalizedString(741)));
					// dest is the index of the first checked node's group, offset by one for the
					// leading entry, so a node in the second group (i = 1) gives dest 2.
					int dest = 0;
					String destName = (String)target.getParent().userData;
					for (int i = 0; i < children.size(); i++) {
						String nodeName = (String)((TreeNode)children.elementAt(i)).userData;
						destObject.add(new Pair(children.elementAt(i), ((TreeNode)children.elementAt(i)).getText()));
						if(nodeName.equals(destName))
							dest = i + 1;
					}
				    

			        ShareMoveDialog cb = new ShareMoveDialog(this, checked, dest);
				    Dismissable d = new OptionList(GameEngine.getLocalizedString(729) , destObject, dest, cb);

				    GameEngine.showDialog(d);

				}
			}
			else if (source == editGroupButton) {
				final TreeNode group = getSelectedNode();
				if (!(group.userData instanceof String)) return;
				final String name = (String)group.userData;
				Dismissable dialog = new ConfirmDialog(GameEngine.getLocalizedString(726), name, null, new ConfirmListener() {
					@Override
					public boolean onConfirm(int selectedIndex, String value, Object payload) {
						value = value.trim();
						if (value == null || "".equals(value)) {}
						else if (name.equals(value)) {}
						else if (FileUtil.isValidName(value)) {
							TreeNode dest = findOrCreateGroup(value);
							// Iterates backwards because each move can take a child out of this
							// group, which would shift the indices not yet visited.
							for (int i = group.childCount() - 1; i >= 0; i--) {
								TreeNode node = group.getChild(i);
								if (node.userData instanceof ShareNode)
									moveItem(node, dest);
							}
							// The old node is dropped unless it is the target itself or the
							// ungrouped group, which stays as the holder of anchors without a
							// group.
							if (dest != group && !name.equals(AbstractTreePanel.ungroupedLabel))
								removeNode(group);
							markDirty();
							refreshNode(dest);
						}
						else FileUtil.showAlert(GameEngine.getLocalizedString(727));
						return true;
					}

				}, 0);
				GameEngine.showDialog(dialog);	
			}
			else if (source == refreshButton) {
				reloadTree();
			}
			else super.onEvent(source);
		}
		
		
	@Override
	public void onPreShow() {
		// Rebuilds the primary menu for the selection. An item gets the management actions, or
		// only delete in picker mode. A group gets edit, star and move.
		closePrimary();
		TreeNode node = getSelectedNode();
		if(node.userData instanceof ShareNode) {
			if(callback == null) {
				this.addToPrimary(openButton);
				this.addToPrimary(pasteButton);
				this.addToPrimary(moveButton);
				this.addToPrimary(removeButton);
				this.addToPrimary(cancelButton);
				primarySession.setFontStyle(2);
			}
			else { // callback이 있는 경우 
				MenuItem item = deleteButton;
				this.addToPrimary(item);
				primarySession.setFontStyle(1);
			}
		}
		else {
			this.addToPrimary(editGroupButton);
			MenuItem item = starButton;
			// attachment is null until the star action sets it, so a new group shows its star
			// unchecked.
			item.setChecked(node.attachment == null ? false : (Boolean)node.attachment);
			this.addToPrimary(item);
			item = moveButton;
			this.addToPrimary(item);
			primarySession.setFontStyle(1);
		}
		super.onPreShow();	
	}
	
	@Override
	public void notifyChanged() {
		closeSecondary();
		TreeNode node = getSelectedNode();
		if(node.userData instanceof ShareNode) {
			if(callback == null)
				addToSecondary(deleteButton);
			else
				addToSecondary(selectButton);	
		} 
		super.notifyChanged();
	}
	
	@Override
	public void onSelectionUpdate() {
		getPrimaryRoot().clearItems();
		if(getCheckedNodes() == null)
			return;
		// Delete appears only with more than one checked node and not while quitting, and open
		// appears only with exactly one.
		int countSelect = getCheckedNodes().size();

		if (countSelect > 1 && !GameEngine.quitting)
			addToPrimary(deleteButton);
		
		if (countSelect == 1) {
			addToPrimary(openButton);
		}
		addToPrimary(pasteButton);
		addToPrimary(moveButton);
		addToPrimary(removeButton);
		addToPrimary(cancelButton);
		
	}
	
	/**
	 * Returns an existing visible group unchanged. Otherwise the new group goes before the first
	 * group from index 1 whose pinyin key sorts after the name. With group keys a, c after the
	 * first group, adding b inserts before c at index 2. Index 0 is skipped so the first group
	 * keeps its place. With no greater key, the group is appended and the last visible node
	 * selected.
	 */
	TreeNode findOrCreateGroup(String name) {
		TreeNode child = findGroupNode(name);
		if (child != null) return child;
		PinyinSorter ps = new PinyinSorter();
		String pinyin = ps.toPinyin(name);
		Vector children = getRoot().getChildren();
		for (int i = 1; i < children.size(); i++) {
			TreeNode group = (TreeNode)children.elementAt(i);
			if (group.userData instanceof String && ps.toPinyin((String)group.userData).compareTo(pinyin) > 0) {
				// Inserting at the same index keeps groupNames aligned with the order of the
				// root's children.
				ShareTree.this.groupNames.insertElementAt(name, i);
				child = insertNodeBefore(group, name, name);
				rebuildVisibleNodes();
				applyNodeColors(child, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));
				refreshNode(child);
				return child;
			}
		}
		if (!groupNames.contains(name))
			groupNames.addElement(name);
		TreeNode node = addNodeAtLevel(0, name, name);
		applyNodeColors(node, GameEngine.getCachedImage("/res/collapse.png"), GameEngine.getCachedImage("/res/expand.png"));

        rebuildVisibleNodes();

		refreshNode(node);
		this.selectLastVisible();
		return node;
	}

	/**
	 * Builds an item node with its label and share toggle icon, not yet attached to any parent.
	 */
	TreeNode createNode(ShareNode entry) {
		TreeNode node = new TreeNode(entry.label(), entry);
		BitmapHolder img = (entry.shared ? shareIconSelected : shareIcon);
		node.addIcon("share",0,2,img ,5,false, GameEngine.lineHeight*6,GameEngine.lineHeight*6).setClickListener(new ToggleStarListener(entry.id));
		return node;
	}

}
