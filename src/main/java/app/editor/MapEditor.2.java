package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.anchor.AnchorManager;
import app.anchor.EventListener;
import app.anchor.WaypointScreen;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.drawing2.CanvasPainter;
import app.history.EditAction;
import app.history.SelectAction;
import app.history.SetIndexAction;
import app.map4.ComponentFilter;
import app.map4.ElementLayer;
import app.map4.Track;
import app.overlay.GridModel;
import app.overlay.OverlayOptions;
import app.poi.SceneItem;
import app.track3.TrackRecorder;
import app.ui2.ItemListView;
import app.ui2.MenuCallback;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ColorListener;
import app.ui3.ColorPicker;
import app.ui3.Dismissable;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.Pair;
import app.util.TrackPoint;
import app.waypoint.Waypoint;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

public class MapEditor extends ElementLayer implements MenuCallback {

	//~ Instance fields --------------------------------------------------------
	public boolean enabled = true;

	// source file name
	public String fileName;

	Annotation activeElement;
	TrackPoint currentPage;
	GeoPoint activeTool;
	int size;
	final boolean allowEdit;
	Stack<EditAction> history = new Stack<EditAction>();
	private ActionHistory<Annotation> history2 = new ActionHistory<Annotation>();
	boolean dirty3 = false;
	boolean dirty2 = false;
	boolean modified;
	Dismissable currentPanel;
	public boolean armed;
	public boolean autoSave;

	// corners of the selection rectangle
	int downX;
	int dragEndX;
	int dragEndY;
	final int maxEntries;
	int anchorIndex;
	Vector<MenuItem> itemsB;
	Vector<MenuItem> itemsA;
	private ItemListView drawState;
	Vector<Integer> selectedIndices;
	int insertIndex;
	boolean autoSave2;
	ArrayList<TrackPoint> clips;

	final int actionCode104;
	final int actionCode111;
	final int actionCode188;
	final int actionCode135;
	final int actionCode158;
	final int actionCode207;
	final int actionCode208;
	final int actionCode138;
	final int actionCode148;
	final int actionCode150;
	final int NORMAL_TEXT;
	final int LARGE_TEXT;
	final int SMALL_TEXT;
	final int actionCode166;
	final int actionCode199;
	final int actionCode156;
	final int actionCode182;
	final int actionCode145;
	final int actionCode162;
	final int actionCode175;
	final int actionCode167;
	final int actionCode177;
	final int actionCode183;
	final int actionCode173;
	final int actionCode160;
	final int actionCode161;
	final int actionCode163;

	public boolean applyParams(
			GridAnnotation g,
			int x,
			int y,
			int width,
			int depth,
			int length,
			int baseColor,
			int labelColor) {
		markDirty();
		g.setGrid(x, y, width, depth, length);
		g.setColor(baseColor);
		g.setLabelColor(labelColor);
		return true;
	}

	void moveToEnd() {
		if (history2.size() > 1) {
			if (history2.lastElement() instanceof RouteLayer) {
				return;
			}
			for (int i = history2.size() - 2; i >= 0; i--) {
				if (history2.get(i) instanceof RouteLayer) {
					Annotation route = history2.get(i);
					history2.bringToFront(route);
					refreshToolbar();
					return;
				}
			}
		}
	}

	public void addLinkMenu(MenuItem items2) {

		Vector<SceneItem> rootLayers = GameEngine.getNetworkManager().getItemsOfType(
				new ComponentFilter() {
					@Override
					public boolean matches(SceneItem item) {
						return item instanceof MapEditor && item != MapEditor.this
							&& ((MapEditor) item).isReady()
							&& !item.getName().equals(GameEngine.getLocalizedString(671));
					}
				});

		if ((rootLayers != null) && (rootLayers.size() > 0)) {
			MenuItem links = items2.addItemWithAction(152, GameEngine.getLocalizedString(1454), this);
			for (SceneItem r: rootLayers) {
				String name = r.getName();
				if (name.length() > 16) {
					name = name.substring(0, 16);
				}
				MenuItem mi = links.addItemWithAction(152, name, this);
				mi.tag = r;
			}
		}
	}

	// Hit-tests the annotations at a screen point and opens the matching menu
	boolean tryPick(int x, int y) {
		// Drops any pending edit first, so the hit-tests below see the state as it stands.
		if (!visible || history2.size() == 0) {
			return false;
		}

		finishPendingEdit();
		// At the root level the editor's own menu replaces hit-testing; the call reports a hit
		// even when no menu is shown.
		if (isAtRoot()) {
			if (!GameEngine.sscbtEnabled) {
				MenuItem self = drawState.getRootItem();
				self.clearItems();
				self.addItemWithAction(101, GameEngine.getLocalizedString(600), this);
				self.addItemWithAction(109, GameEngine.getLocalizedString(647), this);
				self.addItemWithAction(110, GameEngine.getLocalizedString(648), this);
				drawState.setPositionFrom(new IntPoint(x, y));
				GameEngine.uiManager.showPanel(drawState, true);
			}
			return true;
		}

		int i;
		int vlim = GameEngine.bodyFont.getSize() / 8;
		// Half the body font size sets the pick tolerance; with a 16 px font hlim is 8, so cursor2
		// is a 16 x 16 square centred on the tap.
		int hlim = GameEngine.bodyFont.getSize() / 2;

		IntPoint a = host.pickObjectAt(x - hlim, y + hlim);
		IntPoint b = host.pickObjectAt(x + hlim, y - hlim);
		IntRect cursor1 = new IntRect(a.x, a.y, b.x - a.x, b.y - a.y);
		IntRect cursor2 = new IntRect(x - hlim, y - hlim, 2 * hlim, 2 * hlim);
		IntPoint c = host.pickObjectAt(x - hlim, y + hlim);
		IntPoint e = host.pickObjectAt(x + hlim, y - hlim);
		// Same corners as cursor1, widened by one unit on every side.
		IntRect cursor3 = new IntRect(c.x - 1, c.y - 1, e.x - c.x + 2, e.y - c.y + 2);

		// Test for direct hit on active layer first
		boolean z = host.getRoot() == this;
		if (z) {
			Annotation n = history2.lastElement();
			if (n.isSelected()) {
				if (n instanceof RouteLayer) {
					if (handleNoteClick((RouteLayer) n, x, y, cursor2, cursor1, cursor3, z)) {
						refreshToolbar();
						return true;
					}
				} else if (n instanceof GraphView) {
					if (pickSegment((GraphView) n, x, y, cursor3, z)) {
						refreshToolbar();
						return true;
					}
				}
			}
		}

		// Then routes, grids and graphs, each scanned from the top of the stack down, so the
		// topmost match of the first kind that hits wins.
		for (i = history2.size() - 1; i >= 0; i--) {
			Annotation n = history2.get(i);
			if (n instanceof RouteLayer) {
				if (handleNoteClick((RouteLayer) n, x, y, cursor2, cursor1, cursor3, z)) {
					refreshToolbar();
					return true;
				}
			}
		}

		for (i = history2.size() - 1; i >= 0; i--) {
			Annotation n = history2.get(i);
			if (n instanceof GridAnnotation) {
				if (pickDevice((GridAnnotation) n, x, y, z)) {
					refreshToolbar();
					return true;
				}
			}
		}

		for (i = history2.size() - 1; i >= 0; i--) {
			Annotation n = history2.get(i);
			if (n instanceof GraphView) {
				if (pickSegment((GraphView) n, x, y, cursor3, z)) {
					refreshToolbar();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * dirty2 is only ever set while dirty3 is on; outside that mode edits leave it unchanged.
	 */
	public void markDirty() {
		if (dirty3) {
			dirty2 = true;
		}
	}

	@Override
	public void setPaint(CanvasPainter g, boolean drawBackground) {
		// Do not paint when hidden
		if (!visible) {
			return;
		}

		System.currentTimeMillis();
		IntRect cursor = host.getCursor();
		int i;

		// Graphs first, then grids, then routes
		for (i = 0; i < history2.size(); i++) {
			Annotation n = (Annotation) history2.get(i);
			if (n.isVisible()
					&& (n instanceof GraphView)
					&& n.intersects(cursor)) {
				boolean z = i == history2.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				n.draw(g, drawBackground, z);
			}
		}

		for (i = 0; i < history2.size(); i++) {
			Annotation n = history2.get(i);
			if (n.isVisible()
					&& (n instanceof GridAnnotation)
					&& n.intersects(cursor)) {
				// z marks the top element, and only while the network manager's root is this
				// editor.
				boolean z = i == history2.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				n.draw(g, drawBackground, z);
			}
		}

		for (i = 0; i < history2.size(); i++) {
			Annotation n = history2.get(i);
			if (n.isVisible() && (n instanceof RouteLayer)
					&& n.intersects(cursor)) {
				boolean z = i == history2.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				// A route that is not on top is still highlighted while its track is being
				// recorded.
				if (!z) {
					TrackRecorder re = GameEngine.getAudioManager().getRecorder();
					z = re != null && ((RouteLayer) n).track == re.currentTrack;
				}

				((RouteLayer) n).fullRedraw = getName().equals(
						GameEngine.getLocalizedString(649));
				n.draw(g, drawBackground, z);
			}
		}

		super.setPaint(g, drawBackground);

		// selection rectangle
		if (autoSave2) {
			// Normalises the drag to a top-left corner and a positive size; anchorIndex holds the
			// drag's start y. With downX 50 and dragEndX 20, x0 is 20 and the width 30.
			int x0 = dragEndX > downX ? downX : dragEndX;
			int y0 = dragEndY > anchorIndex ? anchorIndex : dragEndY;
			int x1 = dragEndX > downX ? dragEndX - downX : downX - dragEndX;
			int y1 = dragEndY > anchorIndex ? dragEndY - anchorIndex : anchorIndex - dragEndY;
			FileUtil.fillAlphaRect(g, x0, y0, x1, y1, 0x80808080);
			g.setFillColor(0x101010);
			g.strokeRect(x0, y0, x1, y1);
			g.setFillColor(0xe0d0e0);
			// A second outline one pixel outside the first, in another colour, keeps the frame
			// visible on both light and dark maps.
			g.strokeRect(x0 - 1, y0 - 1, x1 + 2, y1 + 2);
		}

		if (selectedIndices.size() > 0) {
			Annotation note = (AbstractAnnotation) history2.lastElement();
			if (note.isVisible() && (note instanceof RouteLayer)) {
				Track tr = ((RouteLayer) note).track;
				int offset = GameEngine.lineHeight;
				for (int k = 0; k < selectedIndices.size(); k++) {
					int j = selectedIndices.get(k);

					// Indices past the end of the track are skipped, not removed.
					if (tr.count() > j) {
						TrackPoint tp = tr.getChild(j);
						IntPoint inpa2 = host.getPosition(tp);
						g.setFillColor(0xff00);
						g.fillArc(inpa2.x - offset, inpa2.y - offset, offset * 2, offset * 2, 0, 360);
						g.setFillColor(0x808080);
						g.drawArc(inpa2.x - offset, inpa2.y - offset, offset * 2, offset * 2, 0, 360);
					}
				}
			} else if (note.isVisible() && (note instanceof GraphView)) {
				Track tr = ((GraphView) note).item.track;
				int offset = GameEngine.lineHeight;
				for (int k = 0; k < selectedIndices.size(); k++) {
					int j = selectedIndices.get(k);

					if (tr.count() > j) {
						TrackPoint tp = tr.getChild(j);
						IntPoint inpa2 = host.getPosition(tp);
						g.setFillColor(0xff00);
						g.fillArc(inpa2.x - offset, inpa2.y - offset, offset * 2, offset * 2, 0, 360);
						g.setFillColor(0x808080);
						g.drawArc(inpa2.x - offset, inpa2.y - offset, offset * 2, offset * 2, 0, 360);
					}
				}
			} else {
				// Selected indices only apply to a visible route or graph on top; anything else
				// discards them.
				selectedIndices.clear();
			}
		}
	}

	public void chooseColor(NamedItem item) {
		Object target;
		// Falls back to the active element when the item or its tag is missing; only routes get a
		// picker.
		if (item == null || (target = item.tag) == null) {
			target = history2.lastElement();
		}
		AbstractAnnotation selected = (AbstractAnnotation) target;
		if (selected instanceof RouteLayer) {
			final RouteLayer layer = (RouteLayer) selected;
			ColorPicker picker = new ColorPicker(new ColorListener() {
				@Override
				public void onColorSelected(int color) {
					if (history != null) {
						// The old colour is recorded before the change so undo can restore it.
						pushAction(new SetIndexAction(layer, layer.track.color, -1));
					}
					markDirty();
					layer.track.color = color;
					if (GameEngine.getAudioManager().isRecording()) {
						Track recorded = GameEngine.getAudioManager().getRecorder().currentTrack;
						if (recorded == layer.track) {
							// A recolour of the track being recorded is also sent as "TRC", so the
							// recorder's copy stays in step.
							GameEngine.sendCommand("TRC", layer.track.color);
						}
					}
				}
			}, true);
			int color = layer.track.color;
			picker.setColor(color == -1 ? -1 : color);
			GameEngine.registerScene(picker);
		}
	}

	// Annotation stack; the last element is the active one
	class ActionHistory<T extends Annotation> extends Vector<Annotation> {

		@Override
		public void addElement(Annotation obj) {
			// The old top stops any drag before it loses the top place; the new element joins with
			// no selection.
			if (size() > 0) {
				((Annotation) lastElement()).endDrag();
			}
			super.add(obj);
			obj.clearSelection();
		}

		public void bringToFront(Annotation obj) {
			// Removing first and re-adding makes obj the last element, without a duplicate entry.
			super.remove(obj);
			addElement(obj);
			notifyCurrentTool();
		}

		public void discard(Annotation obj) {
			// Only removing the top hands the top role on: drag ends on the removed one and the
			// new top's selection is cleared.
			if (obj == get(size() - 1)) {
				obj.endDrag();
				super.remove(obj);
				if (size() > 0) {
					((Annotation) lastElement()).clearSelection();
				}
				return;
			}
			super.remove(obj);
		}
	}

	boolean pickDevice(GridAnnotation n, int x, int y, boolean z) {
		if (n.hitTest(x, y)) {
			// A hit on an editor that is not the root detaches this editor instead of selecting
			// anything.
			if (!z) {
				host.detachItem(this);
				return true;
			}

			// A hit on the current top opens its menu only when dirty3 is on; otherwise the hit is
			// consumed silently.
			if (n == history2.lastElement()) {
				if (dirty3) {
					MenuItem root = drawState.getRootItem();
					root.clearItems();
					MenuItem s = root.addItemWithAction(120, GameEngine.getLocalizedString(586), this);
					s.tag = n;
					s.setChecked(n.selected);
					s = root.addItemWithAction(169, GameEngine.getLocalizedString(645), this);
					s.tag = n;
					s = root.addItemWithAction(156, GameEngine.getLocalizedString(7), this);
					s.tag = n;
					drawState.setPositionFrom(new IntPoint(x, y));
					GameEngine.uiManager.showPanel(drawState, true);
				}
				return true;
			}

			history2.bringToFront(n);
			refreshToolbar();
			return true;
		}
		return false;
	}

	void openEditor(NamedItem b) {
		AbstractAnnotation n = (AbstractAnnotation) history2.lastElement();
		if (n instanceof MarkerAnnotation) {
			currentPanel = createPanel((MarkerAnnotation) n);
		} else if (n instanceof GridAnnotation) {
			if ((currentPanel != null) && !currentPanel.isDestroyed()) {
				currentPanel.destroy();
			}
			currentPanel = new EditRoutePanel((GridAnnotation) n, this);
			GameEngine.registerScene(currentPanel);
		} else if (n instanceof GraphView) {
			if ((currentPanel != null) && !currentPanel.isDestroyed()) {
				currentPanel.destroy();
			}
			currentPanel = new EditStylePanel((GraphView) n, this);
			GameEngine.registerScene(currentPanel);
		} else if (n instanceof RouteLayer) {
			if ((currentPanel != null) && !currentPanel.isDestroyed()) {
				currentPanel.destroy();
			}
			currentPanel = new EditItemPanel((RouteLayer) n, this);
			GameEngine.registerScene(currentPanel);
		}
	}

	boolean pickSegment(GraphView n, int x, int y, IntRect cursor3, boolean z) {
		int hotSpot[] = new int[3];
		if (z && n.selected && n == history2.lastElement()) {
			// hotSpot returns the hit point index in slot 0 and the segment start for an insertion
			// in slot 1.
			if (n.item.track.findNearestHit(host.getOffset(), cursor3, hotSpot)) {
				int segment = hotSpot[0];
				int insertIndex2 = hotSpot[1];
				// Tapping a point other than the current one selects it and stops there.
				if (segment >= 0 && n.item.track.currentIndex != segment) {
					n.item.track.currentIndex = segment;
					n.selectedIndex = segment;
					return true;
				}
				// An insertion is offered only for an index above 0.
				if (insertIndex2 > 0) {
					// offer to insert a point on the segment
					IntPoint pick = host.pickObjectAt(x, y);
					IntPoint p1 = n.item.track.getChild(insertIndex2);
					IntPoint p2 = n.item.track.getChild(insertIndex2 + 1);
					// The tapped position is snapped onto the segment between children
					// insertIndex2 and insertIndex2 + 1; the menu tag carries that index and the
					// snapped point.
					IntPoint nearest = FileUtil.nearestOnSegment(pick.x, pick.y, p1.x, p1.y, p2.x, p2.y);
					pick.x = nearest.x;
					pick.y = nearest.y;
					MenuItem root = drawState.getRootItem();
					root.clearItems();
					root.addItemWithAction(122, GameEngine.getLocalizedString(596), this).tag = new Pair(new Integer(insertIndex2), pick);
					drawState.setPositionFrom(new IntPoint(x, y));
					GameEngine.uiManager.showPanel(drawState, true);
				}
				return true;
			}

			if (n.hitTest(x, y)) {
				MenuItem root = drawState.getRootItem();
				root.clearItems();
				root.addItemWithAction(169, GameEngine.getLocalizedString(645), this);
				root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
				drawState.setPositionFrom(new IntPoint(x, y));
				GameEngine.uiManager.showPanel(drawState, true);
				return true;
			}
		} else if (n.hitTest(x, y)) {
			// Same order as pickDevice: detach if not root, raise if not on top, menu only for the
			// top element.
			if (host.getRoot() != this) {
				host.detachItem(this);
				return true;
			}

			if (n != history2.lastElement()) {
				history2.bringToFront(n);
				refreshToolbar();
				return true;
			}
			MenuItem root = drawState.getRootItem();
			root.clearItems();
			if (dirty3) {
				root.addItemWithAction(120, GameEngine.getLocalizedString(613), this);
				root.addItemWithAction(170, GameEngine.getLocalizedString(646), this);
			}
			root.addItemWithAction(169, GameEngine.getLocalizedString(645), this);
			root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
			if (!dirty3) {
				root.addItemWithAction(167, GameEngine.inputState.getLabel(), this);
			}
			drawState.setPositionFrom(new IntPoint(x, y));
			GameEngine.uiManager.showPanel(drawState, true);

			return true;
		}
		return false;
	}

	public void beginEdit() {
		setEditing(true);
		Annotation n = getLastEntry();
		n.clearSelection();

		if (n instanceof RouteLayer) {
			refreshToolbar();
		}
		if (n instanceof GraphView) {
			((GraphView) n).selected = true;
			refreshToolbar();
		}
	}

	public void reloadParts() {
		// Nothing to reload without a source file.
		if (fileName == null) {
			return;
		}

		// Each annotation is destroyed before the stack is emptied, then the whole stack is
		// rebuilt from the file.
		for (int i = 0; i < history2.size(); i++) {
			Annotation n = history2.get(i);
			n.destroy();
		}
		history2.clear();

		GpsFile file = new GpsFile(fileName);
		loadItems(file);

		// Routes ordered by maxTime, highest first
		history2.sort(new Comparator<Annotation>() {
			@Override
			public int compare(Annotation a_, Annotation b_) {
				if ((b_ instanceof RouteLayer) && !(a_ instanceof Annotation)) {
					return -1;
				}

				if ((a_ instanceof RouteLayer) && !(b_ instanceof Annotation)) {
					return 1;
				}

				// Two routes compare by track.maxTime, the smaller first; every pair that is not
				// two routes compares equal.
				if ((a_ instanceof RouteLayer) && (b_ instanceof RouteLayer)) {
					if (((RouteLayer) b_).track.maxTime > ((RouteLayer) a_).track.maxTime) {
						return -1;
					} else if (((RouteLayer) b_).track.maxTime == ((RouteLayer) a_).track.maxTime) {
						return 0;
					} else {
						return 1;
					}
				}
				return 0;
			}
		});
	}

	public Dismissable createPanel(final MarkerAnnotation n) {
		Dismissable panel;
		if (n.item.categoryId == 33751040) {
			// This category has a panel only when dirty3 is on; otherwise null is returned and
			// nothing is registered.
			if (!dirty3) {
				return null;
			}
			panel = new OptionsScreen(this, n.item);
		} else {
			EventListener listener = new EventListener() {
				@Override
				public void onAdd(Anchor item) {
					if (item.shared
							&& !AnchorManager.getInstance().exists(item.anchorId)) {
						AnchorManager.getInstance().store(item, null);
					}
					n.view.closePrimary();
					markDirty();
				}

				@Override
				public void onRemove(Anchor data) {
					markDirty();
				}
			};
			panel = new WaypointScreen(listener, n.item, null, null, false, !dirty3, false);
		}
		GameEngine.registerScene(panel);
		return panel;
	}

	public boolean loadItems(GpsFile file) {
		Vector items = file.getItems();
		int c = items.size();
		for (int i = 0; i < c; i++) {
			// Items of any other type are ignored; the method always returns true.
			Object a = items.get(i);
			if (a instanceof Track) {
				addRoute((Track) a);
			} else if (a instanceof Waypoint) {
				addWaypoint((Waypoint) a);
			} else if (a instanceof GridModel) {
				addNewEntry((GridModel) a);
			} else if (a instanceof OverlayOptions) {
				addGraph((OverlayOptions) a);
			}
		}

		GameEngine.uiManager.refreshAll();
		refreshToolbar();
		return true;
	}

	void recordChange(RouteLayer n) {
		if (history != null) {
			pushAction(new SelectAction(n));
		}
	}

	public void activate(boolean z) {
		setActive(z, false);
	}
}
