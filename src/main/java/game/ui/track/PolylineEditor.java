/*
 * Hosts an editable polyline as a scene widget: each stored geo point is projected to screen
 * coordinates, drawn as a shaded area with a coloured line and, while enabled and active, as round
 * drag handles. refreshPosition fills coords and sets the widget origin to the vertices' average,
 * and every hit test and draw works from those cached coordinates, so it must run after points
 * change and before drawing or touch handling. A press on a handle (isRightOf) starts a drag, each
 * move (isBeyond) replaces that vertex with the point picked under the finger and re-projects, and
 * release (isWithin) ends the drag. The back menu item detaches the widget from the scene host.
 */
package game.ui.track;

import app.util.IntPoint;
import app.util.IntRect;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.poi.SceneHost;
import app.poi.Widget;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;

import geometry.PolygonUtil;

public class PolylineEditor extends Widget {
	/**
	 * Editor for a polyline. Its points can be dragged.
	 */

	protected Vector<GeoPoint> points = new Vector(); 

	/**
	 * Builds a one-entry menu holding only the back button and makes this widget its listener, so
	 * choosing it arrives in onEvent.
	 */
	public PolylineEditor(int id, String name) {
		super(id);
		mode3 = 13;
		menu = new ItemListView();
		menu.setViewMode(1);
		menu.getRootItem().appendItem(backButton);
		menu.setListener(this);
		setFont(FontCache.obtain(0, 0, 32));
		setAlignment(5);
	}
	
	final int noneValue = -1;
	final int dragValue = 1;
	
	protected MenuItem backButton = new MenuItem(GameEngine.getLocalizedString(10));
	int shadeColor = 0x40000000;
	int handleColor = 0x808080;
	
	// state
	protected boolean enabled = true;
	int dragState = noneValue;
	int dragIndex = -1;
	/**
	 * Screen coordinates of the vertices: row 0 holds x values and row 1 holds y values, indexed
	 * like points; null until refreshPosition first runs with at least one point.
	 */
	int[][] coords = new int[2][]; 
	IntRect bounds2 = null;
	
	@Override
	public void onDestroyed() {
		// throws a NullPointerException
		throw null;
	}

	@Override
	public void refreshPosition() {
		SceneHost manager = GameEngine.getNetworkManager();
		if(points != null && points.size() > 0) {
			// The arrays are rebuilt only when the vertex count changes; otherwise they are
			// overwritten in place.
			if(coords[0] == null || coords[0].length != points.size()) {
				coords[0] = new int[points.size()];
				coords[1] = new int[points.size()];
			} 
			// The origin becomes the integer average of the projected vertices, e.g. (0,0),
			// (10,0), (10,10) give 20/3 = 6 and 10/3 = 3.
			originX = 0;
			originY = 0;
			for(int i = 0; i < points.size(); i++) {
				IntPoint p1 = manager.getPosition(points.get(i));
				coords[0][i] = p1.x;
				coords[1][i] = p1.y;
				originX += p1.x;
				originY += p1.y;
			}
			originX /= points.size();
			originY /= points.size();
		}
	}

	public void addPoint(GeoPoint p) {
		points.add(p);
	}

	public void closeLoop() {
		// Repeats the first point at the end; needs at least one point, since get(0) on an empty
		// Vector throws ArrayIndexOutOfBoundsException.
		points.add(points.get(0));
	}
	
	public IntRect boundingBox() {
		if(points == null || points.size() == 0) return null;
		IntPoint po = points.get(0);
		IntRect r = new IntRect(po.x, po.y, 0, 0);
		for(IntPoint p1: points) {
			r.includePoint(p1.x, p1.y);
		}
		return r;
	}

	public int findPointIndex(int x, int y) {
		if(!visible || coords[0] == null) return -1;
		// Hit box half-size is 1.5 line heights, with strict comparisons: for lineHeight 20 a
		// vertex matches when both offsets lie in -29..29. The lowest matching index wins.
		int tapDist = GameEngine.lineHeight * 3 / 2;
		for(int i = 0; i < coords[0].length; i++) {
			int dx = coords[0][i] - x;
			int dy = coords[1][i] - y;
			if(dx > -tapDist && dx < tapDist && dy > -tapDist && dy < tapDist) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void drawBackground(CanvasPainter painter) {
		super.drawBackground(painter);
		
		if(visible && points != null && points.size() > 0) {
			painter.setFillColor(shadeColor);
			PathDrawer.drawPoints(painter, coords, coords[0].length - 1);
			
			// Red line while editable, green once disabled.
			if(enabled) {
				painter.setFillColor(0xff0000);

			} else
				painter.setFillColor(0x008000);
			
			PathDrawer.drawPolyline(painter, coords, coords[0].length, GameEngine.lineHeight / 2);
			
			if(enabled && isActive2()) {
				// draw handles
				int w = GameEngine.lineHeight;
				for(int i = 0; i < coords[0].length; i++) {
					// draw a circle
					painter.setFillColor(0xff0000);
					painter.fillArc(coords[0][i] - w, coords[1][i] - w, w*2, w*2, 0, 360);
					// draw a white outline
					painter.setFillColor(0xffffff);
					painter.drawArc(coords[0][i] - w, coords[1][i] - w, w*2, w*2, 0, 360);
				}
			}
		}
	}

	@Override
	public boolean isBeyond(int x, int y) {
		// During a drag, the vertex taken in isRightOf is overwritten with the object position
		// picked at the touch point, then coords and origin are recomputed and a repaint is
		// requested.
		if(dragState == dragValue) {
			GeoPoint pt;
			pt = GameEngine.getNetworkManager().pickObjectAt(x, y);
			points.get(dragIndex).copyFrom(pt);
			refreshPosition();
			invalidate();
			return true;
		} else return false;
	}

	@Override
	public boolean isWithin(int x, int y) {
		// Release ends a drag by clearing the state and index; outside a drag the event is not
		// consumed.
		if(dragState == dragValue) {
			dragState = noneValue;
			dragIndex = -1;
			return true;
		} else return false;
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
		// A press only starts a drag when it lands on a vertex handle; dragIndex then addresses
		// both points and coords.
		if(!enabled) return false;
		int i = findPointIndex(x, y);
		if(i < 0) return false;
		else {
			dragIndex = i;
			dragState = dragValue;
			return true;
		}
	}
	
	@Override
	public boolean containsTouch(int x, int y) {
		if(!visible || coords[0] == null) return false;
		int i;
		i = findPointIndex(x, y);
		if(i >= 0) return true;
		// Without a handle hit, a touch still belongs to the widget when it falls inside the
		// polygon formed by the cached vertices.
		i = PolygonUtil.isInsidePolygon(coords[0], coords[1], coords[0].length, x, y)? 0 : -1;
		return i >= 0;
	}
}
