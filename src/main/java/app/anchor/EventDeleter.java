/*
 * Sends one delete request for an anchor. When the server answers with status 0, it removes the
 * local record whose id the server returns; on any other answer the record stays marked deleted
 * for a later resend.
 */
package app.anchor;

import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;

class EventDeleter implements ResponseListener {

	EventAnchorManager owner;
	@Override
	public void onComplete(Request request) {
		if (request.sent) {
			JsonItem result = request.parseResponse();
			if (result.getIntAt(0) == 0) {
				long anchorId = result.getLongAt(1);
				owner.deleteStored(anchorId);
			}
		}
	}
	
	public void requestDelete(long anchorId,EventAnchorManager owner) {
		this.owner=owner;
			ApiService.deleteEventAnchor(0L, anchorId, this);
		
	}
}
