package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.action.ClearAction;
import app.action.ConvertAction;
import app.action.EditAction;
import app.action.InsertAction;
import app.action.ReplaceAction;
import app.action.RouteEditAction;
import app.action.SwapAction;
import app.catalog.SentenceBundle;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.ElementLayer;
import app.map4.Track;
import app.overlay.OverlayOptions;
import app.slot.SharedSlot;
import app.track3.PrinterMenuNode;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.ApiService;
import app.util.Base64Util;
import app.util.DateUtil;
import app.util.IntPoint;
import app.util.Pair;
import app.util.RecordStore;
import app.util.TextUtil;
import app.util.TrackPoint;
import app.watch.TrackWatcher;
import app.waypoint.Waypoint;
import geo.Projection;
import terrain.hillshade.HillshadeCache;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.MessageBox;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

// Map layer that edits routes, graphs and markers and turns editor menu commands into changes.
public class MapEditor extends ElementLayer implements Listener {
	TrackPoint currentPage;
	ArrayList<TrackPoint> clips;
	int insertIndex;
	int dragEndY;
	int downX;
	public boolean enabled = true;
	/**
	 * Undo stack of EditAction. Every push in onEvent happens before the track is changed, so the
	 * action can capture the prior state.
	 */
	Stack<EditAction> history = new Stack<>();
	public ItemListView mapView = new ItemListView();
	private ActionHistory<Annotation> history2 = new ActionHistory<>();
	String title = "";
	boolean dirty3 = false;
	boolean dirty2 = false;
	public boolean autoLayout;
	public boolean allowsEditing;
	public boolean compactMode;
	public boolean debugOverlay;
	public boolean allowsSplit;
	public boolean scrollTo;
	public boolean canSubmit;
	public boolean armed;
	public boolean recording;
	public int pageIndex;
	public boolean autoSave;
	private ItemListView drawState;
	final int actionCode101;
	final int actionCode102;
	final int actionCode103;
	final int actionCode104;
	final int actionCode105;
	final int actionCode106;
	final int actionCode108;
	final int actionCode109;
	final int actionCode110;
	final int actionCode111;
	final int actionCode113;
	final int actionCode122;
	final int actionCode124;
	final int actionCode125;
	final int actionCode134;
	final int actionCode135;
	final int actionCode136;
	final int actionCode138;
	final int actionCode141;
	final int actionCode142;
	final int actionCode144;
	final int actionCode147;
	final int actionCode148;
	final int actionCode149;
	final int actionCode150;
	final int actionCode152;
	final int actionCode153;
	final int actionCode156;
	final int actionCode158;
	final int actionCode160;
	final int actionCode162;
	final int actionCode163;
	final int actionCode166;
	final int actionCode168;
	final int actionCode169;
	final int actionCode170;
	final int actionCode171;
	final int actionCode173;
	final int actionCode175;
	final int actionCode176;
	final int actionCode177;
	final int actionCode178;
	final int actionCode179;
	final int actionCode180;
	final int actionCode182;
	final int actionCode183;
	final int actionCode185;
	final int actionCode187;
	final int actionCode188;
	final int actionCode190;
	final int actionCode192;
	final int actionCode195;
	final int actionCode199;
	final int actionCode201;
	final int actionCode208;
	int defaultFontSize;
	public String fileName;
	boolean modified;
	GeoPoint activeTool;
	int anchorIndex;
	Vector<Integer> selectedIndices;
	int anchorX;
	int anchorY;
	Annotation activeElement;
	final int actionCodeLast;

	// Stack of annotations; only the top one is active.
	class ActionHistory<T extends Annotation> extends Vector<Annotation> {
		@Override
		public void addElement(Annotation annotation) {
			// Deactivate the current top element before pushing
			if (size() > 0) {
				((Annotation) lastElement()).deactivate();
			}
			super.add(annotation);
			// Activate the newly added element
			annotation.activate();
		}

		/**
		 * Removing first means an annotation already in the list ends up on top once, not twice.
		 * An annotation that was absent is simply appended. Either way it becomes the active one.
		 */
		public void bringToFront(Annotation annotation) {
			super.remove(annotation);
			addElement(annotation);
			MapEditor.this.notifyCurrentTool();
		}

		/**
		 * Throws on an empty list, because get(-1) is out of range. Only removing the top entry
		 * moves activation to the new top. A lower entry was already inactive, so it is just
		 * removed.
		 */
		public void discard(Annotation annotation) {
			if (annotation == get(size() - 1)) {
				annotation.deactivate();
				super.remove(annotation);
				if (size() > 0) {
					((Annotation) lastElement()).activate();
				}
			} else {
				super.remove(annotation);
			}
		}
	}

	/**
	 * Handles every menu or tool command by its numeric id. Unknown ids fall through to default.
	 * Every case ends in a break, so the repaint at the end runs for all non-null events.
	 */
	@Override
	public void onEvent(NamedItem event) {
		if (event == null) {
			return;
		}
		int command = (int) event.id;
		switch (command) {
			case 101:
				if (this.currentGroup().hasAnimation()) {
					this.currentGroup().stopAnimation();
				} else {
					this.currentGroup().startAnimation();
					// The shown value is the progress times 3600, so a progress of 0.25 displays
					// as 900.0.
					GameEngine.showMessage(GameEngine.getLocalizedString(616) + " "
							+ this.currentGroup().getAnimationProgress() * 3600.0);
				}
				GameEngine.uiManager.requestRefresh();
				break;
			case 105:
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
				} else {
					this.finishEdit2();
				}
				break;
			case 106: {
				// Refuses to close the layer whose name is the session's active one. Otherwise any
				// running animation is stopped before the layer is removed.
				if (getName().equals(GameEngine.session.getActiveName())) {
					GameEngine.showMessage(GameEngine.getLocalizedString(403));
					break;
				}
				if (this.hasOpenGroup()) {
					this.findOpenGroup().stopAnimation();
				}
				map.removeLayer(this);
				this.markFinished();
				break;
			}
			case 109:
				this.currentGroup().pauseAnimation();
				GameEngine.showMessage(GameEngine.getLocalizedString(616) + " "
						+ this.currentGroup().getAnimationProgress() * 3600.0);
				break;
			case 110:
				this.currentGroup().resumeAnimation();
				GameEngine.showMessage(GameEngine.getLocalizedString(616) + " "
						+ this.currentGroup().getAnimationProgress() * 3600.0);
				break;
			case 111: {
				// Page 0 saves directly. For other pages with autoSave, the page is synced when no
				// file exists yet or when the user answers 1 to the overwrite prompt. Without
				// autoSave the server is asked first.
				int page = this.pageIndex;
				if (page != 0) {
					if (this.autoSave) {
						if (!GameEngine.getFileManager().exists(getName())
								|| MessageBox.confirm(null, GameEngine.session.getTitle(),
										SentenceBundle.format(29, getName()), 0, -1) == 1) {
							GameEngine.getFileManager().syncPage(this.pageIndex, getName());
						}
						break;
					}
					ApiService.requestPage(0L, page, new ResponseListener() {
						@Override
						public void onComplete(Request request) {
							int messageId;
							if (request.success) {
								// The save runs only inside the callback, and only when the
								// response result is 1. Any other result, or a failed request,
								// shows a message instead.
								if (request.getResponse().getInt("result") == 1) {
									GameEngine.getFileManager().save(MapEditor.this, true);
									return;
								}
								messageId = 1474;
							} else {
								messageId = 134;
							}
							GameEngine.showMessage(GameEngine.getLocalizedString(messageId));
						}
					});
					break;
				}
				GameEngine.getFileManager().save(this, true);
				break;
			}
			case 112:
				this.applyPropertyChange(event);
				break;
			case 113:
				this.showModifyDialog(event);
				break;
			case 120: {
				if (this.history2.size() == 0) {
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				// A selected route stays selected when it only drops its focused point
				// (cachedIndex reset to -1). Ending a drag also consumes the press without
				// deselecting anything.
				if (selected.selected) {
					// Stays selected only when a route just dropped its focused point.
					boolean keepSelected = true;
					if (selected instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) selected;
						if (route.track.count() == 0) {
							this.reselectLast();
						}
						if (route.cachedIndex >= 0) {
							route.cachedIndex = -1;
						} else {
							keepSelected = false;
						}
					} else {
						if (selected instanceof GridAnnotation) {
							((GridAnnotation) selected).setSelected(false);
						}
						keepSelected = false;
					}
					if (selected.isDragging()) {
						selected.setDragging(false);
						this.refreshToolbar();
						break;
					}
					if (!keepSelected) {
						selected.selected = false;
						selected.setDragging(false);
						this.activeTool = null;
					}
					this.refreshToolbar();
					break;
				}
				selected.setSelected(true);
				this.refreshToolbar();
				break;
			}
			case 121: {
				this.markDirty();
				this.finishPendingEdit();
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					// event.tag must be an Integer point index here.
					int index = (Integer) event.tag;
					// On touch screens the map is not recentered on the chosen point. A marker,
					// however, is always recentered.
					if (!GameEngine.isTouchScreen()) {
						map.centerOn(route.track.getChild(index));
					}
					route.track.currentIndex = index;
					route.highlighted = true;
					this.activeElement = route;
				}
				AbstractAnnotation focused;
				if (selected instanceof GraphView) {
					GraphView graph = (GraphView) selected;
					focused = graph;
					int index = (Integer) event.tag;
					if (!GameEngine.isTouchScreen()) {
						map.centerOn(graph.item.track.getChild(index));
					}
					graph.selectedIndex = index;
				} else if (selected instanceof MarkerAnnotation) {
					MarkerAnnotation marker = (MarkerAnnotation) selected;
					focused = marker;
					map.centerOn(marker.waypoint.location);
				} else {
					break;
				}
				focused.highlighted = true;
				this.activeElement = focused;
				break;
			}
			case 122: {
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				int newIndex;
				TrackWatcher watcher;
				Track watchedTrack;
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					// event.tag is a Pair of an Integer index and the GeoPoint to insert. The new
					// point goes right after that index, so index 4 inserts at 5.
					Pair pair = (Pair) event.tag;
					int index = (Integer) pair.first;
					GeoPoint point = (GeoPoint) pair.second;
					// The InsertAction is pushed before addNamedPoint, with the same index + 1
					// that the insert uses.
					if (this.history != null) {
						this.pushHistory(new InsertAction(route, index + 1));
					}
					this.markDirty();
					Track track = route.track;
					newIndex = index + 1;
					// Route points take their elevation from HillshadeCache at the inserted
					// location.
					track.addNamedPoint(newIndex, null, 0, HillshadeCache.sampleAt(point), 0, point);
					GameEngine.getMapController().centerOn(point);
					route.highlighted = true;
					route.track.currentIndex = newIndex;
					this.finishPendingEdit();
					this.activeElement = route;
					watcher = route.watcher;
					if (watcher == null) {
						GameEngine.requestRepaint();
						break;
					}
					watchedTrack = route.track;
				} else if (selected instanceof GraphView) {
					GraphView graph = (GraphView) selected;
					Pair pair = (Pair) event.tag;
					int index = (Integer) pair.first;
					GeoPoint point = (GeoPoint) pair.second;
					Track track = graph.item.track;
					newIndex = index + 1;
					track.addPoint(newIndex, null, point);
					GameEngine.getMapController().centerOn(point);
					graph.highlighted = true;
					this.finishPendingEdit();
					this.activeElement = graph;
					graph.selectedIndex = newIndex;
					watcher = graph.pointWatcher;
					if (watcher == null) {
						GameEngine.requestRepaint();
						break;
					}
					watchedTrack = graph.item.track;
				} else {
					break;
				}
				// Watchers are told only after the track holds the new point, using its new index.
				watcher.onPointInserted(watchedTrack, newIndex);
				GameEngine.requestRepaint();
				break;
			}
			case 124: {
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (!(selected instanceof RouteLayer) && !(selected instanceof GraphView)) {
					break;
				}
				// Toggles dragging. The message is shown only when dragging turns on.
				selected.setDragging(!selected.isDragging());
				if (selected.isDragging()) {
					GameEngine.showMessage(GameEngine.getLocalizedString(638));
				}
				Track track;
				int index;
				if (selected instanceof RouteLayer) {
					track = ((RouteLayer) selected).track;
					if (track.count() > 0) {
						index = track.currentIndex;
					} else {
						index = -1;
					}
				} else {
					GraphView graph = (GraphView) selected;
					track = graph.item.track;
					if (track.count() > 0) {
						index = graph.selectedIndex;
					} else {
						index = -1;
					}
				}
				// An empty track yields -1 and skips recentering. Otherwise the map moves only if
				// the current point is outside the viewport.
				if (index >= 0) {
					IntPoint point = track.getChild(index);
					if (!GameEngine.getMapController().getViewport().contains(point.x, point.y)) {
						GameEngine.getMapController().centerOn(track.getChild(index));
					}
				}
				this.refreshToolbar();
				break;
			}
			case 125: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					GameEngine.registerScene(new PrinterMenuNode(route.track, route.selected));
				}
				break;
			}
			case 126:
				this.commitEdits(true);
				break;
			case 127: {
				RouteLayer route = this.currentGroup();
				if (route != null && route.hasFlags()) {
					// Directions toggle only when the route has flags. Without them the option is
					// forced off rather than toggled.
					route.hasDirections ^= true;
				} else if (route != null) {
					route.hasDirections = false;
				}
				break;
			}
			case 128: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.setRangeStart((Integer) event.tag);
				}
				break;
			}
			case 129: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.setRangeEnd((Integer) event.tag);
				}
				break;
			}
			case 130: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					// -1 and Integer.MAX_VALUE act as an open range. The range-based commands
					// clamp them to the first and last point.
					route.setRange(-1, Integer.MAX_VALUE);
				}
				break;
			}
			case 132:
				if (this.history2.size() > 0) {
					Object target = this.history2.lastElement();
					if (target instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) target;
						if (route == null) {
							break;
						}
						int end;
						// Clamps the range to the track. With 10 points, start 2 and end 20,
						// points 2..9 (8 points) are copied. With start -1 and end MAX_VALUE, the
						// range covers the whole track and the track is cloned as one piece.
						if (route.rangeEnd >= route.track.getCount()) {
							end = route.track.getCount() - 1;
						} else {
							end = route.rangeEnd;
						}
						int start = route.rangeStart;
						if (start < 0) {
							start = 0;
						}
						if (start != 0 || end != route.track.getCount() - 1) {
							Track copy = new Track();
							for (; start <= end; start++) {
								// Each point is cloned, so the copy placed in SharedSlot shares no
								// points with the route.
								copy.addPointAtEnd((TrackPoint) route.track.getChild(start).clone());
							}
							copy.refresh();
							SharedSlot.put(copy);
						} else {
							Object copy = route.track.clone();
							SharedSlot.put(copy);
						}
					} else {
						if (!(target instanceof MarkerAnnotation)) {
							break;
						}
						Object copy = ((MarkerAnnotation) target).waypoint.location.clone();
						SharedSlot.put(copy);
					}
					GameEngine.showToast(GameEngine.getLocalizedString(619), 1, false);
				}
				break;
			case 133: {
				// take() leaves nothing behind in the slot. The paste toast appears only when
				// something was taken.
				Object clipboard = SharedSlot.take();
				if (clipboard != null) {
					if (clipboard instanceof Track) {
						this.newRoute((Track) clipboard);
					} else if (clipboard instanceof Waypoint) {
						this.addWaypoint((Waypoint) clipboard);
					}
					this.markDirty();
					GameEngine.showToast(GameEngine.getLocalizedString(620), 1, false);
				}
				break;
			}
			case 134: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						// ClearAction is pushed before the clear, so undo still sees the points.
						this.pushHistory(new ClearAction(route));
					}
					this.markDirty();
					route.track.clear();
					GameEngine.showToast(GameEngine.getLocalizedString(621), 1, false);
				}
				break;
			}
			case 137: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						this.pushHistory(new RouteEditAction(route));
					}
					this.markDirty();
					int end;
					if (route.rangeEnd >= route.track.getCount()) {
						end = route.track.getCount() - 1;
					} else {
						end = route.rangeEnd;
					}
					int start = route.rangeStart;
					if (start < 0) {
						start = 0;
					}
					// Removes from the end back toward start, so each removal leaves the lower
					// indices still to be visited unchanged.
					for (; end >= start; end--) {
						route.track.removeAt(end);
					}
				}
				GameEngine.showToast(GameEngine.getLocalizedString(622), 1, false);
				break;
			}
			case 138: {
				RouteLayer route = this.currentGroup();
				if (route != null && route.canShowMarks()) {
					route.showMarks ^= true;
				} else if (route != null) {
					route.showMarks = false;
				}
				break;
			}
			case 143: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.showDetails ^= true;
				}
				break;
			}
			case 144:
				this.openEditor(event);
				break;
			case 145: {
				Annotation annotation = this.selectedAnnotation();
				Track areaTrack;
				if (annotation instanceof RouteLayer) {
					areaTrack = ((RouteLayer) annotation).track;
				} else if (annotation instanceof GraphView) {
					areaTrack = ((GraphView) annotation).item.track;
				} else {
					areaTrack = null;
				}
				if (areaTrack != null) {
					int count = areaTrack.count();
					// Each row holds the point converted with convertTo((byte) 1) and divided by
					// 100000. An x of 12345678 becomes 123.45678. A null point leaves its row at
					// 0, 0.
					double[][] polygon = new double[count][2];
					for (int i = 0; i < polygon.length; i++) {
						TrackPoint trackPoint = areaTrack.getChild(i);
						if (trackPoint != null) {
							GeoPoint point = trackPoint.clone();
							point.convertTo((byte) 1);
							double[] row = polygon[i];
							row[0] = point.x / 100000.0;
							row[1] = point.y / 100000.0;
						}
					}
					double area = Projection.polygonArea(polygon);
					String areaText = (long) (Projection.primaryFactor * area) + " "
							+ GameEngine.getLocalizedString(1576) + " \n";
					// Two extra unit lines are added for the zh_CN language. The third of them
					// scales the primary figure by 0.0001.
					if (GameEngine.language == "zh_CN") {
						areaText = areaText + TextUtil.formatDecimal(Projection.localFactor * area, 3) + " "
								+ GameEngine.getLocalizedString(1577) + "\n";
						areaText = areaText + TextUtil.formatDecimal(Projection.primaryFactor * area * 0.0001, 3)
								+ " " + GameEngine.getLocalizedString(1578) + "\n";
					}
					areaText = areaText + TextUtil.formatDecimal(area * Projection.secondaryFactor, 3) + " "
							+ GameEngine.getLocalizedString(1579) + "\n";
					areaText = areaText + GameEngine.getLocalizedString(1580);
					TextUtil.showInfo(GameEngine.getLocalizedString(618), areaText, 60000);
				}
				break;
			}
			case 146:
				this.showTrackInfo();
				break;
			case 147:
				GameEngine.uiManager.handleAction(33, null);
				break;
			case 148:
				this.applyTrackPoint(GameEngine.getMapController().getCenter());
				break;
			case 149: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.setSpeedLabels(!route.isSpeedLabelsOn());
				}
				break;
			}
			case 150: {
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (selected instanceof RouteLayer) {
					this.applyRouteEdit((RouteLayer) selected, (Integer) event.tag);
				}
				break;
			}
			case 151: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.setTimeLabels(!route.isTimeLabelsOn());
				}
				break;
			}
			case 152:
				if (this.history2.size() > 0) {
					Object target = this.history2.lastElement();
					if (target instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) target;
						if (route != null) {
							int end;
							if (route.rangeEnd >= route.track.getCount()) {
								end = route.track.getCount() - 1;
							} else {
								end = route.rangeEnd;
							}
							int start = 0;
							if (route.rangeStart >= 0) {
								start = route.rangeStart;
							}
							Track copy;
							if (start == 0 && end == route.track.getCount() - 1) {
								copy = route.track.clone();
							} else {
								copy = new Track();
								for (; start <= end; start++) {
									copy.addPointAtEnd((TrackPoint) route.track.getChild(start).clone());
								}
								copy.refresh();
							}
							if (copy != null) {
								this.copyRouteTo(new RouteLayer(null, copy), (MapEditor) event.tag);
							}
						}
					}
				}
				break;
			case 153:
				GameEngine.uiManager.handleAction(35, GameEngine.getMapController().getCenter());
				break;
			case 155:
				GameEngine.registerScene(new EditRoutePanel(map.getCenter(), this));
				break;
			case 156: {
				MenuItem item = (MenuItem) event;
				this.showContextMenu(this.mapView.origin.x + item.padding.getLeft(), this.mapView.origin.y);
				break;
			}
			case 157: {
				// While modified is set, the first press only clears it and refreshes the toolbar.
				// The menu opens on the next press.
				if (this.modified) {
					this.modified = false;
					this.refreshToolbar();
					break;
				}
				MenuItem item = (MenuItem) event;
				this.showContextMenu2(this.mapView.origin.x + item.padding.getLeft(), this.mapView.origin.y);
				break;
			}
			case 158:
				this.modified = true;
				this.refreshToolbar();
				break;
			case 159: {
				RouteLayer route = this.selectedRoute();
				if (route != null) {
					route.track.moveNext();
				}
				break;
			}
			case 160: {
				RouteLayer route = this.selectedRoute();
				if (route != null) {
					route.track.moveBack();
				}
				break;
			}
			case 161: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.removeSpikes(0, 0);
				}
				break;
			}
			case 162: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.smoothElevation();
				}
				break;
			}
			case 164: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						this.pushHistory(new RouteEditAction(route));
					}
					this.markDirty();
					int end;
					if (route.rangeEnd >= route.track.getCount()) {
						end = route.track.getCount() - 1;
					} else {
						end = route.rangeEnd;
					}
					int start = route.rangeStart;
					if (start < 0) {
						start = 0;
					}
					for (; end >= start; end--) {
						route.track.getChild(end).pressure = 0;
						route.track.getChild(end).heading = 0;
					}
				}
				GameEngine.showToast(GameEngine.getLocalizedString(622), 1, false);
				break;
			}
			case 165:
				try {
					if (this.canExport()) {
						RouteLayer route = this.findOpenGroup();
						GpsFile gpsFile = new GpsFile();
						gpsFile.addTrack(route.track);
						for (Annotation annotation : this.history2) {
							if (annotation instanceof MarkerAnnotation) {
								gpsFile.addAnnotation(annotation);
							}
						}
						// The open route plus every marker annotation is packed as Base64 and
						// stamped with the current time in whole seconds.
						String payload = Base64Util.encode(gpsFile.toBytes());
						String kmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<Navigate>"
								+ System.currentTimeMillis() / 1000L + ":"
								+ payload + "<Navigate/>\n</Document>\n</kml>";
						RecordStore store = GameEngine.getLocalStorage();
						String shareFileName = "temp/" + GameEngine.getLocalizedString(1283) + ".kml";
						store.open(shareFileName);
						// Truncating to 0 first keeps a longer earlier file from leaving a stale
						// tail after the new content.
						store.truncate(0L);
						store.writeString(kmlContent);
						store.close();
						GameEngine.midlet.dispatch("share:" + GameEngine.getImageCacheDir() + shareFileName);
					} else {
						String name = this.fileName;
						// Drops the first 7 and the last 4 characters of fileName. For a
						// 15-character name, characters 7 to 10 remain. Any exception, including a
						// null or shorter name, ends the share silently.
						String baseName = name.substring(7, name.length() - 4);
						String sharePath = GameEngine.getFileManager().resolvePath(baseName, 0);
						GameEngine.midlet.dispatch("share:" + GameEngine.getImageCacheDir() + sharePath);
					}
				} catch (Exception e) {
					// Sharing failures are ignored.
				}
				break;
			case 166:
				try {
					String sharePath = GameEngine.getImageCacheDir() + this.fileName;
					GameEngine.midlet.dispatch("share:" + sharePath);
				} catch (Exception e) {
					// Sharing failures are ignored.
				}
				break;
			case 167:
				this.showProperties();
				break;
			case 168: {
				AbstractAnnotation graph = this.newGraph(new OverlayOptions());
				graph.setDragging(true);
				graph.selected = true;
				this.refreshToolbar();
				break;
			}
			case 169:
				this.openRouteTools(event);
				break;
			case 170: {
				// Turn the selected graph into a route.
				Annotation annotation = this.selectedAnnotation();
				if (annotation instanceof GraphView) {
					GraphView graph = (GraphView) annotation;
					Track copy = graph.item.track.clone();
					// With more than 3 points, a closing point equal to the first one is removed,
					// so the route does not end where it started.
					if (copy.count() > 3) {
						IntPoint first = copy.getFirst();
						IntPoint last = copy.lastPoint();
						if (first.x == last.x && first.y == last.y) {
							copy.removeLast();
						}
					}
					// The top annotation is removed by index, so it is not deactivated here.
					// newRoute then puts the route in its place, and the former selection state
					// carries over.
					this.history2.remove(this.history2.size() - 1);
					RouteLayer route = this.newRoute(copy);
					route.select(((AbstractAnnotation) annotation).selected);
					if (this.history != null) {
						// SwapAction holds both the graph and the route, so undo can put the graph
						// back.
						ConvertAction conversion = new SwapAction(this.history2, graph, route);
						this.pushHistory(conversion);
					}
					this.markDirty();
					this.refreshToolbar();
				}
				break;
			}
			case 171: {
				// Turn the selected route into a closed graph.
				Annotation annotation = this.selectedAnnotation();
				if (annotation instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) annotation;
					Track copy = route.track.clone();
					// The reverse of the graph-to-route conversion: with more than 3 points, the
					// first point is appended when the ends differ, so the graph comes out closed.
					if (copy.count() > 3) {
						TrackPoint first = copy.getFirst();
						IntPoint last = copy.lastPoint();
						if (first.x != last.x || first.y != last.y) {
							copy.addPointAtEnd(first);
						}
					}
					this.history2.remove(this.history2.size() - 1);
					OverlayOptions options = new OverlayOptions();
					options.track = copy;
					GraphView graph = this.newGraph(options);
					graph.markSelected(((AbstractAnnotation) annotation).selected);
					if (this.history != null) {
						ConvertAction conversion = new ReplaceAction(this.history2, route, graph);
						this.pushHistory(conversion);
					}
					this.markDirty();
					this.refreshToolbar();
				}
				break;
			}
			case 172: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.smoothPath();
				}
				break;
			}
			case 173: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					if (this.history != null) {
						this.pushHistory(new RouteEditAction(route));
					}
					this.markDirty();
					// Unlike the other track tools here, this one records a RouteEditAction, not
					// recordChange.
					route.track.optimize(25, 0.03F, 0.03F);
				}
				break;
			}
			case 174: {
				ItemListView menu = new ItemListView();
				menu.setViewMode(1);
				menu.setAlignFlags(9);
				menu.setListener(this);
				MenuItem root = menu.getRootItem();
				// Each entry comes back to this listener with the id given, so it runs the
				// matching case below.
				root.addItem(148, GameEngine.getLocalizedString(1465));
				root.addItem(147, GameEngine.getLocalizedString(1466));
				root.addItem(168, GameEngine.getLocalizedString(1467));
				root.addItem(155, GameEngine.getLocalizedString(1468));
				MenuItem anchor = (MenuItem) event;
				menu.setPositionFrom(new IntPoint(this.mapView.origin.x + anchor.padding.getLeft(), this.mapView.origin.y));
				this.refreshToolbar();
				menu.show();
				break;
			}
			case 176: {
				MenuItem item = (MenuItem) event;
				this.showTrackMenu(this.mapView.origin.x + item.padding.getLeft(), this.mapView.origin.y);
				break;
			}
			case 177: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					((RouteLayer) selected).track.resample(30);
				}
				this.markDirty();
				break;
			}
			case 178: {
				Stack<EditAction> undoStack = this.history;
				// Undo pops and runs one action. The toolbar is refreshed only once the stack
				// becomes empty. An empty stack shows a message instead.
				if (undoStack != null && undoStack.size() > 0) {
					EditAction action = this.history.pop();
					if (action != null) {
						action.undo();
					}
					if (this.history.size() == 0) {
						this.refreshToolbar();
					}
					break;
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(639));
				break;
			}
			case 179:
				// Only acts while dirty3 is set. With dirty2 also set, a popup offers ids 126,
				// 111, 187 and 188. Without dirty2, editing ends directly.
				if (this.dirty3) {
					if (this.dirty2) {
						ItemListView menu = new ItemListView();
						menu.setViewMode(1);
						menu.setAlignFlags(9);
						menu.setListener(this);
						MenuItem root = menu.getRootItem();
						root.addItemWithAction(126, GameEngine.getLocalizedString(634), this);
						root.addItemWithAction(111, GameEngine.getLocalizedString(635), this);
						root.addItemWithAction(187, GameEngine.getLocalizedString(636), this);
						root.addItemWithAction(188, GameEngine.getLocalizedString(637), this);
						MenuItem anchor = (MenuItem) event;
						menu.setPositionFrom(new IntPoint(this.mapView.origin.x + anchor.padding.getLeft(), this.mapView.origin.y));
						GameEngine.uiManager.showPopup(menu, true);
						GameEngine.requestRepaint();
					} else {
						this.setEditing(false);
					}
				}
				break;
			case 180:
				// Answer 1 saves and keeps the layer open. Any other answer removes the layer
				// without saving.
				if (MessageBox.confirmWithButtons(null, GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1473), 0,
						10000, GameEngine.getLocalizedString(957), GameEngine.getLocalizedString(958), null) == 1) {
					GameEngine.getFileManager().save(this, true);
					break;
				}
				map.removeLayer(this);
				this.markFinished();
				break;
			case 181:
				// Tool ids 181..186 map in order to tool indices 0..5.
				this.setLastTool(0);
				break;
			case 182:
				this.setLastTool(1);
				break;
			case 183:
				this.setLastTool(2);
				break;
			case 184:
				this.setLastTool(3);
				break;
			case 185:
				this.setLastTool(4);
				break;
			case 186:
				this.setLastTool(5);
				break;
			case 187:
				// dirty2 is cleared and editing is ended before the edits are reverted.
				this.dirty2 = false;
				this.setEditing(false);
				this.revertEdits();
				break;
			case 188:
				this.commitEdits(true);
				this.setEditing(false);
				break;
			case 189: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						this.pushHistory(new RouteEditAction(route));
					}
					this.markDirty();
					int end;
					if (route.rangeEnd >= route.track.getCount()) {
						end = route.track.getCount() - 1;
					} else {
						end = route.rangeEnd;
					}
					int start = route.rangeStart;
					if (start < 0) {
						start = 0;
					}
					for (; end >= start; end--) {
						// Deletes only points with bit 1 set in flags, walking backward for the
						// same index-stability reason as the range delete.
						if ((route.track.getChild(end).flags & 1) == 1) {
							route.track.removeAt(end);
						}
					}
				}
				GameEngine.showToast(GameEngine.getLocalizedString(622), 1, false);
				break;
			}
			case 190: {
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					int index = (Integer) event.tag;
					// Resetting first returns the other end of the range to its default, so only
					// the index from the tag bounds it.
					route.resetRange();
					route.setRangeEnd(index);
					this.finishEdit2();
				}
				break;
			}
			case 191: {
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					int index = (Integer) event.tag;
					route.resetRange();
					route.setRangeStart(index);
					this.finishEdit2();
				}
				break;
			}
			case 192: {
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
					this.refreshToolbar();
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.history2.lastElement();
				if (selected instanceof RouteLayer) {
					((RouteLayer) selected).resetRange();
				}
				this.finishEdit2();
				this.refreshToolbar();
				break;
			}
			case 193:
				GameEngine.uiManager.showOptions();
				break;
			case 194:
				if (HillshadeCache.isAvailable()) {
					Object tag = event.tag;
					// Points are re-sampled from HillshadeCache, so the command is refused with a
					// message when the cache is unavailable. With a null tag, the top annotation
					// is used.
					AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
					if (selected instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) selected;
						this.recordChange(route);
						this.markDirty();
						route.track.updateElevations();
					}
					break;
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(1475));
				break;
			case 195:
				if (HillshadeCache.isAvailable()) {
					Object tag = event.tag;
					AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
					if (selected instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) selected;
						this.recordChange(route);
						this.markDirty();
						route.track.updateElevationsAndRecalc();
					}
					break;
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(1475));
				break;
			case 196: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(1638), "", null,
							new ConfirmListener() {
								@Override
								public boolean onConfirm(int button, String text, Object data) {
									// Null or empty input leaves the track unchanged. The dialog
									// returns true, so it closes either way. Times are shifted
									// within the route's current range, parsed from text in Y-m-d
									// form.
									if (text != null && !"".equals(text)) {
										long startTime = DateUtil.parseDate(text, "Y-m-d");
										RouteLayer route = (RouteLayer) data;
										MapEditor.this.recordChange(route);
										MapEditor.this.markDirty();
										route.track.shiftTimes(route.rangeStart, route.rangeEnd, startTime);
									}
									return true;
								}
							}, 0);
					// The route reaches the listener through dialog.data, not through the
					// enclosing variables.
					dialog.data = selected;
					dialog.setText("2022-05-01");
					GameEngine.registerScene(dialog);
				}
				break;
			}
			case 197:
				this.applyPendingNotes();
				break;
			case 198:
				this.removePoint(true);
				break;
			case 199:
				this.removePoint(false);
				break;
			case 200:
				this.deleteSelection(false);
				break;
			case 201:
				this.rotateRoute();
				break;
			case 202:
				this.deleteSelection(true);
				break;
			case 203:
				this.reselectLast();
				break;
			case 204:
				this.undoAll();
				break;
			case 205:
				this.applyRouteTool();
				break;
			case 206: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					// Cases 206, 207 and 208 differ only in the simplify tolerance: 0.3, 1.0 and
					// 3.0.
					route.track.simplify(0.3, true);
				}
				break;
			}
			case 207: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.simplify(1.0, true);
				}
				break;
			}
			case 208: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.history2.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.simplify(3.0, true);
				}
				break;
			}
			default:
				break;
		}
		GameEngine.requestRepaint();
	}
}
