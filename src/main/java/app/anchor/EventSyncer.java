/*
 * Fetches the event's anchor list from the server and merges it into local storage. Each returned
 * record is stored, with its creator set to the current user when it is zero. Then each local
 * record that is clean, not local and not deleted, and missing from the list, is removed. The
 * callback fires only on status 0; another status shows a message, and an unsent request does
 * nothing.
 */
package app.anchor;

import app.GameEngine;
import app.core.Listener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;

import java.util.Vector;

class EventSyncer implements ResponseListener {

	Listener callback = null;
	EventAnchorManager owner;
	
	@Override
	public void onComplete(Request request) {
		if (request.sent) {
			JsonItem result = request.parseResponse();
			if (result.getIntAt(0) == 0) {
				// Delete anchors that do not exist on server
				// Anchors that are not yet synced on server are kept
				// Synching will be done later again

				Vector serverEvents = new Vector();
				// Index 0 holds the status, and the anchors start at index 1.
				for (int i = 1; i < result.size2(); i++) {
					Anchor anchor = Anchor.of(0, result.getStringAt(i));
					if (anchor.creatorId == 0) {
						anchor.creatorId = GameEngine.settings.userId;
					}
					serverEvents.add(anchor);
					owner.store(anchor, null);
				}
				
				
				// Read after the server records are stored, so the rebuilt categories include
				// their groups.
				Vector events = owner.loadEvents();
				for (int i = 0; i < events.size(); i++) {
					Anchor anchor = (Anchor) events.get(i);
					if (anchor.deleted || anchor.local || anchor.isDirty()) {
						continue;
					}
					boolean exists = false;
					for (int j = 0; j < serverEvents.size(); j++) {
						Anchor serverAnchor = (Anchor) serverEvents.get(j);
						if (serverAnchor.anchorId == anchor.anchorId) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						owner.deleteStored(anchor.anchorId);
					}
				}

				
				if (callback != null) {
					callback.onFinished(true);
				}

			} else {
				FileUtil.showMessage( GameEngine.getLocalizedString(722));
			}
		}
	}
	
	public void requestSync(Listener callback,EventAnchorManager owner) {
		this.owner=owner;
		this.callback = callback;
		ApiService.listEventAnchors(1L, owner.anchorId, this);
	}
}
