/*
 * A clickable text label whose width follows its text plus padding. On a click or the Enter key,
 * it reports itself to the parent view when enabled. Drawing fills the background unless
 * highlighted5 is set, then centres the name in a colour chosen from the enabled, custom and
 * highlighted states.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.util.KeyMapConfig;

public class TextButton extends BaseContainer
{
	final int textColor = 4210943;
	final int highlightColor = 11513855;
	final int gapSize = 0;

	/**
	 * -1 means "no custom colour", so drawing falls back to white, or 0xff when highlighted.
	 */
	public int customColor = -1;
	public int backColor = 1052768; 
	public String label = "";
	public FontCache font = GameEngine.getNormalFont();
	boolean spaced = false;
	boolean collapsed = false;
	public boolean highlighted5=false;
	boolean enabled=true;
	
	public TextButton(String label, boolean enabled)

	{
			super(label);
			this.label = label;
			
			selectable = false;
			this.bounds.height = GameEngine.bodyFont.getLineHeight() * 3/2;
			updateWidth();
		
	}

	@Override
	public void drawBackground(CanvasPainter painter)
	{
		if(!isVisible2()) return;
		// A modal button is not drawn while the engine reports idle.
		if(modal && GameEngine.isIdle()) return;

		int fontHeight;

		if(!highlighted5)
		{
			painter.setFillColor(backColor);
			painter.fillRect(this.bounds.x, this.bounds.y, 
				this.bounds.width-1, this.bounds.height-1);
		}

		painter.setTextStyle(font);
		fontHeight = font.getLineHeight();

		painter.setFillColor(enabled ? (customColor == -1 ? (highlighted5 ? 0xff : 0xffffff) : customColor) :
			0x808080);

		painter.drawTextAligned(getName(),
			this.bounds.x + this.bounds.width/2, this.bounds.y + this.bounds.height/2 - fontHeight/2, 17);

		super.drawBackground(painter);
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		updateWidth();
	}

	@Override
	public boolean isEnabledIndex(int u)
	{
		// Enter acts like a click, but it is consumed even when the button is disabled.
		if(KeyMapConfig.ENTER_KEY_CODE == u)
		{
			if(this.selectable && enabled) setFocusTo(this);
			if(enabled) getParentView().onEvent(this);
			return true;
		}

		return super.isEnabledIndex(u);
	}

	@Override
	public int getWidth()
	{
		// A collapsed button reports zero width to callers, whatever its bounds hold.
		return collapsed ? 0 : this.bounds.width;

	}
	
	
	/**
	 * Normal width is the measured text plus eight line heights, or four when spaced. With
	 * lineHeight 5 and text 50 wide, that is 90, or 70 spaced. When collapsed, it instead removes
	 * four line heights and shifts x by two, which keeps the centre. Each call while collapsed
	 * subtracts again.
	 */
	void updateWidth()
	{
		this.bounds.width = collapsed ? 
			this.bounds.width - 4*GameEngine.lineHeight : 
			(label == null ? 0:  font.measureString(label)) + GameEngine.lineHeight*(spaced ? 4 : 8);

		if(collapsed)
			this.bounds.x += 2*GameEngine.lineHeight;
	
	}
	
	public void setLabel(String label)
	{
		// Non-null labels are trimmed and padded with one space on each side before measuring.
		if(label != null) label = " " + label.trim() + " ";
		this.label = label;
		updateWidth();
		setName(label);
	}
	
	public void setEnabled(boolean enabled)	{ this.enabled = enabled; }
	public void collapse() { collapsed = true; }
	
	
	@Override
	public boolean isOutside(int x, int y)
	{
		if(enabled)
		{
			if(selectable) setFocusTo(this);
			getParentView().onEvent(this);
		}
		return true;
	}
	public void setFont(FontCache font) { this.font = font; }
	/**
	 * Recomputes the width at once so a containing row sees the narrower padding.
	 */
	public void enableSpacing() { spaced = true; this.updateWidth(); }
}
