/*
 * Declares what a scene or map host offers to its items and widgets: item and widget registration,
 * selection and hover, zoom, tile layers, routes, position, heading and GPS input, plus
 * Destroyable's teardown. The abstract members form the contract an implementation must fill. The
 * default methods that follow are alternative call names, and each forwards to one abstract
 * member. The exceptions are repaint, which asks GameEngine for a redraw, and isBusy and isIdle,
 * which combine predicates. Because several aliases share one target, overriding that target
 * changes all of them at once.
 */
package app.poi;

import app.GeoPoint;
import app.catalog.Destroyable;
import app.drawing2.BitmapHolder;
import app.map4.ComponentFilter;
import app.map4.MainMapView;
import app.map4.MapView3;
import app.GameEngine;
import app.map4.Track;
import app.map4.TileLayer;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.Model;

import java.util.Vector;

public interface SceneHost extends Destroyable {

    int getSceneState();

    void addOverlay(TextCallback overlay);

    IntRect getCursor();

    SceneItem findItemByName(String name);

    SceneItem findItemByTag(String tag);

    MapView3 getTouchState();

    void applyPattern(byte pattern, IntRect target, IntPoint step, IntPoint sample);

    void removeOverlay(TextCallback overlay);

    void resetScene();

    GeoPoint pickObjectAt(int x, int y);

    void addWidget(Widget widget);

    GeoPoint getSelection();

    void removeWidget(Widget widget);

    Vector<SceneItem> getItemsOfType(ComponentFilter filter);

    void setSelection(GeoPoint selection);

    boolean isPaused();

    boolean isLocked();

    SceneItem getRootItem();

    boolean hasItem(String item);

    Vector getItemsAt(int index);

    String getTitle();

    int getLayer();

    Model getPalette();

    Widget getActiveWidget();

    IntRect getOrigin();

    void clearSelection();

    int getMode();

    void setTool(Track tool, int mode);

    TileLayer createSprite(String key, String path, String value, int x, int y, boolean highlight);

    void refresh();

    void setItems(GeoPoint[] items);

    String getStatus();

    boolean isVisible();

    void selectItem(GeoPoint item);

    boolean hasTag(String tag);

    GeoPoint toggleSelection(GeoPoint object);

    void reset();

    void setOrigin(int x, int y);

    int getWidth();

    void commit();

    long getItemTime(GeoPoint point, int index);

    void setEnabled(boolean enabled);

    void attachItem(SceneItem item);

    int getHeight();

    void setSize(int width, int height);

    void clear();

    void detachWidget(Widget widget);

    void setLayer(int layer);

    void setFlag(int index, boolean flag);

    void detachItem(SceneItem item);

    boolean isDirty();

    int getCount();

    void flush();

    Widget createWidget(long id, String label, GeoPoint item, boolean markSelected, BitmapHolder icon, int textColor, int shadowColor);

    int getDepth();

    void setTransform(int scale, int index, int originX, int originY, int offsetY, double angle, double tiltX);

    /**
     * Overloaded by the no-argument default getScale, which returns getUnitsPerPixelX instead. The
     * argument list at the call site decides which one runs.
     */
    double getScale(int index);

    void setVisible(boolean visible);

    void focusItem(GeoPoint item);

    boolean isReady();

    MainMapView getParentView();

    /**
     * Returns an IntPoint for a given point, whereas the no-argument getPosition returns a
     * GeoPoint. The getCurrentPosition family of defaults forwards to the latter.
     */
    IntPoint getPosition(GeoPoint point);

    boolean isActive();

    byte getMode2();

    boolean isHidden();

    double getAlpha();

    void setTime(long time, int index);

    boolean isAnimating();

    long getBounds(int sceneId, int vehicleNo, int bodyStyle, int routeId);

    int getIndex();

    void invalidate();

    double getRotation();

    void layout();

    boolean isAttached(SceneItem item);

    int getOffset();

    int getId();

    Widget findWidget(long id, int index);

    int getType();

    GeoPoint getHover();

    Vector<SceneItem> getItems();

    void close();

    int getZoom();

    void setTitle(String title);

    SceneItem setFocusedItem(SceneItem item);

    SceneItem getRoot();

    boolean isOpen2();

    double getAngle();

    void update();

    boolean isSelectable();

    void setSelectable(boolean enabled);

    boolean containsItem(SceneItem item);

    Widget createLabel(long id, String label, GeoPoint item, boolean markSelected, boolean markHighlighted);

    boolean isEmpty();

    double getWeight(int index);

    void setLocked(boolean enabled);

    void setAngle(double angle, int index);

    void moveBy(int index, int duration);

    void setHover(GeoPoint point, boolean calm);

    void addWidgetAt(Widget widget);

    /**
     * Takes a GeoPoint. The default removeItem(SceneItem) overload instead passes its item to
     * setFocusedItem.
     */
    void removeItem(GeoPoint point);

    void setItemsEnabled(GeoPoint[] items, boolean enabled);

    int getDepthOrder();

    // The map view's own names (MapView2), declared here so that every caller reaches them.
    MapView3 getLocalization();

    void removeWidgetItem(Widget label);

    boolean isCompassEnabled();

    boolean isNavigating();

    Vector getWidgetsOfKind(int kind);

    int getWorldSize();

    Model getRouteItem();

    IntRect getViewBounds();

    void reloadTileLayers();

    int getTileSize();

    void showRoute(Track track, int kind);

    TileLayer addTileLayer(String id, String name, String url, int opacity, int priority, boolean linked);

    void saveState();

    /**
     * The one-argument form is what zoomToFit, shareAll, uploadPoints and fitBounds call. showArea
     * uses the overload with the animate flag.
     */
    void fitPoints(GeoPoint[] points);

    String getBaseLayerName();

    boolean isZoomedIn();

    void setStartPoint(GeoPoint point);

    boolean selectMapType(String type);

    GeoPoint setPosition2(GeoPoint point);

    void clearTileCaches();

    void panTo(int x, int y);

    int getScreenMargin();

    void clearRoute();

    long getTileKey(GeoPoint point, int level);

    void setHeadingLocked(boolean locked);

    void setRootItem(SceneItem item);

    int getRotationAngle();

    void updateCursor(int x, int y);

    void reloadAllTiles();

    void dismissWidget(Widget widget);

    void setBackgroundColor(int backgroundColor);

    void setZoom(int level, boolean animate);

    void bringToFront(SceneItem item);

    boolean isNavigationActive();

    void resetTileLayers();

    Widget addMarker(long id, String name, GeoPoint point, boolean flag, BitmapHolder image, int x, int y);

    int getHeading();

    double getUnitsPerPixelYAt(int level);

    void setTracking(boolean follow);

    void ensureVisible(GeoPoint point);

    boolean isDragging();

    IntPoint toPixel(GeoPoint point);

    boolean isHeadingLocked();

    byte getCoordSystem();

    boolean isTracking();

    double getZoomFactor();

    void dismissWidgetById(long id, int kind);

    boolean isGuidanceActive();

    long distanceSquared(int x1, int y1, int x2, int y2);

    int getViewAngle();

    void clearWidgets();

    void removeMapLayers();

    void onOrientation(double azimuth, double pitch, double roll);

    int getMaxTileIndex();

    int getMaxZoom();

    int getScaleUnitValue();

    GeoPoint getMapCenter();

    Vector<SceneItem> getLayers();

    void onLayersChanged();

    int getScaleMeters();

    SceneItem getTopItem();

    double getUnitsPerPixelX();

    void stopNavigation();

    boolean restoreMapType();

    void setZoomedIn(boolean zoomedIn);

    boolean addLayerOrdered(SceneItem item);

    Widget addPin(long id, String name, GeoPoint point, boolean flag, boolean showMarker);

    boolean isFollowingRoute();

    double getUnitsPerPixelXAt(int level);

    void setRotation(double angle, int source);

    /**
     * Screen-coordinate form, reached by the default centerAt. The GeoPoint overload takes an
     * apply flag, which the default moveTo(GeoPoint) and most of its aliases pass as true.
     */
    void moveTo(int x, int y);

    void moveTo(GeoPoint point, boolean apply);

    void activateWidget(Widget widget);

    void setEndPoint(GeoPoint point);

    void fitPoints(GeoPoint[] points, boolean animate);

    int getScaleUnitIndex();

    void onGpsUpdate(int source, int latitude, int longitude, int speed, int bearing, double altitude, double accuracy);

    boolean isClippingDisabled();

    boolean isTrackVisible();

    void setTrackVisible(boolean visible);

    boolean areControlsVisible();

    boolean isAnimatingView();

    boolean isOnRoute();

    boolean hasRouteLayer();

    void reloadMapType();

    GeoPoint getPosition();

    // Other names that callers use for the members above.
    default int getZoomLevel() { return getZoom(); }
    /**
     * setZoomLevel and setGotoMode pass both arguments to setZoom. getZoomLevel, getMapLevel,
     * getLevel, getMapSource and getSessionId all return getZoom, so overriding getZoom changes
     * every one of them.
     */
    default void setZoomLevel(int level, boolean animate) { setZoom(level, animate); }
    default int getMapLevel() { return getZoom(); }
    default int getLevel() { return getZoom(); }
    default int getLevelCount() { return getMaxZoom(); }
    default void setGotoMode(int level, boolean animate) { setZoom(level, animate); }
    /**
     * getResolution takes a level and forwards it to getUnitsPerPixelXAt. getScale and
     * getScaleFactor take no argument and return the current getUnitsPerPixelX.
     */
    default double getResolution(int level) { return getUnitsPerPixelXAt(level); }
    default double getScale() { return getUnitsPerPixelX(); }
    default double getScaleFactor() { return getUnitsPerPixelX(); }
    default int getTileScale() { return getTileSize(); }
    /**
     * getTileDrawSize returns getSceneState, while getTileBits, getLevelCount and getGpsHitRadius
     * all return getMaxZoom.
     */
    default int getTileDrawSize() { return getSceneState(); }
    default int getTileBits() { return getMaxZoom(); }
    default int getTileCount() { return getMaxTileIndex(); }
    default boolean isTileCreationDisabled() { return isClippingDisabled(); }
    /**
     * geoToTile forwards the point and level to getTileKey. computeTileOrigin hands its zoom byte
     * to applyPattern as the pattern argument, followed by the rectangle and both points in order.
     */
    default long geoToTile(GeoPoint point, int level) { return getTileKey(point, level); }
    default void computeTileOrigin(byte zoom, IntRect view, IntPoint top, IntPoint bottom) { applyPattern(zoom, view, top, bottom); }
    default long sqDist(int x1, int y1, int x2, int y2) { return distanceSquared(x1, y1, x2, y2); }
    default int getScreenRotation() { return getRotationAngle(); }
    default double getDisplayScale() { return getZoomFactor(); }
    default int getPadding() { return getScreenMargin(); }
    /**
     * All eight byte getters from getDataType through getGeoMode return getCoordSystem, so they
     * agree unless an implementation overrides one of them.
     */
    default byte getDataType() { return getCoordSystem(); }
    default byte getTileType() { return getCoordSystem(); }
    default byte getDefaultStyle() { return getCoordSystem(); }
    default byte getCoordType() { return getCoordSystem(); }
    default byte getCoordMode() { return getCoordSystem(); }
    default byte getCoordinateFormat() { return getCoordSystem(); }
    default byte getProjection() { return getCoordSystem(); }
    default byte getGeoMode() { return getCoordSystem(); }
    /**
     * There are two rectangle sources: getScreenBounds, getViewport and getScreenRect return
     * getViewBounds, whereas getViewRect and getMapRect return getCursor.
     */
    default IntRect getScreenBounds() { return getViewBounds(); }
    default IntRect getViewport() { return getViewBounds(); }
    default IntRect getScreenRect() { return getViewBounds(); }
    default IntRect getViewRect() { return getCursor(); }
    default IntRect getMapRect() { return getCursor(); }
    default void releaseItem(Widget widget) { dismissWidget(widget); }
    /**
     * getCenter and getGeoCenter return getMapCenter, and the five position getters that follow
     * return the no-argument getPosition. getDragPoint and getHelpPoint further down also return
     * getMapCenter.
     */
    default GeoPoint getCenter() { return getMapCenter(); }
    default GeoPoint getGeoCenter() { return getMapCenter(); }
    default GeoPoint getCurrentPosition() { return getPosition(); }
    default GeoPoint getLastLocation() { return getPosition(); }
    default GeoPoint getLastPosition() { return getPosition(); }
    default GeoPoint getLocation() { return getPosition(); }
    default GeoPoint getCurrentPoint() { return getPosition(); }
    /**
     * Both return pickObjectAt for the screen coordinates, as screenToMap does further down.
     */
    default GeoPoint screenToGeo(int x, int y) { return pickObjectAt(x, y); }
    default GeoPoint toGeoPoint(int x, int y) { return pickObjectAt(x, y); }
    default IntPoint toScreenPoint(GeoPoint point) { return toPixel(point); }
    /**
     * onShow forwards to resetScene.
     */
    default void onShow() { resetScene(); }
    /**
     * The two integer-pair calls take different routes: setCenter(int, int) calls updateCursor,
     * while centerAt calls moveTo(int, int).
     */
    default void setCenter(int x, int y) { updateCursor(x, y); }
    default void centerAt(int x, int y) { moveTo(x, y); }
    /**
     * setCenter, moveTo, centerOn, setPoint and setTarget with a GeoPoint all call moveTo(point,
     * true). Only centerOn(point, apply) lets the caller choose the flag.
     */
    default void setCenter(GeoPoint point) { moveTo(point, true); }
    default void moveTo(GeoPoint point) { moveTo(point, true); }
    default void centerOn(GeoPoint point) { moveTo(point, true); }
    default void centerOn(GeoPoint point, boolean apply) { moveTo(point, apply); }
    default void setPoint(GeoPoint point) { moveTo(point, true); }
    default void setTarget(GeoPoint point) { moveTo(point, true); }
    /**
     * setTargetName and setLocationData write through setTitle. getStatusText, getCurrentName and
     * getRegionName read getTitle, not getStatus.
     */
    default void setTargetName(String name) { setTitle(name); }
    default void showArea(GeoPoint[] points, boolean animate) { fitPoints(points, animate); }
    default void zoomToFit(GeoPoint[] points) { fitPoints(points); }
    default String getStatusText() { return getTitle(); }
    default String getCurrentName() { return getTitle(); }
    default String getRegionName() { return getTitle(); }
    default void setLocationData(String text) { setTitle(text); }
    /**
     * Four names read getBaseLayerName, so a prefix built from getSettingsPrefix or getKeyPrefix
     * follows the base layer name.
     */
    default String getCurrentMapId() { return getBaseLayerName(); }
    default String getMapName() { return getBaseLayerName(); }
    default String getSettingsPrefix() { return getBaseLayerName(); }
    default String getKeyPrefix() { return getBaseLayerName(); }
    /**
     * These return getRootItem; getRoot is a separate abstract member that no alias here reaches.
     */
    default SceneItem getBaseLayer() { return getRootItem(); }
    default SceneItem getCurrentLayer() { return getRootItem(); }
    default SceneItem getMapView() { return getRootItem(); }
    /**
     * Each returns selectMapType's boolean for the given id.
     */
    default boolean selectMap(String id) { return selectMapType(id); }
    default boolean selectLayer(String id) { return selectMapType(id); }
    default boolean selectBaseLayer(String id) { return selectMapType(id); }
    /**
     * releaseMap and stop both call removeMapLayers, reloadMaps calls reloadMapType, and
     * reloadLayers and requestRedraw call reloadTileLayers.
     */
    default void releaseMap() { removeMapLayers(); }
    default void stop() { removeMapLayers(); }
    default void reloadMaps() { reloadMapType(); }
    default void reloadLayers() { reloadTileLayers(); }
    default void requestRedraw() { reloadTileLayers(); }
    /**
     * Goes straight to GameEngine without calling any member of this host.
     */
    default void repaint() { GameEngine.requestRepaint(); }
    default TileLayer addLayer(String id, String name, String url, int opacity, int priority, boolean linked) { return addTileLayer(id, name, url, opacity, priority, linked); }
    /**
     * The SceneItem forms of addLayer, registerComponent, addSceneItem, openTrack, register and
     * addListener all return isAttached(item).
     */
    default boolean addLayer(SceneItem item) { return isAttached(item); }
    default boolean registerComponent(SceneItem item) { return isAttached(item); }
    /**
     * removeLayer and closeTrack use findItemByTag. getLayer, find, findByTitle and findSceneItem
     * use findItemByName, and the has-style name queries use hasItem.
     */
    default SceneItem removeLayer(String name) { return findItemByTag(name); }
    default boolean isLayerEnabled(String name) { return hasItem(name); }
    default boolean hasLayer(String name) { return hasItem(name); }
    default SceneItem getLayer(String name) { return findItemByName(name); }
    default SceneItem find(String name) { return findItemByName(name); }
    default SceneItem findByTitle(String name) { return findItemByName(name); }
    default boolean addSceneItem(SceneItem item) { return isAttached(item); }
    /**
     * removeSceneItem, unregister, removeListener, removeItem(SceneItem) and hideLayer pass the
     * item to setFocusedItem and return its result.
     */
    default SceneItem removeSceneItem(SceneItem item) { return setFocusedItem(item); }
    default SceneItem findSceneItem(String name) { return findItemByName(name); }
    default boolean hasSceneItem(String name) { return hasItem(name); }
    default boolean openTrack(SceneItem item) { return isAttached(item); }
    default boolean hasTrack(String name) { return hasItem(name); }
    default SceneItem closeTrack(String name) { return findItemByTag(name); }
    default boolean register(SceneItem item) { return isAttached(item); }
    default SceneItem unregister(SceneItem item) { return setFocusedItem(item); }
    default boolean isRegistered(String name) { return hasItem(name); }
    default boolean addListener(SceneItem item) { return isAttached(item); }
    default SceneItem removeListener(SceneItem item) { return setFocusedItem(item); }
    default SceneItem removeItem(SceneItem item) { return setFocusedItem(item); }
    /**
     * getFocused, getCurrentScene and getActiveItem return getTopItem, while setFocused and
     * consumeEvent call bringToFront.
     */
    default SceneItem getFocused() { return getTopItem(); }
    default void setFocused(SceneItem item) { bringToFront(item); }
    default SceneItem getCurrentScene() { return getTopItem(); }
    default SceneItem getActiveItem() { return getTopItem(); }
    default void addTextCallback(TextCallback callback) { addOverlay(callback); }
    default void removeTextCallback(TextCallback callback) { removeOverlay(callback); }
    /**
     * These five-argument forms all call addPin. The seven-argument addMarker and createWidget are
     * separate abstract members, selected by the longer argument list.
     */
    default Widget addMarker(long id, String name, GeoPoint point, boolean flag, boolean showMarker) { return addPin(id, name, point, flag, showMarker); }
    default Widget createWidget(long id, String name, GeoPoint point, boolean flag, boolean showMarker) { return addPin(id, name, point, flag, showMarker); }
    default Widget createWaypoint(long id, String name, GeoPoint point, boolean flag, boolean showMarker) { return addPin(id, name, point, flag, showMarker); }
    /**
     * addWaypoint, setSelected and loadContent call activateWidget, while addItem calls addWidget,
     * not addWidgetAt.
     */
    default void addWaypoint(Widget widget) { activateWidget(widget); }
    default void addItem(Widget widget) { addWidget(widget); }
    /**
     * findItem widens its int id to long and calls findWidget, as findOverlay, findAnchorState and
     * findTransfer do with long ids. clearAnchorState and cancelTransfer call dismissWidgetById.
     */
    default Widget findItem(int id, int kind) { return findWidget(id, kind); }
    default Widget findOverlay(long id, int kind) { return findWidget(id, kind); }
    default Widget findAnchorState(long id, int kind) { return findWidget(id, kind); }
    default Widget findTransfer(long id, int kind) { return findWidget(id, kind); }
    default void clearAnchorState(long id, int kind) { dismissWidgetById(id, kind); }
    default void cancelTransfer(long id, int kind) { dismissWidgetById(id, kind); }
    default Widget getSelected() { return getActiveWidget(); }
    default Widget getSelectedItem() { return getActiveWidget(); }
    default void setSelected(Widget widget) { activateWidget(widget); }
    default void loadContent(Widget widget) { activateWidget(widget); }
    /**
     * share and addPoint call ensureVisible for one point, while shareAll and uploadPoints call
     * the one-argument fitPoints.
     */
    default void share(GeoPoint point) { ensureVisible(point); }
    default void addPoint(GeoPoint point) { ensureVisible(point); }
    default void shareAll(GeoPoint[] points) { fitPoints(points); }
    default void uploadPoints(GeoPoint[] points) { fitPoints(points); }
    /**
     * isBusy is true when isDragging or isAnimatingView is true, and isIdle negates it. For
     * example, not dragging but animating gives busy true and idle false.
     */
    default boolean isPanning() { return isDragging(); }
    default boolean isBusy() { return isDragging() || isAnimatingView(); }
    default boolean isIdle() { return !isBusy(); }
    /**
     * isFollowingLocation and setFollowing use the tracking pair. isAvailable and isBlocked return
     * isActive, isOnline and handlesKeys return isFollowingRoute, and isLoopMode returns
     * isOnRoute.
     */
    default boolean isFollowingLocation() { return isTracking(); }
    default void setFollowing(boolean follow) { setTracking(follow); }
    default boolean isAvailable() { return isActive(); }
    default boolean isOnline() { return isFollowingRoute(); }
    default boolean isLoopMode() { return isOnRoute(); }
    /**
     * hasRoute, cancelRoute and applyTrack forward to hasRouteLayer, clearRoute and showRoute
     * respectively.
     */
    default boolean hasRoute() { return hasRouteLayer(); }
    default void cancelRoute() { clearRoute(); }
    default void applyTrack(Track track, int kind) { showRoute(track, kind); }
    /**
     * setHeading calls setRotation. setSimulatedPosition passes all seven values to onGpsUpdate in
     * the same order, so a simulated fix takes exactly onGpsUpdate's path.
     */
    default void setHeading(double angle, int source) { setRotation(angle, source); }
    default void setSimulatedPosition(int source, int latitude, int longitude, int speed, int bearing, double altitude, double accuracy) { onGpsUpdate(source, latitude, longitude, speed, bearing, altitude, accuracy); }
    /**
     * Passes visible unchanged to setLocked.
     */
    default void setControlsVisible(boolean visible) { setLocked(visible); }
    /**
     * getDistanceMarkStep and getDisplayTimeout both return getScaleMeters, and getDistanceUnit
     * returns getScaleUnitIndex.
     */
    default int getDistanceMarkStep() { return getScaleMeters(); }
    default int getDisplayTimeout() { return getScaleMeters(); }
    default int getMapSource() { return getZoom(); }
    default int getDistanceUnit() { return getScaleUnitIndex(); }
    default void consumeEvent(SceneItem item) { bringToFront(item); }
    default GeoPoint getDragPoint() { return getMapCenter(); }
    /** The track index group (zoom level) that a tap is tested against: the current zoom, or every point for a selected route. */
    default int getHitRadius() { return getCount(); }
    default int getGpsHitRadius() { return getMaxZoom(); }
    default IntPoint screenToMap(int x, int y) { return pickObjectAt(x, y); }
    default SceneItem hideLayer(SceneItem item) { return setFocusedItem(item); }
    default void fitBounds(GeoPoint[] points) { fitPoints(points); }
    default boolean isBlocked() { return isActive(); }
    default GeoPoint getOverlayLayer() { return getPosition(); }
    default GeoPoint getHelpPoint() { return getMapCenter(); }
    default int getSessionId() { return getZoom(); }
    default boolean handlesKeys() { return isFollowingRoute(); }
    /**
     * Only clears the tile caches through clearTileCaches.
     */
    default void disconnect() { clearTileCaches(); }
}
