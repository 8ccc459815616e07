/*
 * Base for views that draw on a SurfaceView canvas. The surface callbacks track whether the
 * surface exists, getGraphics locks a canvas and wraps it in a CanvasPainter, and unlockCanvas
 * posts that canvas back. Further getGraphics calls before unlockCanvas reuse the same locked
 * canvas, pushing one more save each time. surfaceDestroyed waits until the held canvas is posted
 * before dropping the holder, and the locks and unlocks counters appear in failure logs.
 */
package app.drawing2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.GameEngine;

import com.seltevan.android.MainActivity;

public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Displayable {
   volatile SurfaceHolder holder = null;
   /**
    * Non-null from a successful lockCanvas until unlockCanvas posts it; surfaceDestroyed waits on
    * this.
    */
   volatile Canvas canvas = null;
   volatile boolean surfaceReady = false;
   /**
    * Hover actions 7, 9 and 10 are logged and never consumed; action 10 falls through to the
    * default return false.
    */
   OnHoverListener hoverListener = new OnHoverListener() {
      @Override
      public boolean onHover(View view, MotionEvent event) {
         switch(event.getAction()) {
         case 7:
            System.out.println("bottom ACTION_HOVER_MOVE");
            return false;
         case 9:
            System.out.println("bottom ACTION_HOVER_ENTER");
            return false;
         case 10:
            System.out.println("bottom ACTION_HOVER_EXIT");
         default:
            return false;
         }
      }
   };
   int locks;
   int unlocks;

   public GameSurfaceView(Context context) {
      super(context);
      this.locks = 0;
      this.unlocks = 0;
      // -1 is MATCH_PARENT for both width and height.
      this.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
      // Registering this callback is what makes surfaceCreated, surfaceChanged and
      // surfaceDestroyed run on this object.
      this.getHolder().addCallback(this);
      this.setFocusable(true);
      this.setFocusableInTouchMode(false);
      this.setOnHoverListener(this.hoverListener);
      this.setHovered(true);
   }

   /**
    * The flag is ignored. The view is built on the application context of MainActivity.instance,
    * which must be set.
    */
   public GameSurfaceView(boolean unused) {
      this(MainActivity.instance.getApplicationContext());
   }

   @Override
   public synchronized void surfaceCreated(SurfaceHolder holder) {
      this.surfaceReady = true;
      this.holder = holder;
      this.onStart();
   }

   protected void onStart() {
   }

   protected void onStop() {
   }

   @Override
   public synchronized void surfaceDestroyed(SurfaceHolder holder) {
      this.onStop();
      this.surfaceReady = false;

      // wait until the locked canvas has been posted
      while(this.canvas != null) {
         try {
            // wait releases this object's monitor, so the synchronized unlockCanvas can run and
            // clear canvas. unlockCanvas does not notify, so the loop polls every 100 ms.
            this.wait(100L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.holder = null;
   }

   @Override
   public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      this.onSurfaceSizeChanged(width, height);
   }

   protected void onSurfaceSizeChanged(int width, int height) {
   }

   /**
    * restoreToCount(1) undoes every save pushed by getGraphics in one step. The field is cleared
    * before posting, so an exception thrown while posting still leaves no held canvas.
    */
   public synchronized void unlockCanvas() {
      try {
         if(this.holder != null && this.canvas != null) {
            Canvas locked = this.canvas;
            this.canvas.restoreToCount(1);
            this.canvas = null;
            if(locked != null) {
               ++this.unlocks;
               this.holder.unlockCanvasAndPost(locked);
            }
         }

      } catch (Exception e) {
         GameEngine.logVerbose("Surface flush failed ,locks:" + this.locks + " unlocks:" + this.unlocks);
         GameEngine.logError(2046, e);
      }
   }

   public boolean canAcceptGraphics() {
      return true;
   }

   /**
    * Returns null when there is no surface, or when lockCanvas yields null or throws. After
    * drawing with a freshly locked canvas the caller must call unlockCanvas, or surfaceDestroyed
    * keeps waiting.
    */
   public synchronized CanvasPainter getGraphics() {
      if(this.canvas != null) {
         // Nested request: one more save, so this painter's changes are undone by the final
         // restoreToCount.
         this.canvas.save();
         return new CanvasPainter(this.canvas);
      } else if(!this.surfaceReady) {
         return null;
      } else {
         if(this.holder != null) {
            try {
               this.canvas = this.holder.lockCanvas();
               if(this.canvas != null) {
                  ++this.locks;
                  this.canvas.save();
                  return new CanvasPainter(this.canvas);
               }
            } catch (Exception e) {
               GameEngine.logVerbose("Surface getGraphics failed ,locks:" + this.locks + " unlocks:" + this.unlocks);
               GameEngine.logError(2045, e);
            }
         }

         return null;
      }
   }

   public void setFullScreenMode(boolean fullScreen) {
   }

   public int getKeyStates() {
      return 0;
   }

   @Override
   public View getView() {
      return this;
   }
}
