/*
 * Runs the map screen. It keeps an ordered stack of scene layers: the base tile layer, overlay
 * tiles, the mark layer, the reference layer, an optional route layer and editors. A MapView3
 * projection turns geo points into pixels, and the view also holds rotation, heading, drag and
 * fling state. Touch handlers offer input to the layers from the top down and otherwise pan the
 * projection. paintContents draws the layers, sometimes through a cached buffer, and then the info
 * bar, scale bar, range rings, centre overlay, compass and north button. Location and heading
 * callbacks drive rotation, tracking and spoken alerts, and route requests go out through
 * NavigationLauncher with replies handled in onComplete. Many methods dereference projection and
 * mapType, which only applyTileScheme sets.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.catalog.SpeechText;
import app.catalog.UnitStrings;
import app.poi.SceneHost;
import app.poi.TextCallback;
import app.poi.SceneItem;
import app.poi.Widget;
import app.util.ConfigStore;
import app.util.DateUtil;
import app.util.GeoFormat;
import app.util.DoublePoint;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.MathUtils;
import app.util.Model;
import app.util.Node;
import app.util.TrackPoint;
import app.util.Waypoint;
import app.editor.MapEditor;
import app.refs.ReferenceLayer;
import app.chart.Annotation;
import app.chart.MeasureTool;
import app.chart.RouteLayer;
import app.route.submit.TrackListPanel;
import app.route.submit.WaypointSlot;
import app.geo.mark.NavigationEngine;
import app.map.NavigationLauncher;
import app.anchor.SearchPage;
import app.astro.SunMoon;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.events.EventHandler;
import app.events.SessionListener;
import app.track3.TrackRecorder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.nav.PanelHost;
import app.nav.ParentView;
import app.core.KeyValueListener;
import app.events.EventBus;
import app.overlay.InfoPopup;
import app.toolbar.TopBar;
import license.LicenseManager;
import terrain.hillshade.HillshadeCache;

import java.util.Vector;

/**
 * Layers call back into their host through the SceneHost methods, onComplete receives route
 * replies and putValue receives changed settings; the short methods at the end route SceneHost's
 * alternate names to the members above.
 */
public class MapView2 implements ResponseListener, SceneHost, KeyValueListener, ParentView {
    /**
     * Holds the last reported speed rather than a zoom level: onLocationChanged stores speed /
     * 1000 and onGpsUpdate the raw speed. setRotation, setHeading and setHeadingMode compare it
     * with 2 to decide whether compass or GPS angles may rotate the map.
     */
    int zoom;
    /**
     * Tile scheme chosen by applyTileScheme; setPosition2 converts points into its coordinate
     * system, getCoordSystem reports its type, and getMaxZoom and getZoomRange read its zoom
     * limits.
     */
    TileScheme mapType;
    /**
     * Projection between geo coordinates and screen pixels, rebuilt on every applyTileScheme call;
     * it carries the centre, zoom level, resolution, rotation and zoom animation that most methods
     * here read.
     */
    MapView3 projection;
    final int MODE_THREE;
    final int MODE_ZERO;
    final int MODE_ONE;
    final int MODE_TWO;
    final boolean disabled;
    /**
     * When set, a tile size of 512 or more is halved in getSceneState and a projection scale of 2
     * or more is halved in getZoomFactor; putValue keeps it in step with the OFMR setting.
     */
    boolean halfScaleEnabled;
    /**
     * Fill colour of the heading arrow that drawNavigationOverlay draws while isActive is true.
     */
    int markerColor;
    /**
     * Compass heading in degrees, taken from the toolbar in tick through setHeading; it drives
     * heading-locked rotation, the compass dial, its label and the needle.
     */
    int heading;
    long startTime;
    long lastStep;
    long elapsedMs;
    /**
     * Time in milliseconds of the last spoken distance alert in onLocationChanged; activateWidget
     * sets it to 0 so the next fix after a new selection finds a very large elapsed time.
     */
    public long lastAlertTime;
    /**
     * Enables the arrow and distance text from the map centre to the GPS position in
     * drawNavigationOverlay.
     */
    boolean routeEnabled;
    long lastStamp;
    /**
     * Shows the info bar and, together with showCityInfo, the centre overlay; setTrackVisible
     * changes it and repaints.
     */
    boolean showOverlay;
    boolean showCityInfo;
    /**
     * True when setting MBHM2 is 0; the info bar is then hidden while GameEngine reports the user
     * idle, unless the route condition in paintContents keeps it.
     */
    boolean compactMode;
    String title;
    BitmapHolder markerImage;
    BitmapHolder listImage;
    /**
     * Flipped by toggleRotated; while set, paintContents draws only the first layer of the stack
     * instead of all of them.
     */
    boolean rotated;
    /**
     * Chooses which flag set showRoute passes to addTrack; showRoute sets it back to true after
     * each route it adds, so a false value holds for one route only.
     */
    boolean fitRouteOnShow;
    EventHandler listener;
    ReferenceLayer referenceLayer;
    boolean tracking;
    MainMapView parentView;
    GeoPoint startPoint;
    GeoPoint endPoint;
    /**
     * Route endpoints and via points as named waypoints: the start carries localized string 535
     * and mirrors startPoint, the end carries string 159 and mirrors endPoint. Its uid names the
     * matching kind-2 track in the route layer.
     */
    Track routeList;
    /**
     * Root tile layer returned by getRootItem; linked overlay tile layers are listed in its linked
     * vector. setFocusedItem clears this field when the layer is removed.
     */
    SceneItem baseLayer;
    /**
     * Route layer, created lazily by showRouteLayer and reset to null when its layer is removed,
     * so the next showRouteLayer call builds a new one.
     */
    RouteEditorScreen routeLayer;
    /**
     * Marker and label layer; in the normal paint path it is drawn last, above every other layer
     * and without the tile rotation, and handleClick and handleHold ask it before any other layer.
     */
    ElementLayer markLayer;
    /**
     * Zoom slider whose cursor row follows the zoom level; setLocked sets its visibility and
     * handleClick turns a tap on it into a zoom change.
     */
    SliderWidget scaleBar;
    /**
     * Layer stack in draw order, bottom first. The last element is the active layer: isAttached,
     * setFocusedItem and bringToFront send onEnd to the layer leaving the top and onBegin to the
     * new top, and most hit tests run from the end backwards.
     */
    Vector<SceneItem> layers;
    /**
     * Step switch read through isZoomedIn: the nudge and rotate methods scroll ten times further
     * per call while it is true.
     */
    boolean stepScaled;
    int screenMargin;
    /**
     * Latitude and longitude of the last fix handled by onLocationChanged; a fix with the same
     * pair returns early, and the spoken alert measures from this point.
     */
    int lastTouchY;
    int lastTouchX;
    /**
     * Azimuth and roll from the last onOrientation call, truncated to int.
     */
    int lastPointerY;
    int lastPointerX;
    /**
     * Pixel length of one scaleUnitValue at the current zoom, computed by updateScaleBar;
     * drawRangeRings uses it as the spacing between rings.
     */
    double scaleBarLength;
    /**
     * Round value shown on the scale bar, always 1, 2 or 5 times a power of ten, in the unit given
     * by scaleUnitIndex.
     */
    int scaleUnitValue;
    /**
     * Bar distance computed by updateScaleBar before any unit conversion, truncated to int and
     * exposed through getScaleMeters.
     */
    int scaleMeters;
    /**
     * Unit symbol index for UnitStrings.getSymbol, set by updateScaleBar: 0 or 1 in unit system 0,
     * 2 or 4 in system 1, and 3 or 4 in system 2.
     */
    int scaleUnitIndex;
    /**
     * Toggled by a tap on the scale bar's hit area (submitButton); while true, paintContents calls
     * drawRangeRings.
     */
    boolean showRangeRings;
    /**
     * Heading lock: while false, setRotation forces every angle to 0 unless the source is -1;
     * while true, compass and GPS angles are applied.
     */
    boolean headingLocked;
    /**
     * When set, setRotation passes angles through snapAngle, so the map turns in right-angle steps
     * outside a window around the current angle.
     */
    boolean snapHeading;
    /**
     * Map rotation in degrees; paintContents treats both 0 and 360 as unrotated and turns tile
     * layers by 360 minus this value.
     */
    private double rotationAngle;
    /**
     * Direction of travel from the last GPS bearing, with negative bearings shifted up by 360 by
     * the callers; the heading arrow points along rotation minus this angle.
     */
    private int viewAngle;
    /**
     * Screen rectangle of the map; setOrigin sets its position and setSize its size.
     * applyTileScheme hands this same object to each new MapView3.
     */
    private IntRect viewBounds;
    String mapName;
    /**
     * Pixel offsets of a running fling animation, built by startFling; animationFrame indexes it,
     * tick advances the frame and finishPanAnimation clears it. Null means no animation.
     */
    public IntPoint[] animationPath;
    public int animationFrame;
    /**
     * Turns on drawCompass in paintContents; toggleCompass flips it.
     */
    boolean compassEnabled;
    BitmapHolder compassImage;
    BitmapHolder moonImage;
    BitmapHolder sunImage;
    BitmapHolder sunSetImage;
    BitmapHolder sunRiseSetImage;
    BitmapHolder needleImage;
    BitmapHolder northImage;
    /**
     * Screen rectangle of the compass dial image, recomputed on every drawCompass call so the dial
     * stays centred in the view.
     */
    IntRect compassBounds;
    /**
     * Hit rectangles refreshed during painting: northButton by drawNorthButton, menuButton and
     * moveButton by drawInfoBar, and submitButton by drawScaleBar. handleClick tests them, so they
     * match the last frame drawn.
     */
    IntRect northButton;
    IntRect menuButton;
    IntRect moveButton;
    IntRect submitButton;
    final int NO_INDEX;
    final int KIND_TWO;
    final int KIND_ONE;
    final int KIND_ZERO;
    /**
     * Set by onPointerPressed and cleared by every moveCenter call, so it stays true only until
     * the first move of a drag; drawNavigationOverlay hides the GPS arrow while it is set.
     */
    boolean dragging;
    /**
     * Remaining retries when a route reply in onComplete reports sent as false; reset to 5 once
     * they run out.
     */
    int retryCount;
    /**
     * Off-screen copy of the layers, used while projection.zoom differs from 1. paintContents
     * fills it once, redraws only the image shifted by drag or animation offsets, and recycles it
     * when zoom returns to 1.
     */
    BitmapHolder bufferImage;
    int backgroundColor;
    /**
     * Compass mode from setting SCD: 1 turns the dial with the heading and draws no pointer line;
     * other values keep the dial on the map rotation and add the pointer line, and 0 also draws
     * the needle.
     */
    int compassMode;
    /**
     * Layer that claimed the current press in onPointerPressed; drags and the release go to it
     * instead of panning the map.
     */
    SceneItem pressedLayer;
    /**
     * Screen position where a map drag began, -1 while none; dragX and dragY hold the latest
     * pointer position, and the two pairs give the drag offset.
     */
    int dragStartX;
    int dragStartY;
    int dragX;
    int dragY;
    /**
     * Map centre when the drag began; each move sets the centre to this point plus the whole
     * converted offset since the press, so rounding does not build up between moves. Null while no
     * map drag runs.
     */
    GeoPoint dragOrigin;
    /**
     * Vertical offset added to the top scale-bar position when no route is being followed, set
     * through setLabelOffset.
     */
    int labelOffset;
    /**
     * Callbacks told about each setTitle call.
     */
    Vector<TextCallback> listeners;
    /**
     * panTarget is where a fling ends and panStart where it began; finishPanAnimation moves to
     * panTarget and clears it.
     */
    GeoPoint panTarget;
    GeoPoint panStart;
    /**
     * Screen point a zoom centres on: zoomIn, zoomOut, setScale and fitPoints use the view centre,
     * zoomInAt and zoomOutAt the touch point, and setZoom resets it to 0,0. paintContents passes
     * it to PathDrawer.drawDot while the buffer is in use.
     */
    int zoomFocusX;
    int zoomFocusY;

    /**
     * Reads the OFMR, SMCI, MBHM2 and SCD settings, then attaches the mark layer and the reference
     * layer, so both sit in the stack before any tile layer is added.
     */
    public MapView2() {
        this.MODE_THREE = 3;
        this.MODE_ZERO = 0;
        this.MODE_ONE = 1;
        this.MODE_TWO = 2;
        this.disabled = false;
        this.halfScaleEnabled = GameEngine.getIntSetting("OFMR", 1) == 1;
        this.markerColor = 0xFF0000;
        this.heading = 0;
        this.startTime = 0L;
        this.lastStep = 0L;
        this.elapsedMs = 0L;
        this.lastAlertTime = 0L;
        this.routeEnabled = false;
        this.lastStamp = 0L;
        this.showOverlay = true;
        this.showCityInfo = (GameEngine.getIntSetting("SMCI", 1) == 1);
        this.compactMode = (GameEngine.getIntSetting("MBHM2", 2) == 0);
        this.title = "";
        this.markerImage = null;
        this.listImage = null;
        this.rotated = false;
        this.fitRouteOnShow = true;
        this.listener = new EventHandler() {};
        this.referenceLayer = null;
        this.tracking = false;
        this.parentView = null;
        this.startPoint = null;
        this.endPoint = null;
        this.routeList = null;
        this.baseLayer = null;
        this.routeLayer = null;
        this.markLayer = null;
        this.scaleBar = null;
        this.layers = new Vector<SceneItem>();
        this.stepScaled = true;
        this.screenMargin = 20;
        this.lastTouchY = 0;
        this.lastTouchX = 0;
        this.lastPointerY = 0;
        this.lastPointerX = 0;
        this.scaleBarLength = 55.000;
        this.scaleUnitValue = 46;
        this.scaleMeters = 0;
        this.scaleUnitIndex = 0;
        this.showRangeRings = false;
        this.headingLocked = false;
        this.snapHeading = false;
        this.rotationAngle = 0.000;
        this.viewAngle = 0;
        this.viewBounds = new IntRect();
        this.mapName = "";
        this.animationPath = null;
        // -1 means no animation frame; startFling sets 0 when it builds a path.
        this.animationFrame = ( - 1);
        this.compassEnabled = false;
        this.compassImage = null;
        this.moonImage = null;
        this.sunImage = null;
        this.sunSetImage = null;
        this.sunRiseSetImage = null;
        this.needleImage = null;
        this.northImage = null;
        this.compassBounds = new IntRect();
        this.northButton = new IntRect();
        this.menuButton = new IntRect();
        this.moveButton = new IntRect();
        this.submitButton = new IntRect(0, 0, 0, 0);
        this.NO_INDEX =  - 1;
        this.KIND_TWO = 2;
        this.KIND_ONE = 1;
        this.KIND_ZERO = 0;
        this.dragging = false;
        this.retryCount = 5;
        this.bufferImage = null;
        this.backgroundColor = 0xF1EEE8;
        this.compassMode = GameEngine.getIntSetting("SCD", 1);
        this.pressedLayer = null;
        this.dragStartX = ( - 1);
        this.dragStartY = ( - 1);
        this.dragX = 0;
        this.dragY = 0;
        this.dragOrigin = null;
        this.labelOffset = 0;
        this.listeners = new Vector<TextCallback> ();
        this.panTarget = null;
        this.panStart = null;
        this.zoomFocusX = 0;
        this.zoomFocusY = 0;
        // An exception from here on is printed and construction goes on, so the fields set later
        // in this block, such as the images, can stay null.
        try {
            this.markLayer = new ElementLayer();
            this.markLayer.setName("`MARK_LAYER`");
            // isAttached appends a layer only when no layer already has its name, which is why
            // each layer is named first.
            isAttached(this.markLayer);
            this.referenceLayer = new ReferenceLayer();
            this.referenceLayer.setName("`EFENCE_LAYER`");
            isAttached(this.referenceLayer);
            this.scaleBar = new SliderWidget(3);
            this.scaleBar.setOrigin(0, 18);
            GameEngine.getStorage().pushPage(this, 0);
            GameEngine.getStorage().pushPage(this, 1);
            // Hides the zoom slider until a caller shows it.
            setLocked(false);
            this.markerImage = GameEngine.getCachedImage("marker.png");
            // The list icon is scaled to five line heights square; drawInfoBar reserves six line
            // heights for it.
            final int listSide = GameEngine.lineHeight * 5;
            this.listImage = GameEngine.createScaledImage("/res/images/list.png", listSide, listSide);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameEngine.addListener(this);
    }

    /**
     * All centre moves end here. It clears dragging and recentres the projection and every layer.
     * With flag true it also runs applyPendingMove, which closes the info popup and stops
     * tracking. GPS-driven moves pass false, so following the fix does not switch tracking off.
     */
    private void moveCenter(int h, int v, boolean flag) {
        this.dragging = false;
        this.projection.setCenter(h, v);
        updateCursor(h, v);
        if (flag) {
            applyPendingMove();
        }
        GameEngine.requestRepaint();
    }

    /**
     * Removes layers from the top down, calling onDetach on each; routeLayer is cleared when its
     * layer goes, so showRouteLayer would build a new one.
     */
    private void clearLayers() {
        while (this.layers.size() > 0) {
            SceneItem j = this.layers.lastElement();
            if (j == this.routeLayer) {
                this.routeLayer = null;
            }
            j.onDetach();
            this.layers.removeElement(j);
        }
    }

    /**
     * Tile size reported to layers. With halfScaleEnabled, a scaled size of 512 or more is halved:
     * 512 gives 256 and 1024 gives 512, while 256 stays 256.
     */
    @Override
    public int getSceneState() {
        int a = getTileSize();
        return (this.halfScaleEnabled && a >= 512) ? a / 2 : a;
    }

    /**
     * Re-opens the navigation session saved by saveState when MSNO is 1. The work is posted with a
     * 1000 ms delay. CNT holds name|x|y|simplified|start|end|fromSaved, and missing trailing
     * fields default to false, 0, -1 and false. Parse errors are logged, not thrown.
     */
    public void restoreSavedLayer() {
        if (ConfigStore.getInt("MSNO", 0) == 1) {
            GameEngine.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        String value = ConfigStore.get("CNT");
                        if (value != null) {
                            String[] a = FileUtil.split(value, '|');
                            if (GameEngine.getAudioManager().hasEditor(a[0])) {
                                MapEditor ie = GameEngine.getAudioManager().getEditor(a[0]);
                                if (ie != null) {
                                    ie.restoreSelection(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? "1".equals(a[3]) : false, (a.length > 4) ? Integer.parseInt(a[4]) : 0, (a.length > 5) ? Integer.parseInt(a[5]) : ( - 1), (a.length > 6 && Integer.parseInt(a[6]) == 1));
                                    GameEngine.displayView.refreshUi();
                                }
                            }
                        }
                    } catch (Exception e) {
                        GameEngine.logException(e);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Removes a layer from the stack and returns it, or returns null for null input. If the layer
     * was on top, it gets onEnd before removal and the new top gets onBegin afterwards. The layer
     * list must be non-empty here, since Vector.lastElement throws on an empty vector.
     */
    @Override
    public SceneItem setFocusedItem(SceneItem j) {
        if (j == null) {
            return null;
        }
        if (j == this.routeLayer) {
            this.routeLayer = null;
        }
        this.parentView.invalidate();
        boolean flag = false;
        if (this.layers.lastElement() == j) {
            flag = true;
        }
        if (flag) {
            j.onEnd();
        }
        this.layers.removeElement(j);
        j.onDetach();
        // A layer for which isSelected is true is taken out of the root tile layer's linked list;
        // the root pauses its tiles once that list is empty and resumes otherwise.
        if (j.isSelected()) {
            TileLayer c = (TileLayer) getRootItem();
            c.linked.remove(j);
            if (c.linked.size() == 0) {
                c.pauseTiles();
            } else {
                c.resume();
            }
        }
        if (flag && this.layers.size() > 0) {
            this.layers.lastElement().onBegin();
        }
        if (j == this.baseLayer) {
            this.baseLayer = null;
        }
        GameEngine.displayView.refreshUi();
        return j;
    }

    /**
     * Scrolls the projection by a step s whose direction depends on the rotation: (0,+s) at 0
     * degrees and any angle other than 90, 180 or 270; (+s,0) at 90; (0,-s) at 180; (-s,0) at 270.
     * Every layer then moves to the new centre.
     */
    public void rotateViewLeft() {
        int zoom = isZoomedIn() ? 10 : 1;
        // Step s is the projection resolution times 10 when isZoomedIn, else times 1, rounded to
        // the nearest integer; resolution 3.4 gives 34 or 3. A step of exactly 1 is raised to 2.
        int scale = (int)(zoom * getRotation() + 0.500);
        if (scale == 1) {
            scale += 1;
        }
        int angle = (int) this.rotationAngle;
        int changeX = scale;
        int changeY = 0;
        if (angle != 90) {
            if (angle != 180) {
                if (angle == 270) {
                    changeX = -changeX;
                } else {
                    changeY = changeX;
                    changeX = 0;
                }
            } else {
                changeX = -changeX;
                changeY = changeX;
                changeX = 0;
            }
        }
        this.projection.scrollBy(changeX, changeY);
        for (int idx = this.layers.size() - 1; idx >= 0; --idx) {
            SceneItem layer = this.layers.elementAt(idx);
            layer.setPosition(this.projection.centerX, this.projection.centerY);
        }
        GameEngine.requestRepaint();
    }

    @Override
    public void addOverlay(TextCallback k) {
        this.listeners.add(k);
    }

    @Override
    public IntRect getCursor() {
        return this.projection.getViewBounds();
    }

    /**
     * Draws the scale bar centred on ax with its base at ay - 2. It draws a backing bar and end
     * blocks in one colour, then a double line with end ticks in the other, and the label (value
     * plus unit symbol) one line height higher. RenderState.isZero decides which colour goes
     * outside and which inside.
     */
    void drawScaleLabel(CanvasPainter graphics, int ax, int ay, int barW, int label) {
        graphics.setTextStyle(GameEngine.fontOutline);
        int baseY = ay - 2;
        int left = ax - barW / 2;
        int outlineColor;
        int scaleBarColor;
        if (GameEngine.RenderState.isZero()) {
            outlineColor =  - 2130706433;
            scaleBarColor = 0;
        } else {
            outlineColor = Integer.MIN_VALUE;
            scaleBarColor = 0xFFFFFF;
        }
        graphics.setFillColor(outlineColor);
        graphics.fillRect(left, baseY - 5, barW, 6);
        int tickTop = baseY - 9;
        graphics.fillRect(left - 3, tickTop, 6, 10);
        int right = barW + left;
        graphics.fillRect(right - 3, tickTop, 6, 10);
        graphics.setFillColor(scaleBarColor);
        int upperLine = baseY - 3;
        graphics.drawLine(left, upperLine, right, upperLine);
        int lowerLine = baseY - 2;
        graphics.drawLine(left, lowerLine, right, lowerLine);
        int tickEnd = baseY - 7;
        graphics.drawLine(left, lowerLine, left, tickEnd);
        // Moving left by one pixel makes the left tick two pixels wide; the right tick gets its
        // second pixel from rightInner.
        left--;
        graphics.drawLine(left, lowerLine, left, tickEnd);
        graphics.drawLine(right, lowerLine, right, tickEnd);
        int rightInner = right - 1;
        graphics.drawLine(rightInner, lowerLine, rightInner, tickEnd);
        graphics.setFillColor(scaleBarColor);
        graphics.setStrokeColor(outlineColor);
        String text = label + UnitStrings.getSymbol(this.scaleUnitIndex);
        int lineHeight = GameEngine.lineHeight;
        graphics.drawTextWithOptions(text, ax, baseY - lineHeight, 33, 0.0F, true, lineHeight / 4);
    }

    /**
     * Same step rule as rotateViewLeft, with directions (+s,0) at 0 degrees and any angle other
     * than 90, 180 or 270; (0,-s) at 90; (-s,0) at 180; (0,+s) at 270.
     */
    public void rotateViewRight() {
        int zoom = this.isZoomedIn() ? 10 : 1;
        int scale = (int)(zoom * getRotation() + 0.500);
        if (scale == 1) {
            scale += 1;
        }
        int angle = (int) this.rotationAngle;
        int changeX = scale;
        int changeY = 0;
        if (angle != 90) {
            if (angle == 180) {
                changeX = -changeX;
            } else if (angle == 270) {
                changeY = changeX;
                changeX = 0;
            }
        } else {
            changeX = -changeX;
            changeY = changeX;
            changeX = 0;
        }
        this.projection.scrollBy(changeX, changeY);
        for (int idx = this.layers.size() - 1; idx >= 0; --idx) {
            SceneItem layer = this.layers.elementAt(idx);
            layer.setPosition(this.projection.centerX, this.projection.centerY);
        }
        GameEngine.requestRepaint();
    }

    /**
     * Returns the lowest layer whose name matches, or null; this scan runs from the bottom, while
     * hasItem runs from the top.
     */
    @Override
    public SceneItem findItemByName(String s) {
        for (int j = 0; j < this.layers.size(); ++j) {
            SceneItem k = this.layers.elementAt(j);
            if (k.matchesName(s)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Same step rule as rotateViewLeft, with directions (-s,0) at 0 degrees and any angle other
     * than 90, 180 or 270; (0,+s) at 90; (+s,0) at 180; (0,-s) at 270.
     */
    public void nudgeViewUp() {
        int zoom = isZoomedIn() ? 10 : 1;
        int scale = (int)(zoom * getRotation() + 0.500);
        if (scale == 1) {
            scale += 1;
        }
        int changeX = -scale;
        int changeY = 0;
        int angle = (int) this.rotationAngle;
        if (angle != 90) {
            if (angle == 180) {
                changeX = -changeX;
            } else if (angle == 270) {
                changeY = changeX;
                changeX = 0;
            }
        } else {
            changeX = -changeX;
            changeY = changeX;
            changeX = 0;
        }
        this.projection.scrollBy(changeX, changeY);
        for (int idx = this.layers.size() - 1; idx >= 0; --idx) {
            SceneItem layer = this.layers.elementAt(idx);
            layer.setPosition(this.projection.centerX, this.projection.centerY);
        }
        GameEngine.requestRepaint();
    }

    /**
     * Looks up a layer by name and removes it from the stack through setFocusedItem. Returns the
     * removed layer, or null when none matched; removeMapLayers relies on this to take layers
     * down.
     */
    @Override
    public SceneItem findItemByTag(String tag) {
        SceneItem item = this.findItemByName(tag);
        if (item != null) {
            this.setFocusedItem(item);
        }
        return item;
    }

    @Override
    public MapView3 getLocalization() {
        return this.projection;
    }

    @Override
    public void applyPattern(byte stretch, IntRect rect, IntPoint pt, IntPoint pt2) {
        this.projection.locateCurrent(stretch, rect, pt, pt2);
    }

    @Override
    public void removeOverlay(TextCallback k) {
        this.listeners.remove(k);
    }

    /**
     * Restores the centre and zoom written by saveState. MSZL, MSLN and MSLA must all be present,
     * and the last two must not hold the text NaN, before any of them is used; otherwise a
     * built-in point and zoom 8 apply. A stored coordinate type of 0 is read as 1.
     */
    public void restoreViewState() {
        String z = ConfigStore.get("MSZL");
        String x = ConfigStore.get("MSLN");
        String y = ConfigStore.get("MSLA");
        String type = ConfigStore.get("MSCT");
        if (y != null && y.equals("NaN")) {
            y = null;
        }
        if (x != null && x.equals("NaN")) {
            x = null;
        }
        GeoPoint pt = new GeoPoint(11639780, 3990340, (byte) 1);
        int zoom = 8;
        if (z != null && x != null && y != null) {
            pt.x = Integer.parseInt(x);
            pt.y = Integer.parseInt(y);
            zoom = Integer.parseInt(z);
        }
        if (type != null && !type.equals("")) {
            pt.coordState = (byte) Integer.parseInt(type);
            if (pt.coordState == 0) {
                pt.coordState = 1;
            }
        }
        setPosition2(pt);
        setZoomAndCenter(zoom, pt.x, pt.y);
    }

    /**
     * Brings the zoom slider, the state of each layer and the scale bar in line with the
     * projection's current zoom level, then repaints.
     */
    @Override
    public void resetScene() {
        this.dragging = false;
        this.scaleBar.setCursorRow(this.projection.getZoomLevel());
        for (int idx = this.layers.size() - 1; idx >= 0; --idx) {
            this.layers.elementAt(idx).setState(this.projection.getZoomLevel());
        }
        this.updateScaleBar();
        GameEngine.requestRepaint();
    }

    @Override
    public GeoPoint pickObjectAt(int h, int v) {
        return this.projection.fromPixel(h, v);
    }

    @Override
    public void addWidget(Widget label) {
        this.markLayer.addToList(label);
    }

    /**
     * Same step rule as rotateViewLeft, with directions (0,-s) at 0 degrees and any angle other
     * than 90, 180 or 270; (-s,0) at 90; (0,+s) at 180; (+s,0) at 270.
     */
    public void nudgeViewDown() {
        int zoom = isZoomedIn() ? 10 : 1;
        int scale = (int)(zoom * getRotation() + 0.500);
        if (scale == 1) {
            scale += 1;
        }
        int changeX = -scale;
        int changeY = 0;
        int angle = (int) this.rotationAngle;
        if (angle != 90) {
            if (angle != 180) {
                if (angle == 270) {
                    changeX = -changeX;
                } else {
                    changeY = changeX;
                    changeX = 0;
                }
            } else {
                changeX = -changeX;
                changeY = changeX;
                changeX = 0;
            }
        }
        this.projection.scrollBy(changeX, changeY);
        for (int idx = this.layers.size() - 1; idx >= 0; --idx) {
            SceneItem layer = this.layers.elementAt(idx);
            layer.setPosition(this.projection.centerX, this.projection.centerY);
        }
        GameEngine.requestRepaint();
    }

    /**
     * Draws the rounded info bar at the top of the view: the title clipped to the room left, then
     * duration, distance with unit, and climb with an arrow and unit, each only when non-zero or
     * positive. It sets menuButton to the whole bar and moveButton to the list icon, or to an
     * empty rectangle when no icon shows. A null or empty title draws nothing and leaves both
     * buttons as they were.
     */
    void drawInfoBar(final CanvasPainter g, final String s, final int duration, double distance, final int climb) {
        if (s == null || s.equals("")) {
            return;
        }
        final FontCache itemFont = GameEngine.bodyFont;
        g.setTextStyle(itemFont);
        final FontCache smallFont = GameEngine.smallFont;
        int durationWidth;
        int durationGap;
        String durationText;
        int totalWidth;
        if (duration != 0) {
            durationText = DateUtil.formatDuration(duration);
            durationWidth = itemFont.measureString(durationText);
            // Each value reserves its own width plus its unit's width and one line height of
            // spacing.
            durationGap = smallFont.measureString("h") + GameEngine.lineHeight;
            totalWidth = durationWidth + durationGap;
        } else {
            durationText = null;
            totalWidth = 0;
            durationWidth = 0;
            durationGap = 0;
        }
        String[] distText;
        int distWidth;
        int distGap;
        if (distance > 0.000) {
            distText = FileUtil.formatDistance(distance, true);
            distWidth = itemFont.measureString(distText[0]);
            distGap = smallFont.measureString(distText[1]) + GameEngine.lineHeight;
            totalWidth += distWidth + distGap;
        } else {
            distText = null;
            distWidth = 0;
            distGap = 0;
        }
        int climbWidth;
        int climbGap;
        String[] climbText;
        if (climb > 0) {
            climbText = FileUtil.formatSpeed(climb, true);
            climbWidth = itemFont.measureString(climbText[0]);
            int unitWidth = smallFont.measureString(climbText[1]);
            int lineHeight = GameEngine.lineHeight;
            climbGap = unitWidth + lineHeight;
            // Climb reserves two more line heights on top of its value and unit, which the arrow
            // glyph uses.
            totalWidth += climbWidth + climbGap + lineHeight * 2;
        } else {
            climbText = null;
            climbWidth = 0;
            climbGap = 0;
        }
        int titleWidth = itemFont.measureString(s);
        int listWidth;
        // The list icon and its six line heights of space appear only when the title differs from
        // the input state's current title and sscbtEnabled is off; the same test later places
        // moveButton.
        if (!s.equals(GameEngine.inputState.getCurrentTitle()) && !GameEngine.sscbtEnabled) {
            listWidth = GameEngine.lineHeight * 6;
        } else {
            listWidth = 0;
        }
        int available = this.viewBounds.width - totalWidth;
        int lineHeight = GameEngine.lineHeight;
        // The title gets at most what remains after the values, three line heights of padding and
        // the icon. For example, a 480 px view, 150 px of values, lineHeight 20 and an icon leave
        // 480 - 150 - 60 - 120 = 150 px.
        int textWidth = available - lineHeight * 3 - listWidth;
        if (titleWidth <= textWidth) {
            textWidth = titleWidth;
        }
        int barWidth = totalWidth + textWidth + lineHeight * 3;
        int barHeight = itemFont.getLineHeight() + GameEngine.lineHeight;
        int top = GameEngine.toolbar.getHeight() + this.viewBounds.y;
        // The bar is centred in the part of the view left of the icon space.
        int left = this.viewBounds.x + (this.viewBounds.width - barWidth - listWidth) / 2;
        g.setFillColor(GameEngine.RenderState.isZero() ? -2130706433 : 1073741824);
        int radius = barHeight / 2;
        g.fillRoundRect(left, top, barWidth, barHeight, radius, radius);
        int textX = left + GameEngine.lineHeight;
        int textColor;
        if (GameEngine.RenderState.isZero()) {
            textColor = 0;
        } else {
            textColor = 0xFFFFFF;
        }
        g.setFillColor(textColor);
        g.saveCanvas();
        g.clipRect(textX, top, textWidth, barHeight);
        g.drawTextAligned(s, textX, GameEngine.lineHeight / 2 + top, 0);
        g.restoreCanvas();
        this.menuButton.setBounds(left, top, barWidth, barHeight);
        int gap = GameEngine.lineHeight;
        int x = textX + (gap * 2 + textWidth);
        int textY = gap / 2 + top;
        int unitY = GameEngine.udMode + textY - smallFont.getLineHeight();
        if (durationText != null) {
            g.drawTextAligned(durationText, x, textY, 0);
            x = x + durationWidth + durationGap;
        }
        if (distText != null) {
            g.setTextStyle(itemFont);
            g.setFillColor(textColor);
            g.drawTextAligned(distText[0], x, textY, 0);
            int unitX = x + distWidth;
            g.setTextStyle(smallFont);
            g.setFillColor(10066176);
            g.drawTextAligned(distText[1], GameEngine.lineHeight / 2 + unitX, unitY, 0);
            x = unitX + distGap;
        }
        if (climbText != null) {
            g.setTextStyle(itemFont);
            g.setFillColor(textColor);
            g.drawTextAligned(climbText[0], x, textY, 0);
            g.setFillColor(10066176);
            x += climbWidth;
            g.drawTextAligned("\u2191", x + climbGap, textY, 0);
            g.setTextStyle(smallFont);
            g.setFillColor(10066176);
            g.drawTextAligned(climbText[1], GameEngine.lineHeight / 2 + x, unitY, 0);
        }
        if (!s.equals(GameEngine.inputState.getCurrentTitle()) && !GameEngine.sscbtEnabled) {
            int right = this.viewBounds.width + this.viewBounds.x;
            int buttonUnit = GameEngine.lineHeight;
            final int n22 = right - buttonUnit * 6 - buttonUnit / 2;
            this.moveButton.setBounds(n22, top, buttonUnit * 5, barHeight);
            g.drawImage(this.listImage, n22, GameEngine.lineHeight / 4 + top, 20);
        } else {
            this.moveButton.setBounds(x, top, 0, 0);
        }
    }

    public void sendLocation(final int x, final int y, final int speed, final int heading, final boolean b) {
        if (NavigationEngine.getInstance().isActive()) {
            NavigationEngine.getInstance().onLocationUpdate(x, y, speed, heading);
        }
    }

    @Override
    public GeoPoint getPosition() {
        return this.projection.getCenterPoint();
    }

    boolean anyLayerHit(final int n) {
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            if (this.layers.elementAt(i).isVisibleAt(n)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeWidgetItem(final Widget label) {
        this.markLayer.removeElement(label);
    }

    public boolean anyLayerContains(final int x, final int y) {
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            if (this.layers.elementAt(i).isInside(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the layers the filter accepts, top layer first; returns null rather than an empty
     * vector when none match.
     */
    @Override
    public Vector<SceneItem> getItemsOfType(final ComponentFilter k) {
        Vector<SceneItem> list = null;
        for (int i = this.layers.size() - 1; i >= 0; --i) {
            final SceneItem item = this.layers.get(i);
            if (k.matches(item)) {
                if (list == null) {
                    list = new Vector<SceneItem>();
                }
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Converts the point into the map scheme and centres on it; the move goes through moveCenter
     * with flag true, so tracking stops.
     */
    @Override
    public void setSelection(final GeoPoint geoPoint) {
        this.setPosition2(geoPoint);
        this.moveTo(geoPoint.x, geoPoint.y);
    }

    /**
     * Paints one frame in this order: layers (directly, or once into bufferImage during a zoom
     * animation), the centre dot, info bar, zoom slider, scale bar, range rings, centre overlay,
     * compass and north button. Returns at once while no projection exists.
     */
    public void paintContents(CanvasPainter canvas, final boolean full) {
        CanvasPainter g = canvas;
        if (this.projection == null) {
            return;
        }
        System.currentTimeMillis();
        canvas.saveCanvas();
        canvas.clipRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);
        // While the projection is mid-zoom (zoom not 1), layers render into a fresh buffer only on
        // the first frame; later frames set g to null and reuse the image drawn further down. The
        // buffer is recycled once zoom is back to 1.
        if (this.projection.zoom != 1.0F) {
            if (this.bufferImage == null) {
                this.bufferImage = BitmapHolder.createEmpty(this.viewBounds.width, this.viewBounds.height);
                g = this.bufferImage.getCanvas();
                g.setFillColor(this.backgroundColor);
                g.fillRect(0, 0, this.viewBounds.width, this.viewBounds.height);
            } else {
                g = null;
            }
        } else if (this.bufferImage != null) {
            this.bufferImage.recycle();
            this.bufferImage = null;
        }
        canvas.restoreCanvas();
        double distance = 0.000;
        if (g != null) {
            // In rotated mode only the first layer of the stack is drawn, turned about the view
            // centre.
            if (this.rotated) {
                canvas.saveCanvas();
                g.clipRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);
                if (this.rotationAngle != 0.000 && this.rotationAngle != 360.000) {
                    g.rotateAt(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2, (int)(360.000 - this.rotationAngle));
                }
                this.layers.elementAt(0).setPaint(g, full);
                if (this.rotationAngle != 0.000 && this.rotationAngle != 360.000) {
                    g.resetMatrix();
                }
            } else {
                // Layers are drawn bottom-up, skipping markLayer and layers for which isSelected
                // is true. Only TileLayers are turned by 360 minus rotationAngle about the view
                // centre, and the matrix is reset right after, so later layers draw unrotated. A
                // layer that throws is logged and the rest still draw.
                for (int i = 0; i < this.layers.size(); i++) {
                    try {
                        final SceneItem j = this.layers.elementAt(i);
                        if (j != this.markLayer && !j.isSelected()) {
                            canvas.saveCanvas();
                            g.clipRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);
                            if (j instanceof TileLayer) {
                                if (this.rotationAngle != 0.000 && this.rotationAngle != 360.000) {
                                    g.rotateAt(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2, (int)(360.000 - this.rotationAngle));
                                }
                            }
                            j.setPaint(g, full);
                            if (j instanceof TileLayer) {
                                if (this.rotationAngle != 0.000 && this.rotationAngle != 360.000) {
                                    g.resetMatrix();
                                }
                            }
                            canvas.restoreCanvas();
                        }
                    } catch (Exception e) {
                        GameEngine.logException(e);
                    }
                }
                // markLayer is drawn last, so markers sit above all other layers.
                canvas.saveCanvas();
                g.clipRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);
                this.markLayer.setPaint(g, full);
            }
            canvas.restoreCanvas();
        }
        if (this.bufferImage != null) {
            int offsetX;
            int offsetY;
            // Offset of the cached image: the live drag offset while a drag runs, else the current
            // fling frame, else none.
            if (this.dragOrigin != null) {
                offsetX = this.dragX - this.dragStartX;
                offsetY = this.dragY - this.dragStartY;
            } else if (this.animationPath != null) {
                final IntPoint intPoint = this.animationPath[this.animationFrame];
                offsetX = intPoint.x;
                offsetY = intPoint.y;
            } else {
                offsetX = 0;
                offsetY = 0;
            }
            canvas.setFillColor(this.backgroundColor);
            canvas.fillRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);
            float scale = this.projection.zoom;
            if (scale != 1.0F) {
                PathDrawer.drawDot(canvas, this.zoomFocusX, this.zoomFocusY, scale, scale);
            }
            canvas.drawImage(this.bufferImage, this.viewBounds.x + offsetX, this.viewBounds.y + offsetY, 20);
        }
        PathDrawer.drawDot(canvas, this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2, 1.0F, 1.0F);
        String s;
        int duration;
        int climb;
        final Widget selectedWidget = getActiveWidget();
        // With a marker selected, the bar shows its bearing and distance. They are measured from
        // the GPS position when storage is open and can go back, otherwise from the map centre.
        if (selectedWidget != null) {
            String bearingLabel = GameEngine.getLocalizedString(841);
            final PanelHost storage = GameEngine.getStorage();
            GeoPoint target;
            GeoPoint from;
            if (storage.isOpen() && storage.canGoBack()) {
                target = selectedWidget.getItem().clone();
                target.convertTo((byte) 1);
                distance = GeoPoint.distanceBetween(target, storage.getGeoHelper());
                from = storage.getGeoHelper();
            } else {
                distance = GeoPoint.distanceBetween(selectedWidget.getItem().clone(), this.getPosition());
                target = selectedWidget.getItem().clone();
                target.convertTo((byte) 1);
                from = this.getPosition();
                from.convertTo((byte) 1);
            }
            // Turns atan2's angle (east 0, counter-clockwise) into a compass bearing (north 0,
            // clockwise), with y growing northwards. Due east gives 0 + 90 = 90, due north -90 +
            // 90 = 0, and due west -180 + 90 = -90, which the next line shows as 270.
            final int bearing = (int)(-Math.atan2(target.y - from.y, target.x - from.x) * 180.000 / 3.141592653589793) + 90;
            s = bearingLabel + "  " + ((bearing < 0) ? (bearing + 360) : bearing) + "\u00b0";
            climb = 0;
            duration = 0;
        } else {
            final boolean recordingReady = GameEngine.getAudioManager().isRecording() && GameEngine.displayView.isReady();
            // The info bar shows the top MapEditor either when the overlay is on (and not
            // suppressed as idle in compact mode) or when a route is followed without active
            // recording. recordingReady is true only while recording and the display is ready.
            if ((this.showOverlay && (!this.compactMode || !GameEngine.isIdle()) || !recordingReady && (this.isOnGpsRoute() || this.isOnRoute())) && this.layers.lastElement() instanceof MapEditor) {
                final MapEditor ie = (MapEditor) this.layers.lastElement();
                s = ie.getName();
                // An editor named with string 671 gets only range distance and climb, with no
                // duration.
                if (!ie.getName().equals(GameEngine.getLocalizedString(671))) {
                    final RouteLayer chart = ie.currentGroup();
                    double length;
                    int[] values;
                    // The recording route (isOnRoute) uses the whole track. A GPS route uses
                    // rangeStart to rangeEnd, where Integer.MAX_VALUE means up to the last point.
                    // Anything else uses the editor's own range values. A length of 0 keeps the
                    // earlier distance, and a missing or non-positive first stat gives climb 0.
                    if (!recordingReady && this.isOnRoute()) {
                        duration = chart.track.sumDistance(0, -1);
                        length = ie.getTotalDistance();
                        values = chart.track.stats(0, -1);
                    } else if (!recordingReady && this.isOnGpsRoute()) {
                        Track track = chart.track;
                        final int rangeStart = chart.rangeStart;
                        int rangeEnd = chart.rangeEnd;
                        if (rangeEnd == Integer.MAX_VALUE) {
                            rangeEnd = track.count() - 1;
                        }
                        duration = chart.track.sumDistance(rangeStart, rangeEnd);
                        length = chart.track.lengthBetween(rangeStart, rangeEnd);
                        values = chart.track.stats(rangeStart, rangeEnd);
                    } else {
                        length = ie.getRangeDistance();
                        duration = ie.getRangeCount();
                        values = ie.getRangeStats();
                    }
                    if (length > 0.0) {
                        distance = length;
                    }
                    if (values == null || (climb = values[0]) <= 0) {
                        climb = 0;
                    }
                } else {
                    distance = ie.getRangeDistance();
                    final int[] values = ie.getRangeStats();
                    if (values == null || (climb = values[0]) <= 0) {
                        climb = 0;
                    }
                    duration = 0;
                }
            } else {
                s = null;
                duration = 0;
                climb = 0;
            }
        }
        if (s != null) {
            GameEngine.isIdle();
        }
        this.drawInfoBar(canvas, s, duration, distance, climb);
        // The zoom slider is painted only while visible and while the parent view has focus.
        if (this.scaleBar.visible && this.parentView.isFocused()) {
            this.scaleBar.paint(canvas);
        }
        // While isNavigating, the scale bar sits at the bottom right above the parent's bottom
        // inset. Otherwise setting DSP places it near the top: right for 1, centred for 0, left
        // for other values. SCP moves a side-aligned bar four line heights per step away from its
        // edge.
        if (isNavigating()) {
            this.drawScaleBar(canvas, (int)(this.viewBounds.x + this.viewBounds.width - this.getScaleBarLength() / 2.000 - GameEngine.lineHeight / 2), this.viewBounds.y + this.viewBounds.height - this.parentView.bottomInset);
        } else {
            final int scaleBarPosition = GameEngine.getIntSetting("DSP", 1);
            int scaleBarX;
            if (scaleBarPosition == 1) {
                scaleBarX = (int)(this.viewBounds.x + this.viewBounds.width - this.getScaleBarLength() / 2.000 - GameEngine.lineHeight) - GameEngine.getIntSetting("SCP", 0) * 4 * GameEngine.lineHeight;
            } else if (scaleBarPosition == 0) {
                scaleBarX = this.viewBounds.width / 2 + this.viewBounds.x;
            } else {
                scaleBarX = this.viewBounds.x + (int)(this.getScaleBarLength() / 2.000) + GameEngine.lineHeight + GameEngine.getIntSetting("SCP", 0) * 4 * GameEngine.lineHeight;
            }
            this.drawScaleBar(canvas, scaleBarX, this.viewBounds.y + this.labelOffset - GameEngine.lineHeight);
        }
        if (this.showRangeRings) {
            this.drawRangeRings(canvas);
        }
        // The centre overlay (arrow or crosshair) is drawn when overlay and city info are both on,
        // or while isActive.
        if ((this.showOverlay && this.showCityInfo) || this.isActive()) {
            this.drawNavigationOverlay(canvas);
        }
        if (this.compassEnabled) {
            this.drawCompass(canvas);
        }
        // The north button is drawn while the display is idle or when setting SMDA is 1.
        if (GameEngine.displayView.isIdle() || GameEngine.getIntSetting("SMDA", 1) == 1) {
            drawNorthButton(canvas);
        }
    }

    @Override
    public boolean isCompassEnabled() {
        return this.compassEnabled;
    }

    /**
     * isGuidanceActive and isNavigationActive both ask NavigationEngine, so this is true only
     * while isActive holds and the engine is inactive.
     */
    @Override
    public boolean isNavigating() {
        return isFollowingRoute() && !isGuidanceActive();
    }

    /**
     * Ends a fling at once by moving to its target and clearing the path; taps, pans and new
     * flings call it first, so an unfinished path cannot move the map afterwards.
     */
    void finishPanAnimation() {
        IntPoint target = this.panTarget;
        if (target != null) {
            moveTo(target.x, target.y);
            this.animationPath = null;
            this.panTarget = null;
        }
    }

    @Override
    public SceneItem getRootItem() {
        return this.baseLayer;
    }

    /**
     * Hands the release to the pressed layer, if any, and returns true. A map drag released with
     * summed absolute velocity above lineHeight * 100 (2000 for lineHeight 20) starts a fling with
     * an eighth of the velocity; a slower one applies the final drag offset. The drag start is
     * then reset to -1 and false is returned.
     */
    public boolean onPointerReleased(int x, int y) {
        SceneItem pressed = this.pressedLayer;
        if (pressed != null) {
            pressed.isHit(x, y);
            this.pressedLayer = null;
            return true;
        }
        if (this.dragOrigin != null) {
            if (Math.abs(GameEngine.displayView.velocityX) + Math.abs(GameEngine.displayView.velocityY) > GameEngine.lineHeight * 100) {
                this.dragX = x;
                this.dragY = y;
                startFling(GameEngine.displayView.velocityX / 8, GameEngine.displayView.velocityY / 8);
            } else {
                // Pixel offsets become map units: dragging right moves the centre to smaller x and
                // dragging down moves it to larger y. The vector is then turned by 360 minus the
                // rotation, so a rotated map still follows the finger.
                int deltaX = this.dragStartX - x;
                int deltaY = y - this.dragStartY;
                int unitsX = (int) (deltaX * getUnitsPerPixelX());
                int unitsY = (int) (deltaY * getRotation());
                IntPoint offset = new IntPoint(unitsX, unitsY);
                FileUtil.rotatePointDegrees(offset, null, 360 - getRotationAngle());
                this.dragging = false;
                IntPoint origin = this.dragOrigin;
                moveTo(origin.x + offset.x, origin.y + offset.y);
                this.dragOrigin = null;
            }
        }
        this.dragStartX = -1;
        this.dragStartY = -1;
        return false;
    }

    /**
     * Name test from the top of the stack; isAttached and insertLayer use it to refuse a second
     * layer with the same name.
     */
    @Override
    public boolean hasItem(String name) {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            if (this.layers.elementAt(i).matchesName(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a round scale-bar value and its pixel length. It measures the distance across
     * barPixels (six line heights) at the centre's y, converts it to the unit system, and raises
     * it to 1, 2 or 5 times a power of ten. The bar is then stretched to that value, so it is at
     * least barPixels long whenever the converted distance is at least 1.
     */
    void updateScaleBar() {
        int barPixels = GameEngine.lineHeight * 6;
        double span = getUnitsPerPixelX() * 1000.0;
        GeoPoint from = getPosition().clone();
        int unitIndex = 0;
        from.x = 0;
        GeoPoint to = from.clone();
        to.x = (int) (to.x + span);
        // distanceBetween over a span of 1000 pixels of map x, multiplied by barPixels; the *
        // 1000.0 / 1000.0 pair cancels out.
        double length = GeoPoint.distanceBetween(from, to) * 1000.0 / 1000.0 * barPixels;
        this.scaleMeters = (int) length;
        int units = GameEngine.unitSystem;
        int step = 1;
        // Unit system 0 divides by 1000 above 500 and uses index 1. System 1 divides by 0.3048
        // and, above 2000, by 5280 for index 4. System 2 divides by 0.9144 and, above 1000, by
        // 1760 for index 4. Any other system keeps the previous index.
        if (units == 0) {
            if (length > 500.0) {
                this.scaleUnitIndex = 1;
                length /= 1000.0;
            } else {
                this.scaleUnitIndex = unitIndex;
            }
        } else {
            unitIndex = 4;
            if (units == 1) {
                length /= 0.3048;
                if (!(length > 2000.0)) {
                    this.scaleUnitIndex = 2;
                } else {
                    length /= 5280.0;
                    this.scaleUnitIndex = unitIndex;
                }
            } else if (units == 2) {
                length /= 0.9144000000000001;
                if (!(length > 1000.0)) {
                    this.scaleUnitIndex = 3;
                } else {
                    length /= 1760.0;
                    this.scaleUnitIndex = unitIndex;
                }
            }
        }
        double ratio;
        // Rounds up: length 370 lifts step to 100 with ratio 3.7, which becomes 500, and with
        // barPixels 120 the bar is 120 * 500 / 370, about 162 px. A ratio of at most 1 keeps the
        // step as it is.
        while (true) {
            ratio = length / step;
            if (!(ratio >= 10.0)) {
                break;
            }
            step *= 10;
        }
        if (!(ratio <= 1.0)) {
            if (ratio <= 2.0) {
                step *= 2;
            } else if (ratio <= 5.0) {
                step *= 5;
            } else {
                step *= 10;
            }
        }
        this.scaleUnitValue = step;
        this.scaleBarLength = barPixels * this.scaleUnitValue / length;
    }

    /**
     * Offers the press to layers from the top; the first whose canMove accepts becomes
     * pressedLayer and true is returned. Otherwise a map drag starts from the current centre,
     * which also closes the info popup and stops tracking.
     */
    public boolean onPointerPressed(int x, int y) {
        boolean handled = false;
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            SceneItem layer = this.layers.elementAt(i);
            if (layer.canMove(x, y)) {
                this.pressedLayer = layer;
                handled = true;
                break;
            }
        }
        if (!handled) {
            this.dragX = x;
            this.dragStartX = x;
            this.dragY = y;
            this.dragStartY = y;
            this.dragOrigin = getPosition();
            this.dragging = true;
            applyPendingMove();
        }
        return handled;
    }

    @Override
    public Vector getWidgetsOfKind(int kind) {
        return this.markLayer.getElementsInLayer(kind);
    }

    /**
     * Draws the centre overlay. While isActive it draws a two-triangle arrow. Otherwise, unless
     * tracking or the info popup is showing, it draws a red crosshair, plus an arrow and distance
     * to the GPS fix when routeEnabled is set, no drag runs and a fix is available.
     */
    void drawNavigationOverlay(CanvasPainter g) {
        int centerY = this.viewBounds.getCenterY();
        int centerX = this.viewBounds.getCenterX();
        if (isActive()) {
            // The arrow points at rotation minus view angle. At angle 0 with lineHeight 30, size
            // is 80: the tip is at (cx, cy - 80) and the wings at (cx - 80, cy + 64) and (cx + 80,
            // cy + 64), and both triangles share the centre.
            double radians = Math.toRadians(getRotationAngle() - getViewAngle());
            double sin = Math.sin(radians);
            double cos = Math.cos(radians);
            int size = GameEngine.lineHeight * 8 / 3;
            double tip = size;
            double back = -size;
            double side = 0.8 * back;
            double tipSin = tip * sin;
            int tipX = centerX + MathUtils.round(cos * 0.0 - tipSin);
            double tipCos = tip * cos;
            int tipY = centerY - MathUtils.round(0.0 * sin + tipCos);
            double sideSin = side * sin;
            int leftX = MathUtils.round(back * cos - sideSin) + centerX;
            double sideCos = side * cos;
            int leftY = centerY - MathUtils.round(sideCos + back * sin);
            int rightX = centerX + MathUtils.round(tipCos - sideSin);
            int rightY = centerY - MathUtils.round(sideCos + tipSin);
            g.setFillColor(this.markerColor);
            g.fillTriangle(tipX, tipY, leftX, leftY, centerX, centerY);
            g.fillTriangle(tipX, tipY, rightX, rightY, centerX, centerY);
        } else if (!isTracking() && !((InfoPopup) GameEngine.getPanelManager().getViewOfType(InfoPopup.class)).isShowing()) {
            // With lineHeight 20, arm is 30 and gap 12: each crosshair stroke runs from 12 to 30
            // px off centre, and the GPS arrow starts 60 px out.
            int arm = GameEngine.lineHeight * 15 / 10;
            int offsetX = arm * 2;
            int gap = offsetX / 5;
            if (this.routeEnabled && !isDragging() && GameEngine.getStorage().isOpen() && GameEngine.getStorage().canGoBack()) {
                GeoPoint center = getPosition();
                GeoPoint gps = GameEngine.getStorage().getGeoHelper();
                int altitude = GameEngine.getStorage().getAltitude();
                double gpsDistance = GeoPoint.distanceBetween(center, gps);
                IntPoint gpsPixel = toPixel(gps);
                if (GameEngine.RenderState.isZero()) {
                    g.setFillColor(0);
                } else {
                    g.setFillColor(0xFFFFFF);
                }
                int offsetY;
                // Steps 2 * arm along the dominant axis toward the fix and scales the other axis
                // by the slope, so the arrow starts and stops that far from the centre and from
                // the fix.
                if (Math.abs(centerX - gpsPixel.x) > Math.abs(centerY - gpsPixel.y)) {
                    int pixelY = gpsPixel.y;
                    int pixelX = gpsPixel.x;
                    double slope = ((double) centerY - pixelY) / (centerX - pixelX);
                    if (centerX > pixelX) {
                        offsetX = -arm * 2;
                    }
                    offsetY = (int) (slope * offsetX);
                } else {
                    double deltaX = centerX - gpsPixel.x;
                    int pixelY = gpsPixel.y;
                    double slope = deltaX / ((double) centerY - pixelY);
                    if (centerY > pixelY) {
                        offsetX = -arm * 2;
                    }
                    offsetY = offsetX;
                    offsetX = (int) (slope * offsetX);
                }
                int startX = centerX + offsetX;
                int startY = centerY + offsetY;
                PathDrawer.drawArrow(g, startX, startY, gpsPixel.x - offsetX, gpsPixel.y - offsetY, GameEngine.lineHeight / 4 + 1, 2);
                String[] distText = FileUtil.formatDistance(gpsDistance, true);
                FontCache font = GameEngine.smallFont;
                g.setTextStyle(font);
                int textWidth = font.measureString(distText[0]);
                int unitWidth = GameEngine.fontOutline.measureString(distText[1]);
                // Difference between the cached terrain elevation at the map centre and the GPS
                // altitude, prefixed with + unless negative; left out when no elevation is cached.
                Integer elevation = HillshadeCache.getElevation(GameEngine.getMapView().getZoom(), center.x, center.y, center.coordState);
                int climbWidth;
                String[] climbText;
                int climbGap;
                if (elevation != null) {
                    climbText = FileUtil.formatSpeed(elevation.intValue() - altitude, true);
                    if (!climbText[0].startsWith("-")) {
                        climbText[0] = "+" + climbText[0];
                    }
                    climbGap = GameEngine.lineHeight / 2;
                    climbWidth = font.measureString(climbText[0]);
                } else {
                    climbText = null;
                    climbWidth = 0;
                    climbGap = 0;
                }
                // Text goes right of the crosshair when center.x >= gps.x and left otherwise;
                // above it when center.y >= gps.y and below otherwise.
                int textX = center.x >= gps.x ? centerX + arm + GameEngine.lineHeight / 2 : centerX - textWidth - unitWidth - climbGap - climbWidth - GameEngine.lineHeight / 2;
                int textY = center.y >= gps.y ? centerY - font.getLineHeight() - GameEngine.lineHeight / 2 : GameEngine.lineHeight / 2 + centerY;
                String text = distText[0];
                float y = textY;
                g.drawTextWithOptions(text, textX, y, 20, 0.0F, true, GameEngine.lineHeight / 2);
                if (climbText != null) {
                    g.drawTextWithOptions(climbText[0], textX + textWidth + unitWidth + climbGap, y, 20, 0.0F, true, GameEngine.lineHeight / 2);
                }
                g.setTextStyle(GameEngine.fontOutline);
                g.setFillColor(GameEngine.RenderState.isZero() ? 4210688 : 10066176);
                g.drawTextWithOptions(distText[1], textX + textWidth, textY + (GameEngine.smallFont.getLineHeight() - GameEngine.fontOutline.getLineHeight()), 20, 0.0F, true, GameEngine.lineHeight / 2);
            }
            // Each stroke is drawn twice: a wide outline first, then a red line two pixels thinner
            // on top.
            g.setFillColor(1090453504);
            int leftStart = centerX - arm;
            int leftEnd = centerX - gap;
            PathDrawer.drawThickLine(g, leftStart, centerY, leftEnd, centerY, GameEngine.lineHeight / 2);
            int rightStart = centerX + gap;
            int rightEnd = centerX + arm;
            PathDrawer.drawThickLine(g, rightStart, centerY, rightEnd, centerY, GameEngine.lineHeight / 2);
            int topStart = centerY - arm;
            int topEnd = centerY - gap;
            PathDrawer.drawThickLine(g, centerX, topStart, centerX, topEnd, GameEngine.lineHeight / 2);
            int bottomStart = gap + centerY;
            int bottomEnd = arm + centerY;
            PathDrawer.drawThickLine(g, centerX, bottomStart, centerX, bottomEnd, GameEngine.lineHeight / 2);
            g.setColor(255, 0, 0);
            PathDrawer.drawThickLine(g, leftStart, centerY, leftEnd, centerY, GameEngine.lineHeight / 2 - 2);
            PathDrawer.drawThickLine(g, rightStart, centerY, rightEnd, centerY, GameEngine.lineHeight / 2 - 2);
            PathDrawer.drawThickLine(g, centerX, topStart, centerX, topEnd, GameEngine.lineHeight / 2 - 2);
            PathDrawer.drawThickLine(g, centerX, bottomStart, centerX, bottomEnd, GameEngine.lineHeight / 2 - 2);
        }
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Passes moves to the pressed layer, or recentres from dragOrigin by the whole offset since
     * the press; always returns true.
     */
    public boolean onPointerDragged(int x, int y) {
        SceneItem pressed = this.pressedLayer;
        if (pressed != null) {
            pressed.isOver(x, y);
        } else if (this.dragOrigin != null) {
            this.dragX = x;
            this.dragY = y;
            int deltaX = this.dragStartX - x;
            int deltaY = y - this.dragStartY;
            int unitsX = (int) (deltaX * getUnitsPerPixelX());
            int unitsY = (int) (deltaY * getRotation());
            IntPoint offset = new IntPoint(unitsX, unitsY);
            FileUtil.rotatePointDegrees(offset, null, 360 - getRotationAngle());
            IntPoint origin = this.dragOrigin;
            moveTo(origin.x + offset.x, origin.y + offset.y);
        }
        return true;
    }

    @Override
    public int getWorldSize() {
        return this.projection.getZoomFactor();
    }

    /**
     * Brings routeList in line with startPoint and endPoint. An empty list gets start and end
     * waypoints, and a list of two or more has its first and last points moved. A single point is
     * the start if named with string 535, otherwise the end, and the missing endpoint is added.
     * The route layer then shows the list.
     */
    void updateRouteEndpoints() {
        if (this.routeList == null) {
            this.routeList = new Track();
        }
        if (this.routeList.size() == 0) {
            if (this.startPoint != null) {
                this.routeList.addWaypoint(GameEngine.getLocalizedString(535), this.startPoint);
            }
            if (this.endPoint != null) {
                this.routeList.addWaypoint(GameEngine.getLocalizedString(159), this.endPoint);
            }
        } else if (this.routeList.size() != 1) {
            GeoPoint start = this.startPoint;
            if (start != null) {
                this.routeList.setPointPosition(0, start);
            }
            if (this.endPoint != null) {
                Track track = this.routeList;
                track.setPointPosition(track.size() - 1, this.endPoint);
            }
        } else {
            Waypoint first = (Waypoint) this.routeList.first();
            if (!first.name.equals(GameEngine.getLocalizedString(535))) {
                IntPoint end = this.endPoint;
                first.x = end.x;
                first.y = end.y;
                if (this.startPoint != null) {
                    this.routeList.insertWaypoint(0, GameEngine.getLocalizedString(535), this.startPoint);
                }
            } else {
                IntPoint start = this.startPoint;
                first.x = start.x;
                first.y = start.y;
                if (this.endPoint != null) {
                    this.routeList.addWaypoint(GameEngine.getLocalizedString(159), this.endPoint);
                }
            }
        }
        showRouteEndpoints();
    }

    /**
     * Ends any fling first, then gives the GPS marker under the touch the first chance when
     * storage is open, then asks layers from the top; true means something took the tap.
     */
    boolean handleTap(int x, int y) {
        finishPanAnimation();
        boolean open = GameEngine.getStorage().isOpen();
        if (open) {
            Widget marker = GameEngine.getStorage().getCurrentMarker();
            if (marker != null && marker.containsTouch(x, y) && marker.isOutside(x, y)) {
                return true;
            }
        }
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            if (this.layers.elementAt(i).isInBounds(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Model getRouteItem() {
        return this.routeLayer;
    }

    /**
     * Shows one message for the ODM licence value: 100 or more gives the done text, 1 to 99 a
     * progress text. Either case resets the value first; 0 and negative values do nothing.
     */
    public void applyPendingDownload() {
        int state = LicenseManager.getValue("ODM");
        if (state != 0 && state >= 0) {
            if (state >= 100) {
                LicenseManager.reset("ODM");
                GameEngine.showMessage(GameEngine.inputState.getDownloadDoneText());
            } else if (state > 0) {
                try {
                    LicenseManager.reset("ODM");
                    GameEngine.showMessage(GameEngine.inputState.getDownloadProgressText(state));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Long press: markLayer is asked first, then the other layers from the top; true if any
     * accepts.
     */
    public boolean handleHold(int x, int y) {
        boolean handled = this.markLayer.canSelect(x, y);
        if (!handled) {
            for (int i = this.layers.size() - 1; i >= 0; i--) {
                SceneItem layer = this.layers.elementAt(i);
                if (layer != this.markLayer && layer.canSelect(x, y)) {
                    return true;
                }
            }
        }
        return handled;
    }

    @Override
    public Widget getActiveWidget() {
        return this.markLayer.getSelected();
    }

    /**
     * Tap targets in priority order: north button, info bar (opens the track list panel), list
     * icon (opens the top editor's menu below it), scale bar area (toggles range rings), zoom
     * slider, then markLayer and the other layers from the top.
     */
    public boolean handleClick(int x, int y) {
        if (this.northButton.containsPoint(x, y)) {
            // The north button cycles through three states. A locked heading is unlocked. An
            // unlocked but rotated map turns back to 0, drops tiles of every non-root tile layer
            // whose name contains CITY and resumes the root. An unlocked, unrotated map gets its
            // heading locked.
            if (isHeadingLocked()) {
                setHeadingLocked(false);
            } else if (this.rotationAngle != 0.0) {
                // Source -1 makes setRotation apply the angle even though the heading is unlocked.
                setRotation(0.0, -1);
                SceneItem root = getRootItem();
                for (SceneItem layer : this.layers) {
                    if (layer != root && layer instanceof TileLayer) {
                        TileLayer tiles = (TileLayer) layer;
                        if (tiles.getName().contains("CITY")) {
                            tiles.clearTiles();
                        }
                    }
                }
                ((BaseComponent) root).resume();
            } else {
                setHeadingLocked(true);
            }
            return true;
        }
        if (this.menuButton.containsPoint(x, y)) {
            getParentView().openPanel(new TrackListPanel(), true);
            return true;
        }
        if (this.moveButton.containsPoint(x, y)) {
            if (this.layers.lastElement() instanceof MapEditor) {
                MapEditor editor = (MapEditor) this.layers.lastElement();
                IntRect button = this.moveButton;
                editor.showMenu(button.x + button.width, button.y + button.height);
            } else if (this.layers.lastElement() instanceof RouteEditorScreen) {
                RouteEditorScreen screen = (RouteEditorScreen) this.layers.lastElement();
                IntRect button = this.moveButton;
                screen.showContextMenu(button.x + button.width, button.y + button.height, 8);
            }
            return true;
        }
        if (this.submitButton.containsPoint(x, y)) {
            this.showRangeRings ^= true;
            return true;
        }
        if (this.scaleBar.handleClick(x, y)) {
            // Changes zoom only when the slider row differs from the current level.
            if (getZoom() != this.scaleBar.getCursorRow()) {
                setZoom(this.scaleBar.getCursorRow(), true);
            }
            return true;
        }
        boolean handled = this.markLayer.containsPoint(x, y);
        if (!handled) {
            for (int i = this.layers.size() - 1; i >= 0; i--) {
                SceneItem layer = this.layers.elementAt(i);
                if (layer != this.markLayer && layer.containsPoint(x, y)) {
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Handles a location fix. It does nothing while isActive, and may switch tracking on after an
     * idle period. It updates the special-track start, then skips repeated coordinates and
     * playback. It then updates speed, reference layer, rotation, view angle, centre and
     * navigation, and may finally speak a distance alert for the selected marker.
     */
    @Override
    public void onLocationChanged(int source, int fix, int latitude, int longitude, int altitude, int speed, int bearing, int accuracy, int satellites, int usedSatellites, int hdop, int vdop, int pdop) {
        if (isActive()) {
            return;
        }
        int speedValue = speed / 1000;
        // Tracking resumes after 30 s idle, or after 15 s while navigation is active; isActive is
        // already false at this point, so it adds nothing to the test.
        if (!isTracking() && (GameEngine.getIdleTime() > 30000 || GameEngine.getIdleTime() > 15000 && (isNavigationActive() || isActive()))) {
            setTracking(true);
        }
        this.parentView.invalidate();
        GeoPoint position = null;
        RouteEditorScreen screen = this.routeLayer;
        // A special route track takes each fix as its start point before the duplicate check, so
        // the start follows the fix even when the coordinates repeat.
        if (screen != null && screen.isSpecialTrack()) {
            position = new GeoPoint(longitude, latitude, (byte) 1);
            setPosition2(position);
            GeoPoint start = this.startPoint;
            if (start == null || !start.isSameAs(position)) {
                setStartPoint(position);
            }
        }
        if (latitude == this.lastTouchY && longitude == this.lastTouchX) {
            return;
        }
        this.lastTouchY = latitude;
        this.lastTouchX = longitude;
        RouteEditorScreen current = this.routeLayer;
        if (current != null && current.isPlaying()) {
            return;
        }
        this.zoom = speedValue;
        if (position == null) {
            position = new GeoPoint(longitude, latitude, (byte) 1);
            setPosition2(position);
        }
        this.referenceLayer.update(position, speedValue, bearing);
        int x = position.x;
        int y = position.y;
        int direction = bearing < 0 ? bearing + 360 : bearing;
        if (!isActive()) {
            // Source 2 marks a GPS angle: setRotation ignores it at speed 2 or less, and forces 0
            // unless the heading is locked.
            setRotation(direction, 2);
        }
        setViewAngle(direction);
        // Follows the fix with flag false, so moveCenter does not stop tracking.
        if (this.tracking && !((InfoPopup) GameEngine.getPanelManager().getViewOfType(InfoPopup.class)).isShowing()) {
            moveCenter(x, y, false);
        }
        if (isNavigationActive()) {
            sendLocation(x, y, this.zoom, direction, false);
        }
        Widget widget = getActiveWidget();
        if (widget != null) {
            long elapsed = System.currentTimeMillis() - this.lastAlertTime;
            int interval = GameEngine.getIntSetting("NLA", 6);
            // Setting NLA indexes this table of intervals in milliseconds; the default 6 gives
            // 180000 ms. After the interval, the marker's direction and distance from the fix are
            // spoken. Direction is relative to travel above speed 2 and absolute at or below it.
            if (elapsed > (new int[]{Integer.MAX_VALUE, 10000, 20000, 30000, 60000, 120000, 180000, 300000, 600000})[interval]) {
                this.lastAlertTime = System.currentTimeMillis();
                GeoPoint target = widget.getItem().clone();
                target.convertTo((byte) 1);
                String distanceText = String.join("", FileUtil.formatDistanceText(GeoPoint.distanceBetween(target, new GeoPoint(this.lastTouchX, this.lastTouchY, (byte) 1)), true));
                int targetBearing = (int) (-Math.atan2(target.y - this.lastTouchY, target.x - this.lastTouchX) * 180.0 / 3.141592653589793) + 90;
                String directionText = speedValue > 2 ? GeoFormat.compassPointName(targetBearing - direction) : GeoFormat.compassPoint(targetBearing);
                GameEngine.speak("\u53ee\u549a " + SpeechText.format(37, "name", GameEngine.getLocalizedString(841), "direction", directionText, "distance", distanceText));
            }
        }
    }

    @Override
    public IntRect getViewBounds() {
        return this.viewBounds;
    }

    /**
     * Drops cached tiles of each tile layer, top first; clearTileCaches and reloadAllTiles do the
     * same from the bottom.
     */
    @Override
    public void reloadTileLayers() {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            SceneItem layer = this.layers.elementAt(i);
            if (layer instanceof TileLayer) {
                ((TileLayer) layer).clearTiles();
            }
        }
    }

    @Override
    public int getTileSize() {
        return this.projection.getScaledTileSize();
    }

    /**
     * Per-frame step: advances the projection's animation, applies the toolbar heading unless it
     * is Integer.MAX_VALUE, and advances the fling frame. It requests a repaint while a fling runs
     * or any layer is enabled.
     */
    public void tick() {
        MapView3 view = this.projection;
        if (view != null) {
            view.stepAnimation();
        }
        TopBar bar = GameEngine.toolbar;
        if (bar != null) {
            int compassHeading = bar.getHeading();
            if (compassHeading != Integer.MAX_VALUE) {
                setHeading(compassHeading);
            }
        }
        IntPoint[] path = this.animationPath;
        if (path != null) {
            // The frame is checked right after the increment, and reaching path.length ends the
            // fling, so paintContents never indexes past the last entry.
            if (++this.animationFrame == path.length) {
                finishPanAnimation();
            }
            GameEngine.requestRepaint();
        }
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            if (this.layers.elementAt(i).isEnabled()) {
                GameEngine.requestRepaint();
            }
        }
    }

    /**
     * Shows a route. Kind 0 rebuilds routeList from the track's first point (string 535), last
     * point (string 159) and interior waypoints named with string 534, renamed 666. It then adds
     * the track as kind 1 with a listener. Kind 1 adds the track as kind 5 and brings the route
     * layer to the top. Other kinds return, and errors are reported with code -2028.
     */
    @Override
    public void showRoute(Track track, int kind) {
        RouteEditorScreen screen = showRouteLayer();
        Exception error;
        if (kind == 0) {
            try {
                Track list = this.routeList;
                if (list == null) {
                    this.routeList = new Track();
                } else {
                    list.clear();
                }
                for (int i = 0; i < track.size(); i++) {
                    TrackPoint point = track.getPoint(i);
                    String name;
                    // A one-point track only reaches the first-point branch, so its single point
                    // is named with string 535.
                    if (i == 0) {
                        name = GameEngine.getLocalizedString(535);
                    } else if (i == track.size() - 1) {
                        name = GameEngine.getLocalizedString(159);
                    } else {
                        if (!point.isWaypoint() || !((Waypoint) point).name.equals(GameEngine.getLocalizedString(534))) {
                            continue;
                        }
                        name = GameEngine.getLocalizedString(666);
                    }
                    this.routeList.addWaypoint(name, point);
                }
                // fitRouteOnShow false passes all three flags false; otherwise canGoBack decides
                // whether the first or the second flag is set, both with the last flag true.
                if (!this.fitRouteOnShow) {
                    this.routeLayer.addTrack(0, 1, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), false, false, false);
                } else if (GameEngine.getStorage().canGoBack()) {
                    this.routeLayer.addTrack(0, 1, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), true, false, true);
                } else {
                    this.routeLayer.addTrack(0, 1, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), false, true, true);
                }
                this.fitRouteOnShow = true;
                this.routeLayer.setListener(this.listener);
                this.routeLayer.setTrackListener(0, 1, new RouteListener(this));
                this.parentView.invalidate();
                return;
            } catch (Exception e) {
                error = e;
            }
        } else {
            if (kind != 1 || screen == null) {
                return;
            }
            try {
                if (!this.fitRouteOnShow) {
                    screen.addTrack(0, 5, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), false, false, false);
                } else if (GameEngine.getStorage().canGoBack()) {
                    this.routeLayer.addTrack(0, 5, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), true, false, true);
                } else {
                    this.routeLayer.addTrack(0, 5, GameEngine.getLocalizedString(391), track, GameEngine.getLocalizedString(667), false, true, true);
                }
                this.fitRouteOnShow = true;
                this.routeLayer.setListener(this.listener);
                bringToFront(this.routeLayer);
                this.parentView.invalidate();
                return;
            } catch (Exception e) {
                error = e;
            }
        }
        GameEngine.reportError(-2028, error);
    }

    /**
     * Adds an overlay tile layer, or returns null when a layer with this id exists. The zoom range
     * comes from getZoomRange, the bounds from the root tile layer's viewport when there is one,
     * and the lock and rotation from this view. It is inserted by index order; with linked true it
     * is owned by and listed in the root tile layer.
     */
    @Override
    public TileLayer addTileLayer(String id, String name, String url, int opacity, int priority, boolean linked) {
        GameEngine.requestRepaint();
        if (!hasItem(id)) {
            int range = getZoomRange(name);
            // Unpacks the three bytes of getZoomRange: minZoom 3 and maxZoom 18 pack to 1180434,
            // which gives 3, 18 and 18 here.
            TileLayer layer = new TileLayer(name, url, range >> 8 & 0xff, range & 0xff, range >> 16);
            layer.priority = priority;
            layer.setOpacity(opacity);
            layer.alphaBlend = true;
            SceneItem root = getRootItem();
            IntRect bounds;
            if (root != null && root instanceof TileLayer) {
                bounds = ((TileLayer) root).viewport;
            } else {
                bounds = this.viewBounds;
            }
            layer.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            layer.setLooping(isHeadingLocked());
            layer.setRepeat((int) this.rotationAngle);
            layer.setName(id);
            addLayerOrdered(layer);
            GameEngine.displayView.refreshUi();
            TileLayer rootLayer = (TileLayer) getRootItem();
            if (linked) {
                layer.setOwner(rootLayer);
                if (!rootLayer.linked.contains(layer)) {
                    rootLayer.linked.add(layer);
                }
            } else {
                layer.setOwner(null);
            }
            return layer;
        }
        return null;
    }

    /**
     * Preloads the root tile layer at the given level for centre (x, y), using the tile origin and
     * offset the projection computes; layers other than a TileLayer root are left alone.
     */
    void zoomBaseLayer(int x, int y, int level) {
        SceneItem root = getRootItem();
        if (root instanceof TileLayer) {
            TileLayer layer = (TileLayer) root;
            IntPoint topLeft = new IntPoint(0, 0);
            IntPoint offset = new IntPoint(0, 0);
            this.projection.locatePoint(layer.getZoom(), x, y, level, this.projection.viewport, topLeft, offset);
            layer.loadTiles(level, offset.x, offset.y, topLeft.x, topLeft.y);
        }
    }

    /**
     * Writes centre, coordinate type and zoom for restoreViewState, plus the navigation flag.
     * While navigating it also writes the CNT record name|x|y|simplified|start|end|fromSaved that
     * restoreSavedLayer parses.
     */
    @Override
    public void saveState() {
        GeoPoint center = getPosition();
        ConfigStore.put("MSCT", String.valueOf(center.coordState));
        ConfigStore.put("MSLN", String.valueOf(center.x));
        ConfigStore.put("MSLA", String.valueOf(center.y));
        ConfigStore.put("MSZL", String.valueOf(this.projection.getZoomLevel()));
        ConfigStore.putInt("MSNO", isNavigationActive() ? 1 : 0);
        if (isNavigationActive()) {
            IntPoint start = NavigationEngine.getInstance().guide.previousTrack.getChild(0);
            ConfigStore.put("CNT",
                    NavigationEngine.getInstance().display.getName() + "|" + start.x + "|" + start.y + "|" + (NavigationEngine.getInstance().guide.simplified ? 1 : 0) + "|"
                    + NavigationEngine.getInstance().guide.getStartIndex() + "|" + NavigationEngine.getInstance().guide.getEndIndex() + "|" + (NavigationEngine.getInstance().guide.fromSaved ? 1 : 0));
        }
    }

    public void openSearchPage() {
        GameEngine.showPage(new SearchPage(null));
    }

    @Override
    public void fitPoints(GeoPoint[] points) {
        IntRect bounds = this.viewBounds;
        this.zoomFocusX = bounds.x + bounds.width / 2;
        this.zoomFocusY = bounds.y + bounds.height / 2;
        this.projection.fitPoints(points, false);
    }

    @Override
    public String getBaseLayerName() {
        if (this.baseLayer == null) {
            GameEngine.log("Basic Layer is not exist!");
        }
        return this.baseLayer.getName();
    }

    @Override
    public boolean isZoomedIn() {
        return this.stepScaled;
    }

    /**
     * Stores the start point, writing into the existing object when one is held, then rebuilds the
     * route endpoints and, during navigation, asks for a new route.
     */
    @Override
    public void setStartPoint(GeoPoint point) {
        GeoPoint start = this.startPoint;
        if (start != null) {
            start.setFrom(point);
        } else {
            this.startPoint = new GeoPoint(point);
        }
        updateRouteEndpoints();
        if (isNavigationActive()) {
            refreshNavigation();
        }
    }

    /**
     * Switches the base map. The same type returns true at once. Otherwise the current map layers
     * come off, and a type that is unknown or whose data version has no ODM licence falls back to
     * the first root layer. The scheme is then rebuilt and the type saved and loaded. Always
     * returns true.
     */
    @Override
    public boolean selectMapType(String type) {
        if (getRootItem() != null) {
            if (getBaseLayerName().equals(type)) {
                return true;
            }
            removeMapLayers();
        }
        GameEngine.resetProgress(0);
        LayerRegistry.Layer entry = LayerRegistry.getLayerById(type);
        if (entry == null || (entry.getDataVersion() != 0 && LicenseManager.find("ODM", entry.getDataVersion()) < 0)) {
            type = ((LayerRegistry.Layer) LayerRegistry.getRootLayers().firstElement()).key;
            entry = LayerRegistry.getLayerById(type);
        }
        if (entry != null) {
            // entry.maxLevel and entry.minLevel go into applyTileScheme's coordinate-type and
            // zoom-cap parameters.
            applyTileScheme(entry.maxLevel, entry.minLevel);
            ConfigStore.putString("__CUR_MAP_TYPE_", type, false);
            loadMapType(type);
        }
        return true;
    }

    @Override
    public GeoPoint setPosition2(GeoPoint point) {
        return this.mapType.applyScheme(point);
    }

    /**
     * Re-requests the route. The endpoints and routeList are saved before stopNavigation and put
     * back afterwards, so the new request uses them whatever stopping does to these fields.
     */
    public void refreshNavigation() {
        GeoPoint end = this.endPoint;
        GeoPoint start = this.startPoint;
        Track list = this.routeList;
        if (isNavigationActive()) {
            stopNavigation();
        }
        this.endPoint = end;
        this.startPoint = start;
        this.routeList = list;
        showRouteEndpoints();
        requestRoute();
    }

    @Override
    public void clearTileCaches() {
        for (int i = 0; i < this.layers.size(); i++) {
            SceneItem layer = this.layers.elementAt(i);
            if (layer instanceof TileLayer) {
                ((TileLayer) layer).clearTiles();
            }
        }
    }

    /**
     * Finishes any running fling first, so its path and target are gone before the new centre is
     * set.
     */
    @Override
    public void panTo(int x, int y) {
        finishPanAnimation();
        moveTo(x, y);
    }

    @Override
    public int getScreenMargin() {
        return this.screenMargin;
    }

    /**
     * Saves the keys of the base map's active overlays as key|key|... under MLV_ plus the base
     * name; loadMapType reads them back.
     */
    public void saveVisibleLayers() {
        Vector<LayerRegistry.Layer> entries = LayerRegistry.getLayers(getBaseLayerName());
        StringBuffer buffer = new StringBuffer();
        for (LayerRegistry.Layer entry : entries) {
            if (entry.isActive()) {
                if (buffer.length() != 0) {
                    buffer.append('|');
                }
                buffer.append(entry.key);
            }
        }
        GameEngine.putStringSetting("MLV_" + getBaseLayerName(), buffer.toString());
    }

    @Override
    public void clearRoute() {
        this.routeList = null;
        this.startPoint = null;
        this.endPoint = null;
    }

    /**
     * Draws the compass over the view centre: a line to the last point of a kind-5 track if
     * present, then a filled ring with 15-degree ticks and a pointer line. It adds the dial image,
     * the heading label, sun or moon at their azimuths, and in mode 0 the needle.
     */
    void drawCompass(CanvasPainter g) {
        if (this.compassEnabled) {
            RouteEditorScreen screen = this.routeLayer;
            if (screen != null) {
                WaypointSlot slot = screen.getLastTrack();
                if (slot != null && slot.mode == 5) {
                    IntPoint target = toPixel(slot.track.getLast());
                    g.setFillColor(-1056964864);
                    PathDrawer.drawThickLine(g, this.viewBounds.getCenterX(), this.viewBounds.getCenterY(), target.x, target.y, GameEngine.lineHeight / 2);
                }
            }
            if (this.compassImage == null) {
                this.compassImage = GameEngine.getCachedImage("/res/compass_back.png");
            }
            this.compassBounds.x = this.viewBounds.x + this.viewBounds.width / 2 - this.compassImage.getWidth() / 2;
            this.compassBounds.y = this.viewBounds.y + this.viewBounds.height / 2 - this.compassImage.getHeight() / 2;
            this.compassBounds.width = this.compassImage.getWidth();
            this.compassBounds.height = this.compassImage.getHeight();
            int width = this.viewBounds.width;
            int height = this.viewBounds.height;
            int reach = width <= height ? height : width;
            double headingRadians = Math.toRadians(this.heading);
            Math.sin(headingRadians);
            Math.cos(headingRadians);
            int mapHeading = 360 - (int) this.rotationAngle;
            // Mode 1 turns the dial with the compass heading; other modes turn it with the map
            // rotation.
            int dialAngle = this.compassMode == 1 ? this.heading : mapHeading;
            double dial = dialAngle;
            double dialRadians = Math.toRadians(dial);
            Math.sin(dialRadians);
            Math.cos(dialRadians);
            int dialWidth = this.compassBounds.width;
            int halfDial = dialWidth / 2;
            int halfDialCopy = dialWidth / 2;
            double reachLength = reach;
            Math.sin(dialRadians);
            Math.cos(dialRadians);
            double offsetRadians = Math.toRadians(dialAngle - this.heading);
            double sin = Math.sin(offsetRadians);
            double cos = Math.cos(offsetRadians);
            int boundsWidth = this.compassBounds.width;
            int halfBounds = boundsWidth / 2;
            int lineHeight = GameEngine.lineHeight;
            double labelRadius = boundsWidth * 75 / 200;
            double pointerRadius = boundsWidth / 2 + lineHeight;
            int labelX = (int) (labelRadius * sin);
            int labelY = -(int) (labelRadius * cos);
            int pointerX = (int) (pointerRadius * sin);
            int pointerY = -(int) (pointerRadius * cos);
            int farX = (int) (sin * reachLength);
            int farY = -(int) (reachLength * cos);
            int centerX = this.viewBounds.getCenterX();
            int centerY = this.viewBounds.getCenterY();
            int outerRadius = this.compassBounds.width * 90 / 200;
            int ringGap = GameEngine.lineHeight;
            int ringRadius = outerRadius - ringGap;
            int tickInner = ringRadius - ringGap;
            if (GameEngine.RenderState.isZero()) {
                g.setFillColor(0);
            } else {
                g.setFillColor(0xFFFFFF);
            }
            int ringX = this.compassBounds.centerX() - ringRadius;
            int ringY = this.compassBounds.centerY() - ringRadius;
            int ringSize = ringRadius * 2;
            g.fillArc(ringX, ringY, ringSize, ringSize, 0, 360);
            // Ticks 1 to 5 give 15 to 75 degrees. Each is drawn four times at 90-degree turns by
            // swapping and negating its coordinates, which covers all twenty 15-degree marks that
            // are not cardinal points. Tick 3 (45 degrees) is thicker, and a grey underlay is
            // drawn unless RenderState.isZero.
            for (int tick = 1; tick < 6; tick++) {
                double tickRadians = Math.toRadians(tick * 15 + dialAngle);
                double tickSin = Math.sin(tickRadians);
                double tickCos = Math.cos(tickRadians);
                double outer = ringRadius;
                int outerX = (int) (outer * tickSin);
                int outerY = -(int) (outer * tickCos);
                double inner = tickInner;
                int innerX = (int) (tickSin * inner);
                int innerY = -(int) (inner * tickCos);
                if (tick == 3) {
                    if (!GameEngine.RenderState.isZero()) {
                        g.setFillColor(8421504);
                        PathDrawer.drawThickLine(g, centerX + outerX, centerY + outerY, centerX + innerX, centerY + innerY, 5);
                        PathDrawer.drawThickLine(g, centerX - outerX, centerY - outerY, centerX - innerX, centerY - innerY, 5);
                        PathDrawer.drawThickLine(g, centerX + outerY, centerY - outerX, centerX + innerY, centerY - innerX, 5);
                        PathDrawer.drawThickLine(g, centerX - outerY, centerY + outerX, centerX - innerY, centerY + innerX, 5);
                    }
                    if (GameEngine.RenderState.isZero()) {
                        g.setFillColor(0);
                    } else {
                        g.setFillColor(0xFFFFFF);
                    }
                    PathDrawer.drawThickLine(g, centerX + outerX, centerY + outerY, centerX + innerX, centerY + innerY, 3);
                    PathDrawer.drawThickLine(g, centerX - outerX, centerY - outerY, centerX - innerX, centerY - innerY, 3);
                    PathDrawer.drawThickLine(g, centerX + outerY, centerY - outerX, centerX + innerY, centerY - innerX, 3);
                    PathDrawer.drawThickLine(g, centerX - outerY, centerY + outerX, centerX - innerY, centerY + innerX, 3);
                } else {
                    if (!GameEngine.RenderState.isZero()) {
                        g.setFillColor(8421504);
                        PathDrawer.drawThickLine(g, centerX + outerX, centerY + outerY, centerX + innerX, centerY + innerY, 4);
                        PathDrawer.drawThickLine(g, centerX - outerX, centerY - outerY, centerX - innerX, centerY - innerY, 4);
                        PathDrawer.drawThickLine(g, centerX + outerY, centerY - outerX, centerX + innerY, centerY - innerX, 4);
                        PathDrawer.drawThickLine(g, centerX - outerY, centerY + outerX, centerX - innerY, centerY + innerX, 4);
                    }
                    if (GameEngine.RenderState.isZero()) {
                        g.setFillColor(0);
                    } else {
                        g.setFillColor(0xFFFFFF);
                    }
                    PathDrawer.drawThickLine(g, centerX + outerX, centerY + outerY, centerX + innerX, centerY + innerY, 2);
                    PathDrawer.drawThickLine(g, centerX - outerX, centerY - outerY, centerX - innerX, centerY - innerY, 2);
                    PathDrawer.drawThickLine(g, centerX + outerY, centerY - outerX, centerX + innerY, centerY - innerX, 2);
                    PathDrawer.drawThickLine(g, centerX - outerY, centerY + outerX, centerX - innerY, centerY + innerX, 2);
                }
            }
            if (this.compassMode != 1) {
                g.setFillColor(-2147430400);
                PathDrawer.drawThickLine(g, this.viewBounds.getCenterX() + pointerX, this.viewBounds.getCenterY() + pointerY, this.viewBounds.getCenterX() + farX, this.viewBounds.getCenterY() + farY, GameEngine.lineHeight / 2);
            }
            g.setFillColor(-16723968);
            if (dialAngle != 0) {
                PathDrawer.drawRotatedImage(g, this.compassImage, this.compassBounds.x, this.compassBounds.y, this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2, dialAngle, 20);
            } else {
                g.drawImage(this.compassImage, this.compassBounds.x, this.compassBounds.y, 20);
            }
            g.setTextStyle(GameEngine.fontOutline);
            int current = this.heading;
            // The label shows 360 minus the heading, and 0 for heading 0, turned by heading minus
            // dial angle.
            PathDrawer.drawRotatedText(g, String.valueOf(current == 0 ? 0 : 360 - current), 0, 53248, 2, this.viewBounds.getCenterX() + labelX, this.viewBounds.getCenterY() + labelY, 17,
                    this.heading - dialAngle);
            GeoPoint center = getPosition();
            center.convertTo((byte) 1);
            // The centre, converted to coordinate system 1, is divided by 100000 before going to
            // SunMoon.compute with the current time.
            SunMoon.Position sky = new SunMoon().compute(center.x / 100000.0, center.y / 100000.0, System.currentTimeMillis());
            // The sun shows while its zenith is below 91 degrees: the plain icon below 89, the
            // rise/set icon from 89 to 91. The moon shows when the sun's zenith exceeds 89 and the
            // moon's is below 90, so both can appear between 89 and 91.
            if (sky.sunZenith < 91.0) {
                if (this.sunImage == null) {
                    this.sunImage = GameEngine.loadResourceImage("/res/images/sun.png");
                }
                if (this.sunSetImage == null) {
                    this.sunSetImage = GameEngine.loadResourceImage("/res/images/sun_set.png");
                }
                if (this.sunRiseSetImage == null) {
                    this.sunRiseSetImage = GameEngine.loadResourceImage("/res/images/sun_rise_set.png");
                }
                double sunRadians = Math.toRadians(dial + sky.sunAzimuth);
                int sunX = (int) ((this.compassBounds.width / 2 - GameEngine.lineHeight) * Math.sin(sunRadians));
                int sunY = -(int) ((this.compassBounds.width / 2 - GameEngine.lineHeight) * Math.cos(sunRadians));
                double zenith = sky.sunZenith;
                g.drawImage(zenith < 89.0 ? this.sunImage : zenith > 91.0 ? this.sunSetImage : this.sunRiseSetImage, centerX + sunX, centerY + sunY, 3);
            }
            if (sky.sunZenith > 89.0 && sky.moonZenith < 90.0) {
                if (this.moonImage == null) {
                    this.moonImage = GameEngine.loadResourceImage("/res/images/moon.png");
                }
                double moonRadians = Math.toRadians(dial + sky.moonAzimuth);
                int moonX = (int) ((this.compassBounds.width / 2 - GameEngine.lineHeight) * Math.sin(moonRadians));
                int moonY = -(int) ((this.compassBounds.width / 2 - GameEngine.lineHeight) * Math.cos(moonRadians));
                g.drawImage(this.moonImage, centerX + moonX, centerY + moonY, 3);
            }
            if (this.compassMode == 0) {
                if (this.needleImage == null) {
                    this.needleImage = GameEngine.getCachedImage("/res/needle.png");
                }
                if (this.heading != 0) {
                    BitmapHolder needle = this.needleImage;
                    int needleX = this.viewBounds.x + this.viewBounds.width / 2 - needle.getWidth() / 2;
                    int needleY = this.viewBounds.y + this.viewBounds.height / 2 - this.needleImage.getHeight() / 2;
                    PathDrawer.drawRotatedImage(g, needle, needleX, needleY, this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2, this.heading, 20);
                } else {
                    g.drawImage(this.needleImage, this.compassBounds.centerX() - this.needleImage.getWidth() / 2, this.compassBounds.centerY() - this.needleImage.getHeight() / 2, 20);
                }
            }
        } else if (!isDragging()) {
            GameEngine.getStorage().isOpen();
        }
    }

    @Override
    public long getTileKey(GeoPoint point, int level) {
        return this.projection.getPointKey(point, level);
    }

    /**
     * Sets the projection scale to factor + 1, so 0.5 gives 1.5. It then posts DBLZF and rebuilds
     * the map layers for the new scale.
     */
    public void setZoomFactor(double factor) {
        this.projection.scale = factor + 1.0;
        EventBus.getInstance().post("DBLZF", null);
        removeMapLayers();
        reloadMapType();
    }

    @Override
    public void setHeadingLocked(boolean locked) {
        setHeadingMode(locked, false);
    }

    /**
     * Handles a route reply; only error code 0 is acted on. An unsent request is retried while
     * retries remain. A reply with content selects the endpoint track, reads the coordinate system
     * from field 2 and loads points from field 3 on, then shows them as a kind 0 route. With
     * storage open it speaks a message and turns tracking on. Exceptions are reported with code
     * -1126.
     */
    @Override
    public void onComplete(Request request) {
        try {
            if (request.errorCode == 0L) {
                if (!request.sent) {
                    if (--this.retryCount >= 0) {
                        requestRoute();
                    } else {
                        this.retryCount = 5;
                    }
                    return;
                }
                GameEngine.showToast(GameEngine.getLocalizedString(670), 1, false);
                JsonItem result = request.parseResponse();
                if (result.size2() == 0) {
                    return;
                }
                RouteEditorScreen screen = this.routeLayer;
                if (screen != null) {
                    screen.selectTrack((int) this.routeList.uid, 2);
                }
                Integer.parseInt(result.getStringAt(1));
                int coordSystem = Integer.parseInt(result.getStringAt(2));
                Track track = new Track();
                track.loadPoints(result.getValues(3, result.size2() - 3), 0, (byte) coordSystem);
                showRoute(track, 0);
                if (GameEngine.getStorage().isOpen()) {
                    GameEngine.speak(GameEngine.getLocalizedString(1500));
                    if (!isTracking()) {
                        setTracking(true);
                    }
                }
            }
        } catch (Exception e) {
            GameEngine.reportError(-1126, e);
        }
    }

    /**
     * Accepts a new heading only when it differs by more than 3 degrees, treating a difference of
     * 357 or more as wrap-around: 10 to 15 is taken, 359 to 2 is not. A locked heading rotates the
     * map unless GPS is followed above speed 2. With the compass off, a change that does not
     * rotate returns before repainting unless GPS is followed at speed 2 or less.
     */
    public void setHeading(int value) {
        if (Math.abs(this.heading - value) > 3 && Math.abs(this.heading - value) < 357) {
            this.heading = value;
            if (isHeadingLocked() && (!GameEngine.getStorage().isOpen() || !GameEngine.getStorage().canGoBack() || this.zoom <= 2)) {
                setRotation(360 - this.heading, 1);
            } else if (!this.compassEnabled && (!GameEngine.getStorage().isOpen() || !GameEngine.getStorage().canGoBack() || this.zoom > 2)) {
                return;
            }
            GameEngine.requestRepaint();
        }
    }

    @Override
    public void setRootItem(SceneItem item) {
        this.baseLayer = item;
    }

    @Override
    public int getRotationAngle() {
        return (int) this.rotationAngle;
    }

    public void setViewAngle(int viewAngle) {
        this.viewAngle = viewAngle;
    }

    @Override
    public void updateCursor(int x, int y) {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            this.layers.elementAt(i).setPosition(x, y);
        }
    }

    void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }

    @Override
    public void reloadAllTiles() {
        if (this.layers.size() > 0) {
            for (SceneItem layer : this.layers) {
                if (layer instanceof TileLayer) {
                    ((TileLayer) layer).clearTiles();
                }
            }
        }
    }

    @Override
    public void dismissWidget(Widget widget) {
        this.markLayer.removeElement(widget);
    }

    public void toggleRotated(boolean flag) {
        this.rotated ^= true;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Resets the zoom focus to 0,0 and hands the level to the projection.
     */
    @Override
    public void setZoom(int level, boolean animate) {
        this.zoomFocusY = 0;
        this.zoomFocusX = 0;
        this.projection.setZoomLevel(level);
    }

    /**
     * Moves item to the top unless it is already there; the old top gets onEnd and item gets
     * onBegin. An item not in the stack is simply appended, since removeElement finds nothing to
     * take out.
     */
    @Override
    public void bringToFront(SceneItem item) {
        if (this.layers.lastElement() != item) {
            SceneItem top = this.layers.lastElement();
            this.layers.removeElement(item);
            this.layers.addElement(item);
            top.onEnd();
            item.onBegin();
            GameEngine.displayView.refreshUi();
        }
    }

    @Override
    public boolean isNavigationActive() {
        return NavigationEngine.getInstance().isActive();
    }

    public void setParentView(MainMapView view) {
        this.parentView = view;
    }

    @Override
    public int getZoom() {
        return this.projection.getZoomLevel();
    }

    @Override
    public void resetTileLayers() {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            SceneItem layer = this.layers.elementAt(i);
            if (layer instanceof TileLayer) {
                ((TileLayer) layer).onReset();
            }
        }
    }

    /**
     * Converts the point into the map scheme, then adds or updates the marker with this id in
     * markLayer.
     */
    @Override
    public Widget addMarker(long id, String name, GeoPoint point, boolean flag, BitmapHolder image, int x, int y) {
        GeoPoint converted = setPosition2(point);
        return this.markLayer.addOrUpdateElement(id, name, converted, flag, image, x, y);
    }

    /**
     * Acts only when the lock changes. It shows a toast, stores lock and snap, resets rotation to
     * 0 with source -1 and sets looping on every layer. When locking, it then applies the compass
     * heading unless GPS is followed above speed 2.
     */
    public void setHeadingMode(boolean locked, boolean snap) {
        if (locked != this.headingLocked) {
            GameEngine.showToast(GameEngine.getLocalizedString(locked ? 679 : 680), 2, false);
            this.headingLocked = locked;
            this.snapHeading = snap;
            setRotation(0.0, -1);
            for (int i = 0; i < this.layers.size(); i++) {
                this.layers.elementAt(i).setLooping(locked);
            }
            if (isHeadingLocked() && (!GameEngine.getStorage().isOpen() || !GameEngine.getStorage().canGoBack() || this.zoom <= 2)) {
                setRotation(360 - this.heading, 1);
            }
            GameEngine.requestRepaint();
        }
    }

    /**
     * Saves position and session, detaches every layer and unregisters from ConfigStore.
     */
    @Override
    public void destroy() {
        saveState();
        clearLayers();
        ConfigStore.removeListener(this);
    }

    @Override
    public int getHeading() {
        return this.heading;
    }

    /**
     * Stores speed and direction and forwards the fix to navigation while isActive. It then
     * centres on the fix through moveTo, which also stops tracking.
     */
    @Override
    public void onGpsUpdate(int source, int latitude, int longitude, int speed, int bearing, double altitude, double accuracy) {
        this.parentView.invalidate();
        int direction = bearing < 0 ? bearing + 360 : bearing;
        this.zoom = speed;
        setViewAngle(direction);
        if (isActive()) {
            sendLocation(longitude, latitude, speed, direction, false);
        }
        moveTo(longitude, latitude);
    }

    /**
     * Side effects of a user-driven move: clears the info popup's content if it is showing and
     * turns tracking off.
     */
    public void applyPendingMove() {
        InfoPopup popup = (InfoPopup) GameEngine.getPanelManager().getViewOfType(InfoPopup.class);
        if (popup != null && popup.isShowing()) {
            popup.setContent(null);
        }
        if (isTracking()) {
            setTracking(false);
        }
    }

    @Override
    public double getUnitsPerPixelYAt(int level) {
        return this.projection.getResolutionAt(level);
    }

    /**
     * Moves the view origin and hands it to every layer as padding.
     */
    public void setOrigin(int x, int y) {
        IntRect bounds = this.viewBounds;
        bounds.x = x;
        bounds.y = y;
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            this.layers.elementAt(i).setPadding(x, y);
        }
    }

    /**
     * Switching tracking on centres at once on the current GPS marker, if any, with flag false so
     * tracking stays on.
     */
    @Override
    public void setTracking(boolean follow) {
        this.tracking = follow;
        if (follow) {
            Widget marker = GameEngine.getStorage().getCurrentMarker();
            if (marker != null) {
                IntPoint point = marker.getItem();
                moveCenter(point.x, point.y, false);
            }
        }
    }

    /**
     * Pans only when the point, after conversion into the map scheme, lies outside the
     * projection's view bounds.
     */
    @Override
    public void ensureVisible(GeoPoint point) {
        setPosition2(point);
        if (!getCursor().contains(point.x, point.y)) {
            panTo(point.x, point.y);
        }
    }

    /**
     * Resizes the view; a height of 240 or less makes the zoom slider compact. Every layer gets
     * the new cell size and the current lock and rotation.
     */
    public void setSize(int width, int height) {
        IntRect bounds = this.viewBounds;
        bounds.width = width;
        bounds.height = height;
        SliderWidget slider = this.scaleBar;
        slider.setCompact(height <= 240);
        for (int i = 0; i < this.layers.size(); i++) {
            SceneItem layer = this.layers.elementAt(i);
            layer.setCellSize(width, height);
            layer.setLooping(isHeadingLocked());
            layer.setRepeat((int) this.rotationAngle);
        }
    }

    /**
     * SCD sets compassMode, SMCI sets city info, and OFMR sets the half-scale flag, then posts
     * DBLZF and reloads tiles. DBLZF sets the zoom factor to value * 0.25, so 2 gives 0.5 and
     * scale 1.5. Other keys are ignored.
     */
    @Override
    public void putValue(String key, String value) {
        if (key.equals("SCD")) {
            this.compassMode = Integer.parseInt(value);
        } else if (key.equals("SMCI")) {
            this.showCityInfo = "1".equals(value);
        } else if (key.equals("OFMR")) {
            this.halfScaleEnabled = "1".equals(value);
            EventBus.getInstance().post("DBLZF", null);
            GameEngine.getMapView().reloadTileLayers();
        } else if (key.equals("DBLZF")) {
            setZoomFactor(Integer.parseInt(value) * 0.25);
        }
    }

    @Override
    public boolean isDragging() {
        return this.dragging;
    }

    public void setLabelOffset(int offset) {
        this.labelOffset = offset;
    }

    @Override
    public MainMapView getParentView() {
        return this.parentView;
    }

    @Override
    public IntPoint toPixel(GeoPoint point) {
        return this.projection.toScreenPoint(point);
    }

    @Override
    public boolean isHeadingLocked() {
        return this.headingLocked;
    }

    @Override
    public byte getCoordSystem() {
        return this.mapType.type;
    }

    /**
     * The layer that draws the route and its start and end points. It is made and put on the map,
     * as the constructor does with markLayer, when a route is first shown or after it was removed.
     */
    RouteEditorScreen showRouteLayer() {
        if (this.routeLayer == null) {
            this.routeLayer = new RouteEditorScreen();
            isAttached(this.routeLayer);
        }
        return this.routeLayer;
    }

    /**
     * Does nothing while navigation is active. Otherwise, if the route layer lacks it, routeList
     * is added as a kind-2 track with recording on and start and end icons. Its listener keeps
     * startPoint, endPoint and routeList in step with edits on the map.
     */
    void showRouteEndpoints() {
        if (isNavigationActive()) {
            return;
        }
        RouteEditorScreen screen = showRouteLayer();
        if ((Track) screen.getLayer((int) this.routeList.uid, 2) == null) {
            this.routeLayer.addTrack((int) this.routeList.uid, 2, GameEngine.getLocalizedString(676), this.routeList, GameEngine.getLocalizedString(677), false, false, true);
            this.routeLayer.setTrackRecording((int) this.routeList.uid, 2, true);
            this.routeLayer.setTrackStartIcon((int) this.routeList.uid, 2, GameEngine.lineHeight / 4 + 1);
            this.routeLayer.setTrackEndIcon((int) this.routeList.uid, 2, Integer.MAX_VALUE);
            this.routeLayer.setTrackListener((int) this.routeList.uid, 2, new SessionListener() {
                @Override
                public void onOpened(Node list) {}

                @Override
                public void onItemChanged(Node list, int index) {
                    // Moving the start waypoint copies its position into startPoint, and moving
                    // the end waypoint copies it into endPoint; other waypoints are ignored.
                    Waypoint point = (Waypoint) list.getChild(index);
                    IntPoint source;
                    IntPoint target;
                    if (point.name.equals(GameEngine.getLocalizedString(535))) {
                        source = list.getChild(0);
                        target = MapView2.this.startPoint;
                    } else {
                        if (!point.name.equals(GameEngine.getLocalizedString(159))) {
                            return;
                        }
                        source = list.getChild(index);
                        target = MapView2.this.endPoint;
                    }
                    target.x = source.x;
                    target.y = source.y;
                }

                @Override
                public void onItemRemoved(Node list, int index) {
                    // With two points in the list, the entry at index becomes the missing
                    // endpoint: a new end after a start, or a new start before an end. Otherwise,
                    // if index is the last, that entry is renamed end, endPoint follows it, and
                    // the entry before it gets string 666; any other index renames its own child.
                    Waypoint added = (Waypoint) list.getEntry(index);
                    if (list.getCount() == 2) {
                        Waypoint first = (Waypoint) list.getFirst();
                        if (first.name.equals(GameEngine.getLocalizedString(535))) {
                            MapView2.this.endPoint = new GeoPoint(added.x, added.y, added.coordState);
                            MapView2.this.routeList.addWaypoint(GameEngine.getLocalizedString(159), MapView2.this.endPoint);
                        } else if (first.name.equals(GameEngine.getLocalizedString(159))) {
                            MapView2.this.startPoint = new GeoPoint(added.x, added.y, added.coordState);
                            MapView2.this.routeList.insertWaypoint(0, GameEngine.getLocalizedString(535), MapView2.this.startPoint);
                        }
                    } else {
                        if (index == list.getCount() - 1) {
                            added.name = GameEngine.getLocalizedString(159);
                            IntPoint end = MapView2.this.endPoint;
                            end.x = added.x;
                            end.y = added.y;
                            index--;
                        }
                        ((Waypoint) list.getChild(index)).name = GameEngine.getLocalizedString(666);
                    }
                }

                @Override
                public void onItemRangeMoved(int x, int y, Node list, int pointIndex, int trackIndex, MenuItem menu) {
                    // Adds a route-request item to the point's menu when the list holds two or
                    // more points, or a single end point while a GPS position is available.
                    if (list.getCount() > 0) {
                        Waypoint first = (Waypoint) list.getChild(0);
                        if (list.getCount() >= 2 || first.name.equals(GameEngine.getLocalizedString(159)) && GameEngine.getStorage().canGoBack()) {
                            final MenuItem item = new MenuItem(GameEngine.getLocalizedString(678));
                            item.listener = new Listener() {
                                @Override
                                public void onEvent(NamedItem source) {
                                    if (source == item) {
                                        MapView2.this.requestRoute();
                                    }
                                }
                            };
                            menu.appendItem(item);
                        }
                    }
                }

                @Override
                public void onStateChanged(Node list, int index, TrackPoint removed) {
                    Waypoint point;
                    if (index == 0) {
                        if (list.getCount() < 2) {
                            MapView2.this.startPoint = null;
                        } else {
                            point = (Waypoint) list.getFirst();
                            IntPoint start = MapView2.this.startPoint;
                            start.x = point.x;
                            start.y = point.y;
                            point.name = GameEngine.getLocalizedString(535);
                        }
                    } else if (index == list.getCount() - 1) {
                        if (index <= 0) {
                            MapView2.this.endPoint = null;
                        } else {
                            IntPoint source = list.getChild(index);
                            IntPoint end = MapView2.this.endPoint;
                            end.x = source.x;
                            end.y = source.y;
                            point = (Waypoint) list.getChild(index);
                            point.name = GameEngine.getLocalizedString(159);
                        }
                    }
                    if (list.getCount() == 0) {
                        MapView2.this.routeLayer.selectTrack((int) MapView2.this.routeList.uid, 2);
                        MapView2.this.startPoint = null;
                        MapView2.this.endPoint = null;
                        MapView2.this.routeList = null;
                    }
                }
            });
        }
    }

    @Override
    public boolean isTracking() {
        return this.tracking;
    }

    /**
     * Draws four rings at multiples of scaleBarLength around the centre, each labelled below and
     * above with multiples of scaleUnitValue; 162 px per 500 gives radii 162, 324, 486 and 648 px
     * labelled 500 to 2000. Unless RenderState.isZero, a dark outline goes under each ring.
     */
    void drawRangeRings(CanvasPainter g) {
        int centerX = this.viewBounds.getCenterX();
        int centerY = this.viewBounds.getCenterY();
        int unit = getScaleUnitValue();
        for (int ring = 1; ring <= 4; ring++) {
            int radius = (int) (this.scaleBarLength * ring);
            int size = radius * 2;
            int left;
            int top;
            int height;
            int strokeWidth;
            if (GameEngine.RenderState.isZero()) {
                g.setFillColor(-1610612736);
                left = centerX - radius;
                top = centerY - radius;
                strokeWidth = GameEngine.lineHeight / 4;
                height = size;
            } else {
                g.setFillColor(Integer.MIN_VALUE);
                int outlineWidth = GameEngine.lineHeight / 4;
                left = centerX - radius;
                top = centerY - radius;
                height = size;
                PathDrawer.drawArc(g, left, top, size, height, 0, 360, outlineWidth, 0);
                g.setFillColor(0xFFFFFF);
                strokeWidth = GameEngine.lineHeight / 4;
            }
            PathDrawer.drawArc(g, left, top, size, height, 0, 360, strokeWidth, 2);
            String label = unit * ring + UnitStrings.getSymbol(this.scaleUnitIndex);
            int textOutline = g.getFont().getLineHeight() / 10 + 1;
            int textColor;
            int outlineColor;
            if (GameEngine.RenderState.isZero()) {
                textColor = 0xFFFFFF;
                outlineColor = 4210752;
            } else {
                textColor = 4210752;
                outlineColor = 0xFFFFFF;
            }
            PathDrawer.drawOutlinedText(g, label, textColor, outlineColor, textOutline, centerX, centerY + radius, 17);
            PathDrawer.drawOutlinedText(g, label, textColor, outlineColor, textOutline, centerX, centerY - radius, 33);
        }
    }

    /**
     * With halfScaleEnabled, a scale of 2 or more is halved: 2.5 gives 1.25, while 1.5 stays 1.5.
     */
    @Override
    public double getZoomFactor() {
        if (this.halfScaleEnabled) {
            double factor = this.projection.scale;
            if (factor >= 2.0) {
                return factor / 2.0;
            }
        }
        return this.projection.scale;
    }

    public void setRouteEnabled(boolean enabled) {
        this.routeEnabled = enabled;
    }

    @Override
    public void dismissWidgetById(long id, int kind) {
        dismissWidget(this.markLayer.findElementById(id, kind));
    }

    /**
     * Draws the north button below the toolbar, seven line heights across and shifted right four
     * line heights per SCP step. The image turns by 360 minus the rotation about the button
     * centre, and northButton records the hit area.
     */
    void drawNorthButton(CanvasPainter g) {
        if (this.northImage == null) {
            int lineHeight = GameEngine.lineHeight;
            this.northImage = GameEngine.createScaledImage("/res/images/buttons/north.png", lineHeight * 6, lineHeight * 6);
        }
        int radius = GameEngine.lineHeight * 7 / 2;
        int centerX = this.viewBounds.x + radius;
        int centerY = GameEngine.toolbar.getHeight() + this.viewBounds.y + radius + GameEngine.lineHeight * 5;
        int position = GameEngine.getIntSetting("SCP", 0);
        IntRect button = this.northButton;
        int left = centerX - radius + position * 4 * GameEngine.lineHeight;
        button.x = left;
        int top = centerY - radius;
        button.y = top;
        button.height = button.width = radius * 2;
        BitmapHolder image = this.northImage;
        double angle = this.rotationAngle;
        if (angle != 0.0) {
            PathDrawer.drawRotatedImage(g, image, left, top, left + radius, centerY, 360 - (int) angle, 20);
        } else {
            g.drawImage(image, left, top, 20);
        }
    }

    @Override
    public boolean isGuidanceActive() {
        return NavigationEngine.getInstance().isActive();
    }

    /**
     * Starts a fling of (dx, dy) pixels. From a drag, the target is the drag's start centre moved
     * by drag offset plus fling; otherwise it is the current centre moved by the fling. With
     * ANIMATE_EFFECT 0 the map jumps straight there; otherwise a five-frame path of pixel offsets
     * is built for paintContents and tick.
     */
    void startFling(double dx, double dy) {
        finishPanAnimation();
        GeoPoint origin = this.dragOrigin;
        double startX = 0.0;
        double startY;
        double totalX;
        double totalY;
        if (origin != null) {
            this.panStart = origin.clone();
            startX = this.dragX - this.dragStartX;
            startY = this.dragY - this.dragStartY;
            totalX = dx + startX;
            totalY = dy + startY;
            this.panTarget = this.dragOrigin;
            this.dragOrigin = null;
        } else {
            this.panStart = (this.panTarget = getPosition()).clone();
            totalX = dx;
            totalY = dy;
            startY = 0.0;
        }
        // Pixel offsets map to units as in onPointerReleased: x is negated, y kept, and the vector
        // is turned back by the rotation.
        DoublePoint shift = new DoublePoint(-totalX * getUnitsPerPixelX(), totalY * getRotation());
        FileUtil.rotateDoublePoint(shift, null, 360 - getRotationAngle());
        IntPoint target = this.panTarget;
        target.x = (int) (target.x + shift.x);
        target.y = (int) (target.y + shift.y);
        if (ConfigStore.getInt("ANIMATE_EFFECT", 1) == 0) {
            IntPoint destination = this.panTarget;
            moveTo(destination.x, destination.y);
            this.dragging = false;
            this.panTarget = null;
            return;
        }
        int length = (int) Math.sqrt(dx * dx + dy * dy);
        IntRect bounds = this.viewBounds;
        int width = bounds.width;
        int height = bounds.height;
        if (length > (width + height) / 4) {
            int limit = (width + height) / 4;
        }
        // Frames run from the start offset in fifths of the fling: start 20 and dx 100 give x
        // offsets 20, 40, 60, 80 and 100.
        this.animationPath = new IntPoint[5];
        double steps = 5;
        double stepX = dx / steps;
        double stepY = dy / steps;
        for (int i = 0; i < 5; i++) {
            double index = i;
            this.animationPath[i] = new IntPoint((int) (stepX * index + startX), (int) (index * stepY + startY));
        }
        this.animationFrame = 0;
    }

    /**
     * Squared pixel distance between two map points at the current zoom: 300 units across and 400
     * down at 10 units per pixel give 30² + 40² = 2500.
     */
    @Override
    public long distanceSquared(int x1, int y1, int x2, int y2) {
        int level = this.projection.getZoomLevel();
        double unitsX = getUnitsPerPixelXAt(level);
        double unitsY = getUnitsPerPixelYAt(level);
        double dx = (x2 - x1) / unitsX;
        double dy = (y2 - y1) / unitsY;
        return (long) (dx * dx + dy * dy);
    }

    @Override
    public int getViewAngle() {
        return this.viewAngle;
    }

    @Override
    public void clearWidgets() {
        this.markLayer.clear();
    }

    public void requestRoute() {
        requestRoute(0);
    }

    @Override
    public double getRotation() {
        return this.projection.getResolution();
    }

    /**
     * Removes the base map's registered overlays, then the base layer, then clears the registry's
     * children. The base goes last because removing it through setFocusedItem clears baseLayer,
     * after which getBaseLayerName has no layer to read.
     */
    @Override
    public void removeMapLayers() {
        Vector<LayerRegistry.Layer> entries = LayerRegistry.getLayers(getBaseLayerName());
        for (int i = 0; i < entries.size(); i++) {
            findItemByTag(entries.elementAt(i).key);
        }
        findItemByTag(getBaseLayerName());
        LayerRegistry.clearAllChildren();
    }

    /**
     * Appends item as the new top layer when no layer has its name. The host is attached, the old
     * top gets onEnd, item is released, begun and updated, and tracking is turned off. A duplicate
     * name instead fits the existing editor's camera, shows a message and returns false.
     */
    @Override
    public boolean isAttached(SceneItem item) {
        GameEngine.requestRepaint();
        boolean exists = hasItem(item.getName());
        boolean added = false;
        if (!exists) {
            item.attachHost(this);
            if (this.layers.size() > 0) {
                this.layers.lastElement().onEnd();
            }
            this.layers.addElement(item);
            item.release();
            item.onBegin();
            item.update();
            GameEngine.displayView.refreshUi();
            setTracking(false);
            item.getName();
            added = true;
        } else {
            SceneItem existing = findItemByName(item.getName());
            if (existing instanceof MapEditor) {
                ((MapEditor) existing).fitCameraToContent();
            }
            GameEngine.showMessage(item.getName() + GameEngine.getLocalizedString(665));
        }
        GameEngine.displayView.refreshUi();
        return added;
    }

    /**
     * Stops any navigation, then needs a network connection and an end point, showing an alert and
     * returning otherwise. The start is the GPS position when storage can go back, else
     * startPoint, which must exist. Both points are stored again, which updates routeList and
     * persists the end, and copies go to NavigationLauncher.
     */
    public void requestRoute(int mode) {
        if (isNavigationActive()) {
            stopNavigation();
        }
        if (!GameEngine.isOnline()) {
            FileUtil.showAlert(GameEngine.inputState.getOfflineText());
            return;
        }
        GeoPoint end = this.endPoint;
        if (end == null) {
            FileUtil.showAlert(GameEngine.getLocalizedString(1502));
            return;
        }
        setEndPoint(end);
        GeoPoint start;
        if (GameEngine.getStorage().canGoBack()) {
            start = GameEngine.getStorage().getGeoHelper();
        } else {
            start = this.startPoint;
            if (start == null) {
                FileUtil.showAlert(GameEngine.getLocalizedString(1503));
                return;
            }
        }
        setStartPoint(start);
        GeoPoint to = this.endPoint.clone();
        GeoPoint from = this.startPoint.clone();
        new NavigationLauncher().routeAny(from, to);
    }

    @Override
    public void onOrientation(double azimuth, double pitch, double roll) {
        this.lastPointerX = (int) azimuth;
        this.lastPointerY = (int) roll;
    }

    @Override
    public int getMaxTileIndex() {
        return this.projection.getZoomFactor();
    }

    public void toggleCompass() {
        setCompassEnabled(!this.compassEnabled);
    }

    @Override
    public int getMaxZoom() {
        return this.mapType.getZoomCount();
    }

    @Override
    public Widget findWidget(long id, int kind) {
        return this.markLayer.findElementById(id, kind);
    }

    public void setZoomAndCenter(int level, int x, int y) {
        moveTo(x, y);
        setZoom(level, false);
    }

    @Override
    public int getScaleUnitValue() {
        return this.scaleUnitValue;
    }

    @Override
    public GeoPoint getMapCenter() {
        return getPosition();
    }

    /**
     * Packs a zoom range into one int. A registered layer gives levelStart << 16 | minPriority <<
     * 8 | minLevel; otherwise the map scheme gives maxZoom << 16 | minZoom << 8 | maxZoom.
     * addTileLayer unpacks it.
     */
    public int getZoomRange(String id) {
        LayerRegistry.Layer entry = LayerRegistry.getLayerById(id);
        if (entry != null) {
            int high = entry.levelStart << 16 | entry.minPriority << 8;
            return entry.minLevel | high;
        }
        TileScheme scheme = this.mapType;
        int max = scheme.maxZoom;
        return scheme.minZoom << 8 | max << 16 | max;
    }

    /**
     * Zooms in one level around the view centre and preloads the base layer at the next level.
     */
    public void zoomIn() {
        IntRect bounds = this.viewBounds;
        this.zoomFocusX = bounds.x + bounds.width / 2;
        this.zoomFocusY = bounds.y + bounds.height / 2;
        this.projection.zoomIn();
        MapView3 view = this.projection;
        zoomBaseLayer(view.centerX, view.centerY, getZoom() + 1);
    }

    @Override
    public Vector<SceneItem> getLayers() {
        return this.layers;
    }

    /**
     * Draws the scale bar centred on x and stores a hit area as wide as the bar and four line
     * heights tall above y, which handleClick uses as the range-ring toggle.
     */
    void drawScaleBar(CanvasPainter g, int x, int y) {
        int length = (int) getScaleBarLength();
        int unit = getScaleUnitValue();
        IntRect bounds = this.submitButton;
        int left = x - length / 2;
        int lineHeight = GameEngine.lineHeight;
        bounds.setBounds(left, y - lineHeight * 4, length, lineHeight * 4);
        drawScaleLabel(g, x, y, length, unit);
    }

    public double getScaleBarLength() {
        return this.scaleBarLength;
    }

    /**
     * Zooms in around the map point under (x, y), preloads base tiles and moves every layer for
     * the projection's pending centre.
     */
    public void zoomInAt(int x, int y) {
        this.zoomFocusX = x;
        this.zoomFocusY = y;
        IntPoint point = pickObjectAt(x, y);
        this.projection.zoomInAt(point.x, point.y);
        MapView3 view = this.projection;
        zoomBaseLayer(view.pendingX, view.pendingY, getZoom() + 1);
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            SceneItem layer = this.layers.elementAt(i);
            MapView3 current = this.projection;
            layer.setPosition(current.pendingX, current.pendingY);
        }
    }

    @Override
    public void onLayersChanged() {
        reloadTileLayers();
        saveVisibleLayers();
        GameEngine.displayView.refreshUi();
    }

    @Override
    public int getScaleMeters() {
        return this.scaleMeters;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onTitleChanged(this.title);
        }
        GameEngine.requestRepaint();
    }

    int zoomForScale(double unitsPerPixel) {
        return this.projection.getZoomForScale(unitsPerPixel);
    }

    public void zoomOut() {
        IntRect bounds = this.viewBounds;
        this.zoomFocusX = bounds.x + bounds.width / 2;
        this.zoomFocusY = bounds.y + bounds.height / 2;
        this.projection.zoomOut();
        MapView3 view = this.projection;
        zoomBaseLayer(view.centerX, view.centerY, getZoom() - 1);
    }

    @Override
    public SceneItem getTopItem() {
        Vector<SceneItem> list = this.layers;
        if (list != null && list.size() != 0) {
            return this.layers.lastElement();
        }
        return null;
    }

    // Keeps the current angle while within the window around it, otherwise snaps to the nearest right angle.
    int snapAngle(int angle) {
        double current = this.rotationAngle;
        int upper = (int) current + 45 + 15;
        int lower = upper - 120;
        if (lower < 0) {
            if (angle <= upper) {
                return (int) current;
            }
            lower += 360;
            if (angle >= lower) {
                return (int) current;
            }
        } else if (angle <= upper && angle >= lower) {
            return (int) current;
        }
        // Nearest multiple of 90. With current 0 the window is -60 to 60, wrapping to 300 to 360,
        // so 100 gives (100 + 45) / 90 * 90 = 90 and 230 gives 270.
        return (angle + 45) / 90 * 90;
    }

    /**
     * Zooms out around the map point under (x, y) through flickTo, preloads base tiles one level
     * lower and moves layers to the pending centre.
     */
    public void zoomOutAt(int x, int y) {
        this.zoomFocusX = x;
        this.zoomFocusY = y;
        IntPoint point = pickObjectAt(x, y);
        this.projection.flickTo(point.x, point.y);
        MapView3 view = this.projection;
        zoomBaseLayer(view.pendingX, view.pendingY, getZoom() - 1);
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            SceneItem layer = this.layers.elementAt(i);
            MapView3 current = this.projection;
            layer.setPosition(current.pendingX, current.pendingY);
        }
    }

    /**
     * True while the measure tool is active or the route layer is playing.
     */
    @Override
    public boolean isActive() {
        if (MeasureTool.isActive()) {
            return true;
        }
        RouteEditorScreen screen = this.routeLayer;
        if (screen != null) {
            return screen.isPlaying();
        }
        return false;
    }

    @Override
    public double getUnitsPerPixelX() {
        return this.projection.getPixelScale();
    }

    /**
     * Stops the navigation engine and reselects track 0 of kind 1 in the route layer.
     */
    @Override
    public void stopNavigation() {
        NavigationEngine.getInstance().stop();
        RouteEditorScreen screen = this.routeLayer;
        if (screen != null) {
            screen.selectTrack(0, 1);
        }
    }

    /**
     * Installs a new tile scheme and projection. If a scheme existed, the new view keeps the old
     * centre, converted through system 1 into the new system, and takes the zoom closest to the
     * old units per pixel. On first use restoreViewState supplies both. The heading lock is
     * dropped, and the view size and all layers are reset.
     */
    void applyTileScheme(int type, int maxZoom) {
        TileScheme scheme = this.mapType;
        double unitsPerPixel = 0.0;
        GeoPoint center = null;
        if (scheme != null) {
            unitsPerPixel = getUnitsPerPixelX();
            center = getPosition();
            center.convertTo((byte) 1);
            byte previous = this.mapType.type;
        }
        int i = 0;
        setHeadingLocked(false);
        byte coordSystem = (byte) type;
        TileScheme newScheme = TileScheme.ofType(coordSystem);
        this.mapType = newScheme;
        // Max zoom above 20 is capped at 20.
        if (maxZoom > 20) {
            maxZoom = 20;
        }
        newScheme.maxZoom = maxZoom;
        // The slider range follows the new limits, and the new projection's scale is DBLZF * 0.25
        // + 1, so setting 2 gives 1.5.
        this.scaleBar.setRange(newScheme.minZoom, maxZoom);
        (this.projection = new MapView3(this.mapType, this.viewBounds, 0, 0, 1)).scale = GameEngine.getIntSetting("DBLZF", 0) * 0.25 + 1.0;
        if (center == null) {
            restoreViewState();
        } else {
            int level = zoomForScale(unitsPerPixel);
            center.convertTo(coordSystem);
            setZoomAndCenter(level, center.x, center.y);
            this.scaleBar.setCursorRow(level);
        }
        IntRect bounds = this.viewBounds;
        if (bounds != null) {
            int width = bounds.width;
            if (width != 0) {
                int height = bounds.height;
                if (height != 0) {
                    setSize(width, height);
                }
            }
        }
        for (; i < this.layers.size(); i++) {
            this.layers.elementAt(i).onReset();
        }
    }

    /**
     * Sets a fractional zoom around the view centre; at 0, base tiles are preloaded for the level
     * in the projection's zoom direction.
     */
    public void setScale(float scale) {
        IntRect bounds = this.viewBounds;
        this.zoomFocusX = bounds.x + bounds.width / 2;
        this.zoomFocusY = bounds.y + bounds.height / 2;
        this.projection.setZoom(scale);
        if (scale == 0.0F) {
            MapView3 view = this.projection;
            zoomBaseLayer(view.centerX, view.centerY, view.zoomLevel + view.zoomDirection);
        }
        GameEngine.requestRepaint();
    }

    @Override
    public boolean restoreMapType() {
        return selectMapType(GameEngine.getStringSetting("__CUR_MAP_TYPE_", "TERRAIN"));
    }

    @Override
    public void setZoomedIn(boolean zoomedIn) {
        this.stepScaled = zoomedIn;
    }

    /**
     * Inserts item at index when no layer has its name, attaching, releasing and updating it. A
     * duplicate name fits the existing editor's camera, shows a message and returns false.
     */
    boolean insertLayer(SceneItem item, int index) {
        GameEngine.requestRepaint();
        boolean added;
        if (!hasItem(item.getName())) {
            item.attachHost(this);
            this.layers.insertElementAt(item, index);
            item.release();
            if (index == this.layers.size()) {
                if (index > 0) {
                    this.layers.lastElement().onEnd();
                }
                item.onBegin();
            }
            item.update();
            added = true;
        } else {
            SceneItem existing = findItemByName(item.getName());
            if (existing instanceof MapEditor) {
                ((MapEditor) existing).fitCameraToContent();
            }
            GameEngine.showMessage(item.getName() + GameEngine.getLocalizedString(665));
            added = false;
        }
        GameEngine.displayView.refreshUi();
        return added;
    }

    /**
     * Keeps layers ordered by getIndex: item goes before the first layer with a larger index, so
     * after any equal ones, or on top. Indexes 1, 3, 3 plus a new 3 give 1, 3, 3, 3 with the new
     * one last.
     */
    @Override
    public boolean addLayerOrdered(SceneItem item) {
        for (int i = 0; i < this.layers.size(); i++) {
            SceneItem other = this.layers.elementAt(i);
            if (item.getIndex() < other.getIndex()) {
                return insertLayer(item, i);
            }
        }
        return isAttached(item);
    }

    /**
     * True when the top layer is an editor whose current group holds track data.
     */
    public boolean isOnGpsRoute() {
        SceneItem top = GameEngine.getMapView().getTopItem();
        if (top instanceof MapEditor) {
            RouteLayer chart = ((MapEditor) top).currentGroup();
            if (chart != null && chart.hasTrackData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Widget addPin(long id, String name, GeoPoint point, boolean flag, boolean showMarker) {
        GeoPoint converted = setPosition2(point);
        BitmapHolder image = showMarker ? this.markerImage : null;
        return this.markLayer.addElement2(id, name, converted, flag, image);
    }

    /**
     * True while navigation runs with a GPS position available, or while isActive holds.
     */
    @Override
    public boolean isFollowingRoute() {
        return GameEngine.getStorage().canGoBack() && isNavigationActive() || isActive();
    }

    @Override
    public double getUnitsPerPixelXAt(int level) {
        return this.projection.getScaleAt(level);
    }

    /**
     * Sets the zoom slider's visibility.
     */
    @Override
    public void setLocked(boolean shown) {
        this.scaleBar.visible = shown;
    }

    /**
     * True only when the top layer is the recorder's editor and that editor's last entry is a
     * chart of the recorder's track.
     */
    public boolean isOnRoute() {
        TrackRecorder recorder = GameEngine.getAudioManager().getRecorder();
        boolean result = false;
        if (recorder == null) {
            return false;
        }
        SceneItem top = GameEngine.getMapView().getTopItem();
        if (top instanceof MapEditor && top == recorder.getEditor()) {
            Annotation item = ((MapEditor) top).getLastEntry();
            if (item instanceof RouteLayer) {
                RouteLayer chart = (RouteLayer) item;
                if (chart.track == recorder.getTrack()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sources seen here: 1 compass heading, 2 GPS bearing, -1 explicit, and 0 from setTransform.
     * Source 2 is ignored at speed 2 or less, and source 1 while GPS is followed above speed 2. If
     * the heading is unlocked and the source is not -1 the angle becomes 0; otherwise it is
     * snapped when snapHeading is set. Only a changed angle reaches the projection and layers.
     */
    @Override
    public void setRotation(double angle, int source) {
        if (source != 1) {
            if (source == 2 && this.zoom <= 2) {
                return;
            }
        } else if (GameEngine.getStorage().isOpen() && GameEngine.getStorage().canGoBack() && this.zoom > 2) {
            return;
        }
        if (!this.headingLocked && -1 != source) {
            angle = 0.0;
        } else if (this.snapHeading) {
            angle = snapAngle((int) angle);
        }
        if (angle != this.rotationAngle) {
            this.rotationAngle = angle;
            this.projection.setRotation(Math.toRadians(angle));
            for (int i = this.layers.size() - 1; i >= 0; i--) {
                this.layers.elementAt(i).setRepeat((int) this.rotationAngle);
            }
        }
    }

    public boolean isRouteEnabled() {
        return this.routeEnabled;
    }

    @Override
    public void moveTo(int x, int y) {
        moveCenter(x, y, true);
    }

    @Override
    public void moveTo(GeoPoint point, boolean apply) {
        setPosition2(point);
        moveCenter(point.x, point.y, apply);
    }

    public boolean hasRouteLayer() {
        SceneItem top = GameEngine.getMapView().getTopItem();
        if (top instanceof MapEditor) {
            Annotation item = ((MapEditor) top).getLastEntry();
            if (item instanceof RouteLayer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the widget and clears lastAlertTime, so the next fix can speak for it.
     */
    @Override
    public void activateWidget(Widget widget) {
        this.lastAlertTime = 0L;
        this.markLayer.setSelected(widget);
    }

    public void reloadMapType() {
        loadMapType(GameEngine.getStringSetting("__CUR_MAP_TYPE_", null));
    }

    /**
     * Stores the end point as setStartPoint does with the start, and also persists it under
     * nav_end_point as x|y|coordState.
     */
    @Override
    public void setEndPoint(GeoPoint point) {
        GeoPoint end = this.endPoint;
        if (end != null) {
            end.setFrom(point);
        } else {
            this.endPoint = new GeoPoint(point);
        }
        updateRouteEndpoints();
        ConfigStore.put("nav_end_point", point.x + "|" + point.y + "|" + (int) point.coordState);
        if (isNavigationActive()) {
            refreshNavigation();
        }
    }

    @Override
    public void fitPoints(GeoPoint[] points, boolean animate) {
        IntRect bounds = this.viewBounds;
        this.zoomFocusX = bounds.x + bounds.width / 2;
        this.zoomFocusY = bounds.y + bounds.height / 2;
        this.projection.fitPoints(points, animate);
    }

    @Override
    public int getScaleUnitIndex() {
        return this.scaleUnitIndex;
    }

    /**
     * Creates the base layer of type (TERRAIN when null), then the overlays saved under MLV_ plus
     * type that are still registered and licensed. Without a saved list, SATELLITE gets its
     * SATELLITE_H overlay. Rotation is then reapplied to all layers.
     */
    void loadMapType(String type) {
        if (type == null) {
            type = "TERRAIN";
        }
        LayerRegistry.getLayerById(type).createLayer();
        String saved = GameEngine.getStringSetting("MLV_" + type, null);
        Vector<LayerRegistry.Layer> entries = LayerRegistry.getLayers(getBaseLayerName());
        int i = 0;
        if (saved != null) {
            String[] ids = FileUtil.split(saved, '|');
            if (ids != null) {
                int length = ids.length;
                for (; i < length; i++) {
                    String id = ids[i];
                    for (LayerRegistry.Layer entry : entries) {
                        if (entry.key.equals(id) && (entry.getDataVersion() == 0 || LicenseManager.find("ODM", entry.getDataVersion()) >= 0)) {
                            entry.createLayer();
                        }
                    }
                }
            }
        } else if (type.equals("SATELLITE")) {
            for (; i < entries.size(); i++) {
                LayerRegistry.Layer entry = entries.elementAt(i);
                if (entry.key.equals("SATELLITE_H") && (entry.getDataVersion() == 0 || LicenseManager.find("ODM", entry.getDataVersion()) >= 0)) {
                    entry.createLayer();
                }
            }
        }
        double angle = this.rotationAngle;
        if (angle != 0.0) {
            this.projection.setRotation(Math.toRadians(angle));
            for (int j = this.layers.size() - 1; j >= 0; j--) {
                this.layers.elementAt(j).setRepeat((int) this.rotationAngle);
            }
        }
        // Brings the highest editor back above the newly added tile layers.
        for (int j = this.layers.size() - 1; j >= 0; j--) {
            SceneItem layer = this.layers.elementAt(j);
            if (layer instanceof MapEditor) {
                bringToFront(layer);
                break;
            }
        }
    }

    // SceneHost's names for the members above.
    public MapView3 getTouchState() { return this.projection; }
    public GeoPoint getSelection() { return getPosition(); }
    public void removeWidget(Widget widget) { removeWidgetItem(widget); }
    public boolean isPaused() { return isHeadingLocked(); }
    public boolean isLocked() { return isHeadingLocked(); }
    public Vector getItemsAt(int kind) { return getWidgetsOfKind(kind); }
    public int getLayer() { return getZoom(); }
    public SceneItem getLayer(String name) { return findItemByName(name); }
    public Model getPalette() { return getRouteItem(); }
    public IntRect getOrigin() { return getViewBounds(); }
    public void clearSelection() { clearRoute(); }
    public int getMode() { return getHeading(); }
    public void setTool(Track track, int kind) { showRoute(track, kind); }
    public TileLayer createSprite(String id, String name, String url, int opacity, int priority, boolean linked) { return addTileLayer(id, name, url, opacity, priority, linked); }
    public void refresh() { reloadTileLayers(); }
    public void setItems(GeoPoint[] points) { fitPoints(points); }
    public String getStatus() { return getBaseLayerName(); }
    public boolean isVisible() { return isCompassEnabled(); }
    public void selectItem(GeoPoint point) { ensureVisible(point); }
    public boolean hasTag(String name) { return hasItem(name); }
    public GeoPoint toggleSelection(GeoPoint point) { return setPosition2(point); }
    public void reset() { resetTileLayers(); }
    public int getWidth() { return this.viewBounds.width; }
    public int getHeight() { return this.viewBounds.height; }
    public void commit() { saveState(); }
    public long getItemTime(GeoPoint point, int level) { return getTileKey(point, level); }
    public void setEnabled(boolean enabled) { setRouteEnabled(enabled); }
    public void attachItem(SceneItem item) { setRootItem(item); }
    public void clear() { clearTileCaches(); }
    public void detachWidget(Widget widget) { dismissWidget(widget); }
    public void setLayer(int heading) { setHeading(heading); }
    public void setFlag(int index, boolean flag) { toggleRotated(flag); }
    public void detachItem(SceneItem item) { setFocusedItem(item); }
    public boolean isDirty() { return isTracking(); }
    public int getCount() { return getZoom(); }
    public void flush() { saveVisibleLayers(); }
    public Widget createWidget(long id, String name, GeoPoint point, boolean flag, BitmapHolder image, int x, int y) { return addMarker(id, name, point, flag, image, x, y); }
    public int getDepth() { return GameEngine.toolbar.getHeading(); }
    /**
     * Applies zoom and centre, then the rotation with source 0, which setRotation turns into 0
     * unless the heading is locked, then the label offset.
     */
    public void setTransform(int level, int unused, int x, int y, int offset, double angle, double tilt) { setZoomAndCenter(level, x, y); setRotation(angle, 0); setLabelOffset(offset); }
    public double getScale(int level) { return getUnitsPerPixelXAt(level); }
    public void setVisible(boolean follow) { setTracking(follow); }
    public void focusItem(GeoPoint point) { moveTo(point, true); }
    public boolean isReady() { return isZoomedIn(); }
    public byte getMode2() { return getCoordSystem(); }
    public boolean isHidden() { return isTracking(); }
    public double getAlpha() { return getZoomFactor(); }
    public void setTime(long time, int level) { setZoom(level, false); }
    public boolean isAnimating() { return isAnimatingView(); }
    public long getBounds(int x1, int y1, int x2, int y2) { return distanceSquared(x1, y1, x2, y2); }
    public int getIndex() { return getScaleUnitIndex(); }
    public void invalidate() { GameEngine.requestRepaint(); }
    public void layout() { reloadMapType(); }
    public int getOffset() { return getScreenMargin(); }
    public int getId() { return getScaleUnitValue(); }
    public int getType() { return getMaxTileIndex(); }
    public GeoPoint getHover() { return getMapCenter(); }
    public Vector<SceneItem> getItems() { return getLayers(); }
    public void close() { onLayersChanged(); }
    public SceneItem getRoot() { return getTopItem(); }
    public boolean isOpen2() { return isNavigationActive(); }
    public double getAngle() { return getUnitsPerPixelX(); }
    public void update() { refreshNavigation(); }
    /**
     * Reloads the saved map type; selectMapType always returns true.
     */
    public boolean isSelectable() { return restoreMapType(); }
    public void setSelectable(boolean zoomedIn) { setZoomedIn(zoomedIn); }
    public boolean containsItem(SceneItem item) { return this.layers.contains(item); }
    public Widget createLabel(long id, String name, GeoPoint point, boolean flag, boolean showMarker) { return addPin(id, name, point, flag, showMarker); }
    public boolean isEmpty() { return this.layers.isEmpty(); }
    public double getWeight(int level) { return getUnitsPerPixelYAt(level); }
    public void setAngle(double angle, int source) { setRotation(angle, source); }
    public void moveBy(int x, int y) { moveTo(x, y); }
    public void setHover(GeoPoint point, boolean apply) { moveTo(point, apply); }
    public void addWidgetAt(Widget widget) { activateWidget(widget); }
    public void removeItem(GeoPoint point) { ensureVisible(point); }
    public void setItemsEnabled(GeoPoint[] points, boolean animate) { fitPoints(points, animate); }
    public int getDepthOrder() { return this.layers.size(); }
    public boolean isClippingDisabled() { return this.disabled; }
    public boolean isTrackVisible() { return this.showOverlay; }
    /**
     * Changing the overlay flag repaints at once.
     */
    public void setTrackVisible(boolean visible) { this.showOverlay = visible; GameEngine.requestRepaint(); }
    public boolean areControlsVisible() { return this.scaleBar.visible; }
    public boolean isAnimatingView() { return this.animationPath != null; }
    public IntPoint getPosition(GeoPoint point) { return toPixel(point); }
    public void applyDisplayMode() { reloadMapType(); }
}
