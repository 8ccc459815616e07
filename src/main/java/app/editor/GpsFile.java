/*
 * Holds the tracks, waypoints and areas of one track file in the items list, and converts them
 * between the .ltt block format, KML, GPX and PLT. Each read method parses its input and appends
 * to items, so reading twice accumulates, while title, description and authors come only from .ltt
 * bytes. toBinary, toKml and toGpx walk items in order and choose the output by each item's class.
 * XML input goes through parseXml and the tag helpers, and coordinates go through kmlPoint,
 * gpxPoint, wgs84 and deg. Failures are logged and reported as false, null or fewer items rather
 * than thrown.
 */
package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.chart.Annotation;
import app.json.JsonItem;
import app.map4.Track;
import app.overlay.OverlayOptions;
import app.track3.TrackDecoder;
import app.util.Base64Util;
import app.util.ByteReader;
import app.util.Pair;
import app.util.TrackPoint;
import app.waypoint.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The tracks (Track) and waypoints (Waypoint) of one track file, read from and written to the
 * app's .ltt format, KML, GPX and OziExplorer PLT. Positions are in coordinate state 1 (WGS84,
 * degrees times 100000, x the longitude), times in seconds since 1970, elevations in metres.
 * <p>
 * .ltt: a 4-byte version (1), then blocks of an unsigned 2-byte key, a 4-byte length and that many
 * bytes. 0x01 title and 0x02 description (UTF-8), 0x08 a JsonItem whose children are tracks ("ln",
 * Track.toNode), waypoints ("pt", Waypoint.toJson) and areas ("pg", OverlayOptions), 0x0F an author
 * (TimedEntry), 0x04 an empty separator, 13 a receiver's points (one track for all such blocks); 0x0C and 0x10 (the MD5 that TrackManager adds) are skipped.
 */
public class GpsFile {
    /**
     * Written as blocks 0x01 and 0x02 and as the KML or GPX document name. A null value is left
     * out of the output.
     */
    public String title = null;
    public String description = null;
    /**
     * Mixed Track, Waypoint, OverlayOptions and other model objects. toBinary writes the first
     * three kinds; toKml and toGpx write only Track and Waypoint.
     */
    Vector<Object> items = new Vector<Object>();
    /**
     * Filled from 0x0F blocks, written back by toBinary, and handed to the first Track in items
     * after each read.
     */
    Vector<TimedEntry> authors = new Vector<TimedEntry>();

    public GpsFile() {
    }

    /**
     * Reads the .ltt file at path in the app's local storage, for example "tracks/a.ltt".
     */
    public GpsFile(String path) {
        // readFromBytes returns false on null or too-short bytes, so an unreadable file leaves
        // this object empty.
        readFromBytes(GameEngine.getLocalStorage().readFileBytes(path));
    }

    /**
     * Reads .ltt bytes from the stream, to its end.
     */
    public GpsFile(InputStream in) {
        try {
            // readAll finishes before anything is parsed, so a failure while reading the stream is
            // logged and adds no items.
            readFromBytes(readAll(in));
        } catch (Exception e) {
            GameEngine.logException(e);
        }
    }

    public Vector<Object> getItems() {
        return items;
    }

    public void clear() {
        // Title and description are kept.
        items.clear();
        authors.clear();
    }

    public void addTrack(Track track) {
        if (track != null) {
            items.add(track);
        }
    }

    /**
     * Adds the model of an editor element: a route's Track, a marker's Waypoint, or another
     * element's model object.
     */
    public void addFromSource(Annotation annotation) {
        // A null annotation, or one without a model, adds nothing.
        Object model = annotation == null ? null : annotation.getModel();
        if (model != null) {
            items.add(model);
        }
    }

    public void addAnnotation(Annotation annotation) {
        addFromSource(annotation);
    }

    /**
     * The photos and voice clips that the waypoints refer to: one Pair of the Waypoint and its
     * photos or voices text each.
     */
    public Vector<Pair> getMediaRefs() {
        Vector<Pair> refs = new Vector<Pair>();
        // One Pair per non-empty text, so a waypoint with both photos and voices gives two pairs,
        // photos first.
        for (Object o : items) {
            if (o instanceof Waypoint) {
                Waypoint w = (Waypoint) o;
                if (w.photos != null && w.photos.length() > 0) {
                    refs.add(new Pair(w, w.photos));
                }
                if (w.voices != null && w.voices.length() > 0) {
                    refs.add(new Pair(w, w.voices));
                }
            }
        }
        return refs;
    }

    // ---------------------------------------------------------------- .ltt

    /**
     * Null when there is nothing to write or writing fails.
     */
    public byte[] toBinary() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The version is written as 1, and readFromBytes skips it without checking.
            dos.writeInt(1);
            if (title != null) {
                writeBlock(dos, 0x01, title.getBytes("UTF-8"));
            }
            if (description != null) {
                writeBlock(dos, 0x02, description.getBytes("UTF-8"));
            }
            for (TimedEntry author : authors) {
                writeBlock(dos, 0x0F, author.toBytes());
            }
            // Counts only item blocks, so a file with a title or authors but no writable item
            // gives null.
            int written = 0;
            for (Object o : items) {
                JsonItem node = null;
                if (o instanceof Track) {
                    node = ((Track) o).toNode();
                } else if (o instanceof Waypoint) {
                    node = ((Waypoint) o).toJson();
                } else if (o instanceof OverlayOptions) {
                    node = areaNode((OverlayOptions) o);
                }
                if (node != null) {
                    // Each item is wrapped in its own root node and written as its own 0x08 block.
                    // readJsonItem descends through that wrapper to find the "ln", "pt" or "pg"
                    // node.
                    JsonItem block = new JsonItem(11, "", null);
                    block.addItem(node);
                    writeBlock(dos, 0x08, block.toBytes());
                    written++;
                }
            }
            if (written == 0) {
                return null;
            }
            dos.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            GameEngine.logException(e);
            // Any exception gives null, the same result as having nothing to write.
            return null;
        }
    }

    public byte[] toBytes() {
        return toBinary();
    }

    static void writeBlock(DataOutputStream dos, int key, byte[] data) throws Exception {
        // A null payload writes no key or length at all.
        if (data == null) {
            return;
        }
        // Layout is 2 bytes key, 4 bytes length, then the bytes. For example, title "Hi" gives 00
        // 01, then 00 00 00 02, then 2 bytes: 8 in all.
        dos.writeShort(key);
        dos.writeInt(data.length);
        dos.write(data);
    }

    /**
     * Adds the items of .ltt bytes; false when they can't be read.
     */
    public boolean readFromBytes(byte[] data) {
        // Fewer than 4 bytes can't hold the version.
        if (data == null || data.length < 4) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readInt();
            // The single Track that collects the points of every block 13. It is created and added
            // to items at the first such block.
            Track pulled = null;
            // A block header needs 6 bytes, so a shorter tail is ignored.
            while (dis.available() >= 6) {
                int key = dis.readUnsignedShort();
                int length = dis.readInt();
                // A negative length, or one longer than the bytes left, ends reading. Blocks
                // already read are kept and the method still returns true.
                if (length < 0 || length > dis.available()) {
                    break;
                }
                byte[] block = new byte[length];
                dis.readFully(block);
                switch (key) {
                    case 0x01:
                        // A later title block overwrites an earlier one, including a title from an
                        // earlier read.
                        title = new String(block, "UTF-8");
                        break;
                    case 0x02:
                        description = new String(block, "UTF-8");
                        break;
                    case 0x0F: {
                        TimedEntry author = TimedEntry.fromBytes(block);
                        if (author != null) {
                            authors.add(author);
                        }
                        break;
                    }
                    case 0x08:
                        readJsonBlock(block);
                        break;
                    case 13: { // a receiver's points (GpsSyncTask, GpsUploader), decoded as GpsSyncTask does
                        // peekInt reads the first int without consuming it. A negative first int
                        // selects decodeDeltaSamples, otherwise decodeSamples is used; both get a
                        // fresh reader over the whole block.
                        Vector<TrackPoint> points = new ByteReader(block).peekInt() < 0 ? TrackDecoder.decodeDeltaSamples(new ByteReader(block), length) : TrackDecoder.decodeSamples(new ByteReader(block), length);
                        if (pulled == null) items.add(pulled = new Track());
                        pulled.appendPoints(points, 0);
                        break;
                    }
                    // Unknown keys, including 0x04, 0x0C and 0x10, are skipped; readFully has
                    // already consumed their bytes.
                    default:
                        break;
                }
            }
            // Only the first Track in items gets the authors, even when it came from an earlier
            // read. When there is no Track, the authors stay only in the authors list.
            for (Object o : items) {
                if (o instanceof Track) {
                    for (TimedEntry author : authors) {
                        ((Track) o).addAuthor(author);
                    }
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            GameEngine.logException(e);
            return false;
        }
    }

    void readJsonBlock(byte[] block) throws Exception {
        JsonItem root = new JsonItem();
        // A block that fails to parse is skipped silently, and the following blocks are still
        // read.
        if (!root.parseBytes(block)) {
            return;
        }
        readJsonItem(root);
    }

    /**
     * Recursive: known keys become items, and every other node is searched through its children.
     */
    void readJsonItem(JsonItem node) throws Exception {
        String key = node.getKey();
        if ("ln".equals(key)) {
            Track track = new Track();
            track.loadFromNode(node);
            items.add(track);
        } else if ("pt".equals(key)) {
            items.add(Waypoint.fromJson(node));
        } else if ("pg".equals(key)) {
            items.add(readArea(node));
        } else {
            for (int i = 0; i < node.size2(); i++) {
                readJsonItem(node.getItem(i));
            }
        }
    }

    /**
     * An area ("pg"): its name, label text ("desc"), line colour, fill colour, time, visibility
     * (0 when hidden) and its outline as a track node ("ln").
     */
    static JsonItem areaNode(OverlayOptions area) {
        // color and fill go through putLong. The int is widened with its sign, and readArea's
        // (int) cast gets the same 32 bits back, so a colour with the top bit set survives the
        // round trip.
        JsonItem node = new JsonItem(11, "pg", null);
        if (area.name != null) {
            node.putString("name", area.name);
        }
        if (area.text != null) {
            node.putString("desc", area.text);
        }
        node.putLong("color", area.color);
        node.putLong("fill", area.fillColor);
        node.putLong("time", area.timestamp);
        // visibility is only written for a hidden area. When it is absent, readArea leaves the
        // OverlayOptions default.
        if (!area.visible) {
            node.putLong("visibility", 0L);
        }
        // The outline is a nested "ln" child, read back by readArea into the area's own track.
        node.addItem(area.track.toNode());
        return node;
    }

    static OverlayOptions readArea(JsonItem node) throws Exception {
        OverlayOptions area = new OverlayOptions();
        // Keys may come in any order, and unknown keys are ignored.
        for (int i = 0; i < node.size2(); i++) {
            JsonItem sub = node.getItem(i);
            String key = sub.getKey();
            if ("name".equals(key)) {
                area.name = sub.getString();
            } else if ("desc".equals(key)) {
                area.text = sub.getString();
            } else if ("color".equals(key)) {
                area.color = (int) sub.getLong();
            } else if ("fill".equals(key)) {
                area.fillColor = (int) sub.getLong();
            } else if ("time".equals(key)) {
                area.timestamp = sub.getLong();
            } else if ("visibility".equals(key)) {
                area.visible = sub.getLong() != 0;
            } else if ("ln".equals(key)) {
                area.track.loadFromNode(sub);
            }
        }
        return area;
    }

    // ---------------------------------------------------------------- KML

    /**
     * Reads Placemarks: a Point gives a Waypoint, a LineString or gx:Track a Track; a shared
     * route (a Navigate element holding "seconds:Base64 of .ltt bytes") gives its items. The
     * items get group as their group when it isn't null.
     */
    public boolean readKml(InputStream in, String group) {
        try {
            byte[] data = readAll(in);
            String text = new String(data, "UTF-8");
            // Navigate is found by a plain text search before any XML parsing. Its payload runs to
            // the next '<', or to the end of the text.
            int nav = text.indexOf("<Navigate>");
            if (nav >= 0) {
                int start = nav + "<Navigate>".length();
                int end = text.indexOf('<', start);
                String payload = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
                // Everything up to the first colon (the seconds) is dropped; without a colon, the
                // whole payload is taken as Base64.
                int colon = payload.indexOf(':');
                if (colon >= 0) {
                    payload = payload.substring(colon + 1);
                }
                int before = items.size();
                // The decoded bytes must add items. Otherwise the same bytes are parsed again as
                // ordinary Placemarks, though a title read from them is kept.
                if (readFromBytes(Base64Util.decode(payload)) && items.size() > before) {
                    return true;
                }
            }
            // The parser is namespace-unaware, so names keep prefixes such as "kml:" or "gx:", and
            // localName strips them before comparing.
            Document doc = parseXml(data);
            int before = items.size();
            // "*" lists every element in document order, so Placemarks nested in Folders are found
            // too.
            NodeList marks = doc.getElementsByTagName("*");
            for (int i = 0; i < marks.getLength(); i++) {
                Element mark = (Element) marks.item(i);
                if (!"Placemark".equals(localName(mark))) {
                    continue;
                }
                String name = childText(mark, "name");
                String desc = childText(mark, "description");
                // Each LineString anywhere under the Placemark becomes its own Track, with the
                // Placemark's name, description and group.
                for (Element line : descendants(mark, "LineString")) {
                    Track track = newTrack(name, desc, group);
                    String coords = childText(line, "coordinates");
                    if (coords != null) {
                        // Tuples are separated by whitespace, each "lon,lat[,alt]". Tuples that
                        // kmlPoint can't read are skipped.
                        for (String tuple : coords.trim().split("\\s+")) {
                            TrackPoint p = kmlPoint(tuple);
                            if (p != null) {
                                track.addPointAtEnd(p);
                            }
                        }
                    }
                    addIfPoints(track);
                }
                // Matches gx:Track through localName, and also any other element whose local name
                // is Track.
                for (Element gxTrack : descendants(mark, "Track")) {
                    Track track = newTrack(name, desc, group);
                    Vector<Element> whens = descendants(gxTrack, "when");
                    Vector<Element> coords = descendants(gxTrack, "coord");
                    for (int k = 0; k < coords.size(); k++) {
                        // gx:coord is "lon lat alt" separated by spaces. Replacing the spaces
                        // gives kmlPoint's form, e.g. "13.4 52.5 34" becomes "13.4,52.5,34".
                        TrackPoint p = kmlPoint(text(coords.get(k)).trim().replace(' ', ','));
                        if (p != null) {
                            // when and coord elements are paired by index. A coord without a
                            // matching when keeps its time unchanged.
                            if (k < whens.size()) {
                                p.time = parseTime(text(whens.get(k)));
                            }
                            track.addPointAtEnd(p);
                        }
                    }
                    addIfPoints(track);
                }
                for (Element point : descendants(mark, "Point")) {
                    String coords = childText(point, "coordinates");
                    TrackPoint p = coords == null ? null : kmlPoint(coords.trim());
                    if (p != null) {
                        // The point's x and y are already in state 1, so they are used directly.
                        Waypoint w = new Waypoint(p.x, p.y, (byte) 1);
                        w.name = name;
                        w.alt = p.elevationRaw;
                        if (desc != null) {
                            w.comm = desc;
                        }
                        if (group != null) {
                            w.group = group;
                        }
                        items.add(w);
                    }
                }
            }
            // true only when this call added at least one item.
            return items.size() > before;
        } catch (Exception e) {
            GameEngine.logException(e);
            return false;
        }
    }

    /**
     * Example: "13.40512,52.52,34.6" gives x 1340512, y 5252000 and elevationRaw 35. Fewer than
     * two fields, or a field that is not a number, gives null.
     */
    static TrackPoint kmlPoint(String tuple) {
        String[] f = tuple.split(",");
        if (f.length < 2) {
            return null;
        }
        try {
            double lon = Double.parseDouble(f[0].trim());
            double lat = Double.parseDouble(f[1].trim());
            TrackPoint p = new TrackPoint((int) Math.round(lon * 100000.0), (int) Math.round(lat * 100000.0), (byte) 1);
            // A missing or empty altitude leaves the TrackPoint's elevation unchanged.
            if (f.length > 2 && f[2].trim().length() > 0) {
                p.elevationRaw = (int) Math.round(Double.parseDouble(f[2].trim()));
            }
            return p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Waypoints and tracks are written as Placemarks in item order, and other items are not
     * written. Text goes through escape before it is placed between tags.
     */
    public String toKml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        if (title != null) {
            sb.append("<name>").append(escape(title)).append("</name>\n");
        }
        if (description != null && description.length() > 0) {
            sb.append("<description>").append(escape(description)).append("</description>\n");
        }
        for (Object o : items) {
            if (o instanceof Waypoint) {
                Waypoint w = (Waypoint) o;
                // wgs84 converts a location that is not in state 1 before deg prints it.
                GeoPoint p = wgs84(w.location);
                sb.append("<Placemark>\n");
                appendNameAndDesc(sb, w.name, w.comm);
                sb.append("<Point><coordinates>").append(coords(p, w.alt)).append("</coordinates></Point>\n");
                sb.append("</Placemark>\n");
            } else if (o instanceof Track) {
                Track t = (Track) o;
                sb.append("<Placemark>\n");
                // The track's value is written as the Placemark description.
                appendNameAndDesc(sb, t.getName(), t.getValue());
                sb.append("<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n");
                for (int i = 0; i < t.count(); i++) {
                    TrackPoint tp = t.getChild(i);
                    if (tp != null) {
                        sb.append(coords(wgs84(tp), tp.elevationRaw)).append('\n');
                    }
                }
                sb.append("</coordinates>\n</LineString>\n</Placemark>\n");
            }
        }
        sb.append("</Document>\n</kml>\n");
        return sb.toString();
    }

    static void appendNameAndDesc(StringBuilder sb, String name, String desc) {
        if (name != null && name.length() > 0) {
            sb.append("<name>").append(escape(name)).append("</name>\n");
        }
        if (desc != null && desc.length() > 0) {
            sb.append("<description>").append(escape(desc)).append("</description>\n");
        }
    }

    /**
     * Gives "lon,lat,elevation". For example x 1340000, y 5250000 and elevation 34 give
     * "13.4,52.5,34".
     */
    static String coords(GeoPoint p, int elevation) {
        return deg(p.x) + "," + deg(p.y) + "," + elevation;
    }

    // ---------------------------------------------------------------- GPX

    /**
     * Reads wpt as Waypoints, and each trk (its segments joined) and rte as a Track.
     */
    public boolean readGpx(InputStream in) {
        try {
            Document doc = parseXml(readAll(in));
            int before = items.size();
            // Scans elements of any depth. Each wpt, trk and rte is handled wherever it sits.
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                String tag = localName(e);
                if ("wpt".equals(tag)) {
                    TrackPoint p = gpxPoint(e);
                    if (p != null) {
                        Waypoint w = new Waypoint(p.x, p.y, (byte) 1);
                        w.name = childText(e, "name");
                        w.alt = p.elevationRaw;
                        w.createTime = p.time;
                        String desc = childText(e, "desc");
                        if (desc != null) {
                            w.comm = desc;
                        }
                        items.add(w);
                    }
                } else if ("trk".equals(tag) || "rte".equals(tag)) {
                    // Tracks from GPX get no group.
                    Track track = newTrack(childText(e, "name"), childText(e, "desc"), null);
                    // For trk, every trkpt under it is collected whatever trkseg it is in, so the
                    // segments are joined in document order. An rte uses its rtept elements.
                    for (Element pt : descendants(e, "trk".equals(tag) ? "trkpt" : "rtept")) {
                        TrackPoint p = gpxPoint(pt);
                        if (p != null) {
                            track.addPointAtEnd(p);
                        }
                    }
                    addIfPoints(track);
                }
            }
            return items.size() > before;
        } catch (Exception e) {
            GameEngine.logException(e);
            return false;
        }
    }

    static TrackPoint gpxPoint(Element e) {
        try {
            // getAttribute returns an empty string for a missing attribute, which fails
            // parseDouble and gives null.
            double lat = Double.parseDouble(e.getAttribute("lat").trim());
            double lon = Double.parseDouble(e.getAttribute("lon").trim());
            TrackPoint p = new TrackPoint((int) Math.round(lon * 100000.0), (int) Math.round(lat * 100000.0), (byte) 1);
            String ele = childText(e, "ele");
            if (ele != null && ele.trim().length() > 0) {
                p.elevationRaw = (int) Math.round(Double.parseDouble(ele.trim()));
            }
            String time = childText(e, "time");
            if (time != null) {
                p.time = parseTime(time);
            }
            return p;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * All waypoints are written first, then all tracks, each track as a single trkseg.
     */
    public String toGpx() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx version=\"1.1\" creator=\"graze\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        if (title != null) {
            sb.append("<metadata><name>").append(escape(title)).append("</name></metadata>\n");
        }
        for (Object o : items) {
            if (o instanceof Waypoint) {
                Waypoint w = (Waypoint) o;
                GeoPoint p = wgs84(w.location);
                sb.append("<wpt lat=\"").append(deg(p.y)).append("\" lon=\"").append(deg(p.x)).append("\">");
                // A zero elevation or time is left out, so a point at exactly 0 m gets no ele
                // element.
                if (w.alt != 0) {
                    sb.append("<ele>").append(w.alt).append("</ele>");
                }
                if (w.createTime != 0) {
                    sb.append("<time>").append(formatTime(w.createTime)).append("</time>");
                }
                if (w.name != null) {
                    sb.append("<name>").append(escape(w.name)).append("</name>");
                }
                if (w.comm != null && w.comm.length() > 0) {
                    sb.append("<desc>").append(escape(w.comm)).append("</desc>");
                }
                sb.append("</wpt>\n");
            }
        }
        for (Object o : items) {
            if (o instanceof Track) {
                Track t = (Track) o;
                sb.append("<trk>");
                if (t.getName() != null && t.getName().length() > 0) {
                    sb.append("<name>").append(escape(t.getName())).append("</name>");
                }
                sb.append("\n<trkseg>\n");
                for (int i = 0; i < t.count(); i++) {
                    TrackPoint tp = t.getChild(i);
                    if (tp == null) {
                        continue;
                    }
                    GeoPoint p = wgs84(tp);
                    sb.append("<trkpt lat=\"").append(deg(p.y)).append("\" lon=\"").append(deg(p.x)).append("\">");
                    if (tp.elevationRaw != 0) {
                        sb.append("<ele>").append(tp.elevationRaw).append("</ele>");
                    }
                    if (tp.time != 0) {
                        sb.append("<time>").append(formatTime(tp.time)).append("</time>");
                    }
                    sb.append("</trkpt>\n");
                }
                sb.append("</trkseg>\n</trk>\n");
            }
        }
        sb.append("</gpx>\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------- PLT

    /**
     * OziExplorer track: six header lines, then "lat,lon,break,altitude in feet,days since
     * 1899-12-30,...". A break flag of 1 starts a new track; altitude -777 means none.
     */
    public boolean readPlt(InputStream in) {
        try {
            // Lines may end in LF or CRLF.
            String[] lines = new String(readAll(in), "UTF-8").split("\r?\n");
            int before = items.size();
            Track track = null;
            // Starting at index 6 skips the six header lines.
            for (int i = 6; i < lines.length; i++) {
                String[] f = lines[i].split(",");
                // Lines with fewer than two fields, or a latitude or longitude that is not a
                // number, are skipped.
                if (f.length < 2) {
                    continue;
                }
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(f[0].trim());
                    lon = Double.parseDouble(f[1].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                boolean newSegment = f.length > 2 && f[2].trim().equals("1");
                // A new track starts when there is none yet, or on a break flag of 1 when the
                // current track already has points. A break on the first point therefore leaves no
                // empty track.
                if (track == null || newSegment && track.count() > 0) {
                    if (track != null) {
                        addIfPoints(track);
                    }
                    // The name comes from the fourth field of the fifth line when that line has
                    // more than three fields, so every track from the file gets the same name.
                    track = newTrack(lines.length > 4 && lines[4].split(",").length > 3 ? lines[4].split(",")[3].trim() : null, null, null);
                }
                TrackPoint p = new TrackPoint((int) Math.round(lon * 100000.0), (int) Math.round(lat * 100000.0), (byte) 1);
                try {
                    if (f.length > 3) {
                        double feet = Double.parseDouble(f[3].trim());
                        if (feet != -777) {
                            // Feet to metres; for example 1000 ft gives round(304.8) = 305.
                            p.elevationRaw = (int) Math.round(feet * 0.3048);
                        }
                    }
                    if (f.length > 4) {
                        double days = Double.parseDouble(f[4].trim());
                        if (days > 0) {
                            // Subtracting 25569 moves the day count onto 1970-01-01 as day 0, and
                            // 86400 turns days into seconds. For example 25570.5 gives 1.5 × 86400
                            // = 129600.
                            p.time = (int) Math.round((days - 25569.0) * 86400.0);
                        }
                    }
                } catch (NumberFormatException e) {
                    // the position alone is kept
                }
                // Both fields share one try, so an unreadable altitude also leaves the time
                // unread.
                track.addPointAtEnd(p);
            }
            // The last track is added here, since only a break adds the earlier ones.
            if (track != null) {
                addIfPoints(track);
            }
            return items.size() > before;
        } catch (Exception e) {
            GameEngine.logException(e);
            return false;
        }
    }

    // ---------------------------------------------------------------- helpers

    Track newTrack(String name, String desc, String group) {
        // Null arguments leave the new Track's defaults.
        Track track = new Track();
        if (name != null) {
            track.setName(name);
        }
        if (desc != null) {
            track.setValue(desc);
        }
        if (group != null) {
            track.setGroup(group);
        }
        return track;
    }

    void addIfPoints(Track track) {
        // Tracks without points are dropped.
        if (track.count() > 0) {
            items.add(track);
        }
    }

    static GeoPoint wgs84(GeoPoint p) {
        // A state-1 point is returned as is. Any other point is copied and the copy converted, so
        // the caller's point is not changed.
        if (p.coordState == 1) {
            return p;
        }
        GeoPoint c = new GeoPoint(p);
        c.convertTo((byte) 1);
        return c;
    }

    static String deg(int v) {
        // Divides by 100000, e.g. 5252000 gives "52.52".
        return String.valueOf(v / 100000.0);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until read returns no more bytes, then closes the stream.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }

    static Document parseXml(byte[] data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace-unaware parsing keeps prefixes in node names, and localName handles them.
        f.setNamespaceAware(false);
        // Secure processing is turned on and external entities and external DTD loading are turned
        // off. A feature the parser doesn't support is skipped by trySetFeature.
        trySetFeature(f, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySetFeature(f, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay unexpanded.
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    private static void trySetFeature(DocumentBuilderFactory f, String name, boolean value) {
        try {
            f.setFeature(name, value);
        } catch (Exception e) {
            // the parser doesn't know this feature
        }
    }

    /**
     * The tag name without a namespace prefix ("gx:Track" gives "Track").
     */
    static String localName(Node n) {
        String name = n.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    static Vector<Element> descendants(Element e, String name) {
        // Matches by local name at any depth below e, in document order.
        Vector<Element> found = new Vector<Element>();
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (name.equals(localName(all.item(i)))) {
                found.add((Element) all.item(i));
            }
        }
        return found;
    }

    static String childText(Element e, String name) {
        // Looks only at direct children and returns the first match. It gives null when there is
        // none and an empty string for an empty element.
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(c))) {
                return text(c);
            }
        }
        return null;
    }

    static String text(Node n) {
        String t = n.getTextContent();
        return t == null ? "" : t;
    }

    static String escape(String s) {
        // & is replaced first, so the entities added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String formatTime(int seconds) {
        // Multiplying by 1000L works in long, so large second counts don't overflow int. For
        // example 0 gives 1970-01-01T00:00:00Z.
        return utcFormat().format(new Date(seconds * 1000L));
    }

    /**
     * An ISO 8601 time such as 2020-05-01T08:30:00Z or with fractions or an offset; 0 when it
     * can't be read.
     */
    static int parseTime(String s) {
        try {
            s = s.trim();
            // The first 19 characters (date and time to the second) are parsed as UTC. The rest
            // holds optional fractions and an offset.
            String main = s.length() >= 19 ? s.substring(0, 19) : s;
            long millis = utcFormat().parse(main + "Z").getTime();
            String rest = s.substring(Math.min(19, s.length()));
            // '+' is looked for first, then '-'. The search starts after the first 19 characters,
            // so the dashes of the date don't count.
            int sign = rest.indexOf('+') >= 0 ? rest.indexOf('+') : rest.indexOf('-');
            // The offset needs "±hh:mm", 6 characters, so "Z" or fractions alone leave the time as
            // UTC.
            if (sign >= 0 && rest.length() >= sign + 6) {
                int h = Integer.parseInt(rest.substring(sign + 1, sign + 3));
                int m = Integer.parseInt(rest.substring(sign + 4, sign + 6));
                long offset = (h * 60L + m) * 60000L;
                // A positive offset is subtracted: "2020-05-01T10:30:00+02:00" has h 2 and m 0,
                // giving 7200000 ms and 08:30:00 UTC.
                millis += rest.charAt(sign) == '+' ? -offset : offset;
            }
            return (int) (millis / 1000L);
        } catch (Exception e) {
            return 0;
        }
    }
}
