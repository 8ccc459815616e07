/*
 * Shows a clickable element made of an optional bitmap and an optional text caption placed around
 * an origin point. updateLayout turns the alignment bits into the image's offset and the anchor
 * bits or layout mode into the caption's offset, writes both absolute rectangles, then
 * updateBounds merges them into bounds. setOrigin only shifts the rectangles by the stored
 * offsets, so any change of text, font, image or anchor must go through updateLayout.
 * drawBackground paints bounds, then the caption, then the image on top. Touches are hit-tested
 * with a lineHeight margin and passed to the listener, the parent view or a popup menu built on
 * demand.
 */
package app.ui2;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.KeyMapConfig;


public class Button2 extends PanelView {
    public ItemListView menu = null;
    public int mode3 = 0;
    /**
     * Offset of the image's top-left corner from the origin, set by updateLayout from the
     * alignment bits; a 40-pixel-wide image centred horizontally gets alignOffsetX -20.
     */
    int alignOffsetY = 0;
    int alignOffsetX = 0;
    public boolean drawEnabled = true;
    public Object tag3 = null;
    protected FontCache font = GameEngine.bodyFont;
    BitmapHolder[] imageFrames = null;
    /**
     * Stroke colour drawn around the caption, one entry per render state; drawText uses index 1
     * when RenderState.level is 0 and index 0 otherwise, and -1 means no stroke.
     */
    public int[] shadowColors = new int[] { -1, -1 };
    boolean animated = false;
    boolean disabled = false;
    int frameIndex = 0;
    String text = null;
    /**
     * Colour of the box filled behind the caption, indexed like shadowColors; -1 leaves the box
     * unfilled and lets the text colour fall back.
     */
    public int[] textColors = new int[] { -1, -1 };
    /**
     * Width of the frame drawn around the image; drawImage draws it only when above zero and
     * shadowColor is not negative.
     */
    int borderWidth = 0;
    /**
     * While set, isOutside shows an error message instead of handling the touch, and isNear
     * vibrates before hit-testing.
     */
    boolean locked = false;
    /**
     * 0 places the caption by textAnchor, 1 centres it above the origin and skips the image when
     * drawing, 2 hands measuring and drawing to FileUtil's wrapped text routines.
     */
    int layoutMode = 0;
    public int originY = 0;
    /**
     * When not -1, drawBackground fills the whole bounds with it before anything else.
     */
    int outlineColor = -1;
    public int originX = 0;
    /**
     * Turns the image frame and its pointer red instead of grey.
     */
    public boolean highlighted2 = false;
    /**
     * Absolute rectangle of the caption; it is non-null when text is non-null after updateLayout,
     * and the same object is moved on later layouts.
     */
    IntRect textRect = null;
    public boolean captionEnabled = true;
    int alignment = 0;
    BitmapHolder image = null;
    /**
     * Offset of the caption's left edge from originX; textY holds the vertical one.
     */
    int textX = 0;
    Listener callback = null;
    int fontStyle = 0;
    /**
     * Appended to localized string 1008 in the message shown when a locked button is touched.
     */
    String errorMessage = "OK";
    /**
     * Clears the inherited drag flags so touches reach the click handlers.
     */
    public Button2(long id) {
        super(id);
        draggable = false;
        dragging = false;
    }
    /**
     * Merges the image and caption rectangles into bounds using the stored offsets rather than the
     * rectangles' own positions. For origin (100,50), image offset (-20,-20) sized 40x40 and
     * caption offset (22,-8) sized 60x16, bounds becomes x 80, y 30, width 102, height 40. With
     * neither rectangle, bounds keeps whatever it held.
     */
    private void updateBounds() {
        if (imageRect != null && textRect != null) {
            int imgX = originX + alignOffsetX;
            int textX2 = originX + textX;
            int imgRight = imgX + imageRect.width;
            int txtRight = textX2 + textRect.width;
            int imgY = originY + alignOffsetY;
            int textY2 = originY + this.textY;        
            int imgBottom = imgY + imageRect.height;
            int txtBottom = textY2 + textRect.height;
            bounds.x = Math.min(imgX, textX2);
            bounds.y = Math.min(imgY, textY2);
            bounds.width = Math.max(imgRight, txtRight) - bounds.x;
            bounds.height = Math.max(imgBottom, txtBottom) - bounds.y;
        }
        else if (imageRect != null) {
            int ox = originX + alignOffsetX;
            int oy = originY + alignOffsetY;
            bounds.setBounds(ox, oy, imageRect.width, imageRect.height);
        } else if (textRect != null) {
            int ox = originX + textX;
            int oy = originY + this.textY;
            bounds.setBounds(ox, oy, textRect.width, textRect.height);
        }
    }
    public IntRect getImageRect() {
        return imageRect;
    }
    public IntRect getLayoutRect() {
        return bounds;
    }
    public int getOriginY() {
        return originY;
    }
    public int getOriginX() {
        return originX;
    }
    /**
     * Gives originY, not the caption's top; the centred layout passes it to FileUtil as the
     * label's anchor point.
     */
    public int getTextOriginY() {
        return originY;
    }
    /**
     * Overlap test against the caption rectangle only; it does not consult captionEnabled.
     */
    public boolean intersectsText(IntRect rr) {
        if (visible == false) {
            return false;
        }
        if (textRect == null) {
            return false;
        }
        if (rr == null) {
            return false;
        }
        return textRect.overlaps(rr);
    }
    /**
     * Same test for the image rectangle; in the centred layout the image is not drawn but still
     * counts here.
     */
    public boolean intersectsImage(IntRect rr) {
        if (visible == false) {
            return false;
        }
        if (imageRect == null) {
            return false;
        }
        if (rr == null) {
            return false;
        }
        return imageRect.overlaps(rr);
    }
    public void closeMenu() {
    }
    @Override
    public void drawBackground(CanvasPainter g) {
        if (visible == false) {
            return;
        }
        if (drawEnabled == false) {
            return;
        }
        if (modal) {
            if (GameEngine.isIdle()) {
                return;
            }
        }
        if (outlineColor != -1) {
            g.setFillColor(outlineColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (frameColor != -1) {
            g.setFillColor(frameColor);
            g.strokeRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (textRect != null) {
            if (textRect.overlaps(new IntRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight()))) {
                drawText(g);
            }
        }
        if (imageRect != null) {
            if (imageRect.overlaps(new IntRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight()))) {
                drawImage(g);
            }
        }
    }
    /**
     * Drops the whole menu once its last item is removed, so addMenuItem2 builds a fresh one and
     * isNear falls through to the locked or callback branch.
     */
    public void removeMenuItem(MenuItem item) {
        if (menu != null) {
            menu.getRootItem().removeItem(item);
        }
        if (menu != null && menu.getRootItem().getItemCount() == 0) {
            menu = null;
        }
    }
    /**
     * Unlike removeMenuItem this keeps the empty menu object; touch handlers then find zero items
     * and act as if there were no menu, and openMenu opens nothing.
     */
    public void clearMenuItems() {
        if (menu == null) {
            return;
        }
        menu.getRootItem().clearItems();
    }
    /**
     * Bits 0-1 pick the image's horizontal placement (0 origin at its left edge, 1 centre, 2 right
     * edge) and bits 2-3 the vertical (0 top, 4 middle, 8 bottom); 5 centres it on the origin. A
     * value of 3 in either pair leaves that offset as it was.
     */
    public void setAlignment(int m) {
        alignment = m;
        updateLayout();
    }
    IntRect imageRect = null;
    /**
     * Trims and pads with one space on each side, so "OK" is measured and drawn as " OK "; null
     * removes the caption and its rectangle.
     */
    public void setText(String newText) {
        if (newText != null)
            newText = " " + newText.trim() + " ";
        text = newText;
        name = newText;
        updateLayout();
    }
    public void setTextAndColors(String txt, int fc, int sc, int ac, int anchor) {
        setTextAndAllColors(txt, fc, fc, sc, sc, ac, ac, anchor);
    }
    /**
     * Stores the text unpadded, unlike setText, and applies the colours and anchor only for
     * non-null text; the pairs go to setColors in its parameter order.
     */
    public void setTextAndAllColors(String txt, int fc, int fc2, int sc, int sc2, int ac, int ac2, int anchor) {
        text = txt;
        if (text != null) {
            setColors(fc, fc2, sc, sc2, ac, ac2);
            textAnchor = anchor;
        }
        name = text;
        updateLayout();
    }
    /**
     * Caption placement bits, read by updateLayout in layout mode 0.
     */
    public void setTextAnchor(int anchor) {
        textAnchor = anchor;
        updateLayout();
    }
    int textY = 0;
    @Override
    public void updateLayout() {
        if (imageRect != null) {
            // low two bits: horizontal alignment, next two bits: vertical alignment
            int hAlign = alignment & 3;
            if (hAlign == 0) {
                alignOffsetX = 0;
            } else if (hAlign == 1) {
                alignOffsetX = -imageRect.width / 2;
            } else if (hAlign == 2) {
                alignOffsetX = -imageRect.width;
            }
            imageRect.x = originX + alignOffsetX;
            int vAlign = alignment & 0xc;
            if (vAlign == 0) {
                alignOffsetY = 0;
            } else if (vAlign == 4) {
                alignOffsetY = -imageRect.height / 2;
            } else if (vAlign == 8) {
                alignOffsetY = -imageRect.height;
            }
            imageRect.y = originY + alignOffsetY;
        }
        if (text != null) {
            int w = font.getTextWidth(text);
            // Caption height is one font line plus padding above and below; a 24-pixel line with
            // padding 6 gives 36.
            int h = font.getLineHeight() + padding * 2;
            if (layoutMode == 0) {
                if (imageRect == null) {
                    // Without an image the anchor places the caption relative to the origin:
                    // horizontal 0 puts it entirely left of the origin, 1 centres it, 2 starts it
                    // there; vertical 0 above, 4 centred, 8 below. A 60-wide caption with anchor 5
                    // gets textX -30.
                    int hAnchor = textAnchor & 3;
                    if (hAnchor == 0) {
                        textX = -w;
                    } else if (hAnchor == 1) {
                        textX = -w / 2;
                    } else if (hAnchor == 2) {
                        textX = 0;
                    }
                    int vAnchor = textAnchor & 0xc;
                    if (vAnchor == 0) {
                        textY = -h;
                    } else if (vAnchor == 4) {
                        textY = -h / 2;
                    } else if (vAnchor == 8) {
                        textY = 0;
                    }
                } else {
                    // place the text relative to the image
                    int hAnchor = textAnchor & 3;
                    if (hAnchor == 0) {
                        textX = alignOffsetX - w - 1;
                    } else if (hAnchor == 1) {
                        textX = alignOffsetX + imageRect.width / 2 - w / 2;
                    } else if (hAnchor == 2) {
                        textX = alignOffsetX + imageRect.width + 1;
                    }
                    int vAnchor = textAnchor & 0xc;
                    if (vAnchor == 0) {
                        textY = alignOffsetY - h - 1;
                    } else if (vAnchor == 4) {
                        textY = alignOffsetY + imageRect.height / 2 - h / 2;
                    } else if (vAnchor == 8) {
                        textY = alignOffsetY + imageRect.height + 1;
                    }
                }
            } else if (layoutMode == 1) {
                // Centred above the origin, lifted by one extra lineHeight beyond the caption's
                // own height.
                textX = -w / 2;
                textY = -h - GameEngine.lineHeight;
            } else if (layoutMode == 2) {
                // Size and offset both come from FileUtil.layoutText using the engine's wrap font
                // and fontStyle, so the font field does not affect this mode.
                IntRect measured = FileUtil.layoutText(GameEngine.wrapFont, fontStyle, text);
                w = measured.width;
                h = measured.height;
                textX = measured.x;
                textY = measured.y;
            }
            // An existing text rectangle is moved and resized here to the current text.
            if (textRect == null) {
                // Offsets are relative to the origin and become absolute coordinates here.
                textRect = new IntRect(textX + originX, textY + originY, w, h);
            } else {
                textRect.setBounds(textX + originX, textY + originY, w, h);
            }
        } else {
            textRect = null;
        }
        updateBounds();
    }
    /**
     * Sets the fill behind the caption per render state; a null argument keeps that entry, and no
     * relayout follows since only colours change.
     */
    public void setTextColor(Integer textColor, Integer background) {
        if (textColor != null)
            textColors[0] = textColor;
        if (background != null)
            textColors[1] = background;
    }
    public int[] fallbackColors = new int[] { -1, -1 };
    int frameColor = -1;
    /**
     * Parameters are used by position: the first pair goes to foregroundColors, which drawText
     * passes to PathDrawer and FileUtil, the second to textColors, filled behind the caption, the
     * third to shadowColors, stroked around it; each pair fills index 0 then index 1.
     */
    public void setColors(int bg1, int bg2, int text1, int text2, int bor1, int bor2) {
        foregroundColors[0] = bg1;
        foregroundColors[1] = bg2;
        textColors[0] = text1;
        textColors[1] = text2;
        shadowColors[0] = bor1;
        shadowColors[1] = bor2;
    }
    int shadowColor = -1;
    /**
     * Null keeps the existing entry; with an entry of -1, drawText substitutes 0x010101 or
     * 0xffffff by render state.
     */
    public void setForegroundColor(Integer bg, Integer background) {
        if (bg != null) {
            foregroundColors[0] = bg;
        }
        if (background != null) {
            foregroundColors[1] = background;
        }
    }
    /**
     * Colours tried when no caption fill is set; with both unset drawText uses its
     * half-transparent default.
     */
    public void setFallbackColor(Integer bg, Integer background) {
        if (bg != null)
            fallbackColors[0] = bg;
        if (background != null)
            fallbackColors[1] = background;
    }
    /**
     * Padding becomes a quarter of the line height, or an eighth when centered is set; a 24-pixel
     * line gives 6 or 3. It is set before updateLayout because the caption height uses it, and the
     * font must not be null.
     */
    public void setFont(FontCache nft) {
        font = nft;
        padding = centered ? (font.getLineHeight() / 8) : (font.getLineHeight() / 4);
        updateLayout();
    }
    /**
     * The name is kept for toString and for the log entry when drawing fails.
     */
    public void setImageName(String s, int i, int j) {
        imageName = s;
        setImage(GameEngine.createScaledImage(s, i, j));
    }
    /**
     * An existing imageRect keeps its object and only takes the new size; updateLayout then
     * repositions it. A null image removes the rectangle, so the caption returns to
     * origin-relative anchoring.
     */
    public void setImage(BitmapHolder img) {
        image = img;
        if (image != null) {
            if (imageRect != null) {
                imageRect.width = image.getWidth();
                imageRect.height = image.getHeight();
            } else {
                imageRect = new IntRect(originX + alignOffsetX, originY + alignOffsetY, image.getWidth(), image.getHeight());
            }
        } else {
            imageRect = null;
        }
        updateLayout();
        updateBounds();
    }
    /**
     * The colour is stored as shadowColor, used only by drawImage; any negative colour, including
     * -1, turns the frame off.
     */
    public void setBorder(int width, int co) {
        borderWidth = width;
        shadowColor = co;
    }
    String imageName = "";
    /**
     * Relayouts only on a real change; the style affects measurement only in layout mode 2.
     */
    public void setFontStyle(int mode) {
        if (fontStyle != mode) {
            fontStyle = mode;
            updateLayout();
        }
    }
    int textAnchor = 0;
    /**
     * Inset of the caption text inside its box; starts at one engine line height until setFont
     * recomputes it.
     */
    public int padding = GameEngine.lineHeight;
    /**
     * Read only by setFont, so changing it takes effect on the next setFont call.
     */
    public boolean centered = false;
    /**
     * Each layout switch also re-enables the caption and relayouts only when the mode really
     * changes.
     */
    public void useWrappedLayout() {
        if (layoutMode != 2) {
            layoutMode = 2;
            captionEnabled = true;
            updateLayout();
        }
    }
    public void setCallback(Listener runnable) {
        callback = runnable;
    }
    public void useDefaultLayout() {
        if (layoutMode != 0) {
            layoutMode = 0;
            captionEnabled = true;
            updateLayout();
        }
    }
    /**
     * Translates the existing rectangles by the offsets from the last layout instead of
     * recomputing them, so moving the origin from 100 to 130 shifts both by 30.
     */
    public void setOrigin(int ox, int oy) {
        this.originX = ox;
        this.originY = oy;
        if (imageRect != null) {
            imageRect.setPosition(originX + alignOffsetX, originY + alignOffsetY);
        }
        if (textRect != null) {
            textRect.setPosition(originX + textX, originY + textY);
        }
        updateBounds();
    }
    public void useCenteredLayout() {
        if (layoutMode != 1) {
            layoutMode = 1;
            captionEnabled = true;
            updateLayout();
        }
    }
    /**
     * A disabled button stays hidden whatever show says; layout is recomputed only on the
     * hidden-to-shown transition, before visible changes.
     */
    public void setActive(boolean show) {
        boolean next = show && (disabled == false);
        if (next && visible != next) {
            updateLayout();
        }
        visible = next;
    }
    /**
     * Expects menu to be non-null. With exactly one item and autoSelectSingle, the item goes
     * straight to onEvent without showing the list; otherwise the list opens at the top centre of
     * bounds.
     */
    public void openMenu() {
        closeMenu();
        if (menu.getRootItem().getItemCount() > 0) {
            if (menu.getRootItem().getItemCount() == 1 && autoSelectSingle) {
                onEvent(menu.getRootItem().getItem(0));
            } else {
                menu.openAt(bounds.getCenterX(), bounds.y, 9, this);
            }
        }
    }
    public void setCaptionEnabled(boolean turnOn) {
        captionEnabled = turnOn;
        updateLayout();
    }
    @Override
    public boolean isOutside(int _x, int _y) {
        if (locked) {
            GameEngine.showMessage(GameEngine.getLocalizedString(1008) + errorMessage);
            return true;
        }
        return handleClick(_x, _y);
    }
    @Override
    public boolean containsTouch(int px, int py) {
        return containsTouchAt(px, py);
    }
    @Override
    public void setBounds(int x, int y, int w, int h) {
        bounds.setBounds(x, y, w, h);
    }
    @Override
    public boolean isEnabledIndex(int _keyCode) {
        if (_keyCode == KeyMapConfig.ENTER_KEY_CODE) {
            if (listener != null) {
                listener.onEvent(this);
            } else
            {
                if (rootView != null) {
                    rootView.onEvent(this);
                }
            }
            return true;
        }
        return super.isEnabledIndex(_keyCode);
    }
    public boolean autoSelectSingle = false;
    @Override
    public boolean isNear(int xx, int yy) {
        closeMenu();
        if (menu != null && menu.getRootItem().getItemCount() > 0) {
            if (menu.getRootItem().getItemCount() == 1 && autoSelectSingle) {
                onEvent(menu.getRootItem().getItem(0));
            } else {
                menu.setPositionFrom(new IntPoint(xx, yy));
                menu.openInWindow(this);
            }
        } else if (locked)
        {
            GameEngine.createSnapshotCodec().vibrate(50);
            return handleClick(xx, yy);
        } else if (callback != null) {
            callback.onEvent(null);
        }
        return true;
    }
    @Override
    public void setVisible2(boolean show) {
        // Disabled forces the superclass flag to false.
        super.setVisible2(show && (disabled == false));
    }
    @Override
    public boolean containsTouchAt(int ax, int ay) {
        if (visible == false)
            return false;
        int deltaX = GameEngine.lineHeight;
        int deltaY = GameEngine.lineHeight;
        boolean hit = false;
        {
            if ((imageRect != null)) {
                hit = (ax < (originX + alignOffsetX + imageRect.width + deltaX))
                        && (ax > (originX + alignOffsetX - deltaX))
                        && (ay < (originY + alignOffsetY + imageRect.height + deltaY))
                        && (ay > (originY + alignOffsetY - deltaY));
            }
            if (hit == false && captionEnabled) {
                if (textRect != null)
                {
                    hit = (ax < (originX + textX + textRect.width + deltaX))
                        && (ax > (originX + textX - deltaX))
                        && (ay < (originY + textY + textRect.height + deltaY))
                        && (ay > (originY + textY - deltaY));
                }
            }
        }
        if (hit == false) {
            hit = bounds.containsPoint(ax, ay);
        }
        return hit;
    }
    /**
     * Builds the menu on first use with view mode 1 and align flags 9, then appends the item.
     */
    public void addMenuItem2(MenuItem menuItem) {
        if (menu == null) {
            menu = new ItemListView(this);
            menu.setViewMode(1);
            menu.setAlignFlags(9);
        }
        menu.getRootItem().appendItem(menuItem);
    }
    @Override
    public String toString() {
        String info = (text != null ? text : "") + " " + (imageName != null ? imageName : "");
        return info;
    }
    /**
     * On a hit, requests a repaint and hands the event to the listener, else the parent view, else
     * opens the menu as isNear does. A hit returns true even when nobody handles it; a miss
     * returns false and does nothing.
     */
    public boolean handleClick(int _x, int _y) {
        if (containsTouchAt(_x, _y)) {
            GameEngine.requestRepaint();
            if (listener != null) {
                listener.onEvent(this);
            } else
            {
                PanelView pp = (PanelView) getParentView();
                if (pp != null) {
                    pp.onEvent(this);
                } else {
                    closeMenu();
                    if (menu != null && menu.getRootItem().getItemCount() > 0) {
                        if (menu.getRootItem().getItemCount() > 0) {
                            if (menu.getRootItem().getItemCount() == 1 && autoSelectSingle) {
                                onEvent(menu.getRootItem().getItem(0));
                            } else {
                                menu.setPositionFrom(new IntPoint(_x, _y));
                                menu.openInWindow(this);
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }
    public int foregroundColors[] = new int[] { -1, -1 };
    /**
     * Picks the colour index from the render state (1 when level is 0). Layout modes 1 and 2
     * delegate all drawing to FileUtil; mode 0 fills and strokes textRect itself, then draws the
     * text inset by padding. textRect is non-null here because updateLayout builds it whenever
     * text is set.
     */
    public void drawText(CanvasPainter g) {
        if (captionEnabled == false)
            return;
        if (text == null)
            return;
        g.setTextStyle(font);
        int flag = (GameEngine.RenderState.level == 0 ? 1 : 0);
        int tc = (textColors[flag]);
        final int shadowColor;
        if (layoutMode == 1) {
            shadowColor = shadowColors[flag];
            FileUtil.drawCenteredLabel(g, getOriginX(), getTextOriginY(), text, foregroundColors[flag], shadowColor, tc);
        } else if (layoutMode == 2) {
            shadowColor = shadowColors[flag];
            FileUtil.drawWrappedLabel(g, originX, originY, fontStyle, text, foregroundColors[flag], shadowColor,
                    tc);
        } else {
            if (tc != -1) {
                g.setFillColor(tc);
                g.fillRect(textRect.x, textRect.y, textRect.width, textRect.height);
            }
            shadowColor = shadowColors[flag];
            if (shadowColor != -1) {
                g.setFillColor(shadowColor);
                g.strokeRect(textRect.x, textRect.y, textRect.width, textRect.height);
            }
            g.setFillColor(foregroundColors[flag]);
            // without explicit colors, fall back to half-transparent defaults for the render state
            final int fcolor = (tc != -1) ? tc : (fallbackColors[flag] != -1) ? fallbackColors[flag]
                    : GameEngine.RenderState.isZero() ? 0x80ffffff : 0x80010101;
            // The second colour's default runs the other way round: 0x010101 when isZero, 0xffffff
            // otherwise.
            int fcolor2 = (foregroundColors[flag] != -1) ? foregroundColors[flag] : GameEngine.RenderState.isZero() ? 0x010101 : 0xffffff;
            String text2 = text;
            // Border value passed to drawPlainText scales with line height: 24 gives 24/10+1 = 3.
            int border = (g.getTextStyle().getLineHeight() / 10) + 1;
            PathDrawer.drawPlainText(g, text2, fcolor, fcolor2, border, textRect.x + padding, textRect.y + padding, 20);
        }
    }
    /**
     * Layout mode 1 draws no image; a frame array takes precedence over the single image.
     */
    public void drawImage(CanvasPainter g) {
        if (imageRect == null) {
            return;
        }
        if (layoutMode == 1) {
            // the centered layout draws no image
        } else if (imageFrames != null) {
            // An animated button moves one frame per draw and wraps to 0; a still one stays on
            // frame 0. With three frames the sequence from 0 runs 1, 2, 0, 1.
            if ((animated == false) || (++frameIndex >= imageFrames.length)) {
                frameIndex = 0;
            }
            // The frame is a one-pixel outline just outside the border with a V-shaped pointer and
            // a filled triangle below its bottom centre; the border area is then filled in
            // shadowColor before the bitmap goes on top.
            if (borderWidth > 0 && (shadowColor >= 0)) {
                {
                    final int bx = (imageRect.x - borderWidth - 1);
                    final int by = (imageRect.y - borderWidth - 1);
                    final int bw = (image.getWidth() + (borderWidth * 2) + 1);
                    final int bh = (image.getHeight() + (borderWidth * 2) + 1);
                    if (highlighted2) {
                        g.setFillColor(0xff0000);
                    } else {
                        g.setFillColor(0x404040);
                    }
                    g.strokeRect(bx, by, bw, bh);
                    int middle = bx + (bw / 2);
                    int goodBottom = by + bh;
                    g.drawLine(middle - GameEngine.lineHeight, goodBottom, middle, goodBottom - GameEngine.lineHeight);
                    g.drawLine(middle + GameEngine.lineHeight, goodBottom, middle, goodBottom - GameEngine.lineHeight);
                    if (highlighted2) {
                        g.setFillColor(0xff0000);
                    } else {
                        g.setFillColor(0x202020);
                    }
                    // Row i is 2*(lineHeight-i) pixels wide, so the triangle narrows to a point;
                    // with lineHeight 4 the half-widths are 3, 2, 1, 0.
                    for (int i = 1; i <= GameEngine.lineHeight; i++) {
                        middle = bx + (bw / 2);
                        goodBottom = by + bh + i;
                        g.drawLine(middle - (GameEngine.lineHeight - i), goodBottom, middle + (GameEngine.lineHeight - i), goodBottom);
                    }
                }
                g.setFillColor(shadowColor);
                g.fillRect(imageRect.x - borderWidth, imageRect.y - borderWidth, imageFrames[frameIndex].getWidth() + (borderWidth * 2), imageFrames[frameIndex].getHeight() + (borderWidth * 2));
            }
            g.drawBitmap(imageFrames[frameIndex], imageRect.x, imageRect.y, 20);
        }
        else if (image != null) {
            // Same frame and border as the animated branch, sized from the single image.
            if (borderWidth > 0 && (shadowColor >= 0)) {
                {
                    final int bx = (imageRect.x - borderWidth - 1);
                    final int by = (imageRect.y - borderWidth - 1);
                    final int bw = (image.getWidth() + (borderWidth * 2) + 1);
                    final int bh = (image.getHeight() + (borderWidth * 2) + 1);
                    if (highlighted2) {
                        g.setFillColor(0xff0000);
                    } else {
                        g.setFillColor(0x404040);
                    }
                    g.strokeRect(bx, by, bw, bh);
                    int middle = bx + (bw / 2);
                    int goodBottom = by + bh;
                    g.drawLine(middle - GameEngine.lineHeight, goodBottom, middle, goodBottom - GameEngine.lineHeight);
                    g.drawLine(middle + GameEngine.lineHeight, goodBottom, middle, goodBottom - GameEngine.lineHeight);
                    if (highlighted2) {
                        g.setFillColor(0xff0000);
                    } else {
                        g.setFillColor(0x202020);
                    }
                    for (int i = 1; i <= GameEngine.lineHeight; i++) {
                        middle = bx + (bw / 2);
                        goodBottom = by + bh + i;
                        g.drawLine(middle - (GameEngine.lineHeight - i), goodBottom, middle + (GameEngine.lineHeight - i), goodBottom);
                    }
                }
                g.setFillColor(shadowColor);
                g.fillRect(imageRect.x - borderWidth, imageRect.y - borderWidth, image.getWidth() + (borderWidth * 2),
                        image.getHeight() + (borderWidth * 2));
            }
            // A failing draw is logged with the image name and swallowed, so the rest of the
            // screen still paints.
            try {
                g.drawBitmap(image, imageRect.x, imageRect.y, 20);
            } catch (Exception ext) {
                GameEngine.logTrace("Button draw backImage failed :" + imageName);
                GameEngine.logException(ext);
            }
        }
    }
    /**
     * Only stores the flag; it hides the button through the next setActive or setVisible2 call,
     * not immediately.
     */
    public void setDisabled(boolean disable) {
        disabled = disable;
    }
    public String getText() {
        return text;
    }
    public IntRect getTextRect() {
        return textRect;
    }
}
