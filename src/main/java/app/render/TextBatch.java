/*
 * Collects text entries, some with an icon, in a lazily created list and draws them in insertion
 * order at a pixel offset. Each entry's float position is multiplied by an integer scale at draw
 * time. drawItems reads the screen rotation once per call, and a non-zero rotation sends every
 * entry through the rotated text path. destroy drops the list, and a later add starts a new one.
 */
package app.render;

import app.GameEngine;
import app.catalog.Destroyable;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;

import java.util.ArrayList;
import java.util.Iterator;

public class TextBatch implements Destroyable {
	/**
	 * This list is null until the first add and again after destroy, and every reader checks for
	 * null.
	 */
	ArrayList<TextEntry> items = null;

	public int itemCount() {
		return this.items != null?this.items.size():0;
	}

	public void addIconTextItem(String text, int lineCount, int lineHeight, int fontSize, FontCache font, float x, float y, int color, BitmapHolder icon) {
		if(this.items == null) {
			this.items = new ArrayList();
		}

		this.items.add(new TextEntry(text, lineCount, lineHeight, fontSize, font, x, y, color, icon));
	}

	public void destroy() {
		if(this.items != null) {
			this.items.clear();
			this.items = null;
		}

	}

	public void drawItems(CanvasPainter canvas, int xOffset, int yOffset, int scale, int height) {
		if(this.items != null) {
			FontCache currentFont = null;
			// Java's % keeps the sign, so 450 becomes 90 and -90 stays -90; any non-zero result
			// takes the rotated path.
			int rotation = GameEngine.getNetworkManager().getScreenRotation() % 360;
			Iterator it = this.items.iterator();

			while(it.hasNext()) {
				TextEntry entry = (TextEntry)it.next();
				FontCache entryFont = entry.font;
				// Fonts are compared by reference and set only when they change, so a run of
				// entries sharing one FontCache needs a single setTextStyle call.
				if(currentFont != entryFont) {
					canvas.setTextStyle(entryFont);
					currentFont = entryFont;
				}

				// For example, an xOffset of 10, a scale of 3 and a scaleX of 2.5 give 10 +
				// (int)7.5 = 17, since the cast truncates toward zero.
				int x = xOffset + (int)(scale * entry.scaleX);
				int y = yOffset + (int)(scale * entry.scaleY);
				if(rotation != 0) {
					// The rotated path ignores the entry's icon.
					PathDrawer.drawText(canvas, entry.text, entry.lineWidth, entry.style, entry.fontSize, x, y, entry.color, rotation);
				} else {
					BitmapHolder entryIcon = entry.icon;
					if(entryIcon != null) {
						// The icon is drawn at the point with the entry colour as its last
						// argument, and the text is drawn one icon height higher.
						canvas.drawBitmap(entryIcon, x, y, entry.color);
					  PathDrawer.drawPlainText(canvas, entry.text, entry.lineWidth, entry.style, entry.fontSize, x, y - entry.icon.getHeight(), entry.color);
					}
					else {
					  PathDrawer.drawPlainText(canvas, entry.text, entry.lineWidth, entry.style, entry.fontSize, x, y, entry.color);
					}
				}
			}

		}
	}

	/**
	 * The second int is stored as style and the third as lineWidth, and both are passed to
	 * PathDrawer unchanged.
	 */
	public void addTextItem(String text, int textLines, int maxWidth, int fontSize, FontCache font, float x, float y, int color) {
		if(this.items == null) {
			this.items = new ArrayList();
		}

		this.items.add(new TextEntry(text, textLines, maxWidth, fontSize, font, x, y, color));
	}


	/**
	 * Holds one queued draw call. Its constructors store textLines as style and maxWidth as
	 * lineWidth, and the nine-argument form only adds the icon.
	 */
	class TextEntry {
		int fontSize;
		FontCache font;
		String text;
		int lineWidth;
		int style;
		int color;
		BitmapHolder icon;
		float scaleX;
		float scaleY;

		public TextEntry(String text, int textLines, int maxWidth, int fontSize, FontCache font, float scaleX, float scaleY, int color) {
			this.icon = null;
			this.text = text;
			this.style = textLines;
			this.fontSize = fontSize;
			this.lineWidth = maxWidth;
			this.font = font;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.color = color;
		}

		public TextEntry(String text, int textLines, int maxWidth, int fontSize, FontCache font, float scaleX, float scaleY, int color, BitmapHolder icon) {
			this(text, textLines, maxWidth, fontSize, font, scaleX, scaleY, color);
			this.icon = icon;
		}
	}
}
