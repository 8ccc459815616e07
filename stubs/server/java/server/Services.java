// Stand-in for the app's server: the request groups around the map (common.*, track.*, map.*,
// location.*, gps.*, rescue.*, help.*, license.*, shop.*). Files the server holds (vector and DEM
// files, AGPS data, help texts, rescue teams, weather, products) are read from its data folder, as
// StubServer's comment lists them. Licence requests are always refused; orders stay unpaid.
package server;

import app.json.JsonItem;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

abstract class Services extends Base {
	/** Tile layers served as generated images, with the URL form each of the app's builders fills. */
	static final String[][] TILE_LAYERS = {
			{"TIANDITU", "%4$d/%2$d/%3$d"}, {"TIANDITU_I", "%4$d/%2$d/%3$d"}, {"SATELLITE_CH", "%4$d/%2$d/%3$d"},
			{"SATELLITE", "%4$d/%2$d/%3$d"}, {"SATELLITE_H", "%4$d/%2$d/%3$d"},
			{"TERRAIN", "<level>/<lo>/<la>"}, {"GOOGLE_WHITE", "<level>/<lo>/<la>"}};

	Services(Store store) {
		super(store);
	}

	String session(int user) {
		String id = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
		JsonItem s = store.table("sessions").addArray(null);
		s.putString("sid", id);
		s.putLong("uid", user);
		return id;
	}

	List<String[]> lines(String file) {
		List<String[]> out = new ArrayList<>();
		String text = store.readText(file);
		if (text != null) {
			for (String l : text.split("\n")) {
				if (!l.trim().equals("") && !l.startsWith("#")) {
					out.add(l.trim().split("\\|", -1));
				}
			}
		}
		return out;
	}

	Object common(String m) throws Exception {
		switch (m) {
			case "checkVer": {
				// [0, status "" = up to date, message, host to use from now on, session]; with an .apk in the
				// data folder, status "warn" (a newer version to offer), the file's name as the message and its URL
				File[] apks = store.dir.listFiles((d, name) -> name.endsWith(".apk"));
				if (apks != null && apks.length > 0) {
					return list(0, "warn", apks[0].getName(), host, sid != null && uid >= 0 ? sid : session(0),
							"http://" + host + "/apk/" + apks[0].getName());
				}
				return list(0, "", "", host, sid != null && uid >= 0 ? sid : session(0));
			}
			case "InstallNotify":
			case "complain":
				store.table(m).addItem(req.clone());
				return list(0);
			case "uploadFile": {
				byte[] data = Store.bytes(req, "data");
				if (data == null) {
					return list(-1, "no data");
				}
				store.write(store.blob("uploads/" + store.blob("x", s("catalog")).getName(), s("name")), data);
				return list(0);
			}
			case "existStorageData": {
				// the app asks for one id at a time: "result" names it when it is held
				JsonItem r = JsonItem.createArray();
				r.putString("result", !s("ids").equals("") && store.blob("storage", s("ids")).exists() ? s("ids") : "");
				return r;
			}
			case "putStorageData": {
				byte[] data = Store.bytes(req, "data");
				if (data == null || s("id").equals("")) {
					return failure(-1, "no data");
				}
				store.write(store.blob("storage", s("id")), data);
				JsonItem r = JsonItem.createArray();
				r.putString("result", s("id"));
				return r;
			}
			case "getStorageData": {
				byte[] data = store.read(store.blob("storage", s("id")));
				return data == null ? new byte[0] : fitWidth(data, n("max_width"));
			}
			case "getWeatherEx": {
				// <data>/weather.txt: time (epoch seconds)|day_type|day_temp|day_wind|night_type|night_temp|night_wind
				// keyed, as the app's reply check reads a first unkeyed entry as a number
				JsonItem reply = JsonItem.createArray();
				JsonItem days = reply.addArray("data");
				for (String[] f : lines("weather.txt")) {
					if (f.length >= 7) {
						JsonItem d = days.addArray(null);
						d.putLong("time", Long.parseLong(f[0]));
						String[] keys = {"day_type", "day_temp", "day_wind", "night_type", "night_temp", "night_wind"};
						for (int k = 0; k < keys.length; k++) {
							d.putString(keys[k], f[k + 1]);
						}
					}
				}
				return days.size2() == 0 ? list() : reply;
			}
			case "regeo":
				return list(0, placeNear(n("lon"), n("lat"), n("coord_type")));
		}
		return null;
	}

	/** The name of the nearest shared point or rescue team within about 20 km, else the coordinates
	 *  ("lon,lat" in degrees). The point comes in the sender's coordinate type (the map's, 2 being
	 *  Mercator); shared points and teams are kept in 1/100000 degree (type 1). */
	String placeNear(int x, int y, int type) {
		app.GeoPoint at = new app.GeoPoint(x, y, (byte) type);
		at.convertTo((byte) 1);
		int lon = at.x, lat = at.y;
		String best = null;
		long bestD = 20000L * 20000L;
		JsonItem anchors = store.table("anchors");
		for (int i = 0; i < anchors.size2(); i++) {
			JsonItem a = anchors.getItem(i);
			long dx = Store.num(a, "lon", 0) - lon, dy = Store.num(a, "lat", 0) - lat;
			if (Store.num(a, "is_share", 0) == 1 && dx * dx + dy * dy < bestD) {
				bestD = dx * dx + dy * dy;
				best = Store.str(a, "name");
			}
		}
		for (String[] f : lines("rescue.txt")) {
			long dx = Integer.parseInt(f[1]) - lon, dy = Integer.parseInt(f[2]) - lat;
			if (dx * dx + dy * dy < bestD) {
				bestD = dx * dx + dy * dy;
				best = f[0];
			}
		}
		return best != null ? best : String.format("%.5f,%.5f", lon / 100000.0, lat / 100000.0);
	}

	static byte[] fitWidth(byte[] data, int maxWidth) {
		try {
			BufferedImage img = maxWidth > 0 ? ImageIO.read(new ByteArrayInputStream(data)) : null;
			if (img == null || img.getWidth() <= maxWidth) {
				return data;
			}
			int h = Math.max(1, img.getHeight() * maxWidth / img.getWidth());
			BufferedImage out = new BufferedImage(maxWidth, h, BufferedImage.TYPE_INT_RGB);
			out.getGraphics().drawImage(img.getScaledInstance(maxWidth, h, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", bos);
			return bos.toByteArray();
		} catch (Exception e) {
			return data;
		}
	}

	// ---------------- tracks ----------------

	/** The MD5 the app keeps for a .ltt file: its 0x10 block, else the MD5 of the file without 0x10/0x0C blocks. */
	static String trackMd5(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bos);
			out.writeInt(in.readInt());
			boolean first = true;
			while (in.available() > 0) {
				int key = in.readUnsignedShort();
				int len = in.readInt();
				if (len > in.available()) {
					break;
				}
				byte[] b = new byte[len];
				in.readFully(b);
				if (key == 0x10 && first) {
					return new String(b, "UTF-8");
				}
				first = false;
				if (key != 0x10 && key != 0x0C) {
					out.writeShort(key);
					out.writeInt(len);
					out.write(b);
				}
			}
			return Store.md5(bos.toByteArray());
		} catch (Exception e) {
			return Store.md5(data);
		}
	}

	JsonItem trackMeta(JsonItem t) {
		JsonItem o = Store.copy(t, null, "id", "track_name", "catalog");
		o.putLong("start_time", Store.num(t, "create_time", 0));
		o.putLong("length", 0);
		o.putLong("spend_time", 0);
		o.putString("start_city", "");
		o.putString("creator_name", store.nick(Store.num(t, "uid", 0)));
		return o;
	}

	JsonItem myTrack(int id) {
		JsonItem t = store.find("tracks", "id", id);
		return t != null && Store.num(t, "uid", 0) == me() ? t : null;
	}

	void setTrackName(JsonItem t, String full) {
		int cut = full.lastIndexOf('/');
		t.putString("group", cut < 0 ? "" : full.substring(0, cut));
		t.putString("track_name", full.substring(cut + 1));
	}

	Object track(String m) {
		switch (m) {
			case "addTrack": {
				JsonItem t = n("id") > 0 ? myTrack(n("id")) : null;
				byte[] data = Store.bytes(req, "data");
				if (t == null) {
					if (data == null) {
						return list(-1, "no track data");
					}
					t = store.table("tracks").addArray(null);
					t.putLong("id", store.nextId("track", 1));
					t.putLong("uid", me());
					t.putLong("create_time", now());
				}
				setTrackName(t, s("name"));
				t.putLong("catalog", n("catalog"));
				t.putLong("is_shared", n("is_shared"));
				if (data != null) {
					store.write(store.blob("tracks", Store.num(t, "id", 0) + ".ltt"), data);
					t.putString("track_md5", trackMd5(data));
					t.putLong("data_length", data.length);
				}
				return list(0, idMd5(t));
			}
			case "getCloudTrackList": {
				JsonItem r = keyed(0);
				JsonItem d = r.addArray("data");
				JsonItem all = store.table("tracks");
				String name = s("name");
				for (int i = 0; i < all.size2(); i++) {
					JsonItem t = all.getItem(i);
					String g = Store.str(t, "group", ""), full = g.equals("") ? Store.str(t, "track_name") : g + "/" + Store.str(t, "track_name");
					if (Store.num(t, "uid", 0) == me() && (name.equals("") || full.equals(name) || full.startsWith(name + "/") || g.equals(name))) {
						JsonItem o = d.addArray(null);
						o.putLong("track_id", Store.num(t, "id", 0));
						o.putString("track_md5", Store.str(t, "track_md5"));
						o.putLong("is_shared", Store.num(t, "is_shared", 0));
						o.putString("group", g);
						o.putString("track_name", Store.str(t, "track_name"));
						o.putLong("data_length", Store.num(t, "data_length", 0));
					}
				}
				return r;
			}
			case "downloadTrack": {
				JsonItem t = store.find("tracks", "id", n("id"));
				if (t == null || Store.num(t, "is_shared", 0) != 1 && Store.num(t, "uid", 0) != me()) {
					return keyed(-1);
				}
				JsonItem r = Store.copy(t, null, "id", "uid", "track_name", "track_md5", "group", "is_shared");
				r.putBytes("data", store.read(store.blob("tracks", Store.num(t, "id", 0) + ".ltt")));
				return r;
			}
			case "renameTrack":
			case "shareTrack":
			case "deleteTrack": {
				JsonItem t = myTrack(n("id"));
				if (t == null) {
					return list(-1, "no such track");
				}
				if (m.equals("renameTrack")) {
					setTrackName(t, s("name"));
				} else if (m.equals("shareTrack")) {
					t.putLong("is_shared", n("is_shared"));
				} else {
					store.table("tracks").removeItem(t);
					store.blob("tracks", n("id") + ".ltt").delete();
				}
				return list(0, n("id"));
			}
			case "saveAs": {
				JsonItem t = store.find("tracks", "id", n("id"));
				if (t == null || Store.num(t, "is_shared", 0) != 1 && Store.num(t, "uid", 0) != me()) {
					return list(-1, "no such track");
				}
				JsonItem c = t.clone();
				int id = store.nextId("track", 1);
				c.putLong("id", id);
				c.putLong("uid", me());
				c.putLong("is_shared", 0);
				c.putLong("create_time", now());
				store.table("tracks").addItem(c);
				store.write(store.blob("tracks", id + ".ltt"), store.read(store.blob("tracks", n("id") + ".ltt")));
				return list(0, id);
			}
			case "searchTrack": {
				JsonItem found = JsonItem.createArray();
				JsonItem all = store.table("tracks");
				for (int i = all.size2() - 1; i >= 0; i--) {
					JsonItem t = all.getItem(i);
					int owner = Store.num(t, "uid", 0);
					boolean visible = Store.num(t, "is_shared", 0) == 1 || owner == uid && uid > 0;
					if (visible && (n("user_id") <= 0 || owner == n("user_id"))
							&& (contains(Store.str(t, "track_name"), s("keyword")) || contains(Store.str(t, "group"), s("keyword"))
							|| contains(store.nick(owner), s("keyword")))
							&& (n("lon_width") <= 0 || crosses(t, new int[] {n("lon_start"), n("lat_start"), n("lon_width"), n("lat_width")}))) {
						found.addItem(trackMeta(t));
					}
				}
				return page(JsonItem.createArray(), null, slice(found, n("start"), n("page_size")));
			}
			case "getTracksAt": {
				// bboxes "x,y,w,h,x,y,...": one box a point of the caller's track, all of the first one's size
				String[] b = s("bboxes").split(",");
				JsonItem found = JsonItem.createArray();
				JsonItem all = store.table("tracks");
				for (int i = all.size2() - 1; i >= 0; i--) {
					JsonItem t = all.getItem(i);
					boolean hit = false;
					for (int k = 0; k + 1 < b.length && b.length >= 4 && !hit; k += k == 0 ? 4 : 2) {
						hit = crosses(t, new int[] {Integer.parseInt(b[k].trim()), Integer.parseInt(b[k + 1].trim()), Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim())});
					}
					if (hit && (Store.num(t, "is_shared", 0) == 1 || Store.num(t, "uid", 0) == uid && uid > 0)) {
						found.addItem(trackMeta(t));
					}
				}
				return page(JsonItem.createArray(), null, found);
			}
		}
		return null;
	}

	/** Whether a point of the stored track lies in the box {x, y, w, h} (coordinates as the app sends them, its type 2). */
	boolean crosses(JsonItem t, int[] box) {
		app.editor.GpsFile f = new app.editor.GpsFile();
		if (!f.readFromBytes(store.read(store.blob("tracks", Store.num(t, "id", 0) + ".ltt")))) {
			return false;
		}
		for (Object o : f.getItems()) {
			for (int i = 0; o instanceof app.map4.Track && i < ((app.map4.Track) o).getCount(); i++) {
				app.GeoPoint p = new app.GeoPoint(((app.map4.Track) o).getPoint(i));
				p.convertTo((byte) 2);
				if (inBox(p.x, p.y, box[0], box[1], box[2], box[3])) {
					return true;
				}
			}
		}
		return false;
	}

	JsonItem idMd5(JsonItem t) {
		JsonItem o = JsonItem.createArray();
		o.putLong("id", Store.num(t, "id", 0));
		o.putString("md5", Store.str(t, "track_md5", ""));
		return o;
	}

	static JsonItem slice(JsonItem items, int start, int size) {
		JsonItem out = JsonItem.createArray();
		for (int i = Math.max(0, start); i < items.size2() && (size <= 0 || out.size2() < size); i++) {
			out.addItem(items.getItem(i));
		}
		return out;
	}

	// ---------------- map ----------------

	Object map(String m) {
		switch (m) {
			case "GetTileURLPatternEx": {
				JsonItem r = JsonItem.createArray();
				for (String[] l : TILE_LAYERS) {
					JsonItem s = r.addArray(l[0]);
					s.putString("url", "http://" + host + "/tile/" + l[0] + "/" + l[1] + ".png");
					s.putLong("version", 1); // the generated tiles never change
					s.putString("cfg", "origin=LT");
					s.putLong("addSign", 0);
				}
				return r;
			}
			case "GetTileVersion": {
				JsonItem r = JsonItem.createArray();
				r.putLong("version", 1);
				return r;
			}
			case "getVectorMapFileDownloadRootUrls": {
				JsonItem r = JsonItem.createArray();
				Store.add(r.addArray("urls"), "http://" + host + "/vfile");
				return r;
			}
			case "getVectorMapFileListEx":
			case "getVectorMapFileListDaily":
				return fileList(s("type"), m.endsWith("Daily"));
		}
		return null;
	}

	/**
	 * The list of files under <data>/files/<type>/, described by its index.txt (name|x|y|w|h, and
	 * |daily for the daily list): first line the list version (newest file time), then
	 * name|size|x|y|w|h for each file present.
	 */
	JsonItem fileList(String type, boolean daily) {
		File folder = new File(new File(store.dir, "files"), type.replace("..", ""));
		List<String[]> index = lines("files/" + folder.getName() + "/index.txt");
		if (index.isEmpty()) {
			return keyed(-1);
		}
		long version = new File(folder, "index.txt").lastModified();
		StringBuilder rows = new StringBuilder();
		for (String[] f : index) {
			File file = new File(folder, f[0]);
			if (f.length >= 5 && file.isFile() && daily == (f.length > 5 && f[5].equals("daily"))) {
				version = Math.max(version, file.lastModified());
				rows.append(f[0]).append('|').append(file.length());
				for (int k = 1; k < 5; k++) {
					rows.append('|').append(f[k].trim());
				}
				rows.append('\n');
			}
		}
		JsonItem r = JsonItem.createArray();
		r.putString("data", (version / 1000) + "\n" + rows);
		return r;
	}

	// ---------------- location ----------------

	long putPosition(int who, JsonItem coord) {
		JsonItem p = store.find("positions", "uid", who);
		if (p == null) {
			p = store.table("positions").addArray(null);
			p.putLong("uid", who);
			p.putLong("moved", now());
		}
		int x = Store.num(coord, "x", 0), y = Store.num(coord, "y", 0);
		long dx = x - Store.num(p, "x", 0), dy = y - Store.num(p, "y", 0);
		if (dx * dx + dy * dy > 50 * 50) {
			p.putLong("moved", now());
		}
		p.putLong("x", x);
		p.putLong("y", y);
		p.putLong("type", Store.num(coord, "type", 1));
		p.putLong("height", n("height"));
		p.putLong("speed", n("speed"));
		p.putLong("course", n("course"));
		p.putLong("time", now());
		p.putString("city", placeNear(x, y, Store.num(coord, "type", 1)));
		store.moved.accept(who);
		return now() - Store.num(p, "moved", 0);
	}

	Object location(String m) {
		switch (m) {
			case "setCoord":
				return list(0, putPosition(me(), req.findItem("coord")));
			case "setCoordIGate":
				putPosition(n("user_id"), req.findItem("coord"));
				return list(0);
			case "getMutiCoords":
			case "getMutiCoordsWithUpload": {
				long still = m.endsWith("Upload") ? putPosition(me(), req.findItem("coord")) : -1;
				JsonItem fixes = JsonItem.createArray();
				int count = 0;
				for (String t : s("targets").split(",")) {
					JsonItem p = t.trim().matches("\\d+") ? store.find("positions", "uid", t.trim()) : null;
					if (p != null) {
						count++;
						Store.add(fixes, Store.num(p, "uid", 0), Store.num(p, "x", 0), Store.num(p, "y", 0), Store.num(p, "height", 0),
								Store.num(p, "speed", 0), Store.num(p, "time", 0), Store.num(p, "course", 0));
					}
				}
				JsonItem r = list(count);
				while (fixes.size2() > 0) {
					JsonItem f = fixes.getItem(0);
					fixes.removeItem(f);
					r.addItem(f);
				}
				return still >= 0 ? Store.add(r, still) : r;
			}
		}
		return null;
	}

	// ---------------- devices ----------------

	Object gps(String m) {
		switch (m) {
			case "regester": {
				JsonItem d = store.find("devices", "id", n("id"));
				if (d == null) {
					d = store.table("devices").addArray(null);
					d.putLong("id", n("id"));
					d.putString("war_exp_time", "0");
				}
				d.putString("full_id", s("fullID"));
				d.putString("type", s("type"));
				d.putString("ccid", s("ccid"));
				d.putString("sim_exp_time", date(now() + n("expYears") * 365L * 86400L));
				d.putLong("owner", uid);
				return list(0);
			}
			case "activeDevice": {
				JsonItem d = store.find("devices", "id", n("id"));
				if (d == null) {
					return list(-2, "device not registered");
				}
				d.putString("war_exp_time", s("expTime").equals("") ? date(now() + 365L * 86400L) : s("expTime"));
				return list(0);
			}
			case "getDeviceInfo": {
				JsonItem d = store.find("devices", "id", n("id"));
				JsonItem r = JsonItem.createArray();
				r.putLong("RESULT", d == null ? -1 : 0);
				if (d != null) {
					r.addItem(Store.copy(d, "DATA", "sim_exp_time", "war_exp_time"));
				}
				return r;
			}
			case "getModuleANO":
			case "getModuleALP": {
				// <data>/agps/ANO.dat, ALP.dat; RESULT is the file's version (its time)
				File f = new File(new File(store.dir, "agps"), m.substring(9) + ".dat");
				JsonItem r = JsonItem.createArray();
				byte[] data = store.read(f);
				r.putLong("RESULT", data == null ? 0 : (int) (f.lastModified() / 1000));
				if (data != null) {
					r.putBytes("DATA", data);
				}
				return r;
			}
		}
		return null;
	}

	Object rescue(String m) {
		if (!m.equals("rescueTeamList")) {
			return null;
		}
		// <data>/rescue.txt: name|lon|lat|phone|desc|logo, coordinates in 1/100000 degree
		List<String[]> teams = lines("rescue.txt");
		final int lon = n("lon"), lat = n("lat");
		teams.sort((a, b) -> Double.compare(Math.hypot(Integer.parseInt(a[1]) - lon, Integer.parseInt(a[2]) - lat),
				Math.hypot(Integer.parseInt(b[1]) - lon, Integer.parseInt(b[2]) - lat)));
		JsonItem r = JsonItem.createArray();
		JsonItem list = r.addArray("result");
		for (String[] f : teams) {
			JsonItem t = list.addArray(null);
			String[] keys = {"name", "lon", "lat", "phone", "desc", "logo"};
			for (int k = 0; k < keys.length; k++) {
				t.putString(keys[k], k < f.length ? f[k] : "");
			}
		}
		return r;
	}

	/** help.about, faq, agreement, privacy: <data>/help/<name>.txt, first line the title. */
	Object help(String m) {
		String text = store.readText("help/" + m + ".txt");
		if (text == null) {
			return list(-1, "no " + m + " text");
		}
		int nl = text.indexOf('\n');
		JsonItem r = list(0, nl < 0 ? m : text.substring(0, nl), nl < 0 ? text : text.substring(nl + 1));
		r.putString("result", nl < 0 ? text : text.substring(nl + 1));
		return r;
	}

	/** The licence server stand-in: every request is refused. */
	Object license(String m) {
		if (m.equals("getAvailableLicense")) {
			JsonItem r = JsonItem.createArray();
			r.putString("result", "");
			return r;
		}
		JsonItem r = failure(-1, "licence refused");
		r.putLong("result", -1);
		return r;
	}

	/** Products from <data>/shop.txt (id|name|price); an order is recorded and stays unpaid. */
	Object shop(String m) {
		JsonItem r = JsonItem.createArray();
		if (m.equals("getProductInfoEx")) {
			JsonItem list = r.addArray("RESULT");
			for (String[] f : lines("shop.txt")) {
				JsonItem p = list.addArray(null);
				p.putString("id", f[0]);
				p.putString("name", f.length > 1 ? f[1] : f[0]);
				p.putString("price", f.length > 2 ? f[2] : "0");
			}
			return r;
		} else if (m.equals("createLicenseOrder")) {
			JsonItem o = r.addArray("RESULT");
			boolean known = false;
			for (String[] f : lines("shop.txt")) {
				known |= f[0].equals(s("product_id"));
			}
			if (!known) {
				o.putLong("trade_no", 0);
				return r;
			}
			JsonItem order = store.table("orders").addArray(null);
			int no = store.nextId("order", 1000);
			order.putLong("trade_no", no);
			order.putLong("uid", me());
			order.putString("product_id", s("product_id"));
			order.putString("sn", s("sn"));
			order.putLong("pay_method", n("pay_method"));
			order.putString("state", "unpaid");
			o.putLong("trade_no", no);
			o.putString("url", "http://" + host + "/pay?trade_no=" + no);
			o.putLong("pay_method", n("pay_method"));
			return r;
		}
		return null;
	}
}
