/*
 * Shows one group's members as a tree list, with a lock toggle on each row and a menu of member
 * commands. reloadList rebuilds every row from EventService.getMembers: the user's own entry comes
 * first, then the members UserTracker knows, then the rest, and each group is narrowed by the
 * filter text and sorted by pinyin. The page listens to the group service, UserTracker and
 * TrackingManager and updates single rows on their events, so it must be destroyed to unregister
 * all three. Locking a row adds the member as a TrackingManager target, and the row's icon shows
 * that state.
 */
package app.chat;

import java.util.Vector;

import app.GameEngine;
import app.contact.ChatForm;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.FirmwareVersion;
import app.presence.UserListener;
import app.presence.UserTracker;
import app.tracking.PoiListener;
import app.tracking.TrackingManager;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.FileUtil;
import connection.ConnectionException;
import geo.coords.PinyinSorter;
import ui.ClickListener;

class FriendListPage extends OptionDialog implements ResponseListener, GroupListener, UserListener, PoiListener {

	final int TYPE_NONE = 0;
	final int TYPE_ONE = 1;
	final int TYPE_TWO = 2;
	final int TYPE_THREE = 3;

	// - menu items
	MenuItem chatButton = new MenuItem(GameEngine.getLocalizedString(202));
	MenuItem followButton = new MenuItem(GameEngine.getLocalizedString(203));
	MenuItem profileButton = new MenuItem(GameEngine.getLocalizedString(114));
	MenuItem infoButton = new MenuItem(GameEngine.getLocalizedString(51));
	MenuItem callButton = new MenuItem(GameEngine.getLocalizedString(116));
	MenuItem lockButton = new MenuItem(GameEngine.getLocalizedString(117));
	MenuItem refreshButton = new MenuItem(GameEngine.getLocalizedString(140));
	MenuItem clearButton = new MenuItem(GameEngine.getLocalizedString(204));
	MenuItem ticketButton = new MenuItem(GameEngine.getLocalizedString(199));

	BitmapHolder lockedIcon = null;
	BitmapHolder unlockedIcon = null;
	/**
	 * A member counts as locked while getTarget returns non-null for its id, and every row's lock
	 * icon follows that test.
	 */
	TrackingManager lockedIds = (TrackingManager) GameEngine.getResourceCache().getService(TrackingManager.class);
	boolean isOwner = false;
	String filterText = null;
	/**
	 * Both counters feed the matches/total text that reloadList writes into the parent page's
	 * search field.
	 */
	int matchCount = 0;
	int totalCount = 0;
	GroupSearchForm parentPage = null;

	EventService service;
	int eventId;
	GroupData event;

	public FriendListPage(GroupData eventData, GroupSearchForm parentPage) {
		super(null, null);
		this.parentPage = parentPage;
		addItem(refreshButton);
		addItem(clearButton);
		service = GameEngine.getSessionManager();
		this.eventId = eventData.groupId;
		event = eventData;
		addItem(callButton);
		addItem(chatButton);
		addItem(profileButton);
		addItem(lockButton);
		addItem(ticketButton);
		// the group owner also gets the follow command
		if (service.getEvent(eventId).creatorId == GameEngine.settings.userId) {
			addItem(followButton);
			isOwner = true;
		}
		addItem(infoButton);

		// A failed icon load is only logged and leaves the icon null.
		try {
			lockedIcon = GameEngine.getCachedImage("/res/flag.png");
			unlockedIcon = GameEngine.getCachedImage("/res/flag_gray.png");
		} catch (Exception e) {
			GameEngine.logError(-1231, e);
		}
		// These listeners are removed again in onDestroyed. reloadList runs last because each row
		// reads lockedIcon's width, so the icons must already be loaded.
		lockedIds.addListener(this);
		service.addListener(this);
		UserTracker.getInstance().addListener(this);
		this.reloadList();
	}

	/**
	 * Locks every row whose member is not yet a target and is known to UserTracker. The target is
	 * named by the member name, or by the id when the name is empty; all other rows are left as
	 * they are.
	 */
	public void autoLockNew() {
		UserTracker userTracker = UserTracker.getInstance();
		for (int i = 0; i < getNodeCount(); i++) {
			GroupMember mem = (GroupMember) getNode(i).userData;
			if ((this.lockedIds.getTarget(mem.id) == null) && userTracker.isUserKnown(mem.id)) {
				lockedIds.addTarget(mem.id, "".equals(mem.name) ? String.valueOf(mem.id) : mem.name);
			} else {
				continue;
			}
			((TreeNode.IconItem) getNode(i).getWidgetAt(0)).icon = lockedIcon;
		}
	}

	@Override
	public void onUserChanged(int userId, int status) {
		int index = this.indexOfItem(userId);
		if (index >= 0) {
			TreeNode treeNode = getNode(index);
			GroupMember u = (GroupMember) treeNode.userData;
			BitmapHolder img = loadIcon(u.face);
			treeNode.setIcon(status == 1 ? img : FileUtil.toGrayscale(img));
		}
		invalidate();

	}

	@Override
	public void onLayoutChanged(FirmwareVersion point, int rank, int count, int id, int level, int x, int y) {

	}

	@Override
	public void onDestroyed() {
		this.service.removeListener(this);
		UserTracker.getInstance().removeListener(this);
		lockedIds.removeListener(this);
		super.onDestroyed();
	}

	/**
	 * Closes the page when the removed id equals this page's event id.
	 */
	@Override
	public void onMemberRemoved(int memberId) {
		if (this.eventId == memberId) {
			this.close();
		}
	}

	@Override
	public void onMessageReceived(final int receivedEventId, final String memberName,
			final String description, final int memberId) {
		// The fourth argument must equal this page's event id. The first argument is then looked
		// up as a member of the event, and an unknown member is ignored.
		if (memberId != this.eventId) return;
		GroupMember mem = event.getMember(receivedEventId);
		if (mem == null) return;
		mem.name = memberName;
		mem.phoneNum = description;
		BitmapHolder icon = null;
		int index = this.indexOfItem(mem.id);
		String disp = memberName + "[" + mem.id + "]";
		// An existing row only gets its NAME entry replaced. A new member gets a fresh row, and
		// one second later reloadList rebuilds the list, which sorts the new row in.
		if (index >= 0) {
			TreeNode item = getNode(index);
			item.userData = mem;
			item.addEntryWithFlags(1, "NAME", 0, 0, disp, 0, -1, -1, false, 1, 0);
		} else {
			TreeNode node = new TreeNode();
			node.setSpacing(0);
			icon = loadIcon(mem.face);
			node.setIcon(GameEngine.getAudioPlayer().containsUser(mem.id) ? icon : FileUtil.toGrayscale(icon));
			node.userData = mem;
			node.addIconItem(0, "LOCK", 0x1000300, 2,
					lockedIds.getTarget(mem.id) == null ? unlockedIcon : lockedIcon,
					5, false, lockedIcon.getWidth() + GameEngine.lineHeight * 4, GameEngine.fontHeight + GameEngine.lineHeight * 2).setClickListener(new LockClickListener(node));
			node.addEntryWithFlags(1, "NAME", 0, 0, disp, 0, -1, -1, false, 1, 0);
			this.addNode(node);
			final FriendListPage myself = this;
			GameEngine.postRunnable(new Runnable() {
				@Override
				public void run() {
					myself.reloadList();

				}
			}, 1000);
		}
	}

	@Override
	public void onStatusChanged(int memberId, int event) {
		// Here the second argument is the event id. The row for memberId is removed and its target
		// is dropped, so no lock stays on a member who has no row.
		if (event != this.eventId) return;
		int index = this.indexOfItem(memberId);
		if (index >= 0) {
			removeNodeAt(index);
		}
		if (this.lockedIds.getTarget(memberId) != null) {
			lockedIds.removeTarget(memberId);
		}
	}

	@Override
	public void onClosed() {

	}

	@Override
	public void onGroupUpdated(GroupData event) {

	}

	@Override
	public void onListLoaded(int count, Vector items) {
		// Rows are rebuilt first, so the city reply requested below finds nodes to annotate.
		this.reloadList();
		// The members' cities come as reply 3 (onComplete).
		ApiService.getFriendsCity(3L, this);
	}

	@Override
	public void onPoiAdded(FirmwareVersion point) {

	}

	@Override
	public void onPoiRemoved(FirmwareVersion point) {

	}

	@Override
	public void onPoiSelected(FirmwareVersion point) {
		// point.major is matched against member ids: a selected point shows its row as locked, and
		// an updated one (below) shows it as unlocked.
		int index = this.indexOfItem(point.major);
		if (index >= 0) {
			getNode(index).setIconAt(0, this.lockedIcon);
		}
		return;
	}

	@Override
	public void onPoiUpdated(FirmwareVersion point) {
		int index = indexOfItem(point.major);
		if (index >= 0) {
			getNode(index).setIconAt(0, this.unlockedIcon);
		}
	}

	@Override
	public void notifyChanged() {
		// Runs for the selected row. The lock command's label follows the lock state, and
		// chatButton, which opens the member edit form, is shown only to the owner or on the
		// user's own row.
		GroupMember u = (GroupMember) getNode(getSelectedIndex()).userData;
		lockButton.setLabel(this.lockedIds.getTarget(u.id) == null ? GameEngine.getLocalizedString(117) : GameEngine.getLocalizedString(204));
		chatButton.setVisible(isOwner || u.id == GameEngine.settings.userId);
	}

	public void unlockAll() {
		// The reverse of autoLockNew: drops every existing target and resets those rows to the
		// unlocked icon.
		for (int i = 0; i < getNodeCount(); i++) {
			GroupMember mem = (GroupMember) getNode(i).userData;
			if (this.lockedIds.getTarget(mem.id) != null) {
				lockedIds.removeTarget(mem.id);
			} else {
				continue;
			}
			((TreeNode.IconItem) getNode(i).getWidgetAt(0)).icon = unlockedIcon;
		}
	}

	/**
	 * Counters and rows are reset before members are read, so a null member list leaves an empty
	 * list showing text 1100.
	 */
	void reloadList() {
		this.matchCount = 0;
		this.totalCount = 0;
		clearNodes();
		Vector members = this.service.getMembers(eventId);
		if (members == null) {
			setEmptyText(GameEngine.getLocalizedString(1100));
			return;
		}
		Vector onlineUserList = new Vector();
		Vector offlineUserList = new Vector();
		GroupMember nodeSelf = null;
		final UserTracker userTracker = UserTracker.getInstance();
		GroupMember mem = null;
		// The own entry bypasses the filter. Any other member passes when the filter is null or
		// blank, or when the text name[id] contains it; passing members known to UserTracker go to
		// the online list and the rest to the offline list.
		for (int i = members.size() - 1; i >= 0; i--) {
			mem = (GroupMember) members.get(i);
			if (mem.id == GameEngine.settings.userId) {
				nodeSelf = mem;
			} else if ((this.filterText == null)
					|| (this.filterText.trim().equals(""))
					|| ((mem.name + "[" + mem.id + "]").indexOf(filterText) >= 0)) {
				if (userTracker.isUserKnown(mem.id)) {
					onlineUserList.add(mem);
				} else {
					offlineUserList.add(mem);
				}
			}
		}
		// One is added for the own entry: with 3 matching known members and 2 unknown ones, the
		// field shows 4/6.
		this.matchCount = onlineUserList.size() + 1;
		this.totalCount = matchCount + offlineUserList.size();
		parentPage.searchField.setText(matchCount + "/" + totalCount);
		// sortByPinyin is given a vector of names built in the same order as the members, so the
		// names are collected again for each list before it is sorted.
		PinyinSorter sorter = new PinyinSorter();
		Vector namelist = new Vector();
		for (int i = 0; i < onlineUserList.size(); i++) {
			mem = (GroupMember) onlineUserList.get(i);
			namelist.add(mem.name);
		}
		sorter.sortByPinyin(onlineUserList, namelist, true);
		namelist.clear();
		for (int i = 0; i < offlineUserList.size(); i++) {
			mem = (GroupMember) offlineUserList.get(i);
			namelist.add(mem.name);
		}

		sorter.sortByPinyin(offlineUserList, namelist, true);
		// own entry first, then online and offline members
		Vector sortedMembers = new Vector();
		if (nodeSelf != null) {
			sortedMembers.add(nodeSelf);
		}
		sortedMembers.addAll(onlineUserList);
		sortedMembers.addAll(offlineUserList);
		onlineUserList.clear();
		offlineUserList.clear();
		String displayName;
		for (int i = 0; i < sortedMembers.size(); i++) {
			mem = (GroupMember) sortedMembers.elementAt(i);
			displayName = mem.name;
			// A blank or null name falls back to [id].
			if (displayName == null || displayName.trim().equals("")) {
				displayName = "[" + mem.id + "]";
			}
			BitmapHolder icon = loadIcon(mem.face);
			// Users that UserTracker does not know get a grey face.
			if (!userTracker.isUserKnown(mem.id)) {
				icon = FileUtil.toGrayscale(icon);
			}
			TreeNode node = new TreeNode();

			node.setSpacing(0);
			node.setIcon(icon);
			node.userData = mem;
			// The LOCK widget sits at index 0. autoLockNew, unlockAll and both lock handlers rely
			// on that position when they cast getWidgetAt(0).
			TreeNode.IconItem itm = node.addIconItem(0, "LOCK", 0x1000300, 2,
					lockedIds.getTarget(mem.id) == null ? unlockedIcon : lockedIcon,
							5, false, lockedIcon.getWidth() + GameEngine.lineHeight * 4, GameEngine.fontHeight + GameEngine.lineHeight * 2);
			itm.setClickListener(new LockClickListener(node));
			node.addEntryWithFlags(1, "NAME", 0, 0, displayName, 0, -1, -1, false, 1, 0);

			this.addNode(node);
		}
	}

	public BitmapHolder loadIcon(String name) {
		return GameEngine.getFaceImageByName(name);
	}

	/**
	 * Linear search by member id; returns -1 when no row holds it.
	 */
	int indexOfItem(int id) {
		for (int i = 0; i < getNodeCount(); i++) {
			GroupMember m = (GroupMember) getNode(i).userData;
			if (m.id == id) {
				return i;

			}
		}
		return -1;
	}

	/**
	 * Replaces the filter and rebuilds the list at once; a null or blank pattern shows all
	 * members.
	 */
	void setFilter(String pattern) {
		filterText = pattern;
		this.reloadList();
	}

	@Override
	public void onComplete(Request req) {
		// Only the city reply requested in onListLoaded (id 3) is handled, and only when it was
		// sent and carries no error item.
		if ((int) req.id == 3 && req.sent) {
			JsonItem rsp = req.parseResponse();
			if (rsp.findItem("error") == null) {
				JsonItem cities = rsp.findItem("citys");
				JsonItem info;
				int userId;
				String city;
				try {
					// Each city entry is matched to the row with its user_id and added to it as a
					// CITY entry, with layout and repaint after every entry. Any parse exception
					// ends the loop, so later entries are not applied.
					for (int i = 0; i < cities.size2(); i++) {
						info = cities.getItem(i);
						userId = info.findItem("user_id").getInt();
						city = info.findItem("city").getString();
						for (int j = 0; j < getNodeCount(); j++) {
							TreeNode item = getNode(j);
							if (((GroupMember) item.userData).id == userId) {
								int minute = info.findItem("update_time").getInt() / 60;

								item.addEntryWithFlags(1, "CITY", 0, 2, city, 2, -1, -1, false, 1, 0x100);
								break;
							}
						}
						layoutNodes();
						this.invalidate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Click handler on a row's LOCK icon; it toggles the lock the same way the lock menu command
	 * does.
	 */
	class LockClickListener implements ClickListener {

		TreeNode item;

		LockClickListener(TreeNode item) {
			this.item = item;

		}

		@Override
		public boolean onClick(int offsetX, int offsetY) {
			toggleLock();
			return true;
		}

		void toggleLock() {
			// Acts on the currently selected row, not on the item stored by the constructor.
			int index = getSelectedIndex();
			GroupMember u;
			if (index >= 0) {
				u = (GroupMember) getNode(index).userData;
			} else {
				u = null;
			}
			if (lockedIds.getTarget(u.id) == null) {

				// Locking adds the target, selects it and starts the UI manager unless the engine
				// is quitting; unlocking removes the target.
				lockedIds.selectTarget(lockedIds.addTarget(u.id, "".equals(u.name) ? String.valueOf(u.id) : u.name));
				((TreeNode.IconItem) getNode(index).getWidgetAt(0)).icon = lockedIcon;
				if (!GameEngine.quitting) {
					GameEngine.registerUiManager();
				}

			} else {
				lockedIds.removeTarget(u.id);
				((TreeNode.IconItem) getNode(index).getWidgetAt(0)).icon = unlockedIcon;
			}
		}

	}

	@Override
	public void onEvent(NamedItem item) {
		// Member commands need a selected row and do nothing without one, while refresh, clear,
		// ticket and back still run.
		int index = getSelectedIndex();
		GroupMember u = null;
		if (index >= 0) {
			u = (GroupMember) getNode(index).userData;
		}
		if (u == null && (item == callButton || item == infoButton || item == profileButton || item == lockButton || item == chatButton || item == followButton)) {
			return;
		}
		if (item == callButton) {
			try {
				// An empty phone number shows toast 1029 instead of dialling; otherwise a tel: URI
				// is passed to platformRequest.
				if (u.phoneNum.equals("")) {
					FileUtil.showToast(GameEngine.getLocalizedString(1029));
				} else {
					GameEngine.midlet.platformRequest("tel:" + u.phoneNum);
				}
			} catch (ConnectionException e) {
				FileUtil.showToast(e.getMessage());
				e.printStackTrace();
			}
		} else if (item == infoButton) {
			// Shows the id, name, phone number and access time as one toast, each after a
			// localized label.
			final String msg = GameEngine.getLocalizedString(1298) + "：" + u.id + "\n" + GameEngine.getLocalizedString(502) + "：" + u.name + "\n"
					+ GameEngine.getLocalizedString(205) + "：" + u.phoneNum + "\n"
					+ GameEngine.getLocalizedString(1307) + "：" + u.accessTime;
			FileUtil.showToast(msg);
		} else if (item == profileButton) {
			ChatForm userPage = new ChatForm(u.id);
			GameEngine.registerScene(userPage);
		} else if (item == chatButton) {
			// Opens the member edit form for this event and this member.
			GroupMemberEditForm des = new GroupMemberEditForm(this.eventId, u);
			GameEngine.registerScene(des);
		} else if (item == followButton) {
			// Following the member already stored as creatorId is refused with toast 1101.
			if (u.id != this.event.creatorId)
				service.deleteMember(eventId, u.id);
			else
				FileUtil.showToast(GameEngine.getLocalizedString(1101));
		} else if (lockButton == item) {
			// The same toggle as LockClickListener.toggleLock, applied to the index read above.
			if (lockedIds.getTarget(u.id) == null) {
				lockedIds.selectTarget(lockedIds.addTarget(u.id, "".equals(u.name) ? String.valueOf(u.id) : u.name));
				((TreeNode.IconItem) getNode(index).getWidgetAt(0)).icon = lockedIcon;
				if (!GameEngine.quitting) {
					GameEngine.registerUiManager();
				}

			} else {
				lockedIds.removeTarget(u.id);
				((TreeNode.IconItem) getNode(index).getWidgetAt(0)).icon = unlockedIcon;
			}
		} else if (item == refreshButton) {
			autoLockNew();
		} else if (item == clearButton) {
			unlockAll();
		} else if (item == ticketButton) {
			GameEngine.registerScene(new TrackPickerForm(event));
		} else if (item == rightButton) {
			// back cancels the dialog the members tab sits in (the recents' input dialog), as
			// the chat tab's back does; cancelling the tab's own form only destroyed the tab.
			getTopPanel().cancel();
		} else {
			super.onEvent(item);
		}
	}

}
