/*
 * Provides a full-screen scrolling panel that keeps horizontal and vertical offsets over a content
 * area below a header. It moves these offsets in response to touch drags, key presses and
 * wheel-style steps. It paints the background along with a proportional scrollbar thumb. isRightOf
 * records the touch-down point, isBeyond applies drag movement, and isWithin applies the last step
 * on release. contentHeight and contentWidth bound the scrolling, and onScrollChanged receives
 * each applied delta.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui2.PanelView;
import app.ui2.ThemeConfig;
import app.util.IntRect;
import app.util.KeyMapConfig;
import app.util.TextButtonPainter;
import java.util.Vector;

public class ScrollPanel extends PanelView {

	protected FontCache font=GameEngine.bodyFont;
	
	protected int scrollOffsetX=0;
	protected IntRect viewBounds=new IntRect(0,0,0,0);
	/** viewBounds under the names the app's forms use (the same rectangle). */
	protected final IntRect contentRect=viewBounds, contentBounds=viewBounds;
	protected IntRect scrollBarBounds=new IntRect(0,0,0,0);
	protected int scrollOffsetY=0;
	int lightColor=0xb0b0b0;
	int thumbColor=0x646464;    // scrollbar thumb
	int lastTouchX=-1;
	int lastTouchY=-1;
	boolean touchActive=false;
	protected int contentHeight=0;
	protected int contentWidth=0;
	/**
	 * When non-empty, the up and down keys go to the base panel instead of paging.
	 */
	protected Vector items=new Vector();
	/**
	 * While set, drags move the offsets without clamping and without the no-movement early return.
	 */
	protected boolean scrollLocked=false;
	/**
	 * Horizontal drags are ignored unless this is set.
	 */
	protected boolean horizontalScroll=false;
	
	public ScrollPanel(String labelText) {
		super();
		fullScreen=true;
		leftDockShown=true;
		label=labelText;
	}
	@Override
	public void drawBackground(CanvasPainter painter) {
		// The fill is clipped to the panel bounds, and the skin's list colour replaces
		// GameEngine.lightColor when a skin is set.
		super.drawBackground(painter);
		painter.saveCanvas();
		painter.clipRect(bounds.x,bounds.y,bounds.width,bounds.height);
		int listBgColor=GameEngine.lightColor;
		ThemeConfig skin=GameEngine.skin;
		if(skin!=null) {
			listBgColor=skin.listBgColor;
			int listFontColor=skin.listFontColor;
		}
		painter.setFillColor(listBgColor);
		painter.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);
        // Draw scrollbar
        drawScrollbar(painter);
		painter.restoreCanvas();
	}
	@Override
	public void drawFrame(CanvasPainter painter) {
		// The header label and border are drawn only with docks enabled and a non-empty label;
		// each dock button is clipped to its own bounds.
		if(docksEnabled) {
			if(label!=null&&!label.equals("")) {
				TextButtonPainter.drawCenteredLabel(painter,
						bounds.x,bounds.y,bounds.width,
						headerHeight,topOffset,label,false);
				painter.setFillColor(lightColor);
				painter.strokeRect(bounds.x,bounds.y,
						bounds.width-1,
						bounds.height-1);
			}
		}
		if(leftDockShown) {
			painter.saveCanvas();
			painter.clipToRect(closeButton.bounds);
			closeButton.drawBackground(painter);
			painter.restoreCanvas();
		}
		if(bottomDockShown) {
			painter.saveCanvas();
			painter.clipToRect(actionButton.bounds);
			actionButton.drawBackground(painter);
			painter.restoreCanvas();
		}
		super.drawFrame(painter);
	}
	/**
	 * Called after each offset change with the applied delta in pixels.
	 */
	protected void onScrollChanged(int deltaX,int deltaY) {
		// hook for subclasses
	}

	@Override
	public boolean isBeyond(int x,int y) {
		super.isBeyond(x, y);

		// The dominant axis comes from the total movement since touch-down, while the scroll step
		// uses only the movement since lastTouchX or lastTouchY.
		if(Math.abs(x-touchDownX) > Math.abs(y-touchDownY)) {
			if(!horizontalScroll) return true;
			if(!scrollLocked&&(x==lastTouchX||contentWidth<=viewBounds.width)) {
				return true;
			}
            int oldX=scrollOffsetX;
            scrollOffsetX-=(x-lastTouchX);
			lastTouchX=x;
			if(!scrollLocked) {
				// Past the end, the offset jumps to the content size plus four line heights minus
				// the view: with content 1000, view 400 and line height 20 it becomes 680, leaving
				// 80 pixels of overscroll.
				if(scrollOffsetX+viewBounds.width>contentWidth) {
	                scrollOffsetX=contentWidth+GameEngine.lineHeight*4-viewBounds.width;
				}
			}
			if(!scrollLocked&&scrollOffsetX<0) scrollOffsetX=0;
			onScrollChanged(scrollOffsetX-oldX,0);
		} else {
			if(!scrollLocked&&(y==lastTouchY||contentHeight<=viewBounds.height)) {
				return true;
			}
            int oldY=scrollOffsetY;
            scrollOffsetY-=(y-lastTouchY);
			lastTouchY=y;
			if(!scrollLocked) {
				if(scrollOffsetY+viewBounds.height>contentHeight) {
		            scrollOffsetY=contentHeight+GameEngine.lineHeight*4-viewBounds.height;
				}
			}
			if(!scrollLocked&&scrollOffsetY<0) scrollOffsetY=0;
			onScrollChanged(0,scrollOffsetY-oldY);
		}
		invalidate();
		return true;
	}

	@Override
	public boolean isWithin(int x,int y) {
		super.isWithin(x, y);

		touchActive=false;
		// On release the axis is chosen from the movement since the last drag point, and that
		// final step is clamped regardless of scrollLocked.
		if(Math.abs(x-lastTouchX) > Math.abs(y-lastTouchY)) {
			if(!horizontalScroll) {

			} else {
				if(contentWidth<=viewBounds.width) {
				} else {
					int oldX=scrollOffsetX;
		            scrollOffsetX-=(x-lastTouchX);
					if(scrollOffsetX+viewBounds.width>contentWidth) {
		                scrollOffsetX=contentWidth+GameEngine.lineHeight*4-viewBounds.width;
					}
					if(scrollOffsetX<0) scrollOffsetX=0;
					onScrollChanged(scrollOffsetX-oldX,0);
				}
			}

		} else {
			if(contentHeight<=viewBounds.height) {
			} else {
				int oldY=scrollOffsetY;
	            scrollOffsetY-=(y-lastTouchY);
				if(scrollOffsetY+viewBounds.height>contentHeight)
					scrollOffsetY=contentHeight+GameEngine.lineHeight*4-viewBounds.height;
				if(scrollOffsetY<0) scrollOffsetY=0;
				onScrollChanged(0,scrollOffsetY-oldY);
			}
		}
		invalidate();
		return true;
	}

	@Override
	public void setBounds(int x,int y,int w,int h) {
		super.setBounds(x, y, w, h);
    	// scrollOffsetX is reset here and also serves as the scrollbar strip width, so the strip
    	// takes the rightmost 5 pixels.
    	scrollOffsetX=(5);
		// A labelled header with docks uses 5/4 of the body font's line height (16 gives 20),
		// otherwise one engine line height, with topOffset added in both cases.
		headerHeight=(docksEnabled&&label!=null&&!"".equals(label))
			?font.getLineHeight()*5/4:GameEngine.lineHeight;

		headerHeight+=topOffset;
		
		viewBounds.setBounds(x,y+headerHeight
				, w, h-headerHeight);
		scrollBarBounds.setBounds(x + w - scrollOffsetX, 
		    	viewBounds.y,  scrollOffsetX, 
		    	viewBounds.height);

	}
	
	@Override
	public boolean isEnabledIndex(int index) {
		// With no items, UP pages back by half the view height and never leaves the offset below
		// 0.
		if(index==KeyMapConfig.UP_KEY) {
			if(items.size()>0)
				return super.isEnabledIndex(index);
            if(scrollOffsetY>0) {
            	int val=-viewBounds.height/2;
            	scrollOffsetY+=val;
                onScrollChanged(0,val);
            }
            if(scrollOffsetY<0) {
            	int oldY=scrollOffsetY;
            	scrollOffsetY=0;
                onScrollChanged(0,-oldY);
            }
		} else {
			if(index!=KeyMapConfig.DOWN_KEY)
				return super.isEnabledIndex(index);
			if(items.size()>0) 
				return super.isEnabledIndex(index);
            // DOWN pages forward by half a view, then pulls back so the view ends at the content
            // end: with view 400 and content 1000, offset 500 moves to 700, then back by
            // min(400-300, 700) = 100 to 600.
            int contentH=getContentHeight();
            if(scrollOffsetY+viewBounds.height<contentH) {
            	scrollOffsetY+=viewBounds.height/2;
                onScrollChanged(0,viewBounds.height/2);
            }
            if(scrollOffsetY>0&&scrollOffsetY+viewBounds.height>contentH) {
            	int diff=Math.min(viewBounds.height-(contentH-scrollOffsetY),scrollOffsetY);
            	scrollOffsetY-=diff;
                onScrollChanged(0,-diff);
            }
		}
		invalidate();
		return true;
	}
	

	@Override
	public boolean isRightOf(int x,int y) {
		super.isRightOf(x, y);

		// Touch-down anchors the drag deltas used by isBeyond and isWithin.
		lastTouchX=x;
		lastTouchY=y;
		touchActive=true;
		return true;
	}

	@Override
	public boolean isInRange(int x,int y,int distance) {
		int oldY=scrollOffsetY;
        // Each unit of distance scrolls a third of the font height, so fontHeight 18 and distance
        // 2 give 12 pixels; the listener and the redraw run only when the clamped offset changed.
        scrollOffsetY+=GameEngine.fontHeight*distance/3;
		if(scrollOffsetY+viewBounds.height>contentHeight) {
			scrollOffsetY=contentHeight+GameEngine.lineHeight*4-viewBounds.height;
		}
		if(scrollOffsetY<0) scrollOffsetY=0;
		if(scrollOffsetY!=oldY) {
			onScrollChanged(0,scrollOffsetY-oldY);
			invalidate();
		}
		return true;
	}
	@Override
	public void setDocksEnabled(boolean dockConfig) {
		docksEnabled=dockConfig;
    	scrollOffsetX=(5);
		headerHeight=(dockConfig&&label!=null&&!"".equals(label))? font.getLineHeight()*5/4
				: GameEngine.lineHeight;
		headerHeight+=topOffset;
		viewBounds.setBounds(bounds.x,bounds.y+headerHeight,
			bounds.width,bounds.height-headerHeight);
		scrollBarBounds.setBounds(bounds.x+bounds.width-scrollOffsetX, viewBounds.y, scrollOffsetX, viewBounds.height);
	}

    void drawScrollbar(CanvasPainter painter) {
        int totalHeight=getContentHeight();
        int visibleHeight=viewBounds.height;
        // Returns when the content fits, which also keeps the division below from using a zero
        // range.
        if(totalHeight<=visibleHeight) return;
        // Calculate scrollbar height and position
        int scrollbarHeight=visibleHeight*visibleHeight/totalHeight;
        int scrollbarY=scrollBarBounds.y+(visibleHeight-scrollbarHeight)*scrollOffsetY/(totalHeight-visibleHeight);

        painter.setFillColor(thumbColor);
        painter.fillRect(scrollBarBounds.x, scrollbarY,
        	scrollBarBounds.width, scrollbarHeight);
    }
	
	public int getContentHeight() {
		return contentHeight;
	}
	public void setTitle2(String text) {
		label=text;
	}
	public int getScrollOffsetY() {
		return scrollOffsetY;
	}
	/**
	 * Sets the offset as given, without clamping or calling onScrollChanged.
	 */
	public void setScrollOffsetY(int y) {
		scrollOffsetY=y;
	}
}
