/*
 * Draws a row with a caption on the left and, when an action is set, a chevron near the right
 * edge, then lets the CommandBar base draw over it. Each isOutside call runs the action first and
 * then returns whatever the base class answers.
 */
package app.ui3;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.tasks.TaskBase;

public class ActionButton extends CommandBar
{
    String caption;
    Object tag;
    TaskBase action;
    final int darkColor;
    final int lightColor;
    int fillColor;

    public ActionButton(final String caption, final TaskBase action) {
        this.darkColor = 4210943;
        this.lightColor = 11513855;
        this.fillColor = 8421504;
        this.tag = null;
        this.caption = caption;
        // Only the height is fixed here, at eight line heights, which is 32 pixels when lineHeight
        // is 4.
        super.bounds.height = GameEngine.lineHeight * 8;
        this.action = action;
    }

    @Override
    public void drawBackground(final CanvasPainter canvasPainter) {
        // The focus fill is drawn only on non-touch screens while the row sits under a root view;
        // it starts 4 pixels in and is 4 pixels narrower.
        if (this.hasRootView() && !GameEngine.isTouchScreen()) {
            canvasPainter.setFillColor(GameEngine.skin.listFocusBgColor);
            canvasPainter.fillRect(super.bounds.x + 4, super.bounds.y, super.bounds.width - 4, super.bounds.height);
        }
        canvasPainter.setFillColor(this.fillColor);
        final int fontHeight = GameEngine.fontHeight;
        canvasPainter.setTextStyle(GameEngine.bodyFont);
        canvasPainter.drawTextAligned(this.caption, super.bounds.x + GameEngine.lineHeight * 2, super.bounds.y + super.bounds.height / 2 - fontHeight / 2, 20);
        if (this.action != null) {
            // Arrow marker on the right side
            final int lineHeight = GameEngine.lineHeight;
            // With width 100 and lineHeight 4, the chevron's left x is 24 pixels in from the right
            // edge and its box starts 8 pixels below the top.
            final int x = super.bounds.x + super.bounds.width - lineHeight * 6;
            final int y = super.bounds.y + lineHeight * 2;
            // The chevron runs from (x, y+lh) to (x+1.5lh, y+2lh) and back to (x, y+3lh), with
            // stroke lh/2+1. With lh 4 it is 6 wide and 8 tall, with stroke 3.
            PathDrawer.drawPolyline(canvasPainter, new int[][] { { x + 0, x + lineHeight * 3 / 2, x + 0 }, { y + lineHeight, y + lineHeight * 2, y + lineHeight * 4 - lineHeight } }, 3, lineHeight / 2 + 1);
        }
        super.drawBackground(canvasPainter);
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public void layoutCommands() {
        super.layoutCommands();
    }

    @Override
    public boolean isOutside(final int x, final int y) {
        // The action runs on every call, before the base class is asked, and only the base class's
        // answer is returned.
        if (this.action != null) {
            ((Runnable)this.action).run();
        }
        return super.isOutside(x, y);
    }
}
