/*
 * Refreshes the stored ad set on a background thread. It reads the version from ad/conf.ini, or
 * uses 0 when that file is absent. It then downloads a new config into ad/conf_temp.ini to read
 * its version and image count. When the two versions differ, it fetches each numbered image i.jpg
 * and finally overwrites ad/conf.ini, so the stored version changes only after every image was
 * attempted. Images that fail to download are skipped.
 */
package ui.dialog;

import app.GameEngine;
import app.json.Request;
import app.util.FileUtil;
import app.util.IniFile;
import app.util.RecordStore;
import download.DownloadThread;

class AdConfigUpdater extends Thread {
   long startTime = System.currentTimeMillis();

   @Override
   public void run() {
      RecordStore storage = GameEngine.getLocalStorage();
      int version;
      if(storage.exists("ad/conf.ini")) {
         IniFile ini = new IniFile("ad/conf.ini", false);
         version = ini.getNumber("default", "version", 0);
         ini.clear();
      } else {
         version = 0;
         if(!storage.exists("")) {
            storage.deleteFile("");
         }
      }

      byte[] bytes = this.download("");
      if(bytes != null) {
         FileUtil.writeFile("ad/conf_temp.ini", bytes);
         IniFile ini = new IniFile("ad/conf_temp.ini", false);
         int newVersion = ini.getNumber("default", "version", 0);
         int imageCount = ini.getNumber("default", "images", 0);
         ini.clear();
         if(newVersion != version) {
            int i = 0;

            while(i < imageCount) {
               String imagePath = i + ".jpg";
               byte[] data = this.download("" + imagePath);
               if(data != null) {
                  FileUtil.writeFile("" + imagePath, data);
               }

               ++i;
            }

            FileUtil.writeFile("ad/conf.ini", bytes);
         }
      }

   }

   /**
    * Returns the response bytes after fetchTile only when request.sent is set, and null otherwise.
    */
   byte[] download(String url) {
      Request request = new Request(0L);
      request.endpoint = url;
      DownloadThread.fetchTile(request);
      return request.sent?request.getResponseBytes():null;
   }
}
