/*
 * Shows one editable text field per id that the device lists, and sends edited texts back to the
 * device. The constructor subscribes to the connection and to two EventBus keys before calling
 * sendQml, so the list reply reaches onMessage. Each listed id triggers sendQueryPib, and each
 * later pibKey event refreshes that id's field from the connection's deviceMap. Confirming a field
 * encodes a SatMessage and sends it as a PIBN config line, and canCancel and canClose2 undo all
 * three subscriptions.
 */
package app.gps;

import java.util.Hashtable;
import java.util.Vector;

import app.GameEngine;
import app.events.EventBus;
import app.track3.GpsBluetoothConnection;
import app.ui3.TextField;
import ui.dialog.ConfirmListener;

public class PibListPage extends BasePage implements EventBus.EventListener {
   String listKey = "GPRML";
   String pibKey = "GPPIB";
   /**
    * Fields are keyed by numeric id so that pibKey events can find them. A repeated id replaces
    * the map entry, which leaves the earlier field in the list but no longer updated.
    */
   Hashtable<Integer, TextField> itemsById = new Hashtable<>();
   GpsBluetoothConnection connection;
   DeviceConfig deviceConfig = null;

   public PibListPage(GpsBluetoothConnection connection) {
      super(GameEngine.getString(282), null);
      this.connection = connection;
      this.setListener(this);
      this.connection.addListener(this);
      EventBus.getInstance().register(this.listKey, this);
      EventBus.getInstance().register(this.pibKey, this);
      connection.sendQml();
   }

   @Override
   public boolean canCancel() {
      this.connection.removeListener(this);
      EventBus.getInstance().unregister(this.listKey, this);
      EventBus.getInstance().unregister(this.pibKey, this);
      return super.canCancel();
   }

   @Override
   public boolean canClose2() {
      this.connection.removeListener(this);
      EventBus.getInstance().unregister(this.listKey, this);
      EventBus.getInstance().unregister(this.pibKey, this);
      return super.canCancel();
   }

   @Override
   public void onMessage(String key, Object data) {
      if (key.equals(this.listKey)) {
         // The data is expected to be a Vector of decimal id strings.
         Vector ids = (Vector)data;

         for(int i = 0; i < ids.size(); ++i) {
            Integer id = Integer.parseInt((String)ids.get(i));
            SatMessage message = this.connection.deviceMap.get(id);
            // With no cached message, the query goes out with state 0 and the field starts empty.
            int state = 0;
            String name = "";
            if (message != null) {
               state = message.seq;
               name = message.text;
            }

            this.connection.sendQueryPib(id, state);
            // Labels are numbered from i + 2, so the first id is shown as "2. <id>".
            TextField field = new TextField(i + 2 + ". " + id, name, 20, 8);
            field.setConfirmListener(new ConfirmListener() {
               @Override
               public boolean onConfirm(int action, String command, Object source) {
                  try {
                     TextField edited = (TextField)source;
                     // the label reads "<position>. <id>"
                     String idText = edited.getLabel();
                     // Character 46 is '.'. Skipping it and the following space turns "2. 1234"
                     // into "1234".
                     idText = idText.substring(idText.indexOf(46) + 2).trim();
                     SatMessage current = PibListPage.this.connection.deviceMap.get(Integer.parseInt(idText));
                     boolean changed = false;
                     if (current != null) {
                        // An edit counts as a change when the cached text exists and differs, so
                        // clearing "abc" to blank is sent. When the texts match, the cached text
                        // is null or there is no cached message, only a non-blank entry counts.
                        changed = current.text == null || current.text.equals(edited.getText()) ? !edited.getText().trim().equals("") : true;
                     } else {
                        changed = !edited.getText().trim().equals("");
                     }

                     if (changed) {
                        SatMessage update = new SatMessage();
                        update.satelliteNo = Integer.parseInt(idText);
                        // The outgoing message always has seq 0 and status 0, and keeps the cached
                        // type or 0.
                        update.seq = 0;
                        update.text = edited.getText().trim();
                        if (current != null) {
                           update.type = current.type;
                        } else {
                           update.type = 0;
                        }

                        update.status = 0;
                        String encoded = update.encode();
                        // '=' becomes '*' before sending, the same mapping that DeviceConfig
                        // reverses for PIB and CHN values.
                        encoded = encoded.replace('=', '*');
                        PibListPage.this.connection.sendConfig("PIBN," + encoded, true);
                     }
                  } catch (Exception e) {
                     // A bad label or encoding failure is logged, and the dialog still receives
                     // true.
                     GameEngine.logException(e);
                  }

                  return true;
               }
            });
            this.itemsById.put(id, field);
            this.addItem(field);
         }
      } else if (key.equals(this.pibKey)) {
         // The data here is a single id string. The field is updated only when a cached message
         // with text and a matching field both exist.
         Integer id = Integer.parseInt((String)data);
         SatMessage message = this.connection.deviceMap.get(id);
         TextField item = this.itemsById.get(id);
         if (message != null && message.text != null && item != null) {
            item.applyText(message.text);
         }
      }

   }

   @Override
   public void loadSettings(GpsBluetoothConnection connection, DeviceConfig config) {
      this.deviceConfig = config;
   }

   @Override
   public void handleQuery(String[] fields) {
   }
}
