/*
 * A TrackPoint with a name, a catalog entry, navigation fields and a JSON props tree. Values come
 * from JSON through readFields, which runs the base pass first, or from pipe-separated strings
 * through parseNavData and parseNavTip. serializeNav writes the nav fields back into a string,
 * which clone feeds to parseNavTip. setType names the point from a lazily built static table of
 * type names, or asks the user through a dialog.
 */
package app.util;

import java.util.Hashtable;
import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.CodeTable;
import app.json.JsonItem;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;

public class Waypoint extends TrackPoint {
    public JsonItem props = null;
    public String catalog = GameEngine.getLocalizedString(54);
    public int catalogId = 0;
    public String name = null;
    public String navTip = null;
    public int[] navCodes = null;
    public int navMode = 0;
    /**
     * -1 means unset, and serializeNav treats it as no nav data.
     */
    public int navIndex = -1;
    public int navLevel = 0;
    public int navCount = 0;
    // Playback's progress mark on this point; RouteEditorScreen resets it when playback ends.
    public int offset = Integer.MAX_VALUE;
    /**
     * Cache from type code to name, built on the first lookupName call and shared by all
     * waypoints; it is never rebuilt.
     */
    static Hashtable<Integer, String> nameTable;

    public Waypoint() {
        this(0, 0, (byte) 0);
    }

    public Waypoint(int lon, int lat, byte coordState) {
        super(lon, lat, coordState);
        this.kind = 1;
    }

    public Waypoint(GeoPoint src) {
        super(src.x, src.y, src.coordState);
        this.kind = 1;
    }

    /**
     * The source string alternates numeric codes and names. A non-numeric code, or a code with no
     * name after it, throws out of this method. Returns null for a type that is not in the table.
     */
    public static String lookupName(int type) {
        if (nameTable == null) {
            nameTable = new java.util.Hashtable<Integer, String>();
            // Pairs of "code|name" entries
            String codes = GameEngine.inputState.getTypeNames();
            String[] items = FileUtil.split(codes, '|');
            for (int i = 0; i < items.length; i += 2) {
                String name = items[i];
                int key = Integer.parseInt(name);
                nameTable.put(key, items[i + 1]);
            }
        }
        return nameTable.get(type);
    }


    public static boolean isWaypointData(JsonItem item) {
        return item.findItem("name") != null || item.findItem("image") != null || item.findItem("props") != null;
    }

    @Override
    public void readFields(JsonItem item) {
        super.readFields(item);
        JsonItem one;
        for (int i = 0, size = item.size2(); i < size; i++) {
            try {
                one = item.getItem(i);
                String name = one.getKey();
                if ("name".equals(name)) {
                    this.name = one.getString();
                } else if ("nav_tip".equals(name)) {
                    parseNavTip(one.getString());
                } else if ("props".equals(name)) {
                    this.props = one;
                } else if ("catalog".equals(name)) {
                    this.catalog = one.getString();
                    // The catalog name fills catalogId only when no id is set yet. An explicit
                    // catalog_id wins in either key order, since a later catalog_id overwrites the
                    // looked-up value.
                    if (!this.catalog.equals("") && this.catalogId == 0) {
                        this.catalogId = CodeTable.findCode(CodeTable.getEntries(), this.catalog);
                    }
                } else if ("catalog_id".equals(name)) {
                    this.catalogId = one.getInt();
                }
            } catch (Exception err) {
                GameEngine.logException(err);
                continue;
            }
        }
    }

    /**
     * Returns null when no nav field is set. Otherwise it writes the tip, then navIndex, navCount
     * and navLevel, each after a backslash and a pipe, then, when codes are present, a pipe and
     * the codes, each followed by a space. For example, tip Turn with 2, 5, 3 and no codes gives
     * Turn\|2\|5\|3.
     */
    public String serializeNav() {
        if (this.navTip == null && this.navCodes == null && this.navCount <= 0 && this.navLevel <= 0 && this.navIndex == -1) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        if (this.navTip != null && this.navTip != null) {
            for (int i = 0; i < this.navTip.length(); i++) {
                char c = this.navTip.charAt(i);
                if (c == 124) {
                    sb.append("\\\\\\");
                }
                sb.append(c);
            }
        }
        sb.append("\\|").append(this.navIndex).append("\\|").append(this.navCount).append("\\|").append(this.navLevel);
        if (this.navCodes != null) {
            sb.append('|');
        }
        if (this.navCodes != null) {
            for (int i = 0; i < this.navCodes.length; i++) {
                sb.append(this.navCodes[i]).append(' ');
            }
        }
        try {
            return sb.toString();
        } catch (Exception err) {
            GameEngine.logException(err);
            return null;
        }
    }

    /**
     * Any navLevel of 8 or less counts as low level, including the default 0.
     */
    public boolean isLowLevel() {
        return this.navLevel <= 8;
    }

    /** A low-level point between the route's main waypoints (see isLowLevel). */
    public boolean isIntermediate() {
        return isLowLevel();
    }

    /**
     * Null data leaves props unchanged; a parse failure is logged and clears props, dropping any
     * earlier tree.
     */
    public void loadProps(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            this.props = new JsonItem();
            this.props.parseBytes(data);
        } catch (Exception err) {
            GameEngine.logException(err);
            this.props = null;
        }
    }

    /**
     * Section 0 holds the tip, navIndex, navCount and navLevel; section 1 holds space-separated
     * nav codes; section 2 holds a JSON props text. Missing fields leave their values unchanged,
     * but a non-numeric index, count or level throws out of the method.
     */
    public void parseNavTip(String text) {
        if (text == null || text.equals("")) {
            return;
        }
        Vector<String> buf = FileUtil.splitVector('|', text);
        String[] fields = FileUtil.split(buf.elementAt(0), '|');
        if (fields.length > 0) {
            String tip = fields[0].trim();
            this.navTip = tip;
            if (tip.equals("")) {
                this.navTip = "";
            }
        }
        if (fields.length > 1) {
            this.navIndex = Integer.parseInt(fields[1].trim());
        }
        if (fields.length > 2) {
            this.navCount = Integer.parseInt(fields[2].trim());
        }
        if (fields.length > 3) {
            this.navLevel = Integer.parseInt(fields[3].trim());
        }
        if (buf.size() > 1) {
            Vector navbuf = FileUtil.splitString(buf.elementAt(1), " ");
            this.navCodes = new int[navbuf.size()];
            // On a bad code the error is logged, the earlier codes stay and the remaining entries
            // stay 0.
            try {
                for (int i = 0; i < navbuf.size(); i++) {
                    this.navCodes[i] = Integer.parseInt((String) navbuf.elementAt(i));
                }
            } catch (Exception err) {
                GameEngine.logError(-1045, err);
            }
        }
        if (buf.size() > 2) {
            try {
                this.props = new JsonItem();
                this.props.parse(buf.elementAt(2));
            } catch (Exception err2) {
                this.props = null;
            }
        }
    }

    /**
     * Same layout as parseNavTip with a name in front, so every later field shifts one place; an
     * empty name becomes null. create uses this to build waypoints from nav strings.
     */
    public void parseNavData(String text) {
        if (text == null || text.equals("")) {
            return;
        }
        Vector<String> buf = FileUtil.splitVector('|', text);
        String[] fields = FileUtil.split(buf.elementAt(0), '|');
        String name = fields[0].trim();
        this.name = name;
        if ("".equals(name)) {
            this.name = null;
        }
        if (fields.length > 1) {
            String tip = fields[1].trim();
            this.navTip = tip;
            if (tip.equals("")) {
                this.navTip = "";
            }
        }
        if (fields.length > 2) {
            this.navIndex = Integer.parseInt(fields[2].trim());
        }
        if (fields.length > 3) {
            this.navCount = Integer.parseInt(fields[3].trim());
        }
        if (fields.length > 4) {
            this.navLevel = Integer.parseInt(fields[4].trim());
        }
        if (buf.size() > 1) {
            Vector navbuf = FileUtil.splitString(buf.elementAt(1), " ");
            this.navCodes = new int[navbuf.size()];
            try {
                for (int i = 0; i < navbuf.size(); i++) {
                    this.navCodes[i] = Integer.parseInt((String) navbuf.elementAt(i));
                }
            } catch (Exception err) {
                GameEngine.logError(-1045, err);
            }
        }
        if (buf.size() > 2) {
            try {
                this.props = new JsonItem();
                this.props.parse(buf.elementAt(2));
            } catch (Exception err2) {
                this.props = null;
            }
        }
    }

    /**
     * navLevel is set to the type code at once, so 255 makes the point not low level. For 255 the
     * name is filled later, when the user answers the registered dialog, with a localized default
     * on empty input. Any other type takes its name from lookupName, which may be null.
     */
    public void setType(int type) {
        if (type == 255) {
            ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(55), "", null, new ConfirmListener() {
                @Override
                public boolean onConfirm(int index, String value, Object obj) {
                    if (value == null || "".equals(value)) {
                        Waypoint.this.name = GameEngine.getLocalizedString(56);
                    } else {
                        Waypoint.this.name = value;
                    }
                    return true;
                }
            }, 0);
            GameEngine.registerScene(dialog);
        } else {
            this.name = lookupName(type);
        }
        this.navLevel = type;
    }

    /**
     * Copies the position, elevation, motion, tile and sensor fields into a new plain TrackPoint;
     * distanceTotal, radius, segment, marker and all waypoint fields are not carried over.
     */
    public TrackPoint toTrackPoint() {
        TrackPoint dest = new TrackPoint(this.x, this.y, this.coordState);
        dest.flags = this.flags;
        dest.elevation = this.elevation;
        dest.heading = this.heading;
        dest.speed = this.speed;
        dest.elevationRaw = this.elevationRaw;
        dest.time = this.time;
        dest.offsetX = this.offsetX;
        dest.offsetY = this.offsetY;
        dest.distance = this.distance;
        dest.tileX = this.tileX;
        dest.tileY = this.tileY;
        dest.pressure = this.pressure;
        dest.temperature = this.temperature;
        dest.vdop = this.vdop;
        dest.hdop = this.hdop;
        dest.accuracy = this.accuracy;
        dest.satellites = this.satellites;
        dest.deviceId = this.deviceId;
        return dest;
    }

    /**
     * super.clone builds a plain TrackPoint, which asWaypoint then copies into a new Waypoint. Nav
     * fields travel through serializeNav and parseNavTip, and props through JsonItem.clone;
     * catalog, catalogId and offset keep their defaults in the copy.
     */
    @Override
    public GeoPoint clone() {
        Waypoint dest = ((TrackPoint) super.clone()).asWaypoint();
        dest.name = this.name;
        String navStr = serializeNav();
        if (navStr != null && !navStr.equals("")) {
            dest.parseNavTip(navStr);
        }
        if (this.props != null) {
            dest.props = this.props.clone();
        }
        return dest;
    }
}
