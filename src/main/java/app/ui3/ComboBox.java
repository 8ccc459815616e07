/*
 * Draws a titled row with a right-pointing arrow near its right edge. On a hit, it reports its
 * fixed value to a selection listener.
 */
package app.ui3;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;

public class ComboBox extends BaseContainer 
{
	public interface SelectionListener
	{
		public void onSelected(String value);
	}

	String value;
	String title;
	SelectionListener listener;
	
	public ComboBox(String value, String title, SelectionListener listener)
	{
		this.title = title;
		this.value = value;
		this.listener = listener;
		bounds.height = GameEngine.lineHeight*8;
	}
	
	@Override
	public void drawBackground(CanvasPainter painter)
	{
		super.drawBackground(painter);
		painter.setFillColor(0x404040);
		// The title sits one line height in from the left and two down from the top.
		painter.drawText(title, bounds.x + GameEngine.lineHeight, bounds.y + GameEngine.lineHeight*2);

		int x = bounds.x + bounds.width - GameEngine.lineHeight*6;
		int y = bounds.y + GameEngine.lineHeight*2;
		// arrow pointing right
		int pl[][] =
		{
			{ x + 0, x + 3*GameEngine.lineHeight/2, x + 0 },
			{ y + 2*GameEngine.lineHeight - GameEngine.lineHeight, y + 2*GameEngine.lineHeight, y + 4*GameEngine.lineHeight - GameEngine.lineHeight }
		};
		
		PathDrawer.drawPolyline(painter, pl, pl[0].length, GameEngine.lineHeight/2+1);		
	}
	
	@Override
	public boolean isScrollable() { return true; }
	public void setListener(SelectionListener listener) 
	{  
		this.listener = listener; 
	}

	@Override
	public boolean isOutside(int x, int y)
	{
		// The listener runs before the inherited handling and always gets the value given at
		// construction, since nothing shown changes it.
		if(listener != null) listener.onSelected(value);
		return super.isOutside(x, y);
	}

}
