package app.editor;

import action.EditAction;
import action.RangeAction;
import app.anchor.Anchor;
import app.anchor.EventListener;
import app.anchor.WaypointScreen;
import app.GameEngine;
import app.GeoPoint;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.geo.mark.MoveFilter;
import app.map4.ElementLayer;
import app.map4.Track;
import overlay.OverlayOptions;
import panel.Dismissable;
import ui.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.util.GeoFormat;
import app.util.IntRect;
import app.util.TrackPoint;
import app.waypoint.Waypoint;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * Layer of map annotations held in history2, where the last element is the active one and receives
 * input. It also keeps a stack of edit actions.
 */
public class MapEditor extends ElementLayer implements Listener {

   // The last element is the active one.
   class ActionHistory<T extends Annotation> extends Vector<Annotation> {
      /**
       * Every append becomes the new active element. The previous active one is deactivated first,
       * so at most one stays active.
       */
      @Override
      public void addElement(Annotation annotation) {
         if (this.size() > 0) {
            this.lastElement().deactivate();
         }

         super.add(annotation);
         annotation.clearSelection();
      }

      /**
       * Moves an existing element to the top and makes it active through addElement, then reports
       * the new order.
       */
      public void bringToFront(Annotation annotation) {
         super.remove(annotation);
         this.addElement(annotation);
         MapEditor.this.onOrderChanged();
      }

      public void removeAnnotation(Annotation annotation) {
         // Must not be called on an empty history, because get(-1) throws. Removing the active
         // element makes the one below it active and clears its selection. Removing any other
         // element leaves the active one untouched.
         if (annotation == this.get(this.size() - 1)) {
            annotation.deactivate();
            super.remove(annotation);
            if (this.size() > 0) {
               this.lastElement().clearSelection();
            }
         } else {
            super.remove(annotation);
         }
      }
   }

   TrackPoint currentPage;
   ArrayList<TrackPoint> clips;
   int downX;
   int anchorIndex;
   int dragEndX;
   int dragEndY;
   public boolean enabled = true;
   Stack<EditAction> history = new Stack<>();
   public ItemListView mapView = new ItemListView();
   private ActionHistory<Annotation> history2 = new ActionHistory<>();
   String title = "";
   boolean dirty3 = false;
   boolean dirty2 = false;
   final boolean fromBytes;
   public boolean showGrid;
   public boolean allowsEditing;
   public boolean scrollTo;
   public boolean allowsSplit;
   public boolean autoLayout;
   public boolean canSubmit;
   public boolean armed;
   public boolean recording;
   public boolean compactMode;
   public boolean animate;
   public boolean debugOverlay;
   public boolean allowDrag;
   public boolean allowResize;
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
   final int actionCode126;
   final int actionCode112;
   final int actionCode113;
   final int actionCode120;
   final int actionCode121;
   final int actionCode122;
   final int actionCode124;
   final int actionCode125;
   final int actionCode146;
   final int actionCode127;
   final int actionCode128;
   final int actionCode129;
   final int actionCode130;
   final int actionCode132;
   final int actionCode133;
   final int actionCode134;
   final int actionCode135;
   final int actionCode136;
   final int actionCode137;
   final int actionCode138;
   final int actionCode141;
   final int actionCode142;
   final int actionCode143;
   final int actionCode144;
   final int actionCode145;
   final int actionCode147;
   final int actionCode148;
   final int actionCode149;
   final int actionCode150;
   final int actionCode151;
   final int actionCode152;
   final int actionCode153;
   final int actionCode154;
   final int actionCode155;
   final int actionCode156;
   final int actionCode157;
   final int actionCode158;
   final int actionCode159;
   final int actionCode160;
   final int actionCode161;
   final int actionCode162;
   final int actionCode163;
   final int actionCode164;
   final int actionCode165;
   final int actionCode166;
   final int actionCode167;
   final int actionCode168;
   final int actionCode169;
   final int actionCode170;
   final int actionCode171;
   final int actionCode172;
   final int actionCode173;
   final int actionCode174;
   final int actionCode175;
   final int actionCode176;
   final int actionCode177;
   final int actionCode178;
   final int actionCode179;
   final int actionCode180;
   final int actionCode181;
   final int actionCode182;
   final int actionCode183;
   final int actionCode184;
   final int actionCode185;
   final int actionCode186;
   final int actionCode187;
   final int actionCode188;
   final int actionCode189;
   final int actionCode190;
   final int actionCode191;
   final int actionCode192;
   final int actionCode193;
   final int actionCode194;
   final int actionCode195;
   final int actionCode196;
   final int actionCode197;
   final int actionCode198;
   final int actionCode199;
   final int actionCode200;
   final int actionCode201;
   final int actionCode202;
   final int actionCode203;
   final int actionCode204;
   final int actionCode205;
   final int actionCode206;
   final int actionCode207;
   final int actionCode208;
   int defaultFontSize;
   public String fileName;
   Vector<MenuItem> itemsA;
   Vector<MenuItem> itemsB;
   boolean modified;
   Dismissable currentPanel;
   GeoPoint activeTool;
   int insertIndex;
   boolean autoSave2;
   Vector<Integer> selectedIndices;
   int anchorX;
   int anchorY;
   Annotation activeElement;
   final int hoverStep;
   final int maxEntries;

   /**
    * The name must be at least 11 characters long, or substring throws. A 15-character name keeps
    * the four characters at indexes 7 to 10.
    */
   public MapEditor(String string) {
      this.fromBytes = false;
      this.showGrid = false;
      this.allowsEditing = true;
      this.scrollTo = true;
      this.allowsSplit = true;
      this.autoLayout = true;
      this.canSubmit = false;
      this.armed = true;
      this.recording = true;
      this.compactMode = false;
      this.animate = false;
      this.debugOverlay = false;
      this.allowDrag = true;
      this.allowResize = true;
      this.pageIndex = 0;
      this.autoSave = false;
      this.drawState = new ItemListView();
      this.actionCode101 = 101;
      this.actionCode102 = 102;
      this.actionCode103 = 103;
      this.actionCode104 = 104;
      this.actionCode105 = 105;
      this.actionCode106 = 106;
      this.actionCode108 = 108;
      this.actionCode109 = 109;
      this.actionCode110 = 110;
      this.actionCode111 = 111;
      this.actionCode126 = 126;
      this.actionCode112 = 112;
      this.actionCode113 = 113;
      this.actionCode120 = 120;
      this.actionCode121 = 121;
      this.actionCode122 = 122;
      this.actionCode124 = 124;
      this.actionCode125 = 125;
      this.actionCode146 = 146;
      this.actionCode127 = 127;
      this.actionCode128 = 128;
      this.actionCode129 = 129;
      this.actionCode130 = 130;
      this.actionCode132 = 132;
      this.actionCode133 = 133;
      this.actionCode134 = 134;
      this.actionCode135 = 135;
      this.actionCode136 = 136;
      this.actionCode137 = 137;
      this.actionCode138 = 138;
      this.actionCode141 = 141;
      this.actionCode142 = 142;
      this.actionCode143 = 143;
      this.actionCode144 = 144;
      this.actionCode145 = 145;
      this.actionCode147 = 147;
      this.actionCode148 = 148;
      this.actionCode149 = 149;
      this.actionCode150 = 150;
      this.actionCode151 = 151;
      this.actionCode152 = 152;
      this.actionCode153 = 153;
      this.actionCode154 = 154;
      this.actionCode155 = 155;
      this.actionCode156 = 156;
      this.actionCode157 = 157;
      this.actionCode158 = 158;
      this.actionCode159 = 159;
      this.actionCode160 = 160;
      this.actionCode161 = 161;
      this.actionCode162 = 162;
      this.actionCode163 = 163;
      this.actionCode164 = 164;
      this.actionCode165 = 165;
      this.actionCode166 = 166;
      this.actionCode167 = 167;
      this.actionCode168 = 168;
      this.actionCode169 = 169;
      this.actionCode170 = 170;
      this.actionCode171 = 171;
      this.actionCode172 = 172;
      this.actionCode173 = 173;
      this.actionCode174 = 174;
      this.actionCode175 = 175;
      this.actionCode176 = 176;
      this.actionCode177 = 177;
      this.actionCode178 = 178;
      this.actionCode179 = 179;
      this.actionCode180 = 180;
      this.actionCode181 = 181;
      this.actionCode182 = 182;
      this.actionCode183 = 183;
      this.actionCode184 = 184;
      this.actionCode185 = 185;
      this.actionCode186 = 186;
      this.actionCode187 = 187;
      this.actionCode188 = 188;
      this.actionCode189 = 189;
      this.actionCode190 = 190;
      this.actionCode191 = 191;
      this.actionCode192 = 192;
      this.actionCode193 = 193;
      this.actionCode194 = 194;
      this.actionCode195 = 195;
      this.actionCode196 = 196;
      this.actionCode197 = 197;
      this.actionCode198 = 198;
      this.actionCode199 = 199;
      this.actionCode200 = 200;
      this.actionCode201 = 201;
      this.actionCode202 = 202;
      this.actionCode203 = 203;
      this.actionCode204 = 204;
      this.actionCode205 = 205;
      this.actionCode206 = 206;
      this.actionCode207 = 207;
      this.actionCode208 = 208;
      // Integer division, so a body font 24 pixels high gives 4, and a font under 5 pixels gives
      // 0.
      this.defaultFontSize = GameEngine.bodyFont.getHeight() / 5;
      this.fileName = null;
      this.itemsA = new Vector<>();
      this.itemsB = new Vector<>();
      this.modified = false;
      this.currentPanel = null;
      this.activeTool = null;
      this.insertIndex = 0;
      this.autoSave2 = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      // The provider is looked up only while it is still unset, so an existing one is never
      // replaced.
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      // Name without its 7-character prefix and 4-character extension.
      this.loadSource(string.substring(7, string.length() - 4));
      this.fileName = string;
      this.reloadParts();
      this.drawState.setViewMode(1);
      this.moveToEnd();
   }

   public MapEditor(String string, boolean bl) {
      this.fromBytes = false;
      this.showGrid = false;
      this.allowsEditing = true;
      this.scrollTo = true;
      this.allowsSplit = true;
      this.autoLayout = true;
      this.canSubmit = false;
      this.armed = true;
      this.recording = true;
      this.compactMode = false;
      this.animate = false;
      this.debugOverlay = false;
      this.allowDrag = true;
      this.allowResize = true;
      this.pageIndex = 0;
      this.autoSave = false;
      this.drawState = new ItemListView();
      this.actionCode101 = 101;
      this.actionCode102 = 102;
      this.actionCode103 = 103;
      this.actionCode104 = 104;
      this.actionCode105 = 105;
      this.actionCode106 = 106;
      this.actionCode108 = 108;
      this.actionCode109 = 109;
      this.actionCode110 = 110;
      this.actionCode111 = 111;
      this.actionCode126 = 126;
      this.actionCode112 = 112;
      this.actionCode113 = 113;
      this.actionCode120 = 120;
      this.actionCode121 = 121;
      this.actionCode122 = 122;
      this.actionCode124 = 124;
      this.actionCode125 = 125;
      this.actionCode146 = 146;
      this.actionCode127 = 127;
      this.actionCode128 = 128;
      this.actionCode129 = 129;
      this.actionCode130 = 130;
      this.actionCode132 = 132;
      this.actionCode133 = 133;
      this.actionCode134 = 134;
      this.actionCode135 = 135;
      this.actionCode136 = 136;
      this.actionCode137 = 137;
      this.actionCode138 = 138;
      this.actionCode141 = 141;
      this.actionCode142 = 142;
      this.actionCode143 = 143;
      this.actionCode144 = 144;
      this.actionCode145 = 145;
      this.actionCode147 = 147;
      this.actionCode148 = 148;
      this.actionCode149 = 149;
      this.actionCode150 = 150;
      this.actionCode151 = 151;
      this.actionCode152 = 152;
      this.actionCode153 = 153;
      this.actionCode154 = 154;
      this.actionCode155 = 155;
      this.actionCode156 = 156;
      this.actionCode157 = 157;
      this.actionCode158 = 158;
      this.actionCode159 = 159;
      this.actionCode160 = 160;
      this.actionCode161 = 161;
      this.actionCode162 = 162;
      this.actionCode163 = 163;
      this.actionCode164 = 164;
      this.actionCode165 = 165;
      this.actionCode166 = 166;
      this.actionCode167 = 167;
      this.actionCode168 = 168;
      this.actionCode169 = 169;
      this.actionCode170 = 170;
      this.actionCode171 = 171;
      this.actionCode172 = 172;
      this.actionCode173 = 173;
      this.actionCode174 = 174;
      this.actionCode175 = 175;
      this.actionCode176 = 176;
      this.actionCode177 = 177;
      this.actionCode178 = 178;
      this.actionCode179 = 179;
      this.actionCode180 = 180;
      this.actionCode181 = 181;
      this.actionCode182 = 182;
      this.actionCode183 = 183;
      this.actionCode184 = 184;
      this.actionCode185 = 185;
      this.actionCode186 = 186;
      this.actionCode187 = 187;
      this.actionCode188 = 188;
      this.actionCode189 = 189;
      this.actionCode190 = 190;
      this.actionCode191 = 191;
      this.actionCode192 = 192;
      this.actionCode193 = 193;
      this.actionCode194 = 194;
      this.actionCode195 = 195;
      this.actionCode196 = 196;
      this.actionCode197 = 197;
      this.actionCode198 = 198;
      this.actionCode199 = 199;
      this.actionCode200 = 200;
      this.actionCode201 = 201;
      this.actionCode202 = 202;
      this.actionCode203 = 203;
      this.actionCode204 = 204;
      this.actionCode205 = 205;
      this.actionCode206 = 206;
      this.actionCode207 = 207;
      this.actionCode208 = 208;
      this.defaultFontSize = GameEngine.bodyFont.getHeight() / 5;
      this.fileName = null;
      this.itemsA = new Vector<>();
      this.itemsB = new Vector<>();
      this.modified = false;
      this.currentPanel = null;
      this.activeTool = null;
      this.insertIndex = 0;
      this.autoSave2 = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      // When bl is true, the string itself is the source and null becomes "". No fileName is kept
      // and no parts are reloaded. When bl is false, the same name rules as the one-argument
      // constructor apply.
      if (bl) {
         this.loadSource(string == null ? "" : string);
         this.fileName = null;
      } else {
         this.loadSource(string.substring(7, string.length() - 4));
         this.fileName = string;
         this.reloadParts();
      }

      this.drawState.setViewMode(1);
      this.moveToEnd();
   }

   public MapEditor(String string, byte[] bs) {
      this.fromBytes = false;
      this.showGrid = false;
      this.allowsEditing = true;
      this.scrollTo = true;
      this.allowsSplit = true;
      this.autoLayout = true;
      this.canSubmit = false;
      this.armed = true;
      this.recording = true;
      this.compactMode = false;
      this.animate = false;
      this.debugOverlay = false;
      this.allowDrag = true;
      this.allowResize = true;
      this.pageIndex = 0;
      this.autoSave = false;
      this.drawState = new ItemListView();
      this.actionCode101 = 101;
      this.actionCode102 = 102;
      this.actionCode103 = 103;
      this.actionCode104 = 104;
      this.actionCode105 = 105;
      this.actionCode106 = 106;
      this.actionCode108 = 108;
      this.actionCode109 = 109;
      this.actionCode110 = 110;
      this.actionCode111 = 111;
      this.actionCode126 = 126;
      this.actionCode112 = 112;
      this.actionCode113 = 113;
      this.actionCode120 = 120;
      this.actionCode121 = 121;
      this.actionCode122 = 122;
      this.actionCode124 = 124;
      this.actionCode125 = 125;
      this.actionCode146 = 146;
      this.actionCode127 = 127;
      this.actionCode128 = 128;
      this.actionCode129 = 129;
      this.actionCode130 = 130;
      this.actionCode132 = 132;
      this.actionCode133 = 133;
      this.actionCode134 = 134;
      this.actionCode135 = 135;
      this.actionCode136 = 136;
      this.actionCode137 = 137;
      this.actionCode138 = 138;
      this.actionCode141 = 141;
      this.actionCode142 = 142;
      this.actionCode143 = 143;
      this.actionCode144 = 144;
      this.actionCode145 = 145;
      this.actionCode147 = 147;
      this.actionCode148 = 148;
      this.actionCode149 = 149;
      this.actionCode150 = 150;
      this.actionCode151 = 151;
      this.actionCode152 = 152;
      this.actionCode153 = 153;
      this.actionCode154 = 154;
      this.actionCode155 = 155;
      this.actionCode156 = 156;
      this.actionCode157 = 157;
      this.actionCode158 = 158;
      this.actionCode159 = 159;
      this.actionCode160 = 160;
      this.actionCode161 = 161;
      this.actionCode162 = 162;
      this.actionCode163 = 163;
      this.actionCode164 = 164;
      this.actionCode165 = 165;
      this.actionCode166 = 166;
      this.actionCode167 = 167;
      this.actionCode168 = 168;
      this.actionCode169 = 169;
      this.actionCode170 = 170;
      this.actionCode171 = 171;
      this.actionCode172 = 172;
      this.actionCode173 = 173;
      this.actionCode174 = 174;
      this.actionCode175 = 175;
      this.actionCode176 = 176;
      this.actionCode177 = 177;
      this.actionCode178 = 178;
      this.actionCode179 = 179;
      this.actionCode180 = 180;
      this.actionCode181 = 181;
      this.actionCode182 = 182;
      this.actionCode183 = 183;
      this.actionCode184 = 184;
      this.actionCode185 = 185;
      this.actionCode186 = 186;
      this.actionCode187 = 187;
      this.actionCode188 = 188;
      this.actionCode189 = 189;
      this.actionCode190 = 190;
      this.actionCode191 = 191;
      this.actionCode192 = 192;
      this.actionCode193 = 193;
      this.actionCode194 = 194;
      this.actionCode195 = 195;
      this.actionCode196 = 196;
      this.actionCode197 = 197;
      this.actionCode198 = 198;
      this.actionCode199 = 199;
      this.actionCode200 = 200;
      this.actionCode201 = 201;
      this.actionCode202 = 202;
      this.actionCode203 = 203;
      this.actionCode204 = 204;
      this.actionCode205 = 205;
      this.actionCode206 = 206;
      this.actionCode207 = 207;
      this.actionCode208 = 208;
      this.defaultFontSize = GameEngine.bodyFont.getHeight() / 5;
      this.fileName = null;
      this.itemsA = new Vector<>();
      this.itemsB = new Vector<>();
      this.modified = false;
      this.currentPanel = null;
      this.activeTool = null;
      this.insertIndex = 0;
      this.autoSave2 = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      this.loadSource(string);
      this.fileName = null;
      // With null bytes nothing is loaded and the log reports length 0.
      if (bs != null) {
         this.loadItems(new GpsFile(new ByteArrayInputStream(bs)));
         if (this.history2.size() > 0) {
            Annotation first = this.history2.firstElement();
            // Make sure a route ends up as the active element.
            if (!(this.history2.lastElement() instanceof RouteLayer) && first instanceof RouteLayer) {
               // Only when the first element is a route and the top one is not. Otherwise the
               // loaded order is kept.
               this.history2.bringToFront(first);
               GameEngine.uiManager.refresh();
            }
         }
      }

      this.drawState.setViewMode(1);
      this.moveToEnd();
      GameEngine.logWarning("Load Finish : " + string + " " + (bs == null ? 0 : bs.length));
   }

   public MarkerAnnotation addWaypoint(Waypoint waypoint) {
      this.markDirty();
      MarkerAnnotation marker = new MarkerAnnotation(this, waypoint);
      // insertElementAt bypasses the addElement override. The marker goes to the bottom, and the
      // active element is neither changed nor deactivated.
      this.history2.insertElementAt(marker, 0);
      // The new marker's selection follows dirty3. It is added to the list view only if it is
      // visible.
      marker.setSelected(this.dirty3);
      GameEngine.uiManager.refresh();
      if (marker.isVisible()) {
         super.addToList(marker.view);
      }

      this.refreshToolbar();
      return marker;
   }

   public Track findTopTrack() {
      for (int i = this.history2.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.history2.get(i);
         // Any entry with handleSize 0 is assumed to be a RouteLayer; any other type there throws
         // ClassCastException. Every entry is also cast to AbstractAnnotation. The topmost match
         // wins, and null means there is no such entry.
         if (annotation.handleSize == 0) {
            return ((RouteLayer) annotation).track;
         }
      }

      return null;
   }

   @Override
   public void refreshState() {
      // Clears the selection on the active entry, if there is one.
      this.refreshToolbar();
      if (this.getHistorySize() > 0) {
         this.getLastEntry().clearSelection();
      }
   }

   public GraphView addGraph(OverlayOptions options) {
      this.markDirty();
      GraphView graphView = new GraphView(this, options);
      graphView.item.track.setMode(provider.getMode());
      this.history2.addElement(graphView);
      this.refreshToolbar();
      return graphView;
   }

   public RouteLayer findBaseRoute() {
      // Same search as findTopTrack, but it returns the layer instead of its track.
      for (int i = this.history2.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.history2.get(i);
         if (annotation.handleSize == 0) {
            return (RouteLayer) annotation;
         }
      }

      return null;
   }

   @Override
   public void setCellSize(int width, int height) {
      if (!GameEngine.toolbarHidden) {
         ItemListView view = this.mapView;
         if (view != null) {
            IntRect bounds = GameEngine.uiManager.bounds;
            // Centres the view horizontally and places it four line heights above the bottom of
            // the UI bounds, shifted by the manager's current position. This is skipped while the
            // toolbar is hidden. The superclass update runs in every case.
            view.setPosition2(bounds.x + bounds.width / 2, bounds.y + bounds.height - GameEngine.lineHeight * 4 - GameEngine.uiManager.getPosition());
         }
      }

      super.setCellSize(width, height);
   }

   public RouteLayer addRoute(Track track) {
      // The track is refreshed before it is wrapped. The new route becomes active and the previous
      // active element is deactivated.
      this.markDirty();
      track.refresh();
      RouteLayer route = new RouteLayer(this, track);
      route.track.setMode(provider.getMode());
      this.history2.addElement(route);
      this.refreshToolbar();
      return route;
   }

   // Base-level routes, ordered by ascending start time.
   public Vector<RouteLayer> collectRoutes() {
      Vector<RouteLayer> routes = new Vector<>();

      // Scans from the top (active end) down. Routes with equal minTime keep the order in which
      // they are met, so the upper one comes first.
      for (int i = this.history2.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.history2.get(i);
         if (annotation instanceof RouteLayer) {
            RouteLayer route = (RouteLayer) annotation;
            if (annotation.handleSize == 0) {
               // Insertion sort on track.minTime. Meeting starts 30, 10 and 20 gives [30], then
               // [10, 30], then [10, 20, 30]. Only routes with handleSize 0 are collected.
               for (int j = 0; j < routes.size(); ++j) {
                  if (routes.get(j).track.minTime > route.track.minTime) {
                     routes.insertElementAt(route, j);
                     route = null;
                     break;
                  }
               }

               if (route != null) {
                  routes.add(route);
               }
            }
         }
      }

      return routes;
   }

   @Override
   public void refreshTracks() {
      // The mode is read once, so every route and marker gets the same value in one pass. Routes
      // also rebuild their index. Other annotation types are left alone.
      byte mode = provider.getMode();

      for (int i = 0; i < this.history2.size(); ++i) {
         Annotation annotation = this.history2.get(i);
         if (annotation instanceof RouteLayer) {
            RouteLayer routeLayer = (RouteLayer) annotation;
            routeLayer.track.setMode(mode);
            routeLayer.track.ensureIndex(true);
         } else if (annotation instanceof MarkerAnnotation) {
            ((MarkerAnnotation) annotation).item.model.setMode(mode);
         }
      }
   }

   public boolean addGrid(int x, int y, int width, int height, int columns, int rows, int color) {
      this.markDirty();
      AbstractAnnotation grid = new GridAnnotation(this, x, y, width, height, columns, rows, color);
      this.history2.addElement(grid);
      // Selection follows dirty3, as it does for markers. The method always returns true.
      grid.selected = this.dirty3;
      GameEngine.uiManager.refresh();
      this.refreshToolbar();
      return true;
   }

   public void resetToolbar() {
      GameEngine.uiManager.addListener(this.mapView);
      this.mapView.getRootItem().clearItems();
      this.mapView.setRoot(null);
      GameEngine.uiManager.refresh();
   }

   public void openRoutePanel(GeoPoint point) {
      GameEngine.registerScene(new EditRoutePanel(point, this));
   }

   // Inserts each point into the base route whose time range fits it.
   public void distributePoints(Vector<TrackPoint> points, MoveFilter filter) {
      // A null or empty list changes nothing and does not mark the editor dirty.
      if (points != null && points.size() != 0) {
         this.markDirty();
         Vector<RouteLayer> routes = this.collectRoutes();
         int count = routes.size();
         int position = 0;
         Iterator<TrackPoint> iterator = points.iterator();
         // With exactly one route, every point goes to it whatever its time. Each search starts at
         // the position returned for the previous point. With zero routes the loop below finds
         // nothing, so the points are dropped, although the editor was already marked dirty.
         if (count == 1) {
            while (iterator.hasNext()) {
               TrackPoint point = iterator.next();
               position = routes.firstElement().track.insertSorted(position, point, filter);
            }
         } else {
            while (iterator.hasNext()) {
               TrackPoint point = iterator.next();
               Track later = null;

               // Walks routes from the latest start down to the earliest. `later` holds the
               // nearest later non-empty route, so each route knows where its time slot ends.
               // Empty tracks are skipped and never become `later`.
               for (int i = routes.size() - 1; i >= 0; --i) {
                  Track track = routes.get(i).track;
                  if (track.count() != 0) {
                     if (later == null) {
                        if (point.time > track.minTime) {
                           track.insertSorted(0, point, filter);
                        }
                     } else {
                        int time = point.time;
                        int laterStart = later.minTime;
                        // The earliest route has no lower bound, so points before every start time
                        // land in it. Other routes take only times strictly between their own
                        // start and the next route's start. With starts 100, 200 and 300: time 50
                        // and time 150 go to the first route, 250 to the second, and 350 to the
                        // third. A time equal to any start except the first (here 200 or 300) is
                        // inserted nowhere.
                        if (i == 0 ? time < laterStart : time < laterStart && time > track.minTime) {
                           track.insertSorted(0, point, filter);
                        }
                     }

                     later = track;
                  }
               }
            }
         }
      }
   }

   void openWaypointScreen(GeoPoint point) {
      Anchor anchor = new Anchor();
      // The point's index becomes the anchor altitude. gpsCoord is true only when that value is
      // non-zero.
      int alt = anchor.alt = point.index;
      anchor.location = point;
      anchor.gpsCoord = alt != 0;
      anchor.creatorId = GameEngine.settings.userId;
      anchor.anchorId = GeoFormat.nextId();
      // Seconds since the epoch, truncated to int.
      anchor.createTime = (int) (System.currentTimeMillis() / 1000L);
      EventListener listener = new EventListener() {
         @Override
         public void onAdd(Anchor added) {
            Waypoint waypoint = new Waypoint(added);
            MapEditor.this.addWaypoint(waypoint);
         }

         @Override
         public void onRemove(Anchor removed) {
         }
      };
      // The new anchor turns into a waypoint only through onAdd. Removal callbacks are ignored.
      GameEngine.registerScene(new WaypointScreen(listener, anchor, null, null, false, false, false));
   }

   public void addPoint(int time, GeoPoint point) {
      this.markDirty();
      Track track = this.findBestSheet();
      // When findBestSheet returns no track, an empty one is registered as a route and made active
      // before the point is added.
      if (track == null) {
         track = new Track();
         this.addRoute(track);
      }

      track.addTimedPoint(time, point.index, point);
   }

   public void addGraphWithPoint(GeoPoint point) {
      OverlayOptions options = new OverlayOptions();
      AbstractAnnotation graph = this.addGraph(options);
      graph.setVisible(true);
      graph.selected = true;
      options.track.appendPoint(null, point);
      this.refreshToolbar();
   }

   public boolean isDirty3() {
      return this.dirty3;
   }

   void pushAction(EditAction action) {
      Stack<EditAction> stack = this.history;
      if (stack != null) {
         stack.push(action);
         // The toolbar is refreshed only when the stack goes from empty to one entry. Later pushes
         // leave it alone. Nothing is recorded when history is null.
         if (this.history.size() == 1) {
            this.refreshToolbar();
         }
      }
   }

   /**
    * Undo availability comes from the active route alone, not from the history stack.
    */
   public boolean canUndo() {
      RouteLayer route = this.getActiveRoute();
      return route != null && route.canUndo();
   }

   void recordRangeEdit(RouteLayer route, int start, int end) {
      if (this.history != null) {
         this.pushAction(new RangeAction(route, start, end));
      }
   }

   public boolean canRedo() {
      RouteLayer route = this.getActiveRoute();
      return route != null && route.canRedo();
   }

   void recordIndexEdit(RouteLayer route, Vector<Integer> indices) {
      if (this.history != null) {
         this.pushAction(new RangeAction(route, indices));
      }
   }
}
