package app.editor;

import app.chat2.AlertCallback;
import app.GameEngine;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.ProgressDialog;
import app.poi.TextCallback;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.RecordStore;
import app.util.TrackPoint;
import geo.Waypoint;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.map4.ElementLayer;
import app.map4.Track;
import poi.PointOfInterest;
import screens.TrackPointScreen;
import app.events.SessionListener;
import app.map2.TileCache;
import ui.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import undo.AddAction;
import undo.EditAction;
import undo.PointEditAction;
import undo.SplitAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class MapEditor extends ElementLayer implements Listener {
   ArrayList<TrackPoint> clips;
   int downX;
   int downY;
   int cursorX;
   public boolean enabled = true;
   Stack<EditAction> history = new Stack<EditAction>();
   private ActionHistory<Annotation> history2 = new ActionHistory<Annotation>();
   String title = "";
   boolean dirty3 = false;
   boolean dirty2 = false;
   public boolean armed;
   public boolean compactMode;
   public boolean debugOverlay;
   public boolean allowDrag;
   public boolean allowResize;
   private ItemListView drawState;
   final int actionCode106;
   final int actionCode111;
   final int actionCode125;
   final int actionCode135;
   final int actionCode138;
   final int actionCode142;
   final int actionCode144;
   final int actionCode148;
   final int actionCode149;
   final int actionCode150;
   final int actionCode156;
   final int actionCode158;
   final int actionCode162;
   final int actionCode167;
   final int actionCode168;
   final int actionCode170;
   final int actionCode171;
   final int actionCode172;
   final int actionCode173;
   final int actionCode177;
   final int actionCode178;
   final int actionCode182;
   final int actionCode183;
   final int actionCode185;
   final int actionCode188;
   final int actionCode192;
   final int actionCode200;
   final int actionCode203;
   public String fileName;
   boolean modified;
   int insertIndex;
   boolean autoSave2;
   Vector<Integer> selectedIndices;
   int anchorX;
   Annotation activeElement;

   // Handles a tap on a route; when apply is false it only reports whether the route was hit.
   boolean handleNoteClick(RouteLayer route, int x, int y, IntRect first, IntRect second, IntRect hitArea, boolean apply) {
      int index = route.findIndexAt(first, second);
      // A selected route is hit-tested with the GPS hit radius; other routes use the normal hit
      // radius.
      int radius = route.selected ? this.host.getGpsHitRadius() : this.host.getHitRadius();
      int[] hit = new int[3];
      // The tap misses only when the rectangle lookup finds no index and the nearest-point search
      // finds no hit. On a hit, hit[0] holds the point index and hit[1], hit[2] are passed on to
      // buildMenu.
      if(index < 0 && !route.track.findNearestHit(radius, hitArea, hit)) {
         return false;
      }

      if(!apply) {
         // In the non-applying pass the event is still consumed, so a hit route keeps the tap from
         // reaching other handlers.
         this.host.consumeEvent(this);
         return true;
      }

      // A tap on a route that is not topmost only brings it to the front. No point is edited and
      // no menu opens.
      if(route != this.history2.lastElement()) {
         this.history2.bringToFront(route);
         this.refreshToolbar();
      } else if(route.isDragging()) {
         route.setDragging(false);
      } else {
         int pointIndex;
         // The index from the rectangle lookup wins. hit[0] is used only when that lookup returned
         // -1, and if hit[0] is also -1 the result stays -1.
         if(index != -1 || (pointIndex = hit[0]) == -1) {
            pointIndex = index;
         }

         boolean selected = route.selected;
         // cachedIndex is the active tool set by setLastTool; 0 or below means no tool, so the tap
         // falls through to selection and the menu.
         if(selected && route.cachedIndex > 0) {
            Track track = route.track;
            track.currentIndex = pointIndex;
            TrackPoint point = track.getChild(pointIndex);
            Waypoint waypoint = null;
            if(!(point instanceof Waypoint)) {
               // With tool 5, a point that is not already a Waypoint gets no entry, so nothing is
               // edited.
               if(route.cachedIndex != 5) {
                  waypoint = route.track.getEntry(pointIndex);
               }
            } else {
               waypoint = (Waypoint)point;
            }

            if(waypoint != null) {
               if(this.history != null) {
                  // The clone is taken before flags and type are overwritten, so undo restores the
                  // old point. The undo entry and the dirty mark are made even for tools that
                  // return before setType.
                  this.pushAction(new PointEditAction(route, pointIndex, (TrackPoint)point.clone()));
               }

               this.markDirty();
               waypoint.flags = 0;
               // The active tool decides the type given to the tapped point.
               int type;
               switch(route.cachedIndex) {
               case 1:
                  type = route.track.compassSector(pointIndex);
                  break;
               case 2:
                  type = 21;
                  break;
               case 3:
                  type = 22;
                  break;
               case 4:
                  type = 255;
                  break;
               case 5:
                  route.track.materialize(pointIndex);
                  return true;
               default:
                  return true;
               }

               waypoint.setType(type);
            }
         } else {
            if(pointIndex >= 0) {
               Track track = route.track;
               // In a selected route, tapping a different point makes it current and opens the
               // point screen. Tapping the current point, or any point of an unselected route,
               // opens the menu instead.
               if(track.currentIndex != pointIndex) {
                  track.currentIndex = pointIndex;
                  if(selected) {
                     TrackPointScreen.getInstance().bindSession(route, pointIndex, false);
                     return true;
                  }
               }
            }

            this.buildMenu(x, y, pointIndex, hit[1], hit[2], false);
         }
      }

      return true;
   }

   public void saveTrack(boolean force, boolean silent) {
      if(this.dirty2 || force) {
         GpsFile file = new GpsFile();

         // Elements are written in stacking order, bottom first.
         for(int i = 0; i < this.history2.size(); ++i) {
            file.addFromSource(this.history2.get(i));
         }

         file.title = this.getName();
         file.description = this.title;
         byte[] data = file.toBinary();
         if(data != null) {
            GameEngine.getAudioManager().writeTrackBytes(data, this.fileName);
            if(!silent) {
               GameEngine.showMessage(GameEngine.getLocalizedString(643));
            }
         } else {
            GameEngine.showMessage(GameEngine.getLocalizedString(405));
         }
      }

      // The flag is cleared on every call, including when encoding returned null and when nothing
      // was written.
      this.dirty2 = false;
   }

   public void exportItem(Annotation item, MapEditor target) {
      if(target != null) {
         if(item instanceof RouteLayer) {
            // With a target editor, a clone of the model is added there, so the two editors never
            // share a track or item.
            target.createRouteLayer(((RouteLayer)item).track.clone());
         } else if(item instanceof GraphView) {
            target.createGraphView(((GraphView)item).item.clone());
         } else if(item instanceof MarkerAnnotation) {
            target.createMarker(((MarkerAnnotation)item).item.clone());
         }
      } else {
         GpsFile file = new GpsFile();
         file.addFromSource(item);
         file.title = this.getName();
         file.description = this.title;
         // The bytes are encoded before the dialog opens, so edits made while it is open are not
         // exported.
         final byte[] data = file.toBinary();
         GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(640), "", null, new ConfirmListener() {
            @Override
            public boolean onConfirm(int id, String name, Object value) {
               // An empty or null name shows an error, and the dialog still closes because true is
               // returned.
               if(name != null && !"".equals(name)) {
                  String path = "tracks/" + name + ".ltt";
                  RecordStore store = TileCache.createFactory();
                  if(!store.exists2(path)) {
                     GameEngine.getAudioManager().saveTrackFile(name, data);
                  } else {
                     // An existing track is replaced through a temporary file.
                     if(store.exists2("tracks/_TEMP_.ltt")) {
                        // A leftover temporary file from an earlier export is removed first, so
                        // the save does not collide with it.
                        GameEngine.getAudioManager().deleteTrackFile("_TEMP_");
                     }

                     GameEngine.getAudioManager().saveTrackFile("_TEMP_", data);
                     GameEngine.getAudioManager().renameTrackFile("_TEMP_", name);
                     GameEngine.getAudioManager().deleteTrackFile("_TEMP_");
                  }
               } else {
                  FileUtil.showError(GameEngine.getLocalizedString(641));
               }

               return true;
            }
         }, 0));
      }
   }

   public void setEditing(boolean editing) {
      this.dirty3 = editing;
      if(editing && !this.compactMode) {
         this.refreshToolbar();
      }

      if(!editing) {
         // Leaving edit mode deselects every element; entering it selects only the markers.
         for(int i = 0; i < this.history2.size(); ++i) {
            AbstractAnnotation element = (AbstractAnnotation)this.history2.get(i);
            if(element.isSelected()) {
               element.setSelected(false);
            }
         }

         this.resetState();
      } else {
         for(int i = 0; i < this.history2.size(); ++i) {
            AbstractAnnotation element = (AbstractAnnotation)this.history2.get(i);
            if(element instanceof MarkerAnnotation) {
               element.setSelected(true);
            }
         }
      }

      // With no elements, listeners are not told of the title and no unsaved-changes prompt is
      // shown.
      if(this.history2.size() == 0) {
         return;
      }

      AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
      if(last instanceof RouteLayer && !editing) {
         ((Track)((RouteLayer)last).getModel()).ensureIndex(true);
      }

      for(int i = 0; i < this.listeners.size(); ++i) {
         ((TextCallback)this.listeners.get(i)).onTitleChanged(this.getName());
      }

      // The prompt appears only when leaving edit mode with unsaved changes. Confirm calls
      // setRedraw(false) and cancel calls reloadParts.
      if(!editing && this.dirty2) {
         ProgressDialog.createTimedDialog(null, GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1477), -1, GameEngine.getLocalizedString(262), GameEngine.getLocalizedString(959), null, new AlertCallback() {
            @Override
            public void onShow() {}

            @Override
            public void onConfirm() {
               MapEditor.this.setRedraw(false);
            }

            @Override
            public void onCancel() {
               MapEditor.this.reloadParts();
            }
         });
      }
   }

   @Override
   public void markFinished() {
      if(this.debugOverlay) {
         this.setRedraw(false);
      }

      // Each element is destroyed before the list is emptied, and super runs last, after the
      // editor's own views are released.
      Iterator<Annotation> iterator = this.history2.iterator();
      while(iterator.hasNext()) {
         iterator.next().destroy();
      }

      this.history2.removeAllElements();
      this.drawState.destroy();
      super.markFinished();
   }

   void setLastTool(int tool) {
      // The tool is stored on the topmost element only. If that element is not a route, the call
      // does nothing.
      if(this.history2.size() > 0) {
         Object last = this.history2.lastElement();
         if(last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            if(route != null) {
               route.cachedIndex = tool;
               this.refreshToolbar();
            }
         }
      }
   }

   public RouteLayer splitClip(RouteLayer route, int index) {
      Track track = route.track;
      Vector<TrackPoint> points = new Vector<TrackPoint>();
      // The point at index is cloned into the tail, so both tracks share that point. For example,
      // with 10 points and index 3 the tail gets a copy of 3 plus points 4..9 (7 points).
      // removeRange(4, 10-3-1 = 6) then leaves 0..3 in the original.
      points.add((TrackPoint)track.getChild(index).clone());
      int next;
      int i = next = index + 1;

      // The tail points must be collected before removeRange drops them from the source track.
      for(; i < track.count(); ++i) {
         points.add(track.getChild(i));
      }

      track.removeRange(next, track.getCount() - index - 1);
      Track tail = new Track();
      tail.appendPoints(points, 0);
      RouteLayer split = this.createRouteLayer(tail);
      split.selected = route.selected;
      if(this.history != null) {
         // The undo entry is pushed after the new layer exists, so it can refer to both halves.
         this.pushAction(new SplitAction(this.history2, route, split));
      }

      route.resetRange();
      this.markDirty();
      return split;
   }

   void showContextMenu(int x, int y) {
      ItemListView list = new ItemListView();
      list.setViewMode(1);
      list.setAlignFlags(9);
      list.setListener(this);
      MenuItem root = list.getRootItem();
      if(this.dirty3 && this.history2.size() > 0) {
         AbstractAnnotation element = (AbstractAnnotation)this.history2.lastElement();
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            // Pending point indices take priority; while any are queued, the menu offers only item
            // 197.
            if (this.selectedIndices.size() > 0) {
               root.addItemWithAction(197, GameEngine.getLocalizedString(61), (Listener)this);
            } else {
               // rangeEnd is clamped to the last index and rangeStart to 0. The full-range values
               // set by addItem (MAX_VALUE and -1) therefore cover the whole track.
               int end = route.rangeEnd >= route.track.getCount() ? route.track.getCount() - 1 : route.rangeEnd;
               int start = route.rangeStart;
               if (start < 0) {
                  start = 0;
               }

               int startIdx = start;
               // When the range covers the whole track, no trim or split items are offered.
               if (start == 0 && end == route.track.getCount() - 1) {
                  if (route.selected) {
                     root.addItemWithAction(198, GameEngine.getLocalizedString(61), (Listener)this);
                  } else {
                     root.addItemWithAction(203, GameEngine.getLocalizedString(69), (Listener)this);
                  }
               } else {
                  if (startIdx == 0 || end == route.track.getCount() - 1) {
                     if (route.selected) {
                        root.addItemWithAction(198, GameEngine.getLocalizedString(61), (Listener)this);
                     }

                     root.addItemWithAction(200, GameEngine.getLocalizedString(65), (Listener)this);
                  } else {
                     if (route.selected) {
                        root.addItemWithAction(198, GameEngine.getLocalizedString(61), (Listener)this);
                     }

                     root.addItemWithAction(200, GameEngine.getLocalizedString(66), (Listener)this);
                     root.addItemWithAction(202, GameEngine.getLocalizedString(67), (Listener)this);
                  }

                  root.addItemWithAction(201, GameEngine.getLocalizedString(68), (Listener)this);
               }
            }
         } else if(element instanceof GraphView) {
            GraphView graph = (GraphView)element;
            Track track = graph.item.track;
            String text;
            if(this.selectedIndices.size() > 0) {
               text = GameEngine.getLocalizedString(61);
            } else if(graph.selected) {
               int end = graph.lowestValue >= track.getCount()?track.getCount() - 1:graph.lowestValue;
               int start = graph.hoverIndex;
               if(start < 0) {
                  start = 0;
               }

               if(start == 0 && end == track.getCount() - 1) {
                  text = GameEngine.getLocalizedString(61);
               } else {
                  text = GameEngine.getLocalizedString(65);
               }
            } else {
               int end = graph.lowestValue >= track.getCount()?track.getCount() - 1:graph.lowestValue;
               int start = graph.hoverIndex;
               if(start < 0) {
                  start = 0;
               }

               if(start == 0 && end == track.getCount() - 1) {
                  text = GameEngine.getLocalizedString(70);
               } else {
                  text = GameEngine.getLocalizedString(65);
               }
            }

            root.addItemWithAction(204, text, this);
         } else if(element instanceof MarkerAnnotation) {
            root.addItemWithAction(203, GameEngine.getLocalizedString(71), this);
         } else if(element instanceof GridAnnotation) {
            root.addItemWithAction(203, GameEngine.getLocalizedString(72), this);
         }
      }

      // A menu holding only item 198 is run at once instead of being shown.
      if(root.getItemCount() == 1 && root.getItem(0).id == 198L) {
         this.onEvent(root.getItem(0));
      } else {
         list.setPosition2(x, y);
         this.refreshToolbar();
         list.requestRelayout();
      }
   }

   public void addItem(Annotation item) {
      // The undo entry is pushed before the element leaves the list, so undo can put it back.
      Stack<EditAction> history = this.history;
      if(history != null) {
         history.push(new AddAction(this.history2, item));
      }

      this.markDirty();
      this.history2.discard(item);
      if(item instanceof MarkerAnnotation) {
         super.removeElement(((MarkerAnnotation)item).view);
      } else if(item instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)item;
         // These sentinel values reset the route to its full range, with no start or end marker.
         route.rangeEnd = Integer.MAX_VALUE;
         route.rangeStart = -1;
         route.clearStartMarker();
         route.clearEndMarker();
      }

      this.refreshToolbar();
   }

   public void setHighlight(boolean directions) {
      RouteLayer route = this.currentGroup();
      if(route != null && route.hasFlags()) {
         route.hasDirections = directions;
      }

   }

   public void selectByTarget(PointOfInterest target) {
      for(int i = 0; i < this.history2.size(); ++i) {
         Object element = this.history2.get(i);
         if(element instanceof MarkerAnnotation) {
            MarkerAnnotation marker = (MarkerAnnotation)element;
            if(marker.item == target) {
               this.addItem(marker);
               return;
            }
         }
      }

   }

   void applyPendingNotes() {
      if(this.selectedIndices.size() > 0) {
         AbstractAnnotation element = (AbstractAnnotation)this.history2.lastElement();
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            Track track = route.track;
            this.applyIndices(route, this.selectedIndices);
            this.markDirty();

            // Indices are applied in the order they were queued. Each one is checked against the
            // current count because earlier removals shrink the track.
            for(int i = 0; i < this.selectedIndices.size(); ++i) {
               int index = this.selectedIndices.get(i).intValue();
               // When the route shows labels, its first point is kept and a message is shown
               // instead.
               if(index == 0 && route.showLabels) {
                  GameEngine.showMessage(GameEngine.getLocalizedString(642));
               } else if(track.count() > index) {
                  TrackPoint point = track.getChild(index);
                  track.removeAt(index, true);
                  SessionListener listener = route.destroyListener;
                  if(listener != null) {
                     // The listener is called after removal and receives the removed point.
                     listener.onStateChanged(track, index, point);
                  }
               }
            }
         }

         // The queue is cleared even when the topmost element is not a route.
         this.selectedIndices.clear();
      }

   }

   void showTrackMenu(int x, int y) {
      ItemListView list = new ItemListView();
      list.setViewMode(1);
      list.setAlignFlags(9);
      list.setListener(this);
      MenuItem root = list.getRootItem();
      // This menu assumes the topmost element is a route; the cast fails otherwise.
      RouteLayer route = (RouteLayer)this.history2.lastElement();
      int end;
      int start;
      if(!route.isSelected()) {
         end = route.rangeEnd >= route.track.getCount()?route.track.getCount() - 1:route.rangeEnd;
         start = route.rangeStart;
         if(start < 0) {
            start = 0;
         }

         // When both ends are trimmed, the two end items go into a submenu. Items with id 150
         // carry the point index as data.
         if(start > 0 && end < route.track.count() - 1) {
            MenuItem sub;
            (sub = root.addItemWithAction(-1, GameEngine.getLocalizedString(571) + " ...", this)).addItemWithData(150, GameEngine.getLocalizedString(74), this, start);
            sub.addItemWithData(150, GameEngine.getLocalizedString(75), this, end);
         } else if(route.rangeEnd < route.track.count() - 1) {
            root.addItemWithData(150, GameEngine.getLocalizedString(75), this, route.rangeEnd);
         } else if(route.rangeStart > 0) {
            root.addItemWithData(150, GameEngine.getLocalizedString(74), this, route.rangeStart);
         }
      } else {
         end = route.rangeEnd >= route.track.getCount()?route.track.getCount() - 1:route.rangeEnd;
         start = route.rangeStart;
         if(start < 0) {
            start = 0;
         }

         MenuItem sub;
         if(start > 0 && end < route.track.count() - 1) {
            (sub = root.addItemWithAction(-1, GameEngine.getLocalizedString(571) + " ...", this)).addItemWithData(150, GameEngine.getLocalizedString(78), this, route.track.currentIndex);
            sub.addItemWithData(150, GameEngine.getLocalizedString(74), this, start);
            sub.addItemWithData(150, GameEngine.getLocalizedString(75), this, end);
         } else if(route.rangeEnd < route.track.count() - 1) {
            (sub = root.addItemWithAction(-1, GameEngine.getLocalizedString(571) + " ...", this)).addItemWithData(150, GameEngine.getLocalizedString(78), this, route.track.currentIndex);
            sub.addItemWithData(150, GameEngine.getLocalizedString(75), this, route.rangeEnd);
         } else if(route.rangeStart > 0) {
            (sub = root.addItemWithAction(-1, GameEngine.getLocalizedString(571) + " ...", this)).addItemWithData(150, GameEngine.getLocalizedString(78), this, route.track.currentIndex);
            sub.addItemWithData(150, GameEngine.getLocalizedString(74), this, route.rangeStart);
         } else {
            root.addItemWithData(150, GameEngine.getLocalizedString(78), this, route.track.currentIndex);
         }
      }

      if(!route.isSelected()) {
         root.addItemWithAction(120, GameEngine.getLocalizedString(613), this);
      }

      root.addItemWithAction(169, GameEngine.getLocalizedString(645), this);
      if(!GameEngine.inputState.getCurrentTrackName().equals(this.getName())) {
         root.addItemWithAction(134, GameEngine.getLocalizedString(570), this);
      }

      int lastId;
      int lastText;
      if(this.allowResize) {
         if(this.history2.lastElement().isSelected()) {
            root.addItemWithAction(181, GameEngine.getLocalizedString(626), this);
         }

         root.addItemWithAction(161, GameEngine.getLocalizedString(628), this);
         root.addItemWithAction(162, GameEngine.getLocalizedString(629), this);
         MenuItem sub;
         (sub = root.addItemWithAction(163, GameEngine.getLocalizedString(630), this)).addItemWithAction(206, GameEngine.getLocalizedString(81), this);
         sub.addItemWithAction(207, GameEngine.getLocalizedString(82), this);
         sub.addItemWithAction(208, GameEngine.getLocalizedString(83), this);
         // The remaining items go into a submenu.
         root = root.addItem(-1, GameEngine.getLocalizedString(1469));
         root.addItemWithAction(194, GameEngine.getLocalizedString(631), this);
         root.addItemWithAction(195, GameEngine.getLocalizedString(632), this);
         if(this.currentTrack().hasPressure()) {
            root.addItemWithAction(164, GameEngine.getLocalizedString(1470), this);
         }

         root.addItemWithAction(137, GameEngine.getLocalizedString(1471), this);
         lastId = 171;
         lastText = 569;
      } else {
         lastId = 178;
         lastText = 633;
      }

      root.addItemWithAction(lastId, GameEngine.getLocalizedString(lastText), this);
      list.setPosition2(x, y);
      this.refreshToolbar();
      GameEngine.uiManager.showMenu(list, true);
      GameEngine.requestRepaint();
   }

   @Override
   public void setPosition(int x, int y) {
      // Only a highlighted element follows the drag. A route or graph moves one point to the
      // host's drag point, while a marker takes x and y directly.
      Annotation element = this.activeElement;
      if(element != null) {
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            if(route.highlighted) {
               this.markDirty();
               Track track = route.track;
               track.setPointPosition(track.currentIndex, this.host.getDragPoint());
            }
         }

         Annotation target = this.activeElement;
         if(target instanceof GraphView) {
            GraphView graph = (GraphView)target;
            if(graph.highlighted) {
               this.markDirty();
               graph.item.track.setPointPosition(graph.selectedIndex, this.host.getDragPoint());
            }
         } else if(target instanceof MarkerAnnotation) {
            MarkerAnnotation marker = (MarkerAnnotation)target;
            if(marker.highlighted) {
               this.markDirty();
               IntPoint location = marker.item.location;
               location.x = x;
               location.y = y;
            }
         }
      }

      // The layer itself is always repositioned, whether or not an element moved.
      super.setPosition(x, y);
   }
}
