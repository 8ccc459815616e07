/*
 * Holds one saved map point with its text fields, coordinates and sync flags, and converts it
 * between stored text and objects. parse accepts three text forms: a backtick-separated legacy
 * record, JSON, and a short pipe-separated record. toString writes the named keys that the JSON
 * branch of parse reads, which is how AnchorManager saves files. sameAs lets the store skip
 * unchanged writes, copyFrom copies one anchor into another, and buildMedia turns the feed, or the
 * photo and voice id lists, into a JSON list of media entries. A zero id from the JSON and pipe
 * paths, and from the legacy path, is replaced by a generated id and marks the point local.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.CatalogItem;
import app.catalog.Displayable;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.util.FileUtil;
import app.util.GeoFormat;

import java.util.Vector;

public class Anchor extends CatalogItem {
    /**
     * Unique key and the file name under ANCHORS/ in AnchorManager; when parse reads zero it
     * replaces it with GeoFormat.nextId() and sets local.
     */
    public long anchorId;
    public String name;
    /**
     * Coordinates in x (written as "lon") and y (written as "lat"), with coordState written as
     * coord_type; toString converts this object in place to state 1 before writing.
     */
    public GeoPoint location;
    public String catalog;
    public String keywords;
    public String tel;
    public String addr;
    public String comm;
    public String around;
    public String group;
    /**
     * photos and voices hold comma-separated media ids, which buildMedia splits on ',' when feed
     * yields no entries.
     */
    public String photos;
    /**
     * JSON text of media entries; buildMedia prefers it over photos and voices.
     */
    public String feed;
    public String voices;
    public boolean shared;
    public int catalogId;
    /**
     * Only the value 1 counts in isDirty; dirty anchors are uploaded by AnchorManager.store and
     * syncPending.
     */
    public int dirty;
    public int createTime;
    public int alt;
    /**
     * True when the parsed id was 0 or the JSON says is_local 1; syncPending uploads such anchors
     * and markDeleted removes them without a server request.
     */
    public boolean local;
    /**
     * Soft-delete flag: the file stays with this set until a successful delete reply lets
     * AnchorManager remove it, and loadVisible hides the anchor meanwhile.
     */
    public boolean deleted;
    public int creatorId;
    /**
     * -1 by default; of() sets it to the record id during migration and to 0 when loading files.
     * toString does not write it.
     */
    public int table;
    /**
     * When true, createMarker leaves out the click target and the state listener that re-stores
     * the anchor.
     */
    public boolean gpsCoord;

    /**
     * Every text field starts empty so equals calls and escapes elsewhere never meet null on a
     * fresh object; the id set to 0 is replaced by a generated one at the end, so a new Anchor
     * never carries id 0.
     */
    public Anchor() {
        this.table = -1;
        this.anchorId = 0;
        this.name = "";
        this.location = new GeoPoint(0, 0);
        this.catalog = "";
        this.keywords = "";
        this.tel = "";
        this.addr = "";
        this.comm = "";
        this.around = "";
        this.group = "";
        this.photos = "";
        this.feed = "";
        this.voices = "";
        this.shared = false;
        this.catalogId = 0;
        this.dirty = 0;
        this.createTime = 0;
        this.alt = 0;
        this.local = false;
        this.deleted = false;
        this.gpsCoord = false;
        this.anchorId = GeoFormat.nextId();
    }

    /**
     * table is set before parsing; parse then overwrites the constructor defaults, including the
     * generated id when the text carries a nonzero one.
     */
    public static Anchor of(int table, String json) {
        Anchor item = new Anchor();
        item.table = table;
        item.parse(json);
        return item;
    }

    public static int convertKind(int type) {
        return MarkerFlags.getMarkerFlags(type);
    }

    public static int convertState(int state) {
        return MarkerFlags.getFlagsFor(state);
    }

    /**
     * Type 0 means no icon, so null is returned without asking MarkerFlags.
     */
    public static BitmapHolder resolveStyle(int type) {
        return type == 0 ? null : MarkerFlags.getIcon(type);
    }

    public static int convertSource(int type) {
        return MarkerFlags.getMarkerType(type);
    }

    /**
     * Compares every persisted field except location, local, gpsCoord and table, so
     * AnchorManager.store skips a rewrite when only those differ. Any exception, such as from a
     * null argument, is logged and reported as not the same, which makes store write.
     */
    public boolean sameAs(Anchor item) {
        try {
            boolean same = true;
            if (item.anchorId != this.anchorId) {
                same = false;
            }
            if (!FileUtil.sameText(item.name, this.name)
                    || !FileUtil.sameText(item.catalog, this.catalog)
                    || !FileUtil.sameText(item.keywords, this.keywords)
                    || !FileUtil.sameText(item.tel, this.tel)
                    || !FileUtil.sameText(item.addr, this.addr)
                    || !FileUtil.sameText(item.comm, this.comm)
                    || !FileUtil.sameText(item.around, this.around)
                    || !FileUtil.sameText(item.group, this.group)
                    || !FileUtil.sameText(item.photos, this.photos)
                    || !FileUtil.sameText(item.voices, this.voices)) {
                same = false;
            }
            if (item.shared != this.shared) {
                same = false;
            }
            if (item.catalogId != this.catalogId) {
                same = false;
            }
            if (item.dirty != this.dirty) {
                same = false;
            }
            if (item.createTime != this.createTime) {
                same = false;
            }
            if (item.alt != this.alt) {
                same = false;
            }
            if (item.creatorId != this.creatorId) {
                same = false;
            }
            if (item.deleted != this.deleted) {
                same = false;
            }
            if (!FileUtil.sameText(item.feed, this.feed)) {
                same = false;
            }
            return same;
        } catch (Exception error) {
            GameEngine.logError(0, error);
            return false;
        }
    }

    /**
     * Picks the format by the first character: a backtick means the legacy record, [ or { means
     * JSON, anything else the pipe form. Only the JSON branch catches its own errors; number or
     * index errors in the other two reach the caller, which AnchorManager.load turns into null.
     */
    public Displayable parse(String text) {
        boolean isGpsCoord;
        if (text.startsWith("`")) {
            // legacy backtick-separated record
            String[] fields = FileUtil.splitStrings(text, '`');
            // Fields 0, 1 and 8 are not read; indexes 2 through 12 must exist, while 13 to 20 are
            // optional and an empty one keeps the constructor default.
            long id = Long.parseLong(fields[2]);
            this.anchorId = id;
            if (id == 0) {
                this.local = true;
                this.anchorId = GeoFormat.nextId();
            }
            this.name = fields[3];
            this.location.x = Integer.parseInt(fields[4]);
            this.location.y = Integer.parseInt(fields[5]);
            // An empty coordinate-state field gives state 0 rather than a parse error.
            if ("".equals(fields[6])) {
                this.location.coordState = 0;
            } else {
                this.location.coordState = (byte) Integer.parseInt(fields[6]);
            }
            this.catalog = fields[7];
            this.tel = fields[9];
            this.addr = fields[10];
            this.comm = fields[11];
            this.shared = Long.parseLong(fields[12]) != 0;
            if (fields.length > 13) {
                this.group = fields[13];
            }
            if (fields.length > 14 && !fields[14].equals("")) {
                this.dirty = Integer.parseInt(fields[14]);
            }
            if (fields.length > 15 && !fields[15].equals("")) {
                this.catalogId = Integer.parseInt(fields[15]);
            }
            if (fields.length > 16 && !fields[16].equals("")) {
                this.photos = fields[16];
            }
            if (fields.length > 17 && !fields[17].equals("")) {
                this.voices = fields[17];
            }
            if (fields.length > 18 && !fields[18].equals("")) {
                this.createTime = Integer.parseInt(fields[18]);
            }
            if (fields.length > 19 && !fields[19].equals("")) {
                this.alt = Integer.parseInt(fields[19]);
            }
            if (fields.length > 20 && !fields[20].equals("")) {
                if (Integer.parseInt(fields[20]) == 1) {
                    isGpsCoord = true;
                } else {
                    isGpsCoord = false;
                }
                this.gpsCoord = isGpsCoord;
            }
            // Legacy records carry no creator, so the current user's id is used.
            this.creatorId = GameEngine.settings.userId;
        } else if (text.startsWith("[") || text.startsWith("{")) {
            JsonItem json = JsonItem.createArray();
            try {
                json.parse(text);
                // These keys match the ones toString writes, so a stored file comes back with the
                // same fields.
                this.anchorId = json.getLongByKey("id");
                this.name = json.getStringByKey("name");
                this.location.x = json.getIntByKey("lon");
                this.location.y = json.getIntByKey("lat");
                this.location.coordState = (byte) json.getIntByKey("coord_type");
                this.alt = json.getIntByKey("alt");
                this.catalogId = json.getIntByKey("catalog_id");
                // public_id sets shared only when present; is_share below overrides it when that
                // key exists.
                if (json.findItem("public_id") != null) {
                    this.shared = json.getLongByKey("public_id") != 0;
                }
                this.dirty = json.getIntByKey("is_dirty");
                this.catalog = json.getStringByKey("catalog");
                this.keywords = json.getStringByKey("keywords");
                this.tel = json.getStringByKey("tel");
                this.addr = json.getStringByKey("addr");
                this.comm = json.getStringByKey("comm");
                this.around = json.getStringByKey("around");
                this.group = json.getStringByKey("group");
                this.photos = json.getStringByKey("photos");
                this.voices = json.getStringByKey("voices");
                this.createTime = json.getIntByKey("create_time");
                this.creatorId = json.getIntByKey("creator_id");
                // Any null string read above is replaced with empty text so sameAs, toString and
                // the group checks in AnchorManager work on it.
                if (this.name == null) {
                    this.name = "";
                }
                if (this.catalog == null) {
                    this.catalog = "";
                }
                if (this.keywords == null) {
                    this.keywords = "";
                }
                if (this.tel == null) {
                    this.tel = "";
                }
                if (this.addr == null) {
                    this.addr = "";
                }
                if (this.comm == null) {
                    this.comm = "";
                }
                if (this.around == null) {
                    this.around = "";
                }
                if (this.group == null) {
                    this.group = "";
                }
                if (this.photos == null) {
                    this.photos = "";
                }
                if (this.voices == null) {
                    this.voices = "";
                }
                // A zero id gets a fresh generated id and marks the anchor local; otherwise
                // is_local decides, defaulting to false when absent.
                if (this.anchorId == 0) {
                    this.local = true;
                    this.anchorId = GeoFormat.nextId();
                } else if (json.findItem("is_local") != null) {
                    this.local = json.getIntByKey("is_local") == 1;
                } else {
                    this.local = false;
                }
                if (json.findItem("is_share") != null) {
                    this.shared = json.getIntByKey("is_share") == 1;
                }
                if (json.findItem("is_delete") != null) {
                    this.deleted = json.getIntByKey("is_delete") == 1;
                }
                if (json.findItem("is_gps_coord") != null) {
                    this.gpsCoord = json.getIntByKey("is_gps_coord") == 1;
                }
                // feed is read only when the key exists; the assignment inside the condition turns
                // a null value into empty text, and a missing key keeps the earlier feed.
                if (json.findItem("feed") != null && (this.feed = json.getStringByKey("feed")) == null) {
                    this.feed = "";
                }
            } catch (Exception error) {
                // An error stops parsing partway: fields read before it keep their new values and
                // the rest keep earlier ones.
                error.printStackTrace();
            }
        } else {
            // pipe-separated record: id|name|lon|lat[|comment]
            Vector fields = FileUtil.splitToVector('|', text);
            // The id is parsed as an int and widened, so ids outside the int range throw here, as
            // does a record with fewer than four fields. Example: "0|Home|11639000|3990000" gives
            // a local anchor with a new id, name Home, x 11639000, y 3990000 and no comment.
            long id = Integer.parseInt((String) fields.elementAt(0));
            this.anchorId = id;
            if (id == 0) {
                this.local = true;
                this.anchorId = GeoFormat.nextId();
            }
            this.name = (String) fields.elementAt(1);
            this.location.x = Integer.parseInt((String) fields.elementAt(2));
            this.location.y = Integer.parseInt((String) fields.elementAt(3));
            if (fields.size() >= 5) {
                this.comm = (String) fields.elementAt(4);
            }
        }
        return this;
    }

    /**
     * Returns the parsed feed when it has entries; otherwise builds a list from photos (type 2,
     * rotation 0) and then voices (type 1). Example: empty feed, photos "a,b", voices "v" gives
     * three entries in order: photo a, photo b, voice v. A feed that fails to parse is logged and
     * the fallback is used.
     */
    public JsonItem buildMedia() {
        JsonItem result = null;
        try {
            String feed = this.feed;
            if (feed != null && !feed.equals("")) {
                result = new JsonItem().parse(this.feed);
            }
        } catch (Exception e) {
            GameEngine.logError(0, e);
        }
        if (result == null || result.size2() <= 0) {
            result = JsonItem.createArray();
            if (this.photos != null && !this.photos.equals("")) {
                String[] photoIds = FileUtil.splitStrings(this.photos, ',');
                for (int i = 0; i < photoIds.length; i++) {
                    try {
                        // A failure on one entry is printed and the loop goes on with the next id.
                        JsonItem photo = result.addArray(null);
                        photo.putLong("type", 2);
                        photo.putString("id", photoIds[i]);
                        photo.putLong("rotation", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.voices != null && !this.voices.equals("")) {
                String[] voiceIds = FileUtil.splitStrings(this.voices, ',');
                for (int i = 0; i < voiceIds.length; i++) {
                    try {
                        JsonItem voice = result.addArray(null);
                        voice.putLong("type", 1);
                        voice.putString("id", voiceIds[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public boolean isDirty() {
        return this.dirty == 1;
    }

    /**
     * Copying onto itself returns at once. keywords, local, gpsCoord and table are not copied, and
     * location is shared by reference, so a later change to one anchor's point shows in the other.
     */
    public void copyFrom(Anchor item) {
        if (item == this) {
            return;
        }
        this.anchorId = item.anchorId;
        this.name = item.name;
        this.catalog = item.catalog;
        this.tel = item.tel;
        this.addr = item.addr;
        this.comm = item.comm;
        this.around = item.around;
        this.group = item.group;
        this.photos = item.photos;
        this.voices = item.voices;
        this.shared = item.shared;
        this.catalogId = item.catalogId;
        this.dirty = item.dirty;
        this.createTime = item.createTime;
        this.alt = item.alt;
        this.creatorId = item.creatorId;
        this.deleted = item.deleted;
        this.feed = item.feed;
        this.location = item.location;
    }

    @Override
    public String toString() {
        // Escapes the text fields in place, so the object keeps the escaped values after the call.
        this.name = CatalogItem.escape(this.name);
        this.catalog = CatalogItem.escape(this.catalog);
        this.keywords = CatalogItem.escape(this.keywords);
        this.tel = CatalogItem.escape(this.tel);
        this.addr = CatalogItem.escape(this.addr);
        this.comm = CatalogItem.escape(this.comm);
        this.photos = CatalogItem.escape(this.photos);
        this.voices = CatalogItem.escape(this.voices);
        GeoPoint p = this.location;
        // Converts the GeoPoint itself to state 1, so the anchor's location changes too, along
        // with any anchor sharing it through copyFrom.
        if (p.coordState != 1) {
            p.convertTo((byte) 1);
        }
        // The id is written as text, and the boolean flags as 0 or 1 to match the == 1 checks in
        // parse.
        JsonItem map = JsonItem.createNamedArray(null);
        map.putString("id", String.valueOf(this.anchorId));
        map.putString("name", this.name);
        map.putLong("lon", this.location.x);
        map.putLong("lat", this.location.y);
        map.putLong("alt", this.alt);
        map.putLong("coord_type", this.location.coordState);
        map.putLong("catalog_id", this.catalogId);
        map.putString("catalog", this.catalog);
        map.putString("keywords", this.keywords);
        map.putString("tel", this.tel);
        map.putString("addr", this.addr);
        map.putString("comm", this.comm);
        map.putString("around", this.around);
        map.putString("group", this.group);
        map.putLong("is_dirty", this.dirty);
        map.putString("photos", this.photos);
        map.putString("voices", this.voices);
        map.putLong("create_time", this.createTime);
        map.putLong("creator_id", this.creatorId);
        map.putLong("is_local", this.local ? 1 : 0);
        map.putLong("is_share", this.shared ? 1 : 0);
        map.putLong("is_delete", this.deleted ? 1 : 0);
        map.putLong("is_gps_coord", this.gpsCoord ? 1 : 0);
        map.putString("feed", this.feed);
        return map.toString();
    }
}
