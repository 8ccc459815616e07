package server;

import app.json.JsonItem;

/** Tests' access to the server stand-in's state: registers accounts and reads its tables. */
public class ServerState {
    /** Registers an account as user.regesterEx would; returns its user id. */
    public static int register(StubServer s, String account, String pass) {
        synchronized (s.store) {
            int id = Store.num(s.api.newUser(account, pass, account), "id", 0);
            s.store.save();
            return id;
        }
    }

    /** A table of the server's state (events, anchors, messages, users...). */
    public static JsonItem table(StubServer s, String name) {
        synchronized (s.store) {
            return s.store.table(name);
        }
    }

    /** The record of a table whose field has the value, or null. */
    public static JsonItem find(StubServer s, String table, String field, Object value) {
        synchronized (s.store) {
            return s.store.find(table, field, value);
        }
    }

    /** Queues a server command (event.join.request...) for a user, as another user's request would. */
    public static void command(StubServer s, int to, String action, JsonItem data) {
        synchronized (s.store) {
            s.store.command(to, action, data);
        }
    }

    public static void push(StubServer s, int to, String type, int sender, JsonItem body) {
        synchronized (s.store) {
            s.store.push(to, type, sender, body);
        }
    }

    /** Makes two users each other's contacts, as an accepted add request does. */
    public static void befriend(StubServer s, int a, int b) {
        synchronized (s.store) {
            s.api.addContact(a, b);
            s.api.addContact(b, a);
        }
    }

    /** Marks a user as just active (online), as any request of theirs would. */
    public static void seen(StubServer s, int uid) {
        synchronized (s.store) {
            s.store.lastSeen.put(uid, System.currentTimeMillis());
        }
    }

    /** The server's data folder (uploads/, storage/, events/...). */
    public static java.io.File dir(StubServer s) {
        return s.store.dir;
    }

    /** Adds a user to an event's members, as an accepted join does (the others are told). */
    public static void join(StubServer s, int event, int uid) {
        synchronized (s.store) {
            s.api.join(s.store.find("events", "id", event), uid);
        }
    }

    /** Another user's request ("rs" and its fields, in pairs), answered as the app's would be. */
    public static JsonItem call(StubServer s, int uid, Object... fields) {
        JsonItem req = JsonItem.createArray();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Integer) req.putLong((String) fields[i], (Integer) fields[i + 1]);
            else if (fields[i + 1] instanceof byte[]) req.putBytes((String) fields[i], (byte[]) fields[i + 1]);
            else req.putString((String) fields[i], String.valueOf(fields[i + 1]));
        }
        String sid;
        synchronized (s.store) {
            sid = s.api.session(uid);
        }
        JsonItem reply = new JsonItem();
        reply.parseBytes(s.api.handle(req, sid, "127.0.0.1:" + s.port()));
        return reply;
    }
}
