/*
 * Holds one chat message and converts it to and from a backtick-separated UTF-8 line stored as a
 * record's data: toBytes writes toString into data, and load feeds that data to parseFields. init
 * is the common setter behind the constructors and replaces backticks in the body so the separator
 * stays unambiguous. Sender names fall back to a contact name or the numeric id, with chat id
 * 10000 getting a localized name. getPosition and getPlainText split a body into an embedded
 * position marker and the text around it.
 */
package app.chat2;

import app.GameEngine;
import app.GeoPoint;
import app.contact.ContactEntry;
import app.json.JsonItem;
import app.store.Record;
import app.util.DateUtil;
import app.util.FileUtil;

import java.util.Vector;

public class Message extends Record {
   public int timestamp;
   /**
    * Negative for outgoing copies (ChatScreen negates the peer id); MessageStore keys its lists by
    * the absolute value.
    */
   public int chatId;
   public String body;
   public String senderName;
   /**
    * Serialized inverted: toString writes 0 while unread, and parseFields reads "0" back as true.
    */
   public boolean unread = true;
   public String type = "text";

   public Message() {
   }

   public Message(int stamp, int chatId, String senderName, String body, String type, boolean unread) {
      this.init(type, stamp, chatId, senderName, body, unread);
   }

   public Message(int stamp, int chatId, String body, String type, boolean unread) {
      this.init(type, stamp, chatId, this.resolveName(chatId), body, unread);
   }

   /**
    * sendDate must be decimal seconds; on a parse failure the exception is printed and the fields
    * keep their defaults, so unread stays true.
    */
   public Message(String type, String sendDate, int sender, JsonItem content) {
      try {
         String text = content.getString();
         this.init(type, Integer.parseInt(sendDate), sender, this.resolveName(sender), text, this.unread);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public int getKey() {
      // The key hashes the serialized line, so it changes whenever any field, including the unread
      // flag, changes.
      return this.toString().hashCode();
   }

   @Override
   public void load(Record source) {
      super.load(source);

      try {
         this.parseFields(new String(source.data, "UTF-8"));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public byte[] toBytes() {
      try {
         this.data = this.toString().getBytes("UTF-8");
         return super.toBytes();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   String resolveName(int chatId) {
      String name = String.valueOf(chatId);
      if (chatId != 10000) {
         ContactEntry contact = GameEngine.getProfile().findContact(chatId);
         if (contact != null) {
            name = contact.name;
         }
      } else {
         name = GameEngine.getLocalizedString(113);
      }

      return name;
   }

   // The body may carry a "$POSITION$<packed coordinates>$" marker.
   public GeoPoint getPosition() {
      if (this.body == null) {
         return null;
      } else {
         try {
            int start = this.body.indexOf("$POSITION$");
            if (start >= 0) {
               // Skips the ten characters of "$POSITION$"; for "Hi $POSITION$12884901887$" the
               // packed text is 12884901887, whose low 32 bits give x = -1 and whose high bits
               // give y = 2.
               start += 10;
               int end = this.body.indexOf("$", start);
               if (end >= 0) {
                  String packed = this.body.substring(start, end);
                  if (!packed.equals("")) {
                     long value = Long.parseLong(packed);
                     int low = (int)value;
                     int high = (int)(value >>> 32);
                     return new GeoPoint(low, high, (byte)1);
                  }
               }
            }
         } catch (Exception ignored) {
         }

         return null;
      }
   }

   public String getPlainText() {
      if (this.body == null) {
         return "";
      } else {
         try {
            int start = this.body.indexOf("$POSITION$");
            if (start >= 0) {
               int end = this.body.indexOf("$", start + 10);
               if (end >= 0) {
                  this.body.substring(start + 10, end).equals("");
                  // Drops the marker with its closing dollar sign and keeps both sides, so "Hi
                  // $POSITION$5$ ok" becomes "Hi  ok"; a marker with no closing sign yields an
                  // empty string.
                  String text = this.body.substring(0, start) + this.body.substring(end + 1);
                  return text;
               }
            } else {
               return this.body;
            }
         } catch (Exception ignored) {
         }

         return "";
      }
   }

   public String getTimeText() {
      // Timestamps are seconds, and the formatter gets milliseconds.
      return DateUtil.formatShortTime(this.timestamp * 1000L);
   }

   public void parseFields(String line) {
      try {
         // Needs at least five fields; a missing one throws inside the try, leaving the fields
         // parsed so far set and the rest as before.
         Vector fields = FileUtil.split(line, "`");
         this.timestamp = Integer.parseInt(fields.elementAt(0).toString());
         this.chatId = Integer.parseInt(fields.elementAt(1).toString());
         this.body = (String)fields.elementAt(2);
         this.unread = ((String)fields.elementAt(3)).equals("0");
         this.type = (String)fields.elementAt(4);
         String name;
         // Without a sixth field, the name is derived the same way resolveName does it.
         if (fields.size() > 5) {
            name = (String)fields.elementAt(5);
         } else if (this.chatId == 10000) {
            name = GameEngine.getLocalizedString(113);
         } else {
            ContactEntry contact = GameEngine.getProfile().findContact(this.chatId);
            if (contact != null) {
               name = contact.name;
            } else {
               name = String.valueOf(this.chatId);
            }
         }

         this.senderName = name;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   void init(String type, int stamp, int chatId, String senderName, String body, boolean unread) {
      try {
         this.body = body.replace('`', '\'');
         this.unread = unread;
         // For chat id 10000 the given name is always replaced, so the name resolveName looked up
         // is discarded here.
         if (chatId == 10000) {
            senderName = GameEngine.getLocalizedString(852);
         } else if (senderName == null || senderName.equals("")) {
            senderName = String.valueOf(chatId);
         }

         this.senderName = senderName;
         this.timestamp = stamp;
         this.chatId = chatId;
         this.type = type;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Backtick-separated: timestamp, chat id, body, read flag, type and optional sender name.
   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.timestamp);
      buffer.append('`');
      buffer.append(this.chatId);
      buffer.append('`');
      buffer.append(this.body);
      buffer.append('`');
      buffer.append(this.unread ? 0 : 1);
      buffer.append('`');
      buffer.append(this.type);
      if (this.senderName != null) {
         buffer.append('`');
         buffer.append(this.senderName);
      }

      return buffer.toString();
   }
}
