/*
 * Callbacks that take a RecordStore and a record id for error, update and close events.
 */
package app.codec;

import app.store.RecordStore;

public interface Dispatcher {

	public void onError(RecordStore rs, int recordId);
	public void onUpdate(RecordStore rs, int recordId);
	public void onClose(RecordStore rs, int recordId);

}
