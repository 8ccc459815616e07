/*
 * Keeps two sections of map overlays in step with a nearby-anchors service. Section 1 holds a
 * comma list of catalog codes whose results become DeviceView items. Section 2 holds a value
 * stored under a config key, and its results become PhotoMessageView items. setRange,
 * setHistoryId, setPosition and setState only mark the screen dirty. isEnabled later builds and
 * sends one request from the enabled sections, and onComplete rebuilds each section's item table:
 * it adds new overlays, reuses ones already on the map and releases those no longer returned.
 * Syncing runs only while at least one section is enabled, and the LabelProvider methods expose
 * code 10 and the catalog codes as menu entries.
 */
package app.tracking;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.CodeTable;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.BaseComponent;
import app.util.IntRect;
import app.poi.LabelProvider;
import app.poi.PhotoMessageView;
import app.poi.Widget;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.ConfigStore;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.view.DeviceView;
import app.anchor.Anchor;
import plugin.Context;
import plugin.Handler;

public class PoiListScreen extends BaseComponent implements Handler, Listener, ResponseListener, LabelProvider {

    /**
     * Holds at most one Section per type, since addSection skips a type that is already present.
     */
    Vector sections;
    /**
     * Moved forward by every scheduled change and by every sent request; isEnabled waits 2000 ms
     * after it.
     */
    long lastSyncTime;
    /**
     * False while a request is outstanding; onComplete sets it back to true.
     */
    boolean ready;
    boolean dirty;
    boolean active;
    int syncIntervalMs;
    /**
     * Paused state when the sections were last reloaded; a difference makes the next send reload
     * them.
     */
    boolean lastMode;

    @Override
    public String labelAt(int i) {
        // Code 10 uses localized string 855. Any other code uses its CodeTable name, or localized
        // string 232 when it has none.
        int id;
        switch (i) {
            case 10:
                id = 855;
                break;
            default:
                if (CodeTable.findName(i) != null) {
                    return CodeTable.findName(i);
                }
                id = 232;
                break;
        }
        return GameEngine.getLocalizedString(id);
    }

    @Override
    public void setState(int i) {
        // Any state change only schedules a sync.
        scheduleSync();
    }

    @Override
    public void onEvent(NamedItem code) {
    }

    @Override
    public boolean attach(Context context, MenuItem menuItem) {
        // Creates both sections or resets them if present, then starts or stops syncing.
        ensureSections();
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }


    public PoiListScreen() {
        sections = new Vector();
        lastSyncTime = 0L;
        ready = true;
        syncIntervalMs = 2000;
        dirty = false;
        active = false;
        lastMode = GameEngine.isPaused();
    }

    @Override
    public int valueAt(int i) {
        switch (i) {
            case 10:
                if (getSection(1).enabled) {
                    return 1;
                }
                break;
            default:
                if (getSection(1).contains(String.valueOf(i))) {
                    return 1;
                }
                break;
        }
        return 0;
    }

    public int[] getCatalogIds() {
        return CodeTable.getCodes(CodeTable.getEntries());
    }


    /**
     * Replaces the item table of the first section with the given type, and does nothing if there
     * is none.
     */
    void setSectionItems(int type, Hashtable items) {
        for (int j = 0; j < sections.size(); j++) {
            Section section = (Section)sections.elementAt(j);
            if (section.type == type) {
                section.items = items;
                break;
            }
        }
    }

    void addSection(Section section) {
        if (getSection(section.type) == null) {
            sections.addElement(section);
        }
    }

    void reloadIfModeChanged() {
        if (lastMode != GameEngine.isPaused()) {
            resetSections();
        }
    }

    void ensureSections() {
        // An existing section is reset in place rather than replaced, and a new one resets itself
        // in its constructor, so each section ends up reset either way. Resetting also releases
        // its overlays.
        Section section = getSection(1);
        if (section == null) {
            addSection(new Section(1));
        } else {
            section.reset();
        }

        section = getSection(2);
        if (section == null) {
            addSection(new Section(2));
        } else {
            section.reset();
        }
        // Runs after both sections exist, so the start-or-stop decision sees their final enabled
        // flags.
        updateSyncState();
    }

    @Override
    public void release() {
        // Sections are reloaded before the base class releases its own resources.
        onReset();
        super.release();
    }

    @Override
    public void onDetach() {
        stop();
        super.onDetach();
    }


    void resetSections() {
        // Recorded first, so the reload that follows matches the current paused state.
        lastMode = GameEngine.isPaused();
        ensureSections();
        // Section 1's reset already lists every catalog code, so these adds change no value. Each
        // one still clears items, saves and schedules a sync. The last call enables section 1 and
        // checks again whether syncing should run.
        int[] ids = getCatalogIds();
        for (int i = 0; i < ids.length; i++) {
            setRange(ids[i], 1);
        }
        setRange(10, 1);
    }

    @Override
    public void setRange(int i, int j) {
        switch (i) {
            case 10:
                Section section = getSection(1);
                if (j == 0) {
                    section.disable();
                } else {
                    section.enable();
                }
                updateSyncState();
                break;
            default:
                if (j == 0) {
                    removeFavorite(i);
                } else {
                    addFavorite(i);
                }
                break;
        }
    }

    @Override
    public void onReset() {
        resetSections();
        super.onReset();
    }

    @Override
    public void setPosition(int i, int j) {
        // Map moves schedule a sync only while syncing is active.
        if (active) {
            scheduleSync();
        }
    }

    Section getSection(int i) {
        for (int j = 0; j < sections.size(); j++) {
            Section section = (Section)sections.elementAt(j);
            if (i == section.type) {
                return section;
            }
        }
        return null;
    }

    Hashtable getSectionItems(int i) {
        for (int j = 0; j < sections.size(); j++) {
            Section section = (Section)sections.elementAt(j);
            if (section.type == i) {
                return section.items;
            }
        }
        return null;
    }

    public void scheduleSync() {
        // Each call pushes lastSyncTime forward, so a burst of changes ends in one request 2000 ms
        // after the last of them. It does nothing while inactive.
        if (active) {
            lastSyncTime = GameEngine.startTime;
            dirty = true;
        }
    }

    @Override
    public void onComplete(Request json) {
        ready = true;
        if (json.sent) {
            JsonItem response = json.parseResponse();
            if (response.findItem("error") == null) {
                JsonItem results = response.findItem("result");
                for (int i = 0; i < results.size2(); i++) {
                    JsonItem entry = results.getItem(i);
                    try {
                        if (entry.findItem("catalog").getInt() == 1) {
                            JsonItem data = entry.findItem("data");
                            Hashtable fresh = new Hashtable();
                            // current is the section's live table, which the loader adds new items
                            // to. fresh collects only the keys returned in this reply.
                            Hashtable current = getSectionItems(1);
                            for (int k = 0; k < data.size2(); k++) {
                                Long key = loadMapItem(data.getStringAt(k), current);
                                fresh.put(key, current.get(key));
                            }
                            // Items in current that are missing from this reply are released from
                            // the map. fresh then becomes the section's table.
                            removeStaleItems(current, fresh);
                            setSectionItems(1, fresh);
                        } else if (entry.findItem("catalog").getInt() == 2) {
                            JsonItem data = entry.findItem("data");
                            Hashtable fresh = new Hashtable();
                            Hashtable current = getSectionItems(2);
                            for (int l = data.size2() - 1; l >= 0; l--) {
                                Integer id = loadPoi(data.getItem(l), current);
                                // Entries without a picture give null and are left out of fresh,
                                // so any older item for them is released below.
                                if (id != null) {
                                    fresh.put(id, current.get(id));
                                }
                            }
                            removeStaleItems(current, fresh);
                            setSectionItems(2, fresh);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Repaints after every sent request, even when the reply carries an error.
            GameEngine.requestRepaint();
        }
    }

    void stop() {
        // Clearing items and unregistering happen only when active, but the repaint always
        // happens.
        if (active) {
            for (int i = 0; i < sections.size(); i++) {
                ((Section)sections.elementAt(i)).clearItems();
            }

            if (GameEngine.getNetworkManager().isRegistered(getName())) {
                GameEngine.getNetworkManager().unregister(this);
            }
            active = false;
            dirty = false;
        }
        GameEngine.requestRepaint();
    }

    void start() {
        if (!active) {
            // Checked by name first so the screen is never registered twice. The first request
            // goes out 2000 ms after start.
            if (!GameEngine.getNetworkManager().isRegistered(getName())) {
                GameEngine.getNetworkManager().register(this);
            }
            lastSyncTime = GameEngine.startTime;
            dirty = true;
            active = true;
        }
    }

    void updateSyncState() {
        // Syncing starts if any section is enabled and stops, releasing every overlay, when none
        // is.
        boolean anyEnabled = false;
        for (int i = 0; i < sections.size(); i++) {
            if (((Section)sections.elementAt(i)).enabled) {
                anyEnabled = true;
                break;
            }
        }

        if (anyEnabled) {
            start();
        } else {
            stop();
        }
    }

    public void addFavorite(int i) {
        // Stores the decimal form of the code. Section.add always clears the section's items, so
        // the next reply rebuilds them.
        getSection(1).add(String.valueOf(i));
        scheduleSync();
    }

    public void removeFavorite(int i) {
        getSection(1).remove(String.valueOf(i));
        scheduleSync();
    }

    public void setHistoryId(int i) {
        // Items are cleared only when the value actually changes, but the value is always saved.
        getSection(2).setValue(String.valueOf(i));
        scheduleSync();
    }

    @Override
    public boolean isEnabled() {
        if (!dirty) {
            return false;
        }

        long l = GameEngine.startTime;
        if (l - lastSyncTime < 2000L || !ready) {
            return false;
        }

        if (sections.size() == 0) {
            return false;
        }

        if (GameEngine.getNetworkManager().isBusy() || !GameEngine.isEnabled() || GameEngine.uiManager != GameEngine.getMainTemplate()) {
            return false;
        }

        IntRect rectangle = callback.getCursor();
        IntRect centerBounds = callback.getViewBounds();
        // Cleared before the request is built, so any change after this point marks the screen
        // dirty for a later send.
        dirty = false;
        lastSyncTime = l;

        // Runs before the query is built, so a change in paused state shows up in this same
        // request.
        reloadIfModeChanged();

        // Each enabled section adds its type, then a comma and its value when the value is not
        // null, with sections joined by "|". Section 1 with "3,7" and section 2 with "5" give
        // "1,3,7|2,5". An empty value still adds the comma, giving "1,".
        String s = "";
        for (int i = 0; i < sections.size(); i++) {
            Section section = (Section)sections.elementAt(i);
            if (section.enabled) {
                if (!"".equals(s)) {
                    s = s + "|";
                }
                s = s + section.type;
                if (section.value != null) {
                    s = s + "," + section.value;
                }
            }
        }

        // Sends the cursor rectangle and the view's width and height together with the section
        // string.
        ApiService.getNearAnchors
            (
                0L
                , rectangle.x, rectangle.y, rectangle.width, rectangle.height
                , centerBounds.width, centerBounds.height
                , s
                , this
            );

        ready = false;
        return false;
    }

    /**
     * Removes from oldItems, in place and while enumerating its keys, every key that secondItems
     * lacks, releasing each matching overlay from the map.
     */
    void removeStaleItems(Hashtable oldItems, Hashtable secondItems) {
        Enumeration enumeration = oldItems.keys();
        while (enumeration.hasMoreElements()) {
            Object id = enumeration.nextElement();
            if (!secondItems.containsKey(id)) {
                Widget mapItem = (Widget)oldItems.get(id);
                callback.releaseItem(mapItem);
                oldItems.remove(id);
            }
        }
    }

    Long loadMapItem(String s, Hashtable poiList) {
        // Parses the string into an Anchor and keys the result by its anchorId. A key already in
        // the table is re-added to the map only if the map no longer has it. For a new key, an
        // item of kind 3 already on the map gets incrementDepth; otherwise a DeviceView is
        // created, added, and marked selected2 when the anchor's catalog and name differ. The key
        // is returned in every case.
        Anchor anchorID = Anchor.of(-1, s);
        Long key = new Long(anchorID.anchorId);
        if (poiList.containsKey(key)) {
            if ((DeviceView) callback.findItem(key.intValue(), 3) == null) {
                callback.addItem((DeviceView) poiList.get(key));
            }
        } else {
            DeviceView deviceItem = (DeviceView) callback.findItem(key.intValue(), 3);
            if (deviceItem != null) {
                deviceItem.incrementDepth();
            } else {
                deviceItem = new DeviceView(anchorID);
                callback.addItem(deviceItem);
                if (!anchorID.catalog.equals(anchorID.name)) {
                    deviceItem.selected2 = true;
                }
            }
            poiList.put(key, deviceItem);
        }
        return key;
    }

    Integer loadPoi(JsonItem jsonitem, Hashtable section) {
        // Only entries with a non-empty "pic" string are kept; all others return null. It uses the
        // same reuse logic as loadMapItem with kind 8. A new item is a PhotoMessageView built from
        // the title, a GeoPoint of longitude and latitude in the map's geo mode, and the detail
        // fields.
        Integer id = new Integer(jsonitem.getIntByKey("id"));
        PhotoMessageView pic;
        if (jsonitem.getStringByKey("pic") != null && !jsonitem.getStringByKey("pic").equals("")) {
            if (section.containsKey(id)) {
                if ((PhotoMessageView) callback.findItem(id.intValue(), 8) == null) {
                    callback.addItem((PhotoMessageView) section.get(id));
                }
            } else {
                pic = (PhotoMessageView) callback.findItem(id.intValue(), 8);
                if (pic != null) {
                    pic.incrementDepth();
                } else {
                    pic = new PhotoMessageView(
                        id,
                        jsonitem.getStringByKey("title"),
                        new GeoPoint(
                            jsonitem.getIntByKey("longitude"),
                            jsonitem.getIntByKey("latitude"),
                            callback.getGeoMode()
                        )
                    );

                    pic.setDetails(
                        jsonitem.getIntByKey("uid"),
                        jsonitem.getStringByKey("upd_time"),
                        jsonitem.getStringByKey("cre_time"),
                        jsonitem.getStringByKey("content"),
                        jsonitem.getStringByKey("tel"),
                        jsonitem.getStringByKey("pic"),
                        jsonitem.getIntByKey("credit"),
                        jsonitem.getIntByKey("classid")
                    );
                    callback.addItem(pic);
                }
                section.put(id, pic);
            }
            return id;
        } else {
            return null;
        }
    }


    /**
     * One filter group: an enabled flag, a value string sent with the query, and the overlays
     * currently shown for it, keyed by anchor or POI id.
     */
    class Section {

        private boolean enabled;
        String value;
        Hashtable items;
        int type;

        void disable() {
            enabled = false;
            clearItems();
            save();
        }

        /**
         * Appends s unless it is already present, so "3,7" plus "9" gives "3,7,9" and "" plus "9"
         * gives "9". Items are always cleared and the state saved, even when nothing changed.
         */
        void add(String s) {
            if (!contains(s)) {
                if (value.length() > 0) {
                    value = value + ",";
                }
                value = value + s;
            }
            clearItems();
            save();
        }

        void enable() {
            enabled = true;
            save();
        }

        void reset() {
            // Type 1 becomes enabled with every catalog code listed, or an empty list if there are
            // none. Type 2 reads its stored setting. If absent, it is disabled with value "1". In
            // the "codes|flag" form it takes codes as the value and is enabled only when flag is
            // "1", so "5|0" gives value "5", disabled. A plain number disables it when 0 (value
            // stays empty) and otherwise enables it with that number. Any other type returns early
            // and keeps its enabled flag.
            value = "";
            clearItems();
            switch (type) {
                case 1:
                    int[] ids = CodeTable.getCodes(CodeTable.getEntries());
                    if (ids != null) {
                        for (int j = 0; j < ids.length; j++) {
                            if (value.length() != 0) {
                                value = value + ",";
                            }
                            value = value + ids[j];
                        }
                    }
                    break;
                case 2:
                    String s = ConfigStore.get("MPA");
                    if (s == null) {
                        enabled = false;
                        value = "1";
                        return;
                    }
                    if (s.indexOf('|') >= 0) {
                        String parts[] = FileUtil.splitOn(s, '|');
                        String codes = parts[0];
                        if (parts[1].equals("1")) {
                            enabled = true;
                        } else {
                            enabled = false;
                        }
                        value = codes;
                        return;
                    } else {
                        int i = Integer.parseInt(s);
                        if (i == 0) {
                            enabled = false;
                            return;
                        } else {
                            value = s;
                        }
                    }
                    break;
                default:
                    return;
            }
            enabled = true;
        }

        boolean contains(String s) {
            // Matches whole comma-separated entries, so "1" is not found in "11,21".
            return FileUtil.splitString(value, ",").contains(s) ? true : false;
        }

        void setValue(String s) {
            if (!s.equals(value)) {
                value = s;
                clearItems();
            }
            save();
        }

        void remove(String s) {
            if (contains(s)) {
                Vector vector = FileUtil.splitString(value, ",");
                vector.removeElement(s);
                // Rebuilds the comma list from the remaining entries, so removing "7" from "3,7,9"
                // gives "3,9".
                value = FileUtil.join(',', vector);
            }
            clearItems();
            save();
        }

        void clearItems() {
            // Releases each overlay from the map before emptying the table, so nothing is left
            // drawn without an owner.
            for (Enumeration enumeration = items.elements(); enumeration.hasMoreElements(); ) {
                Widget mapItem = (Widget)enumeration.nextElement();
                callback.releaseItem(mapItem);
            }

            items.clear();
        }

        void save() {
            // Only type 2 is persisted, as the value, "|", then 1 or 0 for enabled. This is the
            // same form reset parses back.
            switch (type) {
                case 1:
                    break;
                case 2:
                    ConfigStore.put("MPA", value + "|" + (enabled ? 1 : 0));
                    break;
            }
        }


        Section(int i) {
            // value and items are set before reset because reset reads value and clearItems walks
            // items.
            enabled = true;
            value = "";
            items = new Hashtable();
            type = i;
            reset();
        }
    }
}
