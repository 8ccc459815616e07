/*
 * Lets the user pick a date range, asks the device for the tracks in it and downloads them into a
 * record. onEvent builds a record key from the model and the dates, then sends a $TRQRY line. The
 * device's reply reaches handleQuery, which prepares the record under that key and hands the
 * transfer to a GpsUploader. The page listens on the connection from construction until canCancel
 * or canClose2 removes it.
 */
package app.gps;

import app.GameEngine;
import app.track3.GpsBluetoothConnection;
import app.ui2.NamedItem;
import app.ui3.TextField;
import app.ui3.TextButton;
import app.util.DateUtil;
import app.util.FileUtil;

public class TrackDownloadPage extends BasePage {
   TextField startDateField;
   TextField endDateField;
   TextButton queryItem;
   GpsBluetoothConnection connection;
   String queryKey;

   public TrackDownloadPage(GpsBluetoothConnection connection) {
      super(GameEngine.getString(271), null);
      this.startDateField = new TextField(GameEngine.getString(187), "", 0, 8);
      this.endDateField = new TextField(GameEngine.getString(188), "", 0, 8);
      this.queryItem = new TextButton(GameEngine.getString(1149), false);
      this.queryKey = "";
      this.connection = connection;
      this.setListener(this);
      // Both dates start at today in the "Ymd" pattern, so the default query covers a single day.
      this.startDateField.applyText(DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd"));
      this.endDateField.applyText(DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd"));
      this.addItem(this.startDateField);
      this.addItem(this.endDateField);
      this.addItem(this.queryItem);
      this.connection.addListener(this);
   }

   @Override
   public boolean canCancel() {
      this.connection.removeListener(this);
      return super.canCancel();
   }

   @Override
   public boolean canClose2() {
      this.connection.removeListener(this);
      return super.canCancel();
   }

   @Override
   public void onEvent(NamedItem item) {
      if (this.queryItem == item) {
         try {
            // The key is the model and both date texts joined by underscores. It is built before
            // the dates are parsed, so it changes even when parsing then fails.
            this.queryKey = this.connection.versionInfo.model + "_" + this.startDateField.getText().trim() + "_" + this.endDateField.getText().trim();
            this.queryKey = GameEngine.getAudioManager().toRecordName(this.queryKey);
            long startTime = DateUtil.parseDate(this.startDateField.getText().trim(), "Ymd");
            // the end date is inclusive, so the query runs to the end of that day
            long endTime = DateUtil.parseDate(this.endDateField.getText().trim(), "Ymd") + 86400L;
            this.connection.sendRaw(("$TRQRY," + startTime + "," + endTime + ",CD\r\n").getBytes());
         } catch (Exception e) {
            // Any failure, including a date that does not parse, sends nothing and shows an error
            // message.
            GameEngine.showMessage(GameEngine.getString(1147));
         }
      } else {
         super.onEvent(item);
      }

   }

   @Override
   public void handleQuery(String[] fields) {
      // fields[1] and fields[2] are passed to the uploader as the first index and the total count;
      // a total of 0 means there is nothing to download.
      int first = Integer.parseInt(fields[1]);
      int total = Integer.parseInt(fields[2]);
      if (total == 0) {
         GameEngine.showMessage(GameEngine.getString(272));
         return;
      }

      // The record is named by the queryKey from the latest query. It is reset with null, and then
      // the 4-byte account id is written at offset 14.
      GameEngine.getAudioManager().writeRecord(this.queryKey, null);
      byte[] header = new byte[4];
      FileUtil.putInt(header, 0, GameEngine.getAccount().getId());
      GameEngine.getAudioManager().writeRecordAt(this.queryKey, 14, header);
      final GpsUploader uploader = new GpsUploader(this.connection);

      try {
         uploader.enqueue("TRDWN", 0, this.queryKey, first, total, GameEngine.getString(273), true, new MessageListener() {
            @Override
            public void onReceive(String status) {
               // Status "100" and status "-4" both stop the uploader, each with its own message;
               // every other status is ignored.
               if (status.equals("100")) {
                  try {
                     uploader.stop();
                     GameEngine.showMessage(GameEngine.getString(1145));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } else if (status.equals("-4")) {
                  uploader.stop();
                  GameEngine.showMessage(GameEngine.getString(1146));
               }

            }
         }, false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void loadSettings(GpsBluetoothConnection connection, DeviceConfig config) {
   }
}
