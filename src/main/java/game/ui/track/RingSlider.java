/*
 * Shows a circular range around a geo point and lets the user drag either its edge to change the
 * radius or its centre to move it. The radius is kept in map units and turned into screen pixels
 * by dividing by the scene host's getRotation() value, with a floor of 6 pixels, in drawing and in
 * each hit test. A press picks the drag mode (ring first, then centre), moves apply it through
 * pickObjectAt, and the empty onRadiusChanged and onPointMoved hooks are called after each change
 * for subclasses to react.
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

public class RingSlider extends Widget {
	/**
	 * Control for the range circle. One can drag the center or the radius.
	 */

	public RingSlider(int id, String name, GeoPoint point, int rad) {
		super(id);
		radius = rad;
		mode3 = 10;
		menu = new ItemListView();
		menu.setViewMode(1);
		menu.getRootItem().appendItem(backButton);
		menu.setListener(this);
		setFont(FontCache.obtain(0, 0, 32));
		setAlignment(5);
		setItem(point.clone());
	}
	
	final int ringKind = 0;
	final int centerKind = 1;
	
	protected MenuItem backButton = new MenuItem(GameEngine.getLocalizedString(10));
	public int shadeColor = 0x40000000;
	public int ringColor = 0xffffffff;
	
	// state
	protected boolean enabled = true;
	/**
	 * Stays at its last value after release, since isWithin does not reset it.
	 */
	int dragMode = ringKind;	// 0=radius, 1=center

	@Override
	public void onDestroyed() {
	}
	
	public boolean isNearCenter(int x, int y) {
		if(!visible) return false;
		long dx = originX - x;
		long dy = originY - y;
		int tapDist = GameEngine.lineHeight;
		// Compares squared distances: the centre zone is a disc of radius sqrt(8) ≈ 2.83 line
		// heights.
		return dx*dx + dy*dy < tapDist*tapDist*8;
	}
	
	public boolean isOnRing(int x, int y) {
		if(!visible) return false;
		int diam = GameEngine.lineHeight * 2;
		// Screen radius, clamped to at least 6 pixels to match what drawBackground paints.
		long radius2 = (int)(radius / GameEngine.getNetworkManager().getRotation());
		if(radius2 < 6) radius2 = 6;
		long in = radius2 - diam;
		// The ring zone spans two line heights either side of the circle, e.g. lineHeight 10 and
		// radius2 50 accept distances 30..70; a clamped 6-pixel circle takes the whole disc, inner
		// bound 0.
		long inner = radius2 == 6? 0 : in*in;
		long ou = radius2 + diam;
		long dx = originX - x;
		long dy = originY - y;
		long dist = dx*dx + dy*dy;
		return dist >= inner && dist <= ou*ou;
	}
	
	protected int radius;

	public void onPointMoved() {
	}
	
	public void onRadiusChanged() {
	}

	@Override
	public void drawBackground(CanvasPainter painter) {
		super.drawBackground(painter);
		
		if(visible) {
			int radius = (int)(this.radius / GameEngine.getNetworkManager().getRotation());
			if(radius < 6) radius = 6;

			painter.setFillColor(shadeColor);
			int px = originX - radius;
			int py = originY - radius;
			int pd = radius*2;
			painter.fillArc(px, py, pd, pd, 0, 360);

			int color = ringColor;
			// The all-ones value means no custom colour: red while enabled, green when disabled.
			if(ringColor == 0xffffffff) {
				if(enabled) {
					color = 0xff0000;
				} else
					color = 0x008000;
			}
			
			painter.setFillColor(color);
			painter.drawArc(originX-radius, originY-radius, radius*2, radius*2, 		0, 360);
			// A second circle one pixel larger makes the outline two pixels thick.
			painter.drawArc(originX-radius-1, originY-radius-1, radius*2+2, radius*2+2, 0, 360);
			
			if(enabled && isActive2()) {
				// draw center icon
				int w = GameEngine.lineHeight;
				painter.fillRect(originX-w, originY-w, w+w, w+w);
			}
		}
	}

	@Override
	public boolean isBeyond(int x, int y) {
		if(!enabled) return false;
		if(dragMode == ringKind) {
			// 0=radius
			IntPoint pt;
			pt = GameEngine.getNetworkManager().pickObjectAt(x, y);
			IntPoint po = getItem();
			long dx = pt.x - po.x;
			long dy = pt.y - po.y;
			// The new radius is the distance from the centre item to the picked point, in the same
			// units as those points, e.g. offsets 3 and 4 give 5.
			radius = (int) Math.sqrt(dx*dx + dy*dy);
			onRadiusChanged();
		} else {
			// 1=center
			GeoPoint pt;
			pt = GameEngine.getNetworkManager().pickObjectAt(x, y);
			setItem(pt);
			onPointMoved();
		}
		return true;
	}

	@Override
	public boolean isWithin(int x, int y) {
		// Every release is consumed, whether or not a drag was running.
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
		if(!enabled) return false;
		// The ring is checked first, so a press where the ring zone and the centre zone overlap
		// resizes rather than moves.
		if(isOnRing(x, y)) {
			dragMode = ringKind;
			return true;
		} else if(isNearCenter(x, y)) {
			dragMode = centerKind;
			return true;
		} else return false;
	}

	@Override
	public boolean containsTouch(int x, int y) {
		if(!visible) return false;
		int radius2 = (int)(radius / GameEngine.getNetworkManager().getRotation());
		if(radius2 < 6) radius2 = 6;
		// The touch area is the drawn disc widened by two line heights, the same outer edge as the
		// ring zone.
		radius2 += GameEngine.lineHeight * 2;
		long dx = originX - x;
		long dy = originY - y;
		return dx*dx + dy*dy <= (long)radius2*radius2;
	}

}
