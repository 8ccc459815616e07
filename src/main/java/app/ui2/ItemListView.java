/*
 * Shows a tree of MenuItem entries in one of several forms: a full-width text list or icon grid at
 * the bottom of the parent, a text balloon or icon grid placed at an anchor point, a scrollable
 * strip docked to one edge of a panel, or a single row or column of icons. relayout sets the
 * bounds, and the item paddings where they are used, for the current viewMode and browseMode.
 * drawBackground then picks one of the draw methods, and the input overrides move focus, scroll,
 * change pages or select. currentItem is the level being shown, and navigation swaps it for a
 * child or its parent. In mode 2 each level's sibling field marks which submenu is open.
 * Selections reach the item's own Listener or the view's, and page slides run on short threads
 * that change dragOffsetX and scrollOffset while drawing reads them.
 */
package app.ui2;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui3.TextButton;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.KeyMapConfig;

import java.util.Vector;

public class ItemListView extends PanelView {
    final boolean fixedFlag;
    final boolean compactFlag;
    /**
     * Edge code set by layoutForMode. The scrolling and swipe code handles 0, 16, 32 and 48, while
     * the tree drawing rounds corners only for 32 and 48.
     */
    public int layoutMode;
    /**
     * When false, drawBackground draws nothing and containsTouch claims no point.
     */
    boolean drawable;
    /**
     * Set by layoutColumns when rows are too short for captions. The grid then sends the focused
     * caption to the footer through hoverText instead of drawing it under each icon.
     */
    boolean hideLabels;
    /**
     * Together with a viewMode other than 3, this makes refresh turn the root view's overlay on,
     * makes dispose turn it off and notify the owner, and makes containsTouch claim the bounds or
     * every point.
     */
    public boolean autoHighlight;
    /**
     * When false the view stays open after an entry is chosen or the choice is cancelled.
     */
    public boolean closeOnSelect;
    /**
     * Whether layoutGrid and layoutColumns reserve a caption line under each icon.
     */
    public boolean showTitles;
    // 0 = bottom list, 1 = balloon, 2 = tree, 3 = overlay
    int viewMode;
    /**
     * 0 draws the text list and 1 the icon grid or icon strip. disableIfNarrow resets it to 0 when
     * too few icons fit, and drawBackground resets it to 0 when no skin is loaded.
     */
    public int browseMode;
    /**
     * Used in mode 3 only. The value 2 stacks the icons in one column, and any other value lays
     * them in one row.
     */
    public int gridRowCount;
    /**
     * Top of the menu tree. Tree, strip and overlay drawing always start here, and resetToRoot
     * returns navigation here.
     */
    protected MenuItem rootItem;
    /**
     * Level whose children the list and grid show. Its focusIndex, scrollOffset and pageSize drive
     * focus and paging. selectIndex, the back key and the footer buttons replace it with a child
     * or the parent.
     */
    MenuItem currentItem;
    /**
     * Anchor point given to setPosition. Every refreshLayout lays out against it, and the
     * balloon's pointer triangle points at it.
     */
    IntPoint position;
    /**
     * Bits 0-1 set the horizontal placement against the anchor: 1 centres the panel on it, 2 ends
     * the panel at it, and 0 starts the panel at it. Bits 2-3 set the vertical placement in the
     * same way with 4 and 8.
     */
    int alignFlags;
    /**
     * When set, drawBackground passes this tween's rectangle to the grid or list drawing.
     * recordTouchTime advances it on each call and drops it once advance returns false.
     */
    SlideTween transition;
    /**
     * Pixel scroll of the strip and overlay layouts. It is subtracted from each cell's padding
     * position when drawing and added back in findItemAt.
     */
    int scrollY;
    int scrollX;
    TextButton backButton;
    TextButton okButton;
    /**
     * Font for list rows and for the footer buttons. applyFont must run after it changes so the
     * buttons match.
     */
    FontCache font;
    /**
     * True while a key-driven page slide thread runs. isEnabledIndex ignores every key until the
     * thread clears it.
     */
    boolean animating;
    /**
     * Grid shape set by layoutGrid or layoutColumns. drawGridItems and getItemIndexAt walk exactly
     * rowCount by columnCount cells.
     */
    int columnCount;
    int rowCount;
    /**
     * Cell size in pixels for the grid, strip and overlay. It is zero until a layout sets it, and
     * isWithin returns early while itemWidth is still zero.
     */
    int itemWidth;
    int itemHeight;
    /**
     * Horizontal shift of the grid while it is dragged or a page slides. Its sign decides which
     * neighbouring page drawGridItems draws beside the current one.
     */
    int dragOffsetX;
    /**
     * Starts at Integer.MAX_VALUE and becomes the number of cells per page after a grid layout.
     */
    public int itemCount;
    /**
     * Caption of the focused grid entry while labels are hidden. drawBackground shows it in
     * brackets in the footer. When it is null, the footer shows page dots or the time instead.
     */
    String hoverText;
    /**
     * Set on docking. recordTouchTime resets the engine's idle timer only while less than 300000
     * has passed since this value.
     */
    long lastTick;
    /**
     * Bitmap drawn behind the focused or open entry. When it is null, no focus mark is drawn in
     * the grid, strip or overlay.
     */
    BitmapHolder selectionIcon;
    /**
     * Callbacks run after each leaf chosen through selectItem. addListener keeps this list free of
     * duplicates.
     */
    Vector<Callback> listeners;
    /**
     * Icon size in pixels. Every icon bitmap is scaled to baseWidth by baseHeight.
     */
    int baseWidth;
    int baseHeight;
    /**
     * Set at the start of a touch. isWithin divides the drag distance by the time since then to
     * get the swipe speed.
     */
    long touchDownTime;
    /**
     * Point of the previous touch event, so isBeyond scrolls the strip by the distance moved since
     * that event.
     */
    int lastTouchX;
    int lastTouchY;
    /**
     * Fling speed copied from the root view on release in mode 2. recordTouchTime moves the scroll
     * by it until the fling stops.
     */
    int scrollVelocityX;
    int scrollVelocityY;
    /**
     * Release time of the last strip drag. A fling stops once 300 ms have passed since then.
     */
    long lastDragTime;
    /**
     * Time of the previous recordTouchTime call, used to size each fling step by the milliseconds
     * elapsed.
     */
    long lastFrameTime = System.currentTimeMillis();

    /**
     * No-argument notification that selectItem runs after it handles a leaf entry.
     */
    public interface Callback {
        void invoke();
    }

    /**
     * Panel told through onChildClosed when an auto-highlighted view outside mode 3 is disposed.
     * openInWindow sets it.
     */
    PanelView owner;

    /**
     * Builds a view with a fresh root node named Root and no listener. It covers the whole screen
     * and takes the largest possible z order.
     */
    public ItemListView() {
        fixedFlag = false;
        compactFlag = false;
        layoutMode = 48;
        drawable = true;
        hideLabels = false;
        autoHighlight = true;
        closeOnSelect = true;
        showTitles = true;
        viewMode = 0;
        browseMode = 0;
        gridRowCount = 1;
        rootItem = null;
        currentItem = null;
        position = new IntPoint(0, 0);
        alignFlags = 0;
        transition = null;
        scrollY = 0;
        scrollX = 0;
        backButton = new TextButton(null, false);
        okButton = new TextButton(null, false);
        font = GameEngine.bodyFont;
        animating = false;
        columnCount = 1;
        rowCount = 1;
        itemWidth = 0;
        itemHeight = 0;
        dragOffsetX = 0;
        itemCount = Integer.MAX_VALUE;
        hoverText = null;
        lastTick = System.currentTimeMillis();
        selectionIcon = null;
        listeners = new Vector<>();
        // Icons are square, seven line heights on a side.
        baseHeight = baseWidth = GameEngine.lineHeight * 7;
        zOrder = Integer.MAX_VALUE;
        fullScreen = true;
        touchDownTime = 0L;
        lastTouchX = 0;
        lastTouchY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        lastDragTime = 0L;
        // Root and current level start as the same node, so entries added through getRootItem or
        // getCenter appear at the first level shown.
        currentItem = rootItem = new MenuItem(0L, "Root", null);
        // Labels must be set before setBounds measures them to size the buttons.
        setButtonLabels();
        applyFont();
    }

    /**
     * Same defaults as the no-argument constructor. listener receives selections from entries that
     * have no listener of their own.
     */
    public ItemListView(Listener listener) {
        fixedFlag = false;
        compactFlag = false;
        layoutMode = 48;
        drawable = true;
        hideLabels = false;
        autoHighlight = true;
        closeOnSelect = true;
        showTitles = true;
        viewMode = 0;
        browseMode = 0;
        gridRowCount = 1;
        rootItem = null;
        currentItem = null;
        position = new IntPoint(0, 0);
        alignFlags = 0;
        transition = null;
        scrollY = 0;
        scrollX = 0;
        backButton = new TextButton(null, false);
        okButton = new TextButton(null, false);
        font = GameEngine.bodyFont;
        animating = false;
        columnCount = 1;
        rowCount = 1;
        itemWidth = 0;
        itemHeight = 0;
        dragOffsetX = 0;
        itemCount = Integer.MAX_VALUE;
        hoverText = null;
        lastTick = System.currentTimeMillis();
        selectionIcon = null;
        listeners = new Vector<>();
        baseHeight = baseWidth = GameEngine.lineHeight * 7;
        zOrder = Integer.MAX_VALUE;
        fullScreen = true;
        touchDownTime = 0L;
        lastTouchX = 0;
        lastTouchY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        lastDragTime = 0L;
        MenuItem root = new MenuItem(0L, "Root", null);
        setListener(listener);
        rootItem = root;
        currentItem = root;
        setButtonLabels();
        applyFont();
    }

    /**
     * Uses the caller's tree as the root by reference, so entries the caller adds later appear in
     * the view.
     */
    public ItemListView(Listener listener, MenuItem rootMenuItem) {
        fixedFlag = false;
        compactFlag = false;
        layoutMode = 48;
        drawable = true;
        hideLabels = false;
        autoHighlight = true;
        closeOnSelect = true;
        showTitles = true;
        viewMode = 0;
        browseMode = 0;
        gridRowCount = 1;
        rootItem = null;
        currentItem = null;
        position = new IntPoint(0, 0);
        alignFlags = 0;
        transition = null;
        scrollY = 0;
        scrollX = 0;
        backButton = new TextButton(null, false);
        okButton = new TextButton(null, false);
        font = GameEngine.bodyFont;
        animating = false;
        columnCount = 1;
        rowCount = 1;
        itemWidth = 0;
        itemHeight = 0;
        dragOffsetX = 0;
        itemCount = Integer.MAX_VALUE;
        hoverText = null;
        lastTick = System.currentTimeMillis();
        selectionIcon = null;
        listeners = new Vector<>();
        baseHeight = baseWidth = GameEngine.lineHeight * 7;
        zOrder = Integer.MAX_VALUE;
        fullScreen = true;
        touchDownTime = 0L;
        lastTouchX = 0;
        lastTouchY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        lastDragTime = 0L;
        setListener(listener);
        rootItem = rootMenuItem;
        currentItem = rootMenuItem;
        setButtonLabels();
        applyFont();
    }

    /**
     * Row pitch for list entries, eight line heights. It also reserves the footer height in
     * disableIfNarrow.
     */
    public static int getRowGap() {
        return GameEngine.lineHeight * 8;
    }

    // Falls back to the plain list when fewer than nine icons fit on screen
    void disableIfNarrow() {
        // Padding is half a line of the outline font on each side of an icon, so each icon needs
        // baseWidth plus two paddings.
        int padding = GameEngine.fontOutline.getLineHeight() / 2;
        int footerHeight = getRowGap();
        int width = getParentView().getViewRect().width;
        int height = getParentView().getViewRect().height - footerHeight;
        int gap = padding * 2;
        // Column and row counts are each floored before they are multiplied, so only whole rows of
        // whole icons are counted.
        if ((width / (baseWidth + gap)) * (height / (baseHeight + gap)) < 9) {
            // Example: a 700 by 600 view rect, a 64 pixel footer, 56 pixel icons and an 8 pixel
            // gap give 700/64 = 10 columns and 536/64 = 8 rows, which is 80 icons, so the grid
            // stays. A fit of 3 by 2, only 6 icons, would switch to the list.
            browseMode = 0;
        }
    }

    void refreshBounds() {
    }

    /**
     * Takes both labels from the engine's string table by fixed index. The buttons are sized from
     * these labels in setBounds.
     */
    void setButtonLabels() {
        backButton.setLabel(GameEngine.fetchString(115));
        okButton.setLabel(GameEngine.fetchString(131));
    }

    /**
     * Docks the view as a strip along one edge of anchor and switches to mode 2. Direction 48
     * makes a full-width strip, one cell high, on anchor's bottom edge. Direction 32 makes a
     * full-height strip, one cell wide, on anchor's right edge. With browseMode 0 either direction
     * takes anchor's whole bounds, and any other direction keeps the current bounds. Cells are
     * widened to the widest enabled label so every caption fits. The view is then attached to
     * anchor and laid out.
     */
    public void layoutForMode(PanelView anchor, int direction) {
        // Scroll restarts at zero because relayout centres a short horizontal strip only while
        // scrollX is 0.
        scrollY = 0;
        scrollX = 0;
        layoutMode = direction;
        viewMode = 2;
        boolean textOnly;
        // textOnly stays true unless some enabled entry has an icon hint, and only browseMode 1
        // checks for one. It picks the title font and a single-line cell height.
        if (browseMode == 1) {
            textOnly = true;
            for (int i = 0; i < rootItem.getItemCount(); i++) {
                MenuItem item = rootItem.getItem(i);
                if (item.enabled && item.hint != null) {
                    textOnly = false;
                }
            }
        } else {
            textOnly = true;
        }
        if (direction != 32) {
            if (direction == 48) {
                if (1 != browseMode) {
                    if (browseMode == 0) {
                        bounds.set(anchor.bounds);
                    }
                } else {
                    FontCache labelFont = textOnly ? GameEngine.titleFont : GameEngine.fontOutline;
                    itemWidth = baseWidth + GameEngine.lineHeight * 2;
                    for (int i = 0; i < rootItem.getItemCount(); i++) {
                        MenuItem item = rootItem.getItem(i);
                        if (item.enabled) {
                            // Each label needs its text width plus one line of margin. The cell
                            // starts at the icon width plus two line heights and grows to the
                            // widest label.
                            int width = labelFont.measureString(item.getDisplayText()) + labelFont.getLineHeight();
                            if (itemWidth < width) {
                                itemWidth = width;
                            }
                        }
                    }
                    // A text-only cell is one title line plus two line heights. With icons it is
                    // the icon, one caption line and the same two line heights.
                    itemHeight = (textOnly ? GameEngine.titleFont.getLineHeight() : baseHeight + GameEngine.fontOutline.getLineHeight()) + GameEngine.lineHeight * 2;
                    IntRect anchorBounds = anchor.bounds;
                    bounds.x = anchorBounds.x;
                    bounds.width = anchorBounds.width;
                    // The strip is placed so that its bottom lines up with anchor's bottom.
                    bounds.y = anchorBounds.y + anchorBounds.height - itemHeight;
                    bounds.height = itemHeight;
                }
            }
        } else {
            if (1 != browseMode) {
                if (browseMode == 0) {
                    bounds.set(anchor.bounds);
                }
            } else {
                itemWidth = baseWidth + GameEngine.lineHeight * 2;
                for (int i = 0; i < rootItem.getItemCount(); i++) {
                    MenuItem item = rootItem.getItem(i);
                    if (item.enabled) {
                        // Here each entry is measured in its own font: the title font when it has
                        // no icon hint, and the outline font otherwise.
                        FontCache labelFont = GameEngine.fontOutline;
                        if (item.hint == null) {
                            labelFont = GameEngine.titleFont;
                        }
                        int width = labelFont.measureString(item.getDisplayText()) + GameEngine.lineHeight * 2;
                        if (itemWidth < width) {
                            itemWidth = width;
                        }
                    }
                }
                // Text-only cells use the eight-line row pitch of getRowGap.
                itemHeight = textOnly ? GameEngine.lineHeight * 8 : baseHeight + GameEngine.fontOutline.getLineHeight() + GameEngine.lineHeight * 2;
                IntRect anchorBounds = anchor.bounds;
                // The strip is placed so that its right edge lines up with anchor's right edge.
                bounds.x = anchorBounds.x + anchorBounds.width - itemWidth;
                bounds.width = itemWidth;
                bounds.y = anchorBounds.y;
                bounds.height = anchorBounds.height;
            }
        }
        // relayout does nothing while getRootView returns null, so the view is attached to anchor
        // before the layout call.
        anchor.attachView(this, true);
        refreshLayout();
    }

    /**
     * autoHighlight is set before the layout so that refresh, containsTouch and dispose see the
     * new value.
     */
    public void openForMode(PanelView anchor, int direction, boolean autoHighlight) {
        this.autoHighlight = autoHighlight;
        layoutForMode(anchor, direction);
    }

    /**
     * Paints mode 2. It draws one rounded strip from parent's enabled children at their padding
     * cells, shifted by the scroll, and then recurses into the open child, parent.sibling, so its
     * submenu is painted over the strip. The first cell and the last cell get rounded outer
     * corners chosen by layoutMode, a lone child gets both, and middle cells are plain rectangles.
     * Entries with a hint draw that image scaled to the icon size with a caption below it. Other
     * entries draw a centred title-font caption with a divider line before it.
     */
    void drawTreeLines(CanvasPainter gc, MenuItem parent) {
        if (parent != null && parent.children != null) {
            ThemeConfig skin = GameEngine.skin;
            int menuBackground = skin.mainMenuBackground;
            int fontColor = skin.buttonFontColor;
            gc.setTextStyle(GameEngine.fontOutline);
            Vector<MenuItem> children = parent.children;
            for (int i = 0; i < children.size(); i++) {
                MenuItem child = children.elementAt(i);
                // Padding holds the cell's position relative to the view's top-left corner, as set
                // in relayout.
                int iy = bounds.y + child.padding.y - scrollY;
                int ix = bounds.x + child.padding.x - scrollX;
                if (child.enabled) {
                    gc.setFillColor(menuBackground);
                    int radius = GameEngine.lineHeight * 2;
                    // A single child is both the first and the last cell, so both of its ends are
                    // rounded in one pass.
                    if (i == 0 && children.size() == 1) {
                        if (layoutMode == 32) {
                            int diameter = radius * 2;
                            gc.fillArc(ix, iy, diameter, diameter, 90, 90);
                            gc.fillRect(ix + radius, iy, child.padding.width - radius, radius);
                            gc.fillRect(ix, iy + radius, child.padding.width, child.padding.height - diameter);
                            gc.fillArc(ix, child.padding.height + iy - diameter, diameter, diameter, 180, 90);
                            gc.fillRect(ix + radius, child.padding.height + iy - radius, bounds.width - radius, radius);
                        } else if (layoutMode == 48) {
                            int diameter = radius * 2;
                            gc.fillArc(ix, iy, diameter, diameter, 90, 90);
                            gc.fillRect(ix + radius, iy, child.padding.width - diameter, radius);
                            gc.fillArc(ix + child.padding.width - diameter, iy, diameter, diameter, 0, 90);
                            gc.fillRect(ix, iy + radius, child.padding.width, child.padding.height - radius);
                        }
                    } else if (i != 0) {
                        if (i == children.size() - 1) {
                            if (layoutMode == 32) {
                                int diameter = radius * 2;
                                gc.fillArc(ix, child.padding.height + iy - diameter, diameter, diameter, 180, 90);
                                gc.fillRect(ix + radius, child.padding.height + iy - radius, bounds.width - radius, radius);
                                gc.fillRect(ix, iy, child.padding.width, child.padding.height - radius);
                            } else if (layoutMode == 48) {
                                int diameter = radius * 2;
                                gc.fillArc(ix + child.padding.width - diameter, iy, diameter, diameter, 0, 90);
                                gc.fillRect(ix + child.padding.width - radius, iy + radius, radius, bounds.height - radius);
                                gc.fillRect(ix, iy, child.padding.width - radius, child.padding.height);
                            }
                        } else {
                            gc.fillRect(ix, iy, child.padding.width, child.padding.height);
                        }
                    } else {
                        if (layoutMode == 32 || layoutMode == 48) {
                            int diameter = radius * 2;
                            gc.fillArc(ix, iy, diameter, diameter, 90, 90);
                            gc.fillRect(ix + radius, iy, child.padding.width - radius, radius);
                            gc.fillRect(ix, iy + radius, child.padding.width, child.padding.height - radius);
                        }
                    }
                    // The open child gets the selection bitmap behind its icon, offset down by one
                    // line height like the icon itself.
                    if (parent.sibling == child) {
                        String selectedHint = child.hint;
                        if (selectedHint != null && !selectedHint.equals("")) {
                            BitmapHolder icon = selectionIcon;
                            if (icon != null) {
                                gc.drawBitmap(icon, (itemWidth - icon.getWidth()) / 2 + ix, iy - (selectionIcon.getHeight() - baseHeight) / 2 + GameEngine.lineHeight, 20);
                            }
                        }
                    }
                    if (parent != rootItem) {
                        gc.setFillColor(8421504);
                    }
                    String itemHint = child.hint;
                    if (itemHint != null && !itemHint.equals("")) {
                        // A hint starting with a slash is used as a full image path. Any other
                        // hint is joined to the skin's image path. The grid and the overlay
                        // drawing resolve hints the same way.
                        BitmapHolder bmp = GameEngine.getCachedImage(child.hint.startsWith("/") ? child.hint : GameEngine.skin.imagePath + child.hint);
                        if (bmp != null) {
                            gc.drawBitmapScaled(bmp, ix + (itemWidth - baseWidth) / 2, iy + GameEngine.lineHeight, baseWidth, baseHeight, 20);
                        }
                    } else {
                        gc.setFillColor(8421504);
                        // Dividers go only between entries, so the first entry has none. They are
                        // vertical in layout 48 and horizontal in every other layout.
                        if (i > 0) {
                            int lineX = ix + 1;
                            if (layoutMode == 48) {
                                gc.drawLine(lineX, iy + 1, lineX, bounds.height + iy - 2);
                            } else {
                                gc.drawLine(lineX, iy, child.padding.width + ix - 2, iy);
                            }
                        }
                    }
                    String text = child.getDisplayText();
                    String textHint = child.hint;
                    int selectedColor = 16711680;
                    int textX;
                    int textY;
                    // For icon entries, the open child, visible entries and hidden entries each
                    // get their own caption colour. The caption sits half a line below the icon.
                    if (textHint != null && !textHint.equals("")) {
                        if (parent.sibling == child) {
                            gc.setFillColor(16711680);
                        } else if (child.visible) {
                            gc.setFillColor(fontColor);
                        } else {
                            gc.setFillRgb(160, 160, 160);
                        }
                        gc.setTextStyle(GameEngine.fontOutline);
                        textX = ix + itemWidth / 2;
                        textY = iy + baseHeight + GameEngine.lineHeight + GameEngine.lineHeight / 2;
                    } else {
                        if (parent.sibling != child) {
                            if (!child.visible) {
                                gc.setFillRgb(160, 160, 160);
                            } else {
                                selectedColor = 14737632;
                                gc.setFillColor(selectedColor);
                            }
                        } else {
                            gc.setFillColor(selectedColor);
                        }
                        gc.setTextStyle(GameEngine.titleFont);
                        textX = ix + itemWidth / 2;
                        textY = iy + itemHeight / 2 - GameEngine.titleFont.getLineHeight() / 2;
                    }
                    gc.drawTextAligned(text, textX, textY, 17);
                    MenuItem selected = parent.sibling;
                    // The recursion follows the chain of open submenus, and each level's own
                    // sibling decides whether it goes one level deeper.
                    if (selected != null && child == selected && selected.hasChildren()) {
                        drawTreeLines(gc, parent.sibling);
                    }
                }
            }
            // Leaves the body font set on exit, whatever the entries used.
            gc.setTextStyle(GameEngine.bodyFont);
        }
    }

    /**
     * Paints one page of currentItem's children as a rowCount by columnCount grid over a rounded
     * panel. It starts at scrollOffset and skips disabled entries and separators, so each cell
     * takes the next real entry. While dragOffsetX is non-zero, the neighbouring page is also
     * drawn, offset by a page width so it slides in beside the current one. getItemIndexAt walks
     * cells in the same order and must stay in step with this method.
     */
    void drawGridItems(CanvasPainter gc, MenuItem source, IntRect target) {
        int increment = GameEngine.fontOutline.getLineHeight();
        int textOffset = increment / 2;
        ThemeConfig skin = GameEngine.skin;
        int menuBackground = skin.mainMenuBackground;
        int fontColor = skin.buttonFontColor;
        int panelW = bounds.width;
        int panelH = bounds.height;
        gc.setFillColor(0xd0000000 | menuBackground);
        // The panel extends one font height above the bounds and is outlined with the same rounded
        // shape.
        gc.fillRoundRect(bounds.x, bounds.y - GameEngine.fontHeight, panelW, panelH + GameEngine.fontHeight, GameEngine.fontHeight * 3, GameEngine.fontHeight * 3);
        gc.setFillColor(8421504);
        gc.strokeRoundRect(bounds.x, bounds.y - GameEngine.fontHeight, panelW, panelH + GameEngine.fontHeight, GameEngine.fontHeight * 3, GameEngine.fontHeight * 3);
        gc.setTextStyle(GameEngine.fontOutline);
        int footerHeight = backButton.bounds.height;
        Vector<MenuItem> children = source.children;
        // i walks the children from the page start. It moves past skipped entries and past each
        // entry drawn, not once per cell.
        int i = currentItem.scrollOffset;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                // The icon top centres the icon, plus its caption when labels show, within the
                // cell height.
                int iy = bounds.y + itemHeight * row + (itemHeight - baseHeight - (hideLabels ? 0 : textOffset + increment)) / 2;
                int ix = bounds.x + itemWidth * col + dragOffsetX;
                if (children.size() < columnCount) {
                    // When there are fewer children than columns, the row is centred. Example: 2
                    // children in 3 columns shift each cell by (3-2)*itemWidth/2, which is half a
                    // cell.
                    ix = bounds.x + itemWidth * col + dragOffsetX + (columnCount - children.size()) * itemWidth / 2;
                }
                // The loop skips unusable entries and breaks after drawing one entry, so each cell
                // shows at most one entry. Once the children run out, the remaining cells stay
                // empty.
                while (i < children.size()) {
                    MenuItem child = children.elementAt(i);
                    if (!child.enabled || child.isSeparator()) {
                        i++;
                        continue;
                    }
                    if (currentItem.focusIndex == i) {
                        BitmapHolder icon = selectionIcon;
                        if (icon != null) {
                            gc.drawBitmap(icon, ix + (itemWidth - icon.getWidth()) / 2, iy - (selectionIcon.getHeight() - baseHeight) / 2, 20);
                        }
                    }
                    String itemHint = child.hint;
                    if (itemHint != null && !itemHint.equals("")) {
                        BitmapHolder bmp = GameEngine.getCachedImage(child.hint.startsWith("/") ? child.hint : GameEngine.skin.imagePath + child.hint);
                        if (bmp != null) {
                            gc.drawBitmapScaled(bmp, ix + (itemWidth - baseWidth) / 2, iy, baseWidth, baseHeight, 20);
                        }
                    }
                    if (child.visible) {
                        gc.setFillColor(fontColor);
                    } else {
                        gc.setFillRgb(160, 160, 160);
                    }
                    String text = child.getDisplayText();
                    // With labels shown, hoverText is cleared so the footer falls back to page
                    // dots. With labels hidden, the focused entry's caption goes to the footer.
                    if (!hideLabels) {
                        gc.drawTextAligned(text, ix + itemWidth / 2, iy + baseHeight + textOffset, 17);
                        text = null;
                        hoverText = text;
                    } else if (currentItem.focusIndex == i) {
                        hoverText = text;
                    }
                    i++;
                    break;
                }
            }
        }
        // Neighbouring page slides in while the grid is being dragged
        int offset = dragOffsetX;
        if (offset != 0) {
            MenuItem current = currentItem;
            // A positive drag, with the finger moving right, reveals the previous page. A negative
            // drag reveals the next page.
            int nextPageOffset = current.scrollOffset + (offset > 0 ? -current.pageSize : current.pageSize);
            // No neighbour is drawn past either end of the list.
            if (nextPageOffset >= 0 && nextPageOffset < current.getItemCount()) {
                // Example: a pageSize of 6 in 2 rows gives 6*itemWidth/2, which is 3 cell widths
                // and equals one page of 3 columns, so the neighbouring page sits directly beside
                // the current one.
                int pixelOffset = (nextPageOffset - currentItem.scrollOffset) * itemWidth / rowCount;
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        int iy = bounds.y + itemHeight * row + (itemHeight - baseHeight - (hideLabels ? 0 : textOffset + increment)) / 2;
                        int ix = bounds.x + itemWidth * col + dragOffsetX + pixelOffset;
                        while (nextPageOffset < children.size()) {
                            MenuItem child = children.elementAt(nextPageOffset);
                            if (!child.enabled || child.isSeparator()) {
                                nextPageOffset++;
                                continue;
                            }
                            if (currentItem.focusIndex == nextPageOffset) {
                                BitmapHolder icon = selectionIcon;
                                if (icon != null) {
                                    gc.drawBitmap(icon, ix + (itemWidth - icon.getWidth()) / 2, iy - (selectionIcon.getHeight() - baseHeight) / 2, 20);
                                }
                            }
                            String itemHint = child.hint;
                            if (itemHint != null && !itemHint.equals("")) {
                                BitmapHolder bmp = GameEngine.getCachedImage(child.hint.startsWith("/") ? child.hint : GameEngine.skin.imagePath + child.hint);
                                if (bmp != null) {
                                    gc.drawBitmapScaled(bmp, ix + (itemWidth - baseWidth) / 2, iy, baseWidth, baseHeight, 20);
                                }
                            }
                            if (child.visible) {
                                gc.setFillColor(fontColor);
                            } else {
                                gc.setFillRgb(160, 160, 160);
                            }
                            String text = child.getDisplayText();
                            if (!hideLabels) {
                                gc.drawTextAligned(text, ix + itemWidth / 2, iy + baseHeight + textOffset, 17);
                                hoverText = null;
                            } else if (currentItem.focusIndex == nextPageOffset) {
                                hoverText = text;
                            }
                            nextPageOffset++;
                            break;
                        }
                    }
                }
            }
        }
        gc.setTextStyle(GameEngine.bodyFont);
    }

    /**
     * Paints the text list used by every mode other than 2 and 3 when icons are not shown. It
     * draws a box over area, a pointer triangle toward position for a balloon, and then one row
     * for each enabled child on the current page. Rows carry separators, a focus highlight, index
     * numbers on non-touch screens, and an arrow for entries with children in mode 0. Colours come
     * from the skin when one is loaded and from engine defaults otherwise.
     */
    void drawListItems(CanvasPainter gc, MenuItem menu, IntRect area) {
        int panelBg = GameEngine.backgroundColor;
        int highlight = GameEngine.highlightColor;
        int highlightText = GameEngine.highlightTextColor;
        ThemeConfig skin = GameEngine.skin;
        int disabledColor;
        int enabledColor;
        if (skin != null) {
            int footerColor = skin.listMenuBackground;
            int buttonColor = skin.buttonFontColor;
            disabledColor = skin.buttonDisabledFontColor;
            panelBg = skin.listMenuBackground;
            int titleBg = skin.listMenuTitleBgColor;
            enabledColor = skin.listMenuFontColor;
            highlight = skin.listMenuFocusBgColor;
            highlightText = skin.listMenuFocusFontColor;
        } else {
            disabledColor = 10526880;
            enabledColor = 0;
        }
        int menuX = area.x - 1;
        int menuY = area.y;
        int menuW = area.width + 1;
        int menuH = area.height;
        gc.setTextStyle(font);
        int step = getRowGap();
        gc.setFillColor(panelBg);
        // Mode 0 fills the box plainly. Other modes use the shared panel background and take the
        // panel colour for the triangle drawn below.
        if (viewMode == 0) {
            gc.fillRect(menuX, menuY, menuW, menuH);
        } else {
            panelBg = GameEngine.panelColor;
            FileUtil.drawPanelBackground(gc, menuX, menuY, menuW, menuH);
        }
        gc.setFillColor(14737632);
        gc.strokeRect(menuX, menuY, menuW, menuH);
        int align = alignFlags;
        // Pointer triangle towards the anchor position
        if ((align & 0xf) != 5 && ((align & 3) == 1 || (align & 0xc) == 4) && viewMode != 0) {
            int size = GameEngine.fontHeight;
            int[] pts = new int[6];
            int cx = position.x;
            int cy = position.y;
            // All three points start at the anchor, and each axis's bits move some of them by one
            // font height.
            pts[0] = cx;
            pts[1] = cy;
            pts[2] = cx;
            pts[3] = cy;
            pts[4] = cx;
            pts[5] = cy;
            int alignH = align & 3;
            if (alignH != 0) {
                if (alignH == 2) {
                    pts[0] = cx + size;
                    pts[3] = cy - size;
                    pts[5] = cy + size;
                }
            } else {
                pts[0] = cx - size;
                pts[3] = cy - size;
                pts[5] = cy + size;
            }
            // Example: align 4 (horizontal bits 0) gives a tip at (cx-size, cy) and a base from
            // (cx, cy-size) to (cx, cy+size), a triangle pointing left from the anchor.
            int alignV = align & 0xc;
            if (alignV != 0) {
                if (alignV == 8) {
                    pts[1] = cy + size;
                    pts[2] = cx - size;
                    pts[4] = cx + size;
                }
            } else {
                pts[1] = cy - size;
                pts[2] = cx - size;
                pts[4] = cx + size;
            }
            gc.setFillColor(panelBg);
            gc.fillTriangle(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
            gc.setFillColor(14737632);
            // Only the two sides meeting at the tip are outlined, leaving the base open against
            // the panel.
            gc.drawLine(pts[0], pts[1], pts[2], pts[3]);
            gc.drawLine(pts[0], pts[1], pts[4], pts[5]);
        }
        Vector<MenuItem> children = menu.children;
        int rowCount = 0;
        // Walks at most pageSize positions from scrollOffset. A disabled entry uses up a position
        // but gets no row. The local rowCount shadows the grid field and counts the rows drawn
        // here.
        for (int i = 0; i < currentItem.pageSize; i++) {
            int currentItemIndex = i + currentItem.scrollOffset;
            if (currentItemIndex >= children.size()) {
                break;
            }
            MenuItem child = children.elementAt(currentItemIndex);
            if (!child.enabled) {
                continue;
            }
            int rowY = menuY + rowCount * step + 1;
            if (child.isSeparator()) {
                gc.setFillColor(disabledColor);
                int lineY = rowY + 1 + step / 2;
                PathDrawer.drawLine(gc, menuX, lineY, menuX + menuW, lineY, GameEngine.fontHeight / 6 + 1);
            } else {
                // The focus highlight is a rounded bar one body line tall, centred in the row, and
                // it is drawn only when isSupportedPlatform returns false.
                if (currentItem.focusIndex == currentItemIndex && !GameEngine.isSupportedPlatform()) {
                    gc.setFillColor(highlight);
                    int size = GameEngine.bodyFont.getLineHeight() + 2;
                    int half = size / 2;
                    gc.fillRoundRect(menuX + size / 4, rowY + step / 2 - half, menuW - half, size, half, half);
                    gc.setFillColor(highlightText);
                } else if (child.visible) {
                    gc.setFillColor(enabledColor);
                } else {
                    gc.setFillColor(disabledColor);
                }
                int textX = GameEngine.fontHeight * 2 + menuX;
                String text = child.getDisplayText();
                // Non-touch screens prefix a one-based number that matches the number keys, so
                // entry 0 shows as "1.".
                if (!GameEngine.isTouchScreen()) {
                    text = currentItemIndex + 1 + ". " + text;
                }
                gc.drawTextAligned(text, textX, rowY + (step - font.getLineHeight()) / 2, 20);
            }
            if (child.hasChildren() && viewMode == 0) {
                // Example: with a step of 64, arrowSize is 16, the arrow's back edge runs from
                // rowY+18 to rowY+46, and the tip reaches (16-2)*1.732 = 24 pixels to the right,
                // roughly an equilateral shape.
                int arrowX = menuX + menuW - step;
                int arrowSize = step / 4;
                gc.fillTriangle(arrowX, rowY + arrowSize + 2,
                    arrowX, rowY + step - arrowSize - 2,
                    arrowX + (int) ((arrowSize - 2) * 1.732), rowY + step / 2);
            }
            rowCount++;
            // The divider under a row is skipped when another row would not fit below it, so no
            // line is drawn against the bottom edge.
            if (rowY + step * 2 < menuY + menuH) {
                gc.setFillColor(6316128);
                int lineY = rowY + step;
                PathDrawer.drawLine(gc, menuX + 1, lineY, menuX + menuW - 1, lineY, GameEngine.fontHeight / 6 + 1);
            }
        }
    }

    /**
     * Each docking restarts the idle timing, returns to the root level, and keeps the top-left
     * corner at least 2 pixels in before the base class docks the view.
     */
    @Override
    public void applyDocks() {
        lastTick = GameEngine.startTime;
        resetToRoot();
        if (bounds.x < 2) {
            bounds.x = 2;
        }
        if (bounds.y < 2) {
            bounds.y = 2;
        }
        super.applyDocks();
    }

    /**
     * Paints mode 3. It draws a rounded panel, then target's enabled children at their padding
     * cells, each with its icon or an outlined box, and captions coloured by selection and
     * visibility. It then recurses into target.sibling when that entry has children.
     */
    void drawTree(CanvasPainter tree, MenuItem target) {
        ThemeConfig skin = GameEngine.skin;
        int menuBg = skin.mainMenuBackground;
        int fontColor = skin.buttonFontColor;
        tree.setFillColor(0xa0000000 | menuBg);
        int mw = bounds.width;
        int mh = bounds.height;
        tree.fillRoundRect(bounds.x, bounds.y, mw, mh, GameEngine.fontHeight * 3, GameEngine.fontHeight * 3);
        tree.setFillColor(8421504);
        tree.strokeRoundRect(bounds.x, bounds.y, mw, mh, GameEngine.fontHeight * 3, GameEngine.fontHeight * 3);
        tree.setTextStyle(GameEngine.fontOutline);
        Vector<MenuItem> children = target.children;
        for (int i = 0; i < children.size(); i++) {
            tree.setTextStyle(GameEngine.fontOutline);
            MenuItem child = children.elementAt(i);
            int iy = bounds.y + child.padding.y - scrollY;
            int ix = bounds.x + child.padding.x - scrollX;
            if (child.enabled) {
                if (target.sibling == child) {
                    BitmapHolder icon = selectionIcon;
                    if (icon != null) {
                        tree.drawBitmap(icon, ix + (itemWidth - icon.getWidth()) / 2, iy - (selectionIcon.getHeight() - baseHeight) / 2 + GameEngine.lineHeight, 20);
                    }
                }
                String itemHint = child.hint;
                if (itemHint != null && !itemHint.equals("")) {
                    BitmapHolder bmp = GameEngine.getCachedImage(child.hint.startsWith("/") ? child.hint : GameEngine.skin.imagePath + child.hint);
                    if (bmp != null) {
                        tree.drawBitmapScaled(bmp, ix + (itemWidth - baseWidth) / 2, iy + GameEngine.lineHeight, baseWidth, baseHeight, 20);
                    }
                } else {
                    tree.setFillColor(8421504);
                    // Entries without an icon get an outlined box one pixel inside their cell
                    // instead.
                    tree.strokeRect(ix + 1, iy + 1, child.padding.width - 2, child.padding.height - 2);
                }
                if (target.sibling == child) {
                    tree.setFillColor(0);
                } else if (child.visible) {
                    tree.setFillColor(fontColor);
                } else {
                    tree.setFillRgb(160, 160, 160);
                }
                String text = child.getDisplayText();
                int textX;
                int textY;
                if (child.hint != null && !child.hint.equals("")) {
                    textX = ix + itemWidth / 2;
                    textY = iy + baseHeight + GameEngine.lineHeight + GameEngine.lineHeight / 2;
                } else {
                    textX = ix + itemWidth / 2;
                    // Entries without an icon centre one outline-font line in the cell.
                    textY = iy + itemHeight / 2 - GameEngine.fontOutline.getLineHeight() / 2;
                }
                tree.drawTextAligned(text, textX, textY, 17);
            }
        }
        MenuItem selected = target.sibling;
        if (selected != null && selected.hasChildren()) {
            drawTree(tree, target.sibling);
        }
        tree.setTextStyle(GameEngine.bodyFont);
    }

    /**
     * Draws the body for the current mode, clipped to the root view. For mode 0 it then draws a
     * footer bar across the bottom of the parent's view rect with the two buttons. The footer
     * shows hoverText in brackets if set, otherwise page dots while icons are shown, and otherwise
     * startTime formatted by DateUtil.
     */
    @Override
    public void drawBackground(CanvasPainter gc) {
        if (!drawable) {
            return;
        }
        IntRect rect = bounds;
        SlideTween tween = transition;
        if (tween != null) {
            rect = tween.buildRect();
        }
        gc.saveCanvas();
        IntRect overlayRect = getRootView().bounds;
        // The clip spans the whole root view, so parts drawn outside the view's own bounds, such
        // as the grid panel above its top or a submenu at negative offsets, still show.
        gc.clipRect(0, 0, overlayRect.width, overlayRect.height);
        if (viewMode == 3) {
            drawTree(gc, rootItem);
        } else if (viewMode == 2) {
            drawTreeLines(gc, rootItem);
        } else if (browseMode != 0 && GameEngine.skin != null) {
            drawGridItems(gc, currentItem, rect);
        } else {
            // The grid needs the skin, so without one browseMode is set to 0 and the view stays on
            // the text list from then on.
            browseMode = 0;
            drawListItems(gc, currentItem, rect);
        }
        gc.restoreCanvas();
        if (viewMode == 0) {
            int borderColor = GameEngine.backgroundColor;
            int bgColor = GameEngine.highlightColor;
            int footerHeight = backButton.bounds.height + 1;
            IntRect viewRect = getParentView().getViewRect();
            int barTop = viewRect.height - footerHeight;
            int barWidth = viewRect.width;
            int textColor = GameEngine.highlightTextColor;
            ThemeConfig skin = GameEngine.skin;
            if (skin != null) {
                borderColor = skin.listBorderColor;
                bgColor = skin.listMenuBackground;
            }
            gc.setFillColor(borderColor);
            gc.drawLine(1, barTop, barWidth - 2, barTop);
            gc.setFillColor(bgColor);
            gc.fillRect(1, barTop, barWidth - 2, footerHeight);
            String hint = hoverText;
            gc.setFillColor(textColor);
            if (hint == null) {
                if (browseMode != 0) {
                    // Page indicator dots
                    int dotSize = footerHeight / 3;
                    // Example: 14 entries with a pageSize of 6 make ceil(14/6) = 3 dots, and a
                    // scrollOffset of 6 lights the second dot.
                    int pageCount = (int) Math.ceil(currentItem.getItemCount() * 1.0 / currentItem.pageSize);
                    // Each dot and its gap take dotSize*2, so starting dotSize*pageCount left of
                    // the middle centres the row of dots.
                    int dotX = barWidth / 2 - dotSize * pageCount;
                    if (pageCount > 1) {
                        for (int d = 0; d < pageCount; d++) {
                            gc.setFillColor(d == currentItem.scrollOffset / currentItem.pageSize ? 16777215 : 8421504);
                            gc.fillArc(dotSize / 2 + (dotX + d * dotSize * 2), barTop + dotSize, dotSize, dotSize, 0, 360);
                        }
                    }
                } else {
                    hint = DateUtil.formatDateTime(GameEngine.startTime, false, true, true, false);
                }
            } else {
                hint = "[ " + hint + " ]";
            }
            if (hint != null) {
                gc.drawTextAligned(hint, barWidth / 2, barTop + 1, 17);
            }
            backButton.drawBackground(gc);
            okButton.drawBackground(gc);
        }
    }

    /**
     * Turns a screen point into view-local coordinates that include the scroll, then tests the
     * open submenu's cells before the root's, because submenu cells are drawn on top of the strip.
     * Only these two levels are searched. Returns null when no cell holds the point.
     */
    MenuItem findItemAt(int x, int y) {
        x += scrollX;
        y += scrollY;
        x -= bounds.x;
        y -= bounds.y;
        MenuItem focusedParent = rootItem.sibling;
        if (focusedParent != null && focusedParent.getItemCount() > 0) {
            MenuItem parent = rootItem.sibling;
            for (int i = 0; i < parent.getItemCount(); i++) {
                if (parent.getItem(i).padding.containsPoint(x, y)) {
                    return parent.getItem(i);
                }
            }
        }
        MenuItem parent = rootItem;
        for (int i = 0; i < parent.getItemCount(); i++) {
            if (parent.getItem(i).padding.containsPoint(x, y)) {
                return parent.getItem(i);
            }
        }
        return null;
    }

    /**
     * Maps a screen point to an index in currentItem's children, or -1. In grid mode it repeats
     * drawGridItems' walk of cells from scrollOffset and tests whole cells with strict bounds,
     * while mode 3 tests the padding cells. In list mode it turns the y offset into a drawn row
     * and lets findSelectableIndex map that row to an entry.
     */
    public int getItemIndexAt(int x, int y) {
        int rowHeight = getRowGap();
        if (browseMode != 0 && GameEngine.skin != null) {
            if (viewMode == 3) {
                Vector<MenuItem> children = currentItem.children;
                int localX = x - bounds.x;
                int localY = y - bounds.y;
                for (int i = 0; i < children.size(); i++) {
                    MenuItem item = children.elementAt(i);
                    if (item.enabled && item.padding.containsPoint(localX, localY)) {
                        return i;
                    }
                }
                return -1;
            }
            MenuItem browseParent = currentItem;
            Vector<MenuItem> children = browseParent.children;
            int i = browseParent.scrollOffset;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    int itemY = bounds.y + itemHeight * row;
                    int itemX = bounds.x + itemWidth * col + dragOffsetX;
                    // Centres a row that has fewer children than columns, as drawGridItems does,
                    // so hits line up with what is drawn.
                    if (columnCount > children.size()) {
                        int left = bounds.x + itemWidth * col + dragOffsetX;
                        itemX = (columnCount - children.size()) * itemWidth / 2 + left;
                    }
                    while (i < children.size()) {
                        MenuItem child = children.elementAt(i);
                        if (!child.enabled || child.isSeparator()) {
                            i++;
                            continue;
                        }
                        if (x > itemX && x < itemX + itemWidth && y > itemY && y < itemY + itemHeight) {
                            return i;
                        }
                        i++;
                        break;
                    }
                }
            }
            return -1;
        }
        int top = bounds.y;
        if (y > top && y < bounds.height + top) {
            int left = bounds.x;
            if (x > left && x < left + bounds.width) {
                // Example: with a rowHeight of 64 and bounds.y of 400, a tap at y 500 gives
                // (500-400-2)/64 = 1, the second drawn row.
                int row = (y - top - 2) / rowHeight;
                return findSelectableIndex(row);
            }
        }
        return -1;
    }

    /**
     * Width of the widest label on this level plus four font heights of padding. Labels are
     * numbered on non-touch screens, as list rows are. Returns 0 for an empty level.
     */
    int measureContentWidth() {
        int padding = GameEngine.fontHeight * 4;
        int panelW = 0;
        for (int i = 0; i < currentItem.getItemCount(); i++) {
            String content;
            if (GameEngine.isTouchScreen()) {
                content = currentItem.getItem(i).getDisplayText();
            } else {
                content = i + ". " + currentItem.getItem(i).getDisplayText();
            }
            int w = font.measureString(content) + padding;
            if (w > panelW) {
                panelW = w;
            }
        }
        return panelW;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Runs each update. While the last docking is recent it resets the idle timer, then steps the
     * slide tween and applies any mode 2 fling. A fling moves the scroll by half the velocity
     * times the elapsed seconds. It stops 300 ms after release or once the scroll passes half a
     * view beyond either end, and the scroll is clamped to the same range isBeyond uses.
     */
    @Override
    public void recordTouchTime() {
        if (viewMode != 3 && rootView != null && GameEngine.startTime - lastTick < 300000L) {
            GameEngine.resetIdleTimer();
        }
        SlideTween tween = transition;
        if (tween != null) {
            if (!tween.advance()) {
                transition = null;
            }
            ScreenRoot root = rootView;
            if (root != null) {
                root.invalidate();
            }
        }
        int maxScroll = 0;
        if (scrollVelocityY != 0) {
            long now = System.currentTimeMillis();
            int deltaMs = (int) (now - lastFrameTime);
            int sinceRelease = (int) (now - lastDragTime);
            // Example: a velocity of 2000 over 20 ms moves scrollY by 2000/2*20/1000 = 20 pixels
            // against the finger. Integer division means a velocity of 40 over 20 ms moves
            // nothing.
            scrollY = scrollY - scrollVelocityY / 2 * deltaMs / 1000;
            if (sinceRelease > 300 || scrollY < -bounds.height / 2 || scrollY > itemHeight * rootItem.getItemCount() + bounds.height / 2) {
                scrollVelocityY = 0;
            }
            int height = bounds.height;
            // The upper limit leaves half a view of space after the last item. It is 0 when the
            // content is shorter than half the view.
            int limit = rootItem.getItemCount() * itemHeight - height / 2;
            if (limit >= 0) {
                maxScroll = limit;
            }
            if (scrollY > maxScroll) {
                scrollY = maxScroll;
            }
            if (maxScroll == 0) {
                // Example: 3 items of 50 in a 400 pixel view give a limit of -50, so maxScroll is
                // 0 and scrollY is held between 150-400 = -250 and 0.
                if (scrollY < rootItem.getItemCount() * itemHeight - bounds.height) {
                    scrollY = rootItem.getItemCount() * itemHeight - bounds.height;
                }
            } else if (scrollY < -height / 2) {
                scrollY = -height / 2;
            }
            invalidate();
        } else if (scrollVelocityX != 0) {
            long now = System.currentTimeMillis();
            int deltaMs = (int) (now - lastFrameTime);
            int sinceRelease = (int) (now - lastDragTime);
            scrollX = scrollX - scrollVelocityX / 2 * deltaMs / 1000;
            if (sinceRelease > 300 || scrollX < -bounds.width / 2 || scrollX > itemWidth * rootItem.getItemCount() + bounds.width / 2) {
                scrollVelocityX = 0;
            }
            int width = bounds.width;
            int limit = rootItem.getItemCount() * itemWidth - width / 2;
            if (limit >= 0) {
                maxScroll = limit;
            }
            if (scrollX > maxScroll) {
                scrollX = maxScroll;
            }
            if (maxScroll == 0) {
                if (scrollX < rootItem.getItemCount() * itemWidth - bounds.width) {
                    scrollX = rootItem.getItemCount() * itemWidth - bounds.width;
                }
            } else if (scrollX < -width / 2) {
                scrollX = -width / 2;
            }
            invalidate();
        }
        // Recorded after the fling step, so the next call measures only its own interval.
        lastFrameTime = System.currentTimeMillis();
        super.recordTouchTime();
    }

    public IntPoint getPosition() {
        return position;
    }

    /**
     * Turns a drawn row number into a child index by counting enabled entries from scrollOffset
     * within one page, the same way drawListItems lays out rows. Returns -1 for rows past the
     * page, for hidden entries and for separators, so these cannot be picked by touch. Example:
     * with scrollOffset 0 and entry 1 disabled, row 0 maps to index 0 and row 1 maps to index 2.
     */
    int findSelectableIndex(int row) {
        if (currentItem.getItemCount() > row) {
            int visibleRow = -1;
            for (int index = currentItem.scrollOffset; index < currentItem.getItemCount(); index++) {
                MenuItem current = currentItem;
                if (index >= current.scrollOffset + current.pageSize) {
                    return -1;
                }
                MenuItem item = current.children.elementAt(index);
                if (item.enabled) {
                    visibleRow++;
                }
                if (row == visibleRow) {
                    if (item.visible && !item.isSeparator()) {
                        return index;
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    public MenuItem getRootItem() {
        return rootItem;
    }

    /**
     * Gives both footer buttons the list font so they match the rows.
     */
    void applyFont() {
        backButton.setFont(font);
        okButton.setFont(font);
    }

    /**
     * Attaches the view to the engine's display view, which then lays it out and shows it.
     */
    public void requestRelayout() {
        GameEngine.displayView.attachView(this, true);
    }

    /**
     * Opens a balloon at a point. setViewMode(1) sets the alignment to 5, so the caller's
     * alignment must be applied after it, and the position is set after both so the layout uses
     * them.
     */
    public void openAt(int x, int y, int align, PanelView owner) {
        setViewMode(1);
        setAlignFlags(align);
        setPosition(x, y);
        openInWindow(owner);
    }

    public void openInWindow(PanelView owner) {
        this.owner = owner;
        requestRelayout();
    }

    /**
     * Acts on an index into currentItem. An entry with children becomes the new level, with its
     * parent set to the old level so the back key returns there. A leaf takes focus and goes to
     * its own listener, or else the view's. An index of -1 cancels: it sends null to the view's
     * listener and turns off the overlay. Any other out-of-range index is ignored, so number keys
     * past the list do nothing. The Callbacks are not run on this path.
     */
    void selectIndex(int idx) {
        GameEngine.displayView.setInteracted(true);
        rootView.invalidate();
        if (currentItem.getItemCount() > idx && idx >= 0) {
            if (currentItem.getItem(idx).hasChildren()) {
                // The inner assignment sets the child's parent to the current level and yields
                // that level, whose idx-th child then becomes current.
                currentItem = (currentItem.getItem(idx).parent = currentItem).getItem(idx);
                refreshBounds();
                relayoutAndRedraw();
                return;
            }
            currentItem.moveFocusTo(idx);
            NamedItem item = currentItem.getItem(idx);
            Listener cb = item.listener;
            // With closeOnSelect off, or in mode 3, the view stays open after a selection. Else it
            // closes before the command runs, so that a dialog the command waits on is not drawn
            // under it.
            if (closeOnSelect && viewMode != 3) {
                close();
            }
            // The entry's own listener takes priority, and the view's listener is used only when
            // the entry has none.
            if (cb != null || (cb = listener) != null) {
                cb.onEvent(item);
            }
            return;
        } else {
            if (idx != -1) {
                return;
            }
            Listener cb = listener;
            if (cb != null) {
                cb.onEvent(null);
            }
            getRootView().setOverlayActive(false);
            active = false;
            if (!closeOnSelect || viewMode == 3) {
                return;
            }
        }
        close();
    }

    /**
     * Selection for mode 2. An entry with children toggles as its parent's open submenu, and
     * nothing is fired. A leaf goes to its own listener or the view's, and then every Callback
     * runs. Null cancels as selectIndex(-1) does. The view closes afterwards unless closeOnSelect
     * is off or the mode is 3. An entry with children must have its parent set.
     */
    public void selectItem(MenuItem item) {
        GameEngine.displayView.setInteracted(true);
        if (rootView != null) {
            rootView.invalidate();
        }
        if (item != null) {
            if (item.hasChildren()) {
                MenuItem parentItem = item.parent;
                if (parentItem.sibling == item) {
                    parentItem.sibling = null;
                    return;
                }
                parentItem.sibling = item;
                return;
            }
            Listener target = item.listener != null ? item.listener : listener;
            if (target != null) {
                target.onEvent(item);
            }
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).invoke();
            }
            if (!closeOnSelect || viewMode == 3) {
                return;
            }
        } else {
            if (listener != null) {
                listener.onEvent(null);
            }
            if (getRootView() != null) {
                getRootView().setOverlayActive(false);
                active = false;
            }
            if (!closeOnSelect || viewMode == 3) {
                return;
            }
        }
        close();
    }

    public void setAlignFlags(int flags) {
        alignFlags = flags;
    }

    /**
     * setMode, setLayoutMode, setItemStyle and setFontStyle each only forward to setViewMode.
     */
    public void setMode(int mode) {
        setViewMode(mode);
    }

    public void setLayoutMode(int mode) {
        setViewMode(mode);
    }

    public void setItemStyle(int mode) {
        setViewMode(mode);
    }

    public void setFontStyle(int mode) {
        setViewMode(mode);
    }

    /** The menu level now shown, where callers add entries. */
    public MenuItem getCenter() {
        return currentItem != null ? currentItem : rootItem;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        if (mode == 1) {
            // Balloons default to being centred on the anchor on both axes.
            alignFlags = 5;
        }
    }

    /**
     * Stores the anchor and lays out at once. The layout has no effect until the view has a root
     * view.
     */
    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
        relayout(x, y);
    }

    public void setPositionFrom(IntPoint pos) {
        setPosition(pos.x, pos.y);
    }

    @Override
    public void refresh() {
        // Auto-highlighted views outside mode 3 turn the root view's overlay on each time they
        // refresh.
        if (viewMode != 3 && autoHighlight) {
            getRootView().setOverlayActive(true);
            active = true;
        }
        super.refresh();
    }

    /**
     * Lays out before refreshBounds, the same order setBounds uses.
     */
    public void resetToRoot() {
        currentItem = rootItem;
        refreshLayout();
        refreshBounds();
    }

    /**
     * Handles a point under the pointer. In mode 2 it opens the submenu of the entry under the
     * point, by setting the parent's sibling, and relays out so the submenu cells get positions.
     * In every other mode it moves focus to the entry under the point, and it ignores points
     * outside the bounds. Always returns true.
     */
    @Override
    public boolean isOver(int x, int y) {
        if (viewMode == 2) {
            MenuItem item = findItemAt(x, y);
            if (item != null) {
                MenuItem parent = item.parent;
                // Redraws and relays out only when the open entry changes, since this runs for
                // every point.
                if (parent.sibling != item) {
                    parent.sibling = item;
                    rootView.invalidate();
                    refreshLayout();
                }
            }
        } else {
            if (!bounds.containsPoint(x, y)) {
                return true;
            }
            int idx = getItemIndexAt(x, y);
            if (idx >= 0 && currentItem.focusIndex != idx) {
                currentItem.setFocusIndex(idx);
                rootView.invalidate();
            }
        }
        return true;
    }

    @Override
    public void destroy() {
        getRootItem().destroy();
    }

    /**
     * Handles a drag point. In mode 2 it scrolls the strip by the finger's movement since the
     * previous event: layouts 16 and 48 scroll X, layouts 0 and 32 scroll Y, and any other layout
     * scrolls nothing. The scroll is clamped as the fling is. In every other mode it sets
     * dragOffsetX to the distance from the touch-down point, so the grid follows the finger.
     */
    @Override
    public boolean isBeyond(int x, int y) {
        scroll:
        {
            if (viewMode == 2) {
                int maxScrollY = rootItem.getItemCount() * itemHeight - bounds.height / 2;
                int maxScrollX = rootItem.getItemCount() * itemWidth - bounds.width / 2;
                int width = bounds.width;
                if (maxScrollY < 0) {
                    maxScrollY = 0;
                }
                if (maxScrollX < 0) {
                    maxScrollX = 0;
                }
                int direction = layoutMode;
                vertical:
                {
                    if (direction != 0) {
                        if (direction != 16) {
                            if (direction == 32) {
                                break vertical;
                            }
                            if (direction != 48) {
                                break scroll;
                            }
                        }
                        // Moving the finger left raises scrollX, which brings later entries into
                        // view.
                        if ((scrollX -= x - lastTouchX) > maxScrollX) {
                            scrollX = maxScrollX;
                        }
                        if (maxScrollX == 0) {
                            if (scrollX < rootItem.getItemCount() * itemWidth - bounds.width) {
                                scrollX = rootItem.getItemCount() * itemWidth - bounds.width;
                            }
                        } else if (scrollX < -width / 2) {
                            scrollX = -width / 2;
                        }
                        break scroll;
                    }
                }
                if ((scrollY -= y - lastTouchY) > maxScrollY) {
                    scrollY = maxScrollY;
                }
                if (maxScrollY == 0) {
                    if (scrollY < rootItem.getItemCount() * itemHeight - bounds.height) {
                        scrollY = rootItem.getItemCount() * itemHeight - bounds.height;
                    }
                } else if (scrollY < -bounds.height / 2) {
                    scrollY = -bounds.height / 2;
                }
            } else {
                dragOffsetX = x - touchDownX;
            }
        }
        // Stored in every mode, so the next drag point is measured from here.
        lastTouchX = x;
        lastTouchY = y;
        if (rootView != null) {
            rootView.invalidate();
        }
        return true;
    }

    /**
     * Handles the release. In mode 2 it passes the root view's fling velocity to recordTouchTime,
     * then closes the menu on a clear swipe: leftward for layout 0, upward for 16, rightward for
     * 32 and downward for 48. A clear swipe is longer than swipeThreshold and mostly along that
     * axis. Otherwise it settles the grid: a drag of more than half the width, of two or more
     * cells, or faster than 200 pixels per second slides to the neighbouring page, and anything
     * less springs back to offset 0.
     */
    @Override
    public boolean isWithin(int x, int y) {
        if (viewMode == 2) {
            ScreenRoot p = getRootView();
            if (p != null) {
                if (layoutMode != 32 && layoutMode != 0) {
                    // Layouts other than 32 and 0 scroll horizontally, so they take the X
                    // velocity.
                    scrollVelocityX = p.velocityX;
                } else {
                    scrollVelocityY = p.velocityY;
                }
                lastDragTime = System.currentTimeMillis();
            }
            // A swipe away from the anchor closes the tree menu
            int direction = layoutMode;
            if (direction != 0) {
                if (direction != 16) {
                    if (direction != 32) {
                        if (direction != 48) {
                            return true;
                        }
                        // Example for layout 48: a drag from y 100 to y 200 with 20 pixels of
                        // sideways drift closes the menu when the threshold is under 100, since
                        // 100/2 = 50 exceeds 20.
                        if (lastTouchY - touchDownY <= GameEngine.swipeThreshold || Math.abs(lastTouchY - touchDownY) / 2 <= Math.abs(lastTouchX - touchDownX)) {
                            return true;
                        }
                    } else if (lastTouchX - touchDownX <= GameEngine.swipeThreshold || Math.abs(lastTouchY - touchDownY) * 2 >= Math.abs(lastTouchX - touchDownX)) {
                        return true;
                    }
                } else if (touchDownY - lastTouchY <= GameEngine.swipeThreshold || Math.abs(lastTouchY - touchDownY) / 2 <= Math.abs(lastTouchX - touchDownX)) {
                    return true;
                }
            } else if (touchDownX - lastTouchX <= GameEngine.swipeThreshold || Math.abs(lastTouchY - touchDownY) * 2 >= Math.abs(lastTouchX - touchDownX)) {
                return true;
            }
            close();
            return true;
        }
        int elapsed = (int) (System.currentTimeMillis() - touchDownTime);
        boolean doReset = false;
        // Example: 300 pixels in 500 ms gives 300*1000/500 = 600, which is above 200, so the grid
        // changes page.
        int speed = elapsed > 0 ? Math.abs((x - touchDownX) * 1000 / elapsed) : 0;
        // There is nothing to page before a grid layout, and this check also keeps the division by
        // itemWidth below from dividing by zero.
        if (itemWidth == 0) {
            return true;
        }
        if (Math.abs(dragOffsetX) > bounds.width / 2 || Math.abs(dragOffsetX) / itemWidth >= 2 || speed > 200) {
            MenuItem current = currentItem;
            final int targetOffset = current.scrollOffset + (dragOffsetX > 0 ? -current.pageSize : current.pageSize);
            if (targetOffset >= 0 && targetOffset < current.getItemCount()) {
                // The slide runs on its own thread. It moves dragOffsetX by one font height every
                // 25 ms in the drag's direction until the page is a full width off, then sets the
                // new page offset and clears the drag. The drawing code reads these fields while
                // the thread runs.
                Thread thread = new Thread("MA") {
                    @Override
                    public void run() {
                        try {
                            int tmp = GameEngine.getFontHeight();
                            if (ItemListView.this.dragOffsetX < 0) {
                                tmp *= -1;
                            }
                            while (true) {
                                ItemListView view = ItemListView.this;
                                int offset = view.dragOffsetX;
                                int width = view.bounds.width;
                                if (offset <= -width || offset >= width) {
                                    break;
                                }
                                view.dragOffsetX = offset + tmp;
                                view.invalidate();
                                Thread.sleep(25L);
                            }
                        } catch (Exception e) {
                            GameEngine.logException(e);
                        }
                        ItemListView view = ItemListView.this;
                        view.dragOffsetX = 0;
                        // The page offset changes only after the slide, so the old page stays
                        // drawn until it is fully off screen.
                        view.currentItem.scrollOffset = targetOffset;
                        view.invalidate();
                    }
                };
                thread.start();
            } else {
                // At either end of the list the grid springs back instead of changing page.
                doReset = true;
            }
        } else {
            doReset = true;
        }
        if (doReset) {
            // The spring-back thread moves dragOffsetX toward zero by one font height every 25 ms,
            // then sets it to exactly 0. Example: from 50 with a step of 16 it goes 34, 18, 2 and
            // then 0.
            Thread thread = new Thread("MA") {
                @Override
                public void run() {
                    try {
                        int tmp = GameEngine.getFontHeight();
                        if (ItemListView.this.dragOffsetX < 0) {
                            tmp = -tmp;
                        }
                        while (Math.abs(ItemListView.this.dragOffsetX) > Math.abs(tmp)) {
                            ItemListView view = ItemListView.this;
                            view.dragOffsetX -= tmp;
                            view.invalidate();
                            Thread.sleep(25L);
                        }
                    } catch (Exception e) {
                        GameEngine.logException(e);
                    }
                    ItemListView view = ItemListView.this;
                    view.dragOffsetX = 0;
                    view.invalidate();
                }
            };
            thread.start();
        }
        return true;
    }

    /**
     * Places the two footer buttons in the bottom corners, each sized to its label plus 4 pixels.
     * In mode 0 it then lays the view out again, and in every other mode it makes the whole level
     * one page.
     */
    @Override
    public void setBounds(int boundsX, int boundsY, int width, int height) {
        bounds.setBounds(boundsX, boundsY, width, height);
        getRowGap();
        int bottom = boundsY + height;
        // backButton sits in the bottom-left corner and okButton in the bottom-right.
        backButton.setBounds(boundsX, bottom - font.getLineHeight() - 4,
            font.measureString(backButton.label) + 4, font.getLineHeight() + 4);
        okButton.setBounds(boundsX + width - font.measureString(okButton.label) - 4,
            bottom - font.getLineHeight() - 4,
            font.measureString(okButton.label) + 4, font.getLineHeight() + 4);
        if (viewMode == 0) {
            refreshLayout();
            refreshBounds();
        } else {
            currentItem.pageSize = currentItem.getItemCount();
        }
    }

    /**
     * Handles a key and returns true for every key. The arrows move focus in the list or, in icon
     * mode 1, by rows and columns, sliding a page at the left and right edges. The back key climbs
     * to the parent level, enter selects the focused entry, keys 1 to 9 pick entries 0 to 8, and
     * key 0 picks entry 9. Every key is ignored while a page slide is animating.
     */
    @Override
    public boolean isEnabledIndex(int keyCode) {
        if (animating) {
            return true;
        }
        rootView.invalidate();
        if (keyCode == KeyMapConfig.DOWN_KEY) {
            if (browseMode == 1) {
                // Example: with 3 columns, scrollOffset 6 and focus 10, the focus is in row
                // (10-6)/3 = 1.
                int row = (currentItem.focusIndex - currentItem.scrollOffset) / columnCount;
                if (row < rowCount - 1) {
                    // remaining/columns is the last row that holds an entry, so down moves only
                    // when a row below exists.
                    int remaining = currentItem.getItemCount() - 1 - currentItem.scrollOffset;
                    int columns = columnCount;
                    if (remaining / columns > row) {
                        currentItem.focusIndex += columns;
                        // A jump past the last entry steps back one at a time. Example: with 7
                        // entries, focus 5 and 3 columns, the jump lands on 8 and steps back to 6,
                        // the last entry.
                        while (true) {
                            MenuItem current = currentItem;
                            if (current.focusIndex < current.getItemCount()) {
                                return true;
                            }
                            currentItem.focusIndex--;
                        }
                    }
                }
            } else {
                currentItem.moveDown();
            }
        } else if (keyCode == KeyMapConfig.UP_KEY) {
            if (browseMode != 1) {
                currentItem.moveUp();
                return true;
            }
            MenuItem current = currentItem;
            int focus = current.focusIndex;
            // Up does nothing on the top row of the page.
            if ((focus - current.scrollOffset) / columnCount <= 0) {
                return true;
            }
            current.focusIndex = focus - columnCount;
        } else if (keyCode == KeyMapConfig.LEFT_KEY) {
            if (browseMode != 1) {
                // Outside icon mode, left acts as the back key.
                isEnabledIndex(KeyMapConfig.RIGHT_MENU_KEY);
                return true;
            }
            MenuItem current = currentItem;
            int focus = current.focusIndex;
            int offset = current.scrollOffset;
            // On the left column, left slides to the previous page unless this is the first page.
            if ((focus - offset) % columnCount <= 0) {
                if (offset == 0) {
                    return true;
                }
                animating = true;
                Thread t = new Thread("MA") {
                    @Override
                    public void run() {
                        try {
                            int step = GameEngine.getFontHeight() * 2;
                            while (Math.abs(ItemListView.this.dragOffsetX) < ItemListView.this.bounds.width) {
                                ItemListView view = ItemListView.this;
                                view.dragOffsetX += step;
                                view.invalidate();
                                Thread.sleep(25L);
                            }
                        } catch (Exception e) {
                            GameEngine.logException(e);
                        }
                        ItemListView view = ItemListView.this;
                        MenuItem item = view.currentItem;
                        int pageSize = item.pageSize;
                        item.scrollOffset = item.scrollOffset - pageSize;
                        // Focus lands in the last column of the same row on the previous page.
                        // Example: with a pageSize of 9 and 3 columns, focus 12 becomes 12-(9-2) =
                        // 5.
                        item.focusIndex -= pageSize - (view.columnCount - 1);
                        view.dragOffsetX = 0;
                        view.invalidate();
                        ItemListView.this.animating = false;
                    }
                };
                t.start();
                return true;
            }
            current.focusIndex = focus - 1;
        } else if (keyCode == KeyMapConfig.RIGHT_KEY_CODE) {
            // Outside icon mode, right enters the focused entry only when it has children.
            if (browseMode != 1) {
                if (!currentItem.getCurrentItem().hasChildren()) {
                    return true;
                }
                selectIndex(currentItem.focusIndex);
                return true;
            }
            MenuItem current = currentItem;
            int focus = current.focusIndex;
            int offset = current.scrollOffset;
            int columns = columnCount;
            // On the right column, right slides to the next page unless this is the last page.
            if ((focus - offset) % columns >= columns - 1) {
                if (offset + current.pageSize >= current.getItemCount()) {
                    return true;
                }
                animating = true;
                Thread t = new Thread("MA") {
                    @Override
                    public void run() {
                        try {
                            int step = -GameEngine.getFontHeight() * 2;
                            while (Math.abs(ItemListView.this.dragOffsetX) < ItemListView.this.bounds.width) {
                                ItemListView view = ItemListView.this;
                                view.dragOffsetX += step;
                                view.invalidate();
                                Thread.sleep(25L);
                            }
                        } catch (Exception e) {
                            GameEngine.logException(e);
                        }
                        ItemListView view = ItemListView.this;
                        MenuItem item = view.currentItem;
                        int pageSize = item.pageSize;
                        item.scrollOffset = item.scrollOffset + pageSize;
                        // Focus lands in the first column of the same row on the next page, then
                        // moves up a row at a time while it is past the end. Example: with a
                        // pageSize of 9 and 3 columns, focus 5 becomes 5+7 = 12.
                        int newFocus = item.focusIndex + (pageSize + 1 - view.columnCount);
                        while (true) {
                            item.focusIndex = newFocus;
                            MenuItem latest = ItemListView.this.currentItem;
                            if (latest.focusIndex < latest.getItemCount()) {
                                break;
                            }
                            item = ItemListView.this.currentItem;
                            newFocus = item.focusIndex - ItemListView.this.columnCount;
                        }
                        view.dragOffsetX = 0;
                        view.invalidate();
                        ItemListView.this.animating = false;
                    }
                };
                t.start();
                return true;
            }
            // Right stops at the last entry.
            if (focus + 1 >= current.getItemCount()) {
                return true;
            }
            currentItem.focusIndex = currentItem.focusIndex + 1;
        } else {
            int index;
            if (keyCode == KeyMapConfig.RIGHT_MENU_KEY) {
                MenuItem parent = currentItem.parent;
                if (parent != null) {
                    currentItem = parent;
                    relayoutAfterNavigate();
                    return true;
                }
                index = -1;
            } else if (keyCode == KeyMapConfig.ENTER_KEY_CODE || keyCode == KeyMapConfig.LEFT_MENU_KEY) {
                index = currentItem.focusIndex;
            } else if (keyCode == KeyMapConfig.NUM0_KEY) {
                // Key 0 picks the tenth entry, matching the one-based numbers drawn beside the
                // list rows.
                index = 9;
            } else if (keyCode == KeyMapConfig.NUM1_KEY) {
                index = 0;
            } else if (keyCode == KeyMapConfig.NUM2_KEY) {
                selectIndex(1);
                return true;
            } else if (keyCode == KeyMapConfig.NUM3_KEY) {
                index = 2;
            } else if (keyCode == KeyMapConfig.NUM4_KEY) {
                index = 3;
            } else if (keyCode == KeyMapConfig.NUM5_KEY) {
                index = 4;
            } else if (keyCode == KeyMapConfig.NUM6_KEY) {
                index = 5;
            } else if (keyCode == KeyMapConfig.NUM7_KEY) {
                index = 6;
            } else if (keyCode == KeyMapConfig.NUM8_KEY) {
                index = 7;
            } else if (keyCode == KeyMapConfig.NUM9_KEY) {
                index = 8;
            } else {
                return true;
            }
            selectIndex(index);
        }
        return true;
    }

    /**
     * Only auto-highlighted views outside mode 3 switch the overlay off and tell the owner. The
     * owner is told after the base class has disposed the view.
     */
    @Override
    public void dispose() {
        if (viewMode != 3 && autoHighlight) {
            if (getRootView() != null) {
                getRootView().setOverlayActive(false);
                active = false;
            }
            super.dispose();
            PanelView parent = owner;
            if (parent != null) {
                parent.onChildClosed(this);
            }
        } else {
            super.dispose();
        }
    }

    /**
     * At the start of a touch it records the point and time for drag and swipe measurement and
     * stops any fling, then lets the base class handle the point.
     */
    @Override
    public boolean isRightOf(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        touchDownTime = System.currentTimeMillis();
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        return super.isRightOf(x, y);
    }

    @Override
    public boolean isNear(int x, int y) {
        return true;
    }

    /**
     * Decides which points this view claims. It claims none when it is not drawable. For
     * auto-highlighted views outside mode 3 it claims every point in icon mode 1 and otherwise
     * only points inside the bounds. In every other case it claims only points inside the bounds
     * that fall on a strip or overlay cell.
     */
    @Override
    public boolean containsTouch(int x, int y) {
        boolean result = false;
        if (!drawable) {
            return false;
        }
        if (viewMode != 3 && autoHighlight) {
            if (browseMode == 1) {
                return true;
            }
            if (bounds.containsPoint(x, y)) {
                return true;
            }
            return false;
        }
        return bounds.containsPoint(x, y) && findItemAt(x, y) != null ? true : result;
    }

    /**
     * Adding a callback that is already present has no effect.
     */
    public void addListener(Callback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void refreshLayout() {
        relayout(position.x, position.y);
    }

    /**
     * Sets the bounds and item layout for the current mode, anchored at panelX and panelY. Mode 3
     * gets a single row or column of icons placed by alignFlags, and mode 2 gets cell paddings
     * along the docked strip plus the open submenu. Mode 0 gets the bottom list or a bottom icon
     * grid, mode 1 with icons gets a grid around the anchor, and any other case gets a text
     * balloon sized to its rows. It returns without change until a root view exists, and stores
     * the root view it finds in rootView.
     */
    void relayout(int panelX, int panelY) {
        if ((rootView = getRootView()) == null) {
            return;
        }
        int rowGap = getRowGap();
        if (viewMode == 3) {
            int count = rootItem.getItemCount();
            int enabledCount = 0;
            for (int i = 0; i < count; i++) {
                if (rootItem.getItem(i).enabled) {
                    enabledCount++;
                }
            }
            // Cells are at least the icon width plus two line heights, and wider when a label
            // needs more.
            itemWidth = baseWidth + GameEngine.lineHeight * 2;
            for (int i = 0; i < rootItem.getItemCount(); i++) {
                MenuItem menuItem = rootItem.getItem(i);
                if (menuItem.enabled) {
                    int w = GameEngine.fontOutline.measureString(menuItem.getDisplayText());
                    if (itemWidth < w) {
                        itemWidth = w;
                    }
                }
            }
            int stepY = baseHeight + GameEngine.fontOutline.getLineHeight() + GameEngine.lineHeight * 2;
            itemHeight = stepY;
            boolean vertical = gridRowCount == 2;
            if (vertical) {
                // Only enabled entries take a cell, so the panel's size follows enabledCount.
                bounds.height = enabledCount * stepY;
                bounds.width = itemWidth;
            } else {
                bounds.height = stepY;
                bounds.width = enabledCount * itemWidth;
            }
            int alignH = alignFlags & 3;
            if (alignH != 1) {
                if (alignH == 2) {
                    panelX -= bounds.width;
                }
            } else {
                panelX -= bounds.width / 2;
            }
            bounds.x = panelX;
            int alignV = alignFlags & 0xc;
            if (alignV != 4) {
                if (alignV == 8) {
                    panelY -= bounds.height;
                }
            } else {
                panelY -= bounds.height / 2;
            }
            bounds.y = panelY;
            int stepX;
            if (vertical) {
                stepX = 0;
            } else {
                stepX = itemWidth;
                stepY = 0;
            }
            int itemX = 0;
            int itemY = 0;
            // Cells are laid end to end, with padding relative to the view's top-left corner as
            // drawTree expects.
            for (int i = 0; i < count; i++) {
                MenuItem menuItem = rootItem.getItem(i);
                if (menuItem.enabled) {
                    menuItem.setPadding(itemX, itemY, itemWidth, itemHeight);
                    itemX += stepX;
                    itemY += stepY;
                }
            }
            // The overlay never scrolls, so any leftover scroll is cleared.
            scrollY = 0;
            scrollX = 0;
        } else if (viewMode == 2) {
            if (1 == browseMode) {
                if (layoutMode == 32) {
                    int count = rootItem.getItemCount();
                    int itemY = 0;
                    for (int i = 0; i < count; i++) {
                        MenuItem menuItem = rootItem.getItem(i);
                        menuItem.setPadding(0, itemY, itemWidth, itemHeight);
                        itemY += itemHeight;
                        MenuItem selected = rootItem.sibling;
                        if (selected == menuItem && selected.hasChildren()) {
                            // Submenu opens to the left of the selected entry
                            int subCount = rootItem.sibling.getItemCount();
                            // The submenu opens one cell to the left of the strip, with an extra
                            // pixel of gap.
                            int subX = -itemWidth;
                            // Example: for the third entry, itemY is already 3h, so 4 children
                            // start at 3h - h/2 - 2h = h/2, centring the column on that entry.
                            int subY = itemY - itemHeight / 2 - itemHeight * subCount / 2;
                            for (int j = 0; j < subCount; j++) {
                                rootItem.sibling.getItem(j).setPadding(subX - 1, subY, itemWidth, itemHeight);
                                subY += itemHeight;
                            }
                        }
                    }
                    // Centres the column in the view. The value is negative when the column is
                    // shorter than the view, which moves it down.
                    scrollY = (count * itemHeight - bounds.height) / 2;
                } else if (layoutMode == 48) {
                    int count = rootItem.getItemCount();
                    int itemX = 0;
                    for (int i = 0; i < count; i++) {
                        MenuItem menuItem = rootItem.getItem(i);
                        menuItem.setPadding(itemX, 0, itemWidth, itemHeight);
                        itemX += itemWidth;
                        MenuItem selected = rootItem.sibling;
                        if (selected == menuItem && selected.hasChildren()) {
                            // Submenu opens above the selected entry
                            int subCount = rootItem.sibling.getItemCount();
                            int subY = -itemHeight;
                            // Centres the submenu row over the selected entry, clamped so it does
                            // not start left of the strip.
                            int subX = itemX - itemWidth / 2 - itemWidth * subCount / 2;
                            if (subX < 0) {
                                subX = 0;
                            }
                            for (int j = 0; j < subCount; j++) {
                                rootItem.sibling.getItem(j).setPadding(subX, subY, itemWidth, itemHeight);
                                subX += itemWidth;
                            }
                        }
                    }
                    // Centres a strip shorter than the view only while scrollX is 0, so a later
                    // relayout keeps a scroll made by the user.
                    if (scrollX == 0) {
                        if (count * itemWidth < bounds.width) {
                            scrollX = (count * itemWidth - bounds.width) / 2;
                        }
                    }
                }
            }
        } else if (viewMode == 0) {
            if (browseMode == 1) {
                disableIfNarrow();
            }
            // disableIfNarrow may have cleared browseMode, so this second check sees its result.
            if (browseMode == 1) {
                layoutColumns();
            } else {
                // Height for every row plus the footer. Example: 20 rows of 64, plus 2 and a 40
                // pixel footer, need 1322. On an 800 pixel screen, pageSize becomes (800-40)/64 =
                // 11 and the height 11*64+2+40 = 746.
                int y = currentItem.getItemCount() * rowGap + 2 + backButton.bounds.height;
                if (y > GameEngine.getScreenHeight()) {
                    int screenHeight = GameEngine.getScreenHeight();
                    int footerHeight = backButton.bounds.height;
                    y = (currentItem.pageSize = (screenHeight - footerHeight) / rowGap) * rowGap + 2 + footerHeight;
                } else {
                    currentItem.pageSize = currentItem.getItemCount();
                }
                // bounds is replaced by the parent's bounds from clone(), then moved so the list
                // sits on the parent's bottom edge at the measured height and width.
                IntRect area = ((PanelView) getParentView()).bounds.clone();
                bounds = area;
                area.y = area.y + area.height - y;
                area.height = y;
                area.width = measureContentWidth();
            }
        } else if (viewMode == 1 && browseMode == 1) {
            layoutGrid(panelX, panelY);
        } else {
            // Text balloon: its height is 2 plus one row gap for each enabled entry, and its width
            // is the widest label, numbered on non-touch screens, plus four font heights.
            int padding = GameEngine.fontHeight * 2;
            boolean touch = GameEngine.isTouchScreen();
            int height = 2;
            int width = 0;
            for (int i = 0; i < currentItem.getItemCount(); i++) {
                if (currentItem.getItem(i).enabled) {
                    height += rowGap;
                    int w = font.measureString(touch ? currentItem.getItem(i).getDisplayText() : i + ". " + currentItem.getItem(i).getDisplayText()) + padding * 2;
                    if (w > width) {
                        width = w;
                    }
                }
            }
            bounds.width = width;
            bounds.height = height;
            int alignH = alignFlags & 3;
            if (alignH != 1) {
                if (alignH == 2) {
                    panelX -= width;
                }
            } else {
                panelX -= width / 2;
            }
            int alignV = alignFlags & 0xc;
            if (alignV != 4) {
                if (alignV == 8) {
                    panelY -= height;
                }
            } else {
                panelY -= height / 2;
            }
            int rw = getRootView().getViewRect().width;
            int rh = getRootView().getViewRect().height;
            // The balloon is kept inside the root view on the right and bottom. Its left edge is
            // not adjusted; above the top it starts at 2, where docking puts it.
            if (panelX + width < rw) {
                bounds.x = panelX;
            } else {
                bounds.x = rw - width;
            }
            if (panelY >= 0) {
                if (panelY + height < rh) {
                    bounds.y = panelY;
                } else {
                    bounds.y = rh - height;
                }
            } else {
                bounds.y = 2;
            }
            // A balloon shows its whole level on one page.
            currentItem.pageSize = currentItem.getItemCount();
        }
    }

    /**
     * Lays out a near-square grid of every entry around the anchor for the icon balloon, placed by
     * alignFlags and kept inside the root view on the right and bottom, with all entries on one
     * page. Above the top edge, bounds.y keeps its earlier value.
     */
    void layoutGrid(int x, int y) {
        int lineHeight = GameEngine.fontOutline.getLineHeight();
        int textOffset = lineHeight / 2;
        int panelW = getParentView().getViewRect().width;
        int panelH = getParentView().getViewRect().height;
        itemHeight = (showTitles ? lineHeight + baseHeight : baseHeight) + textOffset * 2;
        itemWidth = baseWidth + textOffset * 2;
        // Example: 10 entries give ceil(sqrt 10) = 4 columns and 10/4 = 2 rows, raised to 3
        // because 4*2 is less than 10, so pageSize is 12.
        columnCount = (int) Math.ceil(Math.sqrt(currentItem.getItemCount()));
        rowCount = currentItem.getItemCount() / columnCount;
        if (columnCount * rowCount < currentItem.getItemCount()) {
            rowCount++;
        }
        itemCount = currentItem.pageSize = columnCount * rowCount;
        int gridW = itemWidth * columnCount;
        int gridH = itemHeight * rowCount;
        int alignH = alignFlags & 3;
        if (alignH != 1) {
            if (alignH == 2) {
                x -= gridW;
            }
        } else {
            x -= gridW / 2;
        }
        int alignV = alignFlags & 0xc;
        if (alignV != 4) {
            if (alignV == 8) {
                y -= gridH;
            }
        } else {
            y -= gridH / 2;
        }
        int rootW = getRootView().getViewRect().width;
        int rootH = getRootView().getViewRect().height;
        if (x + gridW < rootW) {
            bounds.x = x;
        } else {
            bounds.x = rootW - gridW;
        }
        if (y >= 0) {
            if (y + gridH < rootH) {
                bounds.y = y;
            } else {
                bounds.y = rootH - gridH;
            }
        }
        bounds.height = gridH;
        bounds.width = gridW;
        refreshBounds();
    }

    /**
     * Lays out the bottom icon grid for mode 0: the full parent width, as many columns as fit, and
     * rows ending above the footer. Without titles it is one row of unlabelled icons. On touch
     * screens the rows shrink to what the entries need. On other screens there are at most 3 rows
     * and, when 3 or more rows fit, at most 3 columns. Labels are dropped when fewer than 3 rows
     * fit, and rows stretch to fill the space.
     */
    void layoutColumns() {
        int f = GameEngine.fontOutline.getLineHeight();
        int textOffset = f / 4;
        int panelW = getParentView().getViewRect().width;
        int panelH = getParentView().getViewRect().height;
        int footerHeight = backButton.bounds.height + 1;
        int gap = textOffset * 2;
        int rowHeight = f + baseHeight + gap;
        boolean titles = showTitles;
        if (!titles) {
            rowHeight = baseHeight + gap;
        }
        itemHeight = rowHeight;
        int available = panelH - footerHeight;
        rowCount = available / rowHeight;
        // itemWidth spreads the leftover width over the columns. Example: 720 pixels wide with 56
        // pixel icons and an 8 pixel gap gives 720/64 = 11 columns of 720/11 = 65 pixels.
        itemWidth = panelW / (columnCount = panelW / (baseWidth + gap));
        if (!titles) {
            rowCount = 1;
            hideLabels = true;
            itemWidth = panelW / (columnCount = panelW / (baseWidth + textOffset));
        } else if (GameEngine.isTouchScreen()) {
            int neededRows = GeoFormat.ceilDiv(currentItem.getItemCount(), columnCount);
            if (neededRows < rowCount) {
                rowCount = neededRows;
            }
        } else {
            int rows = rowCount;
            if (rows >= 3 && columnCount > 3) {
                columnCount = 3;
                itemWidth = panelW / 3;
            }
            // When fewer than three labelled rows fit, labels are hidden and the row height drops
            // to the bare icon, which raises the number of rows that fit.
            if (rows < 3) {
                hideLabels = true;
                rowCount = available / (itemHeight = baseHeight + gap);
            } else {
                hideLabels = false;
            }
            if (rowCount > 3) {
                rowCount = 3;
            }
            // The rows then share the available height evenly.
            itemHeight = available / rowCount;
        }
        itemCount = currentItem.pageSize = columnCount * rowCount;
        bounds.x = getParentView().getViewRect().x;
        bounds.y = getParentView().getViewRect().height - (itemHeight * rowCount + footerHeight);
        // If less than one row of space would be left above the grid, the grid moves to the top.
        if (bounds.y < itemHeight) {
            bounds.y = 0;
        }
        bounds.height = footerHeight + itemHeight * rowCount;
        bounds.width = getParentView().getViewRect().width;
        refreshBounds();
    }

    /**
     * Handles a point that has been picked. Mode 2 selects or toggles the entry under the point
     * and relays out for the changed submenu. In every other mode a hit entry is selected. In mode
     * 0, backButton selects the focused entry, while okButton goes up one level or cancels at the
     * root. Any other point cancels through selectIndex(-1).
     */
    @Override
    public boolean isOutside(int x, int y) {
        if (viewMode == 2) {
            selectItem(findItemAt(x, y));
            refreshLayout();
            return true;
        }
        int newIdx = getItemIndexAt(x, y);
        if (newIdx >= 0) {
            selectIndex(newIdx);
            return true;
        }
        if (viewMode == 0) {
            if (backButton.containsTouch(x, y)) {
                selectIndex(currentItem.focusIndex);
                return true;
            }
            if (okButton.containsTouch(x, y)) {
                MenuItem parent = currentItem.parent;
                if (parent != null) {
                    currentItem = parent;
                    relayoutAfterNavigate();
                } else {
                    selectIndex(-1);
                }
                return true;
            }
        }
        selectIndex(-1);
        return true;
    }

    /**
     * relayoutAndRedraw and relayoutAfterNavigate do the same thing: lay out at the anchor, then
     * repaint the root view.
     */
    void relayoutAndRedraw() {
        relayout(position.x, position.y);
        rootView.invalidate();
    }

    void relayoutAfterNavigate() {
        relayout(position.x, position.y);
        rootView.invalidate();
    }
}
