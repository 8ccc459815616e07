package app.track3;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SentenceBundle;
import app.chart.RouteLayer;
import app.editor.GpsFile;
import app.editor.MapEditor;
import app.editor.TimedEntry;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map2.TileCache;
import app.map4.BaseComponent;
import app.map4.Track;
import app.nav.SelectListener;
import app.poi.SceneItem;
import app.poi.TextCallback;
import app.tasks.TaskBase;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.Md5Hex;
import app.util.Model;
import app.util.Pair;
import app.util.RecordStore;
import app.waypoint.Waypoint;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.ProgressDialog;
import app.storage.StorageListener;
import app.storage.StorageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Owns local track files under tracks/ with the .ltt extension, a cache of remote entries keyed by
 * name, the single active recorder and the listeners told of every change. It registers itself
 * with storage when built.
 */
public class TrackManager implements StorageService, TextCallback, SelectListener {
	final int blockSize = 256;
	final boolean autoSave = false;
	Vector<StorageListener> listeners = new Vector<StorageListener>();
	TrackRecorder recorder = null;
	/**
	 * The track TrackUploader is sending, null between uploads.
	 */
	String pendingName = null;
	String lastImported = null;
	int recordingState = 0;
	boolean paused = false;
	int currentId = -1;
	int uploadCount = 0;
	int readMode = 1;
	int fullMode = 2;
	/**
	 * Set to fullMode only after a sync of the root path ("") returns data; isComplete compares
	 * against it.
	 */
	int syncState = 0;
	Hashtable<String, MapEditor> openTracks = new Hashtable<String, MapEditor>();
	/**
	 * Set when index 0 is selected during a recording; the next index 1 clears it and calls
	 * stopAndSave if that recording still runs.
	 */
	boolean resumeFlag = false;
	/**
	 * Keyed by track name, including any group folder prefix such as "group/name".
	 */
	TrackCache trackCache = new TrackCache();
	Vector<String> recentTracks = null;

	public TrackManager() {
		GameEngine.getStorage().addOnSelectListener(this);
	}

	@Override
/**
 * Resumes the current recording, or opens the current track and starts recording it.
 */
	public synchronized void stopAndSave() {
		// While a recorder exists this only resumes it, and currentId is kept for a later call.
		if (isRecording()) {
			recorder.resume();
			return;
		}
		// currentId is used once as the recording order and then reset, so the next call starts
		// with -1.
		openAndRecord(GameEngine.inputState.getCurrentTrackName(), currentId);
		currentId = -1;
		GameEngine.uiManager.refreshView();
	}

	@Override
	public String currentDateKey() { return DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd"); }

	@Override
	public String dateKeyOf(long millis) { return DateUtil.formatWithPattern(millis, "Ymd"); }

	@Override
/**
 * Saves the given bytes as a new track; fails if the track file already exists.
 */
	public boolean saveTrack(String name, byte[] data) {
		try {
			RecordStore storage = GameEngine.getLocalStorage();
			// Names that already have a file are refused. Null data still creates a file through
			// writeTrackFile.
			if (storage.exists("tracks/" + name + ".ltt")) {
				GameEngine.showMessage(GameEngine.getLocalizedString(1244));
				return false;
			} else {
				writeTrackFile(name, data, true);
				return true;
			}
		} catch (Exception ex) {
			GameEngine.logException(ex);
		}
		return false;
	}

/**
 * Loads the recent tracks file if not already loaded, dropping tracks whose file is missing.
 */
	void loadRecent() {
		// Loaded once; later calls reuse this list even if the log file changes.
		if (recentTracks == null) {
			String text = FileUtil.readTextFile("tracks/recently.log");
			if (text != null) {
				recentTracks = FileUtil.splitEscaped('|', text);
				// Walks backwards so a removal does not shift entries still to be checked.
				for (int i = recentTracks.size() - 1; i >= 0; i--)
					if (!hasTrackFile(recentTracks.get(i))) recentTracks.remove(i);
			} else recentTracks = new Vector<String>();
		}
	}

	@Override
/**
 * Gets a unique file name for a track file.
 * @param base String name.
 * @return String name not used.
 */
	public String uniqueTrackName(String base) {
		RecordStore storage = GameEngine.getLocalStorage();
		String name = base;
		int index = 1;
		while (storage.exists("tracks/" + name + ".ltt")) name = base + "(" + (index++) + ")";
		return name;
	}

	@Override
/**
 * Creates a new track and caches it, where getTrack finds it, without opening it.
 * @param name A non-null unique track name must be provided
 */
	public MapEditor createTrack(String name) {
		MapEditor mtrack = new MapEditor(name, true);
		mtrack.setManager(this);
		mtrack.acquire(); // closeTrack releases it, as for cacheTrack
		openTracks.put(name, mtrack);
		return mtrack;
	}

	@Override
/**
 * Creates a new editable track with an optional first point and opens it.
 * @param name A non-null unique track name must be provided
 */
	public MapEditor createTrack(String name, GeoPoint offset) {
		MapEditor mtrack = new MapEditor(name, true);
		mtrack.setManager(this);
		GameEngine.getNetworkManager().addSceneItem(mtrack);
		Track t = new Track();
		// A null offset gives a track with no points.
		if (offset != null) t.addPointNamed(null, offset);
		RouteLayer sb = mtrack.addTrack(t);
		sb.selected = true;
		mtrack.setEditing(true);
		sb.setDragging(true);
		GameEngine.registerUiManager();
		return mtrack;
	}

	@Override
/**
 * Prompts for a name and saves a copy of the given track under it.
 * @param name track internal name.
 */
	public boolean promptRename(final String name, String suggested) {
		if (suggested == null) suggested = "";
		ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(404), suggested, null, new ConfirmListener() {
			@Override
			public boolean onConfirm(int index, String value, Object data) {
				if (value != null && !"".equals(value)) saveTrack(value, readTrackData((String) data));
				return true;
			}
		}, 0);
		// The original name travels as dialog data. The listener reads that track's stripped bytes
		// and saves them under the typed name, and the original file stays in place.
		dialog.data = name;
		GameEngine.registerScene(dialog);
		return true;
	}

	@Override
	public app.track3.Waypoint getDownloadEntry(String selected) {
		return trackCache.getByName(selected);
	}

	@Override
/**
 * Remembers a recording seen on index 0 and calls stopAndSave on the next index 1 while it runs.
 * @param selectedIndex selected index.
 */
	public void onSelected(int selectedIndex) {
		// Checked before the index 0 case, so one selection never both sets and consumes the flag.
		if (selectedIndex == 1 && resumeFlag) {
			resumeFlag = false;
			if (isRecording()) stopAndSave();
		}
		if (selectedIndex == 0 && isRecording()) resumeFlag = true;
	}

	@Override
/**
 * Opens the given track and adds it to the recent tracks.
 */
	public MapEditor openTrack(String name) {
		addRecent(name);
		// Removes a displayed instance first so the one added below is not a second copy. getTrack
		// still returns an instance held in openTracks, if any.
		if (isOpenOrCached(name)) closeOpenTrack(name);
		MapEditor mt = getTrack(name);
		mt.setManager(this);
		GameEngine.getNetworkManager().addSceneItem(mt);
		return mt;
	}

	@Override
/**
 * Renames a track file.
 * @param oldName
 * @param newName
 * @return true if successful.
 */
	public boolean renameTrackFile(String oldName, String newName, boolean imported) {
		// The same name counts as success without touching files, cache or server.
		if (oldName.equals(newName)) return true;
		boolean result = true;
		try {
			// Read before the file moves: loading the recent list drops names without a file.
			int recent = getRecent().indexOf(oldName);
			// When the old file is missing, result stays true, so the cache, listener and server
			// steps still run.
			if (hasTrackFile(oldName)) {
				File orig = new File(GameEngine.getImageCacheDir() + "tracks/" + oldName + ".ltt");
				File dest = new File(GameEngine.getImageCacheDir() + "tracks/" + newName + ".ltt");
				File folder = dest.getParentFile();
				// Names with a group prefix need their folder before the rename.
				if (!folder.exists()) folder.mkdirs();
				result = orig.renameTo(dest);
			}
			if (result) {
				if (recent >= 0) {
					recentTracks.set(recent, newName);
					FileUtil.writeTextFile("tracks/recently.log", FileUtil.joinWithSeparator('|', recentTracks), false);
				}
				// Imported renames skip the removed and size-changed notices.
				if (!imported) {
					for (int i = 0; i < listeners.size(); i++) {
						listeners.elementAt(i).onTrackRemoved(oldName);
						listeners.elementAt(i).onTrackSizeChanged(newName, trackSize(newName));
					}
				}
				app.track3.Waypoint oldEntry = trackCache.getByName(oldName);
				app.track3.Waypoint newEntry = trackCache.getByName(newName);
				// The old entry is dropped only when the new name is free in the cache. No entry
				// is added under the new name here.
				if (oldEntry != null && newEntry == null) {
					trackCache.remove(oldName);
					if (GameEngine.isEnabled()) {
						// Only entries with a positive id are renamed remotely. The id is narrowed
						// to int for the call.
						if (oldEntry.serverId > 0) {
							ResponseListener listener = new ResponseListener() {
								@Override
								public void onComplete(Request r) {
									String msg;
									if (r.sent) {
										JsonItem resp = r.parseResponse();
										// A first value of 0 means success and triggers a sync.
										// Anything else shows an error.
										if (resp.getIntAt(0) == 0) {
											syncTrackList(newName);
											return;
										}
										msg = GameEngine.getLocalizedString(1237);
									} else msg = GameEngine.inputState.getRequestFailedText();
									GameEngine.showMessage(msg);
								}
							};
							ApiService.renameTrack(0L, (int) oldEntry.serverId, newName, listener);
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			GameEngine.logError(-2061, ex);
		}
		return false;
	}

	@Override
	public boolean isValidTrackName(String name) {
		RecordStore storage = GameEngine.getLocalStorage();
		return storage.removeFile("tracks/" + name + "/");
	}

	@Override
/**
 * Returns the size of the given track file, or -1 if it doesn't exist.
 */
	public int trackSize(String name) {
		RecordStore storage = GameEngine.getLocalStorage();
		// -1 tells a missing file apart from an empty one of length 0.
		int val = -1;
		if (storage.exists("tracks/" + name + ".ltt")) val = (int) storage.getFileLength("tracks/" + name + ".ltt");
		return val;
	}

	@Override
/**
 * Exports the current selected tracks.
 */
	public void exportSelected(Vector<String> tracks, int type) {
		exportTracks(tracks, type, false);
	}

/**
 * Adds the selected track to recent tracks.
 * @param oldName newest track.
 */
	void addRecent(String oldName) {
		loadRecent();
		recentTracks.add(oldName);
		// Scans from the entry before the newest. It drops earlier copies of the same name and
		// anything more than five places from the end. Example: with seven entries after the add,
		// indices 0 and 1 go, leaving five.
		for (int i = recentTracks.size() - 2; i >= 0; i--) if (oldName.equals(recentTracks.get(i)) || recentTracks.size() - i > 5) recentTracks.remove(i); // remove duplicates and keep 5 recent
		// The newest name is last in both the list and the saved log.
		if (recentTracks != null && recentTracks.size() > 0) FileUtil.writeTextFile("tracks/recently.log", FileUtil.joinWithSeparator('|', recentTracks), false);
	}

	@Override
/**
 * Adds the given storage listener.
 */
	public void addListener(StorageListener listener) {
		listeners.addElement(listener);
	}

/**
 * Removes the given track from recent tracks.
 * @param name track to remove.
 */
	void removeRecent(String name) {
		loadRecent();
		// Removes only the first match; addRecent keeps names unique.
		recentTracks.remove(name);
		if (recentTracks != null && recentTracks.size() > 0) FileUtil.writeTextFile("tracks/recently.log", FileUtil.joinWithSeparator('|', recentTracks), false);
	}

/**
 * Synchronizes local tracks info with remote ones.
 * @param subpath initial remote path.
 */
	public void syncTrackList(final String subpath) {
		ApiService.listCloudTracks(0L, subpath, new ResponseListener() {
			@Override
			public void onComplete(Request r) {
				if (r.sent) {
					JsonItem resp = r.parseResponse();
					if (resp.findItem("data") != null) {
						// An empty subpath is the full sync. Only that sync marks syncing complete
						// and may prompt for uploads.
						if (subpath.equals("")) syncState = fullMode;
						JsonItem datalist = resp.findItem("data");
						int count = datalist.size2();
						for (int i = count - 1; i >= 0; i--) {
							JsonItem item = datalist.getItem(i);
							long remoteId = item.getIntByKey("track_id");
							String remoteMd5 = item.getStringByKey("track_md5");
							boolean remoteIsShared = item.getIntByKey("is_shared") == 1;
							String remoteGroupId = item.getStringByKey("group");
							String remoteName = item.getStringByKey("track_name");
							// Grouped remote tracks map to the local subfolder "group/name".
							if (!remoteGroupId.equals("")) remoteName = remoteGroupId + "/" + remoteName;
							// Remote names with a ".." segment are ignored.
							if (!staysInTracksFolder(remoteName)) continue;
							int trackSize = item.getIntByKey("data_length");
							// Matched by remote id first, then by name, so a track renamed
							// remotely updates its existing entry.
							app.track3.Waypoint dentry = trackCache.find(remoteId, remoteName);
							if (dentry != null) {
								dentry.shared = remoteIsShared;
								dentry.serverId = remoteId;
								dentry.serverMd5 = remoteMd5;
								dentry.name = remoteName;
								dentry.size = trackSize;
								// Recomputed from the local file on every sync; "" when there is
								// no local copy.
								dentry.localMd5 = readTrackMd5(remoteName);
								for (int j = 0; j < listeners.size(); j++)  listeners.elementAt(j).onTrackEntry(remoteName, dentry);
							} else {
								dentry = new app.track3.Waypoint(remoteId, remoteName, readTrackMd5(remoteName), remoteMd5, trackSize, remoteIsShared);
								trackCache.put(remoteName, dentry);
								// A track with a local file gets an entry notice. A remote-only
								// track is reported with its remote size.
								if (hasTrackFile(remoteName)) { for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackEntry(remoteName, dentry); }
								else { for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackSizeChanged(remoteName, trackSize); }
							}
						}
						// TAU defaults to 1. TrackSyncTask clears it when its dialog shows, so the
						// prompt appears at most once until the setting is set again.
						if (subpath.equals("") && ConfigStore.getInt("TAU", 1) == 1) promptUploadPending();
					}
				}
			}
		});
	}

	@Override
	public void onTitleChanged(String name) {
		for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTitleChanged(name);
	}

	@Override
	public void onInfo(String info) {
	}

	@Override
	public void onStatusChanged(String status) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public Vector<String> getRecent() {
		loadRecent();
		return recentTracks;
	}

/**
 * Saves the given byte as the given track file.
 * @param overwrite if currentFile already exists.
 */
	public boolean writeTrackFile(String name, byte[] file, boolean overwrite) {
		// Rejects null names and names with a ".." segment before any storage access.
		if (!staysInTracksFolder(name)) return false;
		RecordStore storage = GameEngine.getLocalStorage();
		// With overwrite false, an existing file is kept and a message is shown.
		if (!overwrite && storage.exists("tracks/" + name + ".ltt")) {
			FileUtil.toast(GameEngine.getLocalizedString(1242));
			return false;
		}
		storage.openWritable("tracks/" + name + ".ltt");
		if (file != null) {
			storage.truncate(0);
			storage.seekWrite(0);
			// Strips old 0x0C and 0x10 blocks first, so the MD5 below covers the same bytes
			// readTrackMd5 hashes when no 0x10 block is found.
			byte[] data = stripTrackHeader(file);
			String md5 = Md5Hex.md5Bytes(data);
			app.track3.Waypoint dentry = getDownloadEntry(name);
			if (dentry != null) dentry.localMd5 = md5;
			// Layout: the 4-byte version from the data, then a 0x10 block holding the MD5 text,
			// then the remaining blocks. A 32-character MD5 makes the block 2 + 4 + 32 = 38 bytes.
			storage.write(data, 0, 4); // version
			try {
				byte[] md5Bytes = md5.getBytes("UTF-8");
				storage.writeShort(0x10);
				storage.writeInt(md5Bytes.length);
				storage.write(md5Bytes, 0, md5Bytes.length);
			} catch (Exception e) { e.printStackTrace(); }
			storage.write(data, 4, data.length - 4);
		} else {
			// Null data creates a new track: version 1 and, when available, a 0x0F block from
			// TimedEntry.createCurrent().
			storage.writeInt(1); // version
			try {
				byte[] data = TimedEntry.createCurrent().toBytes();
				if (data != null) {
					storage.writeShort(0x0F);
					storage.writeInt(data.length);
					storage.write(data, 0, data.length);
				}
			} catch (Exception ex) { ex.printStackTrace(); }
		}
		storage.close();
		// Listeners get the length of the bytes passed in, not of the file written, and only for
		// non-null data.
		if (file != null) notifyTrackWritten(name, file.length);
		return true;
	}

/**
 * Checks that the given track name has no parent folder segment.
 */
	private static boolean staysInTracksFolder(String name) {
		if (name == null) return false;
		// Backslashes count as separators too, so "a\..\b" is refused as well.
		String[] parts = name.replace('\\', '/').split("/");
		for (int i = 0; i < parts.length; i++) if (parts[i].equals("..")) return false;
		return true;
	}

	@Override
/**
 * Checks whether any track is currently recording or not.
 */
	public boolean isRecording() {
		return recorder != null;
	}

	@Override
/**
 * Enqueues the given track to a TrackUploader task.
 * @param name track name.
 * @param order recording order.
 * @param start start flag passed to the uploader.
 */
	public void enqueueUpload(String name, int order, boolean start) {
		// Only one upload at a time. While pendingName is set, further requests are refused with a
		// message naming it.
		if (pendingName != null) {
			FileUtil.toast(SentenceBundle.formatById(19, pendingName));
			return;
		}
		(new TrackUploader()).upload(name, order, start, this);
	}

	@Override
/**
 * Notifies all the registered listeners about track being changed
 */
	public void notifyChanged(String name) {
		for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTrackChanged(name);
	}

	@Override
/**
 * Fetches the given track remotely.
 * @param remoteId remote track id.
 * @param name local name.
 */
	public void fetchTrack(final int remoteId, final String name) {
		try {
			final ResponseListener listener = new ResponseListener() {
				@Override
				public void onComplete(Request r) {
					String msg;
					if (!r.sent) msg = GameEngine.getLocalizedString(407);
					else {
						JsonItem item = r.parseResponse();
						int serverId = item.getIntByKey("id");
						int userId = item.getIntByKey("uid");
						if (serverId > 0) {
							byte[] data = item.getBytesByKey("data");
							String finalName = name;
							MapEditor local = new MapEditor(finalName, data);
							local.setManager(TrackManager.this);
							// Only the owner's copy saves back automatically. The fetched track is
							// shown without a local file being written here.
							if (userId == GameEngine.settings.userId) local.autoSave = true;
							local.pageIndex = serverId;
							local.recording = true;
							local.fitCameraToContent();
							GameEngine.getNetworkManager().addSceneItem(local);
							for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackAdded(finalName);
							// A successful load shows an empty message.
							msg = "";
						} else msg = GameEngine.getLocalizedString(407);
					}
					GameEngine.showMessage(msg);
				}
			};
			GameEngine.showMessage(GameEngine.getLocalizedString(1247));
			ApiService.downloadTrack(remoteId, remoteId, listener);
		} catch (Exception ex) { GameEngine.logError(-1174, ex); }
	}

	@Override
/**
 * Stops recording.
 */
	public void stopRecording() {
		if (isRecording()) {
			recorder.stopRecording();
			// Name and size are read before the recorder is cleared, since getTrackName needs it.
			int recSize = trackSize(recorder.getTrackName());
			for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onRecordingStopped(recorder.getTrackName(), recSize);
			// Releases the instance that cacheTrack acquired in startRecording.
			closeTrack(recorder.getTrackName());
			recorder = null;
			GameEngine.showAndLog(GameEngine.getLocalizedString(401));
			GameEngine.uiManager.refreshView();
		}
	}

	@Override
/**
 * Removes the given storage listener.
 */
	public void removeListener(StorageListener listener) {
		listeners.removeElement(listener);
	}

	@Override
/**
 * Passes the given mode to the current recorder, if recording.
 */
	public void setRecordMode(int mode) {
		if (isRecording()) recorder.pauseFor(mode);
	}

	@Override
/**
 * Exports the given file given an extension.
 * @param name For the new exported track name.
 * @param type 0 means KML extension, 1 means GPX.
 * @return The new file.
 */
	public String exportToFile(String name, int type) {
		GpsFile file = new GpsFile();
		RecordStore storage = GameEngine.getLocalStorage();
		storage.openWritable("tracks/" + name + ".ltt");
		storage.seekRead(0);
		// The pointer position right after opening is taken as the file size; 0 gives null data.
		int size = ((int) storage.getFilePointer());
		byte[] data;
		if (size > 0) {
			data = new byte[size];
			storage.read(data, 0, size);
		} else {
			data = null;
		}
		storage.close();
		// Header blocks, including the MD5, are removed before parsing.
		file.readFromBytes(stripTrackHeader(data));

		storage = TileCache.createFactory();
		String newFile;
		String text;
		// 0 writes KML and 1 writes GPX, into a localized subfolder of tracks/. Any other type
		// returns null with nothing written.
		switch (type) {
		case 0:
			text = file.toKml();
			newFile = "tracks/" + GameEngine.getLocalizedString(1685) + "/" + name + ".kml";
			break;
		case 1:
			text = file.toGpx();
			newFile = "tracks/" + GameEngine.getLocalizedString(1685) + "/" + name + ".gpx";
			break;
		default:
			return null;
		}
		storage.openWritable(newFile);
		storage.truncate(0);
		try {
			byte[] textBytes = text.getBytes("UTF-8");
			storage.write(textBytes, 0, textBytes.length);
			GameEngine.showMessage(GameEngine.getLocalizedString(1149) + ":" + newFile);
		} catch (Exception ex) {
			// On failure null is returned and a message shown; finally closes the file either way.
			GameEngine.logException(ex);
			newFile = null;
			FileUtil.toast(GameEngine.getLocalizedString(402));
		} finally {
			storage.close();
		}
		return newFile;
	}

	@Override
/**
 * Checks whether the given name is the track currently being downloaded.
 */
	public boolean isCurrentTrack(String name) {
		// lastImported is set only while a download is in flight, so this is false otherwise. name
		// must be non-null.
		return name.equals(lastImported);
	}

	@Override
/**
 * Returns a copy of the set of cached track names.
 */
	public Set<String> cachedNames() {
		return trackCache.names();
	}

	@Override
/**
 * Returns the cached or displayed instance of the given track, or a new one read from its file.
 */
	public MapEditor getTrack(String name) {
		MapEditor fparent = null;
		// Lookup order: acquired instances, then the displayed scene item, then a new instance
		// read from tracks/<name>.ltt.
		if (openTracks.containsKey(name)) fparent = openTracks.get(name);
		if (fparent == null) {
			fparent = (MapEditor) GameEngine.getNetworkManager().findSceneItem(name);
			if (fparent == null) fparent = new MapEditor("tracks/" + name + ".ltt");
		}
		return fparent;
	}

/**
 * Returns the MD5 of the given track file, read from its header or computed from its data.
 * @param name of the file.
 * @return String MD5, or "" if the file doesn't exist.
 */
	public String readTrackMd5(String name) {
		RecordStore storage = GameEngine.getLocalStorage();
		if (!storage.exists("tracks/" + name + ".ltt")) return "";
		String md5 = null;
		int size;
		storage.openWritable("tracks/" + name + ".ltt");
		size = (int) storage.getFilePointer();
		// Needs more than 10 bytes: the version (4), key (2) and length (4) before any MD5 text.
		// The 0x10 block is looked for only right after the version, where writeTrackFile puts it.
		if (size > 10) {
			storage.skip(4);
			if (storage.readShort() == 0x10) {
				md5 = storage.readString(storage.readInt());
			}
		}
		// Without that block, the MD5 is computed over the stripped contents, matching what
		// writeTrackFile stores.
		if (md5 == null) {
			storage.seekRead(0);
			byte[] array = new byte[size];
			storage.read(array, 0, size);
			md5 = Md5Hex.md5Bytes(stripTrackHeader(array));
		}
		storage.close();
		return md5;
	}

/**
 * Reads the bytes of the given file.
 * @param name String file.
 * @return byte[] data or null if error.
 */
	byte[] readTrackBytes(String name) {
		try {
			RecordStore storage = GameEngine.getLocalStorage();
			// Null covers both a missing file and any read error.
			if (!storage.exists("tracks/" + name + ".ltt")) return null;
			storage.openWritable("tracks/" + name + ".ltt");
			int size = (int) storage.getFilePointer();
			byte[] array = new byte[size];
			storage.read(array, 0, size);
			storage.close();
			return array;
		} catch (Exception e) {
			GameEngine.logException(e);
			return null;
		}
	}

	@Override
/**
 * Prompts the user to save the given data.
 */
	public boolean promptSaveBytes(final byte[] data, String suggested) {
		// The dialog is prefilled with suggested. An empty answer saves nothing, and saveTrack refuses
		// an existing name.
		if (suggested == null) suggested = "";
		GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(404), suggested, null, new ConfirmListener() {
			@Override
			public boolean onConfirm(int index, String value, Object tag) {
				if (value != null && !"".equals(value)) saveTrack(value, data);
				return true;
			}
		}, 0));
		return true;
	}

	@Override
/**
 * Releases and forgets the cached instance of the given track.
 */
	public void closeTrack(String name) {
		// Releases only what cacheTrack acquired; names never cached are ignored.
		if (openTracks.containsKey(name)) {
			openTracks.get(name).release();
			openTracks.remove(name);
		}
	}

	@Override
/**
 * Checks whether track sync is complete.
 */
	public boolean isComplete() {
		return syncState == fullMode;
	}

	@Override
/**
 * Downloads the given track.
 * This method fetches the track asynchronously.
 * @param trackId remote track id.
 * @param localName name reported to the listeners while downloading.
 */
	public void downloadTrack(final int trackId, final String localName) {
		try {
			ApiService.downloadTrack(trackId, trackId, new ResponseListener() {
				@Override
				public void onComplete(Request r) {
					// Responses with a negative request id are ignored.
					if (r.id < 0) return;
					// Any answer ends the download, so the in-flight mark that startRecording and
					// deleteTrack check is cleared whether or not the import follows.
					lastImported = null;
					if (r.sent) {
						try {
							JsonItem item = r.parseResponse();
							int serverId = item.getIntByKey("id");
							if (serverId > 0) {
								byte[] data = item.getBytesByKey("data");
								String name = item.getStringByKey("track_name");
								String md5 = item.getStringByKey("track_md5");
								String groupId = item.getStringByKey("group");
								item.getIntByKey("track_type");
								item.getIntByKey("difficulty");
								item.getIntByKey("version");
								boolean shared = (item.getIntByKey("is_shared") == 1);
								// Same folder mapping and ".." check as syncTrackList.
								if (!groupId.equals("")) name = groupId + "/" + name;
								if (!staysInTracksFolder(name)) {
									FileUtil.toast(GameEngine.getLocalizedString(1246));
									return;
								}
								app.track3.Waypoint dentry = new app.track3.Waypoint(serverId, name, readTrackMd5(name), md5, data.length, shared);
								// Put in the cache before the import so writeTrackFile finds the
								// entry and sets localMd5 to the new file's MD5.
								trackCache.put(name, dentry);
								importTrackBytes(data, name);
								for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTrackDownloaded(name, data.length);
								// An open instance is replaced in a later task so it shows the new
								// file contents.
								if (isOpenOrCached(name)) {
									GameEngine.postRunnable(new TaskBase(name) {
										@Override
										public void run() {
											closeOpenTrack(name);
											openTrack(name);
										}
									}, 0);
								}
								FileUtil.toast(GameEngine.getLocalizedString(406));
							}
						} catch (Exception ex) { GameEngine.logException(ex); }
					} else FileUtil.toast(GameEngine.getLocalizedString(1246));
				}
			});
			// Set after the request is issued. Recording and deleting this name are blocked until
			// the answer arrives.
			lastImported = localName;
			for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTrackLoaded(localName, 0);
		} catch (Exception ex) { GameEngine.logError(-1174, ex); }
	}

	@Override
/**
 * Returns the current recorder's paused state, false if not recording.
 */
	public boolean canStop() {
		if (isRecording()) return recorder.isPaused();
		return false;
	}

	@Override
	public boolean ensureFolder(String folderName) {
		RecordStore storage = GameEngine.getLocalStorage();
		if (!storage.exists("tracks/" + folderName + "/")) storage.deleteFile("tracks/" + folderName + "/");
		return true;
	}

	@Override
/**
 * Refills the track cache if forced or empty and syncs the track list.
 */
	public void reloadTracks(boolean initialLoad) {
		// Rebuilds only when forced or empty; the rebuild always ends with a full sync from the
		// root.
		if (initialLoad || trackCache.size() == 0) {
			trackCache.clear();
			String fname;
			String parent;
			String[] names = listTracks();
			for (int i = 0; i < names.length; i++) {
				fname = names[i];
				getDownloadEntry(fname);
			}
			String[] folders = listFolders();
			for (int i = 0; i < folders.length; i++) {
				parent = folders[i];
				names = listTracksIn(parent);
				for (int j = 0; j < names.length; j++) {
					fname = names[j];
					getDownloadEntry(parent + "/" + fname);
				}
			}
			syncTrackList("");
		}
	}

	@Override
	public void destroy() {
		releaseRecorder();
	}

/**
 * Opens the given track, caches it and starts recording in it.
 * Track is created if needed.
 */
	public void openAndRecord(String name, int order) {
		// saveTrack with null data writes a fresh version 1 file.
		if (!hasTrackFile(name)) saveTrack(name, null);
		// Recording starts first, so openTrack reuses the instance acquired by cacheTrack.
		startRecording(name, order);
		if (!isOpenOrCached(name)) openTrack(name);
	}

	@Override
/**
 * Renames the given track.
 */
	public boolean renameTrack(String oldName, String newName) {
		return renameTrackFile(oldName, newName, false);
	}

	@Override
/**
 * Removes the given track's scene item, unless it is the current track and removal is not forced.
 */
	public void removeTrack(String name, boolean imported) {
		// The current track stays unless imported is true.
		if (!imported && name.equals(GameEngine.inputState.getCurrentTrackName())) {
			GameEngine.showMessage(GameEngine.getLocalizedString(403));
		} else {
			SceneItem pm = GameEngine.getNetworkManager().findSceneItem(name);
			if (pm != null) GameEngine.getNetworkManager().removeSceneItem(pm);
		}
	}

	@Override
/**
 * Creates the given track dialog and registers it as a scene.
 * @param offset first point to create in the track
 * @param recorded if the new track should be recorded.
 */
	public void promptNewTrack(final GeoPoint offset, boolean recorded) {
		if (recorded) {
			// A recorded track needs open storage; otherwise only a message is shown.
			if (GameEngine.getStorage().isOpen()) {
				GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(404), "", null, new ConfirmListener() {
					@Override
					public boolean onConfirm(int index, String value, Object data) {
						// Whitespace-only names are refused. Recording starts only if the file was
						// newly created.
						if (value != null && !value.trim().equals("")) {
							if (saveTrack(value, null)) {
								startRecording(value, -1);
								openTrack(value);
							}
						}
						return true;
					}
				}, 0));
			} else FileUtil.toast(GameEngine.getLocalizedString(1243));
		} else {
			GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(404), "", null, new ConfirmListener() {
				@Override
				public boolean onConfirm(int index, String value, Object data) {
					if (value != null && !value.trim().equals("")) {
						if (saveTrack(value.trim(), null)) {
							MapEditor mt = openTrack(value.trim());
							mt.setEditing(true);
							if (offset != null) {
								Track t = new Track();
								t.addPointNamed(null, offset);
								RouteLayer sb = mt.addTrack(t);
								sb.setDragging(true);
							}
							GameEngine.registerUiManager();
						}
					}
					return true;
				}
			}, 0));
		}
	}

	@Override
	public void notifyGroupChanged(String groupId) {
		for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackAdded(groupId);
	}

	@Override
/**
 * Saves the given track's data under a name asked from the user, optionally replacing the open instance.
 */
	public void shareTrack(final MapEditor track, final boolean close) {
		// When serialize() returns null, a message is shown instead of the dialog.
		final byte[] data = track.serialize();
		if (data != null) {
			String suggested = track.getName();
			// The suggested name is the current name plus "_".
			if (suggested == null) suggested = "";
			else suggested += "_";
			GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(404), suggested, null, new ConfirmListener() {
				@Override
				public boolean onConfirm(int index, String value, Object tag) {
					if (value != null && !"".equals(value)) {
						if (GameEngine.getAudioManager().hasTrackFile(value)) {
							// An existing name needs confirmation. Unless the dialog returns 1,
							// the listener returns false and nothing is written. The overwrite
							// uses importTrackBytes because saveTrack refuses existing names.
							if (ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), SentenceBundle.formatById(18, value), 0, -1) != 1) return false;
							GameEngine.getAudioManager().importTrackBytes(data, value); // update
						} else GameEngine.getAudioManager().saveTrack(value, data);
						if (close) {
							// The old instance is removed and marked finished before the saved
							// copy opens under the new name.
							GameEngine.getNetworkManager().removeSceneItem(track); // remove old instance
							track.markFinished();
							openTrack(value); // open saved instance
						}
					} else return false;
					return true;
				}
			}, 0));
		} else FileUtil.toast(GameEngine.getLocalizedString(405));
	}

	@Override
/**
 * Caches the given track and acquires it.
 */
	public void cacheTrack(String name) {
		// Acquires at most once per name; closeTrack does the matching release.
		if (!openTracks.containsKey(name)) {
			BaseComponent parent = getTrack(name);
			parent.acquire();
			((Hashtable) openTracks).put(name, parent);
		}
	}

	@Override
/**
 * Returns the names of the .ltt files in the given folder under tracks/, without extension.
 * @param parent
 * @return Array of String track names.
 */
	public String[] listTracksIn(String parent) {
		Vector<String> list = new Vector<String>();
		RecordStore record = GameEngine.getLocalStorage();
		if (record.exists("tracks/")) {
			// Lists inside tracks/<parent> but checks only that tracks/ exists.
			record.openWritable("tracks/" + parent);
			String[] v = record.listDirectories();
			record.close();
			for (int i = 0; i < v.length; i++) {
				// Only .ltt files count; "walk.ltt" becomes "walk".
				if (!v[i].endsWith(".ltt")) continue;
				String fn = v[i];
				fn = fn.substring(0, fn.length() - 4);
				list.addElement(fn);
			}
			String[] s = new String[list.size()];
			list.copyInto(s);
			list.removeAllElements();
			return s;
		} else {
			FileUtil.toast(GameEngine.getLocalizedString(1234) + "tracks/");
			return new String[0];
		}
	}

/**
 * Reads the given file in the tracks folder and strips its header blocks.
 * @param name String local name.
 * @return stripped bytes of the file or null.
 */
	byte[] readTrackData(String name) {
		byte[] buf = readTrackBytes(name);
		// Null from reading or from stripping is returned as null.
		if (buf != null) buf = stripTrackHeader(buf);
		return buf;
	}

	@Override
/**
 * Returns the active state of the given track's scene item, false if it isn't displayed.
 */
	public boolean isTrackOpen(String name) {
		// A scene item with this name is expected to be a MapEditor.
		MapEditor mt = (MapEditor) GameEngine.getNetworkManager().findSceneItem(name);
		if (mt != null) return mt.isActive();
		return false;
	}

/**
 * Removes the blocks of type 12 and 16 from the given track data.
 * @param data bytes to strip.
 * @return byte[] stripped bytes.
 */
	byte[] stripTrackHeader(byte[] data) {
		// Null or empty input gives null, not an empty array.
		if (data == null || data.length == 0) return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Format: a 4-byte version, then blocks made of an unsigned 2-byte key, a 4-byte
			// length and that many bytes. The version is copied unchanged.
			dos.writeInt(dis.readInt()); // version
			while (dis.available() > 0) {
				int key = dis.readUnsignedShort();
				int length = dis.readInt();
				// A block longer than the bytes left ends the copy, and it is dropped with
				// anything after it. Example: a length of 50 with 20 bytes left keeps only the
				// earlier blocks.
				if (length > dis.available()) break;
				// 0x0C blocks are dropped along with the MD5 block, so neither reaches hashed or
				// merged data.
				if (key == 0x0C || key == 0x10) dis.skip(length); // 0x10 holds the MD5
				else {
					dos.writeShort(key);
					dos.writeInt(length);
					// Zero-length blocks keep their key and length.
					if (length > 0) {
						byte[] bufi = new byte[length];
						dis.read(bufi);
						dos.write(bufi);
					}
				}
			}
			return bos.toByteArray();
		} catch (Exception ex) {
			GameEngine.logException(ex);
			// A short read, such as data under 4 bytes, ends here with null.
			return null; // unreadable data
		}
	}

	@Override
/**
 * Concatenates the data of both tracks and saves the result as the second track.
 * @param name1
 * @param name2
 */
	public void mergeTracks(String name1, String name2) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			// The result is one version 1 header, then the blocks of name1 and then of name2, each
			// followed by an empty 0x04 block. Inputs not at version 1, or no longer than the
			// 4-byte header, add nothing.
			dos.writeInt(1);
			byte[] buf = readTrackData(name1);
			if (buf != null && buf.length > 4 && (FileUtil.readIntAt(buf, 0)) == 1) {
				dos.write(buf, 4, buf.length - 4);
				dos.writeShort(0x04);
				dos.writeInt(0);
			}
			buf = readTrackData(name2);
			if (buf != null && buf.length > 4 && (FileUtil.readIntAt(buf, 0)) == 1) {
				dos.write(buf, 4, buf.length - 4);
				dos.writeShort(0x04);
				dos.writeInt(0);
			}
			buf = bos.toByteArray();
			// Overwrites name2; name1's file is left as it was.
			writeTrackFile(name2, buf, true);
			for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTrackWritten(name2, buf.length);
		} catch (Exception ex) { GameEngine.logError(-2058, ex); }
	}

	@Override
	public void onEvent(String event) {

	}

	@Override
/**
 * Lists the folders under tracks/.
 * @return Array of String folder names.
 */
	public String[] listFolders() {
		Vector<String> list = new Vector<String>();
		RecordStore record = GameEngine.getLocalStorage();
		String[] folders;
		if (record.exists("tracks/")) {
			record.openWritable("tracks/");
			folders = record.listSubdirs();
			record.close();
		} else {
			FileUtil.toast(GameEngine.getLocalizedString(1234) + "tracks/");
			folders = new String[0];
		}
		return folders;
	}

	@Override
	public void pauseRecording() {
		if (isRecording()) recorder.pause();
	}

	@Override
/**
 * Adds a point to the current recording track.
 * If not recording, appends the point to the current track's file.
 * @param point
 */
	public void addRecordPoint(Waypoint point) {
		// While recording, the point goes to the recorder. Otherwise it is wrapped as JSON and
		// appended as a 0x08 block to the current track's file, which is created if needed.
		if (isRecording()) recorder.addEntry(point);
		else {
			try {
				JsonItem item = new JsonItem(11, "", null);
				item.addItem(point.toJson());
				byte[] md = item.toBytes();
				appendPoint(GameEngine.inputState.getCurrentTrackName(), 0x08, md);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
/**
 * Returns true if the given name matches pending track name.
 */
	public boolean isPendingTrack(String name) {
		// False when no upload is pending.
		return name.equals(pendingName);
	}

	@Override
/**
 * Deletes the given track remotely; the local file is kept.
 * @param remoteId
 */
	public void deleteRemoteTrack(int remoteId) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onComplete(Request r) {
				String msg;
				if (!r.sent) msg = GameEngine.inputState.getRequestFailedText();
				else {
					JsonItem item = r.parseResponse();
					if (item.getIntAt(0) != 0) msg = GameEngine.inputState.getDeleteFailedText();
					else {
						// The entry is found by the request id, which was given the remote id.
						app.track3.Waypoint fastRem = trackCache.getById(r.id);
						if (fastRem != null) {
							String name = fastRem.name;
							trackCache.remove(name);
							// A track with a local copy keeps its row without a remote entry; one
							// without a local copy is removed from the lists.
							if (hasTrackFile(name)) for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackEntry(name, null);
							else { for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackRemoved(name); }
						}
						msg = GameEngine.inputState.getDeleteOkText();
					}
				}
				FileUtil.toast(msg);
			}
		};
		ApiService.deleteTrack(remoteId, remoteId, listener);
	}

/**
 * Starts recording the given track with the given order
 * @param name
 * @param order passed to the recorder.
 * @return success.
 */
	public boolean startRecording(String name, int order) {
		boolean result = false;
		String msg;
		// A track being downloaded, or a second concurrent recording, is refused with a message
		// and a false result.
		if (name.equals(lastImported)) msg = GameEngine.getLocalizedString(1235);
		else if (isRecording()) msg = GameEngine.getLocalizedString(1236);
		else {
			try {
				// Storage is opened on demand.
				if (!GameEngine.getStorage().isOpen()) GameEngine.getStorage().open();
				// Acquired before the recorder starts. On failure, closeTrack releases it and
				// recorder is cleared, so isRecording stays false.
				cacheTrack(name);
				recorder = new TrackRecorder();
				result = recorder.startRecording(name, order);
				if (!result) {
					closeTrack(name);
					recorder = null;
					return false;
				}
				int recSize = trackSize(name);
				for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onRecordingStarted(name, recSize);
			} catch (Exception e) { GameEngine.logError(-2053, e); }
			GameEngine.logWarning("Track start recording");
			return true;
		}
		FileUtil.toast(msg);
		return result;
	}

	@Override
/**
 * Returns the names of the .ltt files in tracks/, without extension.
 * @return Array of String track names.
 */
	public String[] listTracks() {
		Vector<String> list = new Vector<String>();
		RecordStore record = GameEngine.getLocalStorage();
		if (record.exists("tracks/")) {
			record.openWritable("tracks/");
			String[] v = record.listDirectories();
			record.close();
			for (int i = 0; i < v.length; i++) {
				// Only .ltt files count; "walk.ltt" becomes "walk".
				if (!v[i].endsWith(".ltt")) continue;
				String fn = v[i];
				fn = fn.substring(0, fn.length() - 4);
				list.addElement(fn);
			}
			String[] tracks = new String[list.size()];
			list.copyInto(tracks);
			list.removeAllElements();
			return tracks;
		} else {
			FileUtil.toast(GameEngine.getLocalizedString(1234) + "tracks/");
			return new String[0];
		}
	}

/**
 * Returns the media references (photos, voices) of a binary track (ltt) in a Vector.
 * @param name track name.
 * @return A Vector of the points, empty on error.
 */
	Vector<Pair> readMediaRefs(String name) {
		// Starts as an empty vector, which is what a read error returns.
		Vector<Pair> refs = new Vector<Pair>();
		try {
			GpsFile gpsFile = new GpsFile("tracks/" + name + ".ltt");
			refs = gpsFile.getMediaRefs();
			gpsFile.clear();
		} catch (Exception ex) { GameEngine.logError(-1173, ex); }
		return refs;
	}

/**
 * Passes the given tracks to a TrackUploader.
 * @param tracks to export.
 * @param type export type.
 */
	void exportTracks(Vector<String> tracks, int type, boolean silent) {
		(new TrackUploader()).uploadAll(tracks, type, silent, this);
	}

	@Override
/**
 * Deletes a given track and its files.
 */
	public boolean deleteTrack(String name) {
		try {
			// Refused while the track is recording, downloading, displayed or cached, or pending
			// upload.
			if (isRecordingTrack(name) || name.equals(lastImported) || isOpenOrCached(name) || name.equals(pendingName)) return false;
			// Dropped from the recent tracks before the file check, even when the call then
			// returns false.
			removeRecent(name);
			RecordStore storage = GameEngine.getLocalStorage();
			if (!storage.removeFile("tracks/" + name + ".ltt")) return false;
			app.track3.Waypoint dentry = trackCache.getByName(name);
			if (dentry != null) dentry.localMd5 = "00000000000000000000000000000000";
			for (int j = 0; j < listeners.size(); j++) listeners.elementAt(j).onTrackRemoved(name);
			return true;
		} catch (Exception ex) { GameEngine.logError(-1172, ex); }
		return false;
	}

/**
 * Prompts the user to ask for the upload of local tracks not yet uploaded.
 */
	public void promptUploadPending() {
		Vector<String> subtracks = new Vector<String>();
		Vector<String> localTracks = new Vector<String>();
		String[] names = listTracks();
		if (names != null) {
			for (String n : names) subtracks.add(n);
		}
		String[] folders = listFolders();
		if (folders != null) {
			for (String f : folders) {
				String[] fnames = listTracksIn(f);
				for (String fn : fnames)
					subtracks.add(f + "/" + fn);
			}
		}
		for (String name : subtracks) {
			// Skips system paths, names with certain localized prefixes or suffixes, tracks in
			// use, and files of at most 1024 bytes.
			if (FileUtil.isSystemPath(name)) continue;
			if (name.startsWith(GameEngine.getLocalizedString(906))) continue;
			if (name.startsWith(GameEngine.getLocalizedString(649))) continue;
			if (name.endsWith(GameEngine.getLocalizedString(1248))) continue;
			if (isCurrentTrack(name)) continue;
			if (isPendingTrack(name)) continue;
			if (isRecordingTrack(name)) continue;
			if (trackSize(name) <= 1024) continue; // small tracks
			app.track3.Waypoint dentry = getDownloadEntry(name);
			// A track with no cache entry counts as state 2; it and a changed one (-2) are
			// offered for upload.
			int tState = dentry == null ? 2 : dentry.checkStatus();
			if (tState == 2 || tState == -2) localTracks.add(name);
		}
		// A timed dialog of 30000 ms; TrackSyncTask receives the list.
		if (localTracks.size() > 0) ProgressDialog.createTimedDialog(null,
		       		GameEngine.getLocalizedString(43), SentenceBundle.formatById(3, localTracks.size()), 30000, GameEngine.getLocalizedString(935), GameEngine.getLocalizedString(10), GameEngine.getLocalizedString(936), new TrackSyncTask(this, localTracks));
	}

	@Override
/**
 * Checks whether a file given its name exists or not.
 */
	public boolean hasTrackFile(String trackFileName) {
		RecordStore wrap = GameEngine.getLocalStorage();
		return wrap.exists("tracks/" + trackFileName + ".ltt");
	}

	@Override
/**
 * Imports the given bytes as an .ltt track.
 * This method overwrites the given track if needed.
 * @param bytes track data to save.
 * @param name
 */
	public boolean importTrackBytes(byte[] bytes, String name) {
		try {
			// Example: "tracks\a\b.ltt" becomes "a/b". Only a trailing ".ltt" is stripped.
			name = name .replace('\\', '/');
			if (name.startsWith("tracks/")) name = name.substring("tracks/".length());
			int pos = name.lastIndexOf('.');
			if (pos != -1 && name.substring(pos + 1).equals("ltt")) name = name.substring(0, pos);
			// overwrite is true, so an existing file is replaced.
			writeTrackFile(name, bytes, true);
		} catch (Exception e) { GameEngine.logError(-2013, e); }
		return true;
	}

	@Override
	public boolean writeRecordAt(String name, int offset, byte[] data) {
		if (!staysInTracksFolder(name)) return false;
		RecordStore storage = GameEngine.getLocalStorage();
		// Only an existing file is written; openWritable opens it.
		if (!storage.openWritable("tracks/" + name + ".ltt")) return false;
		try {
			storage.seekRead(offset); // the writer's position (FileStore: seekWrite moves the reader's)
			storage.write(data, 0, data.length);
		} finally {
			storage.close();
		}
		return true;
	}

	@Override
/**
 * Checks whether the given name is recording or not.
 */
	public boolean isRecordingTrack(String name) {
		return isRecording() && recorder.isNamed(name);
	}

	@Override
/**
 * appends the given point to the given track.
 * This method can throw runtime exceptions.
 */
	public boolean appendPoint(String name, int type, byte[] data) {
		int gSize;
		try {
			// Tasks resume for the write and pause again in the outer finally, even on an early
			// return.
			GameEngine.resumeTasks();
			RecordStore storage = GameEngine.getLocalStorage();
			// A missing file is created through saveTrack and then opened again. Failure at either
			// step shows a message and returns false.
			if (!storage.openWritable("tracks/" + name + ".ltt")) {
				if (!saveTrack(name, null)) {
					GameEngine.showMessage(GameEngine.getLocalizedString(1239));
					return false;
				}
				if (!storage.openWritable("tracks/" + name + ".ltt")) {
					GameEngine.showMessage(GameEngine.getLocalizedString(1239));
					return false;
				}
			}
			gSize = ((int) storage.getFilePointer());
			try {
				if (gSize > 0) storage.skip(storage.getFilePointer());
				else {
					gSize++;
					storage.writeInt(1); // version
				}
				storage.writeShort(type);
				if (data != null) {
					storage.writeInt(data.length);
					storage.write(data, 0, data.length);
					// Counts the 2-byte key and 4-byte length with the payload: a 100-byte point
					// adds 106.
					gSize += data.length + 4 + 2;
				} else {
					storage.writeInt(0);
					gSize += 4;
				}
			} catch (Exception e) { GameEngine.logError(-1179, e); } finally {
				storage.close();
			}
		} finally {
			GameEngine.pauseTasks();
		}
		try {
			// Listener errors are caught after the write, so they do not change the return value.
			for (StorageListener m : listeners)
				m.onTrackSizeChanged(name, gSize);
		} catch (Exception e) { e.printStackTrace(); }
		return true;
	}

	@Override
/**
 * Performs the notification to all the listeners about tracks being written
 * @param name
 * @param len written length.
 */
	public void notifyTrackWritten(String name, int len) {
		for (int i = 0; i < listeners.size(); i++) listeners.elementAt(i).onTrackWritten(name, len);
	}

	@Override
/**
 * Returns the current track recorder or null if not recording.
 */
	public TrackRecorder getRecorder() {
		if (isRecording()) return recorder;
		return null;
	}

	@Override
/**
 * Checks whether the give track is open yet or cached.
 * @param name String name
 */
	public boolean isOpenOrCached(String name) {
		Model layManager = GameEngine.getNetworkStatus();
		if (layManager != null) {
			// The layer is looked up by the hash code of the name.
			int layCode = name.hashCode();
			if (layManager.getLayer(layCode, 0) != null) return true;
		}
		if (GameEngine.getNetworkManager().hasSceneItem(name)) {
			return true; // displayed
		}
		return false;
	}

	@Override
/**
 * Closes the given track.
 */
	public void closeOpenTrack(String name) {
		// Same rule as removeTrack: the current track stays displayed.
		removeTrack(name, false);
	}

	@Override
/**
 * Pauses the current recorder, if recording.
 */
	public void releaseRecorder() {
		if (isRecording()) recorder.pause();
	}

	/**
	 * Cache of download entries by track name.
	 */
	class TrackCache {
		/**
		 * Keyed by track name; lookups by id scan all entries.
		 */
		private Hashtable<String, app.track3.Waypoint> entries = new Hashtable<String, app.track3.Waypoint>();

		/**
		 * Clears the cache.
		 */
		void clear() {
			entries.clear();
		}

		/**
		 * Returns the entry indicated by the given id or name if any.
		 *
		 * @param id
		 * @param name
		 * @return app.track3.Waypoint
		 */
		app.track3.Waypoint find(long id, String name) {
			app.track3.Waypoint result = null;
			// Ids are used only when positive, then the name is tried.
			if (id > 0) result = getById(id);
			if (result == null) result = getByName(name);
			return result;
		}

		/**
		 * Returns the track entry with the given name or null if none found.
		 *
		 * @param name
		 * @return app.track3.Waypoint
		 */
		app.track3.Waypoint getByName(String name) {
			return entries.get(name);
		}

		/**
		 * Returns the track entry with the given id or null if none found.
		 *
		 * @param id
		 * @return app.track3.Waypoint
		 */
		app.track3.Waypoint getById(long id) {
			Enumeration<app.track3.Waypoint> e = entries.elements();
			while (e.hasMoreElements()) {
				app.track3.Waypoint de = e.nextElement();
				if (de.serverId == id) return de;
			}
			return null;
		}

		/**
		 * Returns a copy of the names of the cached tracks.
		 *
		 * @return Set<String>
		 */
		Set<String> names() {
			// A copy, so callers may iterate while the cache changes.
			Set<String> oSet = entries.keySet();
			Set<String> nSet = new HashSet<String>();
			nSet.addAll(oSet);
			return nSet;
		}

		/**
		 * Adds the given entry to the track cache associated with the given name.
		 *
		 * @param name
		 * @param entry
		 */
		void put(String name, app.track3.Waypoint entry) {
			entries.put(name, entry);
		}

		/**
		 * Removes the given track from cache but does not delete the local file.
		 *
		 * @param name
		 */
		void remove(String name) {
			entries.remove(name);
		}

		/**
		 * Returns the number of entries.
		 *
		 * @return int.
		 */
		int size() {
			return entries.size();
		}
	}
}
