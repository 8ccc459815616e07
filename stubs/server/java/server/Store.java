// Stand-in for the app's server: the state behind it. Records are app.json.JsonItem trees (the
// protocol's own binary form), kept in memory and written to <data>/state.dat after each request;
// binary payloads (storage data, tracks, event tracks) are files under the data folder.
package server;

import app.json.JsonItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

class Store {
	final File dir;
	/** root: users, sessions, events, anchors, photos, tracks, devices, orders, counters... */
	final JsonItem root = JsonItem.createArray();
	/** user id -> last request time (ms); presence is not persisted */
	final Map<Integer, Long> lastSeen = new HashMap<>();
	/** told the user or tracker id whose position location.* just stored */
	java.util.function.IntConsumer moved = id -> { };

	Store(File dir) {
		this.dir = dir;
		dir.mkdirs();
		byte[] state = read(new File(dir, "state.dat"));
		if (state != null) {
			root.parseBytes(state);
		}
	}

	void save() {
		write(new File(dir, "state.dat"), root.toBytes());
	}

	/** A named list (or map) under the root, created on first use. */
	JsonItem table(String name) {
		JsonItem t = root.findItem(name);
		return t != null ? t : root.addArray(name);
	}

	int nextId(String counter, int first) {
		JsonItem c = table("counters");
		int id = Math.max(num(c, counter, first - 1) + 1, first);
		c.putLong(counter, id);
		return id;
	}

	/** First record of a table whose field equals value (numbers and text compared as text). */
	JsonItem find(String table, String field, Object value) {
		JsonItem t = table(table);
		for (int i = 0; i < t.size2(); i++) {
			JsonItem r = t.getItem(i);
			String v = str(r, field);
			if (v != null && v.equals(String.valueOf(value))) {
				return r;
			}
		}
		return null;
	}

	JsonItem user(int id) {
		return find("users", "id", id);
	}

	String nick(int uid) {
		JsonItem u = user(uid);
		return u == null ? String.valueOf(uid) : str(u, "nick_name");
	}

	boolean online(int uid) {
		Long t = lastSeen.get(uid);
		return t != null && System.currentTimeMillis() - t < 180000L;
	}

	/** Queues a message for a user; message.getMsg hands the queue over and empties it. */
	void push(int to, String type, int sender, JsonItem body) {
		JsonItem q = table("queues");
		JsonItem mine = q.findItem("q" + to);
		if (mine == null) {
			mine = q.addArray("q" + to);
		}
		JsonItem m = mine.addArray(null);
		m.putString("type", type);
		m.putString("sendDate", String.valueOf(System.currentTimeMillis() / 1000));
		m.putLong("sender", sender);
		body.setKey("body");
		m.addItem(body);
	}

	/** A server command (sender 10000) with action and data, as MessagePoller dispatches them. */
	void command(int to, String action, JsonItem data) {
		JsonItem body = JsonItem.createArray();
		body.putString("action", action);
		data.setKey("data");
		body.addItem(data);
		push(to, "cmd", 10000, body);
	}

	// ---- blobs ----
	File blob(String folder, String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (Character.isLetterOrDigit(c) && c < 128 || c == '.' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append('%').append(Integer.toHexString(c));
			}
		}
		File d = new File(dir, folder);
		d.mkdirs();
		return new File(d, sb.toString());
	}

	byte[] read(File f) {
		try {
			return f.exists() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	void write(File f, byte[] data) {
		try {
			Files.write(f.toPath(), data);
		} catch (IOException e) {
			System.err.println("cannot write " + f + ": " + e);
		}
	}

	String readText(String name) {
		byte[] b = read(new File(dir, name));
		return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	// ---- JsonItem helpers ----
	static String str(JsonItem o, String key) {
		try {
			JsonItem i = o == null ? null : o.findItem(key);
			return i == null ? null : i.getString();
		} catch (Exception e) {
			return null;
		}
	}

	static String str(JsonItem o, String key, String def) {
		String s = str(o, key);
		return s == null ? def : s;
	}

	static int num(JsonItem o, String key, int def) {
		try {
			JsonItem i = o == null ? null : o.findItem(key);
			return i == null ? def : (int) i.getLong();
		} catch (Exception e) {
			return def;
		}
	}

	static byte[] bytes(JsonItem o, String key) {
		JsonItem i = o == null ? null : o.findItem(key);
		if (i == null || !(i.getValue() instanceof byte[])) {
			return null;
		}
		return (byte[]) i.getValue();
	}

	/** Appends unkeyed values: numbers, strings, byte arrays or items. */
	static JsonItem add(JsonItem list, Object... values) {
		for (Object v : values) {
			if (v instanceof JsonItem) {
				list.addItem((JsonItem) v);
			} else if (v instanceof byte[]) {
				list.addItem(new JsonItem(9, null, v));
			} else if (v instanceof Number) {
				JsonItem i = new JsonItem();
				i.setLong(((Number) v).longValue());
				list.addItem(i);
			} else {
				list.addItem(new JsonItem(10, null, v == null ? "" : v.toString()));
			}
		}
		return list;
	}

	/** A keyed copy of the given fields of a record. */
	static JsonItem copy(JsonItem src, String key, String... fields) {
		JsonItem out = JsonItem.createNamedArray(key);
		for (String f : fields) {
			JsonItem i = src.findItem(f);
			if (i != null) {
				JsonItem c = JsonItem.createArray();
				c.addItem(i);
				out.addItem(c.clone().getItem(0));
			}
		}
		return out;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
