/*
 * Builds a context popup at a pressed screen point and carries out the chosen map command at the
 * matching geographic point. showMenuAt decides which items to offer from navigation state,
 * storage, settings and the track layers LayerCache finds, then shows the menu. onEvent reads the
 * menu position back and dispatches on the item. Two entries open compact editors for a route
 * layer or a waypoint layer. Each editor gets a toolbar button that turns its points into tracks
 * through LayerCache, either into a shared track layer or into a new highlighted layer per search.
 */
package app.map4;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.editor.MapEditor;
import app.geo.mark.NavigationEngine;
import app.map.NavigationLauncher;
import app.poi.Widget;
import app.route.submit.RoutePointSubmitPage;
import app.route.submit.TrackSearchScreen;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.IntPoint;
import app.util.IntRect;
import geometry.Rect2;
import license.LicenseManager;
import map.layers.LayerCache;

class MapCommandHandler implements Listener {
    MenuItem setStartPointCommand = new MenuItem(GameEngine.getLocalizedString(817));
    MenuItem setEndPointCommand = new MenuItem(GameEngine.getLocalizedString(818));
    MenuItem showPathCommand = new MenuItem(GameEngine.getLocalizedString(1531));
    MenuItem addPointCommand = new MenuItem(GameEngine.getLocalizedString(1465));
    MenuItem copyGeoCommand = new MenuItem(GameEngine.getLocalizedString(1549));
    MenuItem createWaypointCommand = new MenuItem(GameEngine.getLocalizedString(594));
    MenuItem voiceNoteCommand = new MenuItem(GameEngine.getLocalizedString(723));
    MenuItem mapCommand = new MenuItem(GameEngine.getLocalizedString(1532));
    MenuItem selectCommand = new MenuItem(GameEngine.getLocalizedString(1533));
    MenuItem toggleTrackCommand = new MenuItem(GameEngine.getLocalizedString(1480));
    MenuItem tileCommand = new MenuItem(GameEngine.getLocalizedString(599));
    MenuItem locateCommand = new MenuItem(GameEngine.getLocalizedString(1479));
    MenuItem pinCommand = new MenuItem(GameEngine.getLocalizedString(1534));
    MenuItem odmCommand = new MenuItem(GameEngine.getLocalizedString(1535));
    MenuItem selectAreaCommand = new MenuItem(GameEngine.getLocalizedString(808));
    // Download an area for offline use: a circle (app.tiles.MapScreen) around the pressed point.
    MenuItem downloadCommand = new MenuItem(GameEngine.getLocalizedString(235));

    /**
     * Shared by every showMenuAt call. Its root items are cleared and rebuilt each time, and
     * onEvent reads its position back to find the pressed map point.
     */
    private ItemListView menu = new ItemListView();

    public MapCommandHandler() {
        menu.setViewMode(1);

        // Routes every chosen item to onEvent in this class.
        menu.setListener(this);
    }

    /**
     * Static counter that gives each layer created by createTrackLayer a distinct name suffix,
     * "(0)", "(1)" and so on, across all instances.
     */
    static int nameCounter = 0;

    /**
     * These names are also the keys passed to getLayer and removeLayer, so the waypoint, route and
     * track editors are found by these strings.
     */
    final String waypointLayerName = GameEngine.getLocalizedString(716);
    final String routeLayerName = GameEngine.getLocalizedString(1538);
    final String trackLayerName = GameEngine.getLocalizedString(717);

    /**
     * Surrounds each point of the route editor with a square of side 4 × scale × lineHeight, joins
     * them with LayerCache.buildTrack at the current zoom, and stores the result in the track
     * layer. With scale 2.0 and lineHeight 20, halfRadius is 80, so each square is 160 wide and
     * centred on the point. Does nothing if no route layer exists.
     */
    void updateRouteLayer() {
        if (GameEngine.getNetworkManager().getLayer(routeLayerName) != null) {
            MapEditor routeEditor = (MapEditor) GameEngine.getNetworkManager().getLayer(routeLayerName);
            Track polyline = routeEditor.findBestSheet();

            int halfRadius = (int) (GameEngine.getNetworkManager().getScale() *GameEngine.lineHeight*2.0);

            // Surround every route point with a square search area
            Vector<Rect2> vector = new Vector<>();
            for (int i = 0; i < polyline.getCount(); i++) {
                GeoPoint pnt = polyline.getPoint(i).clone();
                pnt.convertTo((byte) 2);
                vector.add(new Rect2(pnt.x - halfRadius, pnt.y - halfRadius, halfRadius * 2,
                        halfRadius * 2));
            }

            Track result = LayerCache.buildTrack(vector, GameEngine.getNetworkManager().getZoomLevel());
            String message;
            if (result != null) {
                // Duplicate points are removed before the track is stored.
                result.removeDuplicates();

                MapEditor trackEditor = (MapEditor) GameEngine.getNetworkManager().getLayer(trackLayerName);
                // The first build creates a non-draggable, recording track layer and hides the
                // route layer. Later builds replace the last track in the existing layer rather
                // than adding another.
                if (trackEditor == null) {
                    trackEditor = new MapEditor(trackLayerName, true);
                    trackEditor.allowDrag = false;
                    trackEditor.addTrack(result);
                    trackEditor.recording = true;
                    GameEngine.getNetworkManager().addLayer(trackEditor);
                    GameEngine.getNetworkManager().hideLayer(GameEngine.getNetworkManager().getLayer(routeLayerName));
                }
                else {
                    trackEditor.deleteLast();
                    trackEditor.addTrack(result);
                }
                message = GameEngine.inputState.getRouteReadyText();
            }
            else {
                message = GameEngine.getLocalizedString(718);
            }

            // A message is shown in both cases: route-ready text on success, failure text when
            // buildTrack returns null.
            GameEngine.showMessage(message);
        }
    }

    /**
     * Uses the waypoint editor's points with squares of half side scale × lineHeight, half the
     * size used in updateRouteLayer, and asks LayerCache.findNearestTrack for one track. A found
     * track becomes a new highlighted layer, and no existing layer is replaced.
     */
    void createTrackLayer() {
        if (GameEngine.getNetworkManager().getLayer(waypointLayerName) != null) {
            MapEditor selectTool = (MapEditor) GameEngine.getNetworkManager().getLayer(waypointLayerName);

            Track polyline = selectTool.findBestSheet();
            Vector<Rect2> vector = new Vector<>();
            int halfRadius = (int) (GameEngine.getNetworkManager().getScale() *GameEngine.lineHeight);

            for (int i = 0; i < polyline.getCount(); i++) {
                IntPoint pt = polyline.getPoint(i);
                vector.add(new Rect2(pt.x - halfRadius, pt.y
                        - halfRadius, halfRadius * 2, halfRadius * 2));
            }

            // With no points, no search is made and no message is shown.
            if (vector.size() > 0) {

                Track track = LayerCache.findNearestTrack(vector, GameEngine.getNetworkManager().getZoomLevel());
                if (track != null) {
                    MapEditor tmpEditor = new MapEditor(
                            GameEngine.getLocalizedString(805) + "("+(nameCounter++)+")",
                            null);
                    tmpEditor.addTrack(track);
                    tmpEditor.setHighlight(true);
                    GameEngine.getNetworkManager().addLayer(tmpEditor);
                }
                else {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1536));
                }
            }
        }
    }

    /**
     * Hands the waypoint editor's points to the shared RoutePointSubmitPage, registers it as a
     * scene, and only then calls submitRoute. Does nothing without a waypoint layer.
     */
    void showPathEditor() {
        if (GameEngine.getNetworkManager().getLayer(waypointLayerName) != null) {
            MapEditor selectTool = (MapEditor) GameEngine.getNetworkManager().getLayer(waypointLayerName);

            Track polyline = selectTool.findBestSheet();
            RoutePointSubmitPage page = RoutePointSubmitPage.getInstance();
            page.setPointList(polyline);
            GameEngine.registerScene(page);
            page.submitRoute(true);
        }
    }

    /**
     * Replaces any route layer with a fresh compact editor at pnt whose single toolbar button runs
     * updateRouteLayer. The flags below turn off editing, scrolling, splitting and auto layout.
     */
    void addRouteItem(GeoPoint pnt) {

        // Removing by name first keeps at most one layer named routeLayerName.
        if (GameEngine.getNetworkManager().getLayer(routeLayerName) != null) {
            GameEngine.getNetworkManager().removeLayer(routeLayerName);
        }

        MapEditor editor = GameEngine.getAudioManager().createEditor(routeLayerName, pnt);

        editor.compactMode = true;
        // resetToolbar comes before addToolbarItem, and refreshToolbar runs last so the added
        // button is shown.
        editor.resetToolbar();
        editor.showGrid = true;
        editor.allowsEditing = false;
        editor.scrollTo = false;
        editor.allowsSplit = false;
        editor.autoLayout = false;
        editor.canSubmit = true;
        editor.armed = false;
        editor.getToolbar().visible = true;

        MenuItem defaultItem = new MenuItem(GameEngine.getLocalizedString(1541));
        defaultItem.hint = "/res/images/route.png";
        defaultItem.setListener(new Listener() {
            @Override
            public void onEvent(NamedItem item) {
                updateRouteLayer();
            }
        });
        editor.addToolbarItem(defaultItem);

        editor.refreshToolbar();
    }

    /**
     * Same setup as addRouteItem, but for the waypoint layer. Its button calls showPathEditor when
     * GameEngine.isEnabled() is true and createTrackLayer otherwise.
     */
    void addWaypointItem(GeoPoint pnt) {

        if (GameEngine.getNetworkManager().getLayer(waypointLayerName) != null) {
            GameEngine.getNetworkManager().removeLayer(waypointLayerName);
        }

        MapEditor editor = GameEngine.getAudioManager().createEditor(waypointLayerName, pnt);

        editor.compactMode = true;
        editor.resetToolbar();
        editor.showGrid = true;
        editor.allowsEditing = false;
        editor.scrollTo = false;
        editor.allowsSplit = false;
        editor.autoLayout = false;
        editor.canSubmit = true;
        editor.armed = false;
        editor.getToolbar().visible = true;

        MenuItem defaultItem = new MenuItem(GameEngine.getLocalizedString(1537));
        defaultItem.hint = "ok.png";
        defaultItem.setListener(new Listener() {
            @Override
            public void onEvent(NamedItem item) {
                if (GameEngine.isEnabled()) {
                    showPathEditor();
                }
                else {
                    createTrackLayer();
                }
            }
        });
        editor.addToolbarItem(defaultItem);

        editor.refreshToolbar();
    }
    
    /**
     * Rebuilds the popup for screen point (x, y) from the current state. It is shown only if root
     * gained children, and any exception is logged instead of thrown.
     */
    public void showMenuAt(int x, int y) {
        try {
            final MenuItem root = menu.getRootItem();

            root.clearItems();

            if (!GameEngine.getNetworkManager().isNavigating()) {

                // Start and end are left out while runState is 2. Start is also left out while the
                // storage reports it locked.
                if (GameEngine.runState != 2) {
                    if (!GameEngine.getStorage().isStartLocked()) {
                        root.appendItem(setStartPointCommand);
                    }
                    root.appendItem(setEndPointCommand);
                }
                root.appendItem(addPointCommand);
                
                if (GameEngine.getStorage().isOpen()) {
                    root.appendItem(createWaypointCommand);
                }
                root.appendItem(voiceNoteCommand);

                root.appendItem(copyGeoCommand);
                root.appendItem(downloadCommand);

                if (GameEngine.getStorage().isOpen()) {

                    // Adds the navigation entries for the geographic point under (x, y) directly
                    // into root.
                    NavigationLauncher.showNavMenuForPoint(root, GameEngine.getNetworkManager().toGeoPoint(x, y));
                }

                // The select command appears only when the integer setting "SSE" is 1; its default
                // is 0.
                if (GameEngine.getIntSetting("SSE", 0) == 1) {
                    root.appendItem(selectCommand);
                }
            }
            else if (!GameEngine.getNetworkManager().isBusy()) {
                // During navigation, items are added only when the network manager is not busy.
                // The tile command, which stops NavigationEngine, is added only while the manager
                // is not idle.
                root.appendItem(addPointCommand);
                root.appendItem(copyGeoCommand);

                if (!GameEngine.getNetworkManager().isIdle())
                {
                    tileCommand.setLabel(GameEngine.getLocalizedString(599));
                    root.appendItem(tileCommand);
                }
            }

            // The check mark is the inverse of track visibility, so a checked item means tracks
            // are hidden.
            if (GameEngine.getNetworkManager().isTrackVisible()) {
                toggleTrackCommand.setChecked(false);
            }
            else {
                toggleTrackCommand.setChecked(true);
            }
            root.appendItem(toggleTrackCommand);

            // These two lookups gate the track entries: odm needs either layer, while locate and
            // pin need the track layer plus GameEngine.isEnabled().
            boolean hasTracks = LayerCache.findLayer("TRACK_WAY/") != null;
            boolean hasFootprints = LayerCache.findLayer("FOOTPRINTS/") != null;

            if (hasFootprints || hasTracks) {
                root.appendItem(odmCommand);
            }

            if (hasTracks && GameEngine.isEnabled()) {
                root.appendItem(locateCommand);
                root.appendItem(pinCommand);
            }

            if (GameEngine.isEnabled()) {
                root.appendItem(selectAreaCommand); // other users' tracks in the view
            }

            if (root.hasChildren())
            {
                menu.setAlignFlags(9);
                // Anchors the popup at the pressed point; onEvent reads this position back with
                // getPosition.
                menu.setPositionFrom(new IntPoint(x, y));
                GameEngine.uiManager.showPopup(menu, true);
            }

            GameEngine.requestRepaint();
        }
        catch (Exception e) {
            GameEngine.logError(-2021,e);
        }
    }

    @Override
    public void onEvent(NamedItem item) {
        // Every command first invalidates the display and converts the popup's screen position to
        // a geographic point, so pnt is where the menu was opened.
        GameEngine.displayView.invalidate(true);
        final IntPoint pos = menu.getPosition();
        final GeoPoint pnt = GameEngine.getNetworkManager().toGeoPoint(pos.x, pos.y);

        if (item == tileCommand) {

            NavigationEngine.getInstance().stop();
        }
        else if (item == setStartPointCommand) {
            GameEngine.getNetworkManager().setStartPoint(pnt);
        }
        else if (item == setEndPointCommand) {
            GameEngine.getNetworkManager().setEndPoint(pnt);
        }
        else if (item ==selectCommand) {
            GameEngine.uiManager.openScreen(9, pnt);
        }
        else if (item == addPointCommand)
        {
            GameEngine.uiManager.openScreen(6, pnt);
        }
        else if (item == voiceNoteCommand) {
            GameEngine.registerScene(new app.anchor.VoiceNoteDialog(pnt));
        }
        else if (item == createWaypointCommand)
        {
            Widget point = GameEngine.getNetworkManager().createWaypoint(-1L, GameEngine.getLocalizedString(841), pnt, true, true);
            // The waypoint is marked selected before it is added.
            point.setSelected(true);
            GameEngine.getNetworkManager().addWaypoint(point);
        }
        else if (item == copyGeoCommand) {
            try {
                // Format 1 coordinates are divided by 100000.0, with y written first because a geo
                // URI takes latitude first. A y of 5512345 becomes 55.12345.
                pnt.convertTo((byte) 1);
                String urlStr = "geo:"+ pnt.y / 100000.0 + ","
                        + pnt.x / 100000.0;
                GameEngine.midlet.openUrl(urlStr);
            }
            catch (Exception e) {
                // Failures to build or open the URI are only printed.
                e.printStackTrace();
            }
        }
        else if (item == downloadCommand) {
            // The area widget is registered twice, once as a widget and once as a waypoint.
            Widget area = new app.tiles.MapScreen(-1, GameEngine.getLocalizedString(235), pnt, GameEngine.lineHeight * 8);
            GameEngine.getNetworkManager().addWidget(area);
            GameEngine.getNetworkManager().addWaypoint(area);
        }
        else if (item == toggleTrackCommand) {
            GameEngine.getNetworkManager().setTrackVisible(!GameEngine.getNetworkManager().isTrackVisible());
        }        
        else if (item == odmCommand) {
            // A license status of 0 or more allows the route editor; a negative status shows the
            // no-license text instead.
            if (LicenseManager.getLicenseStatus("ODM") >=0) {
                addRouteItem(pnt);
            } else
                {
                   GameEngine.showMessage(GameEngine.inputState.getNoLicenseText());
               }
        }
        else if (item == pinCommand) {
            addWaypointItem(pnt);
        }
        else if (item == selectAreaCommand) {
            IntRect vRect = GameEngine.getNetworkManager().getViewRect();

            GeoPoint mpoint1 = new GeoPoint(vRect.x, vRect.y, GameEngine.getNetworkManager().getCoordinateFormat());
            GeoPoint mpoint2 = new GeoPoint(vRect.x+vRect.width, vRect.y+vRect.height, GameEngine.getNetworkManager().getCoordinateFormat());

            mpoint1.convertTo((byte) 2);
            mpoint2.convertTo((byte) 2);

            // The shared search screen is switched to nearby mode and registered as a scene before
            // it is asked to search.
            TrackSearchScreen submitScene = TrackSearchScreen.getInstance();
            submitScene.setNearbyMode(true);
            GameEngine.registerScene(submitScene);
            submitScene.search(true);
        }
        else if (item == locateCommand) {
            // Unlike the other screens, this one is opened with the screen position rather than
            // the geographic point.
            GameEngine.uiManager.openScreen(34, pos);
        }
    }
}
