/*
 * Lays out one content container on the left and a row of CallbackButtons aligned to the right
 * edge. onHide computes this layout and is called again after setBounds, moveBy and addItem.
 * Events from children and touches on the strip are passed to the parent view.
 */
package app.ui3;

import static app.GameEngine.lineHeight;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.NamedItem;
import java.util.Vector;

public class ItemStrip2 extends BaseContainer
{
	BaseContainer content;
	Vector<CallbackButton> items;
	int background=0xf0f0f0;
	boolean opaque=true;
	int itemGap=lineHeight*6;

	public ItemStrip2(BaseContainer view)
	{
		super("");
		
		content=null;
		items=new Vector<CallbackButton>();
		content=view;
		
		focusable=false;
		bounds.height=GameEngine.bodyFont.getHeight()*2;
		addChild(view, false);
	}
	
	
	@Override
	public void drawBackground(CanvasPainter g)
	{
		super.drawBackground(g);
	}
	
	@Override
	public void onHide()
	{
		int x=0;
		
		// Each button takes itemGap plus a lineHeight gap; for example, two buttons with itemGap
		// 12 and lineHeight 2 take 28 pixels, at x and x+14.
		int totalWidth=items.size()*(itemGap+lineHeight);
		
		// items are right-aligned, the content takes the remaining width
		x=bounds.x+bounds.width-totalWidth;
		
		for (int i=0; i<items.size(); i++)
		{
			CallbackButton w=(CallbackButton)items.get(i);
			// Buttons are centred vertically by their image height but sized as itemGap squares.
			w.bounds.setBounds(
					x+(itemGap+lineHeight)*i,
					bounds.y+(bounds.height-w.image.getHeight())/2,
					itemGap, itemGap);
		}
		
		content.setBounds(bounds.x, bounds.y, bounds.width-totalWidth, bounds.height);
		
		super.onHide();
	}
	
	@Override
	public void onEvent(NamedItem item)
	{
		if (getParentView()!=null)
			getParentView().onEvent(item);
	}



	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		onHide();
	}
	
	public void addItem(CallbackButton item)
	{
		// A button already in the strip is ignored.
		if (items.contains(item))
			return;
		
		items.add(item);
		addChild(item, true);
		
		onHide();
	}
	
	@Override
	public void moveBy(int x, int y)
	{
		super.moveBy(x, y);
		onHide();
	}
	
	@Override
	public boolean isOutside(int px, int py)
	{
		if (focusable)
			setFocusTo(this);
		// Every touch is consumed and reported to the parent as the strip itself.
		getParentView().onEvent(this);
		
		return true;
	}
	
	
}
