/*
 * Holds one track in the route editor, with its display flags and an optional sub-range picked by
 * two draggable map markers. showStartMarker and showEndMarker store a track index and recompute
 * lowerBound and upperBound through updateRange. They create the marker widget on first use and
 * re-add the existing one after that; clearStart and clearEnd detach the markers. MarkerListener
 * snaps a moved marker to the nearest track point. findOverlayIndex checks the overlays list of
 * DownloadEntry areas before hit-testing the track, and dispose releases the tracks and drops the
 * references.
 */
package app.route.submit;

import app.GameEngine;
import app.GeoPoint;
import app.gps.overlay.DownloadEntry;
import app.map4.Track;
import app.motion.MotionTracker;
import app.events.SessionListener;
import app.poi.SceneHost;
import app.poi.Widget;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.TrackPoint;
import app.util.Waypoint;

import java.util.Vector;

public class WaypointSlot {
	public boolean enabled = true;
	public boolean locked;
	public String label;
	public String title;

	public String iconPath;
	public Track primaryTrack;
	public Track secondaryTrack;
	public int rowHeight;
	public int maxDistance;
	public boolean modified;
	public int lastIndex;
	public boolean reversed;
	public boolean autoFit;
	public boolean closed;
	public boolean tracking;
	public double scaleX;
	public double scaleY;
	public Vector overlays;
	public SessionListener listener;
	public int endPos;
	public int startPos;
	public boolean paused;
	public MotionTracker motion;
	public int mode;
	public int id;
	public boolean hasLongSpan;
	// drawn as the marker colouring, the selected point being moved, and the GPS marker
	public boolean showHighlight;
	public boolean selectionChanged;
	public boolean showPoints;
	/**
	 * Index range set by the markers: lowerBound -1 and upperBound Integer.MAX_VALUE mean no limit
	 * on that side.
	 */
	public int upperBound;
	public int lowerBound;

	public Track track;
	Widget startMarker;
	Widget endMarker;

	// Snaps a dragged start (kind 0) or end (kind 1) marker to the nearest track point
	class MarkerListener implements Widget.StateListener {
		int kind;

		MarkerListener(int kind) {
			this.kind = kind;
		}

		@Override
		public void onActivate() {
			// Snaps when the marker becomes active as well as when it is released.
			snapToNearest();
		}

		@Override
		public void onDeactivate() {
			snapToNearest();
			// After snapping, the marker moves onto a copy of the chosen track point; with no
			// position chosen (-1) it stays where it was dropped.
			int pos;
			Widget marker;
			if (kind == 0) {
				pos = startPos;
				if (pos < 0)
					return;
				marker = startMarker;
			} else {
				pos = endPos;
				if (pos < 0)
					return;
				marker = endMarker;
			}

			marker.setItem(track.getChild(pos).clone());
		}

		void snapToNearest() {
			Widget marker;
			if (kind == 0) {
				marker = startMarker;
			} else {
				marker = endMarker;
			}

			IntPoint point = marker.getItem();
			SceneHost net = GameEngine.getNetworkManager();
			double centerX = net.getAngle();
			double centerY = net.getRotation();
			// The search box reaches three line heights either side of the marker, scaled by the
			// host's two factors: lineHeight 10 with both factors 1.5 gives a box starting at x -
			// 45 and 90 wide.
			int offset = GameEngine.lineHeight * 2 * 3 / 2;
			IntRect search = new IntRect(point.x - (double) offset * centerX, point.y - (double) offset * centerY,
					(double) (offset * 2) * centerX, (double) (offset * 2) * centerY);
			int[] indices = new int[3];
			track.findNearestHit(net.getCount(), search, indices);
			// The first of the three results that is not -1 wins; if all three are -1 the position
			// is unchanged, but the range is still refreshed.
			int chosen = indices[0];
			if (chosen == -1) {
				chosen = indices[1];
				if (chosen == -1) {
					chosen = indices[2];
				}
			}

			if (chosen >= 0) {
				if (kind == 0)
					startPos = chosen;
				else
					endPos = chosen;
			}

			updateRange();
		}
	}

	/**
	 * Sets defaults first, then applies the mode. Modes 1 and 5 turn tracking off, create a
	 * MotionTracker and name the first entry when the track does not start with a waypoint; mode 2
	 * turns tracking off. Mode 5 then turns tracking back on and resets the selection, and mode 0
	 * checks the elevation spread.
	 */
	public WaypointSlot(int id, int mode, String title, Track track, String icon) {
		locked = false;
		label = null;
		this.title = "";
		this.iconPath = GameEngine.getLocalizedString(43);
		primaryTrack = null;
		secondaryTrack = null;
		rowHeight = GameEngine.lineHeight;
		maxDistance = 10000000;
		modified = false;
		lastIndex = -1;
		reversed = false;
		autoFit = false;
		closed = false;
		tracking = false;
		scaleX = 0.0D;
		scaleY = 0.0D;
		overlays = new Vector();
		listener = null;
		motion = null;
		hasLongSpan = false;
		paused = false;
		lowerBound = -1;
		upperBound = Integer.MAX_VALUE;
		startPos = -1;
		startMarker = null;
		endPos = -1;
		endMarker = null;
		this.track = track;
		tracking = true;
		if (mode == 1 || mode == 5) {
			tracking = false;
			motion = new MotionTracker();
			motion.sampleCnt = 0;
			if (!track.getFirst().isWaypoint()) {
				Waypoint loc = track.getEntry(0);
				loc.name = GameEngine.getLocalizedString(554);
				loc.navLevel = 20;
			}
		} else if (mode == 2) {
			tracking = false;
		}

		// Must follow the block above, which creates motion for mode 5.
		if (mode == 5) {
			motion.firstSample = false;
			tracking = true;
			this.track.resetSelection();
		}

		this.mode = mode;
		this.id = id;
		this.title = title;
		if (icon == null) {
			this.iconPath = GameEngine.getLocalizedString(43);
		} else {
			this.iconPath = icon;
		}

		if (mode == 0) {
			tracking = true;
			int high = Integer.MIN_VALUE;
			int low = Integer.MAX_VALUE;

			for (int i = 0; i < this.track.getCount(); ++i) {
				TrackPoint pt = this.track.getChild(i);
				if (pt != null) {
					int value = pt.elevationRaw;
					if (value > high)
						high = value;
					if (value < low)
						low = value;
				}
			}

			// Set when elevations differ by more than 50, as with 100 and 180. With no points the
			// subtraction MIN_VALUE - MAX_VALUE wraps to 1, so an empty track gives false.
			if (high - low > 50)
				hasLongSpan = true;

		}
	}

	/**
	 * Does nothing after dispose has set overlays to null.
	 */
	public void addOverlay(int address, IntRect area) {
		if (overlays != null) {
			overlays.addElement(new DownloadEntry(address, area));
		}
	}

	void updateRange() {
		// With both ends set they are ordered, so start 40 and end 10 give lowerBound 10 and
		// upperBound 40. With only a start, upperBound is that start and there is no lower limit;
		// with only an end, lowerBound is that end and there is no upper limit.
		if (startPos == -1 && endPos == -1) {
			upperBound = Integer.MAX_VALUE;
			lowerBound = -1;
		} else if (startPos == -1) {
			upperBound = Integer.MAX_VALUE;
			lowerBound = endPos;
		} else if (endPos == -1) {
			upperBound = startPos;
			lowerBound = -1;
		} else {
			if (startPos > endPos) {
				lowerBound = endPos;
			} else {
				lowerBound = startPos;
			}

			if (startPos > endPos) {
				upperBound = startPos;
			} else {
				upperBound = endPos;
			}
		}

		GameEngine.getStorage();
	}

	/**
	 * Must not run after dispose, which sets overlays to null.
	 */
	public void clearOverlays() {
		overlays.removeAllElements();
	}

	public void dispose() {
		if (overlays != null) {
			overlays.removeAllElements();
			overlays = null;
		}

		// The listener is told before track is cleared, so it still receives the track.
		if (listener != null) {
			listener.onOpened(track);
		}

		if (primaryTrack != null) {
			primaryTrack.release();
			primaryTrack = null;
		}

		if (secondaryTrack != null) {
			secondaryTrack.release();
			secondaryTrack = null;
		}

		listener = null;
		track = null;
	}

	public void clearStart() {
		// The range is recomputed even when no start marker was showing.
		if (startMarker != null) {
			GameEngine.getNetworkManager().detachWidget(startMarker);
			startPos = -1;
			startMarker = null;
		}

		updateRange();
	}

	public void clearEnd() {
		if (endMarker != null) {
			GameEngine.getNetworkManager().detachWidget(endMarker);
			endPos = -1;
			endMarker = null;
		}

		updateRange();
	}

	public int findOverlayIndex(IntRect broad, IntRect narrow) {
		// Newest overlay first: the first one whose bounds overlap broad gives its index;
		// otherwise the track is hit-tested with narrow.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			DownloadEntry item = (DownloadEntry) overlays.elementAt(i);
			if (item.bounds.overlaps(broad)) {
				return item.index;
			}
		}

		return track.indexOfHit(narrow);
	}

	public boolean isRouteMode() {
		return mode == 5;
	}

	public void setStartIndex(int idx) {
		upperBound = idx;
		// Integer.MAX_VALUE removes the start marker and any other value places it; both paths end
		// in updateRange.
		if (idx == Integer.MAX_VALUE)
			clearStart();
		else
			showStartMarker(idx);
	}

	public void showStartMarker(int location) {
		// startPos and the range change even when the index is negative or has no track point; a
		// widget is created or moved only for a real point.
		startPos = location;
		updateRange();
		if (startPos >= 0) {
			TrackPoint item = track.getChild(startPos);
			if (item != null) {
				// The first call creates the widget with a snapping listener and a remove item
				// that calls clearStart; later calls re-add the same widget and move it.
				if (startMarker == null) {
					startMarker = GameEngine.getNetworkManager().createWidget(-1L, null, item.clone(), false,
							GameEngine.getCachedImage("/res/flags/track.png"), 8, Integer.MAX_VALUE);

					startMarker.setActive2(true);
					startMarker.setStateListener(new MarkerListener(0));
					MenuItem remove = new MenuItem(GameEngine.getLocalizedString(10));
					remove.setListener(new Listener() {
						@Override
						public void onEvent(NamedItem command) {
							clearStart();
						}
					});

					startMarker.addMenuItem(remove);
				} else {
					GameEngine.getNetworkManager().addWidget(startMarker);
					startMarker.setItem(item.clone());
				}
			}
		}
	}

	public void showEndMarker(int location) {
		// Same steps as showStartMarker, with the end flag image, listener kind 1 and clearEnd.
		endPos = location;
		updateRange();
		if (endPos >= 0) {
			TrackPoint item = track.getChild(endPos);
			if (item != null) {
				if (endMarker == null) {
					endMarker = GameEngine.getNetworkManager().createWidget(-1L, null, item.clone(), false,
							GameEngine.getCachedImage("/res/flags/track2.png"), 8, Integer.MAX_VALUE);

					endMarker.setActive2(true);
					endMarker.setStateListener(new MarkerListener(1));
					MenuItem remove = new MenuItem(GameEngine.getLocalizedString(10));
					remove.setListener(new Listener() {
						@Override
						public void onEvent(NamedItem command) {
							clearEnd();
						}
					});

					endMarker.addMenuItem(remove);
				} else {
					GameEngine.getNetworkManager().addWidget(endMarker);
					endMarker.setItem(item.clone());
				}
			}
		}
	}

	public void showBounds(boolean include) {
		// With include true and known bounds, the host view moves to the track's centre and
		// receives the two corners in its current coordinate mode; otherwise nothing happens.
		if (include) {
			IntRect bounds = track.getBounds();
			SceneHost net = GameEngine.getNetworkManager();
			if (bounds != null) {
				if (include) {
					net.moveBy(bounds.getCenterX(), bounds.getCenterY());
				}

				GeoPoint from = new GeoPoint(bounds.x, bounds.y, net.getMode2());
				GeoPoint to = new GeoPoint(bounds.x + bounds.width, bounds.y + bounds.height, net.getMode2());
				net.setItems(new GeoPoint[] { from, to });
			}
		}
	}
}
