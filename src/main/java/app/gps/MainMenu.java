/*
 * Builds the device main menu and turns a selection into a new screen or into a confirmation
 * dialog. The constructor adds nodes whose user data is an Integer code, and activateSelected
 * unboxes that code to choose the action. Screens receive the connection this menu was built with
 * and are passed to GameEngine.registerScene. The two dialog actions send their command only from
 * the dialog's confirm callback.
 */
package app.gps;

import app.GameEngine;
import app.chat2.AlertCallback;
import app.debug.BtDebugScreen;
import app.debug.MrTestScreen;
import app.debug.TxDebugScreen;
import app.track3.GpsBluetoothConnection;
import app.track3.GpsScreen;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import ui.dialog.ProgressDialog;

public class MainMenu extends OptionDialog {
   /**
    * These constants hold the same codes as the literals used in addNode and in the switch. The
    * code reads only the literals, so a changed code must be changed in all three places.
    */
   final int itemSetup = 0;
   final int itemMain = 1;
   final int itemUpgrade = 2;
   final int itemCalibrate = 3;
   final int itemDownload = 26;
   final int itemBtDebug = 27;
   final int itemTxDebug = 28;
   final int itemMr6Test = 29;
   GpsBluetoothConnection connection;

   public MainMenu(GpsBluetoothConnection connection) {
      super(GameEngine.getString(274));
      this.connection = connection;
      this.addNode(GameEngine.getString(394), new Integer(0));
      // Debug entries appear only when debugMode is exactly 1, and they sit right after the first
      // entry.
      if (GameEngine.settings.debugMode == 1) {
         this.addNode("BT DEBUG", new Integer(27));
         this.addNode("MR6 TEST", new Integer(29));
         this.addNode("TX DEBUG", new Integer(28));
      }

      this.addNode(GameEngine.getString(1148), new Integer(1));
      this.addNode(GameEngine.getString(1149), new Integer(26));
      this.addNode(GameEngine.getString(1150), new Integer(3));
      this.addNode(GameEngine.getString(1151), new Integer(2));
   }

   @Override
   public void activateSelected(int x, int y) {
      super.activateSelected(x, y);
      // The cast relies on every node carrying Integer user data, which holds for all nodes added
      // in the constructor.
      int selected = (Integer)this.getSelectedNode().userData;
      Dismissable screen;
      String title;
      String message;
      AlertCallback callback;
      switch (selected) {
         case 0:
            screen = new GpsScreen(true);
            break;
         case 1:
            screen = new MagicRescuePanel(this.connection);
            break;
         // Cases 2 and 3 open no screen. They show a dialog and return before registerScene, so
         // nothing runs unless the user confirms.
         case 2:
            title = GameEngine.getString(43);
            message = GameEngine.getString(1152);
            callback = new AlertCallback() {
               @Override
               public void onShow() {
               }

               @Override
               public void onConfirm() {
                  MainMenu.this.connection.sendReset();
                  GameEngine.showMessage(GameEngine.getString(275));
               }

               @Override
               public void onCancel() {
                  GameEngine.showMessage(GameEngine.texts.canceledMessage());
               }
            };
            ProgressDialog.createDialog(title, message, 0, 5000, callback, GameEngine.getString(115));
            return;
         case 3:
            title = GameEngine.getString(1585);
            message = GameEngine.getString(1153);
            callback = new AlertCallback() {
               @Override
               public void onShow() {
               }

               @Override
               public void onConfirm() {
                  MainMenu.this.connection.sendVocInfo();
                  // After the command is sent, the cached voltage is set directly to "8.4V", in
                  // the same text form a PW field produces, instead of waiting for a new reply.
                  MainMenu.this.connection.versionInfo.powerVoltage = "8.4V";
                  GameEngine.showMessage(GameEngine.getString(275));
               }

               @Override
               public void onCancel() {
                  GameEngine.showMessage(GameEngine.texts.canceledMessage());
               }
            };
            ProgressDialog.createDialog(title, message, 0, 5000, callback, GameEngine.getString(115));
            return;
         case 26:
            screen = new TrackDownloadPage(this.connection);
            break;
         case 27:
            screen = new BtDebugScreen(this.connection);
            break;
         case 28:
            screen = new TxDebugScreen(this.connection);
            break;
         case 29:
            screen = new MrTestScreen(this.connection);
            break;
         // Unknown codes do nothing.
         default:
            return;
      }

      GameEngine.registerScene(screen);
   }
}
