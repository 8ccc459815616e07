/*
 * Shows a rectangle centred on a geo point whose centre can be dragged to move it. Width and
 * height are in map units and are divided by the scene host's getRotation() value, with a floor of
 * 6 pixels, whenever the rectangle is drawn or hit-tested. A press chooses a drag kind (the
 * cross-shaped resize area when pressed is set, otherwise the centre icon while it is shown) and
 * then defers to the base widget, and moves in centre mode relocate the item to the point picked
 * under the finger. The outline turns red while pressed is set, and the centre icon follows the
 * active state.
 */
package game.ui.track;

import app.util.IntPoint;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.poi.Widget;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;

public class SquareHandle extends Widget {
	/**
	 * Rectangle handle. Its center can be dragged.
	 */

	public SquareHandle(int id, String name, GeoPoint point, int wDist, int hDist) {
		super(id);
		width = wDist;
		height = hDist;
		mode3 = 12;
		menu = new ItemListView();
		menu.setViewMode(1);
		menu.getRootItem().appendItem(backButton);
		menu.setListener(this);
		setFont(FontCache.obtain(0, 0, 32));
		setAlignment(5);
		setItem(point.clone());
	}
	
	final int noneKind = -1;
	final int cornerKind = 0;
	final int centerKind = 1;
	
	protected MenuItem backButton = new MenuItem(GameEngine.getLocalizedString(10));
	int shadeColor = 0x40000000;
	int fillColor = 0x808080;
	
	// state
	protected boolean showHandle = true;
	protected boolean pressed = false;
	int dragKind = noneKind;	// 0=resize, 1=center

	@Override
	public void setActive2(boolean act) {
		super.setActive2(act);
		// Ties the centre icon, and with it centre dragging, to the active state.
		showHandle = act;
	}
	
	@Override
	public void onDestroyed() {
	}
	
	public boolean isNearCenter(int x, int y) {
		if(!visible) return false;
		int dx = originX - x;
		int dy = originY - y;
		int tapDist = GameEngine.lineHeight;
		return dx*dx + dy*dy < tapDist*tapDist*8;
	}
	
	public boolean isOnHandle(int x, int y) {
		if(!visible) return false;
		int tapDist = GameEngine.lineHeight;
		int hh = height;
		hh = (int)(hh / GameEngine.getNetworkManager().getRotation());
		if(hh < 6) hh = 6;
		// The resize area is a cross through the centre: a strip one line height wide spanning the
		// scaled height, then a strip one line height tall spanning the scaled width, e.g.
		// lineHeight 20 and scaled height 100 accept |dx| ≤ 10, |dy| ≤ 50.
		if(Math.abs(originX - x) <= tapDist/2 && Math.abs(originY - y) <= hh/2) return true;
		hh = width;
		hh = (int)(hh / GameEngine.getNetworkManager().getRotation());
		if(hh < 6) hh = 6;
		if(Math.abs(originY - y) <= tapDist/2 && Math.abs(originX - x) <= hh/2) return true;
		return false;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;		
	}
	
	protected int width;
	protected int height;
	
	@Override
	public void drawBackground(CanvasPainter painter) {
		super.drawBackground(painter);
		
		if(visible) {
			int width = this.width;
			int height = this.height;
			width = (int)(width / GameEngine.getNetworkManager().getRotation());
			height = (int)(height / GameEngine.getNetworkManager().getRotation());
			if(width < 6) width = 6;
			if(height < 6) height = 6;

			painter.setFillColor(shadeColor);
			// The rectangle is centred on the origin; halving by integer division puts an odd
			// extra pixel on the right and bottom.
			painter.fillRect(originX-width/2, originY-height/2,   width, height);

			if(pressed) {
				painter.setFillColor(0xff0000);
			} else
				painter.setFillColor(0x008000);
			
			painter.strokeRect(originX-width/2, originY-height/2,   width, height);
			// A second outline one pixel larger on each side thickens the border.
			painter.strokeRect(originX-width/2-1, originY-height/2-1, width+2, height+2);
			
			if(showHandle) {
				// draw center icon
				int w = GameEngine.lineHeight;
				painter.fillRect(originX-w, originY-w, w*2, w*2);
			}
		}
	}

	@Override
	public boolean isBeyond(int x, int y) {
		if(dragKind == 0) {
			// 0=resize
			GeoPoint pt;
		    pt = GameEngine.getNetworkManager().pickObjectAt(x, y);
			IntPoint po = getItem();
		} else if(dragKind == 1) {
			// 1=center movement only
			GeoPoint pt;
			pt = GameEngine.getNetworkManager().pickObjectAt(x, y);
			// Centre mode moves the item to the object position picked under the touch point.
			setItem(pt);
		}
		return super.isBeyond(x, y);
	}

	@Override
	public boolean isWithin(int x, int y) {
		return true;
	}

	@Override
	public void onEvent(NamedItem c) {
		if(c == backButton) {
			onDestroyed();
			GameEngine.getNetworkManager().detachWidget(this);
			GameEngine.requestRepaint();
		} else {
			super.onEvent(c);
		}
	}

	@Override
	public boolean isRightOf(int x, int y) {
		// Resize takes priority when pressed is set; a press matching neither zone is rejected
		// before the base class sees it.
		if(pressed && isOnHandle(x, y)) {
			// resize
			dragKind = 0;
		} else if(showHandle && isNearCenter(x, y)) {
			dragKind = 1;
		} else return false;
		
		return super.isRightOf(x, y);
	}

	@Override
	public boolean containsTouch(int x, int y) {
		if(!visible) return false;
		int hh, h;
		h = (int)(width / GameEngine.getNetworkManager().getRotation());
		hh = (int)(height / GameEngine.getNetworkManager().getRotation()); 
		if(h < 6) {
			h = 6;
		}
		if(hh < 6) {
			hh = 6;
		}
		// Adds one pixel per side, e.g. a scaled width of 6 becomes 8 and accepts |dx| ≤ 4, just
		// covering the thicker outline.
		h += 2;
		hh += 2;
		
		return originX-x >= -h/2 && originX-x <= h/2
			&& originY-y >= -hh/2 && originY-y <= hh/2;
	}

}
