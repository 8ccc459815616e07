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

	/**
	 * Handles one file at a time. A non-null currentName means a request is in flight, and the
	 * call does nothing then. Unreadable files or files under 100 bytes are reported and skipped,
	 * and the loop moves on to the next name.
	 */
	public void uploadNext()
	{
		if (this.currentName == null && this.queue.size() > 0) {
			while (this.queue.size() > 0) {
				this.currentName = this.queue.firstElement();
				this.queue.remove(0);
				Waypoint entry = this.manager.getDownloadEntry(this.currentName);
				long serverId = 0;
				if (entry != null) {
					serverId = entry.timestamp;
				}
				this.currentData = this.manager.readTrackData(this.currentName);
				if (this.currentData != null && this.currentData.length >= 100) {
					this.entryId = GeoFormat.nextId();
					GameEngine.logWarning("Do UPLOAD " + serverId + " " + this.currentName + " " + this.currentData.length + " " + Md5Hex.md5Bytes(this.currentData));
					if (GameEngine.isEnabled()) {
						String uploadName = this.currentName;
						int uploadCategory = this.category;
						int uploadMode = this.mode;
						// send the data only when the server copy is missing or differs from the local one
						byte[] uploadData = (entry == null || !entry.code.equals(entry.note)) ? this.currentData : null;
						TrackUploader trackUploader = this;
						ApiService.addTrack(-1, serverId, uploadName, uploadCategory, uploadMode, uploadData, trackUploader);
                        // Listeners learn of the upload only after the request has been issued.
                        this.manager.pendingName = this.currentName;
                        for (int index = 0; index < this.manager.listeners.size(); index++) {
                            this.manager.listeners.elementAt(index).onUploadStart(this.currentName, 0);
                        }
                        if (!this.silent) {
                            this.progressList.addEntryWithId(GameEngine.getLocalizedString(1004) + " [" + this.currentName + "] ", this.entryId);
                        }
                        return;
                    }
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

	/**
	 * Result code 0 is success, and -1 carries a server message in field 1. An unsent request
	 * counts as a network failure with no parsing.
	 */
	@Override
	public void onComplete(Request request) {
		int i = 0;
		if (request.sent) {
			JsonItem responseParser = request.parseResponse();
			if (responseParser.getIntAt(0) == 0) {
				if (!this.silent) {
					this.progressList.markEntry(this.entryId, true);
				}
				JsonItem item = responseParser.getItem(1);
				long longByKey = item.getLongByKey("id");
				String stringByKey = item.getStringByKey("md5");
				boolean z = this.mode == 1;
				GameEngine.logWarning("UPLOAD " + this.currentName + "id:" + longByKey + " ServerMD5:" + stringByKey + " LocalMD5:" + this.manager.readTrackName(this.currentName));
				// Records the server id and md5 next to the local md5 so a later uploadNext can
				// send no data when they match.
				Waypoint find = this.manager.trackCache.getByName(this.currentName);
				if (find == null) {
					this.manager.trackCache.put(this.currentName, new Waypoint(longByKey, this.currentName, this.manager.readTrackName(this.currentName), stringByKey, this.currentData.length, z));
				} else {
					find.timestamp = longByKey;
					find.code = stringByKey;
					find.level = this.currentData.length;
					find.note = this.manager.readTrackName(this.currentName);
					find.visible = z;
				}
				// Each associated resource is requested separately and gets its own progress row,
				// marked when its callback fires.
				Vector<Pair> readTrackPoints = this.manager.readTrackPoints(this.currentName);
				for (int i2 = 0; i2 < readTrackPoints.size(); i2++) {
					final Pair pair = readTrackPoints.elementAt(i2);
					final long nextId = GeoFormat.nextId();
					if (!this.silent) {
						this.progressList.addEntryWithId("    " + GameEngine.getLocalizedString(1351), nextId);
					}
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
		// Runs on every outcome, so a failed upload still releases the slot and lets the rest of
		// the queue proceed.
		this.manager.pendingName = null;
		String str = this.currentName;
		this.currentName = null;
		while (i < this.manager.listeners.size()) {
			this.manager.listeners.elementAt(i).onUploadFinished(str);
			i++;
		}
		uploadNext();
	}

	/**
	 * silent suppresses the progress scene and every row. category applies to everything still
	 * queued, including names queued by earlier calls.
	 */
	public void upload(String str, int i, boolean z, TrackManager trackManager) {
		this.silent = z;
		if (!z) {
			GameEngine.registerScene(this.progressList);
			this.progressList.setShowAll(false);
		}
		this.queue.addElement(str);
		this.category = i;
		this.manager = trackManager;
		uploadNext();
	}

	public void uploadAll(Vector<String> vector, int i, boolean z, TrackManager trackManager) {
		if (!z) {
			GameEngine.registerScene(this.progressList);
			this.progressList.setShowAll(false);
		}
		this.silent = z;
		this.category = i;
		this.queue.addAll(vector);
		this.manager = trackManager;
		uploadNext();
	}
}
