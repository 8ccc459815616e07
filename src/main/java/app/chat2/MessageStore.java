package app.chat2;

import app.GameEngine;
import app.codec.RecordStore;
import app.observer.Subject;
import app.store.Record;
import app.store.RecordFile;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton cache of message lists keyed by absolute chat id, backed by one record file per id.
 */
public class MessageStore extends Subject {
   Hashtable messageCache;
   static volatile MessageStore instance = new MessageStore();

   private MessageStore() {
      this.messageCache = new Hashtable();
   }

   public static MessageStore getInstance() {
      return instance;
   }

   public void add(Message message) {
      // Absolute id, so outgoing (negative) and incoming messages of a chat share one list.
      Vector messages = (Vector)this.messageCache.get(new Integer(Math.abs(message.chatId)));
      if (messages != null) {
         messages.addElement(message);
      } else {
         messages = new Vector();
         messages.addElement(message);
         this.messageCache.put(new Integer(Math.abs(message.chatId)), messages);
      }

      // The record is written before listeners are notified, so it goes to the file of the id it
      // was added with even if a listener (ChatForm shows mine under my id) changes the id.
      this.saveMessage(message);
      this.notifyAdded(message);
   }

   public void deleteChat(int chatId) {
      try {
         this.messageCache.remove(new Integer(Math.abs(chatId)));
         RecordFile.delete("message_" + chatId);
         RecordFile.delete("message_" + (-chatId));
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Listeners are notified even if removing the cache entry or file failed.
      for(int i = 0; i < this.listeners.size(); ++i) {
         ((MessageListener)this.listeners.elementAt(i)).onChatDeleted(chatId);
      }

   }

   public void markRead(int chatId) {
      Vector messages = this.getMessages(chatId);
      if (messages != null) {
         for(int i = 0; i < messages.size(); ++i) {
            Message message = (Message)messages.elementAt(i);
            // Only messages that change are rewritten.
            if (message.unread) {
               message.unread = false;
               this.saveMessage(message);
            }
         }

      }
   }

   public Vector getMessages(int chatId) {
      Vector messages = (Vector)this.messageCache.get(new Integer(chatId));
      // Loads lazily on a cache miss. Returns null if loading fails, and nothing is cached then,
      // so the next call retries.
      if (messages == null) {
         messages = this.loadMessages(chatId);
      }

      return messages;
   }

   Vector loadMessages(int chatId) {
      try {
         RecordFile file = new RecordFile("message_" + chatId);
         Vector messages = file.readAll(Message.class);
         // The outgoing ones are filed under the negated id; both go into one list in time order,
         // as add builds it.
         messages.addAll(new RecordFile("message_" + (-chatId)).readAll(Message.class));
         Collections.sort(messages, new Comparator() {
            public int compare(Object a, Object b) {
               return Integer.compare(((Message)a).timestamp, ((Message)b).timestamp);
            }
         });
         this.messageCache.put(new Integer(chatId), messages);
         return messages;
      } catch (Exception e) {
         GameEngine.logError(-1200, e);
         return null;
      }
   }

   void notifyAdded(Message message) {
      for(int i = 0; i < this.listeners.size(); ++i) {
         MessageListener listener = (MessageListener)this.listeners.elementAt(i);
         listener.onMessageAdded(message);
      }

      // A badge is added only for positive ids that are not the local user and are still unread.
      if (message.chatId > 0 && message.chatId != GameEngine.settings.userId && message.unread) {
         GameEngine.getDeviceInfo().update(0, message.chatId, 1);
      }

   }

   public void removeMessage(Message message) {
      try {
         int chatId = message.chatId;
         Vector messages = (Vector)this.messageCache.get(new Integer(Math.abs(chatId)));
         int i;
         Record entry;
         if (messages != null) {
            for(i = 0; i < messages.size(); ++i) {
               entry = (Record)messages.elementAt(i);
               // Matches by identity or by record id within the same chat id (record ids are
               // numbered per store, and the list holds the outgoing and the incoming ones), and
               // removes only the first match.
               if (entry == message || entry.id == message.id && ((Message)entry).chatId == chatId) {
                  messages.remove(i);
                  break;
               }
            }
         }

         RecordStore store = RecordStore.open("message_" + chatId, true);
         try {
            store.deleteRecord(message.id);
         } finally {
            store.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Listeners are notified even if the removal threw.
      for(int i = 0; i < this.listeners.size(); ++i) {
         MessageListener listener = (MessageListener)this.listeners.elementAt(i);
         listener.onMessageRemoved(message);
      }

   }

   void saveMessage(Message message) {
      // The file name keeps the id's sign, unlike the cache key.
      RecordFile file = new RecordFile("message_" + message.chatId);
      file.write(message);
   }
}
