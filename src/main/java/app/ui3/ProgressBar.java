/*
 * Draws a bordered bar whose filled part is value/maxValue of its width, with the number itself
 * centred on it; nothing is drawn once value reaches maxValue.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui2.PanelView;
import app.ui2.ThemeConfig;

public class ProgressBar extends PanelView
{
	public static FontCache font = FontCache.obtain(0, 0, 32);
	
	int value = 50;
	
	int maxValue = 100;
	
	@Override
	public void drawBackground(CanvasPainter c)
	{
		// At or above the maximum, even the inherited background is skipped.
		if (value >= maxValue)
		{
			return;
		}
		
		super.drawBackground(c);
		
		c.saveCanvas();
		c.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		
		int bg = 0xffffff;
		ThemeConfig skin = GameEngine.skin;
		int fg = 0;

		if (skin != null)
		{
			bg = skin.flashBgColor;
			fg = skin.flashFontColor;
		}
		
		c.setFillColor(bg);
		c.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width - 2;
		int h = bounds.height - 1;
		
		c.setFillColor(fg);
		c.strokeRect(x, y, w, h);
		
		c.setFillColor(fg);
		// The long product avoids int overflow; example: value 50, w 198 and max 100 give iw 99.
		int iw = (int) ((long) value * w / maxValue);
		c.fillRect(x + 1, y + 1, iw, h);
		
		String text = String.valueOf(value);
		int labelX = (w - font.measureString(text)) / 2;
		c.setTextStyle(font);
		
		c.restoreCanvas();
		
		// the label is drawn twice, inverted over the filled part and normal over the rest
		if (labelX < iw)
		{
			c.saveCanvas();
			c.clipRect(x + 1, y + 1, iw, h);
			c.setFillColor(bg);
			c.drawTextAligned(text, x + labelX, y, 20);
			c.restoreCanvas();
		}
		
		if (iw < w - labelX)
		{
			c.saveCanvas();
			c.clipRect(x + iw + 1, y + 1, w - iw, h);
			c.setFillColor(fg);
			c.drawTextAligned(text, x + labelX, y, 20);
			c.restoreCanvas();
		}
	}
	
	public void setMaxValue(int max)
	{
		maxValue = max;
	}
	
	public void setValue(int newValue)
	{
		// Repaints only when the value actually changes.
		if (value != newValue)
		{
			value = newValue;
			
			invalidate();
		}
	}
}
