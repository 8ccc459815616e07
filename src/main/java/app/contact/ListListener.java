package app.contact;

import widget.Dismissable;
import profile.ContactEntry;

/**
 * A dismissable listener told when a contact entry is opened.
 */
public interface ListListener extends Dismissable {
	public abstract void onOpen( ContactEntry rec );
}
