/*
 * A map marker built on Button2 that stands at a GeoPoint: setItem stores the point, converts it
 * to a screen position through GameEngine's network manager and moves the button's origin there.
 * clickTarget toggles an activated mode, in which touch callbacks repick the point at the given
 * coordinates and report to a StateListener. An optional childPanel, when chosen, detaches the
 * marker from the network manager and reports to parentView. pressCount works as a hold count, and
 * releaseNow destroys the marker when the count reaches zero.
 */
package app.poi;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.ui2.Button2;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.IntPoint;

import java.util.Vector;

public class Widget extends Button2 {
    GeoPoint pendingItem = null;
    private boolean selected = false;
    private boolean activated = false;
    int depthCounter = 1;
    protected MenuItem childPanel = null;
    /**
     * Built for every widget and wired to it in the constructor, but added to the menu only by
     * setClickTargetVisible(true).
     */
    protected MenuItem clickTarget = new MenuItem(GameEngine.getLocalizedString(593));
    boolean locked2 = false;
    protected boolean hitTestEnabled = true;
    protected PanelVisitor visitor = null;
    protected int pressCount = 0;
    StateListener stateListener = null;
    Vector<ClickListener> clickListeners = new Vector<>();
    Listener parentView = null;
    public static int instanceCount = 0;

    public interface ClickListener {
        void onClick();
    }

    /**
     * The widget listens to its own events and to clickTarget's, so onEvent sees both menu items.
     */
    public Widget(long id) {
        super(id);
        setListener(this);
        font = GameEngine.fontSelectedOutline;
        clickTarget.setListener(this);
    }

    /**
     * Keeps activated and clickTarget's check mark in step.
     */
    public void setActive2(boolean active) {
        activated = active;
        clickTarget.setChecked(active);
    }

    public void setSelected(boolean flag) {
        selected = flag;
    }

    public void setItem(GeoPoint point) {
        // Updates when point is the stored reference or is not sameAs it, so an equal but distinct
        // point is ignored while passing the stored object again forces a refresh. point may be
        // null only if pendingItem is null too, since sameAs is called on it. The visitor is told
        // after each move.
        if (point == pendingItem || !point.sameAs(pendingItem)) {
            pendingItem = point;
            IntPoint position = GameEngine.getNetworkManager().getPosition(point);
            super.setOrigin(position.x, position.y);
            if (visitor != null) {
                visitor.visit(this);
            }
        }
    }

    /**
     * Recomputes the origin from the stored point without the sameAs check.
     */
    public void refreshPosition() {
        IntPoint position = GameEngine.getNetworkManager().getPosition(pendingItem);
        setOrigin(position.x, position.y);
    }

    @Override
    public void drawBackground(CanvasPainter canvas) {
        super.drawBackground(canvas);
    }

    @Override
    public boolean isBeyond(int x, int y) {
        if (activated) {
            // pendingItem is assigned before setItem runs, so setItem's reference test succeeds
            // and the move and visitor call always happen.
            setItem(
                    pendingItem =
                            GameEngine
                                    .getNetworkManager()
                                    .pickObjectAt(x, y));
            onPressedAfter();
            if (stateListener != null)
                stateListener.onActivate();
        }
        return super.isBeyond(x, y);
    }

    @Override
    public boolean isWithin(int x, int y) {
        // Only an activated marker reacts here: onPressed runs and the listener hears
        // onDeactivate. The hit result still comes from Button2.
        if (activated) {
            onPressed();
            if (stateListener != null)
                stateListener.onDeactivate();
        }
        return super.isWithin(x, y);
    }

    protected void onPressed() {
    }

    protected void onPressedAfter() {

    }

    /**
     * Drops one hold through releaseNow, then notifies every click listener whether or not that
     * release destroyed the widget.
     */
    public void dispose2() {
        releaseNow();
        for (int i = 0; i < clickListeners.size(); i++) {
            clickListeners.get(i).onClick();
        }
    }

    @Override
    public void onEvent(NamedItem item) {
        // Null events are ignored. childPanel detaches this widget, requests a repaint and passes
        // the widget itself, not the menu item, to parentView. clickTarget flips activation, and
        // anything else goes to Button2.
        if (item != null) {

            if (item == childPanel) {
                GameEngine.getNetworkManager().detachWidget(this);
                GameEngine.requestRepaint();
                if (parentView != null)
                    parentView.onEvent(this);
            } else if (item == clickTarget) {
                setActive2(!isActive2());
            } else {
                super.onEvent(item);
            }
        }
    }

    public void incrementDepth() {
        depthCounter++;
    }

    public void incrementPress() {
        pressCount++;
    }

    /**
     * A listener that Vector.contains already finds by equals is not added again.
     */
    public void addClickListener(ClickListener clickListener) {
        if (!clickListeners.contains(clickListener))
            clickListeners.add(clickListener);
    }

    @Override
    public boolean isRightOf(int x, int y) {
        // Depends only on the activation flag, not on the coordinates.
        if (activated)
            return true;
        return false;
    }

    public boolean hasChildPanel() {
        return childPanel != null;
    }

    public boolean isActive2() {
        return activated;
    }

    public void setChildPanel(boolean createPanel, Listener listener) {
        setChildPanelVisible(createPanel);
        parentView = listener;
    }

    /**
     * Creates the labelled menu item at most once while shown. Hiding removes and nulls it, so
     * showing again builds a new item.
     */
    public void setChildPanelVisible(boolean createPanel) {
        if (createPanel) {
            if (childPanel == null) {
                childPanel = new MenuItem(GameEngine.getLocalizedString(454));
                childPanel.setListener(this);
                addMenuItem2(Widget.this.childPanel);
            }
        } else {
            if (childPanel != null) {
                removeMenuItem(Widget.this.childPanel);
                childPanel = null;
            }
        }
    }

    public void setClickTargetVisible(boolean createPanel) {
        if (createPanel) {
            addMenuItem2(clickTarget);
        } else {
            activated = false;
            removeMenuItem(clickTarget);
        }
    }

    public GeoPoint getItem() {
        return pendingItem;
    }

    public int getDepthCounter() {
        return depthCounter;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isOutside(int x, int y) {
        // With hit testing on (the default, changed through setSelectable) the result is isNear;
        // with it off the result is always false.
        if (hitTestEnabled)
            return isNear(x, y);
        return false;
    }

    public void incrementCount() {
        incrementPress();
    }

    public void releaseNow() {
        // Clamped at zero, and destroy runs whenever the count is zero afterwards, so a widget
        // never incremented is destroyed on its first release. After two incrementPress calls, the
        // first releaseNow leaves 1 and the second reaches 0 and destroys.
        pressCount--;
        if (pressCount < 0)
            pressCount = 0;
        if (pressCount == 0) {
            destroy();
        }
    }

    public void setPanelVisitor(PanelVisitor listener) {
        this.visitor = listener;
    }

    public void setVisitor(PanelVisitor listener) {
        setPanelVisitor(listener);
    }

    /** Adds the marker's tap item and hands its taps to listener (see setChildPanel). */
    public void setTapListener(boolean enabled, Listener listener) {
        setChildPanel(enabled, listener);
    }

    public void show(boolean enabled, Listener listener) {
        setChildPanel(enabled, listener);
    }

    public void decrementDepth() {
        // depthCounter starts at 1, and neither this nor incrementDepth bounds it.
        depthCounter--;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    // The marker's own names for the label, icon and position members above (PlayerMarker,
    // PhotoMessageView and the map layers call them so).

    /** The object the marker shows, such as an Anchor. */
    public Object data = null;

    public void setCoord(GeoPoint point) {
        setItem(point);
    }

    public GeoPoint getPosition() {
        return pendingItem;
    }

    /** The point the marker stands at, in map coordinates. */
    public GeoPoint getScreenPoint() {
        return pendingItem;
    }

    public void setIcon(BitmapHolder icon) {
        setImage(icon);
    }

    public void hideIcon() {
        setImage(null);
    }

    /** Image alignment: low two bits horizontal, next two vertical (see Button2.updateLayout). */
    public void setAnchor(int anchor) {
        setAlignment(anchor);
    }

    /** Colours as Button2.drawText uses them: text, label background, label border. */
    public void setLabel(String text, int textColor, int background, int border, int anchor) {
        setTextAndColors(text, textColor, background, border, anchor);
    }

    public void setStyledLabel(String text, int textColor, int textColor2, int background, int background2, int border, int border2, int anchor) {
        setTextAndAllColors(text, textColor, textColor2, background, background2, border, border2, anchor);
    }

    public void setLabelColors(int textColor, int textColor2) {
        setForegroundColor(textColor, textColor2);
    }

    public void setLabelBackground(int background, int background2) {
        setTextColor(background, background2);
    }

    /** A highlighted marker draws its frame and pointer in red (Button2.drawImage). */
    public void setHighlighted(boolean highlighted) {
        highlighted2 = highlighted;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setSelectable(boolean selectable) {
        hitTestEnabled = selectable;
    }

    public interface StateListener {
        void onActivate();
        void onDeactivate();
    }

}
