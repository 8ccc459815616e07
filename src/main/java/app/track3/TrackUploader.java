/*
 * Uploads named tracks to the server one at a time from a queue. upload and uploadAll add names
 * and call uploadNext, which takes names until one has at least 100 bytes of data, sends it with
 * ApiService.addTrack and returns. onComplete stores the server id and md5 in the manager's
 * trackCache, requests media references, notifies the manager's listeners and calls uploadNext
 * again, so the queue drains through the response chain. A non-null currentName marks an upload in
 * flight and makes uploadNext do nothing.
 */
package app.track3;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.core.Listener;
import app.filecache.ResourceCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.GeoFormat;
import app.util.Md5Hex;
import app.util.Pair;
import ui.dialog.IdentifiedItemList;

import java.util.Vector;

class TrackUploader implements ResponseListener {
	TrackManager manager;
	IdentifiedItemList progressList;
	long entryId;
	Vector<String> queue;
	String currentName;
	byte[] currentData;
	int category;
	boolean silent;
	int mode;

	public void uploadNext()
	{
		if (this.currentName == null && this.queue.size() > 0) {
			while (this.queue.size() > 0) {
				this.currentName = this.queue.firstElement();
				this.queue.remove(0);
				Waypoint entry = this.manager.getDownloadEntry(this.currentName);
				long serverId = 0;
				if (entry != null) {
					serverId = entry.serverId;
				}
				this.currentData = this.manager.readTrackData(this.currentName);
				// A null or short file is reported with sentence 20 and skipped, and the loop
				// moves on to the next name.
				if (this.currentData != null && this.currentData.length >= 100) {
					this.entryId = GeoFormat.nextId();
					GameEngine.logWarning("Do UPLOAD " + serverId + " " + this.currentName + " " + this.currentData.length + " " + Md5Hex.md5Bytes(this.currentData));
					if (GameEngine.isEnabled()) {
						// send the data only when the server copy is missing or differs from the local one
						byte[] uploadData = (entry == null || !entry.serverMd5.equals(entry.localMd5)) ? this.currentData : null;
						ApiService.addTrack(-1, serverId, this.currentName, this.category, this.mode, uploadData, this);
                        this.manager.pendingName = this.currentName;
                        for (int index = 0; index < this.manager.listeners.size(); index++) {
                            this.manager.listeners.elementAt(index).onUploadStart(this.currentName, 0);
                        }
                        if (!this.silent) {
                            this.progressList.addEntryWithId(GameEngine.getLocalizedString(1004) + " [" + this.currentName + "] ", this.entryId);
                        }
                        return;
                    }
                    // When the engine is disabled the loop stops with message 1249 and the
                    // remaining names stay queued.
                    if (!this.silent) {
                        this.progressList.addEntry(GameEngine.getLocalizedString(1249));
                    }
                    this.currentName = null;
                    this.currentData = null;
                    return;
                }
                if (!this.silent) {
                    this.progressList.addEntry(SentenceBundle.formatById(20, this.currentName));
                }
                this.currentName = null;
                this.currentData = null;
            }
        }
    }

	TrackUploader() {
		this.progressList = new IdentifiedItemList(GameEngine.getLocalizedString(409));
		this.entryId = 0;
		this.queue = new Vector<>();
		this.currentName = null;
		this.currentData = null;
		this.category = 0;
		this.silent = false;
		this.mode = 1;
	}

	@Override
	public void onComplete(Request request) {
		int i = 0;
		if (request.sent) {
			JsonItem responseParser = request.parseResponse();
			// Code 0 at index 0 means success, and item 1 carries the server id and md5.
			if (responseParser.getIntAt(0) == 0) {
				if (!this.silent) {
					this.progressList.markEntry(this.entryId, true);
				}
				JsonItem item = responseParser.getItem(1);
				long serverId = item.getLongByKey("id");
				String serverMd5 = item.getStringByKey("md5");
				boolean shared = this.mode == 1;
				GameEngine.logWarning("UPLOAD " + this.currentName + "id:" + serverId + " ServerMD5:" + serverMd5 + " LocalMD5:" + this.manager.readTrackMd5(this.currentName));
				Waypoint cached = this.manager.trackCache.getByName(this.currentName);
				if (cached == null) {
					// The local md5 is read from the stored file, while the size is that of the
					// data read for this upload.
					this.manager.trackCache.put(this.currentName, new Waypoint(serverId, this.currentName, this.manager.readTrackMd5(this.currentName), serverMd5, this.currentData.length, shared));
				} else {
					cached.serverId = serverId;
					cached.serverMd5 = serverMd5;
					cached.size = this.currentData.length;
					cached.localMd5 = this.manager.readTrackMd5(this.currentName);
					cached.shared = shared;
				}
				Vector<Pair> mediaRefs = this.manager.readMediaRefs(this.currentName);
				for (int index = 0; index < mediaRefs.size(); index++) {
					final Pair pair = mediaRefs.elementAt(index);
					final long nextId = GeoFormat.nextId();
					if (!this.silent) {
						this.progressList.addEntryWithId("    " + GameEngine.getLocalizedString(1351), nextId);
					}
					// Each media reference gets its own progress line, marked by its own callback
					// when the request ends.
					ResourceCache.request(pair.second.toString(), (String) pair.first, new Listener() {
						@Override
						public void onResult(boolean success) {
							if (!TrackUploader.this.silent) {
								TrackUploader.this.progressList.markEntry(nextId, success);
							}
						}
					});
				}
			} else if (!this.silent) {
				this.progressList.markEntry(this.entryId, false);
				// Code -1 shows the server's message from index 1; other codes show string 385.
				if (responseParser.getIntAt(0) == -1) {
					this.progressList.addEntry("    " + GameEngine.getLocalizedString(1352) + "\uff1a" + SentenceBundle.formatById(21, responseParser.getStringAt(1)));
				} else {
					this.progressList.addEntry("    " + GameEngine.getLocalizedString(1352) + "\uff1a" + GameEngine.getLocalizedString(385));
				}
			}
		} else if (!this.silent) {
			this.progressList.markEntry(this.entryId, false);
			this.progressList.addEntry(GameEngine.getLocalizedString(134));
		}
		// This runs on every outcome: the name is kept for the listeners, cleared so that
		// uploadNext can start, and the queue then continues.
		this.manager.pendingName = null;
		String finishedName = this.currentName;
		this.currentName = null;
		while (i < this.manager.listeners.size()) {
			this.manager.listeners.elementAt(i).onUploadFinished(finishedName);
			i++;
		}
		uploadNext();
	}

	/**
	 * category and silent are shared fields, so a later call changes them for every name still in
	 * the queue.
	 */
	public void upload(String name, int category, boolean silent, TrackManager trackManager) {
		this.silent = silent;
		if (!silent) {
			GameEngine.registerScene(this.progressList);
			this.progressList.setShowAll(false);
		}
		this.queue.addElement(name);
		this.category = category;
		this.manager = trackManager;
		uploadNext();
	}

	public void uploadAll(Vector<String> names, int category, boolean silent, TrackManager trackManager) {
		if (!silent) {
			GameEngine.registerScene(this.progressList);
			this.progressList.setShowAll(false);
		}
		this.silent = silent;
		this.category = category;
		this.queue.addAll(names);
		this.manager = trackManager;
		uploadNext();
	}
}
