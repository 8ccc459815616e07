package app.poi;

import app.GeoPoint;
import app.catalog.Destroyable;
import app.drawing2.BitmapHolder;
import app.map4.ComponentFilter;
import app.map4.MainMapView;
import app.map4.MapView3;
import app.map4.Overlay;
import app.map4.Polyline;
import app.map4.TileLayer;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.Model;

import java.util.Vector;

/**
 * Host for scene items and widgets. It also has to meet the Destroyable contract.
 */
public interface SceneHost extends Destroyable {

    int getSceneState();

    void addOverlay(Overlay overlay);

    IntRect getCursor();

    SceneItem findItemByName(String name);

    SceneItem findItemByTag(String tag);

    MapView3 getTouchState();

    void applyPattern(byte pattern, IntRect target, IntPoint step, IntPoint sample);

    void removeOverlay(Overlay overlay);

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

    void setTool(Polyline tool, int mode);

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

    /**
     * createWidget takes an icon and text and shadow colours. createLabel takes only the selected
     * and highlighted flags.
     */
    Widget createWidget(long id, String label, GeoPoint item, boolean markSelected, BitmapHolder icon, int textColor, int shadowColor);

    int getDepth();

    void setTransform(int scale, int index, int originX, int originY, int offsetY, double angle, double tiltX);

    double getScale(int index);

    void setVisible(boolean visible);

    void focusItem(GeoPoint item);

    boolean isReady();

    MainMapView getParentView();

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

    void removeItem(GeoPoint point);

    void setItemsEnabled(GeoPoint[] items, boolean enabled);

    int getDepthOrder();
}
