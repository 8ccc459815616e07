/*
 * Stores one session record as a backtick-separated line of label, rank, level and note, encoded
 * as UTF-8 for the record layer. Its storage key puts rank in the low two bits and level above
 * them. SessionStore builds the same key through packBits to look entries up.
 */
package app.session;

import app.GameEngine;
import persist.Persistable;
import record.DownloadEntry;
import app.ui3.Dismissable;
import app.util.FileUtil;

public class SessionEntry extends DownloadEntry implements Persistable {
   public String label = null;
   public String note = "0";
   public int rank = 0;
   public int flags = 0;
   public int level = 0;
   public Dismissable payload = null;

   public SessionEntry() {
   }

   public SessionEntry(String label, String note, int rank, int flags, int level) {
      this.label = label;
      this.note = note;
      this.rank = rank;
      this.flags = flags;
      this.level = level;
   }

   /**
    * Low 1 and high 5 give 1 | 20 = 21; a low value wider than two bits would overlap high.
    */
   public static int packBits(int low, int high) {
      return low | high << 2;
   }

   @Override
   public int packedKey() {
      return this.rank | this.level << 2;
   }

   @Override
   public void readFrom(DownloadEntry entry) {
      this.recordId = entry.recordId;

      try {
         // Failures are logged, not thrown, so a record that fails to parse keeps the recordId but
         // may hold only some of its fields.
         this.parse(new String(entry.data, "UTF-8"));
      } catch (Exception e) {
         GameEngine.logException(e);
      }

   }

   @Override
   public byte[] toBytes() {
      try {
         return this.toString().getBytes("UTF-8");
      } catch (Exception e) {
         GameEngine.logException(e);
         return null;
      }
   }

   /**
    * Needs at least four fields. Flags and payload are not in the text, so parsing leaves them as
    * they were.
    */
   public void parse(String text) {
      String[] fields = FileUtil.splitFields(text, '`');
      this.label = fields[0];
      this.rank = Integer.parseInt(fields[1]);
      this.level = Integer.parseInt(fields[2]);
      this.note = fields[3];
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public String toString() {
      return this.label + '`' + this.rank + '`' + this.level + '`' + this.note;
   }
}
