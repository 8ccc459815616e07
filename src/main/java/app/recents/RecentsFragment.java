/*
 * Shows a lazily created panel with a list of recent sessions and a detail pane for the entry that
 * is open. Rows with rank 0 are contact chats, keyed by contact id in level. Other rows are
 * events; event lookups and indexOfEvent use rank 1. The constructor registers the panel with the
 * session store, the user tracker and the engine's key-value settings, and their callbacks add,
 * relabel, recolor or remove rows in place. reloadRecents rebuilds the whole list, then
 * showLastRecent opens one entry. It picks the event named by setting CRCI first, then the event
 * or contact in setting LSI, and otherwise the first row.
 */
package app.recents;

import app.GameEngine;

import app.util.ApiService;
import app.util.FileUtil;
import app.util.IntRect;

import java.util.Vector;

import app.chat.EventManager;
import app.chat.EventMenuPage;
import app.chat.GroupData;

import app.chat2.MessageStore;

import app.contact.ContactEntry;

import app.contact.ChatForm;

import app.drawing2.BitmapHolder;

import app.json.Request;
import app.json.ResponseListener;

import app.core.KeyValueListener;

import app.layers.LoginScreen;

import app.presence.UserListener;
import app.presence.UserTracker;

import app.session.SessionEntry;
import app.session.SessionListener;
import app.session.SessionStore;

import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.PanelView;

import app.ui3.AlertDialog2;
import app.ui3.CallbackButton;
import app.ui3.ChoiceBox;
import app.ui3.ParentPanel;
import app.ui3.ItemStrip2;

import ui.dialog.SelectionListener2;

public class RecentsFragment extends ParentPanel implements SessionListener, UserListener, SelectionListener2, KeyValueListener {

	static volatile RecentsFragment instance;

	protected ChoiceBox list;

	ItemStrip2 container;

	/**
	 * The open ChatForm or EventMenuPage, or null. It is replaced only after closeDetail has
	 * unsubscribed, removed and dismissed the old page.
	 */
	PanelView detail;

	/**
	 * Store taken from GameEngine.getDeviceInfo(). The constructor registers this panel as its
	 * listener, and onDestroyed unregisters it.
	 */
	SessionStore recents;

	CallbackButton moreButton;

	private RecentsFragment() {
		super(GameEngine.getLocalizedString(868), null);

		this.list = new ChoiceBox("", 1);
		this.container = new ItemStrip2(this.list);
		this.detail = null;
		this.recents = GameEngine.getDeviceInfo();
		this.moreButton = null;
		this.addItem(this.container);

		// Square button, seven line heights per side. Each press builds a new popup menu whose two
		// actions work on the row selected at that moment.
		this.moreButton = new CallbackButton(
				"/res/images/buttons/more.png",
				GameEngine.lineHeight * 7,
				GameEngine.lineHeight * 7,

				new Listener() {

					@Override
					public void onEvent(NamedItem src) {

						ItemListView lstv = new ItemListView();

						MenuItem root = lstv.getRootItem();
						root.addItemWithAction(-1, GameEngine.getLocalizedString(869), new Listener() {

							@Override
							public void onEvent(NamedItem src) {
								SessionEntry entry = (SessionEntry) RecentsFragment.this.list.getSelectedValue();
								if (entry == null) {
									return;
								}
								// A rank-0 entry passes its level to MessageStore.deleteChat. Any
								// other rank passes its level to the event bus's removeEvent.
								if (entry.rank == 0) {
									MessageStore.getInstance().deleteChat(entry.level);
								} else {
									GameEngine.getEventBus().removeEvent(entry.level);
								}
							}
						});
						root.addItemWithAction(-1, GameEngine.getLocalizedString(434), new Listener() {

							@Override
							public void onEvent(NamedItem src) {
								SessionEntry entry = (SessionEntry) RecentsFragment.this.list.getSelectedValue();
								if (entry == null) {
									return;
								}
								// The login screen gets the text "rank:level"; for example, rank 1
								// and level 42 give "1:42".
								LoginScreen loginScreen = new LoginScreen(entry.rank + ":" + entry.level);
								GameEngine.registerScene(loginScreen);
							}
						});

						// The popup opens at the button's bottom-right corner: x + width, y +
						// height.
						IntRect rc = RecentsFragment.this.moreButton.bounds;
						lstv.openAt(rc.x + rc.width, rc.y + rc.height, 2, RecentsFragment.this);
					}
				});

		this.container.addItem(this.moreButton);

		// Registering this panel as the list listener is what routes confirmed rows to
		// onConfirmed.
		this.list.setListener(this, 0);
		UserTracker.getInstance().addListener(this);

		GameEngine.addListener(this);
		this.recents.addListener(this);

		// The reload shows the last entry in the map panel's input dialog, whose tab is this list
		// (getInstance): the list is the instance from here on, not a second one built meanwhile.
		instance = this;
		this.reloadRecents();
	}

	/**
	 * The constructor assigns instance itself, so the assignment here stores the same object.
	 */
	public static RecentsFragment getInstance() {
		if (instance == null) {
			instance = new RecentsFragment();
		}
		return RecentsFragment.instance;
	}

	@Override
	public void onDestroyed() {
		this.recents.removeListener(this);
		UserTracker.getInstance().removeListener(this);
		GameEngine.removeListener(this);
		super.onDestroyed();
	}

	@Override
	public void onSessionSaved(SessionEntry entry) {
		// indexOfEntry matches by reference (==), so a SessionEntry object that is not already in
		// the list gets a new row.
		int idx = this.indexOfEntry(entry);
		boolean fSelected = false;

		int crci = GameEngine.getIntSetting("CRCI", 0);

		String nick = entry.getLabel();
		if (entry.rank == 0) {
			BitmapHolder icon = this.loadIcon(entry.note);
			UserTracker tracker = UserTracker.getInstance();

			// The icon is grayed unless level is 10000 or the tracker knows the user.
			if (entry.level != 10000 && !tracker.isUserKnown(entry.level)) {
				icon = FileUtil.grayOut(icon);
			}

			if (idx >= 0) {
				this.list.setItemValue(idx, entry);
				// The row text is rewritten only when the label has changed.
				if (!this.list.getItemText(idx).equals(entry.getLabel())) {
					this.list.setItemText(idx, entry.getLabel());
				}

			} else {
				idx = this.list.addItemWithValue(nick, icon, entry);
			}
		} else {

			if (idx >= 0) {
				// An existing event row gets "-" plus localized string 1627 when its level equals
				// CRCI. For example, CRCI 7 and level 7 with label "Trip" give "Trip-…". New rows
				// use the plain label.
				String dext = entry.getLabel() + (crci == entry.level ? "-" + GameEngine.getLocalizedString(1627) : "");
				this.list.setItemText(idx, dext);
			} else {
				idx = this.list.addItemWithValue(nick, GameEngine.getCachedImage("/res/event.png"), entry);
				// The logo is fetched only when note is non-null, non-empty and not "0". Until
				// then the row keeps the default event image.
				if (entry.note != null && !entry.note.equals("") && !entry.note.equals("0")) {

					final ResponseListener rp = new ResponseListener() {

						@Override
						public void onComplete(Request request) {

							if (request.sent) {
								// response is the displayed image
								byte[] binaryStream = request.getResponseBytes();
								if (binaryStream != null && binaryStream.length > 0) {
									BitmapHolder image = null;

									try {
										image = BitmapHolder.decodeBytes(binaryStream, 0, binaryStream.length);

										// The callback treats request.id as the row index to
										// update.
										RecentsFragment.this.list.setItemIcon((int) request.id, image);
									}

									catch (Exception ex) {
										// A decode failure is logged and the row keeps its current
										// icon.
										GameEngine.logException(ex);
										ex.printStackTrace();
									}
								}
							}

						}
					};

					ApiService.getStorageData(idx, entry.note, 0, rp);
				}
			}

		}

		// fSelected is never set to true, so the row ends up selected exactly when entry.flags is
		// 1.
		list.setItemSelected(idx, entry.flags == 1 ? true : fSelected);
		invalidate();
	}

	@Override
	public void onFocusLost() {

		// The page's own focus item (focusedChild, which refresh gives the focus back to) is
		// dropped; moving the screen's focus from here would start this same focus change again.
		if (this.focusedChild != this) {
			this.focusedChild = null;
		}

		super.onFocusLost();
	}

	@Override
	public void onClosed(int state) {

	}

	void resizeDetail() {

		PanelView dt = this.detail;
		if (dt != null) {
			// The detail pane takes the height left below the list. For example, a view height of
			// 800 with a list height of 120 gives 680.
			dt.setHeight(this.getViewRect().height - this.list.bounds.height);
		}
	}

	void closeDetail() {

		PanelView dt = this.detail;
		if (dt != null) {
			dt.removeSubscriber(this);
			this.removeItemView(dt);
			dt.dismiss();
			this.detail = null;
		}
	}

	void reloadRecents() {

		// The list is cleared first, so rows are never duplicated across reloads.
		this.list.clearItems();
		Vector lst = this.recents.all();
		int crci = GameEngine.getIntSetting("CRCI", 0);

		for (int i = 0; i < lst.size(); ++i) {
			SessionEntry entry = (SessionEntry) lst.elementAt(i);
			BitmapHolder icon;
			if (entry.rank == 0) {

				ContactEntry contact = GameEngine.getProfile().findContact(entry.level);
				if (contact == null) {
					// A contact that is no longer in the profile has its entry removed from the
					// store and gets no row.
					this.recents.remove(entry);
					continue;
				}

				icon = this.loadIcon(contact.imageCode);
				UserTracker tracker = UserTracker.getInstance();

				if (10000 != contact.userId && !tracker.isUserKnown(contact.userId)) {
					icon = FileUtil.grayOut(icon);
				}

				// A null or blank nick falls back to the user id. For example, nick "  " with id
				// 55 shows "55".
				String nick = contact.nick == null || contact.nick.trim().equals("") ? String.valueOf(contact.userId) : contact.nick;

				this.list.addItemWithValue(nick, icon, entry);
			} else {
				GroupData gd = EventManager.getInstance().getEvent(entry.level);
				// Events are kept only with a nonzero creatorId and a non-empty name.
				if (gd == null || gd.creatorId == 0 || gd.groupName == null || gd.groupName.equals("")) {
					this.recents.remove(entry);
					continue;
				}
				icon = GameEngine.getCachedImage("/res/event.png");
				this.list.addItemWithValue(gd.groupName + (crci == gd.groupId ? "-" + GameEngine.getLocalizedString(1627) : ""), icon, entry);

			}
		}

		// select the last opened entry
		this.showLastRecent();
	}

	public BitmapHolder loadIcon(String imageCode) {
		return GameEngine.getFaceImageByName(imageCode);
	}

	/**
	 * Each of the three index lookups is a linear scan that returns -1 when nothing matches. This
	 * one compares by reference.
	 */
	int indexOfEntry(SessionEntry entry) {
		int i = 0;

		for (; i < this.list.getItemCount(); ++i) {
			SessionEntry sse = (SessionEntry) this.list.getValueAt(i);
			if (sse == entry) {
				return i;
			}
		}

		return -1;
	}

	int indexOfEvent(int eventId) {
		int i = 0;

		for (; i < this.list.getItemCount(); ++i) {
			SessionEntry sse = (SessionEntry) this.list.getValueAt(i);
			// Matches only event rows (rank 1) with this event id.
			if (sse.rank == 1 && sse.level == eventId) {
				return i;
			}
		}

		return -1;
	}

	int indexOfContact(int contactId) {
		int i = 0;

		for (; i < this.list.getItemCount(); ++i) {
			SessionEntry sse = (SessionEntry) this.list.getValueAt(i);
			// Matches only contact rows (rank 0) with this contact id.
			if (sse.rank == 0 && sse.level == contactId) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public void onSessionUpdated(SessionEntry entry) {
		// While the panel is hidden, selection changes from session updates are ignored.
		if (!this.isVisible2()) {
			return;
		}

		int idx = this.indexOfEntry(entry);

		this.list.setItemSelected(idx, 1 == entry.flags);
	}

	public void showEvent(GroupData eventData, boolean setFocus) {

		// An open detail is kept only when it is an EventMenuPage for the same group. Anything
		// else is closed so a new page can be built.
		if (this.detail != null && (!(this.detail instanceof EventMenuPage) || ((EventMenuPage) this.detail).getGroupId() != eventData.groupId)) {
			this.closeDetail();
		}

		if (this.detail == null) {
			SessionEntry entry = new SessionEntry(eventData.groupName, eventData.logo, 1, 0, eventData.groupId);

			SessionStore.getInstance().save(entry);

			EventMenuPage eventPage = new EventMenuPage(eventData);
			eventPage.setOwner(this);
			eventPage.setDecorated(false);
			eventPage.setStyle(1);
			eventPage.closable = false;
			this.detail = eventPage;
			this.addItem(eventPage);

			int idx = this.indexOfEvent(eventData.groupId);
			if (idx >= 0)
				this.list.setSelectionQuiet(idx);
		}

		this.resizeDetail();
		this.onHide();
		this.invalidate();
		// The input dialog is handled 100 ms later. It is registered as a scene only when it is
		// not shown and setFocus is false. Field 0 is focused either way.
		GameEngine.postRunnable(new Runnable() {

			@Override
			public void run() {
				AlertDialog2 inputDlg = GameEngine.uiManager.getInputDialog();
				if (!inputDlg.isShown() && !setFocus) {
					GameEngine.registerScene(inputDlg);
				}
				inputDlg.focusField(0);

			}
		}, 100);

	}

	public void showLastRecent() {

		// Only a positive CRCI is tried. LSI is then looked up first as an event and only after
		// that as a contact.
		int gid = GameEngine.getIntSetting("CRCI", 0);
		if (gid > 0) {
			GroupData gdata = GameEngine.getSessionManager().getEvent(gid);
			if (gdata != null) {
				this.showEvent(gdata, true);
				return;
			}
		}

		int contact = GameEngine.getIntSetting("LSI", 0);
		GroupData data;
		data = GameEngine.getSessionManager().getEvent(contact);
		if (data != null) {
			this.showEvent(data, true);
			return;
		}

		if (GameEngine.getProfile().findContact(contact) != null) {
			this.showContact(contact, true);
			return;
		}

		if (this.list.getItemCount() > 0) {
			this.openEntry((SessionEntry) this.list.getValueAt(0));
		}
	}

	void openEntry(SessionEntry entry) {

		// LSI records the level so showLastRecent can reopen this entry later.
		GameEngine.applySetting("LSI", entry.level);
		if (entry.rank == 0) {
			this.showContact(entry.level, true);
		} else {
			GroupData gd = EventManager.getInstance().getEvent(entry.level);
			if (gd != null) {
				this.showEvent(gd, true);
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public void showContact(int contactId, boolean setFocus) {
		// Unlike showEvent, this always replaces the detail, even when the same contact is already
		// open. The input dialog is handled at once, not after a delay.
		this.closeDetail();
		ChatForm form = new ChatForm(contactId);
		form.setOwner(this);
		form.setDecorated(false);
		form.closable = false;
		this.detail = form;
		this.addItem(form);

		AlertDialog2 inputDlg = GameEngine.uiManager.getInputDialog();
		if (!inputDlg.isShown() && !setFocus) {
			GameEngine.registerScene(inputDlg);
		}
		inputDlg.focusField(0);

		int idx = this.indexOfContact(contactId);
		if (idx >= 0)
			this.list.setSelectionQuiet(idx);

		this.resizeDetail();
		this.onHide();
		this.invalidate();
	}

	@Override
	public void putValue(String ck, String cv) {
		if (ck.equals("CRCI")) {
			// A value that is not numeric makes Integer.parseInt throw NumberFormatException.
			int crci = Integer.parseInt(cv);

			for (int k = this.list.getItemCount() - 1; k >= 0; --k) {
				SessionEntry entry = (SessionEntry) this.list.getValueAt(k);
				// Only event rows are relabeled; each gets the suffix exactly when its group id
				// equals the new value.
				if (entry.rank == 1) {
					GroupData gd = EventManager.getInstance().getEvent(entry.level);
					String nick = gd.groupName + (crci == gd.groupId ? "-" + GameEngine.getLocalizedString(1627) : "");
					this.list.setItemText(k, nick);
				}
			}
		}

	}

	@Override
	public void setBounds(int displayX, int displayY, int contentWidth, int contentHeight) {

		super.setBounds(displayX, displayY, contentWidth, contentHeight);
		// Recomputing the detail height keeps the pane matched to the new bounds.
		this.resizeDetail();
		this.onHide();

	}

	@Override
	public boolean onConfirmed(int state, int alignment, Object value) {

		SessionEntry entry = (SessionEntry) this.list.getSelectedValue();

		// The same LSI value is applied again inside openEntry.
		GameEngine.applySetting("LSI", entry.level);

		this.openEntry(entry);
		return true;
	}

	@Override
	public void refresh() {

		super.refresh();
	}

	@Override
	public void onSessionRemoved(SessionEntry entry) {
		// The open detail is closed on every removal, even when it belongs to a different entry.
		this.closeDetail();
		int idx = this.indexOfEntry(entry);

		if (idx >= 0) {
			this.list.removeItem(idx);
		}
	}

	@Override
	public void onUserChanged(int userId, int presence) {
		int idx = this.indexOfContact(userId);
		if (idx >= 0) {
			SessionEntry entry = (SessionEntry) this.list.getValueAt(idx);

			BitmapHolder icon = this.loadIcon(entry.note);

			// Any presence other than 1 grays the icon, which is reloaded from entry.note.
			if (presence != 1) {
				icon = FileUtil.grayOut(icon);
			}

			this.list.setItemIcon(idx, icon);
		}
		invalidate();
	}

}
