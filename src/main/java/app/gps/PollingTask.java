/*
 * Drives a retried asynchronous step from the engine's update ticks. The constructor registers the
 * task so onUpdate runs each tick. onUpdate calls start once per idle period, then keeps checking
 * until isReady is true or lastTickTime is more than 20 s old. Each stale check counts a retry and
 * wake clears busy, so the next tick calls start again. destroy must be called to stop the ticks.
 */
package app.gps;

import app.GameEngine;
import app.util.Listener;

public abstract class PollingTask implements Listener {
   int retryCount = 0;
   protected volatile long lastTickTime;
   volatile boolean busy;

   public PollingTask() {
      this.lastTickTime = System.currentTimeMillis();
      this.busy = false;
      GameEngine.addUpdateListener(this);
   }

   abstract boolean isReady();

   abstract void start();

   public void wake(boolean resetRetries) {
      if (resetRetries) {
         this.retryCount = 0;
      }

      this.busy = false;
      // notifyAll needs this monitor, and it wakes any thread waiting on the task.
      synchronized(this) {
         try {
            this.notifyAll();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public void reset() {
      this.retryCount = 0;
      this.lastTickTime = System.currentTimeMillis();
      this.busy = false;
   }

   public void destroy() {
      GameEngine.removeUpdateListener(this);
   }

   abstract void onGiveUp();

   @Override
   public void onUpdate() {
      try {
         if (this.isReady()) {
            return;
         }

         if (!this.busy) {
            this.busy = true;
            this.start();
            return;
         }

         // after 20 s without progress, retry up to four times before giving up
         long now = System.currentTimeMillis();
         if (now - this.lastTickTime <= 20000L) {
            return;
         }

         ++this.retryCount;
         // wake does not refresh lastTickTime, so the fifth stale check calls onGiveUp.
         if (this.retryCount > 4) {
            this.onGiveUp();
         } else {
            this.wake(false);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
