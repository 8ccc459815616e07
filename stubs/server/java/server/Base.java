// Stand-in for the app's server: what every request group shares (the request being answered,
// its user and host, and the reply shapes the app's callers parse).
package server;

import app.json.JsonItem;

import java.text.SimpleDateFormat;
import java.util.Date;

abstract class Base {
	/** Thrown where a request needs a logged-in session; answered with the login-screen code. */
	static class NeedLogin extends RuntimeException {
	}

	final Store store;
	JsonItem req;
	int uid;
	String sid;
	/** host[:port] the app used to reach this server, for URLs that point back at it */
	String host;

	Base(Store store) {
		this.store = store;
	}

	String s(String key) {
		return Store.str(req, key, "");
	}

	int n(String key) {
		return Store.num(req, key, 0);
	}

	int me() {
		if (uid <= 0) {
			throw new NeedLogin();
		}
		return uid;
	}

	JsonItem myUser() {
		return store.user(me());
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	/** Positional reply: [values...]. */
	static JsonItem list(Object... values) {
		return Store.add(JsonItem.createArray(), values);
	}

	/** Keyed reply {error: code, ...}. */
	static JsonItem keyed(int error) {
		JsonItem r = JsonItem.createArray();
		r.putLong("error", error);
		return r;
	}

	/** Keyed failure {error: {code, msg}}. */
	static JsonItem failure(int code, String msg) {
		JsonItem r = JsonItem.createArray();
		JsonItem e = r.addArray("error");
		e.putLong("code", code);
		e.putString("msg", msg);
		return r;
	}

	/** {count, data[...]} under the given key (null for the reply itself). */
	static JsonItem page(JsonItem into, String key, JsonItem items) {
		JsonItem d = key == null ? into : into.addArray(key);
		d.putLong("count", items.size2());
		items.setKey("data");
		d.addItem(items);
		return into;
	}

	static boolean contains(String text, String part) {
		return part == null || part.equals("") || text != null && text.toLowerCase().contains(part.toLowerCase());
	}

	static boolean inBox(int x, int y, int left, int bottom, int w, int h) {
		return x >= left && x <= left + w && y >= bottom && y <= bottom + h;
	}
}
