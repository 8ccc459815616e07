/*
 * Acts as the root of a screen's view tree: it keeps a bottom-to-top list of panel views, turns
 * key, touch and pinch callbacks into coded events, routes them to the focused or pressed view,
 * and paints the frame. Each callback either posts its event to the queue or, when queueEvents is
 * off, dispatches it at once. processEvents, run from onDispose (tick), drains the queue once per
 * pass and sends each event through dispatch, where a focused panel's ancestors may veto it, and
 * then to handleEvent, which calls the matching method on the focus view or the pressed target.
 * Focus changes normally go through setSubViewFocus, which calls onFocusLost and onShow only on
 * the parts of the old and new ancestor chains that differ. Drawing happens in onShow2 (paint,
 * repaint) and only after invalidate has set needsRedraw; tick also resizes the root and refreshes
 * the message text that the next paint uses.
 */
package app.ui2;

import app.GameEngine;
import app.base.BaseItem;
import app.core.Event;
import app.core.EventQueue;
import app.core.IntEvent;
import app.core.PointEvent;
import app.core.TripleEvent;
import app.core.ViewEvent;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.Displayable;
import app.drawing2.FontCache;
import app.events.EventBus;
import app.layers.SlideUnlockScreen;
import app.ui3.Dismissable;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.KeyMapConfig;
import app.util.Listener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ScreenRoot extends BaseItem implements CityMenuHost, ViewNode, Listener {
    /**
     * Kept last in views and given focus by updateFocus while it lives, drawn once more over
     * everything in onShow2, and dropped from views once it reports itself destroyed.
     */
    SlideUnlockScreen unlockView = null;
    /**
     * Handed to GameEngine.registerScene by cancel and close; both skip the call while this is
     * null.
     */
    protected Dismissable dismissable = null;
    /**
     * Holds events posted by the input callbacks until processEvents drains them in posting order.
     */
    EventQueue eventQueue = new EventQueue();
    /**
     * Starts as the root itself. updateFocus may set it to null for a moment; getFocusView turns
     * null back into the root.
     */
    ViewNode focusView = this;
    ViewNode previousFocusView = null;
    /**
     * Ordered bottom to top: the last element is the topmost view, so every lookup walks from the
     * end. attachView keeps the list sorted by zOrder, while pushView and showView append at the
     * end regardless of zOrder.
     */
    protected Vector<PanelView> views = new Vector<PanelView>();
    /**
     * Created only when hasRepeatEvents returns false; every use checks for null first.
     */
    KeyRepeater keyRepeater = null;
    /**
     * Set by invalidate and cleared by onShow2 just before drawing, so an invalidate made while a
     * frame is being drawn asks for one more frame.
     */
    boolean needsRedraw = false;
    public IntRect bounds = new IntRect(0, 0, 0, 0);
    /** The same rectangle as bounds: the whole screen. */
    public IntRect screenBounds = bounds;
    boolean modal = false;
    String messageText = null;
    /**
     * Integer.MAX_VALUE; getIdleTime returns it only when no primary view other than the root is
     * listed.
     */
    public int idleTime = 2147483647;
    /**
     * The node the current touch went down on. It moves up the parent chain when a drag starts,
     * and is cleared by a long press, by the hidden event and by clearPressedTarget.
     */
    ViewNode pressedTarget = null;
    /**
     * GameEngine.startTime at touch down. Zero means no click or long press is pending; drags,
     * pinches, long presses and resetTouchTime set it back to zero.
     */
    long touchStartTime = 0L;
    int touchDownX = 0;
    int touchDownY = 0;
    long lastMoveTime = System.currentTimeMillis();
    /**
     * Drag speed in pixels per second, computed in onTouchMove and kept after release only if the
     * last update was recent.
     */
    public int velocityX = 0;
    public int velocityY = 0;
    int lastTouchX = 0;
    int lastTouchY = 0;
    /**
     * Point and time (with lastMoveTime) from which the next velocity sample is measured.
     */
    int dragRefX = 0;
    int dragRefY = 0;
    boolean dragging = false;
    long lastEventTime = 0L;
    boolean hasMoved = false;
    public boolean focusable = true;
    boolean hidden = false;
    /**
     * onHideEvents sets this to 5. Each processEvents pass takes one off and invalidates, so the
     * next five passes each ask for a redraw.
     */
    int redrawCountdown = 0;
    /**
     * True: callbacks post to eventQueue and events are handled on the next processEvents pass.
     * False: most callbacks dispatch on the calling thread right away.
     */
    boolean queueEvents = true;
    /**
     * Maps a key code to the millisecond time of its latest press (a repeat counts as a press), so
     * a release can report how long the key was held.
     */
    Hashtable keyDownTimes = new Hashtable();
    public boolean inverseColor = false;
    /**
     * One int per screen pixel (width × height at the moment inverse colour was turned on), reused
     * each frame to invert the off-screen image.
     */
    int[] inverseBuffer = null;
    BitmapHolder inverseBitmap = null;
    int bufferCount = 0;
    int bufferIndex = 0;
    long lastHoldTime = 0L;
    boolean keyHandled = false;
    int lastRetryCount = 0;
    PointEvent pointEvent = new PointEvent(14, 0, 0);
    boolean touching = false;
    boolean inUse = false;
    int[][][] pixelBuffers = new int[2][2][2];
    float scale = 0.0F;
    boolean destroyed = false;

    public ScreenRoot() {
        super(false);
        // Without native key repeat, repeats are generated here
        if (!this.hasRepeatEvents()) {
            this.keyRepeater = new KeyRepeater(this);
        }

    }

    /**
     * Walks from the top of the list and returns the first view whose class is clazz or a subclass
     * of it, or null. With views [MapView, MenuView, MenuView], asking for MenuView returns the
     * last one.
     */
    public PanelView getViewOfType(final Class clazz) {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final PanelView panelView = this.views.get(i);
            if (clazz.isAssignableFrom(panelView.getClass())) {
                return panelView;
            }
        }
        return null;
    }

    /**
     * The root covers the whole screen, so drag moves (code 7) are always forwarded when the root
     * is the pressed target.
     */
    @Override
    public boolean containsPoint(final int x, final int y) {
        return true;
    }

    /**
     * Topmost Dismissable view other than the one given, or null when there is none.
     */
    public Dismissable getPrimaryViewExcept(final Dismissable dismissable) {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final PanelView panelView = this.views.get(i);
            if (panelView != dismissable && panelView instanceof Dismissable) {
                return (Dismissable)panelView;
            }
        }
        return null;
    }

    /**
     * Asks each view from the top down for a touch target; the first non-null answer wins. When no
     * view claims the point the root itself is returned, so the result is never null.
     */
    public ViewNode findViewAt(final int x, final int y) {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final ViewNode touchTarget = this.views.elementAt(i).findTouchTarget(x, y);
            if (touchTarget != null) {
                return touchTarget;
            }
        }
        return this;
    }

    /**
     * True only when focus rests on a PanelView whose active flag is set. In that state touches go
     * to the focus view instead of being hit-tested, and dispatch lets the focus chain veto
     * events.
     */
    boolean isFocusedPanel() {
        if (this.focusView != null && this.focusView instanceof PanelView) {
            return ((PanelView) this.focusView).active;
        }
        return false;
    }

    public boolean hasUnlockView() {
        return this.unlockView != null && !this.unlockView.isDestroyed();
    }

    @Override
    public boolean overlapsRect(final int keyCode, final int heldTime) {
        return true;
    }

    @Override
    public void onShow() {
    }

    /**
     * Compares only against the topmost Dismissable view and stops there. With views [A(D), B,
     * C(D)], the result is true only for C; for A it is false, even though A is a primary view.
     */
    public boolean hasActivePrimaryView(final PanelView panelView) {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final PanelView view = this.views.get(i);
            if (view instanceof Dismissable) {
                if (panelView == view) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public boolean isChildOf(final ViewNode viewNode) {
        return false;
    }

    /**
     * Remembers the first calling thread as the main thread, and ignores input while
     * GameEngine.dirty is set. The press becomes code 2. The repeater, if any, is started for
     * every key except the control key.
     */
    public final void onKeyPressed(final int keyCode) {
        this.keyHandled = false;
        if (GameEngine.mainThread == null) {
            GameEngine.mainThread = Thread.currentThread();
        }
        if (GameEngine.dirty) {
            return;
        }
        GameEngine.resetIdleTimer();
        this.keyDownTimes.put(keyCode, System.currentTimeMillis());
        final IntEvent intEvent = new IntEvent(2, keyCode);
        if (this.queueEvents) {
            this.eventQueue.post(intEvent);
        } else {
            this.dispatch(null, intEvent);
        }
        if (keyCode != KeyMapConfig.CONTROL_KEY && this.keyRepeater != null) {
            this.keyRepeater.start(keyCode);
        }
    }

    /**
     * The release becomes code 3, which handleEvent turns into overlapsRect with the hold time.
     * Any release stops the repeater, whichever key it was repeating.
     */
    public final void onKeyReleased(final int keyCode) {
        this.keyHandled = false;
        if (GameEngine.mainThread == null) {
            GameEngine.mainThread = Thread.currentThread();
        }
        if (GameEngine.dirty) {
            return;
        }
        GameEngine.resetIdleTimer();
        final IntEvent intEvent = new IntEvent(3, keyCode);
        if (this.queueEvents) {
            this.eventQueue.post(intEvent);
        } else {
            this.dispatch(null, intEvent);
        }
        if (this.keyRepeater != null) {
            this.keyRepeater.stop();
        }
    }

    /**
     * Only the four direction key codes become a code 4 event; other codes are dropped. Unlike the
     * press and release handlers, this method does not record the main thread.
     */
    public final void onDirectionKey(final int keyCode) {
        if (GameEngine.dirty) {
            return;
        }
        GameEngine.resetIdleTimer();
        if (keyCode == KeyMapConfig.LEFT_KEY || keyCode == KeyMapConfig.UP_KEY || keyCode == KeyMapConfig.RIGHT_KEY_CODE || keyCode == KeyMapConfig.DOWN_KEY) {
            final IntEvent intEvent = new IntEvent(4, keyCode);
            if (this.queueEvents) {
                this.eventQueue.post(intEvent);
            } else {
                this.dispatch(null, intEvent);
            }
        }
    }

    /**
     * Paints one frame if needsRedraw is set: the views, the unlock view, the message box, the
     * notification icon and the connection indicator, in that order. With inverse colour on,
     * everything is drawn into inverseBitmap and copied to the screen inverted at the end. The
     * canvas is released in finally even when drawing throws.
     */
    @Override
    public final void onShow2() {
        if (!this.isShown()) {
            return;
        }
        if (this.needsRedraw) {
            final CanvasPainter canvasPainter = this.inverseColor ? this.inverseBitmap.getCanvas() : this.getGraphics();
            if (canvasPainter == null) {
                return;
            }
            canvasPainter.saveCanvas();
            try {
                final String[] languages = GameEngine.languages;
                // Cleared before drawing starts, so an invalidate made by a draw call triggers the
                // next frame instead of being lost.
                this.needsRedraw = false;
                if (!GameEngine.quitting) {
                    // Only the two topmost primary views are drawn; a top view at the origin hides the one below
                    PanelView topView = null;
                    PanelView lowerView = null;
                    int found = 0;
                    // Example, top to bottom: a Dismissable at (0,0) is drawn alone. If the top
                    // Dismissable sits at (0,40) and the next one at (0,0), both are drawn, lower
                    // one first; a third Dismissable further down stops the search.
                    for (int i = this.views.size() - 1; i >= 0; --i) {
                        final PanelView view = this.views.elementAt(i);
                        if (view instanceof Dismissable) {
                            if (found == 0) {
                                if (view.bounds.x == 0 && view.bounds.y == 0) {
                                    topView = view;
                                    break;
                                }
                                topView = view;
                                ++found;
                            } else {
                                if (found != 1) {
                                    break;
                                }
                                lowerView = view;
                                ++found;
                            }
                        }
                    }
                    if (lowerView != null) {
                        this.drawView(lowerView, canvasPainter);
                    }
                    if (topView != null) {
                        this.drawView(topView, canvasPainter);
                    }
                    // Non-primary views (popups, overlays) are drawn after the primary ones,
                    // bottom to top, whatever their place in the list.
                    for (int j = 0; j < this.views.size(); ++j) {
                        final PanelView view = this.views.get(j);
                        if (!(view instanceof Dismissable)) {
                            this.drawView(view, canvasPainter);
                        }
                    }
                } else {
                    // While quitting, every listed view is drawn in list order, except destroyed
                    // ones, which are only logged.
                    for (int k = 0; k < this.views.size(); ++k) {
                        final PanelView view = this.views.get(k);
                        if (view.isDestroyed()) {
                            GameEngine.logWarning("View is destroyed " + view);
                        } else {
                            this.drawView(view, canvasPainter);
                        }
                    }
                }
                if (this.hasUnlockView()) {
                    if (this.unlockView.bounds != null) {
                        // Clips to the unlock view's bounds before it draws its background,
                        // children and frame.
                        canvasPainter.clipRect(this.unlockView.bounds.x, this.unlockView.bounds.y, this.unlockView.bounds.width, this.unlockView.bounds.height);
                    }
                    canvasPainter.setTextStyle(GameEngine.bodyFont);
                    this.unlockView.drawBackground(canvasPainter);
                    this.unlockView.drawChildren(canvasPainter);
                    this.unlockView.drawFrame(canvasPainter);
                }
                if (this.messageText != null) {
                    // Message box in the lower part of the screen, wrapped when too wide
                    final FontCache normalFont = GameEngine.getNormalFont();
                    canvasPainter.setTextStyle(normalFont);
                    // Example with lineHeight 10: rowHeight 40 and inset 20, and the box starts
                    // three quarters of the way down the screen. A 200 px text on a 480 px screen
                    // fits, because 240 < 480: the box is 240 by 80 at x = (480 − 200)/2 − 20 =
                    // 120, and the text starts at x = 140.
                    final int rowHeight = GameEngine.lineHeight * 4;
                    final int inset = rowHeight / 2;
                    final int width = normalFont.measureString(this.messageText);
                    final int y = this.bounds.y + this.bounds.height * 3 / 4;
                    canvasPainter.setFillColor(Integer.MIN_VALUE);
                    if (width + rowHeight < this.getWidth()) {
                        final int x = this.bounds.x + (this.bounds.width - width) / 2 - inset;
                        FileUtil.fillTranslucentRect(canvasPainter, x, y, width + rowHeight, rowHeight + rowHeight);
                        canvasPainter.setFillColor(12648384);
                        canvasPainter.drawTextAligned(this.messageText, x + inset, y + inset, 20);
                    } else {
                        // Too wide: the text is wrapped to the screen width minus rowHeight, and
                        // the box spans the full width with height lines × rowHeight + rowHeight
                        // (160 for three lines at rowHeight 40).
                        final Vector v = FileUtil.wrapText(this.messageText, normalFont, this.getWidth() - rowHeight);
                        final int x2 = this.bounds.x;
                        FileUtil.fillTranslucentRect(canvasPainter, x2, y, this.getWidth(), v.size() * rowHeight + rowHeight);
                        canvasPainter.setFillColor(12648384);
                        for (int l = 0; l < v.size(); ++l) {
                            canvasPainter.drawTextAligned((String) v.elementAt(l), x2 + inset, rowHeight * l + y + inset, 20);
                        }
                    }
                }
                // A failure while drawing the notification icon is logged and does not abort the
                // rest of the frame.
                try {
                    if (GameEngine.settings.isNotifyEnabled() && GameEngine.getDeviceInfo().hasActive()) {
                        canvasPainter.drawBitmap(GameEngine.getCachedImage("/res/message.png"), GameEngine.lineHeight, 1, 20);
                    }
                } catch (Exception ex) {
                    GameEngine.logError(2048, ex);
                }
                // Connection indicator in the top right corner
                final int width2 = this.getWidth();
                // Example: lineHeight 24 gives unit 4, so the mark starts 72 px from the right
                // edge and is centred 4 px below the top inset. On supported platforms strokes
                // scale with unit; elsewhere they are fixed one-pixel lines.
                final int unit = GameEngine.lineHeight / 8 + 1;
                final int left = width2 - unit * 18;
                int centerY = GameEngine.gameView.getTopInset() + unit;
                // When the engine is not enabled: two horizontal bars crossed by one slanted
                // stroke.
                if (!GameEngine.isEnabled()) {
                    final String[] languages2 = GameEngine.languages;
                    canvasPainter.setFillColor(16711680);
                    if (GameEngine.isSupportedPlatform()) {
                        PathDrawer.drawLine(canvasPainter, left, centerY - unit, left + unit * 12, centerY - unit, unit);
                        PathDrawer.drawLine(canvasPainter, left, centerY + unit, left + unit * 12, centerY + unit, unit);
                        PathDrawer.drawLine(canvasPainter, left + unit * 4, centerY - 5 * unit, left + unit * 9, centerY + 5 * unit, unit);
                    } else {
                        canvasPainter.drawLine(left, centerY - 1, left + 12, centerY - 1);
                        canvasPainter.drawLine(left, centerY - 2, left + 12, centerY - 2);
                        canvasPainter.drawLine(left, centerY + 1, left + 12, centerY + 1);
                        canvasPainter.drawLine(left, centerY + 2, left + 12, centerY + 2);
                        canvasPainter.drawLine(left + 3, centerY - 5, left + 8, centerY + 5);
                        canvasPainter.drawLine(left + 4, centerY - 5, left + 9, centerY + 5);
                    }
                } else {
                    final int trafficState = GameEngine.getGameCanvas().getTrafficState(0);
                    canvasPainter.setFillColor(255);
                    // Traffic states 1 to 3 draw a bar. State 2 adds a tick at its right end and
                    // state 3 a tick at its left end; any other state draws nothing.
                    if (trafficState == 1 || trafficState == 2 || trafficState == 3) {
                        if (GameEngine.isSupportedPlatform()) {
                            canvasPainter.drawLine(left, centerY - unit * 1, left + unit * 12, centerY - unit);
                            if (trafficState == 2) {
                                canvasPainter.drawLine(left + unit * 9, centerY - unit * 4, left + unit * 12, centerY - unit);
                            } else if (trafficState == 3) {
                                canvasPainter.drawLine(left + unit * 3, centerY - unit * 4, left, centerY - unit);
                            }
                        } else {
                            canvasPainter.drawLine(left, centerY - 1, left + 12, centerY - 1);
                            canvasPainter.drawLine(left, centerY - 2, left + 12, centerY - 2);
                            if (trafficState == 2) {
                                canvasPainter.drawLine(left + 9, centerY - 1 - 3, left + 12, centerY - 1);
                                canvasPainter.drawLine(left + 9, centerY - 2 - 3, left + 12, centerY - 2);
                            } else if (trafficState == 3) {
                                canvasPainter.drawLine(left + 3, centerY - 1 - 3, left, centerY - 1);
                                canvasPainter.drawLine(left + 3, centerY - 2 - 3, left, centerY - 2);
                            }
                        }
                    }
                }
                // Pairs with the saveCanvas before the try; it has to come before the inverse
                // copy, which draws through getGraphics.
                canvasPainter.restoreCanvas();
                if (this.inverseColor) {
                    // Copy the off-screen frame, invert it and draw it on screen
                    this.inverseBitmap.getRGB(this.inverseBuffer, 0, this.bounds.width, 0, 0, this.bounds.width, this.bounds.height);
                    FileUtil.invertColors(this.inverseBuffer);
                    final BitmapHolder fromPixels = BitmapHolder.fromPixels(this.inverseBuffer, this.bounds.width, this.bounds.height, false);
                    this.getGraphics().drawBitmap(fromPixels, 0, 0, 20);
                    fromPixels.recycle();
                }
            } catch (Exception ex2) {
                GameEngine.logError(-2057, ex2);
            } finally {
                this.unlockCanvas();
            }
        }
    }

    public void ensureUnlockView() {
        // Nothing is done before the root has a size, since the unlock view's bounds derive from
        // it.
        if (this.bounds.width <= 0) {
            return;
        }
        // A destroyed unlock view is removed first, so a fresh one replaces it.
        if (this.unlockView != null && this.unlockView.isDestroyed()) {
            this.views.remove(this.unlockView);
            this.unlockView = null;
        }
        if (this.unlockView == null) {
            this.unlockView = new SlideUnlockScreen();
            this.attachView(this.unlockView, true);
            // Example: on 480×800 the unlock view is placed at (120, 600) with width 240 and
            // height 0. It is attached and focused first, then positioned.
            this.unlockView.setBounds(this.bounds.width / 4, this.bounds.height * 3 / 4, this.bounds.width / 2, 0);
        }
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isMovedInside(final int x, final int y) {
        return true;
    }

    /**
     * Hook consulted by cancel; returning false makes cancel do nothing.
     */
    public boolean isCancellable() {
        return true;
    }

    /**
     * Hook consulted by close; returning false keeps dismissable from being registered.
     */
    public boolean isClosable() {
        return true;
    }

    public void onReset() {
    }

    public void clearPressedTarget() {
        this.pressedTarget = null;
    }

    /**
     * Despite its name this removes a view. An unlisted view is only logged. The view is taken out
     * before a new focus is chosen, so it cannot be picked again. Focus moves only if it was on
     * the removed view or inside it: to the new topmost primary view (announced as VIEW_OPENED),
     * or else to the root. The view is then detached and notified, and onViewRemoved runs last.
     */
    @Override
    public final void addListener(final PanelView overlayView) {
        if (!this.views.contains(overlayView)) {
            GameEngine.logTrace("Not exist View " + overlayView);
            return;
        }
        this.views.removeElement(overlayView);
        if (this.focusView == overlayView || this.focusView.isChildOf(overlayView)) {
            int i = 0;
            for (int j = this.views.size() - 1; j >= 0; --j) {
                final PanelView panelView = this.views.get(j);
                if (panelView instanceof Dismissable) {
                    this.setSubViewFocus(panelView);
                    EventBus.getInstance().post("VIEW_OPENED", panelView);
                    i = 1;
                    break;
                }
            }
            if (i == 0) {
                this.setSubViewFocus(this);
            }
        }
        overlayView.setOwner((ScreenRoot) null);
        this.invalidate();
        overlayView.onRemoved();
        this.onViewRemoved(overlayView);
    }

    @Override
    public final void onResume() {
        // Passes the call on to the focus view's dispose, or the root's own when nothing is
        // focused.
        if (this.focusView != null) {
            this.focusView.dispose();
        } else {
            this.dispose();
        }
    }

    /**
     * Every Dismissable view that reports isDismissable is stretched over the full new size at the
     * origin. The unlock view is placed with the same proportions as in ensureUnlockView.
     */
    protected void layoutViews(final int width, final int height) {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final PanelView panelView = this.views.get(i);
            if (panelView instanceof Dismissable && ((Dismissable)panelView).isDismissable()) {
                panelView.setBounds(0, 0, width, height);
            }
        }
        if (this.hasUnlockView()) {
            this.unlockView.setBounds(width / 4, height * 3 / 4, width / 2, 0);
        }
    }

    @Override
    public final void onHide() {
        // Calls refresh on the focus view, or on the root when focus is null.
        if (this.focusView != null) {
            this.focusView.refresh();
        } else {
            this.refresh();
        }
    }

    /**
     * Hook called last when a view is removed, after the view's own onRemoved.
     */
    public void onViewRemoved(final PanelView view) {
    }

    /**
     * Runs on every onDispose pass after the events. It drops a destroyed unlock view, clearing
     * focus if focus was on it. A live, listed unlock view is moved to the top and given focus
     * directly, without onShow or onFocusLost calls.
     */
    public void updateFocus() {
        if (this.unlockView != null) {
            if (this.unlockView.isDestroyed()) {
                this.views.removeElement(this.unlockView);
                if (this.focusView == this.unlockView) {
                    this.focusView = null;
                }
                this.unlockView = null;
            } else if (this.views.contains(this.unlockView)) {
                // Keep the unlock view on top and focused
                if (this.views.lastElement() != this.unlockView) {
                    this.views.removeElement(this.unlockView);
                    this.views.addElement(this.unlockView);
                }
                this.focusView = this.unlockView;
            }
        }
        final PanelView panelView = (PanelView) this.getActivePrimaryView();
        // Focus goes to the topmost primary view when focus is the root, is null, or is a node
        // that is not that view, not listed, and not inside that view. A focused unlock view is
        // listed, so it keeps focus.
        if (panelView != null && (this.focusView == this || this.focusView == null || this.focusView != panelView && !this.views.contains(this.focusView) && !this.focusView.isChildOf(panelView))) {
            this.setSubViewFocus(panelView);
        }
    }

    @Override
    public boolean isVisibleNode() {
        return false;
    }

    /**
     * Background, children and frame each run inside their own save/restore pair, so canvas state
     * changed by one stage starts fresh for the next stage and for the next view.
     */
    void drawView(final PanelView view, final CanvasPainter canvasPainter) {
        canvasPainter.saveCanvas();
        canvasPainter.setTextStyle(GameEngine.bodyFont);
        canvasPainter.restoreCanvas();
        canvasPainter.saveCanvas();
        view.drawBackground(canvasPainter);
        canvasPainter.restoreCanvas();
        canvasPainter.saveCanvas();
        view.drawChildren(canvasPainter);
        canvasPainter.restoreCanvas();
        canvasPainter.saveCanvas();
        view.drawFrame(canvasPainter);
        canvasPainter.restoreCanvas();
    }

    /**
     * Ignored unless a touch is down. During a drag the move is forwarded as code 7 and the
     * velocity is sampled. Before that, the move is checked against the drag threshold.
     */
    public final void onTouchMove(final int lastTouchX, final int lastTouchY) {
        if (!this.touching) {
            return;
        }
        this.lastTouchX = lastTouchX;
        this.lastTouchY = lastTouchY;
        if (GameEngine.mainThread == null) {
            GameEngine.mainThread = Thread.currentThread();
        }
        if (GameEngine.dirty) {
            return;
        }
        if (!this.touching) {
            return;
        }
        GameEngine.resetIdleTimer();
        if (this.dragging) {
            // Always queued, even when queueEvents is off.
            this.eventQueue.post(new ViewEvent(7, lastTouchX, lastTouchY, this.pressedTarget));
            // A new velocity sample needs both a new GameEngine.retryCount and more than 100 ms
            // since the last one. Example: 30 px in 150 ms gives 30 × 1000 / 150 = 200 px/s.
            if (GameEngine.retryCount > this.lastRetryCount) {
                final long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis > this.lastMoveTime + 100L) {
                    this.lastRetryCount = GameEngine.retryCount;
                    this.velocityX = (int)((lastTouchX - this.dragRefX) * 1000 / (currentTimeMillis - this.lastMoveTime));
                    this.velocityY = (int)((lastTouchY - this.dragRefY) * 1000 / (currentTimeMillis - this.lastMoveTime));
                    this.lastMoveTime = currentTimeMillis;
                    this.dragRefX = lastTouchX;
                    this.dragRefY = lastTouchY;
                }
            }
        } else {
            // Dragging starts once the pointer has moved two thirds of a line away from the press
            final int threshold = GameEngine.bodyFont.getLineHeight() * 2 / 3;
            if (this.pressedTarget != null && (Math.abs(lastTouchX - this.touchDownX) > threshold || Math.abs(lastTouchY - this.touchDownY) > threshold)) {
                // Clearing the press time cancels both the pending click and the long press once
                // the finger has moved that far.
                this.touchStartTime = 0L;
                // Walks up from the pressed node to the first one whose isVisibleNode is true;
                // that node becomes the drag target, and drag start (code 11) is sent with the
                // original press point. The root answers false, so if no ancestor qualifies
                // pressedTarget ends as null and no drag starts.
                while (this.pressedTarget != null) {
                    if (this.pressedTarget.isVisibleNode()) {
                        this.dragging = true;
                        this.lastRetryCount = GameEngine.retryCount;
                        this.lastMoveTime = GameEngine.startTime;
                        this.dragRefX = lastTouchX;
                        this.dragRefY = lastTouchY;
                        this.velocityY = 0;
                        this.velocityX = 0;
                        final ViewEvent viewEvent = new ViewEvent(11, this.touchDownX, this.touchDownY, this.pressedTarget);
                        if (this.queueEvents) {
                            this.eventQueue.post(viewEvent);
                            break;
                        }
                        this.dispatch(null, viewEvent);
                        break;
                    } else {
                        this.pressedTarget = this.pressedTarget.getParentView();
                    }
                }
            }
        }
        // hasMoved is only ever set here and stays set.
        if (this.dragging) {
            this.hasMoved = true;
        }
    }

    /**
     * Sends a release (code 6) for the pressed node unless that node is GameEngine.uiManager.
     */
    public final void sendPressedEvent(final int x, final int y) {
        if (this.pressedTarget != GameEngine.uiManager) {
            final ViewEvent viewEvent = new ViewEvent(6, x, y, this.pressedTarget);
            if (this.queueEvents) {
                this.eventQueue.post(viewEvent);
            } else {
                this.dispatch(null, viewEvent);
            }
        }
    }

    public final void onTouchDown(final int touchDownX, final int touchDownY) {
        if (GameEngine.mainThread == null) {
            GameEngine.mainThread = Thread.currentThread();
        }
        if (GameEngine.dirty) {
            return;
        }
        GameEngine.resetIdleTimer();
        this.touching = true;
        // With a focused active panel the touch belongs to the focus view. Otherwise the topmost
        // hit node is pressed, and a hit PanelView also takes focus.
        if (this.isFocusedPanel()) {
            this.pressedTarget = ((this.focusView == null) ? this : this.focusView);
        } else {
            this.pressedTarget = this.findViewAt(touchDownX, touchDownY);
            if (this.pressedTarget instanceof PanelView) {
                this.setSubViewFocus(this.pressedTarget);
            }
        }
        final ViewEvent viewEvent = new ViewEvent(5, touchDownX, touchDownY, this.pressedTarget);
        if (this.queueEvents) {
            this.eventQueue.post(viewEvent);
        } else {
            this.dispatch(null, viewEvent);
        }
        // The drag state and the long-press timer are reset after the press event is posted. When
        // queued, it is handled on the next processEvents pass, which compares
        // GameEngine.startTime with touchStartTime against 1200 ms.
        this.dragging = false;
        this.touchStartTime = GameEngine.startTime;
        this.touchDownX = touchDownX;
        this.touchDownY = touchDownY;
        this.velocityX = 0;
        this.velocityY = 0;
        this.lastMoveTime = System.currentTimeMillis();
    }

    /**
     * A drag ends with code 12. Otherwise a release (code 6) is sent, followed by a click (code 8)
     * when no drag threshold, long press or pinch cleared the timer, and the finger is lifted over
     * the pressed node (or a panel holds focus).
     */
    public final void onTouchUp(final int x, final int y) {
        if (GameEngine.mainThread == null) {
            GameEngine.mainThread = Thread.currentThread();
        }
        if (GameEngine.dirty) {
            return;
        }
        GameEngine.resetIdleTimer();
        this.touching = false;
        if (this.dragging) {
            ViewEvent viewEvent = new ViewEvent(12, x, y, this.pressedTarget);
            if (this.queueEvents) {
                this.eventQueue.post(viewEvent);
            } else {
                this.dispatch(null, viewEvent);
            }
        } else {
            final ViewEvent viewEvent2 = new ViewEvent(6, x, y, this.pressedTarget);
            if (this.queueEvents) {
                this.eventQueue.post(viewEvent2);
            } else {
                this.dispatch(null, viewEvent2);
            }
            // A click only counts when released over the view that was pressed
            if (this.touchStartTime != 0L && (this.isFocusedPanel() || this.findViewAt(x, y) == this.pressedTarget)) {
                final ViewEvent viewEvent3 = new ViewEvent(8, x, y, this.pressedTarget);
                if (this.queueEvents) {
                    this.eventQueue.post(viewEvent3);
                } else {
                    this.dispatch(null, viewEvent3);
                }
            }
        }
        this.dragging = false;
        this.touchStartTime = 0L;
        // Velocity survives the release only if the last sample is at most 100 ms old, so a fling
        // can still read it; an older sample counts as a stop.
        if (System.currentTimeMillis() - this.lastMoveTime > 100L) {
            this.velocityX = 0;
            this.velocityY = 0;
        }
    }

    /**
     * Gives focus to the topmost primary view, or to the root when there is none (setSubViewFocus
     * turns null into the root).
     */
    @Override
    public void refresh() {
        this.setSubViewFocus((ViewNode) this.getActivePrimaryView());
        this.invalidate();
    }

    /**
     * Paints at once on the calling thread, and only if a redraw is pending.
     */
    public final void repaint() {
        this.onShow2();
    }

    public void toggleInverseColor() {
        this.setOptionInverseColor(!this.inverseColor);
    }

    @Override
    public final void cancel() {
        if (this.isCancellable()) {
            this.destroy();
            if (this.dismissable != null) {
                GameEngine.registerScene(this.dismissable);
            }
        }
    }

    @Override
    public final void close() {
        if (this.isClosable() && this.dismissable != null) {
            GameEngine.registerScene(this.dismissable);
        }
    }

    @Override
    public boolean isOver(final int x, final int y) {
        return false;
    }

    public void onFocusChanged(final boolean focused) {
    }

    @Override
    public void destroy() {
        this.close();
        this.destroyed = true;
    }

    @Override
    public boolean isBeyond(final int x, final int y) {
        return false;
    }

    /**
     * Governs the press, release, direction, touch down and touch up callbacks. Drag moves and
     * long presses are always queued.
     */
    public void setQueueEvents(final boolean queueEvents) {
        this.queueEvents = queueEvents;
    }

    @Override
    public boolean isWithin(final int x, final int y) {
        return true;
    }

    /**
     * Does nothing here; pinch scaling reaches it through onScale.
     */
    public void setScale(final float scale) {
    }

    @Override
    public boolean isAbove(final int x, final int y) {
        return false;
    }

    /**
     * The topmost Dismissable view, or null. Focus fallbacks, idle time and hit handling all treat
     * this as the active screen.
     */
    public Dismissable getActivePrimaryView() {
        for (int i = this.views.size() - 1; i >= 0; --i) {
            final PanelView panelView = this.views.get(i);
            if (panelView instanceof Dismissable) {
                return (Dismissable)panelView;
            }
        }
        return null;
    }

    /**
     * Returns the node on the focus chain that is the root or sits directly under it, that is, the
     * top-level view holding focus.
     */
    public ViewNode getActiveView() {
        return this.findFocusAncestor(this);
    }

    @Override
    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * Repairs a null focus to the root, so callers always get a node.
     */
    public ViewNode getFocusView() {
        if (this.focusView == null) {
            this.focusView = this;
        }
        return this.focusView;
    }

    /**
     * The topmost primary view decides the idle time; the root's own value applies only without
     * one.
     */
    @Override
    public int getIdleTime() {
        final Dismissable activePrimaryView = this.getActivePrimaryView();
        if (activePrimaryView != null && activePrimaryView != this) {
            return activePrimaryView.getIdleTime();
        }
        return this.idleTime;
    }

    @Override
    public ViewNode getParentView() {
        return null;
    }

    /**
     * Counts every Dismissable in the list, not only the visible ones.
     */
    public int getPrimaryViewNum() {
        int count = 0;
        final Enumeration<PanelView> elements = (Enumeration<PanelView>)this.views.elements();
        while (elements.hasMoreElements()) {
            if (elements.nextElement() instanceof Dismissable) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public IntRect getViewRect() {
        return this.bounds.clone();
    }

    @Override
    public boolean isBelow(final int x, final int y) {
        return false;
    }

    @Override
    public void onEvent(final NamedItem namedItem) {
    }

    @Override
    public boolean isEnabledIndex(final int keyCode) {
        return true;
    }

    /**
     * Sets both the engine-wide repaint flag and this root's needsRedraw, which onShow2 checks.
     */
    @Override
    public final void invalidate() {
        GameEngine.repaintNeeded = true;
        this.needsRedraw = true;
    }

    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLeftOf(final int x, final int y) {
        return true;
    }

    @Override
    public boolean isRightOf(final int x, final int y) {
        return true;
    }

    @Override
    public final void onDispose() {
        this.processEvents();
        this.updateFocus();
        for (int i = 0; i < this.views.size(); ++i) {
            this.views.elementAt(i).updateTouchTimeRecursive();
        }
        final String messageText = GameEngine.getMessageText();
        // Null-safe comparison: a redraw is asked for only when the message text actually changed,
        // including to or from null.
        if ((messageText == null) ? (this.messageText != null) : (!messageText.equals(this.messageText))) {
            this.messageText = messageText;
            this.invalidate();
        }
    }

    @Override
    public boolean isNear(final int x, final int y) {
        return true;
    }

    @Override
    public boolean isInRange(final int x, final int y, final int value) {
        return false;
    }

    @Override
    public final void processEvents() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Counts down the forced redraws started by onHideEvents.
        if (this.redrawCountdown > 0) {
            this.redrawCountdown = this.redrawCountdown - 1;
            this.invalidate();
        }
        // Picks up screen size changes each pass; setSize does work only when the size differs.
        this.setSize(this.getWidth(), this.getHeight());
        // Long press after 1200 ms
        if (this.pressedTarget != null && this.pressedTarget.isFocusableNode() && this.touchStartTime != 0L && GameEngine.startTime - this.touchStartTime > 1200L) {
            this.eventQueue.post(new ViewEvent(9, this.touchDownX, this.touchDownY, this.pressedTarget));
            this.dragging = false;
            this.pressedTarget = null;
        }
        if (this.keyRepeater != null) {
            this.keyRepeater.tick();
        }
        final Event[] drain = this.eventQueue.drain();
        if (drain != null) {
            // The ancestor chain is built once from the focus at the start of the drain, so every
            // event in the batch is vetoed against that chain even if an earlier event moves
            // focus.
            final Vector ancestorChain = this.getAncestorChain(this.focusView);
            for (int i = 0; i < drain.length; ++i) {
                this.dispatch(ancestorChain, drain[i]);
            }
        }
    }

    @Override
    public final void onShowEvents() {
        // Posts the shown event (code 101) and stops any key repeat that was running when the
        // screen went away.
        this.hidden = false;
        this.eventQueue.post(new Event(101, null));
        if (this.keyRepeater != null) {
            this.keyRepeater.stop();
        }
    }

    @Override
    public final void onHideEvents() {
        this.hidden = true;
        // The hidden event (code 100) clears the pressed target once it is handled.
        this.eventQueue.post(new Event(100, null));
        this.redrawCountdown = 5;
    }

    @Override
    public final void attachView(final PanelView view, final boolean focus) {
        // A listed view is not moved; it only gets focus when asked for.
        if (this.views.contains(view)) {
            if (focus && this.focusView != view) {
                this.setSubViewFocus(view);
            }
            return;
        }
        view.setOwner(this);
        if (this.views.size() == 0) {
            this.views.addElement(view);
        } else {
            // Keep the views ordered by z-order
            boolean inserted = false;
            // Inserts after the last view with zOrder not above the new one, so equal z-orders
            // stack in arrival order. Example: zOrders [0, 0, 5] and a new 0 gives [0, 0, new, 5];
            // a new −1 goes to index 0.
            for (int i = this.views.size() - 1; i >= 0; --i) {
                if (this.views.get(i).zOrder <= view.zOrder) {
                    this.views.insertElementAt(view, i + 1);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                this.views.insertElementAt(view, 0);
            }
        }
        if (focus) {
            this.setSubViewFocus(view);
        }
        // Docks are applied after the view is listed and possibly focused.
        view.applyDocks();
    }

    /**
     * Routes an event by its code to one call on the focus view, the pressed target or the node
     * under the point. Every code except 14 then invalidates, so a redraw follows almost every
     * input event.
     */
    void handleEvent(final Event event) {
        switch (event.code) {
            case 3: {
                final IntEvent intEvent = (IntEvent)event;
                // The hold time in milliseconds is measured from the latest press or repeat of
                // that key, and is 0 when no press was recorded.
                final Long pressTime = (Long)this.keyDownTimes.get(new Integer(intEvent.keyCode));
                if (pressTime != null) {
                    this.focusView.overlapsRect(intEvent.keyCode, (int) (System.currentTimeMillis() - pressTime));
                    break;
                }
                this.focusView.overlapsRect(intEvent.keyCode, 0);
                break;
            }
            case 4: {
                // A direction key is delivered as a press immediately followed by a release with
                // zero hold time.
                final int keyCode = ((IntEvent)event).keyCode;
                this.focusView.isEnabledIndex(keyCode);
                this.focusView.overlapsRect(keyCode, 0);
                break;
            }
            case 5: {
                try {
                    final ViewEvent viewEvent = (ViewEvent)event;
                    // Pressing a view outside the active primary view brings that view's top panel
                    // to the front before the press is delivered. Any exception here is logged and
                    // the event is dropped.
                    if (!viewEvent.view.isChildOf((ViewNode) this.getActivePrimaryView())) {
                        if (viewEvent.view instanceof PanelView) {
                            final Dismissable topPanel = ((PanelView)viewEvent.view).getTopPanel();
                            if (topPanel instanceof PanelView) {
                                this.showView((PanelView)topPanel);
                            }
                        }
                    }
                    viewEvent.view.isBelow(viewEvent.x, viewEvent.y);
                    break;
                } catch (Exception ex) {
                    GameEngine.logException(ex);
                    break;
                }
            }
            case 6: {
                final ViewEvent viewEvent = (ViewEvent)event;
                if (viewEvent.view != null) {
                    viewEvent.view.isAbove(viewEvent.x, viewEvent.y);
                    break;
                }
                break;
            }
            case 7: {
                // Drag moves go to the current pressed target, not to the node stored in the
                // event, and only while the point lies inside it.
                if (this.pressedTarget == null) {
                    break;
                }
                final ViewEvent viewEvent = (ViewEvent)event;
                if (this.pressedTarget.containsPoint(viewEvent.x, viewEvent.y)) {
                    this.pressedTarget.isBeyond(viewEvent.x, viewEvent.y);
                    break;
                }
                break;
            }
            case 8: {
                final ViewEvent viewEvent = (ViewEvent)event;
                // A click reaches isOutside only if isLeftOf accepts the point first; on the root
                // both succeed, so a tap on empty space returns focus to the root.
                if (viewEvent.view != null && viewEvent.view.isLeftOf(viewEvent.x, viewEvent.y)) {
                    viewEvent.view.isOutside(viewEvent.x, viewEvent.y);
                    break;
                }
                break;
            }
            case 9: {
                final ViewEvent viewEvent = (ViewEvent)event;
                ViewNode viewNode;
                // A long press goes to the focused panel, or to the node under the point, but only
                // if that node is still the one pressed.
                if (this.isFocusedPanel()) {
                    viewNode = ((this.focusView == null) ? this : this.focusView);
                } else {
                    viewNode = this.findViewAt(viewEvent.x, viewEvent.y);
                    if (viewNode != viewEvent.view) {
                        break;
                    }
                }
                viewNode.isNear(viewEvent.x, viewEvent.y);
                break;
            }
            case 10: {
                final ViewEvent viewEvent = (ViewEvent)event;
                ViewNode viewNode;
                if (this.isFocusedPanel()) {
                    viewNode = ((this.focusView == null) ? this : this.focusView);
                } else {
                    viewNode = this.findViewAt(viewEvent.x, viewEvent.y);
                    if (viewNode != viewEvent.view) {
                        break;
                    }
                }
                viewNode.isMovedInside(viewEvent.x, viewEvent.y);
                break;
            }
            case 11: {
                final ViewEvent viewEvent = (ViewEvent)event;
                // Drag start reaches isRightOf only if isSameColumn accepts the point; drag end
                // (code 12) has the same pattern with isSameRow and isWithin.
                if (this.pressedTarget.isSameColumn(viewEvent.x, viewEvent.y)) {
                    this.pressedTarget.isRightOf(viewEvent.x, viewEvent.y);
                    break;
                }
                break;
            }
            case 12: {
                final ViewEvent viewEvent = (ViewEvent)event;
                if (this.pressedTarget.isSameRow(viewEvent.x, viewEvent.y)) {
                    this.pressedTarget.isWithin(viewEvent.x, viewEvent.y);
                    break;
                }
                break;
            }
            case 13: {
                final TripleEvent tripleEvent = (TripleEvent)event;
                final ViewNode touchTarget = this.findViewAt(tripleEvent.x, tripleEvent.y);
                (touchTarget == null ? this.focusView : touchTarget).isInRange(tripleEvent.x, tripleEvent.y, tripleEvent.range);
                break;
            }
            case 14: {
                final PointEvent pointEvent = (PointEvent)event;
                final ViewNode touchTarget = this.findViewAt(pointEvent.x, pointEvent.y);
                (touchTarget == null ? this.focusView : touchTarget).isOver(pointEvent.x, pointEvent.y);
                break;
            }
            // A key press is delivered to the focus view through isEnabledIndex.
            case 2: {
                this.focusView.isEnabledIndex(((IntEvent)event).keyCode);
                break;
            }
            case 101: {
                this.onReset();
                // A root shown while it holds the focus is shown like a node gaining it.
                if (this.focusView == this) {
                    this.onShow();
                }
                break;
            }
            case 100: {
                // Hiding drops the pressed target, so a touch cut off by hiding cannot later give
                // a click or long press.
                this.clearPressedTarget();
                break;
            }
        }
        // Hover-like code 14 events do not force a redraw.
        if (14 != event.code) {
            this.invalidate();
        }
    }

    protected final void setSize(int width, int height) {
        // Layout runs only on a real change. A 640×640 report on a platform whose name starts with
        // Palm is stored as 320×320.
        if (this.bounds.width != width || this.bounds.height != height) {
            if (width == 640 && height == 640 && GameEngine.getPlatformName().startsWith("Palm")) {
                width = 320;
                height = 320;
            }
            this.bounds.width = width;
            this.bounds.height = height;
            this.layoutViews(width, height);
            this.invalidate();
        }
    }

    @Override
    public boolean isSameRow(final int x, final int y) {
        return true;
    }

    /**
     * Has an effect only when a local repeater exists.
     */
    public final void setKeyRepeatFast(final boolean ready) {
        if (this.keyRepeater != null) {
            this.keyRepeater.ready = ready;
        }
    }

    public void setOptionInverseColor(final boolean inverseColor) {
        // Turning the option on allocates the pixel buffer and bitmap at the current bounds;
        // turning it off recycles the bitmap and drops both. Setting the same value again leaves
        // them as they are.
        if (inverseColor && !this.inverseColor) {
            this.inverseBuffer = new int[this.bounds.width * this.bounds.height];
            this.inverseBitmap = BitmapHolder.createBitmap(this.bounds.width, this.bounds.height);
        } else if (!inverseColor && !inverseColor && this.inverseColor) {
            this.inverseBitmap.recycle();
            this.inverseBitmap = null;
            this.inverseBuffer = null;
        }
        this.inverseColor = inverseColor;
    }

    public void setPressedTarget(final PanelView pressedTarget) {
        this.pressedTarget = pressedTarget;
    }

    /**
     * Null means the root, and the current focus returns at once. Otherwise only the differing
     * parts of the old and new ancestor chains are notified: the old nodes get onFocusLost, the
     * new ones get onShow. Then the old focus is recorded as previous and disposed, and the new
     * focus is refreshed.
     */
    public final void setSubViewFocus(ViewNode viewNode) {
        if (viewNode == null) {
            viewNode = this;
        }
        if (viewNode == this.focusView) {
            return;
        }
        if (viewNode != this) {
            // Collect the new focus chain up to the first ancestor shared with the old one
            final Vector<ViewNode> vector = new Vector<ViewNode>();
            ViewNode parentView;
            // Example: old focus C in root>B>C, new D in root>B>D. The vector holds [D] and
            // parentView stops at B, so only C gets onFocusLost and only D gets onShow.
            for (parentView = viewNode; parentView != null; parentView = parentView.getParentView()) {
                boolean shared = false;
                for (ViewNode oldNode = this.focusView; oldNode != null; oldNode = oldNode.getParentView()) {
                    if (oldNode == parentView) {
                        shared = true;
                        break;
                    }
                }
                if (shared) {
                    break;
                }
                vector.addElement(parentView);
            }
            for (ViewNode oldNode = this.focusView; parentView != oldNode && oldNode != null; oldNode = oldNode.getParentView()) {
                oldNode.onFocusLost();
            }
            // Nodes gaining focus get onShow, outermost first. focusView already names the new
            // focus meanwhile, so an onShow that hands focus on to a child (setFocusTo) starts from
            // it instead of this chain again; the handed-on focus then stands.
            ViewNode oldFocus = this.focusView;
            this.focusView = viewNode;
            for (int i = vector.size() - 1; i >= 0; --i) {
                vector.elementAt(i).onShow();
            }
            if (this.focusView != viewNode) return;
            // No hand-off happened, so the old focus is put back briefly so that previousFocusView
            // records it.
            this.focusView = oldFocus;
        } else if (this.focusView != this) {
            // Going back to the root: every node from the old focus up to the root loses focus,
            // then the root gets onShow.
            for (ViewNode oldNode = this.focusView; oldNode != null && oldNode != this; oldNode = oldNode.getParentView()) {
                oldNode.onFocusLost();
            }
            this.onShow();
        }
        this.previousFocusView = this.focusView;
        this.focusView = viewNode;
        // The node that lost focus is disposed before the new one is refreshed.
        this.previousFocusView.dispose();
        viewNode.refresh();
    }

    public void pushView(final PanelView panelView) {
        boolean added = true;
        // Unlike attachView, this ignores z-order and puts the view on top. Docks are applied
        // only when the view is newly added.
        if (this.views.contains(panelView)) {
            this.views.removeElement(panelView);
            added = false;
        } else {
            panelView.setOwner(this);
        }
        this.views.addElement(panelView);
        this.setSubViewFocus(panelView);
        if (added) {
            panelView.applyDocks();
        }
        // VIEW_OPENED is posted on every call, also when the view was already listed.
        EventBus.getInstance().post("VIEW_OPENED", panelView);
    }

    public final void showView(final PanelView panelView) {
        if (panelView == null) {
            return;
        }
        // Nothing happens if the view already is the topmost primary view. Otherwise it is moved
        // (or appended) to the top and focused; this does not call setOwner or applyDocks.
        if (!this.hasActivePrimaryView(panelView)) {
            this.views.remove(panelView);
            this.views.add(panelView);
            this.setSubViewFocus(panelView);
            EventBus.getInstance().post("VIEW_OPENED", panelView);
        }
    }

    /**
     * The root accepts every event, so it never vetoes in dispatch.
     */
    @Override
    public boolean handleInput(final Event event) {
        return true;
    }

    /**
     * Cancels the pending click and long press of the current touch.
     */
    public final void resetTouchTime() {
        this.touchStartTime = 0L;
    }

    /**
     * With a focused active panel, each node from the outermost ancestor down to the focus view
     * may refuse the event through handleInput; the first refusal drops it. Without such a panel
     * every event reaches handleEvent. A null chain is built on the spot.
     */
    void dispatch(final Vector vector, final Event event) {
        boolean accepted = true;
        // A focused panel's ancestors may veto the event
        if (this.isFocusedPanel()) {
            Vector ancestorChain;
            if (vector == null) {
                ancestorChain = this.getAncestorChain(this.focusView);
            } else {
                ancestorChain = vector;
            }
            for (int i = ancestorChain.size() - 1; i >= 0; --i) {
                if (!((ViewNode) ancestorChain.elementAt(i)).handleInput(event)) {
                    accepted = false;
                    break;
                }
            }
        }
        if (accepted) {
            this.handleEvent(event);
        }
    }

    @Override
    public boolean isSameColumn(final int x, final int y) {
        return true;
    }

    public ViewNode findFocusAncestor(final ViewNode viewNode) {
        // Walks up from the focus and returns the first node that is viewNode or a direct child of
        // it, or null when viewNode is not on the focus chain.
        for (ViewNode node = this.focusView; node != null; node = node.getParentView()) {
            if (node == viewNode || node.getParentView() == viewNode) {
                return node;
            }
        }
        return null;
    }

    @Override
    public boolean isOutside(final int x, final int y) {
        // A click on the root takes focus back to the root.
        if (this.getFocusView() != this) {
            this.setSubViewFocus(this);
        }
        return true;
    }

    /**
     * Index 0 is the given node and the last element its outermost ancestor, which is why dispatch
     * walks the chain backwards.
     */
    Vector getAncestorChain(final ViewNode viewNode) {
        final Vector<ViewNode> vector = new Vector<ViewNode>();
        for (ViewNode node = viewNode; node != null; node = node.getParentView()) {
            vector.addElement(node);
        }
        return vector;
    }

    @Override
    public boolean isFocusableNode() {
        return this.focusable;
    }

    public boolean hasRepeatEvents() {
        // Android delivers key repeats itself (MainActivity calls onKeyRepeated).
        return true;
    }

    /**
     * A repeat is handled as a new press, so it restarts the recorded press time and the hold time
     * reported at release counts from the last repeat.
     */
    public final void onKeyRepeated(final int keyCode) {
        this.onKeyPressed(keyCode);
    }

    public final void onPointerPressed(final int x, final int y) {
        this.onTouchDown(x, y);
    }

    public final void onPointerDragged(final int x, final int y) {
        this.onTouchMove(x, y);
    }

    public final void onPointerReleased(final int x, final int y) {
        this.onTouchUp(x, y);
    }

    public final void onPinchStarted() {
        // A second finger ends the drag and the long-press timer of the first one.
        this.dragging = false;
        this.touchStartTime = 0L;
    }

    public final void onPinchScaled(final float scale) {
        this.onScale(scale);
        this.invalidate();
    }

    /**
     * Clearing the timer and the drag first means this release yields only a release event (code
     * 6), never a click or a drag end.
     */
    public final void onPinchReleased(final int x, final int y) {
        this.touchStartTime = 0L;
        this.dragging = false;
        this.onTouchUp(x, y);
    }

    public void onScale(final float scale) {
        this.setScale(scale);
    }

    /** The surface is shown or hidden (showNotify, hideNotify). */
    @Override
    protected void onStart() {
        this.onShowEvents();
    }

    @Override
    protected void onStop() {
        this.onHideEvents();
    }

    /** A registered scene goes on top of the scenes, also one already listed (registerUiManager brings the map back to
     *  the front), and under the open popups (higher z-order), so a popup stays above the screen it belongs to. */
    public final void addView(final PanelView view) {
        // Removing first makes attachView insert the view again by z-order instead of only
        // refocusing it where it already is.
        this.views.remove(view);
        this.attachView(view, true);
        this.onSceneAdded(view);
    }

    /** A scene was registered on this screen (the counterpart of onViewRemoved). */
    public void onSceneAdded(final PanelView view) {
    }

    /**
     * Delegates to addListener, which removes the view from the list.
     */
    public final void removeListener(final PanelView view) {
        this.addListener(view);
    }

    /**
     * Matches any listed view, not only primary ones.
     */
    public PanelView findPrimaryView(final Class clazz) {
        return this.getViewOfType(clazz);
    }

    public boolean isDisposed() {
        return this.destroyed;
    }

    public void setOverlayActive(final boolean active) {
        this.inUse = active;
    }

    public void setInteracted(final boolean interacted) {
        // Only true counts as interaction and resets the engine's idle timer; false does nothing.
        if (interacted) {
            GameEngine.resetIdleTimer();
        }
    }

    /** Set while a modal dialog runs its own loop over this screen. */
    public void setModal(final boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return this.modal;
    }

    /** The root's enabled flag, which the unlock view clears as it goes away. */
    boolean rootEnabled = true;

    public void setRootEnabled(final boolean enabled) {
        this.rootEnabled = enabled;
    }

    /** One pass of the main loop's event step, for a dialog that waits in its own loop. */
    public final void tick() {
        this.onDispose();
    }

    /** One pass of the main loop's drawing step. */
    public final void paint() {
        this.onShow2();
    }

    public final void layout() {
        // Reads the current width and height and resizes the root if they changed.
        this.setSize(this.getWidth(), this.getHeight());
    }

    /** As a registered update, a pass asks for a redraw. */
    @Override
    public void onUpdate() {
        this.invalidate();
    }
}
