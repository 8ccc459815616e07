/*
 * The contact list screen. It shows the profile's cached contacts as a grouped tree and sends
 * edits and deletions to the server. It registers as a listener on the profile, so every clear,
 * update or delete the profile reports rebuilds the tree through loadContacts. After a successful
 * server call, it asks the profile to refresh rather than changing the tree itself. It unregisters
 * in destroy.
 */
package app.contact;

import app.GameEngine;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import app.util.ApiService;

import java.util.Vector;

/**
 * The user's contacts, grouped, each with its face. Choosing one hands it to the owner; the menu
 * adds a contact (SendForm), edits one (EditForm), changes the face (GridMenu) or deletes one.
 */
public class ContactListPage extends AbstractTreePanel implements RecordListener {
	ListListener owner;
	MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(853));
	MenuItem addButton = new MenuItem(GameEngine.getLocalizedString(109));
	MenuItem faceButton = new MenuItem(GameEngine.getLocalizedString(123));

	public ContactListPage(ListListener owner) {
		super(GameEngine.getLocalizedString(853));
		this.owner = owner;
		addItem(openButton);
		addItem(addButton);
		addItem(faceButton);
		// renameButton and deleteButton are not declared in this class. Their clicks reach the
		// tree panel through super.onEvent.
		addItem(renameButton);
		addItem(deleteButton);
		// The listener is added before refresh is asked for, so the refreshed list arrives through
		// onUpdate or onClear. loadContacts in between shows the cached contacts at once.
		GameEngine.getProfile().addListener(this);
		loadContacts();
		GameEngine.getProfile().refresh();
	}

	void loadContacts() {
		Vector contacts = GameEngine.getProfile().getContacts();
		Vector<TreeItem> items = new Vector<TreeItem>();
		for (int i = 0; i < contacts.size(); i++) {
			ContactEntry c = (ContactEntry) contacts.elementAt(i);
			// Each row carries the contact as its data, and the contact's group (rank) as its
			// group. The fourth argument falls back to the id's digits when the name is empty, for
			// example "42".
			items.add(new TreeItem(c.id, c.name, c.rank, c.name.equals("") ? String.valueOf(c.id) : c.name, c));
		}
		setItems(items);
	}

	/** The selected contact's row; its userData is the TreeItem holding the ContactEntry. */
	public TreeNode getSelectedItem() {
		return getSelectedNode();
	}

	ContactEntry selectedContact() {
		TreeNode node = getSelectedNode();
		// Returns null when nothing is selected or the selected row does not hold a contact, for
		// example a group row.
		if (node != null && node.userData instanceof TreeItem && ((TreeItem) node.userData).data instanceof ContactEntry) {
			return (ContactEntry) ((TreeItem) node.userData).data;
		}
		return null;
	}

	/** Saves a contact's name, number and group on the server, then loads the list again. */
	public void updateContact(int id, String name, String number, String group) {
		ApiService.modifyContact(0L, id, name, number, group, new ResponseListener() {
			public void onComplete(Request request) {
				// The list is refreshed only when the request was sent. Otherwise nothing reloads
				// and the tree keeps its old values.
				if (request.sent) {
					GameEngine.getProfile().refresh();
				}
			}
		});
	}

	@Override
	public void onEvent(NamedItem item) {
		ContactEntry contact = selectedContact();
		if (item == openButton) {
			// Nothing happens without a selected contact or an owner.
			if (contact != null && owner != null) {
				owner.onOpen(contact);
				// The page closes before the owner scene is shown again.
				close();
				GameEngine.registerScene(owner); // back to the owner, which now has the contact
			}
		} else if (item == addButton) {
			GameEngine.registerScene(new SendForm(this, "", ""));
		} else if (item == faceButton) {
			if (contact != null) {
				// The face menu starts from the contact's current face number (icon).
				GameEngine.registerScene(new GridMenu(contact.icon, this));
			}
		} else {
			// Every other item, rename and delete among them, is handled by the tree panel. That
			// panel calls back into the onItem methods below.
			super.onEvent(item);
		}
	}

	@Override
	public void destroy() {
		// The page leaves the profile's listeners first, so the profile stops rebuilding a closed
		// page.
		GameEngine.getProfile().removeListener(this);
		super.destroy();
	}

	@Override
	protected TreeNode createItemNode(TreeItem item) {
		TreeNode node = new TreeNode(item.getLabel(), item);
		renderItem(node);
		return node;
	}

	@Override
	protected void renderItem(TreeNode node) {
		ContactEntry c = (ContactEntry) ((TreeItem) node.userData).data;
		// The face image is looked up by faceId, which is "0" when the contact has none.
		node.setIcon(GameEngine.getFaceImageByName(c.faceId));
	}

	@Override
	protected void onItemEdited(TreeItem item) {
		ContactEntry c = (ContactEntry) item.data;
		GameEngine.registerScene(new EditForm(this, c.id, c.name, c.number, c.rank));
	}

	@Override
	protected void onItemRenamed(TreeItem item) {
		ContactEntry c = (ContactEntry) item.data;
		// The new name and group come from the renamed row. The number stays as it was.
		updateContact(c.id, item.name, c.number, item.group);
	}

	@Override
	protected void onItemRemoved(TreeItem item) {
		ContactEntry c = (ContactEntry) item.data;
		// The row is not removed here. It disappears when the refreshed profile reports the
		// change.
		ApiService.deleteContact(0L, c.id, new ResponseListener() {
			public void onComplete(Request request) {
				if (request.sent) {
					GameEngine.getProfile().refresh();
				}
			}
		}, null);
	}

	@Override
	protected void onGroupAdded(String groupName) {
	}

	@Override
	protected boolean checkItemTarget(TreeItem item, String group) {
		// Every contact may be moved to any group, renamed and deleted.
		return true;
	}

	@Override
	protected boolean canMoveItem(TreeItem item, String newName) {
		return true;
	}

	@Override
	protected boolean canDelete(TreeItem item) {
		return true;
	}

	// The store's changes show at once.
	public void onSelect(ContactEntry rec) {
	}

	public void onClear() {
		// Every change the profile reports rebuilds the whole tree from its current contacts.
		loadContacts();
	}

	public void onUpdate(ContactEntry rec) {
		loadContacts();
	}

	public void onDelete(ContactEntry rec) {
		loadContacts();
	}
}
