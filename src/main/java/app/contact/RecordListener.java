/*
 * Callbacks for selecting, updating and deleting a contact entry, and for clearing.
 */
package app.contact;



public interface RecordListener {
	public void onSelect(ContactEntry rec);
	public void onClear();
	public void onUpdate(ContactEntry rec);
	public void onDelete(ContactEntry rec);
}
