/*
 * Callback for opening a contact entry; it also carries the Dismissable contract.
 */
package app.contact;

import app.ui3.Dismissable;


public interface ListListener extends Dismissable {
	public abstract void onOpen( ContactEntry rec );
}
