package app.map.gesture;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

import app.geo.Settings2;

import org.mapsforge.map.android.view.MapView;

import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

import org.mapsforge.map.model.MapViewPosition;

public class MapGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener,
		Runnable {

	private boolean doubleTapZoom;

	private boolean doubleTapPending;

	private float focusX;

	private float focusY;

	private boolean gestureInProgress;

	private final Handler handler;

	private final MapView mapView;

	private int lastX;

	private int lastY;

	private final Scroller scroller;

	private float scaleFactor;

	private LatLong zoomPivot;

	/**
	 * Whether gesture handling should be enabled.
	 */
	private boolean enabled;

	/**
	 * @param mapView
	 *            the MapView for which gestures should be detected.
	 */
	public MapGestureListener(MapView mapView) {

		this.doubleTapZoom = true;
		// run() and all posts execute on the thread that built this listener.
		this.handler = new Handler(Looper.myLooper());
		this.enabled = true;
		this.mapView = mapView;
		this.scroller = new Scroller(mapView.getContext());
	}

	/**
	 * Size check and get run under the list's lock. Out of range gives null, which callers treat
	 * as the end of the loop.
	 */
	private static Layer getLayerAt(Layers lst, int i) {

		Layer layer = null;
		synchronized (lst) {
			if (i >= 0 && i < lst.size())
				layer = lst.get(i);
		}

		return layer;
	}

	public void cancelScroll() {
		this.handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if (!this.enabled) {
			// gesture handling is disabled
			return false;
		}

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			this.doubleTapPending = true;
			break;
		case MotionEvent.ACTION_UP:
			if (this.doubleTapPending) {
				// the second tap of the double-tap was released
				MapViewPosition zoomModel = this.mapView.getModel().mapViewPosition;
				if (this.doubleTapZoom && zoomModel.getZoomLevel() < zoomModel.getZoomLevelMax()) {
					// zoom in by one level around the tapped position
					Point center = this.mapView.getModel().mapViewDimension.getDimension().getCenter();
					// Zooming one level keeps the tapped point fixed by moving the center half of
					// its offset from the tap.
					double moveHorizontal = (center.x - e.getX()) / Math.pow(2, 1);
					double moveVertical = (center.y - e.getY()) / Math.pow(2, 1);

					LatLong geoPoint = this.mapView.getMapViewProjection().fromPixels(e.getX(), e.getY());
					if (geoPoint != null) {
						this.mapView.onMoveEvent();
						this.mapView.onZoomEvent();
						zoomModel.setPivot(geoPoint);
						zoomModel.moveCenterAndZoom(moveHorizontal, moveVertical, (byte) 1);
					}
				}
				this.doubleTapPending = false;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A pending run() then finds the scroller finished and does not post itself again.
		// gestureInProgress stays true after a pinch until the next down, so scrolls and flings
		// that end a pinch are ignored.
		this.gestureInProgress = false;
		this.scroller.forceFinished(true);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (this.gestureInProgress || e1.getPointerCount() != 1 || e2.getPointerCount() != 1) {
			// only single-pointer flings outside a scale gesture are handled
			return false;
		}

		// The fling starts at the origin with unbounded limits, and lastX/lastY are reset to
		// match. Old posts are removed so only one run() loop is active.
		this.scroller.fling(0, 0, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
				Integer.MAX_VALUE);
		this.lastY = 0;
		this.lastX = 0;
		this.handler.removeCallbacksAndMessages(null);
		this.handler.post(this);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (this.gestureInProgress) {
			// a scale gesture is in progress
			return;
		}

		if (this.doubleTapPending) {
			// not a long hold gesture
			return;
		}

		Point eventPosition = new Point(e.getX(), e.getY());

		LatLong geoPoint = this.mapView.getMapViewProjection().fromPixels(eventPosition.x, eventPosition.y);
		if (geoPoint == null) {
			// no map position for the event
			return;
		}

		// inform all layers that the user has done a long press
		for (int i = this.mapView.getLayerManager().getLayers().size() - 1; i >= 0; --i) {
			Layer layer = getLayerAt(this.mapView.getLayerManager().getLayers(), i);
			if (layer == null)
				break;
			if (layer.onLongPress(geoPoint, this.mapView.getMapViewProjection().toPixels(layer.getPosition()), eventPosition)) {
				break;
			}
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Product of all step factors since onScaleBegin reset it to 1.
		this.scaleFactor *= detector.getScaleFactor();

		this.mapView.getModel().mapViewPosition.setPivot(this.zoomPivot);
		this.mapView.getModel().mapViewPosition.setScaleFactor(this.scaleFactor);

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (!this.enabled) {
			// gesture handling is disabled
			return false;
		}

		this.gestureInProgress = true;
		this.scaleFactor = 1.0f;
		// During a double tap the pivot is left null, so onScaleEnd uses plain zoom() without
		// moving the center.
		if (this.doubleTapPending) {
			this.mapView.onZoomEvent();
			this.zoomPivot = null;
		} else {
			this.mapView.onMoveEvent();
			this.mapView.onZoomEvent();
			this.focusX = detector.getFocusX();
			this.focusY = detector.getFocusY();
			this.zoomPivot = this.mapView.getMapViewProjection().fromPixels(this.focusX, this.focusY);
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

		// Converts the accumulated scale to a zoom-level change: log2 rounds to nearest within one
		// level and away from zero beyond it. Examples: 1.5 gives 0.58 and then 1; 3.0 gives 1.58
		// and then 2; 0.3 gives -1.74 and then -2.
		double logScaleFactor = Math.log(this.scaleFactor) / Math.log(2);
		// beyond one level, round the zoom level change away from zero
		if (Math.abs(logScaleFactor) > 1) {
			if (logScaleFactor < 0) {
				logScaleFactor = Math.floor(logScaleFactor);
			} else {
				logScaleFactor = Math.ceil(logScaleFactor);
			}
		}
		byte zoomLevelDiff = (byte) (int) Math.round(logScaleFactor);

		MapViewPosition zoomModel = this.mapView.getModel().mapViewPosition;
		if (zoomLevelDiff != 0 && this.zoomPivot != null) {
			// accumulate the movement of the map center towards the focus point
			Point center = this.mapView.getModel().mapViewDimension.getDimension().getCenter();
			double moveHorizontal = 0;
			double moveVertical = 0;
			if (zoomLevelDiff > 0) {
				// zoom in
				for (int i = 1; i <= zoomLevelDiff; ++i) {
					if (zoomModel.getZoomLevel() + i > zoomModel.getZoomLevelMax()) {
						// abort if the maximum zoom level would be exceeded
						break;
					}
					moveHorizontal += (center.x - this.focusX) / Math.pow(2, i);
					moveVertical += (center.y - this.focusY) / Math.pow(2, i);
				}
			} else {
				// zoom out
				for (int i = -1; i >= zoomLevelDiff; --i) {
					if (zoomModel.getZoomLevel() + i < zoomModel.getZoomLevelMin()) {
						// abort if the minimum zoom level would be exceeded
						break;
					}
					moveHorizontal -= (center.x - this.focusX) / Math.pow(2, i + 1);
					moveVertical -= (center.y - this.focusY) / Math.pow(2, i + 1);
				}
			}

			zoomModel.setPivot(this.zoomPivot);
			zoomModel.moveCenterAndZoom(moveHorizontal, moveVertical, zoomLevelDiff);
		} else {
			zoomModel.zoom(zoomLevelDiff);
		}
		this.doubleTapPending = false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (this.gestureInProgress || e1.getPointerCount() != 1 || e2.getPointerCount() != 1) {
			// only single-pointer scrolls outside a scale gesture are handled
			return false;
		}
		// Layers see scrolls only in debug mode, and a consuming layer keeps the map from moving.
		if (Settings2.debugMode) {
			// inform all layers that the user has scrolled
			for (int i = this.mapView.getLayerManager().getLayers().size() - 1; i >= 0; --i) {
				Layer layer = getLayerAt(this.mapView.getLayerManager().getLayers(), i);
				if (layer == null)
					break;
				if (layer.onScroll(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {
					return true;
				}
			}
		}
		this.mapView.onMoveEvent();
		this.mapView.getModel().mapViewPosition.moveCenter(-distanceX, -distanceY, false);

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Point eventPosition = new Point(e.getX(), e.getY());

		LatLong geoPoint = this.mapView.getMapViewProjection().fromPixels(eventPosition.x, eventPosition.y);
		if (geoPoint == null) {
			// no map position for the event
			return false;
		}

		// inform all layers that the user has tapped the map
		for (int i = this.mapView.getLayerManager().getLayers().size() - 1; i >= 0; --i) {
			Layer layer = getLayerAt(this.mapView.getLayerManager().getLayers(), i);
			if (layer == null)
				return false;
			if (layer.onTap(geoPoint, this.mapView.getMapViewProjection().toPixels(layer.getPosition()), eventPosition)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void run() {
		// The scroller runs at negated velocity and each step passes last minus current, so the
		// two sign flips cancel. hasNext is read before scrolling so the final offset is still
		// applied.
		boolean hasNext = !this.scroller.isFinished() && this.scroller.computeScrollOffset();
		this.mapView.getModel().mapViewPosition.moveCenter(this.lastX - this.scroller.getCurrX(), this.lastY - this.scroller.getCurrY());
		this.lastX = this.scroller.getCurrX();
		this.lastY = this.scroller.getCurrY();
		// depending on the fling movement, keep scrolling the map
		if (hasNext) {
			this.handler.post(this);
		}
	}

}
