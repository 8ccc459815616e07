/*
 * Edits one map layer made of route, graph, grid and waypoint-marker annotations, kept in an
 * ActionHistory whose last element is the active one that menus, toolbar buttons and touch
 * handlers act on. Content is read from a GpsFile, either by path through reloadParts or from
 * bytes, and written back by saveTrack, serialize and exportItem. Touch input runs as canMove for
 * the press, isOver for each move and isHit for the release, with isInBounds for taps and
 * canSelect for long presses; these share draggedPoint, boxSelecting, the down and drag-end
 * coordinates and selectedIndices. Menu and toolbar entries carry numeric ids that onEvent
 * dispatches; many edits first push an EditAction onto history, which id 178 pops to undo, and
 * call markDirty, which records a change only while editing is on.
 */
package app.editor;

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
import app.anchor.AnchorManager;
import app.drawing2.CanvasPainter;
import app.map4.ComponentFilter;
import app.overlay.GridModel;
import app.overlay.OverlayOptions;
import app.poi.SceneItem;
import app.track3.TrackRecorder;
import app.track3.TrackInfoDialog;
import app.util.Base64Codec;
import app.storage.StorageService;
import app.ui2.ItemListView;
import app.ui2.NamedItem;
import app.ui3.ColorListener;
import app.ui3.ColorPicker;
import app.ui3.Dismissable;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.Pair;
import java.util.Comparator;
import app.chat2.AlertCallback;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.ProgressDialog;
import app.poi.TextCallback;
import app.util.RecordStore;
import app.events.SessionListener;
import app.map2.TileCache;
import app.map.NavigationLauncher;
import app.geo.mark.NavigationEngine;
import app.poi.SceneHost;
import app.util.DateUtil;
import license.LicenseManager;
import terrain.hillshade.HillshadeCache;
import app.catalog.SentenceBundle;
import app.json.Request;
import app.json.ResponseListener;
import app.slot.SharedSlot;
import app.track3.PrinterMenuNode;
import app.util.ApiService;
import geo.Projection;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;
import app.ui2.Component;
import app.util.KeyMapConfig;

/**
 * Layer of map annotations, where the last element is the active one and receives
 * input. It also keeps a stack of edit actions.
 */
public class MapEditor extends ElementLayer implements Listener {

   // The last element is the active one.
   class ActionHistory<T extends Annotation> extends Vector<Annotation> {
      /**
       * Appending ends any drag on the element that was on top, then clears the newcomer's
       * selection. addRoute, addGraph, both addGrid methods and bringToFront go through here.
       * addWaypoint uses insertElementAt at index 0 instead, which Vector does not route through
       * this override, so a new marker skips both steps and never becomes the active element on
       * insertion.
       */
      @Override
      public void addElement(Annotation annotation) {
         if (this.size() > 0) {
            this.lastElement().endDrag();
         }

         // super.add appends without calling back into this override, so there is no recursion.
         super.add(annotation);
         annotation.clearSelection();
      }

      /**
       * Removes the element from wherever it sits and re-appends it through addElement, so the old
       * top ends its drag and the raised element becomes active with its selection cleared.
       * syncPanel then points any open editing panel at the new top. The element is appended even
       * if it was not in the list before.
       */
      public void bringToFront(Annotation annotation) {
         super.remove(annotation);
         this.addElement(annotation);
         MapEditor.this.syncPanel();
      }

      /**
       * Removing the active element ends its drag first and clears the selection of the element
       * that becomes the new top; removing any other element leaves the top alone. On an empty
       * list get(size() - 1) is get(-1), which throws, so callers must not discard from an empty
       * editor.
       */
      public void discard(Annotation annotation) {
         if (annotation == this.get(this.size() - 1)) {
            annotation.endDrag();
            super.remove(annotation);
            if (this.size() > 0) {
               this.lastElement().clearSelection();
            }
         } else {
            super.remove(annotation);
         }
      }
   }

   /**
    * Clone of the single point grabbed by canMove, taken before the drag moves it, so isHit can
    * push a PointEditAction holding the old position.
    */
   TrackPoint draggedCopy;
   /**
    * Clones of every box-selected point, in selectedIndices order, taken when a multi-point drag
    * starts; isHit hands them to a MultiEditAction.
    */
   ArrayList<TrackPoint> selectionCopies;
   /**
    * Screen position where a box selection started; it stays fixed while dragEndX and dragEndY
    * follow the finger through isOver.
    */
   int downX;
   int downY;
   int dragEndX;
   int dragEndY;
   public boolean enabled = true;
   /**
    * Undo stack. pushAction and the record helpers skip recording when it is null; id 178 pops and
    * undoes the newest entry, and refreshToolbar picks the undo icon from whether it is empty.
    */
   Stack<EditAction> history = new Stack<>();
   /**
    * Bottom toolbar rebuilt by refreshToolbar; it is given this editor as listener, so its buttons
    * arrive in onEvent.
    */
   public ItemListView toolbar = new ItemListView();
   /**
    * Draw and input order of all annotations. Within each of setPaint's type passes, index 0 is
    * drawn first, and the last element is the active one that menus, tools and deletes target.
    */
   private ActionHistory<Annotation> annotations = new ActionHistory<>();
   /**
    * Written as the GpsFile description by saveTrack, exportItem and serialize.
    */
   String title = "";
   /**
    * Edit mode. markDirty only counts changes while it is set, and it gates the editing toolbar,
    * point insertion in isInBounds and many menu entries.
    */
   boolean editing = false;
   /**
    * Set by markDirty while editing; setEditing(false) prompts to save or revert while it is set,
    * and saveTrack clears it on every call.
    */
   boolean unsaved = false;
   final boolean fromBytes;
   public boolean showGrid;
   /**
    * When false, isLocked reports true, which hides share entries in buildMenu, and point edit
    * entries for a selected route are left out.
    */
   public boolean allowsEditing;
   public boolean scrollTo;
   /**
    * Gates the split entry (150) in buildMenu and the track-menu button (176) in refreshToolbar.
    */
   public boolean allowsSplit;
   /**
    * When set, the selected-route toolbar ends with a 120 close button.
    */
   public boolean autoLayout;
   /**
    * Adds submit and save buttons to the selected-route toolbar, and makes canSelect offer only
    * the limited point menu.
    */
   public boolean canSubmit;
   /**
    * Together with canSubmit, adds the 111 save button when the input state's current name differs
    * from this editor's name.
    */
   public boolean armed;
   /**
    * Lets buildMenu offer the 111 save or share entry.
    */
   public boolean recording;
   /**
    * Stops setEditing(true) from refreshing the toolbar and hides the general editing toolbar.
    */
   public boolean compactMode;
   /**
    * When set, show() centres and fits the map on all content.
    */
   public boolean animate;
   /**
    * When set, markFinished saves pending edits before tearing down.
    */
   public boolean debugOverlay;
   public boolean allowDrag;
   /**
    * Chooses showTrackMenu's layout: the full set of track tools ending with 171, or only the 178
    * undo entry.
    */
   public boolean allowResize;
   /**
    * Non-zero means the track is published (isPublished), which hides share entries; id 111 passes
    * it as the page to download or request.
    */
   public int pageIndex;
   /**
    * With a non-zero pageIndex, id 111 downloads the track instead of querying the server.
    */
   public boolean autoSave;
   /**
    * Shared popup reused by tryPick, pickGrid, pickSegment and buildMenu; each clears its root
    * items before adding its own, so only one of these menus exists at a time.
    */
   private ItemListView drawState;
   /**
    * Constant ids equal to the numbers in their names, set in each constructor; onEvent and the
    * menu builders use the literal ids rather than these fields.
    */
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
   /**
    * A fifth of the body font height, computed in each constructor.
    */
   int defaultFontSize;
   /**
    * Storage path of the loaded track; null for editors built from bytes or from a plain name.
    * Null makes ids 105 and 190 to 192 show a message instead of acting, and changes the save and
    * share entries buildMenu offers.
    */
   public String fileName;
   Vector<MenuItem> itemsA;
   /**
    * Extra entries registered through addToolbarItem; they are appended both to the editing
    * toolbar and to every popup buildMenu shows.
    */
   Vector<MenuItem> toolbarItems;
   /**
    * Set by id 158. While set, a press on a selected route or graph starts a box selection, and id
    * 157 only clears it; refreshToolbar clears it whenever no route or graph is selected on top.
    */
   boolean selectMode;
   /**
    * Last panel opened by openEditor or createPanel; a new panel destroys it first for grids,
    * graphs and routes, and syncPanel rebinds it when the top changes.
    */
   Dismissable currentPanel;
   /**
    * Point being moved between canMove and isHit; isOver moves it and isHit sets it back to null,
    * so non-null means a point drag is under way.
    */
   GeoPoint draggedPoint;
   /**
    * Track index of draggedPoint; for freehand drawing it is also the index after which the new
    * run of points starts.
    */
   int draggedIndex;
   boolean boxSelecting;
   /**
    * Track indices found inside the last box selection, filled by isHit from the highest index
    * down. isInBounds clears them on each tap, and setPaint drops them when the top is no longer a
    * visible route or graph.
    */
   Vector<Integer> selectedIndices;
   /**
    * Screen position of the last freehand point; isOver adds the next point once the finger is
    * more than four line heights away from it, measured as horizontal plus vertical distance.
    */
   int anchorX;
   int anchorY;
   /**
    * Element whose point or marker is being placed, set by ids 121 and 122; setPosition moves it
    * and finishPendingEdit commits and clears it.
    */
   Annotation activeElement;
   final int hoverStep;
   final int maxEntries;
   /**
    * Scene host shared by every editor because it is static; only the first constructor call fills
    * it from GameEngine.getNetworkManager.
    */
   static SceneHost provider;
   StorageService manager;

   /**
    * Builds an editor for a stored track path. The path must be at least 11 characters long, since
    * 7 are cut from the front and 4 from the end for the display name; a 20-character path keeps
    * characters 7 to 15. A null path throws from substring.
    */
   public MapEditor(String fileName) {
      // The field setup from here down to maxEntries is repeated word for word in the other two
      // constructors, so a change of default has to be made in all three.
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
      this.toolbarItems = new Vector<>();
      this.selectMode = false;
      this.currentPanel = null;
      this.draggedPoint = null;
      this.draggedIndex = 0;
      this.boxSelecting = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      // Only the first editor built fills the static provider; later ones reuse it.
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      // Name without its 7-character prefix and 4-character extension.
      this.setName(fileName.substring(7, fileName.length() - 4));
      // fileName is assigned before reloadParts, which does nothing while it is null; the load
      // also sorts routes to the end of the list.
      this.fileName = fileName;
      this.reloadParts();
      this.drawState.setViewMode(1);
      // After loading, raises the topmost route if the top element is not a route, so a route is
      // active whenever one exists.
      this.moveToEnd();
   }

   /**
    * Builds an editor from either a bare display name or a stored path. With a bare name the list
    * stays empty, so moveToEnd has nothing to raise and the editor starts blank.
    */
   public MapEditor(String name, boolean plainName) {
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
      this.toolbarItems = new Vector<>();
      this.selectMode = false;
      this.currentPanel = null;
      this.draggedPoint = null;
      this.draggedIndex = 0;
      this.boxSelecting = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      // When plainName is true, the name itself is the source and null becomes "". No fileName is kept
      // and no parts are reloaded. When plainName is false, the same name rules as the one-argument
      // constructor apply.
      if (plainName) {
         this.setName(name == null ? "" : name);
         this.fileName = null;
      } else {
         this.setName(name.substring(7, name.length() - 4));
         this.fileName = name;
         this.reloadParts();
      }

      this.drawState.setViewMode(1);
      this.moveToEnd();
   }

   /**
    * Builds an editor from serialized GpsFile bytes under the given name, with no backing file, so
    * fileName stays null. Null data leaves the editor empty, and the log line then reports a
    * length of 0.
    */
   public MapEditor(String name, byte[] data) {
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
      this.toolbarItems = new Vector<>();
      this.selectMode = false;
      this.currentPanel = null;
      this.draggedPoint = null;
      this.draggedIndex = 0;
      this.boxSelecting = false;
      this.selectedIndices = new Vector<>();
      this.anchorX = 0;
      this.anchorY = 0;
      this.activeElement = null;
      this.hoverStep = 12582912;
      this.maxEntries = 49152;
      if (provider == null) {
         provider = GameEngine.getNetworkManager();
      }

      this.setName(name);
      this.fileName = null;
      if (data != null) {
         // loadItems appends routes, grids and graphs in file order and inserts markers at the
         // bottom, so the last route, grid or graph read ends up on top.
         this.loadItems(new GpsFile(new ByteArrayInputStream(data)));
         if (this.annotations.size() > 0) {
            Annotation first = this.annotations.firstElement();
            // Make sure a route ends up as the active element.
            if (!(this.annotations.lastElement() instanceof RouteLayer) && first instanceof RouteLayer) {
               // Only the first element is tested here; a route further down the list is left to
               // moveToEnd, which runs just below.
               this.annotations.bringToFront(first);
               GameEngine.uiManager.refresh();
            }
         }
      }

      this.drawState.setViewMode(1);
      this.moveToEnd();
      GameEngine.logWarning("Load Finish : " + name + " " + (data == null ? 0 : data.length));
   }

   /**
    * Inserts at index 0, the bottom of the list, so a new marker never becomes the active element
    * and the current top keeps its drag. A visible marker's view is also added to the base layer's
    * list, which deleteAnnotation undoes with removeElement.
    */
   public MarkerAnnotation addWaypoint(Waypoint waypoint) {
      this.markDirty();
      MarkerAnnotation marker = new MarkerAnnotation(this, waypoint);
      this.annotations.insertElementAt(marker, 0);
      // The new marker's selection follows editing. It is added to the list view only if it is
      // visible.
      marker.setSelected(this.editing);
      GameEngine.uiManager.refresh();
      if (marker.isVisible()) {
         super.addToList(marker.view);
      }

      this.refreshToolbar();
      return marker;
   }

   /**
    * Returns the track of the topmost element whose handleSize is 0; the cast requires every such
    * element to be a RouteLayer. Returns null when no element has handleSize 0.
    */
   public Track findTopTrack() {
      for (int i = this.annotations.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.annotations.get(i);
         if (annotation.handleSize == 0) {
            return ((RouteLayer) annotation).track;
         }
      }

      return null;
   }

   /**
    * Rebuilds the toolbar, then clears the selection of the top element when there is one.
    */
   public void refreshState() {
      this.refreshToolbar();
      if (this.getHistorySize() > 0) {
         this.getLastEntry().clearSelection();
      }
   }

   /**
    * Wraps the options in a GraphView, switches its track to the provider's current coordinate
    * mode, and appends it as the new active element.
    */
   public GraphView addGraph(OverlayOptions options) {
      this.markDirty();
      GraphView graphView = new GraphView(this, options);
      graphView.item.track.setMode(provider.getMode2());
      this.annotations.addElement(graphView);
      this.refreshToolbar();
      return graphView;
   }

   /**
    * Same top-down search as findTopTrack, returning the layer instead of its track.
    */
   public RouteLayer findBaseRoute() {
      for (int i = this.annotations.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.annotations.get(i);
         if (annotation.handleSize == 0) {
            return (RouteLayer) annotation;
         }
      }

      return null;
   }

   /**
    * Before the base layout runs, the toolbar is centred horizontally and placed four line heights
    * above the bottom of the UI bounds, less the UI manager's position offset. Nothing moves while
    * the toolbar is hidden.
    */
   @Override
   public void setCellSize(int width, int height) {
      if (!GameEngine.toolbarHidden) {
         ItemListView view = this.toolbar;
         if (view != null) {
            IntRect bounds = GameEngine.uiManager.bounds;
            view.setPosition(bounds.x + bounds.width / 2, bounds.y + bounds.height - GameEngine.lineHeight * 4 - GameEngine.uiManager.getPosition());
         }
      }

      super.setCellSize(width, height);
   }

   /**
    * Refreshes the track's derived data, wraps it in a RouteLayer in the provider's current
    * coordinate mode, and appends it as the active element.
    */
   public RouteLayer addRoute(Track track) {
      this.markDirty();
      track.refresh();
      RouteLayer route = new RouteLayer(this, track);
      route.track.setMode(provider.getMode2());
      this.annotations.addElement(route);
      this.refreshToolbar();
      return route;
   }

   // Base-level routes, ordered by ascending start time.
   public Vector<RouteLayer> collectRoutes() {
      Vector<RouteLayer> routes = new Vector<>();

      for (int i = this.annotations.size() - 1; i >= 0; --i) {
         AbstractAnnotation annotation = (AbstractAnnotation) this.annotations.get(i);
         if (annotation instanceof RouteLayer) {
            RouteLayer route = (RouteLayer) annotation;
            if (annotation.handleSize == 0) {
               // Insertion sort: the route goes in front of the first collected route with a
               // strictly later minTime, so equal start times keep the top-down scan order.
               // Example: minTimes 50, 10, 30 met in that order give [50], then [10, 50], then
               // [10, 30, 50].
               for (int j = 0; j < routes.size(); ++j) {
                  if (routes.get(j).track.minTime > route.track.minTime) {
                     routes.insertElementAt(route, j);
                     // Clearing the reference marks the route as placed, so it is not appended
                     // again after the loop.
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

   /**
    * Re-applies the provider's coordinate mode to every route track, rebuilding its index, and
    * converts each marker's location; graphs and grids are left as they are.
    */
   public void refreshTracks() {
      byte mode = provider.getMode2();

      for (int i = 0; i < this.annotations.size(); ++i) {
         Annotation annotation = this.annotations.get(i);
         if (annotation instanceof RouteLayer) {
            RouteLayer routeLayer = (RouteLayer) annotation;
            routeLayer.track.setMode(mode);
            routeLayer.track.ensureIndex(true);
         } else if (annotation instanceof MarkerAnnotation) {
            ((MarkerAnnotation) annotation).item.location.convertTo(mode);
         }
      }
   }

   /**
    * Builds a grid from raw parameters and appends it as the active element.
    */
   public boolean addGrid(int startX, int startY, int spacing, int rows, int cols, int lineColor, int labelColor) {
      this.markDirty();
      AbstractAnnotation grid = new GridAnnotation(this, startX, startY, spacing, rows, cols, lineColor, labelColor);
      this.annotations.addElement(grid);
      // Selection follows editing, as it does for markers. The method always returns true.
      grid.selected = this.editing;
      GameEngine.uiManager.refresh();
      this.refreshToolbar();
      return true;
   }

   /**
    * Closes the toolbar, empties its items and returns its navigation to the root menu;
    * refreshToolbar calls this when another layer is root, so the toolbar then shows none of this
    * editor's buttons.
    */
   public void resetToolbar() {
      this.toolbar.close();
      this.toolbar.getRootItem().clearItems();
      this.toolbar.resetToRoot();
      GameEngine.uiManager.refresh();
   }

   public void openRoutePanel(GeoPoint point) {
      GameEngine.registerScene(new EditRoutePanel(point, this));
   }

   // Inserts each point into the base route whose time range fits it.
   public void addTracks(Vector<TrackPoint> points, MoveFilter filter) {
      if (points != null && points.size() != 0) {
         this.markDirty();
         Vector<RouteLayer> routes = this.collectRoutes();
         int count = routes.size();
         int position = 0;
         Iterator<TrackPoint> iterator = points.iterator();
         // With a single route every point goes into it, and each insert starts from the position
         // the previous insert returned.
         if (count == 1) {
            while (iterator.hasNext()) {
               TrackPoint point = iterator.next();
               position = routes.firstElement().track.insertSorted(position, point, filter);
            }
         } else {
            // With several routes, the list runs from the latest start back to the earliest, and
            // later holds the last non-empty track visited. The latest route takes points after
            // its start, a middle route points after its start and before the next start, and the
            // earliest route (i == 0) any point before the next start. Example: starts 100, 200
            // and 300; a point at 250 goes only to the route starting at 200, one at 50 to the
            // first route.
            while (iterator.hasNext()) {
               TrackPoint point = iterator.next();
               Track later = null;

               for (int i = routes.size() - 1; i >= 0; --i) {
                  Track track = routes.get(i).track;
                  // Empty tracks take no points and do not become later, so the next non-empty
                  // route is compared against the one before them.
                  if (track.count() != 0) {
                     if (later == null) {
                        if (point.time > track.minTime) {
                           track.insertSorted(0, point, filter);
                        }
                     } else {
                        int time = point.time;
                        int laterStart = later.minTime;
                        // A point whose time equals a later route's start, such as 200 in the
                        // example above, meets none of these tests and is not inserted.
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

   /**
    * Builds a new anchor at the point and opens a waypoint screen on it; only when the screen
    * reports the anchor added does a marker join this editor, and removal is ignored. point.index
    * becomes the anchor's alt, and any non-zero value marks it as a GPS coordinate. createTime is
    * in whole seconds.
    */
   void openWaypointScreen(GeoPoint point) {
      Anchor anchor = new Anchor();
      int alt = anchor.alt = point.index;
      anchor.location = point;
      anchor.gpsCoord = alt != 0;
      anchor.creatorId = GameEngine.settings.userId;
      anchor.anchorId = GeoFormat.nextId();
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
      GameEngine.registerScene(new WaypointScreen(listener, anchor, null, null, false, false, false));
   }

   /**
    * Adds a timed point to the track findBestSheet chooses, creating and adding an empty route
    * first when there is no base-level route. point.index is passed along with the time.
    */
   public void addPoint(int time, GeoPoint point) {
      this.markDirty();
      Track track = this.findBestSheet();
      if (track == null) {
         track = new Track();
         this.addRoute(track);
      }

      track.push(time, point.index, point);
   }

   /**
    * Starts a new graph, shown and selected, and adds one initial point to the options' track
    * after addGraph has wrapped them.
    */
   public void addGraphWithPoint(GeoPoint point) {
      OverlayOptions options = new OverlayOptions();
      AbstractAnnotation graph = this.addGraph(options);
      graph.setVisible(true);
      graph.selected = true;
      options.track.addPointNamed(null, point);
      this.refreshToolbar();
   }

   public boolean isEditing() {
      return this.editing;
   }

   /**
    * Pushes the action and rebuilds the toolbar only on the push that takes the stack from empty
    * to one entry, which is when refreshToolbar switches the undo icon from undo3 to undo2.
    */
   void pushAction(EditAction action) {
      Stack<EditAction> stack = this.history;
      if (stack != null) {
         stack.push(action);
         if (this.history.size() == 1) {
            this.refreshToolbar();
         }
      }
   }

   /**
    * Asks the active route itself, not this editor's history stack; false when the top is not a
    * route.
    */
   public boolean canUndo() {
      RouteLayer route = this.currentGroup();
      return route != null && route.canUndo();
   }

   /**
    * Callers pass the first and last index the coming removal affects, both included; removePoint
    * passes the same index twice and cropToRange records the tail and the head as two ranges.
    */
   void recordRangeEdit(RouteLayer route, int start, int end) {
      if (this.history != null) {
         this.pushAction(new RangeAction(route, start, end));
      }
   }

   public boolean canRedo() {
      RouteLayer route = this.currentGroup();
      return route != null && route.canRedo();
   }

   /**
    * Records the index list before deleteSelectedPoints removes those points.
    */
   void recordIndexEdit(RouteLayer route, Vector<Integer> indices) {
      if (this.history != null) {
         this.pushAction(new RangeAction(route, indices));
      }
   }

	/**
	 * Changes an existing grid in place; unlike addGrid it pushes no undo entry and does not
	 * refresh the toolbar. Always returns true.
	 */
	public boolean applyParams(
			GridAnnotation g,
			int startX,
			int startY,
			int spacing,
			int rows,
			int cols,
			int lineColor,
			int labelColor) {
		markDirty();
		g.setGrid(startX, startY, spacing, rows, cols);
		g.setColor(lineColor);
		g.setLabelColor(labelColor);
		return true;
	}

	/**
	 * Returns at once when the top is already a route; otherwise raises the topmost route below it
	 * and rebuilds the toolbar. With zero or one element nothing changes, even when that one
	 * element is not a route.
	 */
	void moveToEnd() {
		if (annotations.size() > 1) {
			if (annotations.lastElement() instanceof RouteLayer) {
				return;
			}
			for (int i = annotations.size() - 2; i >= 0; i--) {
				if (annotations.get(i) instanceof RouteLayer) {
					Annotation route = annotations.get(i);
					annotations.bringToFront(route);
					refreshToolbar();
					return;
				}
			}
		}
	}

	/**
	 * Adds a 152 submenu listing every other editor that is in edit mode and whose name is not
	 * string 671. Each entry's tag is that editor, which onEvent 152 passes to exportItem as the
	 * copy target; if the parent entry itself fires, its tag is null and the copy is saved as a
	 * new track file instead. Nothing is added when no editor qualifies.
	 */
	public void addLinkMenu(MenuItem menu) {

		Vector<SceneItem> rootLayers = GameEngine.getNetworkManager().getItemsOfType(
				new ComponentFilter() {
					@Override
					public boolean matches(SceneItem item) {
						return item instanceof MapEditor && item != MapEditor.this
							&& ((MapEditor) item).isEditing()
							&& !item.getName().equals(GameEngine.getLocalizedString(671));
					}
				});

		if ((rootLayers != null) && (rootLayers.size() > 0)) {
			MenuItem links = menu.addItemWithAction(152, GameEngine.getLocalizedString(1454), this);
			for (SceneItem r: rootLayers) {
				String name = r.getName();
				// Entry labels are cut to 16 characters; the tag still refers to the full editor.
				if (name.length() > 16) {
					name = name.substring(0, 16);
				}
				MenuItem mi = links.addItemWithAction(152, name, this);
				mi.tag = r;
			}
		}
	}

	/** The editor is the map's top item and its route's replay runs (or is paused), as RouteEditorScreen.handleTouch
	 *  tests its focus and playback: the replay menu's 109 and 110 need the running animation. */
	boolean isAtRoot() {
		RouteLayer route = currentGroup();
		return provider.getRoot() == this && route != null && route.hasAnimation();
	}

	// Hit-tests the annotations at a screen point and opens the matching menu
	boolean tryPick(int x, int y) {
		// A hidden or empty editor reports no hit, so the tap is left to other layers.
		if (!visible || annotations.size() == 0) {
			return false;
		}

		// A point or marker still being placed is committed first, so any tap ends its placement.
		finishPendingEdit();
		// At the root level (the editor on top of the map, its route replaying) the replay's own
		// menu replaces hit-testing; the call reports a hit even when no menu is shown.
		if (isAtRoot()) {
			// When sscbtEnabled is set, the replay menu is skipped but the tap is still consumed.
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
		int vlim = GameEngine.bodyFont.getLineHeight() / 8;
		// Half the body font size sets the pick tolerance; with a 16 px font hlim is 8, so touchArea
		// is a 16 x 16 square centred on the tap.
		int hlim = GameEngine.bodyFont.getLineHeight() / 2;

		// pickObjectAt converts screen to map coordinates. mapArea runs from corner a to corner b,
		// so its width and height are positive only when map y grows opposite to screen y.
		IntPoint a = provider.pickObjectAt(x - hlim, y + hlim);
		IntPoint b = provider.pickObjectAt(x + hlim, y - hlim);
		IntRect mapArea = new IntRect(a.x, a.y, b.x - a.x, b.y - a.y);
		IntRect touchArea = new IntRect(x - hlim, y - hlim, 2 * hlim, 2 * hlim);
		// c and e repeat the same two conversions as a and b.
		IntPoint c = provider.pickObjectAt(x - hlim, y + hlim);
		IntPoint e = provider.pickObjectAt(x + hlim, y - hlim);
		// Same corners as mapArea, widened by one unit on every side.
		IntRect hitArea = new IntRect(c.x - 1, c.y - 1, e.x - c.x + 2, e.y - c.y + 2);

		// Test for direct hit on active layer first
		boolean isRoot = provider.getRoot() == this;
		// When this editor is root, a selected route or graph on top gets the first chance, ahead
		// of the ordered scans below.
		if (isRoot) {
			Annotation n = annotations.lastElement();
			if (n.isSelected()) {
				if (n instanceof RouteLayer) {
					if (handleRouteClick((RouteLayer) n, x, y, touchArea, mapArea, hitArea, isRoot)) {
						refreshToolbar();
						return true;
					}
				} else if (n instanceof GraphView) {
					if (pickSegment((GraphView) n, x, y, hitArea, isRoot)) {
						refreshToolbar();
						return true;
					}
				}
			}
		}

		// Then routes from the top down, then grids, then graphs; the first hit wins and refreshes
		// the toolbar. isRoot is passed as handleRouteClick's apply argument, so while another
		// layer is root a route hit only consumes the event.
		for (i = annotations.size() - 1; i >= 0; i--) {
			Annotation n = annotations.get(i);
			if (n instanceof RouteLayer) {
				if (handleRouteClick((RouteLayer) n, x, y, touchArea, mapArea, hitArea, isRoot)) {
					refreshToolbar();
					return true;
				}
			}
		}

		for (i = annotations.size() - 1; i >= 0; i--) {
			Annotation n = annotations.get(i);
			if (n instanceof GridAnnotation) {
				if (pickGrid((GridAnnotation) n, x, y, isRoot)) {
					refreshToolbar();
					return true;
				}
			}
		}

		for (i = annotations.size() - 1; i >= 0; i--) {
			Annotation n = annotations.get(i);
			if (n instanceof GraphView) {
				if (pickSegment((GraphView) n, x, y, hitArea, isRoot)) {
					refreshToolbar();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * unsaved is only ever set while editing is on; outside that mode edits leave it unchanged.
	 */
	public void markDirty() {
		if (editing) {
			unsaved = true;
		}
	}

	/**
	 * Draws only annotations that are visible and intersect the provider's cursor rectangle. Three
	 * passes over the list draw graphs, grids and routes in that order, so any route paints above
	 * any graph or grid whatever their list positions. The base layer's items follow, then the
	 * box-selection rectangle and the selected-point circles on top.
	 */
	@Override
	public void setPaint(CanvasPainter g, boolean drawBackground) {
		// Do not paint when hidden
		if (!visible) {
			return;
		}

		IntRect cursor = provider.getCursor();
		int i;

		// Graphs first, then grids, then routes
		for (i = 0; i < annotations.size(); i++) {
			Annotation n = annotations.get(i);
			if (n.isVisible()
					&& (n instanceof GraphView)
					&& n.intersects(cursor)) {
				// Only the top element, and only while this editor is the network manager's root,
				// draws as interactive.
				boolean interactive = i == annotations.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				n.draw(g, drawBackground, interactive);
			}
		}

		for (i = 0; i < annotations.size(); i++) {
			Annotation n = annotations.get(i);
			if (n.isVisible()
					&& (n instanceof GridAnnotation)
					&& n.intersects(cursor)) {
				// interactive marks the top element, and only while the network manager's root is this
				// editor.
				boolean interactive = i == annotations.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				n.draw(g, drawBackground, interactive);
			}
		}

		for (i = 0; i < annotations.size(); i++) {
			Annotation n = annotations.get(i);
			if (n.isVisible() && (n instanceof RouteLayer)
					&& n.intersects(cursor)) {
				boolean interactive = i == annotations.size() - 1
						&& GameEngine.getNetworkManager().getRoot() == this;
				// A route below the top still draws as interactive while its track is the one the
				// audio manager's recorder is writing.
				if (!interactive) {
					TrackRecorder recorder = GameEngine.getAudioManager().getRecorder();
					interactive = recorder != null && ((RouteLayer) n).track == recorder.track;
				}

				((RouteLayer) n).fullRedraw = getName().equals(
						GameEngine.getLocalizedString(649));
				n.draw(g, drawBackground, interactive);
			}
		}

		super.setPaint(g, drawBackground);

		// selection rectangle
		if (boxSelecting) {
			// Normalises the drag to a top-left corner and a positive size; downY holds the
			// drag's start y. With downX 50 and dragEndX 20, x0 is 20 and the width 30.
			int x0 = dragEndX > downX ? downX : dragEndX;
			int y0 = dragEndY > downY ? downY : dragEndY;
			int x1 = dragEndX > downX ? dragEndX - downX : downX - dragEndX;
			int y1 = dragEndY > downY ? dragEndY - downY : downY - dragEndY;
			// A half-transparent fill first, then a dark outline and a light one a pixel further
			// out.
			FileUtil.fillRectAlpha(g, x0, y0, x1, y1, 0x80808080);
			g.setFillColor(0x101010);
			g.strokeRect(x0, y0, x1, y1);
			g.setFillColor(0xe0d0e0);
			g.strokeRect(x0 - 1, y0 - 1, x1 + 2, y1 + 2);
		}

		// Each selected index still inside the top track gets a green disc with a grey rim, one
		// line height in radius, at the point's screen position; indices past the end are skipped,
		// not removed.
		if (selectedIndices.size() > 0) {
			Annotation note = annotations.lastElement();
			if (note.isVisible() && (note instanceof RouteLayer)) {
				Track tr = ((RouteLayer) note).track;
				int offset = GameEngine.lineHeight;
				for (int k = 0; k < selectedIndices.size(); k++) {
					int j = selectedIndices.get(k);

					if (tr.count() > j) {
						TrackPoint tp = tr.getChild(j);
						IntPoint screenPoint = provider.getPosition(tp);
						g.setFillColor(0xff00);
						g.fillArc(screenPoint.x - offset, screenPoint.y - offset, offset * 2, offset * 2, 0, 360);
						g.setFillColor(0x808080);
						g.drawArc(screenPoint.x - offset, screenPoint.y - offset, offset * 2, offset * 2, 0, 360);
					}
				}
			} else if (note.isVisible() && (note instanceof GraphView)) {
				Track tr = ((GraphView) note).item.track;
				int offset = GameEngine.lineHeight;
				for (int k = 0; k < selectedIndices.size(); k++) {
					int j = selectedIndices.get(k);

					if (tr.count() > j) {
						TrackPoint tp = tr.getChild(j);
						IntPoint screenPoint = provider.getPosition(tp);
						g.setFillColor(0xff00);
						g.fillArc(screenPoint.x - offset, screenPoint.y - offset, offset * 2, offset * 2, 0, 360);
						g.setFillColor(0x808080);
						g.drawArc(screenPoint.x - offset, screenPoint.y - offset, offset * 2, offset * 2, 0, 360);
					}
				}
			} else {
				selectedIndices.clear();
			}
		}
	}

	public void chooseColor(NamedItem item) {
		Object target;
		// Falls back to the active element when the item or its tag is missing; a route gets a
		// picker, any other element (an area, a grid) its panel (openEditor).
		if (item == null || (target = item.tag) == null) {
			target = annotations.lastElement();
		}
		AbstractAnnotation selected = (AbstractAnnotation) target;
		if (selected instanceof RouteLayer) {
			final RouteLayer layer = (RouteLayer) selected;
			// Each colour change pushes a SetIndexAction holding the old colour, then applies the
			// new one; if this track is the one being recorded, the colour is also stored as
			// setting TRC.
			ColorPicker picker = new ColorPicker(new ColorListener() {
				@Override
				public void onColorChanged(int color) {
					if (history != null) {
						pushAction(new SetIndexAction(layer, layer.track.color, -1));
					}
					markDirty();
					layer.track.color = color;
					if (GameEngine.getAudioManager().isRecording()) {
						Track recorded = GameEngine.getAudioManager().getRecorder().track;
						if (recorded == layer.track) {
							GameEngine.applySetting("TRC", layer.track.color);
						}
					}
				}
			}, true);
			int color = layer.track.color;
			picker.selectColour(color == -1 ? -1 : color);
			GameEngine.registerScene(picker);
		} else {
			// openEditor acts on the top element, not on the item's tag.
			openEditor(item);
		}
	}

	/**
	 * Tests a grid against a tap. While another layer is root, a hit detaches this editor from the
	 * provider and consumes the tap. A hit on a grid below the top only raises it, so a buried
	 * grid takes one tap to raise and another to open its menu.
	 */
	boolean pickGrid(GridAnnotation n, int x, int y, boolean isRoot) {
		if (n.hitTest(x, y)) {
			if (!isRoot) {
				provider.detachItem(this);
				return true;
			}

			// A hit on the current top opens its menu only when editing is on; otherwise the hit is
			// consumed silently.
			if (n == annotations.lastElement()) {
				if (editing) {
					MenuItem root = drawState.getRootItem();
					root.clearItems();
					// Every entry carries the grid as its tag: 120 toggles selection and shows its
					// current state as a check mark, 169 opens colour choice and 156 the delete
					// menu.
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

			annotations.bringToFront(n);
			refreshToolbar();
			return true;
		}
		return false;
	}

	/**
	 * Opens the editing panel for the top element by type. For grids, graphs and routes a previous
	 * panel that is still alive is destroyed first; for a marker, createPanel registers a new
	 * screen without destroying the old one, and may return null, which clears currentPanel. The
	 * item argument is not read.
	 */
	void openEditor(NamedItem item) {
		AbstractAnnotation n = (AbstractAnnotation) annotations.lastElement();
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

	/**
	 * Tests a graph against a tap. As the selected top of the root editor, a nearby vertex becomes
	 * the current point, a hit on a segment offers a 122 insert entry, and a hit anywhere on the
	 * area offers colour (169) and area (145). Otherwise it follows pickGrid's order of detach,
	 * raise, then menu.
	 */
	boolean pickSegment(GraphView n, int x, int y, IntRect hitArea, boolean isRoot) {
		int hotSpot[] = new int[3];
		if (isRoot && n.selected && n == annotations.lastElement()) {
			if (n.item.track.findNearestHit(provider.getOffset(), hitArea, hotSpot)) {
				int pointIndex = hotSpot[0];
				int segmentStart = hotSpot[1];
				// findNearestHit leaves the point index in hotSpot[0] and the segment start in
				// hotSpot[1]. A tap on the vertex that is already current falls through to the
				// segment test and still returns true.
				if (pointIndex >= 0 && n.item.track.currentIndex != pointIndex) {
					n.item.track.currentIndex = pointIndex;
					n.selectedIndex = pointIndex;
					return true;
				}
				if (segmentStart > 0) {
					// offer to insert a point on the segment
					IntPoint pick = provider.pickObjectAt(x, y);
					IntPoint p1 = n.item.track.getChild(segmentStart);
					IntPoint p2 = n.item.track.getChild(segmentStart + 1);
					// The tapped position is snapped onto the segment between children
					// segmentStart and segmentStart + 1; the menu tag carries that index and the
					// snapped point.
					IntPoint nearest = FileUtil.nearestPointOnSegment(pick.x, pick.y, p1.x, p1.y, p2.x, p2.y);
					pick.x = nearest.x;
					pick.y = nearest.y;
					MenuItem root = drawState.getRootItem();
					root.clearItems();
					root.addItemWithAction(122, GameEngine.getLocalizedString(596), this).tag = new Pair(new Integer(segmentStart), pick);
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
			// Same order as pickGrid: detach if not root, raise if not on top, menu only for the
			// top element.
			if (provider.getRoot() != this) {
				provider.detachItem(this);
				return true;
			}

			if (n != annotations.lastElement()) {
				annotations.bringToFront(n);
				refreshToolbar();
				return true;
			}
			MenuItem root = drawState.getRootItem();
			root.clearItems();
			// Editing adds select toggle (120) and convert to route (170); outside editing a 167
			// entry labelled from the input state opens the properties panel.
			if (editing) {
				root.addItemWithAction(120, GameEngine.getLocalizedString(613), this);
				root.addItemWithAction(170, GameEngine.getLocalizedString(646), this);
			}
			root.addItemWithAction(169, GameEngine.getLocalizedString(645), this);
			root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
			if (!editing) {
				root.addItemWithAction(167, GameEngine.inputState.getLabel(), this);
			}
			drawState.setPositionFrom(new IntPoint(x, y));
			GameEngine.uiManager.showPanel(drawState, true);

			return true;
		}
		return false;
	}

	/**
	 * Turns edit mode on and clears the top element's selection; a graph on top is then selected
	 * again, so a graph starts selected while a route does not. Needs a non-empty list, since
	 * getLastEntry returns null otherwise.
	 */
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

	/**
	 * Destroys every annotation and reads them again from fileName, dropping any unsaved edits;
	 * does nothing when there is no file. The sort keeps non-routes in their order ahead of all
	 * routes, and orders routes by maxTime from lowest to highest, so the route with the latest
	 * maxTime ends up last and active. Example: maxTimes 30, 10, 20 end as 10, 20, 30.
	 */
	public void reloadParts() {
		if (fileName == null) {
			return;
		}

		for (int i = 0; i < annotations.size(); i++) {
			Annotation n = annotations.get(i);
			n.destroy();
		}
		annotations.clear();

		GpsFile file = new GpsFile(fileName);
		loadItems(file);

		// Routes ordered by maxTime, highest first
		annotations.sort(new Comparator<Annotation>() {
			@Override
			public int compare(Annotation a_, Annotation b_) {
				if ((b_ instanceof RouteLayer) && !(a_ instanceof RouteLayer)) {
					return -1;
				}

				if ((a_ instanceof RouteLayer) && !(b_ instanceof RouteLayer)) {
					return 1;
				}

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

	/**
	 * Markers whose item has catalogId 33751040 get an OptionsScreen, and only while editing;
	 * every other marker gets a WaypointScreen that receives !editing as one of its flags. The
	 * panel is registered before it is returned.
	 */
	public Dismissable createPanel(final MarkerAnnotation marker) {
		Dismissable panel;
		if (marker.item.catalogId == 33751040) {
			// This category has a panel only when editing is on; otherwise null is returned and
			// nothing is registered.
			if (!editing) {
				return null;
			}
			panel = new OptionsScreen(this, marker.item);
		} else {
			EventListener listener = new EventListener() {
				@Override
				public void onAdd(Anchor item) {
					// A shared anchor not yet known to AnchorManager is stored there; the marker's
					// menu then closes and the editor is marked dirty.
					if (item.shared
							&& !AnchorManager.getInstance().exists(item.anchorId)) {
						AnchorManager.getInstance().store(item, null);
					}
					marker.view.closeMenu();
					markDirty();
				}

				@Override
				public void onRemove(Anchor data) {
					markDirty();
				}
			};
			panel = new WaypointScreen(listener, marker.item, null, null, false, !editing, false);
		}
		GameEngine.registerScene(panel);
		return panel;
	}

	/**
	 * Turns each file item into an annotation by type: tracks into routes, waypoints into markers
	 * at the bottom, grid models into grids and overlay options into graphs; other types are
	 * skipped. Each add calls markDirty, which changes nothing unless editing is already on.
	 * Always returns true.
	 */
	public boolean loadItems(GpsFile file) {
		Vector items = file.getItems();
		int c = items.size();
		for (int i = 0; i < c; i++) {
			Object a = items.get(i);
			if (a instanceof Track) {
				addRoute((Track) a);
			} else if (a instanceof Waypoint) {
				addWaypoint((Waypoint) a);
			} else if (a instanceof GridModel) {
				addGrid((GridModel) a);
			} else if (a instanceof OverlayOptions) {
				addGraph((OverlayOptions) a);
			}
		}

		GameEngine.uiManager.refreshAll();
		refreshToolbar();
		return true;
	}

	/**
	 * Records a SelectAction before whole-route operations such as spike removal, smoothing,
	 * simplifying, time shifts and elevation updates.
	 */
	void recordChange(RouteLayer route) {
		if (history != null) {
			pushAction(new SelectAction(route));
		}
	}

	public void activate(boolean active) {
		setActive(active);
	}

   // Handles a tap on a route; when apply is false it only reports whether the route was hit.
   boolean handleRouteClick(RouteLayer route, int x, int y, IntRect touchArea, IntRect mapArea, IntRect hitArea, boolean apply) {
      // index is a direct hit on a point inside touchArea or mapArea, or negative. Failing that,
      // findNearestHit fills hit with a point index in [0] and two segment indices in [1] and [2],
      // which buildMenu receives as selectedIndex and targetIndex.
      int index = route.findIndexAt(touchArea, mapArea);
      // A selected route is tested with the provider's GPS hit radius, an unselected one with the
      // ordinary hit radius.
      int radius = route.selected ? provider.getGpsHitRadius() : provider.getHitRadius();
      int[] hit = new int[3];
      if(index < 0 && !route.track.findNearestHit(radius, hitArea, hit)) {
         return false;
      }

      if(!apply) {
         provider.consumeEvent(this);
         return true;
      }

      // A hit on a route below the top only raises it; a hit on the top route while it is in
      // dragging mode ends that mode.
      if(route != this.annotations.lastElement()) {
         this.annotations.bringToFront(route);
         this.refreshToolbar();
      } else if(route.isDragging()) {
         route.setDragging(false);
      } else {
         int pointIndex;
         // pointIndex is index when that is a direct hit, otherwise hit[0]; when both are -1 it
         // stays -1.
         if(index != -1 || (pointIndex = hit[0]) == -1) {
            pointIndex = index;
         }

         boolean selected = route.selected;
         // tool is the one set by setLastTool; 0 or below means no tool, so the tap
         // falls through to selection and the menu.
         if(selected && route.tool > 0) {
            Track track = route.track;
            track.currentIndex = pointIndex;
            TrackPoint point = track.getChild(pointIndex);
            app.util.Waypoint waypoint = null;
            // A plain track point is turned into a waypoint entry through getEntry, except under
            // tool 5, which only acts on points that already are waypoints.
            if(!(point instanceof app.util.Waypoint)) {
               if(route.tool != 5) {
                  waypoint = route.track.getEntry(pointIndex);
               }
            } else {
               waypoint = (app.util.Waypoint)point;
            }

            if(waypoint != null) {
               if(this.history != null) {
                  // The point as it was before this tap is cloned into a PointEditAction before
                  // its flags and type change.
                  this.pushAction(new PointEditAction(route, pointIndex, (TrackPoint)point.clone()));
               }

               this.markDirty();
               waypoint.flags = 0;
               // The active tool decides the type given to the tapped point.
               int type;
               switch(route.tool) {
               case 1:
                  // Tool 1 takes the type from the track's compass sector at the point; tools 2, 3
                  // and 4 use fixed types 21, 22 and 255.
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
                  // Tool 5 turns the waypoint back into a plain track point and skips setType.
                  route.track.materialize(pointIndex);
                  return true;
               default:
                  return true;
               }

               waypoint.setType(type);
            }
         } else {
            // Without a tool, a tap on a new point of a selected route makes it current and opens
            // its info dialog. A tap on the current point, on an unselected route, or on a segment
            // only builds the context menu; on an unselected route the tapped point still becomes
            // current.
            if(pointIndex >= 0) {
               Track track = route.track;
               if(track.currentIndex != pointIndex) {
                  track.currentIndex = pointIndex;
                  if(selected) {
                     TrackInfoDialog.getInstance().bindSession(route, pointIndex, false);
                     return true;
                  }
               }
            }

            this.buildMenu(x, y, pointIndex, hit[1], hit[2], false);
         }
      }

      return true;
   }

   /**
    * Writes every annotation into one GpsFile under fileName when there are unsaved edits or force
    * is set; silent suppresses the success message, and a null toBinary result shows an error.
    * unsaved is cleared on every call, even when nothing was written.
    */
   public void saveTrack(boolean force, boolean silent) {
      if(this.unsaved || force) {
         GpsFile file = new GpsFile();

         for(int i = 0; i < this.annotations.size(); ++i) {
            file.addFromSource(this.annotations.get(i));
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

      this.unsaved = false;
   }

   /**
    * With a target editor, the item is cloned into it and, unless it is a marker, becomes the
    * target's active element; grids are not copied. Without a target, the item is serialized on
    * its own now and a dialog asks for a track name, so edits made while the dialog is open are
    * not included.
    */
   public void exportItem(Annotation item, MapEditor target) {
      if(target != null) {
         if(item instanceof RouteLayer) {
            target.addRoute(((RouteLayer)item).track.clone());
         } else if(item instanceof GraphView) {
            target.addGraph(((GraphView)item).item.clone());
         } else if(item instanceof MarkerAnnotation) {
            target.addWaypoint(((MarkerAnnotation)item).item.clone());
         }
      } else {
         GpsFile file = new GpsFile();
         file.addFromSource(item);
         file.title = this.getName();
         file.description = this.title;
         final byte[] data = file.toBinary();
         GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(640), "", null, new ConfirmListener() {
            @Override
            public boolean onConfirm(int id, String name, Object value) {
               if(name != null && !"".equals(name)) {
                  // Track files live under tracks/ with the .ltt extension, which is the path the
                  // store is asked about.
                  String path = "tracks/" + name + ".ltt";
                  RecordStore store = TileCache.createFactory();
                  if(!store.exists(path)) {
                     GameEngine.getAudioManager().saveTrackFile(name, data);
                  } else {
                     // An existing track is replaced through a temporary file.
                     if(store.exists("tracks/_TEMP_.ltt")) {
                        // Any existing _TEMP_ file is removed first; the data is then written to
                        // _TEMP_, renamed over the named track, and _TEMP_ deleted once more.
                        GameEngine.getAudioManager().deleteTrackFile("_TEMP_");
                     }

                     GameEngine.getAudioManager().saveTrackFile("_TEMP_", data);
                     GameEngine.getAudioManager().renameTrackFile("_TEMP_", name);
                     GameEngine.getAudioManager().deleteTrackFile("_TEMP_");
                  }
               } else {
                  // An empty or missing name only shows an error; the dialog closes either way
                  // because true is returned.
                  FileUtil.showError(GameEngine.getLocalizedString(641));
               }

               return true;
            }
         }, 0));
      }
   }

   /**
    * Switches edit mode. Turning it on selects every marker and rebuilds the toolbar unless
    * compactMode is set. Turning it off deselects every element, clears the toolbar, rebuilds a
    * top route's index and, with unsaved edits, offers to save (saveTrack) or revert
    * (reloadParts). An empty editor returns before the listeners hear the title and before that
    * prompt. Every entry in listeners must be a TextCallback.
    */
   public void setEditing(boolean editing) {
      this.editing = editing;
      if(editing && !this.compactMode) {
         this.refreshToolbar();
      }

      if(!editing) {
         for(int i = 0; i < this.annotations.size(); ++i) {
            AbstractAnnotation element = (AbstractAnnotation)this.annotations.get(i);
            if(element.isSelected()) {
               element.setSelected(false);
            }
         }

         this.resetToolbar();
      } else {
         for(int i = 0; i < this.annotations.size(); ++i) {
            AbstractAnnotation element = (AbstractAnnotation)this.annotations.get(i);
            if(element instanceof MarkerAnnotation) {
               element.setSelected(true);
            }
         }
      }

      if(this.annotations.size() == 0) {
         return;
      }

      AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
      if(last instanceof RouteLayer && !editing) {
         ((Track)((RouteLayer)last).getModel()).ensureIndex(true);
      }

      for(int i = 0; i < this.listeners.size(); ++i) {
         ((TextCallback)this.listeners.get(i)).onTitleChanged(this.getName());
      }

      // Id 187 clears unsaved before calling this, so discarding from its menu doesn't raise this
      // prompt as well.
      if(!editing && this.unsaved) {
         ProgressDialog.createTimedDialog(null, GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1477), -1, GameEngine.getLocalizedString(262), GameEngine.getLocalizedString(959), null, new AlertCallback() {
            @Override
            public void onShow() {}

            @Override
            public void onConfirm() {
               MapEditor.this.saveTrack(false, false);
            }

            @Override
            public void onCancel() {
               MapEditor.this.reloadParts();
            }
         });
      }
   }

   /**
    * With debugOverlay set, unsaved edits are saved first, without force; then every annotation is
    * destroyed, the list emptied and the shared popup destroyed before the base class finishes.
    */
   @Override
   public void markFinished() {
      if(this.debugOverlay) {
         this.saveTrack(false, false);
      }

      Iterator<Annotation> iterator = this.annotations.iterator();
      while(iterator.hasNext()) {
         iterator.next().destroy();
      }

      this.annotations.removeAllElements();
      this.drawState.destroy();
      super.markFinished();
   }

   /**
    * Ids 181 to 186 pass tools 0 to 5. Any tool of 0 or more makes refreshToolbar show the five
    * tool buttons, but handleRouteClick only applies tools above 0, so tool 0 shows the chooser
    * with nothing active. Id 120 sets the tool back to -1. Ignored when the top is not a route.
    */
   void setLastTool(int tool) {
      if(this.annotations.size() > 0) {
         Object last = this.annotations.lastElement();
         if(last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            if(route != null) {
               route.tool = tool;
               this.refreshToolbar();
            }
         }
      }
   }

   /**
    * Cuts the route after index: the original keeps points 0 to index, and a new route gets a
    * clone of the point at index followed by the later point objects themselves. Example: 10
    * points split at 3 leave 0 to 3 in place and give the new route 7 points, a copy of 3 plus 4
    * to 9. The new route becomes active with the old one's selection state.
    */
   public RouteLayer splitClip(RouteLayer route, int index) {
      Track track = route.track;
      Vector<TrackPoint> points = new Vector<TrackPoint>();
      points.add((TrackPoint)track.getChild(index).clone());
      int next;
      int i = next = index + 1;

      for(; i < track.count(); ++i) {
         points.add(track.getChild(i));
      }

      // removeRange takes a start and a count: count minus index minus 1 is exactly the number of
      // points after index.
      track.removeRange(next, track.getCount() - index - 1);
      Track tail = new Track();
      tail.appendPoints(points, 0);
      RouteLayer split = this.addRoute(tail);
      split.selected = route.selected;
      if(this.history != null) {
         // SplitAction is recorded after the split, with both the original and the new route.
         this.pushAction(new SplitAction(this.annotations, route, split));
      }

      route.resetRange();
      this.markDirty();
      return split;
   }

   /** The map view's top-bar button opens this editor's menu beside the button, without the entries of a picked point. */
   public void showMenu(int x, int y) {
      buildMenu(x, y, -1, -1, -1, true);
   }

   /**
    * While editing, builds the delete menu for the top element. For a route, entries depend on the
    * marked range; example with an unselected 10-point route: range 0 to 9 offers 203 (delete the
    * route), range 0 to 4 offers 200 and 201, range 3 to 6 offers 200, 202 and 201. A selected
    * route also gets 198 first.
    */
   void showContextMenu(int x, int y) {
      ItemListView list = new ItemListView();
      list.setViewMode(1);
      list.setAlignFlags(9);
      list.setListener(this);
      MenuItem root = list.getRootItem();
      if(this.editing && this.annotations.size() > 0) {
         AbstractAnnotation element = (AbstractAnnotation)this.annotations.lastElement();
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            // A box selection overrides the range and offers only 197.
            if (this.selectedIndices.size() > 0) {
               root.addItemWithAction(197, GameEngine.getLocalizedString(61), (Listener)this);
            } else {
               // rangeEnd is clamped to the last index and rangeStart to 0. The full-range values
               // set by deleteAnnotation (MAX_VALUE and -1) therefore cover the whole track.
               int end = route.rangeEnd >= route.track.getCount() ? route.track.getCount() - 1 : route.rangeEnd;
               int start = route.rangeStart;
               if (start < 0) {
                  start = 0;
               }

               int startIdx = start;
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
               int end = graph.rangeEnd >= track.getCount()?track.getCount() - 1:graph.rangeEnd;
               int start = graph.rangeStart;
               if(start < 0) {
                  start = 0;
               }

               if(start == 0 && end == track.getCount() - 1) {
                  text = GameEngine.getLocalizedString(61);
               } else {
                  text = GameEngine.getLocalizedString(65);
               }
            } else {
               int end = graph.rangeEnd >= track.getCount()?track.getCount() - 1:graph.rangeEnd;
               int start = graph.rangeStart;
               if(start < 0) {
                  start = 0;
               }

               if(start == 0 && end == track.getCount() - 1) {
                  text = GameEngine.getLocalizedString(70);
               } else {
                  text = GameEngine.getLocalizedString(65);
               }
            }

            // A graph always gets one 204 entry; only its label, string 61, 65 or 70, depends on
            // the box selection, the selection state and the range.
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
         list.setPosition(x, y);
         this.refreshToolbar();
         list.requestRelayout();
      }
   }

   /**
    * Pushes an AddAction straight onto history, so pushAction's toolbar update is skipped until
    * the refresh at the end, then removes the element through discard. A marker's view also leaves
    * the base layer's list; a route has its range set back to the unset values, -1 and
    * Integer.MAX_VALUE, and both range markers cleared.
    */
   public void deleteAnnotation(Annotation item) {
      Stack<EditAction> history = this.history;
      if(history != null) {
         history.push(new AddAction(this.annotations, item));
      }

      this.markDirty();
      this.annotations.discard(item);
      if(item instanceof MarkerAnnotation) {
         super.removeElement(((MarkerAnnotation)item).view);
      } else if(item instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)item;
         route.rangeEnd = Integer.MAX_VALUE;
         route.rangeStart = -1;
         route.clearStartMarker();
         route.clearEndMarker();
      }

      this.refreshToolbar();
   }

   /**
    * Sets hasDirections only on an active route that has flags; otherwise nothing changes, whereas
    * id 127 forces it off in that case.
    */
   public void setHighlight(boolean directions) {
      RouteLayer route = this.currentGroup();
      if(route != null && route.hasFlags()) {
         route.hasDirections = directions;
      }

   }

   /**
    * Matches the marker's item by identity with the given Waypoint, not by equals, and removes
    * only the first match.
    */
   public void deleteMarker(Waypoint target) {
      for(int i = 0; i < this.annotations.size(); ++i) {
         Object element = this.annotations.get(i);
         if(element instanceof MarkerAnnotation) {
            MarkerAnnotation marker = (MarkerAnnotation)element;
            if(marker.item == target) {
               this.deleteAnnotation(marker);
               return;
            }
         }
      }

   }

   /**
    * Removes every box-selected index from the top route in list order, telling the route's
    * destroy listener about each removed point. isHit collects the indices from the highest down,
    * so removing them in that order never shifts an index still to be removed. Index 0 is kept,
    * with a message, while showLabels is set, and indices past the end are skipped.
    */
   void deleteSelectedPoints() {
      if(this.selectedIndices.size() > 0) {
         AbstractAnnotation element = (AbstractAnnotation)this.annotations.lastElement();
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            Track track = route.track;
            this.recordIndexEdit(route, this.selectedIndices);
            this.markDirty();

            for(int i = 0; i < this.selectedIndices.size(); ++i) {
               int index = this.selectedIndices.get(i).intValue();
               if(index == 0 && route.showLabels) {
                  GameEngine.showMessage(GameEngine.getLocalizedString(642));
               } else if(track.count() > index) {
                  TrackPoint point = track.getChild(index);
                  track.removeAt(index, true);
                  SessionListener listener = route.destroyListener;
                  if(listener != null) {
                     listener.onStateChanged(track, index, point);
                  }
               }
            }
         }

         // The selection is cleared even when the top is not a route.
         this.selectedIndices.clear();
      }

   }

   /**
    * Builds the track tools popup; the top element must be a RouteLayer, as the cast throws
    * otherwise. The first group offers split entries (150) at the range ends and, for a selected
    * route, at the current point. Example for a selected 10-point route with range 2 to 6: a
    * submenu holds splits at the current index, at 2 and at 6.
    */
   void showTrackMenu(int x, int y) {
      ItemListView list = new ItemListView();
      list.setViewMode(1);
      list.setAlignFlags(9);
      list.setListener(this);
      MenuItem root = list.getRootItem();
      RouteLayer route = (RouteLayer)this.annotations.lastElement();
      int end;
      int start;
      if(!route.isSelected()) {
         end = route.rangeEnd >= route.track.getCount()?route.track.getCount() - 1:route.rangeEnd;
         start = route.rangeStart;
         if(start < 0) {
            start = 0;
         }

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

      // An unselected route gets 120 to select it; every route gets 169 for colour, and 134 to
      // clear its points unless the input state's current track name is this editor's name.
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
         if(this.annotations.lastElement().isSelected()) {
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
         if(this.findTopTrack().hasPressure()) {
            root.addItemWithAction(164, GameEngine.getLocalizedString(1470), this);
         }

         root.addItemWithAction(137, GameEngine.getLocalizedString(1471), this);
         // The last entry is 171 (turn the route into a closed graph, string 569) when allowResize
         // is set, else 178 (undo, string 633).
         lastId = 171;
         lastText = 569;
      } else {
         lastId = 178;
         lastText = 633;
      }

      root.addItemWithAction(lastId, GameEngine.getLocalizedString(lastText), this);
      list.setPosition(x, y);
      this.refreshToolbar();
      GameEngine.uiManager.showPopup(list, true);
      GameEngine.requestRepaint();
   }

   /**
    * While an element is being placed (activeElement set by id 121 or 122), each move re-places
    * it: a highlighted route moves its current point and a highlighted graph its selected point to
    * the provider's drag point, and a highlighted marker takes x and y as its location. The base
    * layer is positioned afterwards in every case.
    */
   @Override
   public void setPosition(int x, int y) {
      Annotation element = this.activeElement;
      if(element != null) {
         if(element instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)element;
            if(route.highlighted) {
               this.markDirty();
               Track track = route.track;
               track.setPointPosition(track.currentIndex, provider.getDragPoint());
            }
         }

         Annotation target = this.activeElement;
         if(target instanceof GraphView) {
            GraphView graph = (GraphView)target;
            if(graph.highlighted) {
               this.markDirty();
               graph.item.track.setPointPosition(graph.selectedIndex, provider.getDragPoint());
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

      super.setPosition(x, y);
   }

    /**
     * Deletes what is selected on the annotation at the top of annotations. Returns false only when
     * editing is unset or the stack is empty. Every other path returns true, even when the top
     * element is a type not handled here.
     */
    boolean deleteSelected() {
        int count;
        if (!this.editing || this.annotations.size() <= 0) {
            return false;
        }
        Annotation last = (Annotation) this.annotations.lastElement();
        if (!(last instanceof RouteLayer)) {
            if (last instanceof GraphView) {
                GraphView graph = (GraphView) last;
                Track track = graph.item.track;
                // Box-selected points go first when there are any, with the overlay told of each
                // removal; the range is left untouched on that path.
                if (this.selectedIndices.size() > 0) {
                    for (int i = 0; i < this.selectedIndices.size(); i++) {
                        int id = this.selectedIndices.get(i).intValue();
                        if (track.count() > id) {
                            TrackPoint removed = track.getChild(id);
                            track.removeAt(id, true);
                            if (graph.overlay != null) {
                                graph.overlay.onStateChanged(track, id, removed);
                            }
                        }
                    }
                    markDirty();
                    this.selectedIndices.clear();
                } else {
                    if (graph.selected) {
                        // Same clamping as for route ranges: a rangeEnd past the last index
                        // means "to the end", and a negative rangeStart means "from the start".
                        int end = graph.rangeEnd;
                        if (end >= track.getCount()) {
                            end = track.getCount() - 1;
                        }
                        int start = 0;
                        if (graph.rangeStart >= 0) {
                            start = graph.rangeStart;
                        }
                        // A selected graph whose range covers the whole track loses only its
                        // selected point, and returns before the range reset below.
                        if (start == 0 && end == track.getCount() - 1) {
                            int index = graph.selectedIndex;
                            markDirty();
                            TrackPoint removed = track.getChild(index);
                            track.removeAt(index, true);
                            if (graph.overlay != null) {
                                graph.overlay.onStateChanged(track, index, removed);
                            }
                            return true;
                        } else {
                            // Trimming: the end point goes first when it is the last point, then
                            // indices end - 1 down to start + 1, then point 0 when the range
                            // starts there, so no removal shifts an index still to come. Example:
                            // 10 points with range 0 to 4 remove 3, 2, 1 and then 0, keeping the
                            // old points 4 to 9.
                            markDirty();
                            if (end == track.getCount() - 1) {
                                track.removeAt(end, true);
                            }
                            for (int i = end - 1; i > start; i--) {
                                track.removeAt(i, true);
                            }
                            if (start == 0) {
                                track.removeAt(0, false);
                            }
                        }
                    } else {
                        int end = graph.rangeEnd;
                        if (end >= track.getCount()) {
                            end = track.getCount() - 1;
                        }
                        int start = 0;
                        if (graph.rangeStart >= 0) {
                            start = graph.rangeStart;
                        }
                        // With nothing selected and a range covering the whole track, the graph is
                        // handed to deleteAnnotation instead of being trimmed.
                        if (start == 0 && end == track.getCount() - 1) {
                            deleteAnnotation(graph);
                            GameEngine.uiManager.refresh();
                        } else {
                            markDirty();
                            if (end == track.getCount() - 1) {
                                track.removeAt(end, true);
                            }
                            for (int i = end - 1; i > start; i--) {
                                track.removeAt(i, true);
                            }
                            if (start == 0) {
                                track.removeAt(0, false);
                            }
                        }
                    }
                    // Reset to the unset range so the next delete doesn't reuse these bounds.
                    graph.rangeEnd = Integer.MAX_VALUE;
                    graph.rangeStart = -1;
                }
            } else if ((last instanceof MarkerAnnotation) || (last instanceof GridAnnotation)) {
                deleteAnnotation(last);
                GameEngine.uiManager.refresh();
            }
            return true;
        }
        RouteLayer route = (RouteLayer) last;
        // Pending selected indices are handled by deleteSelectedPoints alone; the range is not
        // touched on this call.
        if (this.selectedIndices.size() > 0) {
            deleteSelectedPoints();
            return true;
        }
        if (route.rangeEnd >= route.track.getCount()) {
            count = route.track.getCount() - 1;
        } else {
            count = route.rangeEnd;
        }
        int start = route.rangeStart;
        if (start < 0) {
            start = 0;
        }
        if (route.selected) {
            // A selected route with a full range loses only its current point; an unselected one
            // with a full range is deleted as a whole; any other range is trimmed by
            // deleteSelection.
            if (start == 0 && count == route.track.getCount() - 1) {
                removePoint(true);
                return true;
            }
        } else if (start == 0 && count == route.track.getCount() - 1) {
            deleteAnnotation(route);
            GameEngine.uiManager.refresh();
            route.rangeEnd = Integer.MAX_VALUE;
            route.rangeStart = -1;
            route.clearStartMarker();
            route.clearEndMarker();
            return true;
        }
        deleteSelection(false);
        return true;
    }

    /**
     * Builds a new four-entry popup at screen position (x, y) with this as listener, separate
     * from the reused drawState.
     */
    void showPointMenu(int x, int y) {
        ItemListView menu = new ItemListView();
        menu.setViewMode(1);
        menu.setAlignFlags(9);
        menu.setListener(this);
        MenuItem root = menu.getRootItem();
        // 159 and 160 step the current point forward and back, 112 opens the point dialog and 158
        // turns on selectMode.
        root.addItem(159, GameEngine.getLocalizedString(592));
        root.addItem(160, GameEngine.getLocalizedString(591));
        root.addItem(112, GameEngine.getLocalizedString(536));
        root.addItem(158, GameEngine.getLocalizedString(583));
        menu.setPosition(x, y);
        GameEngine.uiManager.showPopup(menu, true);
        GameEngine.requestRepaint();
    }

    /**
     * Runs the same trimming as the GraphView branch of deleteSelected, but only when the top of
     * annotations is a GraphView; any other type returns at once. It doesn't check editing or the
     * stack size itself.
     */
    void deleteGraphSelection() {
        GraphView graph;
        int count;
        Annotation last = (Annotation) this.annotations.lastElement();
        if (last instanceof GraphView) {
            graph = (GraphView) last;
        } else {
            return;
        }
        Track track = graph.item.track;
        if (this.selectedIndices.size() > 0) {
            for (int i = 0; i < this.selectedIndices.size(); i++) {
                int id = this.selectedIndices.get(i).intValue();
                if (track.count() > id) {
                    TrackPoint removed = track.getChild(id);
                    track.removeAt(id, true);
                    if (graph.overlay != null) {
                        graph.overlay.onStateChanged(track, id, removed);
                    }
                }
            }
            markDirty();
            this.selectedIndices.clear();
        } else {
            if (graph.selected) {
                int end = graph.rangeEnd;
                if (end >= track.getCount()) {
                    end = track.getCount() - 1;
                }
                int start = 0;
                if (graph.rangeStart >= 0) {
                    start = graph.rangeStart;
                }
                if (start == 0 && end == track.getCount() - 1) {
                    int index = graph.selectedIndex;
                    markDirty();
                    TrackPoint removed = track.getChild(index);
                    track.removeAt(index, true);
                    if (graph.overlay != null) {
                        graph.overlay.onStateChanged(track, index, removed);
                        return;
                    }
                    return;
                }
                markDirty();
                if (end == track.getCount() - 1) {
                    track.removeAt(end, true);
                }
                for (int i = end - 1; i > start; i--) {
                    track.removeAt(i, true);
                }
                if (start == 0) {
                    track.removeAt(0, true);
                }
            } else {
                int end = graph.rangeEnd;
                if (end >= track.getCount()) {
                    count = track.getCount() - 1;
                } else {
                    count = end;
                }
                int start = 0;
                if (graph.rangeStart >= 0) {
                    start = graph.rangeStart;
                }
                if (start == 0 && count == track.getCount() - 1) {
                    deleteAnnotation(graph);
                    GameEngine.uiManager.refresh();
                } else {
                    markDirty();
                    if (count == track.getCount() - 1) {
                        track.removeAt(count, true);
                    }
                    for (int i = count - 1; i > start; i--) {
                        track.removeAt(i, true);
                    }
                    if (start == 0) {
                        track.removeAt(0, false);
                    }
                }
            }
            // Reached after trimming or after a whole-graph delete; the selected full-range path
            // returns above and keeps its range.
            graph.rangeEnd = Integer.MAX_VALUE;
            graph.rangeStart = -1;
        }
    }

    /**
     * Rebuilds the shared drawState popup for the top of annotations. pointIndex is a touched track
     * point and selectedIndex the start of a touched segment; each is negative when absent. When fromTopBar
     * is set, entries tied to one picked point are left out and the popup is placed differently.
     */
    void buildMenu(int screenX, int screenY, int pointIndex, int selectedIndex, int targetIndex, boolean fromTopBar) {
        int pos;
        int dir;
        AbstractAnnotation elem = (AbstractAnnotation) this.annotations.lastElement();
        MenuItem root = this.drawState.getRootItem();
        root.clearItems();
        if (elem instanceof RouteLayer) {
            RouteLayer route = (RouteLayer) elem;
            // A route with a destroy listener lets that listener add its own entries to the fresh
            // root first.
            if (route.destroyListener != null) {
                route.destroyListener.onItemRangeMoved(screenX, screenY, route.track, pointIndex, selectedIndex, root);
            }
            // Selected route: a hit point gets details (112), type (113), move (121), split (150)
            // and range entries (128, 129, 130); a hit on a segment only gets the 122 insert
            // entry.
            if (route.selected) {
                if (pointIndex >= 0) {
                    if (this.allowsEditing && !fromTopBar) {
                        root.addItemWithAction(112, GameEngine.getLocalizedString(536), this).tag = new Integer(pointIndex);
                        root.addItemWithAction(113, GameEngine.getLocalizedString(589), this).tag = new Integer(pointIndex);
                    }
                    if (!fromTopBar) {
                        root.addItemWithAction(121, GameEngine.getLocalizedString(590), this).tag = new Integer(pointIndex);
                    }
                    // Splitting needs neighbours on both sides: with 10 points only indices 1 to 8
                    // qualify.
                    if (pointIndex > 0 && pointIndex < route.track.count() - 1 && this.allowsSplit && !fromTopBar) {
                        root.addItemWithAction(150, GameEngine.getLocalizedString(571), this).tag = new Integer(pointIndex);
                    }
                    if (this.allowsEditing) {
                        MenuItem item = root.addItem(-1, GameEngine.getLocalizedString(610) + "...");
                        if (!fromTopBar) {
                            item.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(pointIndex);
                            item.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(pointIndex);
                        }
                        // Clear range (130) is offered only while one of the range bounds is set.
                        if (route.rangeStart != -1 || route.rangeEnd != Integer.MAX_VALUE) {
                            item.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                        }
                        addLinkMenu(root);
                    }
                } else if (selectedIndex >= 0) {
                    // Snap the touched position onto the segment that follows the selected point.
                    IntPoint point = provider.screenToGeo(screenX, screenY);
                    IntPoint segmentStart = route.track.getChild(selectedIndex);
                    IntPoint segmentEnd = route.track.getChild(selectedIndex + 1);
                    IntPoint nearest = FileUtil.nearestPointOnSegment(point.x, point.y, segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
                    point.x = nearest.x;
                    point.y = nearest.y;
                    root.addItemWithAction(122, GameEngine.getLocalizedString(596), this).tag = new Pair(new Integer(selectedIndex), point);
                }
                if (GameEngine.getIntSetting("STAM", 0) == 1) {
                    root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
                }
            } else {
                // An unselected route outside editing: with no style it gets file, navigation and
                // range entries; with a style it gets animation entries, 101 to start or stop plus
                // either 165 and 105 when not editable, or 109 and 110.
                if (!this.editing) {
                    if (route.track.style == null) {
                        // pos and dir locate the picked point for the navigation and range
                        // entries: an interior hit point gives (pointIndex, 0), otherwise an
                        // interior segment start gives (selectedIndex, 1). Example: segment start
                        // 4 gives pos 4 and dir 1, so the picked target is point 5 and the range
                        // entries carry 4 and 5.
                        if (pointIndex > 0 && pointIndex < route.track.count() - 1) {
                            pos = pointIndex;
                            dir = 0;
                        } else if (selectedIndex > 0 && selectedIndex < route.track.count() - 1) {
                            pos = selectedIndex;
                            dir = 1;
                        } else {
                            pos = -1;
                            dir = 0;
                        }
                        // 105 and 205 need a backing file and a name that differs from the input
                        // state's user name.
                        if (!GameEngine.inputState.getUserName().equals(getName()) && this.fileName != null) {
                            root.addItemWithAction(105, GameEngine.getLocalizedString(606), this);
                            root.addItemWithAction(205, GameEngine.getLocalizedString(585), this);
                        }
                        // fileName is null inside this test, so the label always comes from string
                        // 688.
                        if (this.recording && this.fileName == null) {
                            root.addItemWithAction(111, GameEngine.getLocalizedString(this.fileName == null ? 688 : 635), this);
                        }
                        // Navigation needs at least one map app and a known position. With exactly
                        // one app each target opens it directly; with several, each target gets a
                        // submenu with one entry per installed app. Targets are the first point,
                        // the picked point and the last point.
                        int numMapApps = NavigationLauncher.countMapApps();
                        if (numMapApps > 0 && GameEngine.getStorage().hasPosition()) {
                            MenuItem navigateMenu = root.addItemWithAction(-1, GameEngine.getLocalizedString(1457), this);
                            TrackPoint firstPoint = route.track.getFirst();
                            // The picked point is pos + dir when pos is set, else pointIndex, else
                            // selectedIndex + 1; from the top bar it stays null and its entries
                            // are skipped.
                            TrackPoint pickedPoint = !fromTopBar ? route.track.getChild(pos >= 0 ? pos + dir : pointIndex >= 0 ? pointIndex : selectedIndex + 1) : null;
                            TrackPoint lastPoint = route.track.lastPoint();
                            if (numMapApps == 1) {
                                Listener listener = new Listener() {
                                    @Override
                                    public void onEvent(NamedItem item) {
                                        // The listener reads the destination from the item's tag
                                        // and routes from a copy of the current stored position.
                                        new NavigationLauncher().routeAny(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone());
                                    }
                                };
                                navigateMenu.addItemWithData(-1, GameEngine.getLocalizedString(1458), listener, firstPoint);
                                if (!fromTopBar) {
                                    navigateMenu.addItemWithData(-1, GameEngine.getLocalizedString(1459), listener, pickedPoint);
                                }
                                navigateMenu.addItemWithData(-1, GameEngine.getLocalizedString(1460), listener, lastPoint);
                            } else if (numMapApps > 1) {
                                MenuItem toFirst = navigateMenu.addItem(-1, GameEngine.getLocalizedString(1458));
                                // toPicked stays null when fromTopBar is set; every use below sits under the
                                // same !fromTopBar check.
                                MenuItem toPicked = null;
                                if (!fromTopBar) {
                                    toPicked = navigateMenu.addItem(-1, GameEngine.getLocalizedString(1459));
                                }
                                MenuItem toLast = navigateMenu.addItem(-1, GameEngine.getLocalizedString(1460));
                                if (NavigationLauncher.isAmapInstalled()) {
                                    Listener amapListener = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeAmap(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    toFirst.addItemWithData(-1, GameEngine.getLocalizedString(155), amapListener, firstPoint);
                                    if (!fromTopBar) {
                                        toPicked.addItemWithData(-1, GameEngine.getLocalizedString(155), amapListener, pickedPoint);
                                    }
                                    toLast.addItemWithData(-1, GameEngine.getLocalizedString(155), amapListener, lastPoint);
                                }
                                if (NavigationLauncher.isBaiduInstalled()) {
                                    Listener baiduListener = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeBaidu(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    toFirst.addItemWithData(-1, GameEngine.getLocalizedString(156), baiduListener, firstPoint);
                                    if (!fromTopBar) {
                                        toPicked.addItemWithData(-1, GameEngine.getLocalizedString(156), baiduListener, pickedPoint);
                                    }
                                    toLast.addItemWithData(-1, GameEngine.getLocalizedString(156), baiduListener, lastPoint);
                                }
                                if (NavigationLauncher.isQqMapInstalled()) {
                                    Listener qqMapListener = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeQqMap(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    toFirst.addItemWithData(-1, GameEngine.getLocalizedString(157), qqMapListener, firstPoint);
                                    if (!fromTopBar) {
                                        toPicked.addItemWithData(-1, GameEngine.getLocalizedString(157), qqMapListener, pickedPoint);
                                    }
                                    toLast.addItemWithData(-1, GameEngine.getLocalizedString(157), qqMapListener, lastPoint);
                                }
                            }
                        }
                        if (!GameEngine.inputState.getUserName().equals(getName())) {
                            MenuItem rangeMenu = root.addItem(-1, GameEngine.getLocalizedString(610) + "...");
                            if (!fromTopBar) {
                                rangeMenu.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(pos);
                                rangeMenu.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(pos + dir);
                            }
                            rangeMenu.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                            addLinkMenu(root);
                        }
                    } else if (!route.isEditable()) {
                        root.addItemWithAction(101, GameEngine.getLocalizedString(598), this);
                        if (GameEngine.settings.vipLevel > 0) {
                            root.addItemWithAction(165, GameEngine.getLocalizedString(1456), this);
                        }
                        root.addItemWithAction(105, GameEngine.getLocalizedString(599), this);
                    } else {
                        root.addItemWithAction(101, GameEngine.getLocalizedString(600), this);
                        root.addItemWithAction(109, GameEngine.getLocalizedString(601), this);
                        root.addItemWithAction(110, GameEngine.getLocalizedString(602), this);
                    }
                    root.addItemWithAction(146, GameEngine.inputState.getLabel(), this); // the route's figures and chart (as an area's menu offers 167)
                }
                if (GameEngine.getIntSetting("STAM", 0) == 1) {
                    root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
                }
                if (!this.editing && !route.hasTrackData()) {
                    GameEngine.getAudioManager().stopPlayback();
                }
                // While editing an unselected route without a style, a valid targetIndex from a
                // point or segment hit adds range start and end entries for it.
                if (this.editing && route.track.style == null) {
                    if (targetIndex >= 0) {
                        if (pointIndex >= 0 || selectedIndex >= 0) {
                            root.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(targetIndex);
                            root.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(targetIndex);
                            if (pointIndex < 0) {
                                pointIndex = selectedIndex;
                            }
                            // Clear range is offered only when both bounds are set and the touched
                            // index lies in [rangeStart, rangeEnd).
                            if (pointIndex >= route.rangeStart && pointIndex < route.rangeEnd && route.rangeStart != -1 && route.rangeEnd != Integer.MAX_VALUE) {
                                root.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                            }
                            addLinkMenu(root);
                            root.addItemWithAction(169, GameEngine.getLocalizedString(645), this).tag = route;
                        }
                    }
                }
                if (this.editing) {
                    root.addItemWithAction(120, GameEngine.getLocalizedString(613), this);
                }
                if (!GameEngine.inputState.getUserName().equals(getName())) {
                    // Sharing entries (165, 166) need a backing file, pageIndex 0 and
                    // allowsEditing.
                    if (!this.editing && this.fileName != null && !isPublished() && !isLocked()) {
                        MenuItem shareMenu = root.addItem(-1, GameEngine.getLocalizedString(614));
                        shareMenu.addItemWithAction(165, GameEngine.getLocalizedString(1517), this);
                        shareMenu.addItemWithAction(166, GameEngine.getLocalizedString(1463), this);
                    }
                    if (!this.editing && route.track.style == null) {
                        root.addItemWithAction(106, GameEngine.getLocalizedString(615), this);
                    }
                }
            }
        } else if (fromTopBar && !GameEngine.inputState.getUserName().equals(getName())) {
            if (!this.editing && !GameEngine.inputState.getUserName().equals(getName())) {
                if (this.recording) {
                    root.addItemWithAction(111, GameEngine.getLocalizedString(this.fileName == null ? 688 : 635), this);
                }
                if (this.fileName != null && !isPublished() && !isLocked()) {
                    MenuItem shareMenu = root.addItem(-1, GameEngine.getLocalizedString(614));
                    shareMenu.addItemWithAction(165, GameEngine.getLocalizedString(1517), this);
                    shareMenu.addItemWithAction(166, GameEngine.getLocalizedString(1463), this);
                }
            }
            root.addItemWithAction(106, GameEngine.getLocalizedString(615), this);
        }
        // A root holding a single submenu is flattened so that submenu's children show directly.
        if (root.hasChildren() && root.getItemCount() == 1) {
            MenuItem single = root.getItem(0);
            if (single.hasChildren()) {
                root.removeItem(single);
                root.copyChildrenFrom(single);
            }
        }
        if (this.toolbarItems.size() > 0) {
            for (int i = 0; i < this.toolbarItems.size(); i++) {
                root.appendItem(this.toolbarItems.get(i));
            }
        }
        // Align flag 4 is added except from the top bar, whose popup is moved five line heights to
        // the left; nothing is shown when the root is empty.
        this.drawState.setAlignFlags(2 | (fromTopBar ? 0 : 4));
        if (root.getItemCount() > 0) {
            int offset = 0;
            if (fromTopBar) {
                offset = 5 * GameEngine.lineHeight;
            }
            this.drawState.setPositionFrom(new IntPoint(screenX - offset, screenY));
            GameEngine.uiManager.showPopup(this.drawState, true);
        }
    }

    /**
     * Deletes the points strictly inside the top route's range, plus whichever range end is the
     * track's first or last point. Example: 10 points with range 3 to 6 remove 5 and 4, leaving 8
     * points and the range 3 to 4, the two points that now meet. Returns early when the range is a
     * single point.
     */
    void deleteSelection(boolean startNewFile) {
        int end;
        Annotation elem = (Annotation) this.annotations.lastElement();
        if (!(elem instanceof RouteLayer)) {
            return;
        }
        RouteLayer route = (RouteLayer) elem;
        if (route.rangeEnd >= route.track.getCount()) {
            end = route.track.getCount() - 1;
        } else {
            end = route.rangeEnd;
        }
        int start = route.rangeStart;
        if (start < 0) {
            start = 0;
        }
        if (end == start) {
            return;
        }
        // The recorded range covers exactly the points about to go: an end is included only when
        // it is the first or last point.
        recordRangeEdit(route, start == 0 ? 0 : start + 1, end == route.track.getCount() - 1 ? end : end - 1);
        markDirty();
        route.rangeEnd = route.rangeStart + 1;
        // When the end is the last point, the range shrinks to its start; a range that also starts
        // at 0 covered the whole track and is reset to unset.
        if (end == route.track.getCount() - 1) {
            route.rangeEnd = route.rangeStart;
            route.track.removeAt(end, false);
        }
        for (int i = end - 1; i > start; i--) {
            route.track.removeAt(i, false);
        }
        if (start == 0) {
            if (route.rangeEnd == route.rangeStart) {
                route.rangeEnd = Integer.MAX_VALUE;
                route.rangeStart = -1;
                route.clearStartMarker();
                route.clearEndMarker();
            } else {
                route.rangeEnd = 0;
            }
            route.track.removeAt(0, false);
        }
        // startNewFile (id 202) then cuts at the range start: splitClip moves the points after it
        // into a new active route, and removePoint drops that route's duplicated first point.
        // Continuing the example, the original keeps the old 0 to 3 and the new route holds the
        // old 6 to 9. Nothing is split when the range touches either end.
        if (startNewFile) {
            if (!(route.rangeStart == 0 || route.rangeEnd == route.track.getCount() - 1)) {
                RouteLayer newRoute = splitClip(route, route.rangeStart);
                newRoute.track.currentIndex = 0;
                removePoint(false);
                route.rangeEnd = Integer.MAX_VALUE;
                route.rangeStart = -1;
                route.clearStartMarker();
                route.clearEndMarker();
            }
        }
        refreshToolbar();
    }

   /**
    * Shows the top route's figures in a dialog: authors, distance, and, when both entries of
    * timeRange are non-zero, start, end, duration and average speed, followed by six length
    * figures when stats[0] is non-zero and two heights when the track has pressure data.
    */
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
            // timeRange holds start and end in seconds; the speed is distance times 3600 over the
            // elapsed seconds, so a distance of 12 over 7200 seconds gives 6.
            if (timeRange[0] != 0 && timeRange[1] != 0) {
               buffer.append(GameEngine.getLocalizedString(1424) + "：");
               buffer.append(DateUtil.formatWithPattern(timeRange[0] * 1000L, "Y-m-d H:i"));
               buffer.append('\n');
               buffer.append(GameEngine.getLocalizedString(1425) + "：");
               buffer.append(DateUtil.formatWithPattern(timeRange[1] * 1000L, "Y-m-d H:i"));
               buffer.append('\n');
               buffer.append(GameEngine.getLocalizedString(1426) + "：");
               buffer.append(DateUtil.formatDuration(timeRange[1] - timeRange[0]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1427) + "：");
               buffer.append(FileUtil.formatSpeedShort(distance * 3600.0 / (timeRange[1] - timeRange[0])));
               buffer.append("\n");
            }

            if (stats[0] != 0) {
               buffer.append(GameEngine.getLocalizedString(1428) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[3]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1429) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[4]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1430) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[2]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1433) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[5]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1431) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[0]));
               buffer.append("\n");
               buffer.append(GameEngine.getLocalizedString(1432) + "：");
               buffer.append(FileUtil.formatLengthShort(stats[1]));
               buffer.append("\n");
               if (heights != null && heights[0] != 0) {
                  buffer.append(GameEngine.getLocalizedString(1436) + "：");
                  buffer.append(heights[0]);
                  buffer.append(" m\n");
                  buffer.append(GameEngine.getLocalizedString(1437) + "：");
                  buffer.append(heights[1]);
                  buffer.append(" m\n");
               }
            }

            ProgressDialog.createDialog(this.getName(), buffer.toString(), 0, -1, null, null);
         }
      }

   }

   public boolean onTap(int x, int y) {
      // Always consumes the tap; it repaints only while editing is set and an annotation exists.
      if (this.editing && this.annotations.size() > 0) {
         GameEngine.requestRepaint();
      }

      return true;
   }

   /**
    * Precondition: annotations is not empty, since lastElement throws otherwise.
    */
   void removePoint(boolean flag) {
      // Removes the top route's current point, recording it as a one-point range and telling the
      // destroy listener; index 0 is kept, with a message, while showLabels is set. flag is passed
      // straight to removeAt.
      AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
      if (last instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)last;
         int index = route.track.currentIndex;
         if (index == 0 && route.showLabels) {
            GameEngine.showMessage(GameEngine.getLocalizedString(642));
         } else {
            this.recordRangeEdit(route, index, index);
            this.markDirty();
            TrackPoint removed = route.track.getChild(index);
            route.track.removeAt(index, flag);
            SessionListener listener = route.destroyListener;
            if (listener != null) {
               listener.onStateChanged(route.track, index, removed);
            }
         }
      }

   }

   /**
    * Dispatches id 110, which resumes the top route's animation and shows its progress; a route
    * must be on top.
    */
   public void openSettings() {
      this.onEvent(new NamedItem(110L));
   }

   /**
    * Handles each move of a press that canMove accepted. The base layer comes first; then a box
    * selection only tracks its far corner; then a grabbed point is moved; otherwise a selected,
    * editable grid on top gets the drag.
    */
   @Override
   public boolean isOver(int x, int y) {
      if (!this.visible) {
         return false;
      }
      if (super.isOver(x, y)) {
         return true;
      }
      if (this.boxSelecting) {
         this.dragEndX = x;
         this.dragEndY = y;
      } else {
         if (this.draggedPoint != null) {
            // point is the finger's position in map coordinates, obtained before the branch on the
            // top element's type.
            GeoPoint point = provider.pickObjectAt(x, y);
            if (this.annotations.size() > 0) {
               AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
               Track track;
               if (last instanceof RouteLayer) {
                  RouteLayer route = (RouteLayer)last;
                  if (last.editable) {
                     // Freehand drawing: add a point once the finger moved far enough
                     if (Math.abs(this.anchorX - x) + Math.abs(this.anchorY - y) > GameEngine.lineHeight * 4) {
                        // The new point stores the hillshade sample for its position in index and
                        // is inserted right after the current point.
                        point.index = HillshadeCache.sampleAt(point);
                        Track routeTrack = route.track;
                        routeTrack.insertPoint(routeTrack.currentIndex + 1, new TrackPoint(0, point));
                        this.anchorX = x;
                        this.anchorY = y;
                     }
                  } else {
                     IntPoint dragged = this.draggedPoint;
                     int dx = point.x - dragged.x;
                     // The offset is measured from draggedPoint's position and added to every
                     // selected point.
                     int dy = point.y - dragged.y;
                     if (this.selectedIndices != null && this.selectedIndices.size() > 0) {
                        for (Integer selected : this.selectedIndices) {
                           int index = selected;
                           TrackPoint trackPoint = route.track.getChild(index);
                           trackPoint.x += dx;
                           trackPoint.y += dy;
                           // Only untimed points (time 0) get their elevation sampled again at the
                           // new position; timed points keep theirs.
                           if (trackPoint.time == 0) {
                              trackPoint.elevation = trackPoint.elevationRaw = HillshadeCache.sampleAt(trackPoint);
                           }

                           // Only a selected route has the moved point's derived data updated.
                           if (last.selected) {
                              route.track.updatePoint(index);
                           }
                        }
                     } else {
                        // A single grabbed point takes the finger's position directly.
                        this.draggedPoint.copyFrom(point);
                        GeoPoint moved = this.draggedPoint;
                        if (moved instanceof TrackPoint) {
                           TrackPoint trackPoint = (TrackPoint)moved;
                           if (trackPoint.time == 0) {
                              trackPoint.elevation = trackPoint.elevationRaw = HillshadeCache.sampleAt(point);
                           }
                        }

                        if (last.selected) {
                           track = route.track;
                           track.updatePoint(this.draggedIndex);
                        }
                     }
                  }
               } else if (!(last instanceof GraphView)) {
                  // Tops other than routes and graphs only have the grabbed point moved.
                  this.draggedPoint.copyFrom(point);
               } else {
                  this.draggedPoint.copyFrom(point);
                  if (last.selected) {
                     track = ((GraphView)last).item.track;
                     track.updatePoint(this.draggedIndex);
                  }
               }
            } else {
               this.draggedPoint.copyFrom(point);
            }

            GameEngine.requestRepaint();
            return true;
         }

         if (this.annotations.size() > 0) {
            AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
            if (last instanceof GridAnnotation && last.selected && last.isEditable()) {
               return last.onDrag(x, y);
            }
         }
      }

      return false;
   }

   /**
    * Deletes whichever element is on top, with undo; nothing happens on an empty editor.
    */
   public void deleteLast() {
      if (this.annotations.size() > 0) {
         this.deleteAnnotation(this.annotations.lastElement());
      }

   }

   /**
    * Finds the first route whose first point is exactly (x, y), sets its range, with a rangeStart
    * of -1 turned into 0, and loads it for navigation in mode 1 when primary is set or 2
    * otherwise; this editor then becomes the navigation display. Routes that don't match are
    * skipped.
    */
   public void restoreSelection(int x, int y, boolean primary, int rangeStart, int rangeEnd, boolean flag) {
      for (Annotation annotation : this.annotations) {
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
         route.loadTrack(primary ? 1 : 2, flag, this.getRecentWaypoints());
         NavigationEngine.getInstance().display = this;
         break;
      }
   }

   /**
    * Handles the release of a press. A box selection collects the indices inside the box; a point
    * drag ends by committing freehand drawing or, for a moved end point, offering to join a nearby
    * route, and the change is pushed for undo; a selected, editable grid gets the release.
    */
   @Override
   public boolean isHit(int x, int y) {
      if (!this.visible) {
         return false;
      }
      if (super.isHit(x, y)) {
         return true;
      }
      if (this.boxSelecting) {
         // Finish a box selection: collect the indices of all points inside the box
         AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
         if (last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            if (route.track.count() > 0) {
               IntRect selection = new IntRect();
               // Both corners are converted to map coordinates and the rectangle grows from the
               // press corner to include the release corner, so any drag direction works.
               IntPoint start = provider.pickObjectAt(this.downX, this.downY);
               selection.setPosition(start.x, start.y);
               IntPoint end = provider.pickObjectAt(x, y);
               selection.includePoint(end.x, end.y);
               Track track = route.track;
               // Gathered from the last index down, so selectedIndices ends up in descending
               // order, which deleteSelectedPoints relies on.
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
               IntPoint start = provider.pickObjectAt(this.downX, this.downY);
               selection.setPosition(start.x, start.y);
               IntPoint end = provider.pickObjectAt(x, y);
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

         this.boxSelecting = false;
         return true;
      }
      if (this.draggedPoint != null) {
         AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
         if (last instanceof RouteLayer) {
            RouteLayer route = (RouteLayer)last;
            boolean wasEditable = last.editable;
            if (wasEditable) {
               Track track = route.track;
               // Ends freehand drawing. The insert is recorded below using draggedIndex and
               // currentIndex, so currentIndex must not change before then.
               track.moveRange(1, this.draggedIndex, track.currentIndex);
               last.editable = false;
            } else if (route.track.count() > 1) {
               GeoPoint snapshot = this.draggedPoint.clone();
               String title;
               String message;
               AlertCallback callback;
               // Offer to join the route with another route whose end lies next to the moved end
               if (route.track.isFirstPoint(this.draggedPoint)) {
                  for (int i = this.annotations.size() - 2; i >= 0; i--) {
                     AbstractAnnotation candidate = (AbstractAnnotation)this.annotations.get(i);
                     if (candidate instanceof RouteLayer) {
                        RouteLayer other = (RouteLayer)candidate;
                        if (other.track.count() > 1) {
                           Track otherTrack = other.track;
                           int radius = GameEngine.lineHeight;
                           // Adjacent means the other route's far end lies near the moved point;
                           // the line height is passed squared, so a line height of 40 gives 1600.
                           if (otherTrack.isNearLast(snapshot, radius * radius)) {
                              title = GameEngine.getLocalizedString(43);
                              message = GameEngine.getLocalizedString(1476);
                              callback = new AlertCallback() {
                                 @Override public void onShow() {}
                                 @Override public void onCancel() {}
                                 @Override
                                 public void onConfirm() {
                                    if (MapEditor.this.history != null) {
                                       // Dragging this route's start onto another route's end
                                       // appends this route to that one and discards this one;
                                       // nothing changes until the dialog is confirmed.
                                       MapEditor.this.pushAction(new MergeAction(MapEditor.this.annotations, other, route));
                                    }

                                    MapEditor.this.markDirty();
                                    other.track.appendTrack(route.track);
                                    MapEditor.this.annotations.discard(route);
                                 }
                              };
                              // Only the first match, scanning from the top down, is offered.
                              ProgressDialog.createProgressWithListener(null, title, message, 0, 10000, callback);
                              break;
                           }
                        }
                     }
                  }
               } else if (route.track.isAtLast(this.draggedPoint)) {
                  for (int i = this.annotations.size() - 2; i >= 0; i--) {
                     AbstractAnnotation candidate = (AbstractAnnotation)this.annotations.get(i);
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
                                       // Dragging this route's end onto another route's start
                                       // appends that route to this one and discards the other.
                                       MapEditor.this.pushAction(new MergeAction(MapEditor.this.annotations, route, other));
                                    }

                                    MapEditor.this.markDirty();
                                    route.track.appendTrack(other.track);
                                    MapEditor.this.annotations.discard(other);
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

            // Undo records one of three cases: a freehand run as an InsertAction, a multi-point
            // move with the clones taken at the press, or a single-point move with draggedCopy.
            if (this.history != null) {
               if (wasEditable) {
                  int start = this.draggedIndex;
                  // Records the freehand run from draggedIndex + 1. Example: draggedIndex 4 and
                  // currentIndex 9 record 5 points from index 5.
                  this.pushAction(new InsertAction(route, start + 1, route.track.currentIndex - start));
               } else if (this.selectedIndices != null && this.selectedIndices.size() > 0) {
                  ArrayList<Integer> list = new ArrayList<>();
                  list.addAll(this.selectedIndices);
                  this.pushAction(new MultiEditAction(route, list, this.selectionCopies));
               } else {
                  this.pushAction(new PointEditAction(route, this.draggedIndex, this.draggedCopy));
               }
            }
         }

         // Every point drag is marked dirty and ended, even when the top is not a route and
         // nothing was recorded.
         this.markDirty();
         this.draggedPoint = null;
         return true;
      }
      if (this.annotations.size() > 0) {
         AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
         if (last instanceof GridAnnotation && last.selected && last.isEditable()) {
            return last.onRelease(x, y);
         }
      }

      return false;
   }

   /**
    * Keeps only the top route's range when it lies strictly inside the track: the tail after the
    * end is removed first, then the head before the start, each recorded, so the head's indices
    * still hold when it is cut. Example: 10 points with range 3 to 6 remove 7 to 9, then 0 to 2,
    * leaving 4 points with range 0 to 3.
    */
   void cropToRange() {
      AbstractAnnotation last = (AbstractAnnotation)this.annotations.lastElement();
      if (last instanceof RouteLayer) {
         RouteLayer route = (RouteLayer)last;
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

         if (end != start && start > 0 && end < route.track.getCount() - 1) {
            int afterEnd = end + 1;
            this.recordRangeEdit(route, afterEnd, route.track.getCount() - 1);
            Track track = route.track;
            track.removeRange(afterEnd, track.getCount() - end - 1);
            this.recordRangeEdit(route, 0, start - 1);
            route.track.removeRange(0, start);
            route.rangeEnd = route.track.getCount() - 1;
            route.rangeStart = 0;
            this.refreshToolbar();
         }
      }

   }

   /**
    * Needs a non-negative ODM license status or a license in storage; otherwise only the license
    * message shows. With either, an active route whose track data is not loaded yet is loaded with
    * the recent waypoints, and this editor becomes the navigation display.
    */
   public void openRouteDetails() {
      if (LicenseManager.getLicenseStatus("ODM") < 0 && !GameEngine.getStorage().hasLicense()) {
         GameEngine.showMessage(GameEngine.inputState.getLicenseMessage());
      } else {
         RouteLayer route = this.currentGroup();
         if (route != null && !route.hasTrackData()) {
            route.loadTrackWithSave(this.getRecentWaypoints());
            NavigationEngine.getInstance().display = this;
         }
      }
   }

   /**
    * Handles a tap. The box selection is cleared on every tap before anything else, and the base
    * layer gets the first chance.
    */
   @Override
   public boolean isInBounds(int x, int y) {
      if (!this.visible) {
         return false;
      }
      this.selectedIndices.clear();
      if (super.isInBounds(x, y)) {
         return true;
      }
      // Point-adding taps apply only when this layer is the scene root, editing is set and an
      // annotation exists. Otherwise the tap goes to tryPick.
      if (provider.getRoot() == this && this.editing && this.annotations.size() > 0) {
         Annotation last = this.annotations.lastElement();
         if (last.isSelected()) {
            if (last instanceof RouteLayer) {
               RouteLayer route = (RouteLayer)last;
               if (route.isDragging()) {
                  if (route.track.count() > 0) {
                     // Tapping the current point or the one after it ends drawing
                     IntPoint current = GameEngine.getNetworkManager().getPosition(route.track.currentPoint());
                     // The tolerance is one and a half line heights on each axis: a 40 px line
                     // height gives a test within 60 px.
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
                  // Close means within two line heights of the centre on both axes.
                  if (Math.abs(x - origin.getCenterX()) < GameEngine.lineHeight * 2 && Math.abs(y - origin.getCenterY()) < GameEngine.lineHeight * 2) {
                     x = origin.getCenterX();
                     y = origin.getCenterY();
                  }

                  if (this.history != null) {
                     // The insert is recorded before it is made.
                     this.pushAction(new InsertAction(route, route.track.count()));
                  }

                  this.markDirty();
                  GeoPoint point = provider.pickObjectAt(x, y);
                  Track track = route.track;
                  // The new point goes right after the current point, with the hillshade value
                  // sampled at its position.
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

                  // An empty graph gets its first point at index 0; otherwise selectedIndex is
                  // advanced first and the new point is inserted at that advanced index.
                  if (graph.item.track.count() == 0) {
                     graph.item.track.addPointNamed(null, provider.pickObjectAt(x, y));
                     graph.selectedIndex = 0;
                  } else {
                     graph.item.track.insertPoint(++graph.selectedIndex, new TrackPoint(0, provider.pickObjectAt(x, y)));
                  }

                  graph.item.track.ensureIndex(false);
                  this.markDirty();
                  return true;
               }
            }
         }
      }

      // Taps that add no point go to tryPick.
      return this.tryPick(x, y);
   }

   /** The map hands its clicks to layers as containsPoint; an editor's click is isInBounds. */
   @Override
   public boolean containsPoint(int x, int y) {
      return this.isInBounds(x, y);
   }

   public void openLayerOptions() {
      this.onEvent(new NamedItem(109L));
   }

   /**
    * Commits the element being placed: its listener hears the final point, the highlight is
    * dropped, the editor is marked dirty and activeElement cleared. markDirty runs even when the
    * element was no longer highlighted.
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

	/**
	 * Dispatches every menu and toolbar id. Cases that call lastElement or currentGroup directly
	 * need a matching element on top. A repaint is requested after every case; only a null event
	 * returns without one.
	 */
	@Override
	public void onEvent(NamedItem event) {
		if (event == null) {
			return;
		}
		int command = (int) event.id;
		switch (command) {
			case 101:
				// 101 toggles the top route's animation; starting it also shows the progress value
				// times 3600.
				if (this.currentGroup().hasAnimation()) {
					this.currentGroup().stopAnimation();
				} else {
					this.currentGroup().startAnimation();
					GameEngine.showMessage(GameEngine.getLocalizedString(616) + " "
							+ this.currentGroup().getAnimationProgress() * 3600.0);
				}
				GameEngine.uiManager.requestRefresh();
				break;
			case 105:
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
				} else {
					// 105 needs a backing file and then starts or loads navigation through
					// finishEdit2.
					this.finishEdit2();
				}
				break;
			case 106: {
				// 106 closes the editor unless it is the active named one: any animation stops,
				// the editor leaves the provider and is torn down.
				if (getName().equals(GameEngine.inputState.getActiveName())) {
					GameEngine.showMessage(GameEngine.getLocalizedString(403));
					break;
				}
				if (this.currentGroup() != null) {
					this.currentGroup().stopAnimation();
				}
				provider.removeSceneItem(this);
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
				// 111 shares at once while pageIndex is 0. When published with autoSave, it
				// downloads the track when no local file of that name exists or the user confirms.
				// Otherwise it asks the server about the page and shares only on result 1, showing
				// string 1474 for any other result and 134 when the request was not sent.
				int page = this.pageIndex;
				if (page != 0) {
					if (this.autoSave) {
						if (!GameEngine.getAudioManager().hasTrackFile(getName())
								|| ProgressDialog.showTimedDialog(null, GameEngine.session.getTitle(),
										SentenceBundle.formatById(29, getName()), 0, -1) == 1) {
							GameEngine.getAudioManager().downloadTrack(this.pageIndex, getName());
						}
						break;
					}
					ApiService.requestPage(0L, page, new ResponseListener() {
						@Override
						public void onComplete(Request request) {
							int messageId;
							if (request.sent) {
								if (request.parseResponse().getIntByKey("result") == 1) {
									GameEngine.getAudioManager().shareTrack(MapEditor.this, true);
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
				GameEngine.getAudioManager().shareTrack(this, true);
				break;
			}
			case 112:
				this.showPointEditor(event);
				break;
			case 113:
				this.editPointType(event);
				break;
			case 120: {
				if (this.annotations.size() == 0) {
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				// A selected route stays selected when it only drops its focused point
				// (tool reset to -1). Ending a drag also consumes the press without
				// deselecting anything.
				if (selected.selected) {
					// Stays selected only when a route just dropped its focused point.
					boolean keepSelected = true;
					if (selected instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) selected;
						// An empty route is deleted here, but the rest of the case still runs on
						// the same object.
						if (route.track.count() == 0) {
							this.deleteLast();
						}
						if (route.tool >= 0) {
							route.tool = -1;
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
						this.draggedPoint = null;
					}
					this.refreshToolbar();
					break;
				}
				// An unselected top simply becomes selected.
				selected.setSelected(true);
				this.refreshToolbar();
				break;
			}
			case 121: {
				this.markDirty();
				// 121 starts placing a point or marker: the previous pending edit is committed
				// first, then the element is highlighted and stored in activeElement so
				// setPosition moves it. On non-touch devices the map centres on the point first.
				this.finishPendingEdit();
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					int index = (Integer) event.tag;
					if (!GameEngine.isTouchScreen()) {
						provider.centerOn(route.track.getChild(index));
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
						provider.centerOn(graph.item.track.getChild(index));
					}
					graph.selectedIndex = index;
				} else if (selected instanceof MarkerAnnotation) {
					MarkerAnnotation marker = (MarkerAnnotation) selected;
					focused = marker;
					provider.centerOn(marker.item.location);
				} else {
					break;
				}
				focused.highlighted = true;
				this.activeElement = focused;
				break;
			}
			case 122: {
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				int newIndex;
				SessionListener watcher;
				Track watchedTrack;
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					Pair pair = (Pair) event.tag;
					int index = (Integer) pair.first;
					GeoPoint point = (GeoPoint) pair.second;
					if (this.history != null) {
						// 122 inserts a point after the tagged segment start, at the snapped
						// position, and starts placing it; only a route's insert is recorded, and
						// its new point becomes current.
						this.pushAction(new InsertAction(route, index + 1));
					}
					this.markDirty();
					Track track = route.track;
					newIndex = index + 1;
					track.addNamedPoint(newIndex, null, 0, HillshadeCache.sampleAt(point), 0, point);
					GameEngine.getNetworkManager().centerOn(point);
					route.highlighted = true;
					route.track.currentIndex = newIndex;
					// finishPendingEdit runs before activeElement is replaced, so it commits the
					// previous element, not the new point.
					this.finishPendingEdit();
					this.activeElement = route;
					watcher = route.destroyListener;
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
					GameEngine.getNetworkManager().centerOn(point);
					graph.highlighted = true;
					this.finishPendingEdit();
					this.activeElement = graph;
					graph.selectedIndex = newIndex;
					watcher = graph.overlay;
					if (watcher == null) {
						GameEngine.requestRepaint();
						break;
					}
					watchedTrack = graph.item.track;
				} else {
					break;
				}
				watcher.onItemChanged(watchedTrack, newIndex);
				GameEngine.requestRepaint();
				break;
			}
			case 124: {
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				if (!(selected instanceof RouteLayer) && !(selected instanceof GraphView)) {
					break;
				}
				// 124 toggles dragging mode on the top route or graph and centres the map on its
				// current point when that point is off screen.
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
				if (index >= 0) {
					IntPoint point = track.getChild(index);
					if (!GameEngine.getNetworkManager().getViewport().contains(point.x, point.y)) {
						GameEngine.getNetworkManager().centerOn(track.getChild(index));
					}
				}
				this.refreshToolbar();
				break;
			}
			case 125: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					// 125 opens the printer menu for the top route.
					GameEngine.registerScene(new PrinterMenuNode(route.track, route.selected));
				}
				break;
			}
			case 126:
				this.saveTrack(true, false);
				break;
			case 127: {
				RouteLayer route = this.currentGroup();
				// 127 toggles directions when the route has flags and forces them off otherwise.
				if (route != null && route.hasFlags()) {
					route.hasDirections ^= true;
				} else if (route != null) {
					route.hasDirections = false;
				}
				break;
			}
			case 128: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					// 128 and 129 set a range bound to the tagged index; 130 sets both back to
					// unset.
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
					route.setRange(-1, Integer.MAX_VALUE);
				}
				break;
			}
			case 132:
				// 132 copies to the shared slot: the marked range as a new track, both ends
				// included, or a clone of the whole track when the range covers it; for a marker
				// only a clone of its location is stored.
				if (this.annotations.size() > 0) {
					Object target = this.annotations.lastElement();
					if (target instanceof RouteLayer) {
						RouteLayer route = (RouteLayer) target;
						if (route == null) {
							break;
						}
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
						if (start != 0 || end != route.track.getCount() - 1) {
							Track copy = new Track();
							for (; start <= end; start++) {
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
						Object copy = ((MarkerAnnotation) target).item.location.clone();
						SharedSlot.put(copy);
					}
					GameEngine.showMessage(GameEngine.getLocalizedString(619));
				}
				break;
			case 133: {
				// 133 adds the slot's track as a route or its waypoint as a marker; other objects
				// are only marked dirty with the pasted message.
				Object clipboard = SharedSlot.take();
				if (clipboard != null) {
					if (clipboard instanceof Track) {
						this.addRoute((Track) clipboard);
					} else if (clipboard instanceof Waypoint) {
						this.addWaypoint((Waypoint) clipboard);
					}
					this.markDirty();
					GameEngine.showMessage(GameEngine.getLocalizedString(620));
				}
				break;
			}
			case 134: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						// 134 empties the top route, recorded as a ClearAction.
						this.pushAction(new ClearAction(route));
					}
					this.markDirty();
					route.track.clearAll();
					GameEngine.showMessage(GameEngine.getLocalizedString(621));
				}
				break;
			}
			case 137: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						this.pushAction(new RouteEditAction(route));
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
					// 137 removes every range point from the end down, so each index below is
					// still valid; the message shows even without a route.
					for (; end >= start; end--) {
						route.track.removePoint(end);
					}
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(622));
				break;
			}
			case 138: {
				RouteLayer route = this.currentGroup();
				if (route != null && route.hasMarks()) {
					// 138 toggles timestamps when the route has marks and forces them off
					// otherwise.
					route.showTimestamps ^= true;
				} else if (route != null) {
					route.showTimestamps = false;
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
			case 167: // the properties entry of an area's menu (pickSegment): its panel (EditStylePanel)
				this.openEditor(event);
				break;
			case 145: {
				Annotation annotation = this.getLastEntry();
				Track areaTrack;
				if (annotation instanceof RouteLayer) {
					areaTrack = ((RouteLayer) annotation).track;
				} else if (annotation instanceof GraphView) {
					areaTrack = ((GraphView) annotation).item.track;
				} else {
					areaTrack = null;
				}
				if (areaTrack != null) {
					// 145 converts each point to coordinate mode 1 and divides by 100000 before
					// computing the polygon area; the text gives the area in several units, two of
					// them only for the zh_CN language. A null point leaves its row at 0, 0.
					int count = areaTrack.count();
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
					if (GameEngine.language == "zh_CN") {
						areaText = areaText + FileUtil.formatNumber(Projection.localFactor * area, 3) + " "
								+ GameEngine.getLocalizedString(1577) + "\n";
						areaText = areaText + FileUtil.formatNumber(Projection.primaryFactor * area * 0.0001, 3)
								+ " " + GameEngine.getLocalizedString(1578) + "\n";
					}
					areaText = areaText + FileUtil.formatNumber(area * Projection.secondaryFactor, 3) + " "
							+ GameEngine.getLocalizedString(1579) + "\n";
					areaText = areaText + GameEngine.getLocalizedString(1580);
					ProgressDialog.createDialog(GameEngine.getLocalizedString(618), areaText, 0, 60000, null, null);
				}
				break;
			}
			case 146:
				// the elevation chart of the same track opens under its figures, which take the taps
				app.layers.ChartView chart = new app.layers.ChartView();
				chart.setLabelsHidden(true); // its elevation series
				GameEngine.uiManager.showPanel(chart, true);
				this.showTrackInfo();
				break;
			case 147:
				GameEngine.uiManager.handleAction(33, null);
				break;
			case 148:
				// 148 starts a new waypoint at the map centre.
				this.openWaypointScreen(GameEngine.getNetworkManager().getCenter());
				break;
			case 149: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.setSpeedLabels(!route.isSpeedLabelsOn());
				}
				break;
			}
			case 150: {
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				if (selected instanceof RouteLayer) {
					// 150 splits the top route at the tagged index.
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
				// 152 exports the top route's range, or the whole track when the range covers it;
				// the tag is the target editor chosen in addLinkMenu, or null for a new file. The
				// copy is wrapped in a RouteLayer with no editor.
				if (this.annotations.size() > 0) {
					Object target = this.annotations.lastElement();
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
								this.exportItem(new RouteLayer(null, copy), (MapEditor) event.tag);
							}
						}
					}
				}
				break;
			case 153:
				GameEngine.uiManager.handleAction(35, GameEngine.getNetworkManager().getCenter());
				break;
			case 155:
				GameEngine.registerScene(new EditRoutePanel(provider.getCenter(), this));
				break;
			case 156: {
				MenuItem item = (MenuItem) event;
				// 156 opens the delete menu under the pressed toolbar button, offset by its left
				// padding.
				this.showContextMenu(this.toolbar.getPosition().x + item.padding.getLeft(), this.toolbar.getPosition().y);
				break;
			}
			case 157: {
				// While selectMode is set, the first press only clears it and refreshes the toolbar.
				// The menu opens on the next press.
				if (this.selectMode) {
					this.selectMode = false;
					this.refreshToolbar();
					break;
				}
				MenuItem item = (MenuItem) event;
				this.showPointMenu(this.toolbar.getPosition().x + item.padding.getLeft(), this.toolbar.getPosition().y);
				break;
			}
			case 158:
				this.selectMode = true;
				this.refreshToolbar();
				break;
			case 159: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					// 159 and 160 move the top route's current point forward and back.
					route.track.moveNext();
				}
				break;
			}
			case 160: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					route.track.moveBack();
				}
				break;
			}
			case 161: {
				Object tag = event.tag;
				// 161 removes spikes; it, like 162, 172, 177, 194, 195 and 206 to 208, acts on the
				// tagged element when there is a tag and on the top element otherwise, and ignores
				// anything that is not a route.
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
						this.pushAction(new RouteEditAction(route));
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
						// 164 zeroes pressure and heading for every range point.
						route.track.getChild(end).pressure = 0;
						route.track.getChild(end).heading = 0;
					}
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(622));
				break;
			}
			case 165:
				// 165 shares the top route and every marker as a KML file whose Navigate element
				// holds a seconds timestamp and the Base64 form of the serialized GpsFile; without
				// a route on top it exports the backing file instead.
				try {
					if (this.currentGroup() != null) {
						RouteLayer route = this.currentGroup();
						GpsFile gpsFile = new GpsFile();
						gpsFile.addTrack(route.track);
						for (Annotation annotation : this.annotations) {
							if (annotation instanceof MarkerAnnotation) {
								gpsFile.addAnnotation(annotation);
							}
						}
						String payload = Base64Codec.encode(gpsFile.toBytes());
						String kmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<Navigate>"
								+ System.currentTimeMillis() / 1000L + ":"
								+ payload + "</Navigate>\n</Document>\n</kml>";
						RecordStore store = GameEngine.getLocalStorage();
						String shareFileName = "temp/" + GameEngine.getLocalizedString(1283) + ".kml";
						store.createFile(shareFileName, true);
						store.truncate(0L);
						store.writeString(kmlContent);
						store.close();
						GameEngine.midlet.dispatch("share:" + GameEngine.getImageCacheDir() + shareFileName);
					} else {
						String name = this.fileName;
						// Same trimming as the constructors: 7 characters from the front and 4
						// from the end.
						String baseName = name.substring(7, name.length() - 4);
						String sharePath = GameEngine.getAudioManager().exportToFile(baseName, 0);
						GameEngine.midlet.dispatch("share:" + GameEngine.getImageCacheDir() + sharePath);
					}
				} catch (Exception e) {
					// Sharing failures are ignored.
				}
				break;
			case 166:
				try {
					// 166 shares the backing file's path under the image cache directory.
					String sharePath = GameEngine.getImageCacheDir() + this.fileName;
					GameEngine.midlet.dispatch("share:" + sharePath);
				} catch (Exception e) {
					// Sharing failures are ignored.
				}
				break;
			case 168: {
				// 168 starts a new graph, selected and in dragging mode, so taps add points to it.
				AbstractAnnotation graph = this.addGraph(new OverlayOptions());
				graph.setDragging(true);
				graph.selected = true;
				this.refreshToolbar();
				break;
			}
			case 169:
				this.chooseColor(event);
				break;
			case 170: {
				// Turn the selected graph into a route.
				Annotation annotation = this.getLastEntry();
				if (annotation instanceof GraphView) {
					GraphView graph = (GraphView) annotation;
					Track copy = graph.item.track.clone();
					if (copy.count() > 3) {
						IntPoint first = copy.getFirst();
						IntPoint last = copy.lastPoint();
						if (first.x == last.x && first.y == last.y) {
							copy.removeLast();
						}
					}
					this.annotations.remove(this.annotations.size() - 1);
					RouteLayer route = this.addRoute(copy);
					route.setSelected(((AbstractAnnotation) annotation).selected);
					if (this.history != null) {
						ConvertAction conversion = new SwapAction(this.annotations, graph, route);
						this.pushAction(conversion);
					}
					this.markDirty();
					this.refreshToolbar();
				}
				break;
			}
			case 171: {
				// Turn the selected route into a closed graph.
				Annotation annotation = this.getLastEntry();
				if (annotation instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) annotation;
					Track copy = route.track.clone();
					if (copy.count() > 3) {
						TrackPoint first = copy.getFirst();
						IntPoint last = copy.lastPoint();
						if (first.x != last.x || first.y != last.y) {
							copy.addPointAtEnd(first);
						}
					}
					this.annotations.remove(this.annotations.size() - 1);
					OverlayOptions options = new OverlayOptions();
					options.track = copy;
					GraphView graph = this.addGraph(options);
					graph.setSelected(((AbstractAnnotation) annotation).selected);
					if (this.history != null) {
						ConvertAction conversion = new ReplaceAction(this.annotations, route, graph);
						this.pushAction(conversion);
					}
					this.markDirty();
					this.refreshToolbar();
				}
				break;
			}
			case 172: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					if (this.history != null) {
						this.pushAction(new RouteEditAction(route));
					}
					this.markDirty();
					// 173 optimizes the track, recorded as a RouteEditAction.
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
				// 174 offers new waypoint (148), action 147, new graph (168) and the route panel
				// (155) under the pressed button.
				root.addItem(148, GameEngine.getLocalizedString(1465));
				root.addItem(147, GameEngine.getLocalizedString(1466));
				root.addItem(168, GameEngine.getLocalizedString(1467));
				root.addItem(155, GameEngine.getLocalizedString(1468));
				MenuItem anchor = (MenuItem) event;
				menu.setPositionFrom(new IntPoint(this.toolbar.getPosition().x + anchor.padding.getLeft(), this.toolbar.getPosition().y));
				this.refreshToolbar();
				GameEngine.uiManager.showPopup(menu, true);
				break;
			}
			case 176: {
				MenuItem item = (MenuItem) event;
				// 176 opens the track menu under the pressed button.
				this.showTrackMenu(this.toolbar.getPosition().x + item.padding.getLeft(), this.toolbar.getPosition().y);
				break;
			}
			case 177: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					((RouteLayer) selected).track.resample(30);
				}
				// 177 resamples the route and marks the editor dirty even when nothing was
				// resampled.
				this.markDirty();
				break;
			}
			case 178: {
				Stack<EditAction> undoStack = this.history;
				if (undoStack != null && undoStack.size() > 0) {
					// 178 pops and undoes the newest action; the toolbar is rebuilt when the stack
					// becomes empty, so the undo icon switches back. An empty stack only shows a
					// message.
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
				// Only acts while editing is set. With unsaved also set, a popup offers ids 126,
				// 111, 187 and 188. Without unsaved, editing ends directly.
				if (this.editing) {
					if (this.unsaved) {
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
						menu.setPositionFrom(new IntPoint(this.toolbar.getPosition().x + anchor.padding.getLeft(), this.toolbar.getPosition().y));
						GameEngine.uiManager.showPopup(menu, true);
						GameEngine.requestRepaint();
					} else {
						this.setEditing(false);
					}
				}
				break;
			case 180:
				// 180 asks whether to share; confirming shares, any other answer closes the editor
				// as 106 does, without its name check.
				if (ProgressDialog.showTimedDialogWithOptions(null, GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1473), 0,
						10000, GameEngine.getLocalizedString(957), GameEngine.getLocalizedString(958), null) == 1) {
					GameEngine.getAudioManager().shareTrack(this, true);
					break;
				}
				provider.removeSceneItem(this);
				this.markFinished();
				break;
			case 181:
				// 181 to 186 set tools 0 to 5 on the top route.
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
				// unsaved is cleared and editing is ended before the edits are reverted.
				this.unsaved = false;
				this.setEditing(false);
				this.reloadParts();
				break;
			case 188:
				// 188 saves with force, then ends editing; saveTrack has cleared unsaved, so no
				// prompt follows.
				this.saveTrack(true, false);
				this.setEditing(false);
				break;
			case 189: {
				RouteLayer route = this.currentGroup();
				if (route != null) {
					if (this.history != null) {
						this.pushAction(new RouteEditAction(route));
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
						// 189 removes every range point whose lowest flag bit is set, scanning
						// from the end down.
						if ((route.track.getChild(end).flags & 1) == 1) {
							route.track.removePoint(end);
						}
					}
				}
				GameEngine.showMessage(GameEngine.getLocalizedString(622));
				break;
			}
			case 190: {
				if (this.fileName == null) {
					GameEngine.showMessage(GameEngine.getLocalizedString(617));
					break;
				}
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					// 190 and 191 reset the range, set its end or its start to the tagged index
					// and run finishEdit2; 192 only resets it. All three need a backing file.
					int index = (Integer) event.tag;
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
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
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
				AbstractAnnotation selected = (AbstractAnnotation) this.annotations.lastElement();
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
				// 194 and 195 need hillshade data and otherwise show string 1475.
				if (HillshadeCache.isAvailable()) {
					Object tag = event.tag;
					AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
					AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					// 196 asks for a date, prefilled with a sample value, and shifts the route's
					// times over its raw range bounds to start on it; the dialog carries the route
					// as its data.
					ConfirmDialog dialog = new ConfirmDialog(GameEngine.getLocalizedString(1638), "", null,
							new ConfirmListener() {
								@Override
								public boolean onConfirm(int button, String text, Object data) {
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
					dialog.data = selected;
					dialog.setText("2022-05-01");
					GameEngine.registerScene(dialog);
				}
				break;
			}
			case 197:
				// 197 to 204 map to the delete helpers: box-selected points, the current point
				// with flag true or false, range interior, crop, cut and split, the top element,
				// and a graph range.
				this.deleteSelectedPoints();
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
				this.cropToRange();
				break;
			case 202:
				this.deleteSelection(true);
				break;
			case 203:
				this.deleteLast();
				break;
			case 204:
				this.deleteGraphSelection();
				break;
			case 205:
				this.openRouteDetails();
				break;
			case 206: {
				// 206, 207 and 208 simplify with tolerance 0.3, 1.0 and 3.0, each recorded as a
				// SelectAction.
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
				if (selected instanceof RouteLayer) {
					RouteLayer route = (RouteLayer) selected;
					this.recordChange(route);
					this.markDirty();
					route.track.simplify(0.3, true);
				}
				break;
			}
			case 207: {
				Object tag = event.tag;
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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
				AbstractAnnotation selected = (AbstractAnnotation) (tag == null ? this.annotations.lastElement() : tag);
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

    /**
     * Runs id 111, save or share, then hides any popup.
     */
    public void triggerSave() {
        onEvent(new NamedItem(111L));
        GameEngine.uiManager.hidePopup();
    }

    /**
     * Runs id 101, which toggles the top route's animation.
     */
    public void triggerPrimaryAction() {
        onEvent(new NamedItem(101L));
    }

    public boolean keyPressed(int keyCode) {
        if (!visible) return false;
        if (keyCode == KeyMapConfig.ENTER_KEY_CODE) {
            // pick at the centre of the screen
            return tryPick(provider.getScreenRect().getCenterX(), provider.getScreenRect().getCenterY());
        }
        // The clear key is handled here before the base class sees the key.
        if (keyCode == KeyMapConfig.CLEAR_KEY) return deleteSelected();
        return false;
    }

    /**
     * The top element when it is a route, otherwise null.
     */
    public RouteLayer currentGroup() {
        if (annotations.size() > 0) {
            final Object lastItem = annotations.lastElement();
            if (lastItem instanceof RouteLayer) return ((RouteLayer) lastItem);
        }
        return null;
    }

    /**
     * Stops recording on a top route that already has track data. Otherwise the route is loaded
     * for navigation when permitted: the file name ends in "9." plus string 588 plus ".ltt" and
     * startTime in seconds is less than 86400 past the OTNT setting, or the ODM license status is
     * non-negative, or storage is unlocked. Without any of these the license message shows.
     * fileName must be set when the route has no track data.
     */
    public void finishEdit2() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            if (activeRoute.hasTrackData()) {
                activeRoute.stopRecording();
            } else if (fileName.endsWith("9." + GameEngine.getLocalizedString(588) + ".ltt")
                       && GameEngine.startTime / 1000L - GameEngine.getLongSetting("OTNT", 0L) < 86400L
                       || LicenseManager.getLicenseStatus("ODM") >= 0
                       || GameEngine.getStorage().isUnlocked()) {
                activeRoute.loadTrackSimple(getRecentWaypoints());
                NavigationEngine.getInstance().display = (this);
            } else {
                GameEngine.showMessage(GameEngine.inputState.getLicenseMessage());
            }
        }
        GameEngine.uiManager.hidePopup();
        refreshToolbar();
    }

    /**
     * Builds the same GpsFile content saveTrack writes, but returns the bytes and leaves unsaved
     * as it was.
     */
    public byte[] serialize() {
        final GpsFile container = new GpsFile();
        for (int i = 0; i < annotations.size(); i++)
            container.addFromSource(annotations.get(i));

        container.title = getName();
        container.description = title;
        return container.toBinary();
    }

    /**
     * Rebuilds the bottom toolbar for the top element; while another layer is root it only clears
     * it. There are three layouts: the tool chooser for a selected route with a tool set, the
     * editing bar for any other selected route or graph, and the general editing bar while editing
     * without a selection and outside compactMode.
     */
    public void refreshToolbar() {
        if (GameEngine.getNetworkManager().getRoot() != this) {
            resetToolbar();
            return;
        }
        // A toolbar that is already shown is cleared before its items are rebuilt.
        if (toolbar.isChildOf(GameEngine.uiManager)) {
            resetToolbar();
        }
        toolbar.setListener(this);
        final MenuItem rootMenu = toolbar.getRootItem();
        rootMenu.clearItems();
        Annotation lastEntry = null;
        if (annotations.size() > 0) {
            lastEntry = annotations.lastElement();
        }
        boolean graphEditing = false;
        if (lastEntry instanceof RouteLayer || lastEntry instanceof GraphView) {
            AbstractAnnotation graph = (AbstractAnnotation) lastEntry;
            graphEditing = graph.selected;
            final boolean draggingState = graph.isDragging();
            if (graphEditing) {
                int tool;
                // A non-negative tool switches the toolbar to a five-way choice. The entry
                // whose position, 1 to 5, equals tool shows its coloured icon and the rest
                // show gray ones; tool 2 highlights only the tent.
                if (lastEntry instanceof RouteLayer && (tool = ((RouteLayer) lastEntry).tool) >= 0) {
                    rootMenu.addItemWithHint(182, GameEngine.getLocalizedString(577), tool == 1 ? "turn.png" : "turn_gray.png");
                    rootMenu.addItemWithHint(183, GameEngine.getLocalizedString(578), tool == 2 ? "tent.png" : "tent_gray.png");
                    rootMenu.addItemWithHint(184, GameEngine.getLocalizedString(579), tool == 3 ? "water.png" : "water_gray.png");
                    rootMenu.addItemWithHint(185, GameEngine.getLocalizedString(580), tool == 4 ? "custom.png" : "custom_gray.png");
                    rootMenu.addItemWithHint(186, GameEngine.getLocalizedString(581), tool == 5 ? "delete2.png" : "delete2_gray.png");
                    rootMenu.addItemWithHint(120, GameEngine.getLocalizedString(131), "close.png");
                } else {
                    rootMenu.addItemWithHint(124,
                                             GameEngine.getLocalizedString(582),
                                             draggingState ? "append.png" : "append_gray.png");
                    rootMenu.addItemWithHint(157,
                                             selectMode ? GameEngine.getLocalizedString(583)
                                                      : GameEngine.getLocalizedString(584),
                                             selectMode ? "select.png" : "pointer.png");
                    rootMenu.addItemWithHint(156, GameEngine.getLocalizedString(7), "delete2.png");
                    if (lastEntry instanceof RouteLayer && allowsSplit) {
                        rootMenu.addItemWithHint(176, GameEngine.getLocalizedString(60),
                                                 "modify.png");
                    }
                    rootMenu.addItemWithHint(178, GameEngine.getLocalizedString(633),
                                             history.size() > 0 ? "undo2.png" : "undo3.png");
                    if (toolbarItems.size() > 0) {
                        for (int i = 0; i < toolbarItems.size(); i++) {
                            rootMenu.appendItem(toolbarItems.get(i));
                        }
                    }
                    if (autoLayout) {
                        rootMenu.addItemWithHint(120, GameEngine.getLocalizedString(131), "close.png");
                    }
                    if (canSubmit) {
                        // 111 appears only when armed and the input state's current name differs
                        // from this editor's name.
                        if (armed && (GameEngine.inputState.getCurrentName().equals(getName()) == false)) {
                            rootMenu.addItemWithHint(111, GameEngine.getLocalizedString(635), "save.png");
                        }
                        rootMenu.addItemWithHint(106, GameEngine.getLocalizedString(1453), "ok2.png");
                    }
                }
            }
        }
        // Outside graph editing, selectMode is always cleared, so a later press cannot start a range
        // selection from it.
        if (graphEditing == false)
            selectMode = (false);
        boolean waypointEditing = editing && compactMode == false;
        if (graphEditing == false && waypointEditing) {
            rootMenu.addItemWithHint(174, GameEngine.getLocalizedString(587), "plus.png");
            rootMenu.addItemWithHint(156, GameEngine.getLocalizedString(7), "delete2.png");
            if (lastEntry instanceof RouteLayer && allowsSplit) {
                rootMenu.addItemWithHint(176, GameEngine.getLocalizedString(60), "modify.png");
            }
            rootMenu.addItemWithHint(178, GameEngine.getLocalizedString(633),
                                     history.size() > 0 ? "undo2.png" : "undo3.png");
            rootMenu.addItemWithHint(179, GameEngine.getLocalizedString(1453), "ok2.png");
        }
        // With sscbtEnabled the popup is hidden rather than shown, although its items were
        // rebuilt.
        if (GameEngine.sscbtEnabled) {
            GameEngine.uiManager.hidePopup();
        } else if (rootMenu.getItemCount() > 0) {
            toolbar.browseMode = 1;
            toolbar.setViewMode(3);
            toolbar.setAlignFlags(9);
            final IntRect bounds = GameEngine.uiManager.screenBounds;
            final int anchorX = bounds.x + (bounds.width / 2);
            // Centred horizontally, four line heights above the bottom of the screen less the
            // bottom inset.
            final int anchorY = bounds.y + bounds.height - (GameEngine.lineHeight << 2) - GameEngine.uiManager.getBottomInset();
            toolbar.setPosition(anchorX, anchorY);
            GameEngine.uiManager.showPopup(toolbar, false);
        }
    }

    /** The press (the map's onPress): a press that grabs a point or starts a box selection gets the drag (isOver) and the release (isHit). */
    @Override
    public boolean canMove(int x, int y) {
        // Only the root editor can take a press, and the base layer is asked first.
        if (visible && GameEngine.getNetworkManager().getRoot() == this) {
            if (super.canMove(x, y)) {
                return true;
            }
            // A box of one line height around the press, in map coordinates widened by one unit
            // and in screen coordinates.
            final int radius = GameEngine.lineHeight;
            final int left = x - radius;
            final IntPoint topLeft = GameEngine.getNetworkManager().screenToMap(left, y + radius);
            final int top = y - radius;
            final IntPoint bottomRight = GameEngine.getNetworkManager().screenToMap(x + radius, top);
            // hit areas around the touch point, in map and in screen coordinates
            final IntRect mapArea = new IntRect(topLeft.x - 1, topLeft.y - 1,
                                                bottomRight.x - topLeft.x + 2, bottomRight.y - topLeft.y + 2);
            final IntRect touchArea = new IntRect(left, top, radius * 2, radius * 2);
            if (annotations.size() > 0) {
                final AbstractAnnotation entry = (AbstractAnnotation) annotations.lastElement();
                if (entry instanceof RouteLayer) {
                    // An unselected route never takes the press.
                    if (!entry.selected) {
                        return false;
                    }
                    // In selection mode, or once selectMode is set, a press starts a range
                    // selection. Its start and end both sit at the press point, and earlier
                    // selected indices are dropped.
                    if (editing && (GameEngine.selectionModeEnabled || selectMode)) {
                        downX = x;
                        downY = y;
                        dragEndX = x;
                        dragEndY = y;
                        selectedIndices.clear();
                        boxSelecting = true;
                        return true;
                    }
                    final RouteLayer route = (RouteLayer) entry;
                    // The pressed point is a direct hit if there is one, otherwise any point
                    // inside mapArea.
                    int index = route.findIndexAt(touchArea, mapArea);
                    if (index < 0) {
                        index = route.indexOf(mapArea);
                    }
                    if (index >= 0) {
                        // Pressing the current point grabs it and saves undo copies: clones of the
                        // whole box selection when there is one, otherwise a clone of this point.
                        // In dragging mode its screen position also seeds the freehand anchor.
                        if (route.track.currentIndex == index) {
                            final TrackPoint point = ((Track) route.getModel()).getChild(index);
                            draggedPoint = point;
                            if (selectedIndices != null && selectedIndices.size() > 0) {
                                selectionCopies = new ArrayList<>();
                                for (Integer selected : selectedIndices) {
                                    selectionCopies.add((TrackPoint) route.track.getChild(selected).clone());
                                }
                            } else {
                                draggedCopy = (TrackPoint) point.clone();
                            }
                            draggedIndex = index;
                            // While the route is dragging, the point's screen position is kept in
                            // anchorX and anchorY.
                            if (route.isDragging()) {
                                entry.setDragging(true);
                                final IntPoint screenPoint = provider.getPosition(route.track.getChild(index));
                                anchorX = screenPoint.x;
                                anchorY = screenPoint.y;
                            }
                            return true;
                        }
                        // Outside dragging mode, pressing a point that is part of the box
                        // selection grabs it and drags the whole selection; any other point is not
                        // taken.
                        if (!route.isDragging()) {
                            if (selectedIndices != null && selectedIndices.size() > 0) {
                                for (Integer selected : selectedIndices) {
                                    if (selected.intValue() == index) {
                                        final TrackPoint point = ((Track) route.getModel()).getChild(index);
                                        draggedPoint = point;
                                        draggedIndex = index;
                                        if (selectedIndices != null && selectedIndices.size() > 0) {
                                            selectionCopies = new ArrayList<>();
                                            for (Integer other : selectedIndices) {
                                                selectionCopies.add((TrackPoint) route.track.getChild(other).clone());
                                            }
                                        } else {
                                            draggedCopy = (TrackPoint) point.clone();
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                } else if (entry instanceof GraphView) {
                    if (!entry.selected) {
                        return false;
                    }
                    // && binds tighter than ||, so here selectMode alone starts a range selection,
                    // without editing.
                    if (editing && GameEngine.selectionModeEnabled || selectMode) {
                        downX = x;
                        downY = y;
                        dragEndX = x;
                        dragEndY = y;
                        selectedIndices.clear();
                        boxSelecting = true;
                        return true;
                    }
                    final GraphView graph = (GraphView) entry;
                    // Only a graph's current point can be grabbed, and graph drags save no undo
                    // copies.
                    final int index = graph.item.track.indexOfPoint(mapArea);
                    if (index >= 0) {
                        final Track track = graph.item.track;
                        if (track.currentIndex == index) {
                            draggedPoint = track.getChild(index);
                            draggedIndex = index;
                            return true;
                        }
                        return false;
                    }
                } else if (entry instanceof GridAnnotation && entry.selected) {
                    return entry.onPress(x, y);
                }
            }
        }
        return false;
    }

    /**
     * Grids in list order, bottom first.
     */
    public Vector<GridAnnotation> getGridAnnotations() {
        final Vector<GridAnnotation> result = new Vector<>();
        for (Annotation annotation : annotations)
            if (annotation instanceof GridAnnotation) result.add(((GridAnnotation) annotation));
        return result;
    }

    /**
     * Called from bringToFront so an open panel follows the new top: a waypoint screen is pointed
     * at the new marker and a route panel is rebound; other panels, or panels that don't match the
     * new top's type, are left as they are.
     */
    void syncPanel() {
        final Component panel = currentPanel;
        if (panel != null && panel.isDestroyed() == false) {
            // annotations must be non-empty here, since lastElement throws NoSuchElementException on
            // an empty Vector.
            final AbstractAnnotation anno = ((AbstractAnnotation) annotations.lastElement());
            if (currentPanel instanceof ColorPicker) {
                // nothing to refresh
            } else if (currentPanel instanceof WaypointScreen) {
                if (anno instanceof MarkerAnnotation) {
                    ((WaypointScreen) currentPanel).setEntry(((MarkerAnnotation) anno).item);
                }
            } else if (currentPanel instanceof EditRoutePanel) {
                // nothing to refresh
            } else if (currentPanel instanceof EditStylePanel) {
                // nothing to refresh
            } else if (currentPanel instanceof EditItemPanel && anno instanceof RouteLayer) {
                ((EditItemPanel) currentPanel).bind(((RouteLayer) anno), (this));
            }
        }
    }

    /** The long press (the map's onHold); where it is not taken, the map shows its own menu. */
    @Override
    public boolean canSelect(int x, int y) {
        if (!visible) return false;
        if (annotations.size() > 0) {
            Object lastEntry = annotations.lastElement();
            if (lastEntry instanceof RouteLayer || lastEntry instanceof GraphView) {
                final AbstractAnnotation selected = ((AbstractAnnotation) lastEntry);
                // A long press first ends dragging mode on a top route or graph, and stops there.
                if (selected.isDragging()) {
                    selected.setDragging(false);
                    refreshToolbar();
                    return true;
                }
            }
        }
        if (GameEngine.getNetworkManager().getRoot() == this) {
            // A canSubmit editor shows only the limited menu, and only on non-touch devices, then
            // leaves the press to the map.
            if (canSubmit) {
                if (GameEngine.isTouchScreen() == false) new PointMenuListener(this).showLimitedMenu(x, y);
            } else if (editing || SharedSlot.isEmpty() == false) {
                // While editing, or while the shared slot holds something, a long press picks an
                // element or else opens the point menu, and is consumed.
                if (tryPick(x, y) == false) new PointMenuListener(this).showMenu(x, y);
                refreshToolbar();
                return true;
            }
        }
        return false;
    }

    /**
     * Markers in list order, bottom first.
     */
    public Vector<MarkerAnnotation> getMarkers() {
        final Vector<MarkerAnnotation> result = new Vector<>();
        for (Annotation annotation : annotations)
            if (annotation instanceof MarkerAnnotation) result.add(((MarkerAnnotation) annotation));
        return result;
    }

    // Centres the map on the mean of all edited points and fits them on screen
    public void centerOnAll() {
        final Vector<GeoPoint> points = new Vector<>();
        for (int i = 0; i < annotations.size(); i++) {
            Annotation element = annotations.get(i);
            if (element instanceof RouteLayer) {
                final Vector<?> track = ((Track) ((RouteLayer) element).getModel()).getPoints();
                for (int j = 0; j < track.size(); j++)
                    points.addElement((GeoPoint) track.get(j));
            } else if (element instanceof MarkerAnnotation)
                points.addElement(((MarkerAnnotation) element).item.location);
            else if (element instanceof GraphView) {
                final Vector<?> track = ((GraphView) element).item.track.getPoints();
                // A graph contributes every point except its last.
                for (int j = 0; j < (track.size() - 1); j++)
                    points.addElement((GeoPoint) track.get(j));
            }
        }
        if (points.size() > 0) {
            GeoPoint[] trackArray = new GeoPoint[points.size()];
            points.copyInto(trackArray);
            double sumA = 0.0;
            int count = 0;
            double sumB = 0.0;
            for (int j = 0; j < trackArray.length; j++) {
                IntPoint mark = trackArray[j];
                sumA += mark.x;
                sumB += mark.y;
                count++;
            }
            // The centre takes the first point's coordState; the integer casts drop the fraction,
            // so x values 10, 20 and 31 give 20. The map is fitted only when there are two or more
            // points.
            provider.setCenter(new GeoPoint((int) (sumA / count), (int) (sumB / count), trackArray[0].coordState));
            if (points.size() > 1) {
                provider.fitBounds(trackArray);
            }
        }
    }

    /**
     * Graphs in list order, bottom first.
     */
    public Vector<GraphView> getGraphs() {
        final Vector<GraphView> result = new Vector<>();
        for (Annotation annotation : annotations)
            if (annotation instanceof GraphView) result.add(((GraphView) annotation));
        return result;
    }

    /**
     * Ends dragging mode on a top route while editing, clears the toolbar and ends any drag on the
     * top element.
     */
    @Override
    public void update() {
        if (editing && annotations.size() > 0) {
            Object lastEntry = annotations.lastElement();
            if (lastEntry instanceof RouteLayer) {
                final RouteLayer route = ((RouteLayer) lastEntry);
                if (route.isDragging()) {
                    route.setDragging(false);
                }
            }
        }
        resetToolbar();
        if (getHistorySize() > 0) getLastEntry().endDrag();
    }

    /**
     * Base-level routes (handleSize 0) from the top down, without collectRoutes' sorting.
     */
    public Vector<RouteLayer> getRoutes() {
        Vector<RouteLayer> result = new Vector<>();
        for (int i = annotations.size() - 1; i >= 0; i--) {
            AbstractAnnotation entry = (AbstractAnnotation) annotations.get(i);
            if (entry instanceof RouteLayer && entry.handleSize == 0) result.add(((RouteLayer) entry));
        }
        return result;
    }

    public ItemListView getToolbar() {
        return toolbar;
    }

    /**
     * Returns the number of annotations; the undo stack's size is history.size().
     */
    public int getHistorySize() {
        return annotations.size();
    }

    // Prefers an empty track, otherwise the one whose last point is the most recent
    public Track findBestSheet() {
        int bestTime = 0;
        Track bestTrack = null;
        for (int i = annotations.size() - 1; i >= 0; i--) {
            final AbstractAnnotation entry = (AbstractAnnotation) annotations.get(i);
            if (entry.handleSize == 0) {
                final Track track = ((RouteLayer) entry).track;
                if (track.count() == 0) return track;
                // The first non-empty track met from the top sets the bar; a later one replaces it
                // only with a strictly later last point, and an empty track is returned at once.
                // Example: last times 50, 80 and 80 from the top pick the first 80.
                if (bestTrack == null) {
                    if (track.count() > 0) bestTime = track.lastPoint().time;
                } else if (track.count() > 0 && track.lastPoint().time > bestTime) {
                    bestTime = track.lastPoint().time;
                } else continue;
                bestTrack = track;
            }
        }

        return bestTrack;
    }

    /**
     * Total length of the top route, or 0 when the top is not a route.
     */
    public double getTotalDistance() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return (activeRoute.track.totalLength());
        }
        return 0.0;
    }

    /**
     * Opens the point dialog for the tagged index, or for the current point when the item has no
     * tag.
     */
    void showPointEditor(NamedItem item) {
        final AbstractAnnotation entry = (AbstractAnnotation) annotations.lastElement();
        if (entry instanceof RouteLayer) {
            final RouteLayer route = (RouteLayer) entry;
            final Object payload = item.tag;
            final int index = payload == null ? route.track.currentIndex : ((Integer) payload).intValue();
            GameEngine.showDialog(TrackInfoDialog.getInstance().bindSession(route, index, false));
        }
    }

    /**
     * Only when setting NBM is 1, its default, collects the waypoint of every marker in list
     * order; returns null rather than an empty list when there are none or NBM differs.
     */
    public ArrayList<Waypoint> getRecentWaypoints() {
        final int mode = GameEngine.getIntSetting("NBM", 1);
        ArrayList<Waypoint> list = null;
        if (mode == 1) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof MarkerAnnotation) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(((MarkerAnnotation) annotation).item);
                }
            }
        }
        return list;
    }

    /**
     * Lets the user choose a type for the tagged point. Choice "0" turns a waypoint back into a
     * plain point; any other choice is parsed as the type number, with the point made into a
     * waypoint first.
     */
    void editPointType(NamedItem item) {
        final AbstractAnnotation entry = (AbstractAnnotation) annotations.lastElement();
        if (entry instanceof RouteLayer) {
            final RouteLayer route = (RouteLayer) entry;
            final int index = (Integer) item.tag;
            final TrackPoint point = route.track.getChild(index);
            final String label = point instanceof app.util.Waypoint ? ((app.util.Waypoint) point).name : "";
            GameEngine.showDialog(new OptionList(GameEngine.getLocalizedString(589), GameEngine.inputState.getInputMode(), true, label, new SelectionListener2() {
                @Override
                public void onClosed(int code) {}

                @Override
                public boolean onConfirmed(int code, int extra, Object value) {
                    final String choice = (String) value;
                    if (choice.equals("0")) {
                        // back to a plain track point
                        final TrackPoint current = route.track.getChild(index);
                        if (current instanceof app.util.Waypoint) {
                            if (MapEditor.this.history != null) {
                                MapEditor.this.pushAction(new PointEditAction(route, index, (TrackPoint) current.clone()));
                            }
                            MapEditor.this.markDirty();
                            route.track.materialize(index);
                        }
                    } else {
                        final TrackPoint current = route.track.getChild(index);
                        if (current instanceof TrackPoint) {
                            // The cast below expects getEntry to have left a waypoint at index.
                            route.track.getEntry(index);
                        }
                        if (MapEditor.this.history != null) {
                            // current was read before getEntry, so the undo entry holds the point
                            // in its earlier form.
                            MapEditor.this.pushAction(new PointEditAction(route, index, (TrackPoint) current.clone()));
                        }
                        MapEditor.this.markDirty();
                        final app.util.Waypoint marked = (app.util.Waypoint) route.track.getChild(index);
                        marked.flags = 0;
                        marked.setType(Integer.parseInt(choice));
                    }
                    return true;
                }
            }));
        }
    }

    /**
     * Restores the route starting exactly at (x, y) with a range of 0 to -1, in mode 1 and with
     * flag true.
     */
    public void placeAt(int x, int y) {
        restoreSelection(x, y, true, -1, -1, true);
    }

    /**
     * First route from the bottom whose track data is loaded.
     */
    public RouteLayer findRouteWithTrack() {
        for (int i = 0; i < annotations.size(); i++) {
            final AbstractAnnotation entry = (AbstractAnnotation) annotations.get(i);
            if (entry instanceof RouteLayer) {
                final RouteLayer route = (RouteLayer) entry;
                if (route.hasTrackData()) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * Passes the raw range fields, -1 and Integer.MAX_VALUE when unset, without the clamping used
     * by the delete paths.
     */
    public int getRangeCount() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return activeRoute.track.sumDistance(activeRoute.rangeStart, activeRoute.rangeEnd);
        }
        return 0;
    }

    /**
     * An item already in the list, by equals, is not added twice.
     */
    public void addToolbarItem(MenuItem item) {
        if (!toolbarItems.contains(item)) {
            toolbarItems.add(item);
        }
    }

    /**
     * Same raw range fields as getRangeCount; null when the top is not a route.
     */
    public int[] getRangeStats() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return activeRoute.track.stats(activeRoute.rangeStart, activeRoute.rangeEnd);
        }
        return null;
    }

    /**
     * With animate set, centres and fits the map on all content before showing.
     */
    public void show() {
        if (animate) {
            centerOnAll();
        }
        visible = true;
    }

    /**
     * Grid from a stored model, used by loadItems; unlike the parameter version it leaves the
     * grid's selection as it is and returns the grid.
     */
    public GridAnnotation addGrid(GridModel model) {
        markDirty();
        final GridAnnotation grid = new GridAnnotation(this, model);
        annotations.addElement(grid);
        refreshToolbar();
        return grid;
    }

    public double getRangeDistance() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return activeRoute.track.lengthBetween(activeRoute.rangeStart, activeRoute.rangeEnd) + 0.0;
        }
        return 0.0;
    }

    public Annotation getLastEntry() {
        if (annotations.size() > 0) return annotations.lastElement();
        return null;
    }

    public void setManager(StorageService manager) {
        this.manager = manager;
    }

    /**
     * addTrack and addSheet are plain aliases of addRoute, as addMapObject is of addWaypoint.
     */
    public RouteLayer addTrack(Track track) {
        return addRoute(track);
    }

    public RouteLayer addSheet(Track track) {
        return addRoute(track);
    }

    public MarkerAnnotation addMapObject(Waypoint waypoint) {
        return addWaypoint(waypoint);
    }

    public void fitCameraToContent() {
        centerOnAll();
    }

    // True while this editor is the layer that receives input.
    public boolean isActive() {
        return provider.getRoot() == this;
    }

    /**
     * A non-zero pageIndex counts as published, which hides the share entries in buildMenu.
     */
    boolean isPublished() {
        return pageIndex != 0;
    }

    /**
     * Locked exactly when allowsEditing is false.
     */
    boolean isLocked() {
        return !allowsEditing;
    }

    // Splits the route at index, as chosen from the split entries (string 571) of the point and track menus.
    void applyRouteEdit(RouteLayer route, Integer index) {
        splitClip(route, index);
        refreshToolbar();
    }
}
