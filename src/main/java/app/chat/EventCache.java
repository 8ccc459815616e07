/*
 * Keeps each group's messages in memory, keyed by group id, backed by one record file per group
 * whose name is eventPrefix plus the id. The single instance is built eagerly. It loads a group's
 * list from its file on first access, appends new messages and writes each one back, and tells
 * registered EventListener objects about additions and removals. addEvent also switches the CRCI
 * radio channel setting when the message text holds a marker, and raises an unread count through
 * the device info.
 */
package app.chat;

import app.GameEngine;
import app.chat2.Message;
import app.codec.RecordStore;
import app.observer.Subject;
import app.store.RecordFile;

import java.util.Hashtable;
import java.util.Vector;

public class EventCache extends Subject {

    final String eventPrefix = "event_";
    /**
     * Maps Integer group ids to Vectors of Message; a group absent here has not been loaded yet.
     */
    Hashtable eventsById;

    static volatile EventCache instance = new EventCache();

    public static EventCache getInstance() {
        return instance;
    }

    private EventCache() {
        eventsById = new Hashtable();
    }

    public void addEvent(int groupId, final Message m) {
        // On a cache miss the group's stored messages are loaded first, so the new message goes
        // after its history rather than into a fresh list; if loading fails, an empty list is
        // used.
        Vector element = (Vector) eventsById.get(new Integer(groupId));
        if (element != null) {
            element.addElement(m);
        } else {
            element = loadEvents(groupId);
            if (element == null) {
                element = new Vector();
            }
            element.addElement(m);
            eventsById.put(new Integer(groupId), element);
        }

        // radio markers in the message switch the current radio channel
        if (m.body.contains("$POSITION$RADIO_OPEN$")) {
            boolean channelChanged = GameEngine.getIntSetting(
                    "CRCI", 0) != groupId;
            if (channelChanged) {
                GameEngine.applySetting("CRCI", groupId);
            }
        } else if (m.body.contains("$POSITION$RADIO_CLOSE$")) {
            if (GameEngine.getIntSetting("CRCI", 0) == groupId) {
                GameEngine.applySetting("CRCI", 0);
            }
        }

        // Listeners run before the unread check: an EventChatPanel showing this group sets
        // m.unread to false, so a message that arrives while its panel is listening is not
        // counted.
        for (int i = 0; i < listeners.size(); i++) {
            ((EventListener) listeners.elementAt(i)).onEventAdded(groupId, m);
        }

        // Counts only messages from another user (chatId above zero and not the own userId) that
        // are still unread.
        if (m.chatId > 0 && m.chatId !=GameEngine.settings.userId && m.unread) {
            GameEngine.getDeviceInfo().update(1, groupId, 1);
        }

        // The message is written to storage last, after the in-memory list and the listeners
        // already have it.
        storeEvent(groupId, m);
    }

    public void removeEvent(int groupId) {
        try {
            eventsById.remove(new Integer(groupId));
            RecordFile.delete(eventPrefix + groupId);
            for (int i = 0; i < listeners.size(); i++) {
                ((EventListener) listeners.elementAt(i)).onEventRemoved(groupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector getEvents(int groupId) {
        Vector element = (Vector) eventsById.get(new Integer(groupId));
        if (element == null) {
            return loadEvents(groupId);
        }
        return element;
    }

    /**
     * Reads every stored Message for the group and caches the list; on any failure it logs code
     * -1200 and returns null, which callers treat as no history.
     */
    Vector loadEvents(int groupId) {
        try {
            RecordFile eventStore = new RecordFile("event_" + groupId);
            Vector events = eventStore.readAll(Message.class);

            eventsById.put(new Integer(groupId), events);

            return events;
        } catch (Exception e) {
            GameEngine.logError(-1200, e);
        }
        return null;
    }

    public void deleteEvent(int groupId, Message s) {

        try {
            // Removes only the first cached entry that is the same object or has the same
            // recordId, then deletes that recordId from the group's record store, even when the
            // group was never cached.
            Vector eventGroup = (Vector) eventsById.get(new Integer(groupId));
            if (eventGroup != null) {
                for (int i = 0; i < eventGroup.size(); i++) {
                    Message m = (Message) eventGroup.elementAt(i);

                    if (m == s || m.recordId == s.recordId) {
                        eventGroup.remove(i);
                        break;
                    }
                }
            }

            // Opened with true as second argument; close runs in finally so the store is released
            // even if deleteRecord throws.
            RecordStore rs = RecordStore.open(eventPrefix + groupId, true);
            try {
                rs.deleteRecord(s.recordId);
            } finally {
                rs.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void storeEvent(int groupId, Message m) {
        RecordFile eventStore = new RecordFile(eventPrefix + groupId);
        eventStore.write(m);
    }
}
