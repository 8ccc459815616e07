/*
 * Builds text-measuring objects for a fixed set of face, style and size codes, each backed by an
 * Android Paint whose pixel size is scaled by screen density. obtain checks the codes and returns
 * one shared instance per combination from a static table, guarded by DeviceHelper.lock.
 * Construction scales the size, then reads line height and ascent from the Paint's font metrics.
 * The measuring methods all delegate to the Paint and truncate widths to int.
 */
package app.drawing2;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.seltevan.android.MainActivity;

import java.util.Hashtable;

public final class FontCache {
   private int style;
   private int size;
   /**
    * Built during class initialization, so MainActivity.instance must already be set when
    * FontCache is first used. It is not stored in the table, so obtain(0, 0, 48) creates a
    * separate, equal instance.
    */
   private static final FontCache DEFAULT = new FontCache(0, 0, 48);
   int textSize = 0;
   Typeface typeface = null;
   Paint paint = new Paint();
   private int face;
   public int ascent;
   private int lineHeight;
   private static Hashtable cache = new Hashtable(5);

   private FontCache() {
   }

   private FontCache(int face, int style, int size) {
      this.face = face;
      this.style = style;
      this.size = size;
      this.initSize(face, style, size);
   }

   /**
    * Only bit 1 of style selects bold; other style bits leave the typeface unchanged. Line height
    * rounds descent minus ascent up. Ascent stays negative as Paint reports it, truncated toward
    * zero.
    */
   private void applyMetrics(int style, int textSize) {
      this.textSize = textSize;
      if((style & 1) != 0) {
         this.typeface = Typeface.DEFAULT_BOLD;
      } else {
         this.typeface = Typeface.DEFAULT;
      }

      this.paint.setTypeface(this.typeface);
      this.paint.setTextSize((float)this.textSize);
      Paint.FontMetrics metrics = this.paint.getFontMetrics();
      this.lineHeight = (int)Math.ceil((double)(metrics.descent - metrics.ascent));
      this.ascent = (int)metrics.ascent;
   }

   public static FontCache getDefault() {
      return DEFAULT;
   }

   public static FontCache obtain(int face, int style, int size) {
      if(face != 0 && face != 256 && face != 512) {
         throw new IllegalArgumentException("Unsupported face");
      } else if((style & 7) != style) {
         throw new IllegalArgumentException("Illegal style");
      } else if(size != 96 && size != 80 && size != 64 && size != 48 && size != 32 && size != 16 && size != 0) {
         throw new IllegalArgumentException("Unsupported size");
      } else {
         synchronized(DeviceHelper.lock) {
            // Face goes in bits 16 and up, style in bits 8 to 15 and size in the low byte; face
            // 256, style 1, size 48 gives 16777216 + 256 + 48 = 16777520.
            Integer key = new Integer(face << 16 | style << 8 | size);
            FontCache font = (FontCache)cache.get(key);
            if(font == null) {
               font = new FontCache(face, style, size);
               cache.put(key, font);
            }

            return font;
         }
      }
   }

   // maps the nominal size to a pixel size scaled by screen density
   private void initSize(int face, int style, int size) {
      this.size = size;
      int density = MainActivity.instance.densityDpi;
      switch(size) {
      case 0:
         size = 18 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 16:
         size = 22 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 32:
         size = 26 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 48:
         // At 480 dpi, size code 48 becomes 32 * 480 / 240 = 64 pixels; integer division
         // truncates, so code 0 at 120 dpi is 2160 / 240 = 9.
         size = 32 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 64:
         size = 48 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 80:
         size = 64 * density / 240;
         this.applyMetrics(style, size);
         break;
      case 96:
         size = 96 * density / 240;
         this.applyMetrics(style, size);
         break;
      default:
         this.applyMetrics(style, size);
      }

   }

   /**
    * Each width is truncated on its own, so summing charWidth over a string can differ from
    * measureString of the whole string.
    */
   public int charWidth(char c) {
      char[] chars = new char[]{c};
      return (int)this.paint.measureText(chars, 0, 1);
   }

   public int measureChars(char[] chars, int offset, int length) {
      return (int)this.paint.measureText(chars, offset, length);
   }

   public int getLineHeight() {
      return this.lineHeight;
   }

   public int measureString(String text) {
      return (int)this.paint.measureText(text);
   }

   public int stringWidth(String text) {
      return this.measureString(text);
   }

   public int getTextWidth(String text) {
      return this.measureString(text);
   }

   public int getStringWidth(String text) {
      return this.measureString(text);
   }

   public int getHeight() {
      return this.lineHeight;
   }
}
