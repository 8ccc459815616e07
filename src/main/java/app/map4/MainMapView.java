package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.CanvasPainter;
import app.ui2.ItemListView;
import app.ui2.PanelView;
import app.ui3.AlertDialog2;
import app.ui3.Dismissable;
import app.util.IntPoint;
import app.util.IntRect;

/**
 * The main map panel: it creates the map view (MapView2), paints it as its background and hands
 * it the touches that land on the panel. Popups and panels of the map screen are shown over it,
 * and its zoom buttons (settings "zoom buttons", "scale buttons", "compass buttons") sit on the
 * right edge above the bottom bar.
 */
public class MainMapView extends PanelView implements Dismissable {

    public int bottomInset;

    public int bottomBarHeight;

    public IntRect screenBounds = this.bounds;

    MapView2 mapView;

    ItemListView rootPanel;

    MapScreen screen;

    PanelView popup;

    PanelView panel;

    AlertDialog2 inputDialog;

    MapCommandHandler commands = new MapCommandHandler();

    boolean zoomButtons = GameEngine.getIntSetting("SSZB", 1) == 1;

    boolean scaleButtons = GameEngine.getIntSetting("SSB", 1) == 1;

    boolean compassButtons = GameEngine.getIntSetting("SSCB", 0) == 1;

    boolean buttonsVisible = true;

    boolean trackingVisible;

    boolean recordEnabled;

    int selectedDevice = -1;

    public final IconFactory iconFactory = new IconFactory();

    boolean shown;

    IntRect zoomInButton = new IntRect();

    IntRect zoomOutButton = new IntRect();

    public MainMapView() {
        GameEngine.setUiManager(this);
        this.mapView = new MapView2();
        this.mapView.setParentView(this);
        GameEngine.setNetworkManager(this.mapView);
        this.rootPanel = new ItemListView();
        // The place search: nothing else opens MapView2.openSearchPage, so it is an entry of this
        // menu, under the search page's title.
        this.rootPanel.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(745), new app.ui2.Listener() {
            public void onEvent(app.ui2.NamedItem item) {
                mapView.openSearchPage();
            }
        });
        // The online track search (its tabs: online with the place search, files, saved): nothing
        // else opens TrackSearchScreen.getMainMenu, so it is an entry here, under its title.
        this.rootPanel.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(724), new app.ui2.Listener() {
            public void onEvent(app.ui2.NamedItem item) {
                GameEngine.registerScene(app.track.TrackSearchScreen.getMainMenu());
            }
        });
        // The events list (app.chat.MessageListScreen) has no other opener and no title of its own:
        // its entry carries the label of the list's own open command (1115).
        this.rootPanel.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(1115),
                item -> GameEngine.registerScene(new app.chat.MessageListScreen()));
        this.bottomBarHeight = GameEngine.lineHeight * 4;
        // Nothing else opens the rescue-team list (RescueView, its title 867) or the QR scan
        // (MainActivity.startQrScan; no title: the name it imports its result under, QR).
        this.rootPanel.getRootItem().addItemWithAction(-1, GameEngine.getLocalizedString(867),
                item -> GameEngine.registerScene(new app.rescue.RescueView()));
        this.rootPanel.getRootItem().addItemWithAction(-1, "QR", item -> com.seltevan.android.MainActivity.instance.startQrScan());
        // The map takes drags (ScreenRoot gives a drag to the nearest view whose isVisibleNode holds).
        this.fullScreen = true;
    }

    public void onAttach(MapScreen screen) {
        this.screen = screen;
        this.shown = true;
        // The map's information popup stays in the screen, empty and zero-sized until it has
        // content; the map view looks it up by class.
        screen.attachView(new app.overlay.InfoPopup(), false);
        onLayoutChanged(screen.bounds.width, screen.bounds.height);
        this.mapView.restoreMapType();
        setCompassButtons(this.compassButtons);
        layoutButtons();
    }

    /** Called when the "DGS" setting changes: the buttons are laid out again. */
    public void onDetach() {
        layoutButtons();
        invalidate();
    }

    public ItemListView getRootPanel() {
        return this.rootPanel;
    }

    public ItemListView getRootNode() {
        return this.rootPanel;
    }

    public boolean isNotFirstRun() {
        return this.shown;
    }

    public boolean isFocused() {
        return this.popup == null || !this.popup.hasParent();
    }

    public boolean isCompactLayout() {
        return GameEngine.getIntSetting("MBHM2", 2) == 0;
    }

    public int getBottomInset() {
        return this.bottomInset;
    }

    public int getPosition() {
        return this.bottomInset;
    }

    public AlertDialog2 getInputDialog() {
        if (this.inputDialog == null) {
            this.inputDialog = new AlertDialog2("");
            // Kept for the whole run: back (cancel) closes it without destroying it, so the message
            // icon and the events list's 1115 open it again.
            this.inputDialog.autoDestroy = false;
            // Its first tab is the recents list of chats and events, which opens it with
            // focusField(0) to show an event or a contact.
            this.inputDialog.addTitled(GameEngine.getLocalizedString(868), app.recents.RecentsFragment.getInstance(), false);
        }
        return this.inputDialog;
    }

    @Override
    public void onLayoutChanged(int width, int height) {
        super.onLayoutChanged(width, height);
        setBounds(0, 0, width, height);
        this.screenBounds = this.bounds;
        this.mapView.setSize(width, height);
        layoutButtons();
    }

    public void layoutButtons() {
        int side = GameEngine.lineHeight * 5;
        int x = this.bounds.x + this.bounds.width - side - GameEngine.lineHeight;
        int y = this.bounds.y + this.bounds.height - this.bottomInset - 3 * side;
        this.zoomInButton.setBounds(x, y, side, side);
        this.zoomOutButton.setBounds(x, y + side + GameEngine.lineHeight / 2, side, side);
        this.mapView.setLabelOffset(this.bounds.height - this.bottomInset); // the scale bar sits above the bottom bar
    }

    public void setZoomButtons(boolean shown) {
        this.zoomButtons = shown;
        invalidate();
    }

    public void setScaleButtons(boolean shown) {
        this.scaleButtons = shown;
        this.mapView.setLocked(shown);
        invalidate();
    }

    public void setCompassButtons(boolean shown) {
        this.compassButtons = shown;
        if (shown != this.mapView.isCompassEnabled()) {
            this.mapView.toggleCompass();
        }
        invalidate();
    }

    public void applyMapModeToButtons() {
        setScaleButtons(this.scaleButtons);
        setCompassButtons(this.compassButtons);
        layoutButtons();
    }

    public void setButtonsVisible(boolean visible) {
        this.buttonsVisible = visible;
        invalidate();
    }

    public void setTrackingVisible(boolean visible) {
        this.trackingVisible = visible;
        invalidate();
    }

    public void showPopup(PanelView view, boolean modal) {
        // A modal popup (a menu) opens over the map by itself; the one non-modal popup (an
        // editor's toolbar) is what hidePopup closes, so a toolbar rebuilt after a menu opens
        // leaves that menu open.
        if (modal) {
            show(view);
            invalidate();
            return;
        }
        hidePopup();
        this.popup = view;
        show(view);
        invalidate();
    }

    /** A menu opens over this panel, a screen is registered, any other panel is put on top. */
    void show(PanelView view) {
        if (view instanceof ItemListView) {
            ((ItemListView) view).openInWindow(this);
        } else if (view instanceof Dismissable) {
            GameEngine.registerScene((Dismissable) view);
        } else if (GameEngine.displayView != null) {
            GameEngine.displayView.attachView(view, true);
        }
    }

    public void hidePopup() {
        PanelView old = this.popup;
        this.popup = null;
        if (old != null && old.hasParent()) {
            old.close();
        }
        invalidate();
    }

    public void showPanel(PanelView view, boolean focus) {
        this.panel = view;
        if (view.bounds.width == 0) {
            // a panel without a place of its own takes the map's area
            view.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height - this.bottomInset);
        }
        show(view);
        invalidate();
    }

    public void openPanel(PanelView view, boolean focus) {
        showPanel(view, focus);
    }

    public void setPanelVisible(PanelView view, boolean visible) {
        if (visible) {
            showPanel(view, false);
        } else if (view.hasParent()) {
            view.close();
        }
    }

    /**
     * Map actions on a point: 6 and 35 show the point as a pin, 9 and 33 centre the map on it,
     * 34 opens the go-to-coordinates screen.
     */
    public void openScreen(int action, IntPoint point) {
        GeoPoint geo = point instanceof GeoPoint ? (GeoPoint) point
                : point == null ? null : GameEngine.getNetworkManager().pickObjectAt(point.x, point.y);
        switch (action) {
            case 34:
                GameEngine.registerScene(new GotoScreen(this));
                break;
            case 6:
            case 35:
                if (geo != null) {
                    this.mapView.addPin(-1L, GameEngine.getLocalizedString(841), geo, true, true);
                }
                break;
            default:
                if (geo != null) {
                    this.mapView.moveTo(geo, true);
                }
                break;
        }
        invalidate();
    }

    public void handleAction(int action, GeoPoint point) {
        openScreen(action, point);
    }

    public void showPanel(int action, GeoPoint point) {
        openScreen(action, point);
    }

    public void showOptions() {
        this.rootPanel.openAt(this.bounds.getCenterX(), this.bounds.y + this.bounds.height - this.bottomInset, 9, this);
    }

    public void showTasksDialog() {
        showOptions();
    }

    /** The GPS menu's 690, offered only while a track records: ends the recording. */
    public void onItemClick() {
        GameEngine.getAudioManager().stopRecording();
        invalidate();
    }

    public void saveState() {
        this.mapView.saveState();
    }

    public void refreshAll() {
        invalidate();
    }

    public void requestRefresh() {
        invalidate();
    }

    public void refreshLayout() {
        layoutButtons();
        invalidate();
    }

    public void refreshPanels() {
        invalidate();
    }

    public void refreshUi() {
        invalidate();
    }

    public void refreshView() {
        invalidate();
    }

    public void requestLayout() {
        layoutButtons();
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        GameEngine.requestRepaint();
    }

    @Override
    public void drawBackground(CanvasPainter canvas) {
        this.mapView.tick();
        this.mapView.paintContents(canvas, true);
    }

    @Override
    public void drawFrame(CanvasPainter canvas) {
        super.drawFrame(canvas);
        if (this.buttonsVisible && this.zoomButtons) {
            drawButton(canvas, this.zoomInButton, true);
            drawButton(canvas, this.zoomOutButton, false);
        }
    }

    void drawButton(CanvasPainter canvas, IntRect r, boolean plus) {
        canvas.setFillColor(0xE0E0E0);
        canvas.fillRect(r.x, r.y, r.width, r.height);
        canvas.setFillColor(0x1F261C);
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        int arm = r.width / 3;
        int w = Math.max(2, r.width / 10);
        canvas.fillRect(cx - arm, cy - w / 2, arm * 2, w);
        if (plus) {
            canvas.fillRect(cx - w / 2, cy - arm, w, arm * 2);
        }
    }

    @Override
    public boolean isBelow(int x, int y) {
        return this.mapView.onPointerPressed(x, y);
    }

    @Override
    public boolean isBeyond(int x, int y) {
        return this.mapView.onPointerDragged(x, y);
    }

    @Override
    public boolean isAbove(int x, int y) {
        return this.mapView.onPointerReleased(x, y);
    }

    /** The release that ends a drag. */
    @Override
    public boolean isWithin(int x, int y) {
        return this.mapView.onPointerReleased(x, y);
    }

    @Override
    public boolean isOutside(int x, int y) {
        // The message icon that ScreenRoot draws top-left while an entry of the recents store is
        // flagged opens that store's list, the recents.
        app.drawing2.BitmapHolder icon = GameEngine.getCachedImage("/res/message.png");
        if (GameEngine.settings.isNotifyEnabled() && GameEngine.getDeviceInfo().hasActive() && icon != null
                && x >= GameEngine.lineHeight && x < GameEngine.lineHeight + icon.getWidth() && y < 1 + icon.getHeight()) {
            GameEngine.registerScene(getInputDialog());
            return true;
        }
        if (this.buttonsVisible && this.zoomButtons) {
            if (this.zoomInButton.containsPoint(x, y)) {
                this.mapView.zoomIn();
                return true;
            }
            if (this.zoomOutButton.containsPoint(x, y)) {
                this.mapView.zoomOut();
                return true;
            }
        }
        // what no button or layer click takes goes to the map's layers as a tap (the route's points)
        return this.mapView.handleClick(x, y) || this.mapView.handleTap(x, y);
    }

    /** A long press that no map layer takes opens the map's command menu at that point. */
    @Override
    public boolean isNear(int x, int y) {
        if (!this.mapView.handleHold(x, y)) {
            this.commands.showMenuAt(x, y);
        }
        return true;
    }

    @Override
    public void onScale(float scale) {
        this.mapView.setScale(scale);
    }

    public boolean isDismissable() {
        return false;
    }

    public void cancel() {
    }

    public int getIdleTime() {
        return Integer.MAX_VALUE;
    }

    /** Whether the connected device records; the device entries are drawn after it. */
    public void updateRecordState(boolean enabled) {
        this.recordEnabled = enabled;
        invalidate();
    }

    /** The device whose entry is selected in the map panel's device list. */
    public void selectPreviousNode(int deviceId) {
        this.selectedDevice = deviceId;
        invalidate();
    }

    /**
     * Puts the entries of the registered handlers (tracking, points of interest) into the map
     * panel's menu: request adds one entry, with the handler as its action.
     */
    public class IconFactory {
        public Entry request(int priority, String label, String tip, app.ui2.Listener listener, int[] heights) {
            Entry entry = new Entry();
            entry.item = rootPanel.getRootItem().addItemWithAction(priority, label, listener);
            return entry;
        }
    }

    public static class Entry {
        public app.ui2.MenuItem item;
    }
}
