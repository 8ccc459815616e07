// Stand-in for the app's server: the dispatcher ("rs" = group.method, one Java method per group)
// and the social groups (user.*, message.*, event.*, poi.*). Accounts, sessions, contacts,
// message queues, events with members, bulletin, track and waypoints, favourite points, photos
// and comments are all built by the requests themselves. Text messages to users arrive through
// message.getMsg; server commands (joins, invites, group chat) come from sender 10000.
package server;

import app.json.JsonItem;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers the app's decoded requests against one shared Store. handle resolves the caller's
 * session to a uid, splits "rs" into a group and a method, and routes to a per-group method that
 * reads request fields and edits store tables. The request, session, host and uid are put in
 * inherited fields under the store lock, so the group methods read them only while handle holds
 * that lock. Notices to other users go through store.command or store.push and wait in their
 * queues until fetched. store.save runs after every request, failed ones included.
 */
class Api extends Services {
	/**
	 * eventJson copies exactly these keys from a stored event into each event reply, so a stored
	 * field reaches the app only if it is listed here.
	 */
	static final String[] EVENT_FIELDS = {"id", "name", "catalog", "creator_id", "description", "create_time", "start_time",
			"end_time", "last_join_time", "city", "max_members", "longitude", "latitude", "logo"};

	Api(Store store) {
		super(store);
	}

	/** Answers one decoded request: a JsonItem reply's bytes, or raw bytes (common.getStorageData, poi.getPhotoComments). */
	byte[] handle(JsonItem request, String session, String host) {
		if ("user.contactAddReply".equals(request.getStringByKey("rs"))) {
			// storing an accept (the request dropped, both contacts added, the requester told) takes a while, as a
			// server's writes do, and requests sent meanwhile are answered from the state before it
			try { Thread.sleep(500); } catch (InterruptedException e) { }
		}
		// The lock covers the whole request, so the per-request fields and the tables can't be
		// changed by another caller midway. The accept delay above runs before the lock, which is
		// why other requests are served while it sleeps.
		synchronized (store) {
			req = request;
			sid = session;
			this.host = host;
			JsonItem s = session == null ? null : store.find("sessions", "sid", session);
			// A missing session, or one with no stored session record, gives uid -1; only a
			// positive uid stamps lastSeen.
			uid = s == null ? -1 : Store.num(s, "uid", -1);
			if (uid > 0) {
				store.lastSeen.put(uid, System.currentTimeMillis());
			}
			String rs = s("rs");
			int dot = rs.indexOf('.');
			// For "user.loginEx" the group is "user" and m is "loginEx". With no dot, indexOf
			// gives -1, so the group is "" (an unknown request) and m is the whole of rs.
			String group = dot < 0 ? "" : rs.substring(0, dot), m = rs.substring(dot + 1);
			Object r;
			try {
				switch (group) {
					case "common": r = common(m); break;
					case "user": r = user(m); break;
					case "message": r = message(m); break;
					case "event": r = event(m); break;
					case "poi": r = poi(m); break;
					case "track": r = track(m); break;
					case "map": r = map(m); break;
					case "location": r = location(m); break;
					case "gps": r = gps(m); break;
					case "rescue": r = rescue(m); break;
					case "help": r = help(m); break;
					case "license": r = license(m); break;
					case "shop": r = shop(m); break;
					default: r = null;
				}
				// Each group method returns null for a method it doesn't know; that, like an
				// unknown group, becomes a -1 reply naming rs.
				if (r == null) {
					r = list(-1, "unknown request " + rs);
				}
			} catch (NeedLogin e) {
				// -100 first opens the login screen for positional callers, error.code 100 for keyed ones
				r = list(-100);
				((JsonItem) r).addItem(failure(100, "login needed").getItem(0));
			} catch (Exception e) {
				// Any other failure is answered as -1 with the exception's text instead of
				// escaping, and its stack trace goes to standard error.
				e.printStackTrace();
				r = list(-1, String.valueOf(e));
			}
			store.save();
			// Raw byte results (the deflated or plain-text answers) pass through as they are; any
			// other result must be a JsonItem.
			return r instanceof byte[] ? (byte[]) r : ((JsonItem) r).toBytes();
		}
	}

	// ---------------- user ----------------

	static String hash(String pass) {
		// The same hash both stores and checks passwords, so changing the prefix makes every
		// stored password fail at login.
		return Store.md5(("stub-server:" + pass).getBytes(StandardCharsets.UTF_8));
	}

	JsonItem findAccount(String acct) {
		JsonItem u = store.find("users", "account", acct);
		// The phone lookup is skipped for an empty string, because accounts are created with
		// phone_num "" and would all match it.
		if (u == null && !acct.equals("")) {
			u = store.find("users", "phone_num", acct);
		}
		// The id is tried last and only for all-digit input: "10001" that is neither an account
		// nor a phone finds user 10001.
		return u != null || !acct.matches("\\d+") ? u : store.find("users", "id", acct);
	}

	JsonItem newUser(String account, String pass, String nick) {
		JsonItem u = store.table("users").addArray(null);
		u.putLong("id", store.nextId("user", 10001));
		u.putString("account", account);
		u.putString("pass", hash(pass));
		// An empty nick falls back to the account name. Phone and face start as "" and "0", and
		// callers overwrite them afterwards (regesterEx, setPasswordBySMS).
		u.putString("nick_name", nick.equals("") ? account : nick);
		u.putString("phone_num", "");
		u.putString("face", "0");
		return u;
	}

	boolean codeOk(String phone, String code) {
		JsonItem c = store.find("sms", "phone", phone);
		// A code is accepted while less than 1800 has passed since sendVerifySMS stamped it, both
		// times taken from now(). Only setPasswordBySMS deletes the record, so after registering
		// or changing a phone number the code still works until it expires or is replaced.
		return c != null && Store.str(c, "code").equals(code) && now() - Store.num(c, "time", 0) < 1800;
	}

	JsonItem contact(int owner, int friend) {
		JsonItem all = store.table("contacts");
		for (int i = 0; i < all.size2(); i++) {
			JsonItem c = all.getItem(i);
			// Contacts are one-way rows (owner to user_id), so a mutual friendship is two rows and
			// this finds only one direction.
			if (Store.num(c, "owner", 0) == owner && Store.num(c, "user_id", 0) == friend) {
				return c;
			}
		}
		return null;
	}

	void addContact(int owner, int friend) {
		// Duplicates and unknown users are skipped. The nick and phone are copied at this moment,
		// so a later change to the user doesn't reach existing rows; contactModify edits them.
		if (contact(owner, friend) == null && store.user(friend) != null) {
			JsonItem c = store.table("contacts").addArray(null);
			c.putLong("owner", owner);
			c.putLong("user_id", friend);
			c.putString("nick_name", store.nick(friend));
			c.putString("phone_num", Store.str(store.user(friend), "phone_num", ""));
			c.putString("group", "");
		}
	}

	JsonItem userBrief(int id) {
		JsonItem d = JsonItem.createArray();
		d.putLong("user_id", id);
		d.putString("nick_name", store.nick(id));
		return d;
	}

	Object user(String m) {
		switch (m) {
			case "loginEx": {
				JsonItem u = findAccount(s("acct"));
				if (u == null || !Store.str(u, "pass").equals(hash(s("pass")))) {
					return list(-1, "wrong account or password");
				}
				int id = Store.num(u, "id", 0);
				// A positional reply: status, session, user id, 0, nick. Keyed extras follow under
				// ext_info.
				JsonItem r = list(0, session(id), id, 0, Store.str(u, "nick_name"));
				JsonItem ext = r.addArray("ext_info");
				if (Store.num(u, "anchor_check", 0) == 1) {
					ext.addArray("right").putLong("anchor_check", 1);
				}
				ext.putLong("leader_level", Store.num(u, "leader_level", 0));
				ext.putLong("vip_level", 0);
				ext.putLong("show_vip_menu", 1); // the shop (licence, order and pay) is offered to every account
				ext.putString("trial", "");
				r.putString("poc_server", host.replaceAll(":\\d+$", ""));
				store.lastSeen.put(id, System.currentTimeMillis());
				return r;
			}
			case "regesterEx": {
				String acct = s("account");
				if (acct.equals("") || s("passwd").equals("")) {
					return list(-1, "account and password needed");
				}
				// && binds tighter than ||: refused when the account is taken, or when a phone
				// number is given and already in use.
				if (findAccount(acct) != null || !s("phone_num").equals("") && store.find("users", "phone_num", s("phone_num")) != null) {
					return list(-1, "account exists");
				}
				// The code is checked only when a code record exists for that phone; with none,
				// registration goes ahead without a code.
				if (store.find("sms", "phone", s("phone_num")) != null && !codeOk(s("phone_num"), s("verify_code"))) {
					return list(-1, "wrong verification code");
				}
				JsonItem u = newUser(acct, s("passwd"), s("nick_name"));
				u.putString("phone_num", s("phone_num"));
				u.putString("face", String.valueOf(n("logo")));
				return list(0, acct);
			}
			case "sendVerifySMS": {
				// No SMS can leave this machine: the code is written to the console and <data>/sms.log.
				String code = String.format("%06d", new Random().nextInt(1000000));
				// One record per phone: a new code replaces the old one and restarts its time
				// window.
				JsonItem c = store.find("sms", "phone", s("phone_num"));
				if (c == null) {
					c = store.table("sms").addArray(null);
					c.putString("phone", s("phone_num"));
				}
				c.putString("code", code);
				c.putLong("time", now());
				String line = date(now()) + " SMS to " + s("phone_num") + ": " + s("msg") + " " + code + "\n";
				System.out.print(line);
				try (FileOutputStream out = new FileOutputStream(new java.io.File(store.dir, "sms.log"), true)) {
					out.write(line.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					System.err.println(e);
				}
				return list(0);
			}
			case "setPasswordBySMS": {
				if (!codeOk(s("phone_id"), s("verify_code"))) {
					return list(-1, "wrong verification code");
				}
				JsonItem u = store.find("users", "phone_num", s("phone_id"));
				if (u == null) {
					// An unknown phone creates an account named after the phone. newUser already
					// hashes the password, and the next line sets it again for an existing user.
					u = newUser(s("phone_id"), s("passwd"), s("phone_id"));
					u.putString("phone_num", s("phone_id"));
				}
				u.putString("pass", hash(s("passwd")));
				// The code record is removed once used, so the same code can't reset the password
				// twice.
				store.table("sms").removeItem(store.find("sms", "phone", s("phone_id")));
				return list(0);
			}
			case "changeMobileNum": {
				JsonItem u = myUser();
				// The password is checked before the code, so a wrong password is reported even
				// when the code is also wrong.
				if (!Store.str(u, "pass").equals(hash(s("passwd")))) {
					return list(-1, "wrong password");
				}
				if (!codeOk(s("phone_id"), s("verify_code"))) {
					return list(-1, "wrong verification code");
				}
				JsonItem other = store.find("users", "phone_num", s("phone_id"));
				if (other != null && other != u) {
					return list(-1, "phone number in use");
				}
				u.putString("phone_num", s("phone_id"));
				return list(0);
			}
			case "getUserInfo": {
				JsonItem u = myUser();
				JsonItem r = JsonItem.createArray();
				JsonItem d = Store.copy(u, "data", "account", "comm");
				d.putString("id", String.valueOf(Store.num(u, "id", 0)));
				// Every non-digit is turned into 0 before parsing: a face "a7" becomes "07", which
				// gives 7.
				d.putLong("face", Integer.parseInt(Store.str(u, "face", "0").replaceAll("\\D", "0")));
				d.putString("nickname", Store.str(u, "nick_name"));
				d.putLong("leader_level", Store.num(u, "leader_level", 0));
				r.addItem(d);
				return r;
			}
			case "setUserInfo": {
				JsonItem u = myUser();
				u.putString("face", String.valueOf(n("face")));
				u.putString("nick_name", s("nick_name").equals("") ? Store.str(u, "nick_name") : s("nick_name"));
				u.putString("comm", s("comm"));
				JsonItem r = JsonItem.createArray();
				r.putLong("result", 0);
				return r;
			}
			case "changeFace":
				myUser().putString("face", s("face"));
				return list(0);
			case "cancelAccount": {
				// The id is taken before the user row goes, because myUser can no longer find it
				// afterwards.
				int id = me();
				store.table("users").removeItem(myUser());
				for (String t : new String[]{"sessions", "contacts", "members", "positions"}) {
					JsonItem all = store.table(t);
					// The loop walks backwards so that removing a row doesn't shift the rows still
					// to be checked. A row goes if any of uid, owner or user_id is this user.
					for (int i = all.size2() - 1; i >= 0; i--) {
						JsonItem r = all.getItem(i);
						if (Store.num(r, "uid", 0) == id || Store.num(r, "owner", 0) == id || Store.num(r, "user_id", 0) == id) {
							all.removeItem(r);
						}
					}
				}
				return list(0);
			}
			case "getNickName": {
				JsonItem r = JsonItem.createArray();
				r.putString("data", store.nick(n("user_id")));
				return r;
			}
			case "contactListEx": {
				JsonItem items = JsonItem.createArray();
				JsonItem all = store.table("contacts");
				for (int i = 0; i < all.size2(); i++) {
					JsonItem c = all.getItem(i);
					if (Store.num(c, "owner", 0) == me()) {
						JsonItem o = Store.copy(c, null, "user_id", "nick_name", "phone_num", "group");
						// The face comes from the friend's current user record, not from the
						// contact row.
						o.putString("face", Store.str(store.user(Store.num(c, "user_id", 0)), "face", "0"));
						items.addItem(o);
					}
				}
				return page(keyed(0), "data", items);
			}
			case "contactAddRequest": {
				// friend_id may be an account name, a phone number or a numeric id, as findAccount
				// resolves them. A repeated request adds another friendreq row each time.
				JsonItem f = findAccount(s("friend_id"));
				if (f == null) {
					return list(-1, "no such user");
				}
				int fid = Store.num(f, "id", 0);
				if (fid == me() || contact(me(), fid) != null) {
					return list(-2, "already a contact");
				}
				JsonItem p = store.table("friendreq").addArray(null);
				p.putLong("from", me());
				p.putLong("to", fid);
				JsonItem d = userBrief(me());
				d.putString("verify_msg", s("verify_msg"));
				store.command(fid, "friend.add.request", d);
				return list(0);
			}
			case "contactAddReply": {
				JsonItem all = store.table("friendreq");
				// Walking backwards handles the newest matching request. Only that one row is
				// removed, and the requester is told the agree value either way.
				for (int i = all.size2() - 1; i >= 0; i--) {
					JsonItem p = all.getItem(i);
					if (Store.num(p, "from", 0) == n("friend_id") && Store.num(p, "to", 0) == me()) {
						all.removeItem(p);
						if (n("agree") == 1) {
							addContact(me(), n("friend_id"));
							addContact(n("friend_id"), me());
						}
						JsonItem d = userBrief(me());
						d.putLong("agree", n("agree"));
						store.command(n("friend_id"), "friend.add.reply", d);
						return list(0);
					}
				}
				return list(-1, "no such request");
			}
			case "contactDelete": {
				JsonItem c = contact(me(), n("friend_id"));
				if (c == null) {
					return list(-1, "no such contact");
				}
				store.table("contacts").removeItem(c);
				return list(0);
			}
			case "contactModify": {
				JsonItem c = contact(me(), n("friend_id"));
				if (c == null) {
					return list(-1, "no such contact");
				}
				c.putString("nick_name", s("nick_name"));
				c.putString("phone_num", s("phone_num"));
				c.putString("group", s("group"));
				return list(0);
			}
			case "getOnlineFriends": {
				// user_id 0: my contacts and the members of my events; else the members of that event
				JsonItem r = JsonItem.createArray();
				JsonItem users = r.addArray("users");
				// The TreeSet drops repeated ids and sorts them ascending. The caller is left out
				// of the result.
				java.util.Set<Integer> ids = new java.util.TreeSet<>();
				JsonItem all = store.table("members");
				for (int i = 0; i < all.size2(); i++) {
					int e = Store.num(all.getItem(i), "event_id", 0);
					// With user_id 0 it collects members of every event the caller belongs to;
					// otherwise user_id is taken as an event id and only that event's members are
					// collected.
					if (n("user_id") == 0 ? member(e, me()) : e == n("user_id")) {
						ids.add(Store.num(all.getItem(i), "user_id", 0));
					}
				}
				if (n("user_id") == 0) {
					all = store.table("contacts");
					for (int i = 0; i < all.size2(); i++) {
						if (Store.num(all.getItem(i), "owner", 0) == me()) {
							ids.add(Store.num(all.getItem(i), "user_id", 0));
						}
					}
				}
				for (int id : ids) {
					if (id != me() && store.online(id)) {
						Store.add(users, id);
					}
				}
				return r;
			}
			case "getFriendsCity": {
				JsonItem r = JsonItem.createArray();
				JsonItem cities = r.addArray("citys");
				JsonItem all = store.table("contacts");
				for (int i = 0; i < all.size2(); i++) {
					JsonItem c = all.getItem(i);
					JsonItem p = store.find("positions", "uid", Store.num(c, "user_id", 0));
					if (Store.num(c, "owner", 0) == me() && p != null) {
						JsonItem o = cities.addArray(null);
						o.putLong("user_id", Store.num(c, "user_id", 0));
						o.putString("city", Store.str(p, "city", ""));
						// update_time is an age: now() minus the time of the friend's first
						// position row.
						o.putLong("update_time", now() - Store.num(p, "time", 0));
					}
				}
				return r;
			}
			case "getExportTimesAvailable":
			case "addActionExportMap": {
				// export quota: nothing here sells one, so it stays as the account holds it
				JsonItem u = myUser();
				int left = Store.num(u, "export_times", 0);
				// Only addActionExportMap spends a use, and never below 0; the other method just
				// reports what is left.
				if (m.equals("addActionExportMap") && left > 0) {
					u.putLong("export_times", --left);
				}
				JsonItem r = JsonItem.createArray();
				r.putLong("times_left", left);
				return r;
			}
			case "recommend": {
				JsonItem found = JsonItem.createArray();
				JsonItem all = store.table("tracks");
				// Walking backwards lists the newest shared tracks first, leaving out the caller's
				// own; start and page_size then pick one page of them.
				for (int i = all.size2() - 1; i >= 0; i--) {
					JsonItem t = all.getItem(i);
					if (Store.num(t, "is_shared", 0) == 1 && Store.num(t, "uid", 0) != uid) {
						found.addItem(trackMeta(t));
					}
				}
				return page(JsonItem.createArray(), "tracks", slice(found, n("start"), n("page_size")));
			}
		}
		return null;
	}

	// ---------------- message ----------------

	Object message(String m) {
		if (m.equals("getMsg")) {
			JsonItem q = store.table("queues");
			// Each user's queue is one item keyed "q" + id. It is removed and renamed "msgs"
			// inside the reply, so every message is delivered once; with no queue the reply has an
			// empty msgs array.
			JsonItem mine = q.findItem("q" + me());
			JsonItem r = list(0);
			if (mine == null) {
				r.addArray("msgs");
			} else {
				q.removeItem(mine);
				mine.setKey("msgs");
				r.addItem(mine);
			}
			return r;
		} else if (m.equals("sendMsg")) {
			if (store.user(n("recv_id")) == null) {
				return list(-1, "no such user");
			}
			// An empty type is sent as "text".
			store.push(n("recv_id"), s("type").equals("") ? "text" : s("type"), me(), new JsonItem(10, null, s("body")));
			return list(0);
		}
		return null;
	}

	// ---------------- event ----------------

	JsonItem memberRow(int event, int user) {
		JsonItem all = store.table("members");
		for (int i = 0; i < all.size2(); i++) {
			JsonItem r = all.getItem(i);
			if (Store.num(r, "event_id", 0) == event && Store.num(r, "user_id", 0) == user) {
				return r;
			}
		}
		return null;
	}

	boolean member(int event, int user) {
		return memberRow(event, user) != null;
	}

	java.util.List<Integer> members(int event) {
		java.util.List<Integer> out = new java.util.ArrayList<>();
		JsonItem all = store.table("members");
		for (int i = 0; i < all.size2(); i++) {
			if (Store.num(all.getItem(i), "event_id", 0) == event) {
				out.add(Store.num(all.getItem(i), "user_id", 0));
			}
		}
		return out;
	}

	void join(JsonItem ev, int user) {
		// Joining twice does nothing. The row is added first and members(id) then includes the
		// newcomer, who is skipped, so each other member gets a fresh notice.
		int id = Store.num(ev, "id", 0);
		if (member(id, user)) {
			return;
		}
		JsonItem r = store.table("members").addArray(null);
		r.putLong("event_id", id);
		r.putLong("user_id", user);
		r.putString("nick_name", store.nick(user));
		r.putString("phone_num", Store.str(store.user(user), "phone_num", ""));
		for (int other : members(id)) {
			if (other != user) {
				JsonItem d = eventNote(ev, user);
				d.putString("phone_num", Store.str(r, "phone_num"));
				d.putString("city", Store.str(ev, "city", ""));
				d.putLong("creator_id", Store.num(ev, "creator_id", 0));
				store.command(other, "event.notify.join", d);
			}
		}
	}

	/** {user_id, nick_name, event_id, event_name}: the data of every event command. */
	JsonItem eventNote(JsonItem ev, int user) {
		JsonItem d = userBrief(user);
		d.putLong("event_id", Store.num(ev, "id", 0));
		d.putString("event_name", Store.str(ev, "name", ""));
		return d;
	}

	JsonItem eventJson(JsonItem ev, String key) {
		JsonItem o = Store.copy(ev, key, EVENT_FIELDS);
		// The member count is computed at reply time from the members table, not stored on the
		// event.
		o.putLong("current_members", members(Store.num(ev, "id", 0)).size());
		return o;
	}

	JsonItem eventReply(JsonItem ev) {
		JsonItem r = keyed(0);
		r.addItem(eventJson(ev, "data"));
		return r;
	}

	void setEventFields(JsonItem ev) {
		// Every call overwrites all seven text and three numeric fields from the request, so a
		// field the request leaves out is replaced by whatever s or n gives for it. The track blob
		// is written only when track_data is present; eventGetTrack reads it back.
		for (String k : new String[]{"name", "catalog", "description", "city", "last_join_time", "start_time", "end_time"}) {
			ev.putString(k, s(k));
		}
		for (String k : new String[]{"max_members", "longitude", "latitude"}) {
			ev.putLong(k, n(k));
		}
		byte[] track = Store.bytes(req, "track_data");
		if (track != null) {
			store.write(store.blob("events", Store.num(ev, "id", 0) + ".track"), track);
		}
	}

	Object event(String m) {
		int me = me();
		if (m.equals("eventList") || m.equals("eventSearch")) {
			JsonItem items = JsonItem.createArray();
			JsonItem all = store.table("events");
			for (int i = 0; i < all.size2(); i++) {
				JsonItem ev = all.getItem(i);
				// a search term matches the id, name, description, city or catalog
				String terms = Store.num(ev, "id", 0) + "\n" + Store.str(ev, "name") + "\n" + Store.str(ev, "description") + "\n"
						+ Store.str(ev, "city") + "\n" + Store.str(ev, "catalog");
				// eventList returns the caller's events. For eventSearch all three of city,
				// catalog and keyword must match the joined text.
				boolean hit = m.equals("eventList") ? member(Store.num(ev, "id", 0), me)
						: contains(terms, s("city")) && contains(terms, s("catalog")) && contains(terms, s("keyword"));
				if (hit) {
					items.addItem(eventJson(ev, null));
				}
			}
			if (m.equals("eventSearch") && n("page_size") > 0) {
				// Only a search with a positive page_size is paged: page 2 with page_size 10
				// starts at the 20th hit.
				items = slice(items, n("page") * n("page_size"), n("page_size"));
			}
			return page(keyed(0), "data", items);
		}
		if (m.equals("eventCreate")) {
			JsonItem ev = store.table("events").addArray(null);
			ev.putLong("id", store.nextId("event", 1));
			ev.putLong("creator_id", me);
			ev.putString("create_time", date(now()));
			ev.putString("logo", "");
			setEventFields(ev);
			// The creator becomes the first member; as the only member there is no one else to
			// notify.
			join(ev, me);
			return eventReply(ev);
		}
		if (m.startsWith("eventAnchor")) {
			return eventAnchor(m);
		}
		// The modify, logo and bulletin methods name the event "id"; all the others send
		// "event_id".
		int id = n(m.equals("eventModify") || m.equals("eventLogoModify") || m.startsWith("eventBulletin") ? "id" : "event_id");
		JsonItem ev = store.find("events", "id", id);
		if (ev == null) {
			// A join request to a missing event gets a bare -1 code, while the other methods get
			// -1 with a message.
			return m.equals("eventJoinRequest") ? keyed(-1) : failure(-1, "no such event");
		}
		boolean creator = Store.num(ev, "creator_id", 0) == me;
		switch (m) {
			case "eventModify":
			case "eventLogoModify":
				if (!creator) {
					return keyed(-4);
				}
				if (m.equals("eventModify")) {
					setEventFields(ev);
				} else {
					// The time in the name gives each upload a new storage name, so an earlier
					// logo file is never overwritten.
					String logo = "event_logo_" + id + "_" + now();
					store.write(store.blob("storage", logo), Store.bytes(req, "data") == null ? new byte[0] : Store.bytes(req, "data"));
					ev.putString("logo", logo);
				}
				return eventReply(ev);
			case "eventMemberModify": {
				JsonItem row = memberRow(id, n("user_id"));
				// Refused when the row is missing, or when someone who is not the creator edits
				// another member's row.
				if (row == null || !creator && n("user_id") != me) {
					return keyed(-4);
				}
				row.putString("nick_name", s("nick_name"));
				row.putString("phone_num", s("phone_num"));
				return eventReply(ev);
			}
			case "eventMemberList": {
				JsonItem items = JsonItem.createArray();
				for (int u : members(id)) {
					JsonItem o = Store.copy(memberRow(id, u), null, "user_id", "nick_name", "phone_num");
					Long seen = store.lastSeen.get(u);
					o.putString("access_time", seen == null ? "" : date(seen / 1000));
					o.putString("face", Store.str(store.user(u), "face", "0"));
					items.addItem(o);
				}
				return page(keyed(0), "data", items);
			}
			case "eventMemberDelete": {
				int who = n("member_id");
				// The creator may remove anyone and a member only themselves. The row is removed
				// before notifying, so the removed user is not among members(id).
				if (!creator && who != me || !member(id, who)) {
					return failure(-4, "not allowed");
				}
				store.table("members").removeItem(memberRow(id, who));
				// Removing the creator disbands the event: the rest are told "disband", then their
				// rows and the event itself are deleted.
				boolean disband = who == Store.num(ev, "creator_id", 0);
				for (int other : members(id)) {
					store.command(other, disband ? "event.notify.disband" : "event.notify.quit", eventNote(ev, who));
				}
				// Someone removed by the creator is told "quit" directly; someone leaving on their
				// own isn't told.
				if (who != me) {
					store.command(who, "event.notify.quit", eventNote(ev, who));
				}
				if (disband) {
					for (int other : members(id)) {
						store.table("members").removeItem(memberRow(id, other));
					}
					store.table("events").removeItem(ev);
				}
				JsonItem r = keyed(0);
				JsonItem d = r.addArray("data");
				d.putLong("event_id", id);
				d.putLong("member_id", who);
				return r;
			}
			case "eventJoinRequest":
				if (member(id, me)) {
					return keyed(-2);
				}
				// -2 for an existing member, -3 when max_members is positive and reached; 0 means
				// no limit. A repeated request adds another joinreq row.
				if (Store.num(ev, "max_members", 0) > 0 && members(id).size() >= Store.num(ev, "max_members", 0)) {
					return keyed(-3);
				}
				JsonItem p = store.table("joinreq").addArray(null);
				p.putLong("event_id", id);
				p.putLong("user_id", me);
				JsonItem d = eventNote(ev, me);
				d.putString("verify_msg", s("verify_msg"));
				store.command(Store.num(ev, "creator_id", 0), "event.join.request", d);
				return keyed(0);
			case "eventJoinReply": {
				JsonItem pending = pending("joinreq", id, n("user_id"));
				// Only the creator may answer, and only a request stored for this event and
				// applicant. The applicant gets the reply either way.
				if (!creator || pending == null) {
					return keyed(-1);
				}
				store.table("joinreq").removeItem(pending);
				if (n("agree") == 1) {
					join(ev, n("user_id"));
				}
				JsonItem note = eventNote(ev, me);
				note.putLong("agree", n("agree"));
				store.command(n("user_id"), "event.join.reply", note);
				return keyed(0);
			}
			case "eventInviteFriends": {
				if (!member(id, me)) {
					return keyed(-1);
				}
				int inviter = n("inviter_id") > 0 ? n("inviter_id") : me;
				JsonItem friends = JsonItem.createArray();
				// Ids may be separated by | or commas. Non-numeric ids, unknown users and existing
				// members are dropped.
				for (String f : s("friends").split("[|,]")) {
					if (f.matches("\\d+") && store.user(Integer.parseInt(f)) != null && !member(id, Integer.parseInt(f))) {
						friends.addItem(userBrief(Integer.parseInt(f)));
					}
				}
				// A creator's invites are stored and sent at once, naming inviter_id when it is
				// positive and the caller otherwise. A member's list goes to the creator as one
				// request.
				if (creator) {
					for (int i = 0; i < friends.size2(); i++) {
						int f = Store.num(friends.getItem(i), "user_id", 0);
						JsonItem inv = store.table("invites").addArray(null);
						inv.putLong("event_id", id);
						inv.putLong("user_id", f);
						inv.putLong("inviter", inviter);
						store.command(f, "event.invite.request", eventNote(ev, inviter));
					}
				} else if (friends.size2() > 0) {
					// a member's invitation goes to the creator to approve
					JsonItem note = eventNote(ev, me);
					friends.setKey("friends");
					note.addItem(friends);
					store.command(Store.num(ev, "creator_id", 0), "event.invite.request", note);
				}
				return keyed(0);
			}
			case "eventInviteReply": {
				// The invite is looked up for the caller, and the stored inviter, not the caller,
				// gets the answer.
				JsonItem pending = pending("invites", id, me);
				if (pending == null) {
					return keyed(-1);
				}
				store.table("invites").removeItem(pending);
				if (n("agree") == 1) {
					join(ev, me);
				}
				JsonItem note = eventNote(ev, me);
				note.putLong("agree", n("agree"));
				store.command(Store.num(pending, "inviter", 0), "event.invite.reply", note);
				return keyed(0);
			}
			case "eventGetTrack": {
				byte[] track = store.read(store.blob("events", id + ".track"));
				JsonItem r = keyed(track == null ? -1 : 0);
				if (track != null) {
					r.putBytes("data", track);
				}
				return r;
			}
			case "eventBulletinGet": {
				JsonItem r = keyed(0);
				r.putString("data", Store.str(ev, "bulletin", ""));
				return r;
			}
			case "eventBulletinModify":
				if (!creator) {
					return keyed(-4);
				}
				ev.putString("bulletin", s("data"));
				return keyed(0);
			case "eventSendMessage": {
				if (!member(id, me)) {
					return keyed(-1);
				}
				JsonItem note = eventNote(ev, me);
				note.putLong("send_time", now());
				note.putString("type", s("type"));
				note.putString("content", s("body"));
				for (int other : members(id)) {
					if (other != me) {
						// Each member gets its own clone of the note, so no two queues share one
						// item.
						store.command(other, "event.notify.message", note.clone());
					}
				}
				return keyed(0);
			}
		}
		return null;
	}

	JsonItem pending(String table, int event, int user) {
		JsonItem all = store.table(table);
		for (int i = 0; i < all.size2(); i++) {
			JsonItem p = all.getItem(i);
			if (Store.num(p, "event_id", 0) == event && Store.num(p, "user_id", 0) == user) {
				// Only the first matching row is returned.
				return p;
			}
		}
		return null;
	}

	Object eventAnchor(String m) {
		JsonItem all = store.table("eanchors");
		if (m.equals("eventAnchorList")) {
			// Points are listed to members only, each as its stored JSON text.
			if (!member(n("eid"), me())) {
				return list(-1, "not a member");
			}
			JsonItem r = list(0);
			for (int i = 0; i < all.size2(); i++) {
				if (Store.num(all.getItem(i), "eid", 0) == n("eid")) {
					Store.add(r, Store.str(all.getItem(i), "anchor"));
				}
			}
			return r;
		} else if (m.equals("eventAnchorCreate")) {
			if (!member(n("eid"), me())) {
				return list(-1, "not a member");
			}
			JsonItem a = parseAnchor(s("anchor"));
			// the app keeps the id it gave the point (it never adopts another one), so a given id stays
			long id = Store.str(a, "id", "").matches("[1-9]\\d*") ? Long.parseLong(Store.str(a, "id", "")) : store.nextId("anchor", 1);
			a.putString("id", String.valueOf(id));
			a.putString("is_local", "0");
			a.putString("is_dirty", "0");
			a.putString("creator_id", String.valueOf(me()));
			// an edited point comes again under its id: its record is replaced
			JsonItem old = store.find("eanchors", "id", id);
			if (old != null) {
				all.removeItem(old);
			}
			JsonItem e = all.addArray(null);
			e.putLong("id", id);
			e.putLong("eid", n("eid"));
			e.putString("anchor", a.toString());
			return list(0, id);
		} else if (m.equals("eventAnchorDelete")) {
			// Deletion is allowed to any member of the point's event, not only its creator.
			JsonItem e = store.find("eanchors", "id", req.getLongByKey("id"));
			if (e == null || !member(Store.num(e, "eid", 0), me())) {
				return list(-1, "no such point");
			}
			all.removeItem(e);
			return list(0, req.getLongByKey("id"));
		}
		return null;
	}

	// ---------------- poi ----------------

	static JsonItem parseAnchor(String text) {
		try {
			// Text that doesn't parse gives an empty item, so every field read from it falls back
			// to its default.
			return new JsonItem().parse(text);
		} catch (Exception e) {
			return JsonItem.createArray();
		}
	}

	JsonItem myAnchor(int id) {
		JsonItem a = store.find("anchors", "id", id);
		// Null both when the point is missing and when someone else made it, so callers can't
		// change others' points.
		return a != null && Store.num(a, "creator_id", 0) == me() ? a : null;
	}

	static String field(JsonItem a, String key) {
		// Backticks separate fields in getAnchorListEx, so one inside a value is replaced to keep
		// the field count right.
		return Store.str(a, key, "").replace('`', '\'');
	}

	/** The photo or favourite point that a check, credit or comment is about. */
	JsonItem target(int id) {
		JsonItem t = store.find("photos", "id", id);
		// Photos are checked first. addPhoto draws its ids from the same anchor counter as new
		// points, so their ids don't overlap.
		return t != null ? t : store.find("anchors", "id", id);
	}

	Object poi(String m) throws Exception {
		switch (m) {
			case "getAnchorListEx": {
				// [0, count, creator, md5, raw deflate of 18 backtick-separated fields per point]
				StringBuilder text = new StringBuilder();
				int count = 0;
				JsonItem all = store.table("anchors");
				String[] keys = {"id", "name", "lon", "lat", "alt", "coord_type", "is_gps_coord", "catalog_id", "catalog", "tel",
						"addr", "comm", "group", "photos", "voices", "feed", "create_time", "is_share"};
				for (int i = 0; i < all.size2(); i++) {
					JsonItem a = all.getItem(i);
					if (Store.num(a, "creator_id", 0) == me()) {
						for (String k : keys) {
							String v = field(a, k);
							// numbers the app parses must not be empty
							boolean number = k.matches("id|lon|lat|alt|coord_type|is_gps_coord|catalog_id|create_time|is_share");
							// Fields of all points are joined by single backticks with no record
							// mark, so the app splits the text into groups of 18: two points give
							// 36 fields and 35 backticks.
							text.append(text.length() > 0 ? "`" : "").append(number && v.equals("") ? "0" : v);
						}
						count++;
					}
				}
				byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// nowrap true writes raw deflate with no zlib header or trailer. The md5 is taken
				// over the uncompressed text.
				try (DeflaterOutputStream out = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
					out.write(plain);
				}
				return list(0, count, me(), Store.md5(plain), bos.toByteArray());
			}
			case "addAnchor": {
				JsonItem in = parseAnchor(s("anchor"));
				int given = Store.num(in, "id", 0);
				// A point marked local, or whose id is not one of the caller's points, gets a new
				// id. A delete then replies with that id while removing nothing.
				JsonItem a = Store.num(in, "is_local", 0) == 1 ? null : myAnchor(given);
				int id = a != null ? given : store.nextId("anchor", 1);
				if (Store.num(in, "is_delete", 0) == 1) {
					if (a != null) {
						store.table("anchors").removeItem(a);
					}
					return list(0, id);
				}
				// An edit replaces the stored point with the incoming item whole; create_time is
				// kept unless it is 0 or missing.
				if (a != null) {
					store.table("anchors").removeItem(a);
				}
				in.putLong("id", id);
				in.putLong("creator_id", me());
				in.putString("is_local", "0");
				in.putString("is_dirty", "0");
				if (Store.num(in, "create_time", 0) == 0) {
					in.putLong("create_time", now());
				}
				store.table("anchors").addItem(in);
				return list(0, id);
			}
			case "deleteAnchor":
			case "publishAnchor": {
				JsonItem a = myAnchor(n("id"));
				if (a == null) {
					return list(-1, "no such point");
				}
				if (m.equals("deleteAnchor")) {
					store.table("anchors").removeItem(a);
					return list(0, n("id"));
				}
				a.putString("is_share", String.valueOf(n("is_publish")));
				return list(0, n("id"), n("is_publish"));
			}
			case "getNearAnchors":
			case "getNearAnchorsForCheck": {
				JsonItem r = JsonItem.createArray();
				JsonItem result = r.addArray("result");
				int x = n("lng"), y = n("lat"), w = n("lng_w"), h = n("lat_w");
				for (String group : s("catalogs").split("\\|")) {
					// Each |-separated group is read only up to its first comma. Catalog 1 returns
					// shared points as JSON text, catalog 2 photos as objects, and any other
					// catalog an empty data list.
					String cat = group.split(",")[0];
					JsonItem entry = result.addArray(null);
					entry.putLong("catalog", cat.matches("\\d+") ? Integer.parseInt(cat) : 0);
					JsonItem data = entry.addArray("data");
					if (cat.equals("1")) {
						JsonItem all = store.table("anchors");
						for (int i = 0; i < all.size2(); i++) {
							JsonItem a = all.getItem(i);
							if (Store.num(a, "is_share", 0) == 1 && inBox(Store.num(a, "lon", 0), Store.num(a, "lat", 0), x, y, w, h)) {
								Store.add(data, a.toString());
							}
						}
					} else if (cat.equals("2")) {
						JsonItem all = store.table("photos");
						for (int i = 0; i < all.size2(); i++) {
							JsonItem p = all.getItem(i);
							if (inBox(Store.num(p, "longitude", 0), Store.num(p, "latitude", 0), x, y, w, h)) {
								data.addItem(p.clone());
							}
						}
					}
				}
				return r;
			}
			case "searchPlace":
			case "searchNearPlace": {
				String kw = s("keyword");
				boolean near = m.equals("searchNearPlace");
				// A near search keeps only the keyword before its first backtick. "*" and "null"
				// become an empty keyword.
				if (near && kw.indexOf('`') >= 0) {
					kw = kw.substring(0, kw.indexOf('`'));
				}
				if (kw.equals("*") || kw.equals("null")) {
					kw = "";
				}
				JsonItem hits = JsonItem.createArray();
				JsonItem all = store.table("anchors");
				for (int i = 0; i < all.size2(); i++) {
					JsonItem a = all.getItem(i);
					boolean mine = Store.num(a, "creator_id", 0) == uid;
					// The caller's own points match even when not shared.
					if ((Store.num(a, "is_share", 0) == 1 || mine)
							&& (contains(Store.str(a, "name"), kw) || contains(Store.str(a, "addr"), kw) || contains(Store.str(a, "keywords"), kw))
							&& (!near || inBox(Store.num(a, "lon", 0), Store.num(a, "lat", 0), n("lng"), n("lat"), n("lng_w"), n("lat_w")))) {
						Store.add(hits, a.toString());
					}
				}
				// The reply is [0, count, hit, hit, ...]; each hit is taken out of the temporary
				// list before it is added.
				JsonItem r = list(0, hits.size2());
				while (hits.size2() > 0) {
					JsonItem h = hits.getItem(0);
					hits.removeItem(h);
					r.addItem(h);
				}
				return r;
			}
			case "addPhoto": {
				byte[] data = Store.bytes(req, "data");
				if (data == null) {
					return list(-1, "no photo");
				}
				int id = store.nextId("anchor", 1);
				String pic = "photo_" + id;
				// The photo is stored as storage/photo_<id>; all three parts of pic name that one
				// file.
				store.write(store.blob("storage", pic), data);
				JsonItem p = store.table("photos").addArray(null);
				p.putLong("id", id);
				p.putString("pic", pic + "|" + pic + "|" + pic); // the app shows part 0 as the icon, part 2 in the details
				p.putString("title", s("title"));
				p.putLong("longitude", n("lon"));
				p.putLong("latitude", n("lat"));
				p.putLong("coord_type", n("coord_type"));
				p.putLong("uid", me());
				p.putString("upd_time", date(now()));
				p.putString("cre_time", date(now()));
				p.putString("content", s("desc"));
				p.putString("tel", s("tel"));
				p.putLong("credit", 0);
				p.putLong("classid", n("type"));
				return list(0, id);
			}
			case "addAnchorCheck":
			case "addAnchorCredit": {
				// For example 42 * 256 + 4 = 10756, and 10756 >> 8 gives 42 back.
				int id = n("id") >> 8; // the comments page sends the point's id * 256 + 4
				JsonItem t = target(id);
				if (t == null) {
					return list(-1, "no such point");
				}
				JsonItem c = store.table("comments").addArray(null);
				c.putLong("target", id);
				c.putLong("uid", me());
				c.putLong("value", n("value"));
				c.putString("content", s("content"));
				c.putLong("time", now());
				// Credit adds up only on targets that already hold a credit key: photos get one at
				// creation, points only if their own JSON has it.
				if (t.findItem("credit") != null) {
					t.putLong("credit", Store.num(t, "credit", 0) + n("value"));
					t.putString("upd_time", date(now()));
				}
				return list(0);
			}
			case "getPhotoComments": {
				StringBuilder text = new StringBuilder();
				JsonItem all = store.table("comments");
				for (int i = all.size2() - 1; i >= 0; i--) {
					JsonItem c = all.getItem(i);
					if (Store.num(c, "target", 0) == n("id")) {
						int v = Store.num(c, "value", 0);
						// Newest comments come first, one line each. A value of 3 shows as "(+3)",
						// -1 as "(-1)" and 0 as "(0)".
						text.append(store.nick(Store.num(c, "uid", 0))).append(" (").append(v > 0 ? "+" : "").append(v).append(") ")
								.append(date(Store.num(c, "time", 0))).append(": ").append(Store.str(c, "content", "")).append('\n');
					}
				}
				return text.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
