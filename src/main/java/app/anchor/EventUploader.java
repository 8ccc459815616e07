/*
 * Sends one anchor to the server and handles the reply. Whatever the outcome, the id leaves the
 * uploading set. On status 0 it requests each listed voice and photo file through ResourceCache
 * and restores the record through AnchorManager. If the server returns a different id, the old
 * record is deleted and the record is stored again under the new id. A rejection shows the
 * server's message, and an unsent request shows the input error text without calling the listener.
 */
package app.anchor;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.core.Listener;
import app.filecache.ResourceCache;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.GeoFormat;

/**
 * Handles the addAnchor response. The callback is keyed by the server's id on success and by the
 * local anchor id on failure.
 */
class EventUploader implements ResponseListener {

    Anchor event;
    UploadCallback listener;
    /** Anchors whose upload is under way: the first sync after the start would send a new one again. */
    static final java.util.Set<Long> uploading = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());

    @Override
    public void onComplete(Request request) {
        // This is removed before checking whether the request was sent, so after a failure a later
        // upload of the same id is not blocked.
        uploading.remove(event.anchorId);
        if (request.sent) {
            JsonItem result = request.parseResponse();
            if (result.getIntAt(0) == 0) {

                // The names are comma-separated; a null or empty list requests nothing.
                if (event.voices != null && !event.voices.equals("")) {
                    String[] voiceFiles = FileUtil.split(event.voices, ',');
                    for (int i = 0; i < voiceFiles.length; i++) {
                        GeoFormat.nextId();
                        ResourceCache.request(voiceFiles[i], "/voices/", new Listener() {

                            @Override
                            public void onFinished(boolean success) {
                            }
                        });
                    }
                }
                if (event.photos != null && !event.photos.equals("")) {
                    String[] photoFiles = FileUtil.split(event.photos, ',');
                    for (int i = 0; i < photoFiles.length; i++) {
                        GeoFormat.nextId();
                        ResourceCache.request(photoFiles[i], "/photos/", new Listener() {

                            @Override
                            public void onFinished(boolean success) {
                            }
                        });
                    }
                }
                long serverId = result.getLongAt(1);
                AnchorManager.getInstance().restore(event.anchorId);
                // the server names the point by the id it answers: the record moves under it
                Anchor saved = AnchorManager.getInstance().load(event.anchorId);
                // If the record cannot be loaded, nothing moves and the callback receives the
                // local id.
                if (saved != null && serverId != event.anchorId) {
                    AnchorManager.getInstance().deleteLocal(event.anchorId);
                    // Both copies take the server id. For example, local 17 and server 905 remove
                    // record 17, store 905 and report onResult(true, 905).
                    saved.anchorId = event.anchorId = serverId;
                    AnchorManager.getInstance().store(saved, null);
                }
                if (this.listener != null) {
                    this.listener.onResult(true, event.anchorId);
                }
            } else {
                FileUtil.showMessage(result.getStringAt(1));
                if (this.listener != null) {
                    this.listener.onResult(false, event.anchorId);
                }
            }

        } else {
            FileUtil.showMessage(GameEngine.inputState.getErrorText());
        }

    }

    public void upload(Anchor event, UploadCallback listener) {
        // Set.add returns false for an id already present; the call then returns without a request
        // or any callback.
        if (!uploading.add(event.anchorId)) {
            return;
        }
        this.listener = listener;
        this.event = event;
        ApiService.addAnchor(0L, event, this);
    }
}
