package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.chat2.AlertCallback;
import app.edit.EditAction;
import app.edit.InsertAction;
import app.edit.MergeAction;
import app.edit.MultiEditAction;
import app.edit.PointEditAction;
import app.events.SessionListener;
import app.geo.mark.NavigationEngine;
import app.map4.ElementLayer;
import app.map4.Track;
import app.poi.SceneHost;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.TrackPoint;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;
import license.LicenseManager;
import terrain.hillshade.HillshadeCache;
import ui.dialog.ProgressDialog;

public class MapEditor extends ElementLayer implements Listener {
   TrackPoint currentPage;
   ArrayList<TrackPoint> clips;
   // Screen position where a box selection started
   int downX;
   int downY;
   // Last screen position of a box selection drag
   int dragEndX;
   int dragEndY;
   public boolean enabled = true;
   Stack<EditAction> history = new Stack<>();
   private MapEditor.ActionHistory<Annotation> history2 = new MapEditor.ActionHistory<>();
   boolean dirty3 = false;
   public boolean armed;
   public boolean allowDrag;
   final int actionCode101;
   final int actionCode125;
   final int actionCode135;
   final int actionCode138;
   final int actionCode142;
   final int actionCode156;
   final int actionCode157;
   final int actionCode158;
   final int actionCode159;
   final int actionCode161;
   final int actionCode171;
   final int actionCode175;
   final int actionCode177;
   final int actionCode178;
   final int actionCode179;
   final int actionCode180;
   final int actionCode182;
   final int actionCode183;
   final int actionCode185;
   final int actionCode190;
   final int actionCode192;
   final int actionCode193;
   final int actionCode199;
   final int actionCode206;
   public String fileName;
   boolean modified;
   /**
    * Point being dragged. Non-null means a drag is in progress, and it is cleared on release.
    */
   GeoPoint activeTool;
   int insertIndex;
   // True while a box selection is being dragged
   boolean autoSave2;
   /**
    * Track indices caught by the last box selection.
    */
   Vector<Integer> selectedIndices;
   /**
    * Screen position where the last freehand point was added.
    */
   int anchorX;
   int anchorY;
   Annotation activeElement;
   final int toolActionCode;
   final int menuActionCode;

   // Keeps only the topmost annotation active
   class ActionHistory<T extends Annotation> extends Vector<Annotation> {
      @Override
      public void addElement(Annotation annotation) {
         if (this.size() > 0) {
            ((Annotation)this.lastElement()).endDrag();
         }

         super.add(annotation);
         annotation.clearSelection();
      }

      /**
       * Example: [A, B, C] with A brought forward becomes [B, C, A], and C gets endDrag. If the
       * annotation was already on top, the one below it briefly becomes top and is ended too. An
       * annotation not in the list is simply appended.
       */
      public void bringToFront(Annotation annotation) {
         super.remove(annotation);
         this.addElement(annotation);
         MapEditor.this.notifyCurrentTool();
      }

      /**
       * Precondition: the list is not empty, since get(size() - 1) throws otherwise. Removing the
       * top hands selection handling to the new top, mirroring addElement.
       */
      public void discard(Annotation annotation) {
         if (annotation == this.get(this.size() - 1)) {
            annotation.endDrag();
            super.remove(annotation);
            if (this.size() > 0) {
               ((Annotation)this.lastElement()).clearSelection();
            }
         } else {
            super.remove(annotation);
         }

      }
   }

   public void showTrackInfo() {
      Annotation entry = getLastEntry();
      if (entry instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)entry;
         if (route != null) {
            double distance = route.getDistance();
            int[] stats = route.getIndices();
            int[] heights = null;
            if (route.track.hasPressure()) {
               heights = route.getTimes();
            }

            int[] timeRange = route.getSpeeds();
            StringBuffer buffer = new StringBuffer();
            // One line per author: a null name prints as empty, followed by the id in brackets.
            for (TimedEntry author : route.track.getAuthors()) {
               buffer.append(GameEngine.getLocalizedString(1177) + "：");
               StringBuilder builder = new StringBuilder();
               String name = author.name;
               if (name == null) {
                  name = "";
               }

               buffer.append(builder.append(name).append("[").toString());
               buffer.append(author.id);
               buffer.append("]\n");
            }

            buffer.append(GameEngine.getLocalizedString(1423) + "：");
            buffer.append(FileUtil.formatDistance(distance));
            buffer.append("\n");
            if (timeRange[0] != 0 && timeRange[1] != 0) {
               buffer.append(GameEngine.getLocalizedString(1424) + "：");
               // The times are seconds; 1000L makes the multiply long, so values past about 2.1
               // million seconds don't overflow int.
               buffer.append(DateUtil.formatWithPattern(timeRange[0] * 1000L, "Y-m-d H:i"));
               buffer.append('\n');
               buffer.append(GameEngine.getLocalizedString(1425) + "：");
               buffer.append(DateUtil.formatWithPattern(timeRange[1] * 1000L, "Y-m-d H:i"));
               buffer.append('\n');
               buffer.append(GameEngine.getLocalizedString(1426) + "：");
               buffer.append(DateUtil.formatDuration(timeRange[1] - timeRange[0]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1427) + "：");
               // Distance per second times 3600 gives distance per hour. Example: 5000 over 1800 s
               // gives 10000. With equal start and end times the double division yields Infinity
               // rather than throwing.
               buffer.append(FileUtil.formatSpeed(distance * 3600.0 / (timeRange[1] - timeRange[0])));
               buffer.append("\n");
            }

            // Statistics print only when stats[0] is nonzero, in the order 3, 4, 2, 5, 0, 1, not
            // array order.
            if (stats[0] != 0) {
               buffer.append(GameEngine.getLocalizedString(1428) + "：");
               buffer.append(FileUtil.formatNumber(stats[3]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1429) + "：");
               buffer.append(FileUtil.formatNumber(stats[4]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1430) + "：");
               buffer.append(FileUtil.formatNumber(stats[2]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1433) + "：");
               buffer.append(FileUtil.formatNumber(stats[5]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1431) + "：");
               buffer.append(FileUtil.formatNumber(stats[0]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1432) + "：");
               buffer.append(FileUtil.formatNumber(stats[1]));
               buffer.append("\n");
               // Heights are read only when the track has pressure data and heights[0] is nonzero.
               if (heights != null && heights[0] != 0) {
                  buffer.append(GameEngine.getLocalizedString(1436) + "：");
                  buffer.append(heights[0]);
                  buffer.append(" m\n");
                  buffer.append(GameEngine.getLocalizedString(1437) + "：");
                  buffer.append(heights[1]);
                  buffer.append(" m\n");
               }
            }

            FileUtil.showMessageDialog(this.getName(), buffer.toString(), -1, true);
         }
      }

   }

   @Override
   public boolean onTap(int x, int y) {
      // Always consumes the tap; it repaints only while dirty3 is set and an annotation exists.
      if (this.dirty3 && this.history2.size() > 0) {
         GameEngine.requestRepaint();
      }

      return true;
   }

   /**
    * Precondition: history2 is not empty, since lastElement throws otherwise.
    */
   void removePoint(boolean flag) {
      AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
      if (last instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)last;
         int index = route.track.currentIndex;
         // The first point is kept while labels are shown; the user gets a message instead.
         if (index == 0 && route.showLabels) {
            GameEngine.showMessage(GameEngine.getLocalizedString(642));
         } else {
            this.selectRange(route, index, index);
            this.markDirty();
            // Fetch the point before removeAt, because afterwards the index refers to the
            // following point. The listener needs the removed one.
            TrackPoint removed = route.track.getChild(index);
            route.track.removeAt(index, flag);
            SessionListener listener = route.destroyListener;
            if (listener != null) {
               listener.onStateChanged(route.track, index, removed);
            }
         }
      }

   }

   public void openSettings() {
      this.onEvent(new NamedItem(110L));
   }

   /**
    * Drag-move handler. Order matters: invisible layers ignore it, super gets the first chance, a
    * box selection only tracks its corner, and otherwise the dragged point follows the finger.
    */
   @Override
   public boolean isOver(int x, int y) {
      if (!this.visible) {
         return false;
      }
      if (super.isOver(x, y)) {
         return true;
      }
      if (this.autoSave2) {
         this.dragEndX = x;
         this.dragEndY = y;
      } else {
         if (this.activeTool != null) {
            GeoPoint point = this.scene.pickObjectAt(x, y);
            if (this.history2.size() > 0) {
               AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
               Track track;
               if (last instanceof RouteLayer) {
                  RouteLayer route = (RouteLayer)last;
                  if (last.editable) {
                     // Freehand drawing: add a point once the finger moved far enough
                     if (Math.abs(this.anchorX - x) + Math.abs(this.anchorY - y) > GameEngine.lineHeight * 4) {
                        point.index = HillshadeCache.sampleAt(point);
                        Track routeTrack = route.track;
                        routeTrack.insertPoint(routeTrack.currentIndex + 1, new TrackPoint(0, point));
                        this.anchorX = x;
                        this.anchorY = y;
                     }
                  } else {
                     IntPoint tool = this.activeTool;
                     int dx = point.x - tool.x;
                     // The offset is measured from activeTool's position and added to every
                     // selected point.
                     int dy = point.y - tool.y;
                     if (this.selectedIndices != null && this.selectedIndices.size() > 0) {
                        for (Integer selected : this.selectedIndices) {
                           int index = selected;
                           TrackPoint trackPoint = route.track.getChild(index);
                           trackPoint.x += dx;
                           trackPoint.y += dy;
                           // Only points without a timestamp get their elevation resampled; timed
                           // points keep the recorded elevation.
                           if (trackPoint.time == 0) {
                              trackPoint.elevation = trackPoint.elevationRaw = HillshadeCache.sampleAt(point);
                           }

                           if (last.selected) {
                              route.track.updatePoint(index);
                           }
                        }
                     } else {
                        this.activeTool.copyFrom(point);
                        GeoPoint moved = this.activeTool;
                        if (moved instanceof TrackPoint) {
                           TrackPoint trackPoint = (TrackPoint)moved;
                           if (trackPoint.time == 0) {
                              trackPoint.elevation = trackPoint.elevationRaw = HillshadeCache.sampleAt(point);
                           }
                        }

                        if (last.selected) {
                           track = route.track;
                           track.updatePoint(this.insertIndex);
                        }
                     }
                  }
               } else if (!(last instanceof GraphView)) {
                  this.activeTool.copyFrom(point);
               } else {
                  this.activeTool.copyFrom(point);
                  if (last.selected) {
                     track = ((GraphView)last).item.track;
                     track.updatePoint(this.insertIndex);
                  }
               }
            } else {
               this.activeTool.copyFrom(point);
            }

            GameEngine.requestRepaint();
            return true;
         }

         if (this.history2.size() > 0) {
            AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
            // Grid drags are forwarded only when the grid is selected and editable; otherwise the
            // move is not consumed.
            if (last instanceof GridAnnotation && last.selected && last.isEditable()) {
               return last.onDrag(x, y);
            }
         }
      }

      return false;
   }

   public void reselectLast() {
      if (this.history2.size() > 0) {
         this.addItem(this.history2.lastElement());
      }

   }

   /**
    * Applies to the first route whose first point lies exactly at (x, y). A rangeStart of -1 means
    * the start of the track.
    */
   public void restoreSelection(int x, int y, boolean primary, int rangeStart, int rangeEnd, boolean flag) {
      for (Annotation annotation : this.history2) {
         if (!(annotation instanceof RouteLayer)) {
            continue;
         }

         if (rangeStart == -1) {
            rangeStart = 0;
         }

         RouteLayer route = (RouteLayer)annotation;
         IntPoint first = route.track.getChild(0);
         if (first.x != x || y != first.y) {
            continue;
         }

         route.rangeStart = rangeStart;
         route.rangeEnd = rangeEnd;
         // Mode 1 for primary, otherwise 2.
         route.loadTrack(primary ? 1 : 2, flag, this.getPendingItems());
         NavigationEngine.getInstance().display = this;
         break;
      }
   }

   /**
    * Release handler. It finishes a box selection, an ongoing point drag, or a grid drag, in that
    * order.
    */
   @Override
   public boolean isHit(int x, int y) {
      if (!this.visible) {
         return false;
      }
      if (super.isHit(x, y)) {
         return true;
      }
      if (this.autoSave2) {
         // Finish a box selection: collect the indices of all points inside the box
         AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
         if (last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            if (route.track.count() > 0) {
               IntRect selection = new IntRect();
               IntPoint start = this.scene.pickObjectAt(this.downX, this.downY);
               selection.setPosition(start.x, start.y);
               IntPoint end = this.scene.pickObjectAt(x, y);
               selection.includePoint(end.x, end.y);
               Track track = route.track;
               // Indices are appended from highest to lowest, onto whatever the press left in the
               // list.
               for (int i = track.count() - 1; i >= 0; i--) {
                  IntPoint trackPoint = track.getChild(i);
                  if (selection.containsPoint(trackPoint.x, trackPoint.y)) {
                     this.selectedIndices.add(Integer.valueOf(i));
                  }
               }
            }
         } else if (last instanceof GraphView) {
            GraphView graph = (GraphView)last;
            if (graph.item.track.count() > 0) {
               IntRect selection = new IntRect();
               IntPoint start = this.scene.pickObjectAt(this.downX, this.downY);
               selection.setPosition(start.x, start.y);
               IntPoint end = this.scene.pickObjectAt(x, y);
               selection.includePoint(end.x, end.y);
               Track track = graph.item.track;
               for (int i = track.count() - 1; i >= 0; i--) {
                  IntPoint trackPoint = track.getChild(i);
                  if (selection.containsPoint(trackPoint.x, trackPoint.y)) {
                     this.selectedIndices.add(Integer.valueOf(i));
                  }
               }
            }
         }

         // Ends the box selection whether or not any point was found.
         this.autoSave2 = false;
         return true;
      }
      if (this.activeTool != null) {
         AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
         if (last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            boolean wasEditable = last.editable;
            if (wasEditable) {
               Track track = route.track;
               // Ends freehand drawing. The insert is recorded below using insertIndex and
               // currentIndex, so currentIndex must not change before then.
               track.moveRange(1, this.insertIndex, track.currentIndex);
               last.editable = false;
            } else if (route.track.count() > 1) {
               // Copied so the proximity tests use the position at release.
               GeoPoint snapshot = this.activeTool.clone();
               String title;
               String message;
               AlertCallback callback;
               // Offer to join the route with another route whose end lies next to the moved end
               if (route.track.isFirstPoint(this.activeTool)) {
                  // Starts at size() - 2 to skip the moved route itself, which is the top. The
                  // most recently added routes are tried first, and only the first match is
                  // offered.
                  for (int i = this.history2.size() - 2; i >= 0; i--) {
                     AbstractAnnotation candidate = (AbstractAnnotation)this.history2.get(i);
                     if (candidate instanceof RouteLayer) {
                        RouteLayer other = (RouteLayer)candidate;
                        if (other.track.count() > 1) {
                           Track otherTrack = other.track;
                           int radius = GameEngine.lineHeight;
                           // The radius is squared for a squared-distance test. Example:
                           // lineHeight 20 gives 400.
                           if (otherTrack.isNearLast(snapshot, radius * radius)) {
                              title = GameEngine.getLocalizedString(43);
                              message = GameEngine.getLocalizedString(1476);
                              callback = new AlertCallback() {
                                 @Override public void onShow() {}
                                 @Override public void onCancel() {}
                                 @Override
                                 public void onConfirm() {
                                    if (MapEditor.this.history != null) {
                                       // Recorded before appendTrack and discard, so the action
                                       // sees both routes as they were before the merge.
                                       MapEditor.this.recordEdit(new MergeAction(MapEditor.this.history2, other, route));
                                    }

                                    MapEditor.this.markDirty();
                                    // The moved first point met the other route's end, so this
                                    // route is appended to the other one and then dropped.
                                    other.track.appendTrack(route.track);
                                    MapEditor.this.history2.discard(route);
                                 }
                              };
                              ProgressDialog.createProgressWithListener(null, title, message, 0, 10000, callback);
                              break;
                           }
                        }
                     }
                  }
               } else if (route.track.isAtLast(this.activeTool)) {
                  for (int i = this.history2.size() - 2; i >= 0; i--) {
                     AbstractAnnotation candidate = (AbstractAnnotation)this.history2.get(i);
                     if (candidate instanceof RouteLayer) {
                        RouteLayer other = (RouteLayer)candidate;
                        if (other.track.count() > 1) {
                           Track otherTrack = other.track;
                           int radius = GameEngine.lineHeight;
                           if (otherTrack.isNearFirst(snapshot, radius * radius)) {
                              title = GameEngine.getLocalizedString(43);
                              message = GameEngine.getLocalizedString(1476);
                              callback = new AlertCallback() {
                                 @Override public void onShow() {}
                                 @Override public void onCancel() {}
                                 @Override
                                 public void onConfirm() {
                                    if (MapEditor.this.history != null) {
                                       MapEditor.this.recordEdit(new MergeAction(MapEditor.this.history2, route, other));
                                    }

                                    MapEditor.this.markDirty();
                                    // The moved last point met the other route's start, so the
                                    // other route is appended to this one and then dropped.
                                    route.track.appendTrack(other.track);
                                    MapEditor.this.history2.discard(other);
                                 }
                              };
                              ProgressDialog.createProgressWithListener(null, title, message, 0, 10000, callback);
                              break;
                           }
                        }
                     }
                  }
               }
            }

            // Only one action is recorded: a freehand insert, else a multi-point move, else a
            // single-point move.
            if (this.history != null) {
               if (wasEditable) {
                  int start = this.insertIndex;
                  // Records the freehand run from insertIndex + 1. Example: insertIndex 4 and
                  // currentIndex 9 record 5 points from index 5.
                  this.recordEdit(new InsertAction(route, start + 1, route.track.currentIndex - start));
               } else if (this.selectedIndices != null && this.selectedIndices.size() > 0) {
                  ArrayList<Integer> list = new ArrayList<>();
                  list.addAll(this.selectedIndices);
                  this.recordEdit(new MultiEditAction(route, list, this.clips));
               } else {
                  this.recordEdit(new PointEditAction(route, this.insertIndex, this.currentPage));
               }
            }
         }

         // Runs for every annotation type once a drag was active, so the next move is no longer
         // treated as a drag.
         this.markDirty();
         this.activeTool = null;
         return true;
      }
      if (this.history2.size() > 0) {
         AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
         if (last instanceof GridAnnotation && last.selected && last.isEditable()) {
            return last.onRelease(x, y);
         }
      }

      return false;
   }

   /**
    * Keeps only the points from rangeStart to rangeEnd, clamped to the track. It acts only when
    * the range is strictly inside the track and spans more than one point, then resets the range
    * to the whole remaining track.
    */
   void rotateRoute() {
      AbstractAnnotation last = (AbstractAnnotation)this.history2.lastElement();
      if (last instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)last;
         int end;
         // Clamps a range end past the track to the last index.
         if (route.rangeEnd >= route.track.getCount()) {
            end = route.track.getCount() - 1;
         } else {
            end = route.rangeEnd;
         }

         int start = route.rangeStart;
         if (start < 0) {
            start = 0;
         }

         if (end != start && start > 0 && end < route.track.getCount() - 1) {
            int afterEnd = end + 1;
            this.selectRange(route, afterEnd, route.track.getCount() - 1);
            Track track = route.track;
            // Tail before head: removing the tail first keeps the head indices valid. Example: 10
            // points, start 2, end 6 removes 3 points from index 7, then 2 from index 0, leaving
            // old points 2..6 as 0..4.
            track.removeRange(afterEnd, track.getCount() - end - 1);
            this.selectRange(route, 0, start - 1);
            route.track.removeRange(0, start);
            route.rangeEnd = route.track.getCount() - 1;
            route.rangeStart = 0;
            this.refreshToolbar();
         }
      }

   }

   public void openRouteDetails() {
      // Blocked only when both license checks fail.
      if (LicenseManager.getLicenseStatus("ODM") < 0 && !GameEngine.getStorage().hasLicense()) {
         GameEngine.showMessage(GameEngine.inputState.getLicenseMessage());
      } else {
         RouteLayer route = this.currentGroup();
         // Loads only once; an already loaded route is left as is.
         if (route != null && !route.isLoaded()) {
            route.loadTrackWithSave(this.getPendingItems());
            NavigationEngine.getInstance().display = this;
         }
      }
   }

   @Override
   public boolean isInBounds(int x, int y) {
      if (!this.visible) {
         return false;
      }
      // Cleared on every press, even when super handles it, so a finished box selection never
      // carries into the next gesture.
      this.selectedIndices.clear();
      if (super.isInBounds(x, y)) {
         return true;
      }
      // Point-adding taps apply only when this layer is the scene root, dirty3 is set and an
      // annotation exists. Otherwise the tap goes to tryPick.
      if (this.scene.getRoot() == this && this.dirty3 && this.history2.size() > 0) {
         Annotation last = this.history2.lastElement();
         if (last.isSelected()) {
            if (last instanceof RouteLayer) {
               RouteLayer route = (RouteLayer)last;
               if (route.isDragging()) {
                  if (route.track.count() > 0) {
                     // Tapping the current point or the one after it ends drawing
                     IntPoint current = GameEngine.getNetworkManager().getPosition(route.track.currentPoint());
                     // Integer math, multiplied before dividing so the half survives. Example:
                     // lineHeight 20 gives 30, and 15 gives 22.
                     int tolerance = GameEngine.lineHeight * 3 / 2;
                     if (Math.abs(current.x - x) < tolerance && Math.abs(current.y - y) < tolerance) {
                        route.setDragging(false);
                        this.refreshToolbar();
                        return true;
                     }

                     Track track = route.track;
                     if (track.currentIndex < track.count() - 1) {
                        SceneHost host = GameEngine.getNetworkManager();
                        Track routeTrack = route.track;
                        IntPoint next = host.getPosition(routeTrack.getChild(routeTrack.currentIndex + 1));
                        if (Math.abs(next.x - x) < tolerance && Math.abs(next.y - y) < tolerance) {
                           route.setDragging(false);
                           this.refreshToolbar();
                           return true;
                        }
                     }
                  }

                  // Snap to the screen center when tapped close to it
                  IntRect origin = GameEngine.getNetworkManager().getOrigin();
                  if (Math.abs(x - origin.getCenterX()) < GameEngine.lineHeight * 2 && Math.abs(y - origin.getCenterY()) < GameEngine.lineHeight * 2) {
                     x = origin.getCenterX();
                     y = origin.getCenterY();
                  }

                  if (this.history != null) {
                     // Recorded before the point is added, so it holds the count prior to
                     // insertion.
                     this.recordEdit(new InsertAction(route, route.track.count()));
                  }

                  this.markDirty();
                  GeoPoint point = this.scene.pickObjectAt(x, y);
                  Track track = route.track;
                  track.addNamedPoint(track.currentIndex + 1, null, 0, HillshadeCache.sampleAt(point), 0, point);
                  route.track.ensureIndex(false);
                  return true;
               }
            } else if (last instanceof GraphView) {
               GraphView graph = (GraphView)last;
               if (graph.isDragging()) {
                  IntRect origin = GameEngine.getNetworkManager().getOrigin();
                  if (Math.abs(x - origin.getCenterX()) < GameEngine.lineHeight * 2 && Math.abs(y - origin.getCenterY()) < GameEngine.lineHeight * 2) {
                     x = origin.getCenterX();
                     y = origin.getCenterY();
                  }

                  if (graph.item.track.count() == 0) {
                     graph.item.track.addPointNamed(null, this.scene.pickObjectAt(x, y));
                     graph.selectedIndex = 0;
                  } else {
                     // The pre-increment inserts after the selected point and moves the selection
                     // onto the new one.
                     graph.item.track.insertPoint(++graph.selectedIndex, new TrackPoint(0, this.scene.pickObjectAt(x, y)));
                  }

                  graph.item.track.ensureIndex(false);
                  this.markDirty();
                  return true;
               }
            }
         }
      }

      return this.tryPick(x, y);
   }

   public void openLayerOptions() {
      this.onEvent(new NamedItem(109L));
   }

   /**
    * Notifies the listener once per highlighted route or graph, then clears the highlight so a
    * repeat call stays silent. The pending element is cleared and the editor marked dirty even
    * when nothing was highlighted.
    */
   public void finishPendingEdit() {
      Annotation pending = this.activeElement;
      if (pending != null) {
         SessionListener listener;
         if (pending instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)pending;
            if (route.highlighted) {
               listener = route.destroyListener;
               if (listener != null) {
                  listener.onItemChanged(route.track, route.track.currentIndex);
               }

               route.highlighted = false;
            }
         } else if (pending instanceof GraphView) {
            GraphView graph = (GraphView)pending;
            if (graph.highlighted) {
               listener = graph.overlay;
               if (listener != null) {
                  listener.onItemChanged(graph.item.track, graph.selectedIndex);
               }

               graph.highlighted = false;
            }
         } else if (pending instanceof MarkerAnnotation) {
            MarkerAnnotation marker = (MarkerAnnotation)pending;
            if (marker.highlighted) {
               marker.highlighted = false;
            }
         }

         this.markDirty();
         this.activeElement = null;
      }

   }

}
