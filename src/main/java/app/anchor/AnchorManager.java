/*
 * Keeps anchors as Base64-encoded text files named ANCHORS/<id> in local storage and ties them to
 * server sync and map markers. getInstance builds one shared object: it moves records from an old
 * record store into files, loads the visible set (which rebuilds the group list), then fetches the
 * server list and, once that finishes, sends pending deletes and uploads. store is the central
 * write path: it skips unchanged anchors, writes the file, then requests deletion or upload and
 * refreshes the tree listener and any shown marker. Synced anchors are deleted softly and lose
 * their file only when DeleteCallback gets a success reply.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.codec.Decoder;
import app.core.Listener;
import app.map.NavigationLauncher;
import app.poi.SceneHost;
import app.poi.Widget;
import app.ui2.BaseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.AbstractTreePanel;
import app.util.Base64Util;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.RecordStore;
import app.view.DeviceView;
import geo.coords.PinyinSorter;

import java.util.Vector;

public class AnchorManager implements EventListener {
    /**
     * Set by getInstance and read again by the sync callback through the same accessor.
     */
    static volatile AnchorManager instance;
    final String prefix;
    /**
     * Distinct non-empty group names sorted by PinyinSorter with the ungrouped label at index 0;
     * rebuilt by each loadVisible call and handed out live by getGroups.
     */
    Vector<String> groups;
    /**
     * Tree view told about stored and removed anchors; when null nobody is told.
     */
    ShareTree listener;

    public AnchorManager() {
        this.prefix = "ANCHORS/";
        this.groups = new Vector<>();
        this.listener = null;
    }

    /**
     * Order matters: migration puts old records into files before loadVisible reads them, and
     * syncPending runs only from the fetch listener after the server list is merged. The field is
     * assigned before setup, so a getInstance call from those steps returns this object rather
     * than building another.
     */
    public static AnchorManager getInstance() {
        if (instance == null) {
            instance = new AnchorManager();
            instance.migrateTable();
            instance.loadVisible();
            instance.fetchAll(new Listener() {
                @Override
                public void onFinished(boolean success) {
                    AnchorManager.instance.syncPending();
                }
            });
        }
        return instance;
    }

    @Override
    public void onAdd(Anchor item) {
        store(item, null);
    }

    @Override
    public void onRemove(Anchor item) {
        markDeleted(item.anchorId);
    }

    /**
     * Walks every stored file except the md5 checksum: deleted anchors get a delete request, dirty
     * or local ones an upload, and unreadable files are skipped. Unlike store, this does not check
     * GameEngine.isEnabled().
     */
    void syncPending() {
        String[] ids = loadIds();
        for (int i = 0; i < ids.length; i++) {
            if (!ids[i].equals("md5")) {
                Anchor item = load(Long.parseLong(ids[i]));
                if (item == null) {
                    continue;
                }
                if (item.deleted) {
                    new DeleteCallback().requestDelete(item.anchorId);
                } else if (item.isDirty() || item.local) {
                    new EventUploader().upload(item, null);
                }
            }
        }
    }

    /**
     * Local anchors are removed at once with no server request; others are kept with deleted and
     * dirty set, store sends the delete request, and syncPending repeats it until DeleteCallback
     * removes the file.
     */
    public void markDeleted(long id) {
        Anchor item = load(id);
        if (item.local) {
            deleteLocal(id);
        } else {
            item.deleted = true;
            item.dirty = 1;
            store(item, null);
        }
        if (isMapped(item)) {
            removeMapAnchor(item);
        }
        if (listener != null) {
            listener.removeItem(item.anchorId);
        }
    }

    /**
     * Removes the file without any server call; DeleteCallback uses it after a successful reply
     * and SyncCallback for anchors the server no longer lists.
     */
    public void deleteLocal(long id) {
        RecordStore store = GameEngine.getLocalStorage();
        store.deleteFile("ANCHORS/" + id);
        if (listener != null) {
            listener.removeItem(id);
        }
    }

    public void fetchAll(Listener listener) {
        new SyncCallback().fetch(listener);
    }

    /**
     * Case-sensitive substring match on the name; a null or empty keyword returns every visible
     * anchor. Going through loadVisible also rebuilds groups.
     */
    public Vector<Anchor> search(String keyword) {
        Vector<Anchor> display = new Vector<>();
        Vector<Anchor> items = loadVisible();
        for (int i = 0; i < items.size(); i++) {
            Anchor one = items.get(i);
            if (keyword == null || keyword.equals("") || one.name.indexOf(keyword) >= 0) {
                display.add(one);
            }
        }
        return display;
    }

    public Vector<String> getGroups() {
        return this.groups;
    }

    public void removeFromMap(long id) {
        // Kind 3 is the value createMarker's lookup uses, so this finds the marker for the anchor
        // id.
        Widget find = GameEngine.getNetworkManager().findWidget(id, 3);
        if (find != null) {
            GameEngine.getNetworkManager().detachWidget(find);
        }
    }

    public void removeMapAnchor(Anchor anchor) {
        removeFromMap(anchor.anchorId);
    }

    public boolean isOnMap(long id) {
        Widget find = GameEngine.getNetworkManager().findWidget(id, 3);
        return find != null;
    }

    public boolean isMapped(Anchor anchor) {
        return isOnMap(anchor.anchorId);
    }

    public boolean exists(long id) {
        RecordStore storage = GameEngine.getLocalStorage();
        return storage.exists("ANCHORS/" + id);
    }

    /**
     * Creates the directory on first use, then lists its entries, including the md5 checksum entry
     * that callers must skip.
     */
    String[] loadIds() {
        RecordStore storage = GameEngine.getLocalStorage();
        if (!storage.exists("ANCHORS/")) {
            storage.createFile("ANCHORS/", false);
        }
        storage.openWritable("ANCHORS/");
        return storage.listDirectories();
    }

    Vector<Anchor> loadVisible() {
        Vector<Anchor> view = new Vector<>();
        String[] ids = loadIds();
        if (ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                // the "md5" entry holds the sync checksum, not an anchor
                if (!ids[i].equals("md5")) {
                    Anchor item = load(Long.parseLong(ids[i]));
                    if (item != null && !item.deleted) {
                        view.add(item);
                    }
                }
            }
        }
        // Each name is added once thanks to the linear scan; empty group names are left out.
        groups.removeAllElements();
        for (int i = 0; i < view.size(); i++) {
            Anchor item = view.get(i);
            if (!item.group.equals("")) {
                boolean found = false;
                int j = 0;
                while (true) {
                    if (j >= groups.size()) {
                        break;
                    } else if (item.group.equals(groups.elementAt(j))) {
                        found = true;
                        break;
                    } else {
                        j++;
                    }
                }
                if (!found) {
                    groups.addElement(item.group);
                }
            }
        }
        PinyinSorter sort = new PinyinSorter();
        sort.sortStrings(groups, true);
        // The ungrouped label goes in after sorting so it always stays first.
        groups.insertElementAt(AbstractTreePanel.ungroupedLabel, 0);
        return view;
    }

    /**
     * Returns null when the file is missing or decoding or parsing throws; a JSON body that fails
     * partway still yields a partial anchor because parse catches its own errors.
     */
    public Anchor load(long id) {
        try {
            String base = FileUtil.readText("ANCHORS/" + id);
            if (base == null) {
                return null;
            }
            byte[] bytes = Base64Util.decode(base);
            Anchor anchor = Anchor.of(0, new String(bytes, "UTF-8"));
            return anchor;
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Moves records from the old anchor_table store into files, storing each before deleting its
     * record so an interruption leaves unmoved records in place. Local records are marked dirty so
     * they get uploaded. Any exception ends the migration silently.
     */
    void migrateTable() {
        try {
            app.codec.RecordStore store = app.codec.RecordStore.open("anchor_table", false);
            if (store != null) {
                Decoder iter = store.enumerate(null, null, false);
                // Loops while isClosed() returns true, taking each record id from count().
                while (iter.isClosed()) {
                    int recordId = iter.count();
                    byte[] bytes = store.readBytes(recordId);
                    Anchor item = Anchor.of(recordId, new String(bytes, "UTF-8"));
                    if (item.local) {
                        item.dirty = 1;
                    }
                    store(item, null);
                    store.deleteRecord(recordId);
                }
                iter.destroy();
                store.close();
                app.codec.RecordStore.deleteStore("anchor_table");
            }
        } catch (Exception error) {
        }
    }

    /**
     * Marks the anchor as synced by clearing dirty and local, then writes it back.
     */
    public void restore(long id) {
        Anchor item = load(id);
        if (item != null) {
            item.dirty = 0;
            item.local = false;
            store(item, null);
        }
    }

    /**
     * Exceptions are logged with a code and never thrown to the caller.
     */
    public void store(Anchor item, UploadCallback cb) {
        try {
            if (item.anchorId == 0) {
                item.anchorId = GeoFormat.nextId();
            }
            // Unchanged content returns early, so no upload, listener call or marker refresh
            // happens for it.
            Anchor existing = load(item.anchorId);
            if (existing != null && existing.sameAs(item)) {
                return;
            }
            // toString escapes text and converts the location on the item itself, so the caller's
            // object changes too.
            String s = item.toString();
            byte[] data = s.getBytes("UTF-8");
            String encoded = Base64Util.encode(data);
            String path = "ANCHORS/" + item.anchorId;
            FileUtil.saveText(path, encoded);
            // Delete and upload requests are sent only while GameEngine.isEnabled(); otherwise the
            // flags stay on disk for syncPending.
            if (item.deleted) {
                if (GameEngine.isEnabled()) {
                    new DeleteCallback().requestDelete(item.anchorId);
                }
            } else {
                if (item.isDirty() && GameEngine.isEnabled()) {
                    new EventUploader().upload(item, cb);
                }
                if (listener != null) {
                    listener.onItemChanged(item);
                }
                // A marker is rebuilt only when one is already shown, so storing never adds an
                // anchor to the map.
                if (isMapped(item)) {
                    createMarker(item);
                }
            }
        } catch (Exception error) {
            GameEngine.logError(-1194, error);
        }
    }

    public Widget getOverlay(long id) {
        return addToMap(load(id));
    }

    /**
     * With attach, the marker also goes to addWidgetAt, the call the route menu item uses to
     * select a marker.
     */
    public Widget getOverlayFor(long id, boolean attach) {
        Widget overlay = addToMap(load(id));
        if (attach) {
            GameEngine.getNetworkManager().addWidgetAt(overlay);
        }
        return overlay;
    }

    public Widget addToMap(Anchor anchor) {
        Widget overlay = createMarker(anchor);
        GameEngine.registerUiManager();
        return overlay;
    }

    public Widget addAnchor(Anchor anchor, boolean attach) {
        Widget overlay = addToMap(anchor);
        if (attach) {
            GameEngine.getNetworkManager().addWidgetAt(overlay);
        }
        return overlay;
    }

    /**
     * Any earlier marker for the same id is detached first, so each anchor has at most one marker.
     * The menu listeners read the anchor from the widget's data when the event fires.
     */
    public Widget createMarker(final Anchor a) {
        GeoPoint location = a.location;
        Widget existing = GameEngine.getNetworkManager().findWidget(a.anchorId, 3);
        if (existing != null) {
            GameEngine.getNetworkManager().detachWidget(existing);
        }
        final DeviceView view = new DeviceView(a);
        view.zOrder = 100;
        view.setCaptionEnabled(true);
        GameEngine.getNetworkManager().addWidget(view);
        view.data = a;
        view.updateLayout();
        view.setChildPanel(true, new BaseListener(view) {
            @Override
            public void onEvent(NamedItem item) {
                Anchor anchor = (Anchor) ((Widget) value).data;
                ShareTree tree = AnchorManager.this.listener;
                if (tree != null) {
                    tree.onItemChanged(anchor);
                }
            }
        });
        MenuItem editItem = new MenuItem(GameEngine.getLocalizedString(51));
        editItem.setListener(new BaseListener(view) {
            @Override
            public void onEvent(NamedItem item) {
                WaypointScreen.show((Anchor) ((Widget) value).data)
                        .attachRemoveTarget().attachUpdateTarget();
            }
        });
        view.addMenuItem2(editItem);
        // Only non-GPS anchors get the click target and this listener; on deactivation the anchor
        // is marked dirty and stored, and when store writes, it rebuilds this marker.
        if (!a.gpsCoord) {
            view.setClickTargetVisible(true);
            view.setStateListener(new app.poi.Widget.StateListener() {
                @Override
                public void onDeactivate() {
                    a.dirty = 1;
                    AnchorManager.this.store(a, null);
                }

                @Override
                public void onActivate() {
                }
            });
        }
        MenuItem navItem = new MenuItem(GameEngine.getLocalizedString(1549));
        navItem.setListener(new BaseListener(view) {
            @Override
            public void onEvent(NamedItem item) {
                try {
                    // Works on a clone converted to state 1 so the marker's own point is
                    // unchanged. Coordinates are divided by 100000 for the geo: text, latitude
                    // first; x 11639000 becomes 116.39.
                    GeoPoint point = ((Widget) value).getItem().clone();
                    point.convertTo((byte) 1);
                    GameEngine.midlet.sendText("geo:" + (point.y / 100000.0) + "," + (point.x / 100000.0));
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
        view.addMenuItem2(navItem);
        MenuItem routeItem = new MenuItem(GameEngine.getLocalizedString(594));
        routeItem.setListener(new BaseListener(view) {
            @Override
            public void onEvent(NamedItem item) {
                SceneHost host;
                Widget target;
                // toggles: an already active marker is deselected
                if (GameEngine.getNetworkManager().getActiveWidget() == value) {
                    host = GameEngine.getNetworkManager();
                    target = null;
                } else {
                    host = GameEngine.getNetworkManager();
                    target = (Widget) value;
                }
                // Passing null clears the active marker.
                host.addWidgetAt(target);
            }
        });
        view.addMenuItem2(routeItem);
        NavigationLauncher.showNavMenuForPoint(view.menu.getCenter(),
                ((Anchor) view.data).location.clone());
        return view;
    }
}
