/*
 * Gives drawing code a lazily created shared helper that keeps the activity from the first
 * dispatcher passed to getInstance. It forwards view, inset and vibration requests to Android.
 * Later getInstance calls return the same helper and ignore their dispatcher.
 */
package app.drawing2;

import android.app.Activity;
import android.os.Vibrator;
import android.view.View;

import app.intent.UrlDispatcher;

import com.seltevan.android.MainActivity;

public class DeviceHelper {
   static final Object lock = new Object();
   static DeviceHelper instance;
   Activity activity = null;

   public static DeviceHelper getInstance(UrlDispatcher dispatcher) {
      if(instance == null) {
         instance = new DeviceHelper();
         instance.activity = dispatcher.activity;
      }

      return instance;
   }

   public void setMode(int mode) {
   }

   public int getCapabilities() {
      return 256;
   }

   public void setMainView(Displayable displayable) {
      // The displayable must itself be an Android View, because it is cast here rather than asked
      // for getView().
      MainActivity.instance.setMainView((View)displayable);
   }

   /** Height of the system bar over the top of the surface. */
   public int getTopInset() {
      // Returns 0 until MainActivity has an instance.
      return MainActivity.instance == null ? 0 : MainActivity.instance.statusBarHeight;
   }

   /**
    * Uses the activity captured by getInstance, so getInstance must have run first.
    */
   public void vibrate(int duration) {
      ((Vibrator)this.activity.getSystemService("vibrator")).vibrate(duration);
   }
}
