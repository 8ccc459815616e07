/*
 * Keeps the client's list of events, each a GroupData held in an ObjectCache by event id, and
 * keeps it in step with the server. Server pushes arrive through dispatchCommand, and replies to
 * this object's own requests arrive through onComplete, which switches on the request id. The same
 * small number also leads each ApiService call made here. A full reload runs reloadEvents, then
 * listEvents, then case 0 of onComplete, then handleEventList, which prunes, refills and creates
 * session entries before selectCurrent shows the active event's track. Registered GroupListeners
 * are told of each change, and the loading flag stops overlapping list requests.
 */
package app.chat;

import app.GameEngine;
import app.cache.ObjectCache;
import app.catalog.SentenceBundle;
import app.chart.RouteLayer;
import app.chat2.Message;
import app.editor.MapEditor;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.BaseComponent;
import app.session.SessionEntry;
import app.session.SessionStore;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;
import ui.dialog.ProgressDialog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A single shared instance, reached through getInstance. It implements ResponseListener so it can
 * pass itself as the reply handler to ApiService.
 */
public class EventManager implements EventService, ResponseListener {
    /**
     * Set on the first getInstance call. Being volatile, a write by one thread is seen by reads on
     * other threads.
     */
    static volatile EventService instance;
    int pendingRequests;
    /**
     * Raw Vector of GroupListener. Every notification loop casts each element to GroupListener, so
     * adding any other type throws ClassCastException on the next dispatch.
     */
    Vector listeners;
    /**
     * Maps event id (GroupData.groupId) to GroupData. It is assigned null first and then built as
     * the constructor's last step.
     */
    ObjectCache eventCache;
    EventCache chatStore;
    /**
     * The status codes 0 to 6 and the role numbers 0 to 3 are per-instance finals assigned in the
     * constructor, not static constants, so they are read through an instance.
     */
    final int codeOk;
    final int codeJoining;
    final int codeInvited;
    final int codeLeft;
    final int codeDisbanded;
    final int codeMessage;
    final int codeError;
    public final int roleOwner;
    public final int roleAdmin;
    public final int roleMember;
    public final int roleGuest;
    /**
     * True while an event-list request is outstanding. reloadEvents sets it, case 0 of onComplete
     * clears it, and hasMore reports it.
     */
    boolean loading;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private EventManager() {
        this.pendingRequests = 0;
        this.listeners = new Vector();
        this.eventCache = null;
        this.chatStore = app.chat.EventCache.getInstance();
        this.codeOk = 0;
        this.codeJoining = 1;
        this.codeInvited = 2;
        this.codeLeft = 3;
        this.codeDisbanded = 4;
        this.codeMessage = 5;
        this.codeError = 6;
        this.roleOwner = 0;
        this.roleAdmin = 1;
        this.roleMember = 2;
        this.roleGuest = 3;
        this.loading = false;
        this.eventCache = new ObjectCache("EVENTS", GroupData.class);
    }

    /**
     * Returns the shared instance, creating it on the first call. The result is typed as
     * EventService.
     */
    public static EventService getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    @Override
    public boolean dispatchCommand(String cmd, String arg, int reqId, JsonItem msg) {
        if (cmd.equals("event.join.request")) {
            int userId = msg.getIntByKey("user_id");
            String userName = msg.getStringByKey("nick_name");
            String verify = msg.getStringByKey("verify_msg");
            int eventId = msg.getIntByKey("event_id");
            String eventName = msg.getStringByKey("event_name");
            GameEngine.logDebug("/res/wav/knock.wav");
            // Fills template 8 with the named values nick, uid, eventName and verifyInfo.
            String message = SentenceBundle.formatById(8, "nick", userName, "uid", Integer.valueOf(userId), "eventName", eventName, "verifyInfo", verify);
            String title = GameEngine.getLocalizedString(43);
            // Only a return value of exactly 1 counts as granting the request. Any other value
            // sends a reply with grant false.
            int version = ProgressDialog.showTimedDialog(null, title, message, 0, -1);
            boolean grant = version == 1;
            // A reply goes out in both cases. Its listener is null, so nothing here handles the
            // server's answer.
            ApiService.replyEventJoin(0L, userId, eventId, grant, null);
        } else if (cmd.equals("event.join.reply")) {
            int agreed = msg.getIntByKey("agree");
            msg.getIntByKey("event_id");
            String eventName = msg.getStringByKey("event_name");
            // Only 0 counts as declined; any other value is treated as accepted. Acceptance calls
            // clearCache, which reloads the event list so the joined event shows up.
            if (agreed == 0) {
                String declinedMsg = SentenceBundle.formatById(9, eventName);
                FileUtil.showToast(declinedMsg);
            } else {
                String acceptedMsg = SentenceBundle.formatById(10, eventName);
                FileUtil.showToast(acceptedMsg);
                clearCache();
            }
            GameEngine.logDebug("/res/wav/msg.wav");
        } else if (cmd.equals("event.invite.request")) {
            GameEngine.logDebug("/res/wav/knock.wav");
            int userId = msg.getIntByKey("user_id");
            String userName = msg.getStringByKey("nick_name");
            int eventId = msg.getIntByKey("event_id");
            String eventName = msg.getStringByKey("event_name");
            // When a friends array is present, the invitation covers those friends. Their ids are
            // joined by '|' (ids 7 and 12 give "7|12"), and each name goes on its own indented
            // line, such as "Ann[7]".
            JsonItem friendsJson = msg.findItem("friends");
            if (friendsJson != null) {
                StringBuffer friendIds = new StringBuffer();
                StringBuffer friendNames = new StringBuffer();
                for (int i = 0; i < friendsJson.size2(); i++) {
                    JsonItem fj = friendsJson.getItem(i);
                    int friendId = fj.getIntByKey("user_id");
                    // The separator goes only between ids, so a single friend gives just "7" with
                    // no bar.
                    if (friendIds.length() != 0) {
                        friendIds.append('|');
                    }
                    friendIds.append(friendId);
                    // Indents each name with two ideographic spaces (U+3000) around an ordinary
                    // space.
                    friendNames.append("\u3000 \u3000 ");
                    friendNames.append(fj.getStringByKey("nick_name"));
                    friendNames.append('[');
                    friendNames.append(friendId);
                    friendNames.append(']');
                    friendNames.append('\n');
                }
                String message = SentenceBundle.formatById(11, "nick", userName, "uid", Integer.valueOf(userId), "f", friendNames.toString(), "eventName", eventName);
                String title = GameEngine.getLocalizedString(221);
                int version = ProgressDialog.showTimedDialog(null, title, message, 0, -1);
                // Only acceptance sends inviteEventFriends with the joined ids. Declining sends
                // nothing back.
                if (version == 1) {
                    ApiService.inviteEventFriends(0L, userId, eventId, friendIds.toString(), null);
                }
            } else {
                // Without a friends array, accepting replies to the invitation with 1 through
                // replyEventInvite. Declining again sends nothing.
                String message = SentenceBundle.formatById(12, "nick", userName, "uid", Integer.valueOf(userId), "eventName", eventName);
                String title = GameEngine.getLocalizedString(221);
                int version = ProgressDialog.showTimedDialog(null, title, message, 0, -1);
                if (version == 1) {
                    ApiService.replyEventInvite(0L, userId, eventId, 1, null);
                }
            }
        } else if (cmd.equals("event.invite.reply")) {
            GameEngine.logDebug("/res/wav/msg.wav");
            int userId = msg.getIntByKey("user_id");
            String userName = msg.getStringByKey("nick_name");
            msg.getIntByKey("event_id");
            String eventName = msg.getStringByKey("event_name");
            int agree = msg.getIntByKey("agree");
            String message;
            // Only agree equal to 1 uses the accepted template 13. Every other value, including
            // missing data read as a number, uses template 14.
            if (agree == 1) {
                message = SentenceBundle.formatById(13, "nick", userName, "uid", Integer.valueOf(userId), "eventName", eventName);
            } else {
                message = SentenceBundle.formatById(14, "nick", userName, "uid", Integer.valueOf(userId), "eventName", eventName);
            }
            FileUtil.showToast(message);
        } else if (cmd.equals("event.notify.disband")) {
            // A disbanded event is dropped from the cache and from the type-1 session entries, and
            // listeners get onMemberRemoved with the event id.
            int eventId = msg.getIntByKey("event_id");
            this.eventCache.remove(eventId);
            SessionEntry entry = GameEngine.getDeviceInfo().find(1, eventId);
            GameEngine.getDeviceInfo().remove(entry);
            for (int i = 0; i < this.listeners.size(); i++) {
                GroupListener l = (GroupListener) this.listeners.elementAt(i);
                l.onMemberRemoved(eventId);
            }
        } else if (cmd.equals("event.notify.join")) {
            int userId = msg.getIntByKey("user_id");
            String userName = msg.getStringByKey("nick_name");
            String phone = msg.getStringByKey("phone_num");
            int eventId = msg.getIntByKey("event_id");
            String eventName = msg.getStringByKey("event_name");
            String cityName = msg.getStringByKey("city");
            int creatorId = msg.getIntByKey("creator_id");
            // Registers the joining user with the audio player first, so it happens whichever
            // member-list branch follows.
            if (!GameEngine.getAudioPlayer().containsUser(userId)) {
                GameEngine.getAudioPlayer().addUser(userId);
            }
            // If the event is unknown, the whole list is reloaded. If its members were never
            // loaded, loadMembers is called instead of appending to a list that does not exist.
            // Otherwise the member is appended and listeners are told.
            GroupData eventData = getEvent(eventId);
            if (eventData == null) {
                clearCache();
            } else if (eventData.members == null) {
                eventData.loadMembers();
            } else {
                // Only id, name and phoneNum are set here. accessTime and face stay at their
                // defaults until a full fetchMembers reply replaces the list.
                GroupMember member = new GroupMember();
                member.id = userId;
                member.name = userName;
                member.phoneNum = phone;
                eventData.members.addElement(member);
                for (int i = 0; i < this.listeners.size(); i++) {
                    GroupListener l = (GroupListener) this.listeners.elementAt(i);
                    // Joins are reported through onMessageReceived, the same callback that cases 2
                    // and 3 of onComplete use.
                    l.onMessageReceived(userId, userName, phone, eventId);
                }
            }
        } else if (cmd.equals("event.notify.quit")) {
            int userId = msg.getIntByKey("user_id");
            int eventId = msg.getIntByKey("event_id");
            String userName = msg.getStringByKey("nick_name");
            String eventName = msg.getStringByKey("event_name");
            // The toast shows only if the user was a known member. Listeners get onStatusChanged
            // before removeMember runs, so during the callback the member is still in the event's
            // data.
            if (getEvent(eventId) != null) {
                if (getEvent(eventId).getMember(userId) != null) {
                    String message = SentenceBundle.formatById(15, "nick", userName, "eventName", eventName);
                    FileUtil.showToast(message);
                }
                for (int i = 0; i < this.listeners.size(); i++) {
                    GroupListener l = (GroupListener) this.listeners.elementAt(i);
                    l.onStatusChanged(userId, eventId);
                }
                getEvent(eventId).removeMember(userId);
            }
            // When the local user (settings.userId) is the one quitting, the event is dropped as
            // on disband. This check runs even when the event was not cached.
            if (userId == GameEngine.settings.userId) {
                this.eventCache.remove(eventId);
                SessionEntry entry = GameEngine.getDeviceInfo().find(1, eventId);
                GameEngine.getDeviceInfo().remove(entry);
                for (int i = 0; i < this.listeners.size(); i++) {
                    GroupListener l = (GroupListener) this.listeners.elementAt(i);
                    l.onMemberRemoved(eventId);
                }
            }
        } else if (cmd.equals("event.notify.message")) {
            // Messages for events that are not cached are ignored, and the method still returns
            // true.
            int eventId = msg.getIntByKey("event_id");
            GroupData eventData = (GroupData) this.eventCache.get(eventId);
            if (eventData == null) {
                return true;
            }
            int userId = msg.getIntByKey("user_id");
            String userName = msg.getStringByKey("nick_name");
            int timestamp = msg.getIntByKey("send_time");
            String msgType = msg.getStringByKey("type");
            String msgText = null;
            // "text" messages take their content, and "image" messages take localized string 222.
            // Any other type leaves msgText null.
            if (msgType.equals("text")) {
                msgText = msg.getStringByKey("content");
            } else if (msgType.equals("image")) {
                msgText = GameEngine.getLocalizedString(222);
            }
            // Incoming messages are built with true as the last argument; sendMessage's local echo
            // uses false. Only when unread is set does the session store get updated for this
            // event.
            Message chatMessage = new Message(timestamp, userId, userName, msgText, msgType, true);
            this.chatStore.addEvent(eventId, chatMessage);
            if (chatMessage.unread) {
                SessionStore.getInstance().update(1, eventData.groupId, 1);
                GameEngine.logDebug("/res/wav/msg.wav");
            }
        }
        return true;
    }

    @Override
    public void saveEvent(int eventId, String name, String catalog, String description, String city, String lastJoinTime, String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData) {
        // Uses request id 6, so the reply goes to case 6 of onComplete. That case copies the
        // returned fields into the cached GroupData and calls onGroupUpdated.
        ApiService.modifyEvent(6L, eventId, name, catalog, description, city, lastJoinTime, startTime, endTime, maxMembers, longitude, latitude, trackData, this);
    }

    @Override
    public void refresh() {
        // Delegates to ObjectCache.reload. Unlike reloadEvents, no listEvents request is sent
        // here.
        this.eventCache.reload();
    }

    @Override
    public void requestJoin(int eventId, String password) {
        // Does nothing unless GameEngine.isEnabled(). The server's error code is turned into a
        // toast in case 1 of onComplete.
        if (GameEngine.isEnabled()) {
            ApiService.requestEventJoin(1L, eventId, password, this);
        }
    }

    @Override
    public void loadDetail(int eventId, ResponseListener listener) {
        // The reply goes to the caller's listener, not to this object's onComplete.
        ApiService.getEventBulletin(0L, eventId, listener);
    }

    @Override
    public Vector<GroupMember> getMembers(int eventId) {
        GroupData g = (GroupData) this.eventCache.get(eventId);
        if (g == null) {
            return null;
        }
        if (g.members == null) {
            g.members = new Vector();
            fetchMembers(eventId);
        }
        return g.members;
    }

    @Override
    public void postBulletin(int eventId, String body, ResponseListener listener) {
        // The reply goes to the caller's listener, not to onComplete.
        ApiService.modifyEventBulletin(0L, eventId, body, listener);
    }

    @Override
    public void onComplete(Request req) {
        int requestId = (int) req.id;
        JsonItem resp;
        int code;
        JsonItem item;
        GroupData gd;
        int uid;
        int mid;
        int evid;
        String msg;
        switch (requestId) {
            case 0:
                // Cleared before checking req.sent, so a failed list request still lets the next
                // reloadEvents send a new one.
                this.loading = false;
                if (req.sent) {
                    handleEventList(req);
                } else {
                    msg = GameEngine.inputState.getStatusText() + ":" + req.session;
                    FileUtil.showToast(msg);
                }
                break;
            case 1:
                if (req.sent) {
                    // Error codes 0, -1, -2 and -3 map to strings 1105, 217, 218 and 219. Any
                    // other code returns without a toast.
                    resp = req.parseResponse();
                    code = resp.getIntByKey("error");
                    String text;
                    if (code == 0) {
                        text = GameEngine.getLocalizedString(1105);
                    } else if (code == -1) {
                        text = GameEngine.getLocalizedString(217);
                    } else if (code == -2) {
                        text = GameEngine.getLocalizedString(218);
                    } else if (code == -3) {
                        text = GameEngine.getLocalizedString(219);
                    } else {
                        return;
                    }
                    FileUtil.showToast(text);
                } else {
                    msg = GameEngine.inputState.getStatusText() + ":" + req.session;
                    FileUtil.showToast(msg);
                }
                break;
            case 2:
            case 3:
                if (req.sent) {
                    resp = req.parseResponse();
                    // Continues when the error key is absent or not negative; a negative code
                    // returns silently. The user and event ids then come from the data object.
                    if (resp.findItem("error") != null) {
                        code = resp.getIntByKey("error");
                        if (code < 0) {
                            return;
                        }
                    }
                    item = resp.findItem("data");
                    uid = item.getIntByKey("user_id");
                    String userName = item.getStringByKey("nick_name");
                    String phone = item.getStringByKey("phone_num");
                    evid = item.getIntByKey("event_id");
                    for (int i = 0; i < this.listeners.size(); i++) {
                        GroupListener l = (GroupListener) this.listeners.elementAt(i);
                        l.onMessageReceived(uid, userName, phone, evid);
                    }
                } else {
                    msg = GameEngine.inputState.getStatusText() + ":" + req.session;
                    FileUtil.showToast(msg);
                }
                break;
            case 4:
                if (req.sent) {
                    resp = req.parseResponse();
                    // Takes event_id and member_id from data and passes them to onStatusChanged as
                    // (member, event). deleteMember has already removed the member locally by the
                    // time this reply arrives.
                    evid = resp.findItem("data").getIntByKey("event_id");
                    mid = resp.findItem("data").getIntByKey("member_id");
                    for (int i = 0; i < this.listeners.size(); i++) {
                        GroupListener l = (GroupListener) this.listeners.elementAt(i);
                        l.onStatusChanged(mid, evid);
                    }
                } else {
                    msg = GameEngine.inputState.getStatusText() + ":" + req.session;
                    FileUtil.showToast(msg);
                }
                break;
            case 5:
            case 6:
                if (req.sent) {
                    resp = req.parseResponse();
                    // Only error 0 updates the event. Any other code shows string 1106 followed by
                    // the number, so -4 gives that text ending in "-4".
                    int errorCode = resp.getIntByKey("error");
                    if (errorCode == 0) {
                        item = resp.findItem("data");
                        int id = item.getIntByKey("id");
                        gd = (GroupData) this.eventCache.get(id);
                        // An id that is not yet cached, as for an event just made by submitEvent,
                        // gets a new GroupData. Only its groupId is set before put, and the
                        // remaining fields are filled in after.
                        if (gd == null) {
                            gd = new GroupData();
                            gd.groupId = id;
                            this.eventCache.put(gd);
                        }
                        gd.location = item.getStringByKey("city");
                        gd.groupName = item.getStringByKey("name");
                        gd.groupType = item.getStringByKey("catalog");
                        gd.creatorId = item.getIntByKey("creator_id");
                        gd.description = item.getStringByKey("description");
                        gd.createTime = item.getStringByKey("create_time");
                        gd.createTime = item.getStringByKey("create_time");
                        gd.startTime = item.getStringByKey("start_time");
                        gd.endTime = item.getStringByKey("end_time");
                        gd.lastJoinTime = item.getStringByKey("last_join_time");
                        gd.maxMembers = item.getIntByKey("max_members");
                        gd.memberCount = item.getIntByKey("current_members");
                        gd.longitude = item.getIntByKey("longitude");
                        gd.latitude = item.getIntByKey("latitude");
                        gd.logo = item.getStringByKey("logo");
                        for (int i = 0; i < this.listeners.size(); i++) {
                            GroupListener l = (GroupListener) this.listeners.elementAt(i);
                            l.onGroupUpdated(gd);
                        }
                    } else {
                        String text = GameEngine.getLocalizedString(1106) + errorCode;
                        FileUtil.showToast(text);
                    }
                } else {
                    msg = GameEngine.inputState.getStatusText() + ":" + req.session;
                    FileUtil.showToast(msg);
                }
                break;
        }
    }

    @Override
    public void deleteMember(int eventId, int userId) {
        ApiService.deleteEventMember(4L, eventId, userId, this);
        getEvent(eventId).removeMember(userId);
        // When the local user deletes themself, the event and its session entry are dropped too,
        // and listeners get onMemberRemoved.
        if (userId == GameEngine.settings.userId) {
            this.eventCache.remove(eventId);
            SessionEntry entry = GameEngine.getDeviceInfo().find(1, eventId);
            GameEngine.getDeviceInfo().remove(entry);
            for (int i = 0; i < this.listeners.size(); i++) {
                GroupListener l = (GroupListener) this.listeners.elementAt(i);
                l.onMemberRemoved(eventId);
            }
        }
    }

    /**
     * Removes every cached event whose id is missing from seen, along with its session entry if
     * one exists, walking from the last entry to the first. Entries with id -1 are kept. For
     * example, cached ids 3, 5 and 9 with seen holding {5, 9} remove only 3.
     */
    void removeStale(Hashtable<Integer, GroupData> seen) {
        Vector<GroupData> entries = getEvents();
        for (int i = entries.size() - 1; i >= 0; i--) {
            GroupData entry = (GroupData) entries.get(i);
            int id = entry.groupId;
            if (id != -1 && !seen.containsKey(id)) {
                this.eventCache.remove(id);
                SessionEntry session = GameEngine.getDeviceInfo().find(1, id);
                if (session != null) {
                    GameEngine.getDeviceInfo().remove(session);
                }
            }
        }
    }

    /**
     * Returns the first cached event where isAdmin() is true and today lies between start_time
     * (startTime) and end_time (endTime), both ends included. The check uses plain string
     * comparison, so it holds only when those fields begin with the same year-month-day layout
     * that DateUtil produces here. If end_time carries a time suffix after the date, today's date
     * string is a prefix of it and still compares as less.
     */
    public GroupData findActiveEvent() {
        Vector<GroupData> events = getEvents();
        GroupData match = null;
        String today = DateUtil.formatWithPattern(System.currentTimeMillis(), "Y-m-d");
        for (int i = 0; i < events.size(); i++) {
            GroupData entry = (GroupData) events.get(i);
            // isAdmin() is checked first, so entries that are not admin never reach compareTo.
            // Admin entries need non-null endTime and startTime, or compareTo throws
            // NullPointerException.
            if (entry.isAdmin() && today.compareTo(entry.endTime) <= 0 && today.compareTo(entry.startTime) >= 0) {
                match = entry;
                break;
            }
        }
        return match;
    }

    @Override
    public GroupData getEvent(int eventId) {
        // Returns null when the event is not cached.
        return (GroupData) this.eventCache.get(eventId);
    }

    /**
     * When enabled, at most one list request is in flight: a call made while loading is true
     * returns at once. When disabled, no request is sent, and selectCurrent works on the cache as
     * it stands.
     */
    public void reloadEvents() {
        if (GameEngine.isEnabled()) {
            if (this.loading) {
                return;
            }
            this.loading = true;
            ApiService.listEvents(0L, this);
        } else {
            selectCurrent();
            return;
        }
    }

    /**
     * Parses the list into fresh GroupData objects, keeping their ids in known and their order in
     * batch. removeStale runs before any put, so events missing from the reply are dropped. For
     * example, a cache of {3, 5} and a reply of {5, 8} removes 3, replaces 5 and adds 8 with a new
     * session entry.
     */
    void handleEventList(Request req) {
        Hashtable<Integer, GroupData> known = new Hashtable();
        Vector batch = new Vector();
        JsonItem resp = req.parseResponse();
        JsonItem data = resp.findItem("data");
        int count = data.getIntByKey("count");
        // A count of 0 or less adds nothing. removeStale then gets an empty map and drops every
        // cached event except id -1.
        if (count > 0) {
            JsonItem items = data.findItem("data");
            for (int i = 0; i < count; i++) {
                JsonItem item = items.getItem(i);
                int id = item.getIntByKey("id");
                GroupData entry = new GroupData();
                entry.groupId = id;
                entry.groupName = item.getStringByKey("name");
                entry.groupType = item.getStringByKey("catalog");
                entry.creatorId = item.getIntByKey("creator_id");
                entry.description = item.getStringByKey("description");
                entry.createTime = item.getStringByKey("create_time");
                entry.startTime = item.getStringByKey("start_time");
                entry.endTime = item.getStringByKey("end_time");
                entry.lastJoinTime = item.getStringByKey("last_join_time");
                entry.location = item.getStringByKey("city");
                entry.maxMembers = item.getIntByKey("max_members");
                entry.memberCount = item.getIntByKey("current_members");
                entry.longitude = item.getIntByKey("longitude");
                entry.latitude = item.getIntByKey("latitude");
                entry.logo = item.getStringByKey("logo");
                known.put(Integer.valueOf(entry.groupId), entry);
                batch.add(entry);
            }
        }
        removeStale(known);
        known.clear();
        Enumeration iter = batch.elements();
        while (iter.hasMoreElements()) {
            GroupData entry = (GroupData) iter.nextElement();
            // Each put installs a newly built object, so things held only on the old one, such as
            // members and picture, do not carry over. loadMembers is called on each new object,
            // and loadEventLogo will fetch the track again.
            this.eventCache.put(entry);
            entry.loadMembers();
            SessionEntry session = GameEngine.getDeviceInfo().find(1, entry.groupId);
            if (session == null) {
                // A session entry of type 1 is created only for events that have none, using the
                // event's name, logo and id.
                session = new SessionEntry(entry.groupName, entry.logo, 1, 0, entry.groupId);
                SessionStore.getInstance().save(session);
            }
        }
        batch.clear();
        // Listeners get onClosed only after the cache and sessions have been rebuilt, and
        // selectCurrent runs last.
        for (int i = 0; i < this.listeners.size(); i++) {
            GroupListener l = (GroupListener) this.listeners.elementAt(i);
            l.onClosed();
        }
        selectCurrent();
    }

    /**
     * Shows the active event found by findActiveEvent, with silent true so a missing track shows
     * no message. It then posts a runnable with the value 3000 to GameEngine.postRunnable.
     */
    void selectCurrent() {
        GroupData activeGroup = findActiveEvent();
        if (activeGroup != null) {
            loadEventLogo(activeGroup.groupId, true);
            final GroupData group = activeGroup;
            GameEngine.postRunnable(new Runnable() {
                public void run() {
                    // group.picture is read when the runnable runs, so it sees a picture set by
                    // the track reply if that reply has already arrived. If it has not, nothing
                    // happens.
                    MapEditor itm = group.picture;
                    if (itm != null) {
                        RouteLayer comp = itm.findRouteWithTrack();
                        if (comp != null) {
                            comp.loadTrackSimple(group.picture.getRecentWaypoints());
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * The event must be cached, because entry.picture is read without a null check. With no
     * picture, or a finished one, it fetches the track; otherwise it shows the existing picture
     * without a request.
     */
    public void loadEventLogo(int eventId, final boolean silent) {
        GroupData entry = (GroupData) this.eventCache.get(eventId);
        final int itemId = eventId;
        BaseComponent container = entry.picture;
        if (container == null || container.isFinished()) {
            ApiService.getEventTrack(0L, eventId, new ResponseListener() {
                public void onComplete(Request req) {
                    new Vector();
                    JsonItem resp = req.parseResponse();
                    JsonItem item = resp.findItem("data");
                    if (item != null) {
                        try {
                            byte[] trackData = item.getBytes();
                            // The event is looked up again by id, so the picture is stored on
                            // whatever object is cached when the reply arrives, even after a
                            // reload has replaced it.
                            GroupData entry = (GroupData) EventManager.this.eventCache.get(itemId);
                            MapEditor itm = new MapEditor(entry.groupName, trackData);
                            GameEngine.getMapScreen().showLayer(itm);
                            entry.picture = itm;
                            GameEngine.registerUiManager();
                        } catch (Exception e) {
                            GameEngine.logException(e);
                            e.printStackTrace();
                        }
                    } else if (!silent) {
                        GameEngine.showMessage(GameEngine.getLocalizedString(216));
                    }
                }
            });
        } else {
            GameEngine.getMapScreen().showLayer(entry.picture);
        }
    }

    @Override
    public void sendMessage(int eventId, String msg) {
        // Sent with a null listener, so the server's answer is not handled here. The local echo,
        // timestamped in whole seconds, is stored at once with unread false, so it raises no
        // unread count. The event must be cached and list the local user as a member, or this
        // throws NullPointerException.
        ApiService.sendEventMessage(0L, eventId, "text", msg, null);
        GroupData grp = (GroupData) this.eventCache.get(eventId);
        Message message = new Message((int) (System.currentTimeMillis() / 1000L), GameEngine.settings.userId, grp.getMember(GameEngine.settings.userId).name, msg, "text", false);
        this.chatStore.addEvent(eventId, message);
    }

    @Override
    public void modifyMember(int eventId, int userId, String name, String phone) {
        // Uses request id 6, the same as saveEvent and saveImage, so its reply goes to case 6 of
        // onComplete.
        ApiService.modifyEventMember(6L, eventId, userId, name, phone, this);
    }

    @Override
    public void clearCache() {
        // Does not empty the cache directly. It calls reloadEvents, and stale entries are dropped
        // only when the list reply reaches handleEventList.
        reloadEvents();
    }

    @Override
    public void submitEvent(String name, String catalog, String description, String city, String lastJoinTime, String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData) {
        if (GameEngine.isEnabled()) {
            // Does nothing unless enabled. The reply goes to case 5 of onComplete, which creates
            // the GroupData for the new id.
            ApiService.createEvent(5L, name, catalog, description, city, lastJoinTime, startTime, endTime, maxMembers, longitude, latitude, trackData, this);
        }
    }

    @Override
    public Vector<GroupData> getEvents() {
        return this.eventCache.getAll();
    }

    @Override
    public boolean hasMore() {
        // Reports the loading flag, which is true while an event-list request is outstanding.
        return this.loading;
    }

    @Override
    public void saveImage(int eventId, byte[] imageData) {
        // Uses request id 6, so its reply is read in case 6 of onComplete.
        ApiService.modifyEventLogo(6L, eventId, imageData, this);
    }

    @Override
    public void fetchMembers(final int eventId) {
        if (GameEngine.isEnabled()) {
            ApiService.listEventMembers(0L, eventId, new ResponseListener() {
                public void onComplete(Request req) {
                    if (req.sent) {
                        Vector res = new Vector();
                        JsonItem resp = req.parseResponse();
                        JsonItem item = resp.findItem("data");
                        int count = item.getIntByKey("count");
                        int i;
                        if (count > 0) {
                            JsonItem items = item.findItem("data");
                            for (i = 0; i < count; i++) {
                                JsonItem userItem = items.getItem(i);
                                GroupMember user = new GroupMember();
                                user.id = userItem.getIntByKey("user_id");
                                user.name = userItem.getStringByKey("nick_name");
                                user.phoneNum = userItem.getStringByKey("phone_num");
                                user.accessTime = userItem.getStringByKey("access_time");
                                user.face = userItem.getStringByKey("face");
                                res.addElement(user);
                            }
                        }
                        GroupData grp = (GroupData) EventManager.this.eventCache.get(eventId);
                        if (grp != null) {
                            grp.members = res;
                        }
                        for (i = 0; i < EventManager.this.listeners.size(); i++) {
                            GroupListener s = (GroupListener) EventManager.this.listeners.elementAt(i);
                            s.onListLoaded(eventId, res);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addListener(GroupListener listener) {
        // Duplicates are not checked, so a listener added twice gets each callback twice.
        // removeElement removes only the first occurrence.
        this.listeners.addElement(listener);
    }

    @Override
    public void removeListener(GroupListener listener) {
        this.listeners.removeElement(listener);
    }

    @Override
    public void queryEvents(String city, String catalog, String keyword, int lon, int lat, int page, int pageSize, final ItemsCallback queryCallback) {
        ApiService.searchEvents(0L, city, catalog, keyword, lon, lat, page, pageSize, new ResponseListener() {
            public void onComplete(Request req) {
                if (req.sent) {
                    Vector res = new Vector();
                    JsonItem resp = req.parseResponse();
                    JsonItem data = resp.findItem("data");
                    int count = data.getIntByKey("count");
                    if (count > 0) {
                        JsonItem items = data.findItem("data");
                        for (int i = 0; i < count; i++) {
                            JsonItem item = items.getItem(i);
                            GroupData entry = new GroupData();
                            entry.groupId = item.getIntByKey("id");
                            entry.groupName = item.getStringByKey("name");
                            entry.groupType = item.getStringByKey("catalog");
                            entry.creatorId = item.getIntByKey("creator_id");
                            entry.description = item.getStringByKey("description");
                            entry.createTime = item.getStringByKey("create_time");
                            entry.startTime = item.getStringByKey("start_time");
                            entry.endTime = item.getStringByKey("end_time");
                            entry.lastJoinTime = item.getStringByKey("last_join_time");
                            entry.location = item.getStringByKey("city");
                            entry.maxMembers = item.getIntByKey("max_members");
                            entry.memberCount = item.getIntByKey("current_members");
                            entry.longitude = item.getIntByKey("longitude");
                            entry.latitude = item.getIntByKey("latitude");
                            entry.logo = item.getStringByKey("logo");
                            res.addElement(entry);
                        }
                    }
                    queryCallback.onItemsLoaded(res);
                }
            }
        });
    }
}
