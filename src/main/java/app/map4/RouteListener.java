/*
 * Mirrors route-session edits into the MapView2 route. Opening clears the start and end points and
 * the route list. Changing an item copies the point into the route entry at the stored index and
 * requests a new route. A range move adds menu items handled by WaypointCallback.
 */
package app.map4;

import app.GameEngine;
import app.events.SessionListener;
import app.route.submit.WaypointSlot;
import app.ui2.MenuItem;
import app.util.IntPoint;
import app.util.Node;
import app.util.TrackPoint;
import app.util.Waypoint;

class RouteListener implements SessionListener {

	final MapView2 mapView;
	/**
	 * Route-list position that the next onItemChanged updates; WaypointCallback sets it.
	 */
	int index;

	RouteListener(MapView2 mapView) {
		this.mapView = mapView;
		index = 0;
	}

	@Override
	public void onOpened(Node node) {
		
		mapView.startPoint = null;
		mapView.endPoint = null;
		mapView.routeList = null;
	}

	@Override
	public void onItemChanged(Node node, int index) {
		IntPoint pt = node.getChild(index);
		// The event index only picks the source point in node; the target entry is this.index.
		// routeList must be non-null here, which onOpened undoes.
		IntPoint res = mapView.routeList.getChild(this.index);
		res.x = pt.x;
		res.y = pt.y;
		// Copying into startPoint or endPoint keeps the route ends in step when the first or last
		// entry moves.
		if (this.index == 0) {
			mapView.startPoint.x = res.x;
			mapView.startPoint.y = res.y;
		} else if (this.index == mapView.routeList.getCount() - 1){
			mapView.endPoint.x = res.x;
			mapView.endPoint.y = res.y;
		}
		mapView.fitRouteOnShow = false;
		mapView.requestRoute();
	}

	@Override
	public void onItemRemoved(Node node, int index) {

	}

	@Override
	public void onItemRangeMoved(int start, int end, Node node, int count,
			int cmd, MenuItem parent) {
		// Nothing is offered for a node with fewer than two points.
		if (node.getCount() < 2) {
			return;
		}

		MenuItem set = new MenuItem(GameEngine.getLocalizedString(668)
					);
		MenuItem clear = new MenuItem(GameEngine.getLocalizedString(669)
				);
		// args holds count, cmd, start, end in that order; WaypointCallback reads args[0] as an
		// existing point index, args[1] as a segment start and args[2..3] as a pick position.
		final WaypointCallback callback = new WaypointCallback(
				this,
				set,
				new int[] { count, cmd, start, end },
				clear
				);
		set.listener = callback;


		parent.appendItem(set);

		if (count > 0) {
			RouteEditorScreen routeScreen = mapView.routeLayer;
			if (routeScreen == null) {
				return;
			}
			WaypointSlot track = routeScreen.findTrack(0, 1);
			TrackPoint pt = track.track.getChild(count);
			// The clear item is only offered for a waypoint whose name equals localized string
			// 534; its tag carries that track index.
			if (pt.isWaypoint() && ((Waypoint) pt).name.equals(
					GameEngine.getLocalizedString(534))) {
				clear.listener = callback;
				parent.appendItem(clear);
				clear.tag = new Integer(count);
			}
		}

	}

	@Override
	public void onStateChanged(Node node, int index, TrackPoint point) {
	}

}
