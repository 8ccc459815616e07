/*
 * Handles the set and clear menu items built by RouteListener.onItemRangeMoved. Set either selects
 * an existing track point (args[0] >= 0) or inserts a new one projected onto the segment starting
 * at args[1]. It then finds or inserts the matching route-list entry and records its position in
 * routeListener.index. Clear removes the route entry at the coordinates of the track point stored
 * in its tag, then requests a new route.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.route.submit.WaypointSlot;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.TrackPoint;
import app.util.Waypoint;

class WaypointCallback implements Listener {
	final MenuItem cancelItem;
	final MenuItem okItem;
	final int[] args;
	final RouteListener routeListener;
	WaypointCallback(RouteListener routeListener, MenuItem okItem
			, int[] args, MenuItem cancelItem) {
		this.routeListener = routeListener;
		this.okItem = okItem;
		this.args = args;
		this.cancelItem = cancelItem;
	}
	
	@Override
	public void onEvent(NamedItem src) {
		if (src == okItem) {
			MapView2 mapView = routeListener.mapView;
			if (mapView.isHidden())
				mapView.setVisible(false);
			RouteEditorScreen routeLayer = mapView.routeLayer;
			if (routeLayer == null) {
				return;
			}
			WaypointSlot tr = routeLayer.findTrack(0, 1);
			tr.selectionChanged = true;
			TrackPoint oldPoint = null;
			GeoPoint address;
			int baseIndex;
			if (args[0] >= 0) {
				oldPoint = tr.track.getChild(args[0]);
				address = oldPoint.clone();
				baseIndex = args[0];
				routeLayer.setSelectedIndex(0, 1, args[0]);
			} else {
				// The new point is picked at the position in args[2] and args[3], then projected
				// onto the segment from point args[1] to args[1]+1 so it lies on the track line.
				address = mapView.pickObjectAt(args[2],args[3]);
				TrackPoint segmentStart = tr.track.getChild(args[1]);
				TrackPoint segmentEnd = tr.track.getChild(args[1] + 1);
				IntPoint prtpt = FileUtil.projectPoint(address.x, address.y
						, segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
				address.x = prtpt.x;
				address.y = prtpt.y;
				baseIndex = args[1];
				// The projected point is inserted right after the segment start and becomes the
				// selection.
				tr.track.insert(args[1] + 1, null, address);
				routeLayer.setSelectedIndex(0, 1, args[1] + 1);
			}
			mapView.setSelection(address);
			
			// A newly inserted point has no oldPoint, so it always takes the insertion path below.
			boolean missing = true;
			int x = 0;
			int y = 0;
			if (oldPoint != null) {
				for (int i = 0 ; i < mapView.routeList.getCount(); i++) {
					IntPoint routePoint = mapView.routeList.getChild(i);
					if (routePoint.x == oldPoint.x && routePoint.y == oldPoint.y) { 
						missing = false;
						routeListener.index = i;
						break;
					}
				}
			}
			if (missing) {
				// Defaults to the first track point when no matching named waypoint lies between
				// index 1 and baseIndex.
				TrackPoint trPt = tr.track.getFirst();
				
				x = trPt.x;
				y = trPt.y;
				
				// the earliest named waypoint before the point decides where it goes in the route
				for (int i = baseIndex ; i > 0; i--) {
					trPt = tr.track.getChild(i);
					if (trPt.isWaypoint() && ((Waypoint)trPt).name.equals(
							GameEngine.getLocalizedString(
							534))) {
						x = trPt.x;
						y = trPt.y;
					}
				}
				
				// If either coordinate is 0, nothing is inserted and routeListener.index keeps its
				// previous value.
				if (x != 0 && y != 0) {
					for (int i = 0 ; i < mapView.routeList.getCount(); i++) {
						IntPoint routePoint = mapView.routeList.getChild(i);
						if (routePoint.x == x && routePoint.y == y) { 
							routeListener.index = i;
							// The point is inserted at the position of the route entry that
							// matches the chosen waypoint.
							mapView.routeList.insert(i, GameEngine.getLocalizedString(666
								), address);
							break;
						}
					}
				}
			}
			GameEngine.showMessage(GameEngine.getLocalizedString((
					GameEngine.isTouchScreen() ? 1498 :
												  1499)));
		} else if (cancelItem == src) {
			// The tag holds the track index that RouteListener stored when it offered this item.
			Integer idx = (Integer)src.tag;
			MapView2 mapView = routeListener.mapView;
			RouteEditorScreen routeLayer = mapView.routeLayer;
			if (routeLayer == null) {
				return;
			}
			TrackPoint pt = routeLayer.findTrack(0, 1).track.getChild(idx);
			
			int x = pt.x;
			int y = pt.y;
			// Only the first route entry with equal coordinates is removed; with no match, neither
			// the route list nor the route changes.
			for (int i = 0 ; i < mapView.routeList.getCount(); i++) {
				IntPoint routePoint = mapView.routeList.getChild(i);
				if (routePoint.x == x && routePoint.y == y) { 
					mapView.routeList.removePoint(i);
					mapView.requestRoute();
					break;
				}
			}
		}
	}
}
