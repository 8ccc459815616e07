/*
 * Lays out a horizontal row of TextButtons inside the container's bounds and passes their events
 * up to the parent view. Each add, remove, move or resize reruns the layout in onHide. That
 * routine totals the button widths with a two-line-height gap after each button, picks a start x
 * from the alignment flags, and places the buttons left to right at the row's top edge.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.NamedItem;
import java.util.Vector;

public class ButtonRow extends BaseContainer
{
	/**
	 * Bit flags read by onHide: 4 aligns left, 8 aligns right, anything else (including this
	 * default 3) centres.
	 */
	int alignment = 3;
	Vector buttons = new Vector();

	public ButtonRow()
	{
		super("");
		this.selectable = false;
		this.bounds.height = GameEngine.bodyFont.getLineHeight() * 3/2;		
	}
	
	@Override
	public void drawBackground(CanvasPainter painter)
	{
		super.drawBackground(painter);
			
	}
		
	@Override
	public void onHide()
	{
		int width = 0;
		int x, i;
		for(i = 0; i < buttons.size(); i++)
		{
			width += ((TextButton)buttons.get(i)).bounds.width + GameEngine.lineHeight*2;
		}	
		// Centring example with lineHeight 5, buttons 40 and 60 wide, row at x 0 and width 200:
		// width = 50 + 70 = 120, so x = 0 + 80/2 = 40.
		x = this.bounds.x + (this.bounds.width - width)/2;
		
		// 4: left aligned, 8: right aligned, otherwise centered
		if((alignment & 4) != 0) x = this.bounds.x;
		else
		if((alignment & 8) != 0) x = this.bounds.x + this.bounds.width - width - GameEngine.lineHeight;

		for(i = 0; i < buttons.size(); i++)
		{
			TextButton b = ((TextButton)buttons.get(i));
			b.setBounds(x, this.bounds.y, b.bounds.width, GameEngine.lineHeight*6);
			x += b.bounds.width + GameEngine.lineHeight*2;
		}
		super.onHide();
	}
	@Override
	public void onEvent(NamedItem source)
	{
		if(getParentView() != null) getParentView().onEvent(source);
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// The layout depends on bounds, so it is redone after every resize.
		onHide();
	}
	public void addButton(TextButton button)
	{
		if(!this.buttons.contains(button))
		{
			button.enableSpacing();
			this.buttons.add(button);
			// enableSpacing above narrows the button's own padding before the layout measures it.
			attachView(button, true);
			onHide();
		}
	}

	public void clearButtons() { this.buttons.clear(); }

	public void removeButton(TextButton button)
	{
		if(this.buttons.contains(button))
		{	
			this.buttons.remove(button);
			removeListener(button);
			onHide();
		}
	}

	@Override
	public void moveBy(int dx, int dy)
	{
		super.moveBy(dx, dy);
		onHide();
	}
	
	public void setAlignment(int hAlign) { this.alignment = hAlign; }
		
	@Override
	public boolean isOutside(int x, int y)
	{
		if(this.selectable) setFocusTo(this);
		getParentView().onEvent(this);
		return true;
	}

}
