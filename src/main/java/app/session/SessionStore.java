/*
 * Keeps the session list in a persistent EventCache named SESSIONS, keyed by each entry's packed
 * rank and level. Registered SessionListener objects are notified on save, flag update and
 * removal. The single instance is made when the class loads, and its constructor passes every
 * stored entry through save. Sessions come from a contact id (rank 0) or from group data (rank 1),
 * and update chooses between the two by type.
 */
package app.session;

import java.util.Vector;

import app.GameEngine;
import app.contact.ContactEntry;
import app.chat.GroupData;
import app.observer.Subject;
import record.EventCache;

public class SessionStore extends Subject {
   static volatile SessionStore instance = new SessionStore();
   EventCache store = null;

   private SessionStore() {
      EventCache cache = new EventCache("SESSIONS", SessionEntry.class);
      this.store = cache;
      Vector entries = this.store.readAll();
      if(entries != null) {
         for(int i = 0; i < entries.size(); ++i) {
            this.save((SessionEntry)entries.elementAt(i));
         }
      }

   }

   public static SessionStore getInstance() {
      return instance;
   }

   public SessionEntry createSession(GroupData group) {
      // Group 7 named Chat in Lobby gets the label Lobby-Chat[7] and, with rank 1 and level 7, the
      // key 1 | 28 = 29.
      SessionEntry entry = new SessionEntry(group.location + "-" + group.groupName + "[" + group.groupId + "]", group.logo, 1, 1, group.groupId);
      this.save(entry);
      return entry;
   }

   public void save(SessionEntry entry) {
      boolean changed = false;
      // Lookup is by key only, so an entry whose key is already stored is merged into the stored
      // object, and listeners receive that object rather than the argument.
      SessionEntry existing = (SessionEntry)this.store.get(entry.packedKey());
      if(existing == null) {
         // -1 means keep the current flags: a new entry gets 0, and an existing one keeps its
         // stored flags.
         if(entry.flags == -1) {
            entry.flags = 0;
         }

         this.store.put(entry);
         // a new entry is written once more below
         changed = true;
      } else {
         if(!existing.note.equals(entry.note)) {
            changed = true;
            existing.note = entry.note;
         }

         if(!existing.label.equals(entry.label)) {
            changed = true;
            existing.label = entry.label;
         }

         // A flags change alone does not set changed, so it is kept in memory but not passed to
         // store.put here.
         if(entry.flags != -1) {
            existing.flags = entry.flags;
         }

         entry = existing;
      }

      // Requested on every save, even when nothing changed.
      GameEngine.requestRepaint();
      if(changed) {
         this.store.put(entry);
      }

      for(int i = 0; i < this.listeners.size(); ++i) {
         ((SessionListener)this.listeners.get(i)).onSessionSaved(entry);
      }

   }

   public SessionEntry loadSession(int contactId) {
      ContactEntry contact = GameEngine.getProfile().findContact(contactId);
      String name;
      String rank;
      if(contact != null) {
         name = contact.name;
         // the note is the face the recents draw for the row (onSessionSaved, as reloadRecents
         // draws contact.imageCode): the contact's face id, like the "0" below
         rank = contact.imageCode;
      } else {
         name = "";
         rank = "0";
      }

      // The own user id gets flags -1, so save keeps any stored flags or uses 0 when new; other
      // contacts get flags 1.
      SessionEntry entry = new SessionEntry(name, rank, 0, contactId == GameEngine.settings.userId ? -1 : 1, contactId);
      this.save(entry);
      return entry;
   }

   /**
    * type is the key's rank part: 0 for a contact, 1 for a group. Any other type with no stored
    * entry is ignored. The new flags are set on the entry and announced but not passed to
    * store.put.
    */
   public void update(int type, int id, int flags) {
      SessionEntry entry = this.find(type, id);
      if(entry == null) {
         if(type == 0) {
            entry = this.loadSession(id);
         } else if(type == 1) {
            entry = this.createSession(GameEngine.getSessionManager().findEntry(id));
         } else {
            return;
         }
      }

      entry.flags = flags;

      for(int i = 0; i < this.listeners.size(); ++i) {
         ((SessionListener)this.listeners.get(i)).onSessionUpdated(entry);
      }

   }

   public SessionEntry find(int type, int id) {
      return (SessionEntry)this.store.get(SessionEntry.packBits(type, id));
   }

   public Vector all() {
      return this.store.readAll();
   }

   public boolean hasActive() {
      Vector entries = this.all();

      for(int i = 0; i < entries.size(); ++i) {
         SessionEntry entry = (SessionEntry)entries.get(i);
         // Only flags equal to 1 count as active.
         if(entry != null && entry.flags == 1) {
            return true;
         }
      }

      return false;
   }

   public void remove(SessionEntry entry) {
      if(entry != null) {
         this.store.delete(entry.packedKey());

         for(int i = 0; i < this.listeners.size(); ++i) {
            ((SessionListener)this.listeners.get(i)).onSessionRemoved(entry);
         }

      }
   }
}
