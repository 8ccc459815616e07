/*
 * Draws a non-selectable row with an optional title followed by either an icon or, when there is
 * no icon, a hint string. setIcon sizes the row to the icon's height.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;

public class IconLabel extends BaseContainer
{
    final int darkColor;
    final int lightColor;
    int fillColor;
    BitmapHolder icon;
    String title;
    int alignment;
    String hint;

    public IconLabel(final String title, final BitmapHolder icon, final int alignment, final String hint) {
        this.darkColor = 4210943;
        this.lightColor = 11513855;
        this.fillColor = 0;
        this.icon = null;
        this.title = title;
        this.alignment = alignment;
        this.hint = hint;
        super.bounds.height = GameEngine.fontHeight + GameEngine.lineHeight * 4;
        // setIcon runs after the font-based height is set, so a non-null icon replaces that height
        // with its own height plus four line heights.
        this.setIcon(icon);
        super.selectable = false;
    }

    @Override
    public void drawBackground(final CanvasPainter canvasPainter) {
        if (this.hasRootView() && !GameEngine.isTouchScreen()) {
            canvasPainter.setFillColor(GameEngine.skin.listFocusBgColor);
            canvasPainter.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        }
        canvasPainter.setFillColor(this.fillColor);
        canvasPainter.setTextStyle(GameEngine.getNormalFont());
        // n is the running x. It starts one line height in and moves past the title plus one more
        // line height only when a title is drawn.
        int n = super.bounds.x + GameEngine.lineHeight;
        if (this.title != null && !"".equals(this.title)) {
            canvasPainter.drawTextAligned(this.title, n, super.bounds.y, 20);
            n += GameEngine.getNormalFont().measureString(this.title) + GameEngine.lineHeight;
        }
        if (this.icon != null) {
            // Alignment 1 centres the icon in the space after n, 16 puts it one line height from
            // the right edge, and other values leave it at n. With x 0, width 100, n 20 and icon
            // width 10, alignment 1 gives 55, and alignment 16 with lineHeight 4 gives 86.
            if (this.alignment == 1) {
                n = n + (super.bounds.x + super.bounds.width - n) / 2 - this.icon.getWidth() / 2;
            }
            else if (this.alignment == 16) {
                n = super.bounds.x + super.bounds.width - this.icon.getWidth() - GameEngine.lineHeight;
            }
            canvasPainter.drawBitmap(this.icon, n, super.bounds.y + GameEngine.lineHeight * 2, 20);
        }
        else if (this.hint != null && !"".equals(this.hint)) {
            canvasPainter.drawTextAligned(this.hint, n, super.bounds.y, 20);
        }
    }

    public void setIcon(final BitmapHolder icon) {
        this.icon = icon;
        if (icon != null) {
            super.bounds.height = icon.getHeight() + GameEngine.lineHeight * 4;
        }
    }
}
