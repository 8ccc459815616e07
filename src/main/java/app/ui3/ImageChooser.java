/*
 * Shows a row with an optional caption, the chosen image scaled into the space right of the
 * caption, and an optional badge at the image's lower right. ENTER or isOutside either hands the
 * row to the inherited listener or opens an ImageGrid over the same images. That grid calls back
 * onSelect, which stores the index and forwards it, with choiceId, to the SelectionListener2 given
 * to setListener.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.util.KeyMapConfig;
import ui.dialog.SelectionListener2;

public class ImageChooser extends BaseContainer implements SelectionListener
{
    int fillColor;
    int selectedIndex;
    int flags;
    BitmapHolder[] images;
    int padding;
    public SelectionListener2 selectionListener;
    public int choiceId;
    boolean notifyOnSelect;
    int iconHeight;
    int iconWidth;
    String badge;
    Object tag;
    String caption;
    /**
     * labelWidth is the caption's measured width plus one line height, or 0 without a caption.
     * setCaption keeps it in step, and drawing uses it to shift the image right.
     */
    int labelWidth;

    /**
     * selectedIndex must index images before the first draw, because
     * drawBackground reads images[selectedIndex] without checks. Flag 0x20 makes the row read-only
     * and grey.
     */
    public ImageChooser(final String caption, final BitmapHolder[] images, final int selectedIndex, final int iconHeight, final int iconWidth, final int flags) {
        this.fillColor = 64;
        this.selectedIndex = -1;
        this.flags = 0;
        this.labelWidth = 0;
        this.images = null;
        this.padding = GameEngine.lineHeight * 2 - 2;
        this.selectionListener = null;
        this.notifyOnSelect = true;
        this.badge = null;
        this.tag = null;
        this.caption = "";
        this.images = images;
        this.setCaption(caption);
        this.flags = flags;
        if ((flags & 0x20) != 0x0) {
            super.selectable = false;
            this.fillColor = 6316128;
        }
        // The height is four line heights plus iconHeight, for example 16 + 48 = 64 with
        // lineHeight 4 and a 48-pixel icon.
        super.bounds.height = GameEngine.lineHeight * 4 + iconHeight;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.setSelectedIndex(selectedIndex);
    }

    @Override
    public void onSelect(final int index, final int tag) {
        // The index is stored before notifying, so a listener that reads getSelectedIndex sees the
        // new choice. With no listener, or with notifyOnSelect false, only the index changes.
        this.selectedIndex = index;
        final SelectionListener2 selectionListener = this.selectionListener;
        if (selectionListener != null && this.notifyOnSelect) {
            selectionListener.onConfirmed(this.choiceId, index, null);
        }
    }

    @Override
    public void drawBackground(final CanvasPainter canvasPainter) {
        canvasPainter.saveCanvas();
        // Clipping one pixel past the bounds inside save and restore keeps the scaled image and
        // badge inside the row. Restoring after super.drawBackground means the base drawing is
        // clipped too.
        canvasPainter.clipRect(super.bounds.x, super.bounds.y, super.bounds.width + 1, super.bounds.height + 1);
        canvasPainter.setTextStyle(GameEngine.getNormalFont());
        final int fontHeight = GameEngine.getFontHeight();
        if (this.caption != null && !"".equals(this.caption)) {
            canvasPainter.setFillColor(8421504);
            canvasPainter.drawTextAligned(this.caption, super.bounds.x + GameEngine.lineHeight * 2, super.bounds.y + super.bounds.height / 2 - fontHeight / 2, 20);
        }
        // The image centre sits midway through the space right of the label and halfway down. With
        // x 0, width 200 and labelWidth 60, its centre x is 130.
        canvasPainter.drawBitmapScaled(this.images[this.selectedIndex], super.bounds.x + this.labelWidth + (super.bounds.width - this.labelWidth) / 2, super.bounds.y + super.bounds.height / 2, this.iconWidth, this.iconHeight, 3);
        if (this.badge != null) {
            canvasPainter.setFillColor(16711680);
            canvasPainter.setTextStyle(GameEngine.fontSelectedPlain);
            // The badge is anchored at the image's lower-right corner, iconWidth/2 to the right of
            // and iconHeight/2 below that centre.
            canvasPainter.drawTextAligned(this.badge, super.bounds.x + this.labelWidth + (super.bounds.width - this.labelWidth) / 2 + this.iconWidth / 2, super.bounds.y + super.bounds.height / 2 + this.iconHeight / 2, 36);
        }
        super.drawBackground(canvasPainter);
        canvasPainter.restoreCanvas();
    }

    @Override
    public boolean isEnabledIndex(final int keyCode) {
        if ((this.flags & 0x20) != 0x0) {
            return super.isEnabledIndex(keyCode);
        }
        // On an editable row ENTER is always consumed, whether it opens the picker or goes to the
        // listener.
        if (keyCode == KeyMapConfig.ENTER_KEY_CODE) {
            if (this.listener == null) {
                this.openPicker();
            }
            else {
                this.listener.onEvent(this);
            }
            return true;
        }
        return super.isEnabledIndex(keyCode);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    void openPicker() {
        // The grid gets this chooser as its selection callback, so a pick comes back through
        // onSelect with the chosen index.
        GameEngine.registerScene(new ImageGrid(0, GameEngine.getLocalizedString(839), this.selectedIndex, this.images, this.iconWidth, this.iconHeight, this));
    }

    public void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setCaption(final String caption) {
        this.labelWidth = ((caption == null || caption.equals("")) ? 0 : (GameEngine.getNormalFont().measureString(caption) + GameEngine.lineHeight));
        this.caption = caption;
    }

    @Override
    public boolean isOutside(final int x, final int y) {
        if ((this.flags & 0x20) != 0x0) {
            return super.isOutside(x, y);
        }
        // Without a listener the base class sees the call first, its result is dropped, and the
        // picker opens. An editable row always reports true.
        if (this.listener == null) {
            super.isOutside(x, y);
            this.openPicker();
        }
        else {
            this.listener.onEvent(this);
        }
        return true;
    }

    public void setListener(final SelectionListener2 selectionListener, final int choiceId) {
        this.selectionListener = selectionListener;
        // choiceId is handed back as the first argument of onConfirmed, so one listener can tell
        // several choosers apart.
        this.choiceId = choiceId;
    }

    public void setBadge(final String badge) {
        this.badge = badge;
    }
}
