package app.contact;

import app.GameEngine;
import app.cache.ObjectCache;
import app.chat2.RemoteCommandHandler;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import ui.dialog.ProgressDialog;

import java.util.Vector;

/**
 * The logged-in user's contacts: kept in the "CONTACTS" store, loaded again from the server by
 * refresh() (user.contactListEx), and told about "friend." commands that MessagePoller receives.
 * Reply of user.contactListEx: data{count, data[{user_id, nick_name, phone_num, face, group}]}.
 */
public class ContactStore implements RemoteCommandHandler, ResponseListener {
	static volatile ContactStore instance;
	final ObjectCache cache = new ObjectCache("CONTACTS", ContactEntry.class);
	final Vector listeners = new Vector();

	public static ContactStore getInstance() {
		if (instance == null) {
			synchronized (ContactStore.class) {
				if (instance == null) {
					instance = new ContactStore();
				}
			}
		}
		return instance;
	}

	public ContactEntry findContact(int id) {
		return (ContactEntry) this.cache.get(id);
	}

	public ContactEntry findUser(int userId) {
		return this.findContact(userId);
	}

	public ContactEntry getContact(int id) {
		return this.findContact(id);
	}

	/** A tracker device is known when its id is one of the contacts. */
	public ContactEntry getDevice(int id) {
		return this.findContact(id);
	}

	public Vector getContacts() {
		return this.cache.getAll();
	}

	public void addListener(RecordListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public void removeListener(RecordListener listener) {
		this.listeners.removeElement(listener);
	}

	public void refresh() {
		if (GameEngine.isEnabled()) {
			ApiService.listContacts(1L, this);
		}
	}

	@Override
	public void onComplete(Request request) {
		if (request.sent && request.id == 2L) { // the reply to an add request is stored: the list has the new friend
			this.refresh();
		}
		if (!request.sent || request.id != 1L) {
			return;
		}
		JsonItem response = request.parseResponse();
		JsonItem data = response == null ? null : response.findItem("data");
		if (data == null) {
			return;
		}
		JsonItem list = data.findItem("data");
		if (list == null) {
			list = data;
		}
		Vector old = this.cache.getAll();
		Vector seen = new Vector();
		for (int i = 0; i < list.size2(); ++i) {
			JsonItem item = list.getItem(i);
			if (item.findItem("user_id") == null) {
				continue;
			}
			ContactEntry entry = new ContactEntry(item.getIntByKey("user_id"), item.getStringByKey("nick_name"),
					item.getStringByKey("phone_num"), item.getStringByKey("face"), item.getStringByKey("group"));
			this.cache.put(entry);
			seen.addElement(Integer.valueOf(entry.id));
			for (int j = 0; j < this.listeners.size(); ++j) {
				((RecordListener) this.listeners.elementAt(j)).onUpdate(entry);
			}
		}
		for (int i = 0; i < old.size(); ++i) {
			ContactEntry entry = (ContactEntry) old.elementAt(i);
			if (!seen.contains(Integer.valueOf(entry.id))) {
				this.cache.remove(entry.id);
				for (int j = 0; j < this.listeners.size(); ++j) {
					((RecordListener) this.listeners.elementAt(j)).onDelete(entry);
				}
			}
		}
	}

	/**
	 * "friend.add.request" asks the user to accept the sender (user_id, nick_name, verify_msg);
	 * the list is loaded again once the reply is answered, and at every other "friend." command.
	 */
	@Override
	public boolean dispatchCommand(String action, String sendDate, int sender, JsonItem data) {
		if (action.equals("friend.add.request") && data != null) {
			int userId = data.getIntByKey("user_id");
			String message = data.getStringByKey("nick_name") + " [" + userId + "]\n" + data.getStringByKey("verify_msg");
			int answer = ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), message, 0, -1);
			ApiService.replyContactAdd(2L, userId, answer == 1, this);
		} else {
			this.refresh();
		}
		return true;
	}
}
