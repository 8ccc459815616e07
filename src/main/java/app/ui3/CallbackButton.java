/*
 * An image box that calls its listener with a null source whenever the inherited isOutside reports
 * true, then returns that result unchanged.
 */
package app.ui3;

import app.drawing2.BitmapHolder;
import app.ui2.Listener;

public class CallbackButton extends ImageBox
{
	Listener callback;
	
	public CallbackButton(String icon, int width, int height, Listener callback)
	{
		super(icon, width, height);
		this.callback = callback;
	}

	public CallbackButton(BitmapHolder icon, Listener callback)
	{
		super(icon);
		this.callback = callback;
	}


	@Override
	public boolean isOutside(int x, int y)
	{
		boolean b = super.isOutside(x, y);
		if(b)
		{
			// The source is null, so one callback cannot tell which button fired.
			callback.onEvent(null);		
		}
		
		return b;
	}
}
