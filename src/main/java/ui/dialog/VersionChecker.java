/*
 * Checks the app version on a background thread and reports the result through fields that
 * SplashScene polls. run either passes itself as the listener for one version query or, when the
 * engine is disabled, sets the unknown status directly. onComplete fills status, message and
 * apkUrl, updates the server host, reports an install, and always sets done in its finally. A
 * status that is still null at that point resets the host and disables the engine. onConfirmed
 * applies a network-type choice, and onClosed lets the owner proceed.
 */
package ui.dialog;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map2.TileCache;
import app.util.ApiService;
import app.util.ConfigStore;
import download.PoolManager;

import java.util.Random;

class VersionChecker extends Thread implements ResponseListener, SelectionListener2 {
   /**
    * Null until a reply or run sets it; SplashScene compares it with the four status constants.
    */
   public String status = null;
   public String message = "";
   public final String statusUnknown = "unknow";
   public final String statusOk = "";
   public final String statusWarn = "warn";
   public final String statusError = "error";
   public String apkUrl;
   int notifyType = 0;
   PoolManager netChannel;
   /**
    * Incremented when the send fails, on an exception, or on a zero result code, but not on a
    * non-zero code.
    */
   int attempts;
   /**
    * Set only in onComplete's finally, so it stays false when run took the disabled branch.
    */
   boolean done;
   SplashScene owner;

   @Override
   public void onClosed(int id) {
      this.owner.markReady();
   }

   @Override
   public void onComplete(Request request) {
      try {
         if(request.sent) {
            JsonItem response = request.parseResponse();
            // A zero first element means success; elements 1 to 3 hold the status, message and
            // server host, and elements 4 (sent as text) and 5 (apkUrl) are read only when
            // present.
            if(response.getIntAt(0) == 0) {
               this.status = response.getStringAt(1);
               int installType = 2;
               this.message = response.getStringAt(2);
               if(!response.getStringAt(3).equals("")) {
                  ApiService.setServerHost(response.getStringAt(3));
               } else {
                  ApiService.resetServerHost();
               }

               if(response.size2() >= 5) {
                  GameEngine.sendText(response.getStringAt(4));
               }

               if(response.size2() >= 6) {
                  this.apkUrl = response.getStringAt(5);
               }

               // 1 for a first install, 2 for a new version, nothing if this version was already reported
               if(GameEngine.installId == 0L) {
                  installType = 1;
               } else if("7.16".equals(GameEngine.getStringSetting("Install_Notify", ""))) {
                  installType = 0;
               }

               if(installType != 0) {
                  // The new install id is the Math.abs of a Random seeded with
                  // GameEngine.startTime. The id and the reported version are saved so the
                  // notification is not repeated for 7.16.
                  Random random = new Random();
                  random.setSeed(GameEngine.startTime);
                  ApiService.notifyInstall(GameEngine.installId = Math.abs(random.nextLong()), installType);
                  GameEngine.saveStringSetting("Install_Notify", "7.16");
                  GameEngine.saveStringSetting("Install_Id", String.valueOf(GameEngine.installId));
                  ConfigStore.save();
               }

               ++this.attempts;
            }
         } else {
            ++this.attempts;
            GameEngine.logError(-2004, new Exception(request.session));
         }
      } catch (Exception e) {
         ++this.attempts;
         GameEngine.logError(-2003, e);
      } finally {
         // A null status here (request not sent, non-zero code, or an exception before the status
         // was read) resets the host and disables the engine.
         this.done = true;
         if(this.status == null) {
            ApiService.resetServerHost();
            GameEngine.setEnabled(false);
         }
      }

   }

   public void resetServerHost() {
      ApiService.resetServerHost();
   }

   /**
    * Stores the chosen network type. Any selection other than localized string 130 enables
    * networking, passes the type to the canvas, restarts the owner's check and re-registers the
    * owner. That string instead turns networking off and lets the splash proceed. selection must
    * be a String.
    */
   @Override
   public boolean onConfirmed(int index, int netType, Object selection) {
      GameEngine.applySetting("nettype", netType);
      if(!((String)selection).equals(GameEngine.getLocalizedString(130))) {
         ((PoolManager)GameEngine.getGameCanvas()).onNetType(netType);
         this.owner.restartCheck();
         GameEngine.registerScene(this.owner);
         GameEngine.applySetting("IS_USE_NETWORK", 0);
         GameEngine.setEnabled(true);
      } else {
         GameEngine.applySetting("IS_USE_NETWORK", 1);
         GameEngine.setEnabled(false);
         this.owner.markReady();
      }

      return true;
   }

   VersionChecker(SplashScene owner) {
      super("");
      // The game canvas must be a PoolManager, or this cast throws.
      this.netChannel = (PoolManager)GameEngine.getGameCanvas();
      this.attempts = 0;
      this.done = false;
      this.owner = owner;
   }

   @Override
   public void run() {
      GameEngine.onStart();
      if(!GameEngine.isEnabled()) {
         this.status = "unknow";
      } else {
         // The query joins version, tile scheme, platform name and install id with '|', then
         // appends two fixed fields.
         String query = "7.16|" + TileCache.getScheme() + "|" + GameEngine.getPlatformName() + "|" + GameEngine.installId;
         ApiService.loadServerHost();
         ApiService.checkVersion(0L, query + "|cmnet|TTS", 0, this);
      }

      GameEngine.onLoad();
   }
}
