/*
 * Fills a clipped rectangle with the skin's list background, or with the engine's light colour
 * when no skin is set. It then draws a label in the body font, centred horizontally.
 */
package app.util;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui2.ThemeConfig;

public class TextButtonPainter
{
	public static void drawCenteredLabel(CanvasPainter p, int x, int y, int w, int h, int separatorHeight, String text, boolean pressed)
	{
		int bottomMargin = GameEngine.lineHeight * 4;
		p.saveCanvas();
		p.clipRect(x, y, w, h);
		// Fill background
		ThemeConfig skin = GameEngine.skin;
		p.setFillColor(skin != null ? skin.listBgColor : GameEngine.lightColor);
		p.fillRect(x, y, w, h);
		FontCache font = GameEngine.bodyFont;
		p.setTextStyle(font);
		int textWidth = font.measureString(text);
		int textHeight = font.getLineHeight();
		p.setFillColor(0);
		// The label sits halfway between the separator band and a bottom margin of four line
		// heights: with h 200, separator 20 and lineHeight 10, it goes at y+20+70.
		p.drawTextAligned(text, x + w/2 - textWidth/2, y + separatorHeight + (h - separatorHeight - bottomMargin)/2, 20);
		p.restoreCanvas();
	}

}
