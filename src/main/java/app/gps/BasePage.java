/*
 * Gives the list pages of this package a RadioListener whose callbacks shown here all do nothing,
 * so each page overrides only the messages it acts on. TrackDownloadPage, for example, handles
 * handleQuery, and PibListPage keeps the config passed to loadSettings.
 */
package app.gps;

import app.track3.GpsBluetoothConnection;
import app.ui3.Dismissable;
import app.ui3.ItemListView;

public class BasePage extends ItemListView implements RadioListener {
   /**
    * The pages in this package pass a null parent.
    */
   public BasePage(String title, Dismissable parent) {
      super(title, parent);
   }

   @Override
   public void onPosition(int deviceId, int time, int lat, int lon) {
   }

   @Override
   public void configureChannel(int channel, int mode, int rxFrequency, int txFrequency, int rxCode, int txCode, int power, int bandwidth, int squelch, int scan, String name, int flags) {
   }

   @Override
   public void handleQuery(String[] fields) {
   }

   @Override
   public void handleTick(String[] fields) {
   }

   @Override
   public void handleInfo(String[] fields) {
   }

   @Override
   public void handleResponse(String[] fields) {
   }

   @Override
   public void handleError(String[] fields) {
   }

   @Override
   public void reportStatus(String[] fields) {
   }

   @Override
   public void sendFrame(int type, byte[] data) {
   }

   @Override
   public void notifyUpdate(String[] fields) {
   }

   @Override
   public void handleClear(String[] fields) {
   }

   @Override
   public void handleFault(String[] fields) {
   }

   @Override
   public void acknowledge(String[] fields) {
   }

   @Override
   public void onVersionApplied() {
   }

   @Override
   public void clearAll() {
   }

   @Override
   public void handleReply(String[] fields) {
   }

   /**
    * Does nothing here, so settings pushed by the connection are dropped unless a subclass
    * overrides this and keeps the DeviceConfig.
    */
   @Override
   public void loadSettings(GpsBluetoothConnection connection, DeviceConfig config) {
   }
}
