/*
 * A node of a list or tree view. Each node holds an ordered Vector of children, a parent link, a
 * level one above its parent's, and a widget whose child components (TextItem, IconItem) make up
 * the row content. measureHeight lays the widget out past the number, icon and checkbox columns,
 * and paint draws the row at its bounds shifted up by the scroll offset. Navigation and collection
 * methods follow the expanded flag through isExpanded. The children Vector becomes null when the
 * last child is removed, so readers check for null.
 */
package app.ui2;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import ui.ClickListener;
import ui.Component;
import ui.IconComponent;
import ui.TextComponent;
import app.util.ApiService;
import app.util.IntRect;
import app.util.RetryTimeout;
import geo.coords.PinyinSorter;

import java.util.Vector;

public class TreeNode {
    public IntRect bounds;
    public IntRect checkBounds;
    /**
     * Set to null by removeChild when the last child leaves; addChild, insertBefore and
     * appendChild create it again when needed.
     */
    Vector<TreeNode> children;
    public boolean checked;
    Component widget;
    public boolean numbered; // 是否显示序号
    public int number; // 序号
    boolean enabled;
    public Object attachment;
    public Object userData;
    public String title;
    TreeNode parent;
    public boolean selected;
    /**
     * While set and expired, every refreshToggle call flips enabled.
     */
    RetryTimeout stateSource;
    /**
     * Starts at -1, so the direct children of a parentless root get level 0.
     */
    public int level; // 层级
    public boolean expanded; // 扩展
    public long stamp;
    volatile boolean showIcon;
    /**
     * Each constructor takes the next value as the node's serial, which findBySerial searches by.
     */
    static int nodeCount = 0;
    int serial;
    public int mode;

    private BitmapHolder expandedIcon;
    private BitmapHolder icon; // 正常图标
    public static BitmapHolder collapseIcon, expandIcon;
    /**
     * Loaded on the first setShowIcon(true); layoutWidget and paint read them only while showIcon
     * is set.
     */
    static BitmapHolder checkedIcon, uncheckedIcon;
    public String caption; // 展示名
    public boolean striped;
    public int rowIndex;

    public class TextItem extends TextComponent {
        int lastIndex;

        TextItem() {
            lastIndex = -1;
        }

        /**
         * A null json sends nothing. The text changes only if the request was sent and the
         * response has a "data" item. A failure reading or setting it is logged and leaves the
         * text as it was.
         */
        public void loadData(JsonItem json) {
            if (json == null)
                return;
            ApiService.sendCustom(0L, json, new ResponseListener() {
                @Override
                public void onComplete(Request request) {
                    if (request.sent) {
                        JsonItem data = request.parseResponse().findItem("data");
                        if (data != null)
                            try {
                                TreeNode.TextItem.this.setText(data.getString());
                                return;
                            } catch (Exception exception) {
                                GameEngine.logException(exception);
                            }
                    }
                }
            });
        }
    }

    /**
     * A bitmap component whose click listener is kept as its hit area; getClickListener and
     * getHandler both return it.
     */
    public class IconItem extends IconComponent {
        IconItem(BitmapHolder icon) {
            this.icon = icon;
        }

        public void setImage(BitmapHolder icon) {
            this.icon = icon;
        }

        public void setClickListener(ClickListener listener) {
            setHitArea(listener);
        }

        public ClickListener getClickListener() {
            return getHitArea();
        }

        public ClickListener getHandler() {
            return getHitArea();
        }
    }

    static {
        // Loaded once when the class initialises and shared by every node.
        collapseIcon = GameEngine.getCachedImage("/res/collapse.png");
        expandIcon = GameEngine.getCachedImage("/res/expand.png");
    }

    /**
     * Leaves the widget without children, so getText, setLabel and setLabelAndFlags, which cast
     * the first widget child to TextItem, need one added first, for example with addItem at slot
     * 0.
     */
    public TreeNode() {
        this.stamp = 0L;
        this.title = "";
        this.serial = nodeCount++;
        this.parent = null;
        this.children = new Vector();
        this.checked = false;
        this.showIcon = false;
        this.checkBounds = new IntRect(0, 0, 0, 0);
        this.bounds = null;
        this.level = -1;
        this.userData = null;
        this.attachment = null;
        this.widget = new Component();
        this.enabled = true;
        this.widget.style.backgroundPadding = 65537;
    }

    /**
     * The given level holds only until the node is attached, because attaching sets it to the
     * parent's level plus one.
     */
    public TreeNode(int level) {
        this.stamp = 0L;
        this.title = "";
        this.serial = nodeCount++;
        this.parent = null;
        this.children = new Vector();
        this.checked = false;
        this.showIcon = false;
        this.checkBounds = new IntRect(0, 0, 0, 0);
        this.bounds = null;
        this.level = -1;
        this.userData = null;
        this.attachment = null;
        this.widget = new Component();
        this.enabled = true;
        this.widget.style.backgroundPadding = 65537;
        this.level = level;
    }

    /**
     * The caption goes into the first widget child and into caption, but title stays empty, and
     * sortChildren orders by title.
     */
    public TreeNode(String caption, Object userData) {
        this();
        TextItem textItem = new TextItem();
        textItem.style.borderPadding = 0;
        textItem.text = caption;
        this.widget.appendChild(textItem);
        this.caption = caption;
        this.userData = userData;
    }

    /**
     * Counts nodes in preorder through a counter array shared by the whole recursion, whether or
     * not nodes are expanded. For a root with children A (holding A1) and B, the results are A 0,
     * A1 1, B 2. The root itself and nodes not found both give -1.
     */
    private int findIndex(TreeNode node, int[] counter) {
        int i = 0;
        if (counter == null)
            counter = new int[] { -1 };
        if (node == this)
            return counter[0];
        counter[0] = counter[0] + 1;
        if (hasChildren())
            while (i < this.children.size()) {
                int j = this.children.elementAt(i).findIndex(node, counter);
                if (j >= 0)
                    return j;
                i++;
            }
        return -1;
    }

    /**
     * When child is the last one, the search climbs to this node's own next sibling, so the result
     * is the preorder successor that skips child's subtree; at the end of the tree it is null.
     */
    public TreeNode nextSibling(TreeNode child) {
        if (lastChild() != child)
            return getChild(indexOfChild(child) + 1);
        if (this.parent != null)
            return this.parent.nextSibling(this);
        return null;
    }

    /**
     * Gives the next node in preorder; with visibleOnly set, a collapsed node's children are
     * skipped.
     */
    public TreeNode nextVisible(boolean visibleOnly) {
        if (this.children != null && this.children.size() > 0 && (!visibleOnly || isExpanded()))
            return firstChild();
        if (this.parent != null)
            return this.parent.nextSibling(this);
        return null;
    }

    // 获取上一个同级节点，若为首个子节点则返回父节点
    public TreeNode previousSibling() {
        // This does not descend into the previous sibling's last descendant, so it is not a full
        // preorder predecessor.
        if (this.parent == null)
            return null;
        if (this.parent.firstChild() != this)
            return this.parent.getChild((this.parent.indexOfChild(this) - 1));
        return this.parent;
    }

    public String getText() {
        return ((TextItem) this.widget.firstChild()).text;
    }

    public boolean hasChildren() {
        return (this.children != null && this.children.size() > 0);
    }

    /**
     * Own bounds are tested before the children, and children are searched in order only when this
     * node is expanded; a node whose bounds are null is never hit itself.
     */
    public TreeNode findAt(int x, int y) {
        if (this.bounds != null && this.bounds.containsPoint(x, y))
            return this;
        if (isExpanded() && hasChildren()) {
            for (int b = 0; b < this.children.size(); b++) {
                TreeNode result = this.children.elementAt(b).findAt(x, y);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Any previous parent gives up the node first. Only the node's own level is reset, not its
     * descendants'. An index other than -1 must lie within 0 to the child count.
     */
    public void addChild(int index, TreeNode node) {
        if (this.children == null)
            this.children = new Vector();
        if (node.parent != null)
            node.parent.removeChild(node);
        node.parent = this;
        node.level = this.level + 1;
        if (!this.children.contains(node))
            if (index == -1) {
                this.children.addElement(node);
            } else {
                this.children.insertElementAt(node, index);
            }
    }

    public void insertBefore(TreeNode reference, TreeNode node) {
        if (this.children == null)
            this.children = new Vector();
        if (node.parent != null)
            node.parent.removeChild(node);
        node.parent = this;
        node.level = this.level + 1;
        if (!this.children.contains(node)) {
            int i = this.children.indexOf(reference);
            // A reference that is not a child means the node is appended.
            if (i == -1) {
                this.children.addElement(node);
            } else {
                this.children.insertElementAt(node, i);
            }
        }
    }

    public boolean isExpanded() {
        // A parentless root reports its flag unchanged. Any other node whose flag is set but that
        // has no children clears the flag here, as a side effect of reading it.
        if (this.parent == null || !this.expanded)
            return this.expanded;
        if (this.children == null || this.children.size() == 0)
            this.expanded = false;
        return this.expanded;
    }

    public boolean refreshToggle() {
        boolean flipped;
        if (this.stateSource != null && this.stateSource.isExpired()) {
            this.enabled = !this.enabled;
            flipped = true;
        } else {
            flipped = false;
        }
        // Every expanded child is visited, even after a flip, so all pending toggles in the
        // visible subtree are applied in one pass.
        if (hasChildren() && isExpanded())
            for (int b = 0; b < this.children.size(); b++) {
                if (this.children.elementAt(b).refreshToggle())
                    flipped = true;
            }
        return flipped;
    }

    public void expand() {
        this.expanded = true;
    }

    public boolean isSelected() {
        return this.widget.isDirty();
    }

    public boolean containsPoint(int x, int y) {
        // Converts to coordinates relative to the node's bounds, which must already be set.
        return this.widget.isHitAt(x - this.bounds.x, y - this.bounds.y);
    }

    void relayout() {
        // Does nothing until setBounds has run, and then reuses the current width.
        if (this.bounds != null)
            measureHeight(this.bounds.width);
    }

    // 计算文本区域的左侧偏移并布局
    public void layoutWidget(int width) {
        FontCache fontCache = GameEngine.bodyFont;
        int i = 0;
        // For example, number 3 with "3. " measuring 18, an icon 16 wide and a line height of 4
        // give an offset of 38, so a width of 200 leaves 162 for the widget.
        if (this.numbered)
            i = 0 + fontCache.measureString(String.valueOf(this.number) + ". ");
        if (this.icon != null)
            i += this.icon.getWidth() + GameEngine.lineHeight;
        // Needs checkedIcon, which setShowIcon(true) loads.
        if (this.showIcon)
            i += checkedIcon.getWidth() + GameEngine.getFontHeight() / 2;
        this.widget.bounds.x = i;
        this.widget.bounds.y = 0;
        this.widget.bounds.width = width -= i;
        this.widget.layout(width);
    }

    public void setText(String name) {
        this.widget.removeChild(getWidgetByName(name));
        relayout();
    }

    public void removeFromParent() {
        if (this.parent != null)
            this.parent.removeChild(this);
    }

    public void removeChild(TreeNode node) {
        if (this.children != null) {
            // The parent link is cleared even if node is not in this list. Emptying the list drops
            // it to null and collapses this node.
            node.parent = null;
            this.children.removeElement(node);
            if (this.children.size() == 0) {
                this.children = null;
                this.expanded = false;
            }
        }
    }

    /**
     * Clears parent links throughout the subtree and empties each children Vector but leaves it
     * non-null, unlike removeChild; this node stays in its parent's list.
     */
    public void detachAll() {
        this.parent = null;
        if (this.children != null) {
            for (int b = 0; b < this.children.size(); b++)
                this.children.elementAt(b).detachAll();
            this.children.removeAllElements();
        }
    }

    public void deselect() {
        ((TextItem) this.widget.lastChild()).lineBreak = false;
    }

    // 添加标题项
    public TextItem addItem(int index, String label, int backgroundPadding, int dockMode, String text,
            int textAlign, int textColor, int lastIndex, boolean lineBreak, int fontStyle, int borderPadding,
            int fixedWidth) {
        // Puts the item in widget slot index and replaces whatever is there. The parameters
        // map to: label, backgroundPadding, dockMode, text, textAlign, textColor, lastIndex,
        // lineBreak, fontStyle, borderPadding, fixedWidth. No relayout happens here.
        TextItem textItem = new TextItem();
        textItem.text = text;
        textItem.label = label;
        textItem.style.fontStyle = fontStyle;
        textItem.style.fixedWidth = fixedWidth;
        textItem.style.textAlign = textAlign;
        textItem.style.textColor = textColor;
        textItem.lastIndex = lastIndex;
        textItem.lineBreak = lineBreak;
        textItem.style.backgroundPadding = backgroundPadding;
        textItem.style.dockMode = dockMode;
        textItem.style.borderPadding = borderPadding;
        // Grows the widget's child count to index+1 so setChildAt has a slot to fill.
        if (this.widget.childCount() <= index)
            this.widget.setChildCount(index + 1);
        this.widget.setChildAt(textItem, index);
        return textItem;
    }

    public void addItemWithBounds(int index, String label, int backgroundPadding, int dockMode, String text,
            int textAlign, int textColor, int lastIndex, int fillColor, int borderWidth, boolean lineBreak,
            int fontStyle) {
        // The parameter order differs from addItem: fontStyle comes last, and fillColor
        // and borderWidth come before lineBreak. The border padding and the -1 fixed width
        // are the same as in addEntry.
        TextItem textItem = addItem(index, label, backgroundPadding, dockMode, text, textAlign, textColor,
                lastIndex, lineBreak, fontStyle, 16777472, -1);
        textItem.style.fillColor = fillColor;
        textItem.style.borderWidth = borderWidth;
    }

    public void addEntry(int index, String label, int backgroundPadding, int dockMode, String text,
            int textAlign, int textColor, int lastIndex, boolean lineBreak, int fontStyle) {
        // None of these add variants relays out the node; call relayout or measureHeight
        // afterwards.
        addItem(index, label, backgroundPadding, dockMode, text, textAlign, textColor, lastIndex, lineBreak,
                fontStyle, 16777472, -1);
    }

    public void addEntryWithFlags(int index, String label, int backgroundPadding, int dockMode, String text,
            int textAlign, int textColor, int lastIndex, boolean lineBreak, int fontStyle, int borderPadding) {
        addItem(index, label, backgroundPadding, dockMode, text, textAlign, textColor, lastIndex, lineBreak,
                fontStyle, borderPadding, -1);
    }

    public void addSimpleEntry(int index, String label, String text, int textColor,
            int dockMode, boolean lineBreak) {
        // Uses background padding 0, text align 0, lastIndex -1 and font style -1.
        addItem(index, label, 0, dockMode, text, 0, textColor, -1, lineBreak, -1,
                16777472, -1);
    }

    public void setLabel(String text) {
        TextItem textItem = (TextItem) this.widget.firstChild();
        textItem.text = text;
        // Keeps caption in step with the displayed text.
        this.caption = text;
        relayout();
    }

    public void setLabelAndFlags(String text, int fontColor) {
        TextItem textItem = (TextItem) this.widget.firstChild();
        textItem.text = text;
        textItem.style.textColor = fontColor;
        this.caption = text;
        relayout();
    }

    public TextItem createItem(String label, int backgroundPadding, int dockMode, String text, int textAlign,
            int textColor, int lastIndex, boolean lineBreak, int fontStyle) {
        TextItem textItem = new TextItem();
        textItem.style.fontStyle = fontStyle;
        textItem.text = text;
        textItem.label = label;
        textItem.style.textAlign = textAlign;
        textItem.style.dockMode = dockMode;
        textItem.style.textColor = textColor;
        textItem.lastIndex = lastIndex;
        textItem.lineBreak = lineBreak;
        textItem.style.backgroundPadding = backgroundPadding;
        // Appends after the existing children and leaves the border padding and fixed width at
        // TextItem defaults.
        this.widget.appendChild(textItem);
        return textItem;
    }

    public void setIcon(BitmapHolder bitmapHolder) {
        // The same bitmap is used collapsed and expanded.
        setIcons(bitmapHolder, bitmapHolder);
    }

    public TextItem addChildItem(String label, int backgroundPadding, String text, int textAlign, int textColor,
            int lastIndex, boolean lineBreak, int fontStyle) {
        // The dock mode is fixed at -1.
        return createItem(label, backgroundPadding, -1, text, textAlign, textColor, lastIndex, lineBreak, fontStyle);
    }

    public void addItemAt(String label, int backgroundPadding, String text, int textAlign, int textColor,
            int lastIndex, boolean lineBreak) {
        // The font style is fixed at 1.
        addChildItem(label, backgroundPadding, text, textAlign, textColor, lastIndex, lineBreak, 1);
    }

    public IconItem addIconItem(int index, String label, int backgroundPadding, int dockMode, BitmapHolder icon,
            int textAlign, boolean newline, int w, int h) {
        IconItem item = new IconItem(icon);
        item.label = label;
        item.style.textAlign = textAlign;
        item.lineBreak = newline;
        item.style.backgroundPadding = backgroundPadding;
        item.style.dockMode = dockMode;
        IntRect bounds = item.bounds;
        // The size is set before placement and a relayout follows, unlike the TextItem adders.
        bounds.width = w;
        bounds.height = h;
        if (this.widget.childCount() <= index)
            this.widget.setChildCount(index + 1);
        this.widget.setChildAt(item, index);
        relayout();
        return item;
    }

    public void addItemWithAction(String label, int backgroundPadding, String text, JsonItem json,
            int textAlign, int textColor, int lastIndex, boolean lineBreak, int fontStyle) {
        // The request is sent at once, and the text shown is replaced later if a response arrives.
        addChildItem(label, backgroundPadding, text, textAlign, textColor, lastIndex, lineBreak, fontStyle)
                .loadData(json);
    }

    /**
     * The slot has to hold an IconItem, or the cast throws ClassCastException.
     */
    public void setIconAt(int index, BitmapHolder icon) {
        ((IconItem) getWidgetAt(index)).setImage(icon);
    }

    // 添加图标
    public IconItem addIcon(String label, int backgroundPadding, int dockMode, BitmapHolder icon, 
            int textAlign, boolean newline, int w, int h) {
        // Places the icon in the slot after the current last child.
        return addIconItem(this.widget.childCount(), label, backgroundPadding, dockMode, icon, textAlign, newline, w, h);
    }

    public void setIconByName(String name, BitmapHolder icon) {
        ((IconItem) getWidgetByName(name)).setImage(icon);
    }

    // 添加子节点
    public void appendChild(TreeNode node) {
        // When this node is numbered, the newly added child's number is set to its index.
        if (this.children == null)
            this.children = new Vector();
        if (node.parent != null)
            node.parent.removeChild(node);
        node.parent = this;
        node.level = this.level + 1;
        if (!this.children.contains(node)) {
            this.children.addElement(node);
            if (this.numbered)
                node.number = this.children.size() - 1;
        }
    }

    void replaceChild(int index, TreeNode node) {
        // The replacement goes into the slot the removed child held.
        removeChild(getChild(index));
        addChild(index, node);
    }

    public int measureHeight(int width) {
        // Lays the widget out at the given width and returns at least a minimum row height without
        // storing it. With a font height of 20, a numbered row starts at 30; a 24-pixel icon does
        // not raise that; half a font height brings it to 40, so a widget 35 high yields 40.
        layoutWidget(width);
        int i = this.widget.getHeight();
        int minHeight = 0;
        if (this.numbered)
            // 带序号会增大item高度
            minHeight = 0 + GameEngine.getFontHeight() * 3 / 2;
        // 带图标会增大item高度
        if (this.icon != null && minHeight < this.icon.getHeight()) {
            minHeight = this.icon.getHeight();
        }
        // 上下边间距处理
        minHeight = minHeight + GameEngine.getFontHeight() / 2;
        if (i < minHeight)
            return minHeight;
        return i;
    }

    public void replaceChildOf(TreeNode oldChild, TreeNode newChild) {
        replaceChild(indexOfChild(oldChild), newChild);
    }

    // 渲染文字标题
    public void paint(CanvasPainter painter, int scrollY, boolean highlighted, int rowIndex) {
        // Fallback colours apply only when no skin is set.
        int btnColor = GameEngine.LIGHT_GRAY;
        int focusBgColor = GameEngine.GRAY;
        int focusFontColor = GameEngine.DARK_GRAY;
        int fontColor;
        ThemeConfig skin = GameEngine.skin;
        if (skin != null) {
            int listBg1Color = skin.listBg1Color;
            btnColor = skin.listBgColor;
            int listBg2Color = skin.listBg2Color;
            fontColor = skin.listFontColor;
            focusBgColor = skin.listFocusBgColor;
            focusFontColor = skin.listFocusFontColor;
        } else {
            fontColor = focusBgColor;
        }
        FontCache fontCache = GameEngine.bodyFont;
        painter.setTextStyle(fontCache);
        if (highlighted) {
            painter.setFillColor(focusBgColor);
        } else {
            painter.setFillColor(btnColor);
        }
        // Fills the row background, shifted up by scrollY into screen coordinates.
        painter.fillRect(this.bounds.x, this.bounds.y - scrollY, this.bounds.width, this.bounds.height);
        int i = this.bounds.x;
        if (highlighted) {
            painter.setFillColor(focusFontColor);
        } else {
            painter.setFillColor(fontColor);
        }
        // 默认行（文本+图标）中心Y坐标
        int centerY = fontCache.getLineHeight() / 2 - scrollY;
        if (this.numbered) {
            rowIndex = painter.getFillColor();
            // The number is drawn in its own colour, and the saved fill colour is restored
            // afterwards.
            painter.setFillColor(4210816);
            // 绘制序号
            painter.drawTextAligned(String.valueOf(this.number) + ". ", i, this.bounds.y + centerY, 20);
            i += fontCache.measureString(String.valueOf(this.number) + ". ");
            painter.setFillColor(rowIndex);
        }
        BitmapHolder object = this.icon;
        // Uses the raw expanded flag, not isExpanded.
        if (this.expanded && this.expandedIcon != null)
            object = this.expandedIcon;
        // Disabled nodes draw neither the icon nor the checkbox.
        if (object != null && this.enabled) {
            painter.drawBitmap(object, i + GameEngine.lineHeight,
                    this.bounds.y + centerY + (fontCache.getLineHeight() - object.getHeight()) / 2, 20);
            int iconWidth;
            if (this.icon != null) {
                iconWidth = this.icon.getWidth();
            } else {
                iconWidth = object.getWidth();
            }
            i += iconWidth + GameEngine.lineHeight * 2;
        }
        if (this.showIcon) {
            if (this.checked) {
                object = checkedIcon;
            } else {
                object = uncheckedIcon;
            }
            if (object != null && this.enabled) {
                // checkBounds is updated only while painting, so hit tests against it use the
                // position from the last paint.
                this.checkBounds.setBounds(i + GameEngine.lineHeight,
                        this.bounds.y + centerY + (fontCache.getLineHeight() - object.getHeight()) / 2,
                        object.getWidth(), object.getHeight());
                painter.drawBitmap(object, this.checkBounds.x, this.checkBounds.y, 20);
                if (this.icon != null) {
                    i += this.icon.getWidth();
                } else {
                    i += object.getWidth();
                }
                String[] arrayOfString = GameEngine.languages;
            }
        }
        this.widget.paint(painter, this.bounds.x, this.bounds.y - scrollY, this.bounds.width, this.bounds.height);
        int borderColor;
        skin = GameEngine.skin;
        if (skin != null) {
            borderColor = skin.listBorderColor;
        } else {
            borderColor = 14606302;
        }
        painter.setFillColor(borderColor);
        // Draws a vertical line down the left edge for the full row height. At y=100, offset 0 and
        // height 30, bottom is 129 and the line runs from 100 to 129.
        int bottom = this.bounds.y - scrollY + this.bounds.height - 1;
        painter.drawLine(this.bounds.x, bottom - this.bounds.height + 1, this.bounds.x, bottom);
    }

    public void setShowIcon(boolean show) {
        this.showIcon = show;
        // Loading failures are logged and leave the icons unset; the node is relaid out either
        // way.
        if (show)
            try {
                if (checkedIcon == null)
                    checkedIcon = GameEngine.getCachedImage("/res/checked.png");
                if (uncheckedIcon == null)
                    uncheckedIcon = GameEngine.getCachedImage("/res/unchecked.png");
            } catch (Exception exception) {
                GameEngine.logError(-1226, exception);
            }
        relayout();
    }

    public Component getWidgetAt(int index) {
        return this.widget.childAt(index);
    }

    public void setSpacing(int spacing) {
        this.widget.style.borderPadding = spacing;
    }

    public Component getWidgetByName(String name) {
        return this.widget.findChild(name);
    }

    public void setBounds(IntRect bounds) {
        this.bounds = bounds;
    }

    public TreeNode getChild(int index) {
        // Out-of-range indices and a missing list give null instead of throwing.
        if (this.children != null && index >= 0 && index < this.children.size())
            return this.children.elementAt(index);
        return null;
    }

    // 排序
    public void sortChildren() {
        // Orders by title, not caption. Names are collected in the same order as children so that
        // the sorter can rearrange both together, and the sort repeats down every subtree.
        if (children == null)
            return;
        PinyinSorter sorter = new PinyinSorter();
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < children.size(); i++) {
            names.add(children.get(i).title);
        }
        sorter.sortByPinyin(children, names, true);
        // 递归地对子节点也进行排序
        for (TreeNode child : children) {
            child.sortChildren();
        }
    }

    public int indexOfChild(TreeNode child) {
        // Gives -1 when there are no children or child is not among them.
        if (this.children == null || this.children.size() == 0)
            return -1;
        return this.children.indexOf(child);
    }

    public void collectAll(Vector nodes) {
        // Adds this node and then every descendant in preorder, ignoring expansion.
        nodes.addElement(this);
        if (this.children != null)
            for (int b = 0; b < this.children.size(); b++)
                this.children.elementAt(b).collectAll(nodes);
    }

    public void collectVisible(Vector nodes) {
        nodes.addElement(this);
        // This node is always added, and its children only when isExpanded, which may clear flags
        // on childless nodes.
        if (this.children != null && isExpanded()) {
            for (int b = 0; b < this.children.size(); b++)
                this.children.elementAt(b).collectVisible(nodes);
        }
    }

    public int childCount() {
        return (this.children != null) ? this.children.size() : 0;
    }

    public int countNodes() {
        // Counts this node as well, so a root with two leaf children gives 3.
        int i = 1;
        if (hasChildren())
            for (int b = 0; b < this.children.size(); b++)
                i += this.children.elementAt(b).countNodes();
        return i;
    }

    public TreeNode firstChild() {
        if (this.children == null || this.children.size() == 0)
            return null;
        return this.children.firstElement();
    }

    public int indexOfDescendant(TreeNode node) {
        // Starts the preorder count fresh; see findIndex for the numbering.
        return findIndex(node, null);
    }

    public int getSerial() {
        return this.serial;
    }

    public BitmapHolder getIcon() {
        return this.icon;
    }

    public BitmapHolder getIconByName(String name) {
        return ((IconItem) getWidgetByName(name)).icon;
    }

    public TreeNode findBySerial(int serial) {
        // Searches depth first and returns the first match.
        if (this.serial == serial)
            return this;
        if (this.children != null)
            for (int b = 0; b < this.children.size(); b++) {
                TreeNode treeNode = this.children.elementAt(b).findBySerial(serial);
                if (treeNode != null)
                    return treeNode;
            }
        return null;
    }

    public Vector getChildren() {
        // Hands out the live Vector, or null when there are no children.
        return this.children;
    }

    public TreeNode getParent() {
        return this.parent;
    }

    public TreeNode lastChild() {
        if (this.children == null || this.children.size() == 0)
            return null;
        return this.children.lastElement();
    }

    public void setIcons(BitmapHolder icon, BitmapHolder expandedIcon) {
        this.icon = icon;
        this.expandedIcon = expandedIcon;
    }
}
