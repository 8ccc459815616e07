/*
 * Sends one anchor to the server with ApiService.createEventAnchor and handles the reply in
 * onComplete. On success it requests each of the anchor's comma-separated voice and photo files
 * into the resource cache, resets the anchor's flags in the store and reports true to the
 * callback. start must run first, because it sets the entry, callback and store that onComplete
 * reads. A send that never went out only shows a toast and does not call the callback.
 */
package app.anchor;

import app.GameEngine;
import app.filecache.ResourceCache;
import app.core.Listener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.GeoFormat;

class MediaFetchTask implements ResponseListener {
	EventAnchorManager store;
	Anchor entry;
	UploadCallback callback;
	
	public void start(Anchor entry, UploadCallback callback, EventAnchorManager store) {
		this.store = store;
		this.callback = callback;
		this.entry = entry;
		ApiService.createEventAnchor(0, store.anchorId, entry, this);
	}

	@Override
	public void onComplete(Request request) {
		if (!request.sent) {
			FileUtil.showToast(GameEngine.inputState.getErrorMessage());
		}
		else {
			JsonItem jsonItem = request.parseResponse();
			// The first integer of the reply is a status code: any value other than zero is a
			// failure, and the second item is shown as the message before false is reported.
			if (jsonItem.getIntAt(0) != 0) {
				FileUtil.showToast(jsonItem.getStringAt(1));
				if (callback != null) {
					callback.onResult(false, entry.anchorId);
				}
				
				return;
			}
			
			// fetch the attached media files
			String fileNames = entry.voices;
			// A null or empty list skips fetching. Each name is requested from its directory with
			// a listener that ignores the result, so a failed download does not change the outcome
			// reported to the callback.
			if (fileNames != null && !fileNames.equals("")) {
				String voiceFileNames[] = FileUtil.split(entry.voices, ',');
				for (int i=0; i<voiceFileNames.length; ++i) {
					GeoFormat.nextId();
					ResourceCache.request(voiceFileNames[i], "/voices/", new Listener() {
						@Override
						public void onResult(boolean result) {}
					});
				}
			}
			fileNames = entry.photos;
			if (fileNames != null && !fileNames.equals("")) {
				String photoFileNames[] = FileUtil.split(entry.photos, ',');
				for (int i=0; i<photoFileNames.length; ++i) {
					GeoFormat.nextId();
					ResourceCache.request(photoFileNames[i], "/photos/", new Listener() {
						@Override
						public void onResult(boolean result) {}
					});
				}
			}
			
			jsonItem.getLongAt(1);
			// store.resetFlags runs only on this success path, so a rejected or unsent upload
			// leaves the store untouched.
			store.resetFlags(entry.anchorId);
			if (callback != null) {
				callback.onResult(true, entry.anchorId);
			}
		}
	}
	
}
