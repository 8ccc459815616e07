/*
 * Keeps one colour value and lets the user change it either through a ColorPicker or, in slider
 * mode, by dragging across an alpha bar. The picker reports back through onColorChanged, which
 * forwards the colour at once to the listener set with setListener. Slider drags store the new
 * value and start or refresh an IdleTimer thread, which reports to that same listener after the
 * drags stop. The drag handlers and the timer's reset synchronize on the swatch, and the report
 * carries listenerId so one listener can serve several swatches.
 */
package app.ui3;

import static app.GameEngine.lineHeight;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.util.FileUtil;
import app.util.KeyMapConfig;
import ui.dialog.SelectionListener2;

/**
 * Bordered control showing a label and colour box; style 0x80 shows an alpha slider instead.
 * Activating it opens a ColorPicker, or goes to super.listener when one is set.
 */
public class ColorSwatch extends BaseContainer implements ColorListener
{
	/**
	 * Passed back in every onConfirmed call so the listener can tell which swatch changed.
	 */
	public int listenerId;
	final int baseColor = 0xafafff;
	/**
	 * initialColor is the colour at construction; the picker offers it as the custom colour, and a
	 * caption is drawn while the colour still equals it.
	 */
	int labelWidth=0,color=0xffffff,initialColor=0,styleFlags=0;
	String label="";
	Object tag;
	int insetHeight=(lineHeight<<1)-2;
	/**
	 * Distinct from the base class's listener, which this code reaches as super.listener.
	 */
	public SelectionListener2 listener;
	boolean darkTheme=false, sliderMode=false;
	boolean hasBackground, bordered, inset;
	IdleTimer idleTimer=null;
	
	public ColorSwatch()
	{
		super();
		bounds.height=GameEngine.fontHeight+(lineHeight<<2);
	}
	
	public void setListener(SelectionListener2 listener, int listenerId)
	{
		this.listener=listener;
		this.listenerId=listenerId;
	}
	
	public ColorSwatch(String string, int color, int style)
	{
		super();
		this.color=color;
		styleFlags=style;
		setLabel(string);
		bounds.height=GameEngine.fontHeight+(lineHeight<<2);
		
		// Style 0x20 makes the swatch unfocusable and forces a fixed colour; its key and touch
		// handling then go straight to the base class.
		if ((style&0x20)!=0)
		{
			focusable=false;
			this.color=0x606060;
		}
		// 0x80 shows an alpha slider instead of a colour box; it takes the drags that start on it
		if ((style&0x80)!=0)
			sliderMode=fullScreen=true;
		else
		if ((style&0x40)!=0)
			darkTheme=true;
		
		
		// Taken after the style adjustments, so a 0x20 swatch starts unchanged.
		initialColor=this.color;
		hasBackground=false;
		bordered=true;
		inset=false;
	}
	
	@Override
	public void drawBackground(CanvasPainter g)
	{
		boolean touchScreen=GameEngine.isTouchScreen();

		g.saveCanvas();		
		// The clip reaches one pixel past the bounds so outlines stroked along the right and
		// bottom edges still show.
		g.clipRect(bounds.x, bounds.y, bounds.width+1, bounds.height+1);

		// The focus background is drawn only on non-touch screens while the swatch is attached to
		// a root view.
		if (hasRootView() && !touchScreen)
		{
			g.setFillColor(GameEngine.skin.listFocusBgColor);
			g.fillRect(bounds.x+4, bounds.y, bounds.width-4, bounds.height);

		}
		
		if (sliderMode)
		{
			// i is a third of the height and thumb runs from i at alpha 0 to maxSpan at alpha 255;
			// for example, with height 30, maxSpan 200 and alpha 128, i is 10 and thumb is
			// 10+190*128/255, which is 105.
			int i=bounds.height*2/3/2;
			int captionWidth=GameEngine.smallFont.stringWidth(GameEngine.getLocalizedString(834));
			int maxSpan=bounds.width-lineHeight*2-captionWidth-lineHeight*6;
			int switchY=bounds.y+(bounds.height-i)/2;
			int t=(color>>24)&255;
			int thumb=i+(maxSpan-i)*t/255;
			
			// Only the alpha byte is set, so the bar's shade follows the slider value.
			g.setFillColor(t<<24);
			g.fillRoundRect(bounds.x+lineHeight*2+captionWidth, switchY, thumb, i, i, i);
			g.setFillColor(0x808080);
			g.strokeRoundRect(bounds.x+lineHeight*2+captionWidth, switchY, maxSpan, i, i, i);
			
			g.setFillColor(t<<24);
			// The thumb circle ends where the filled bar ends.
			g.fillArc(bounds.x+lineHeight*2+captionWidth+thumb-i, switchY, i, i, 0, 360);
			g.setFillColor(0x808080);
			g.drawArc(bounds.x+lineHeight*2+captionWidth+thumb-i, switchY, i, i, 0, 360);
			
			g.setTextStyle(GameEngine.smallFont);
			// anchors: 6 = left/vcenter, 10 = right/vcenter
			g.drawTextAligned(GameEngine.getLocalizedString(834), bounds.x+lineHeight, bounds.y+bounds.height/2, 6);
			g.drawTextAligned(String.valueOf(t), bounds.x+bounds.width-lineHeight, bounds.y+bounds.height/2, 10);
		}
		else
		{
			g.setTextStyle(GameEngine.getNormalFont());
			int fh=GameEngine.getFontHeight();
			if (label!=null && !"".equals(label))
			{
				g.setFillColor(0x808080);
				g.drawTextAligned(label, bounds.x+lineHeight*2, bounds.y+bounds.height/2-fh/2, 20);
			}
			
			g.setFillColor(color);
			g.fillRect(bounds.x+lineHeight*4+labelWidth, bounds.y+bounds.height/2-fh/2, bounds.width-(lineHeight<<2)-lineHeight-labelWidth, GameEngine.fontHeight);
			
			g.setFillColor(0x808080);
			g.strokeRect(bounds.x+lineHeight*4+labelWidth, bounds.y+bounds.height/2-fh/2, bounds.width-(lineHeight<<2)-lineHeight-labelWidth, GameEngine.fontHeight);
			
			// The caption is drawn in a colour contrasting with the swatch, and only while the
			// colour is unchanged.
			if (initialColor==color)
			{
				{
					g.setTextStyle(GameEngine.smallFont);
					g.setFillColor(FileUtil.contrastColor(color));
					g.drawTextAligned(GameEngine.getLocalizedString(835), bounds.getRight()-(lineHeight<<2), bounds.getCenterY(), 10);
				}
				
			}
		}
		
		super.drawBackground(g);
		g.restoreCanvas();
	}
	
	/**
	 * Does not change initialColor or notify any listener.
	 */
	public void setColor(int color)
	{
		this.color=color;
	}
	
	public int getColor()
	{return color;}
	
	void openPicker()
	{
		ColorPicker dialog=new ColorPicker(this, darkTheme);
		dialog.setCustomColour(initialColor);
		dialog.selectColour(color);
		GameEngine.registerScene(dialog);
	}	


	@Override
	public boolean isEnabledIndex(int index)
	{
		if ((styleFlags&0x20)!=0)
			return super.isEnabledIndex(index);
		
		// Enter opens the picker unless an super.listener takes the event instead.
		if (index==KeyMapConfig.ENTER_KEY_CODE)
		{
			if (super.listener==null)
			{
				openPicker();
			}
			else
				super.listener.onEvent(this);
			return true;
		}
		

		return super.isEnabledIndex(index);
	}
	

	
	public int getInitialColor()
	{return initialColor;}

	/**
	 * Picker changes reach the listener immediately, without the idle delay used for slider drags.
	 */
	@Override
	public void onColorChanged(int color)
	{
		this.color=color;
		if (listener!=null)
			listener.onConfirmed(listenerId, color, null);
	}

	public void setInitialColor(int color)
	{initialColor=color;}

	public void setLabel(String label)
	{
		if (label==null || label.equals(""))
			labelWidth=0;
		else
			labelWidth=GameEngine.getNormalFont().stringWidth(label)+lineHeight;
		
		
		this.label=label;
	}
	
	@Override
	public synchronized boolean isBeyond(int px, int py)
	{
		if (sliderMode)
		{
			// Here i is two-thirds of the height; it offsets the start by i/4 and shortens the
			// span by i/2 when mapping x to 1..255.
			int i=bounds.height*2/3;
			int captionWidth=GameEngine.smallFont.stringWidth(GameEngine.getLocalizedString(834));
			int maxSpan=bounds.width-lineHeight*2-captionWidth-lineHeight*6;
			
			// For example, with maxSpan 200, i 20 and px 105 pixels past the bar start,
			// (105-5)*255/190 gives 134; positions left of the start clamp to 1.
			int thumb=((px-(bounds.x+lineHeight*2+captionWidth))-i/4)*255/(maxSpan-i/2);
			if (thumb<1)
				thumb=1;
			else if (thumb>255)
				thumb=255;
			// The value is stored as alpha alone, so any RGB bits are cleared.
			this.color=thumb<<24;
			if (listener!=null)
			{
				// The first drag starts the timer, and later drags push its deadline forward.
				if (idleTimer==null)
				{
					idleTimer=new IdleTimer();
					idleTimer.start();
				}
				else
					idleTimer.lastTouch=System.currentTimeMillis();
			}
			
			return true;
		}
		
		return super.isBeyond(px, py);
	}
	
	@Override
	public synchronized boolean isOutside(int px, int py)
	{
		if (sliderMode)
		{
			int i=bounds.height*2/3;
			int thumb=color>>24;
			int captionWidth=GameEngine.smallFont.stringWidth(GameEngine.getLocalizedString(834));

			// Subtracting i/2 here gives the same divisor as isBeyond, so both map a given x to
			// the same value.
			int maxSpan=bounds.width-lineHeight*2-captionWidth-lineHeight*6-i/2;
			thumb=maxSpan*(thumb&255)/255;
			thumb=((px-(bounds.x+lineHeight*2+captionWidth))-i/4)*255/maxSpan;
			if (thumb<1)
				thumb=1;
			else if (thumb>255)
				thumb=255;
			this.color=thumb<<24;
			
			
			if (listener!=null)
			{
				if (idleTimer==null)
				{
					idleTimer=new IdleTimer();
					idleTimer.start();
				}
				else
					idleTimer.lastTouch=System.currentTimeMillis();
			}
			
			return true;
		}
		
		if ((styleFlags&0x20)!=0)
			return super.isOutside(px, py);
		
		// Without an super.listener the base class handles the touch first, then the picker opens.
		if (super.listener==null)
		{
			// The base class result is ignored, and the picker always opens afterwards.
			super.isOutside(px, py);

			openPicker();
		}
		else
		{
			super.listener.onEvent(this);
		}
		
		return true;
	}
	
	
	
	// reports the slider value once it has been left alone for a second
	class IdleTimer extends Thread
	{
		/**
		 * Written by the drag handlers and read by the timer's loop on its own thread.
		 */
		volatile long lastTouch;
		
		public IdleTimer()
		{
			lastTouch=System.currentTimeMillis();
		}
		
		@Override
		public void run()
		{
			// Any exception, including an interrupted sleep, ends the thread without a report.
			try
			{
			// Polls every 200 ms, so the report comes between one and about 1.2 seconds after the
			// last drag.
			while (System.currentTimeMillis()-lastTouch<1000)
				sleep(200);
			
			// Cleared before the report, under the lock the drag handlers hold, so the next drag
			// starts a fresh thread and a drag that still found this one is in the colour reported.
			synchronized (ColorSwatch.this)
			{
				idleTimer=null;
			}
			listener.onConfirmed(listenerId, color, null);
			}
			catch (Exception e)
			{}
		}
	}




}
