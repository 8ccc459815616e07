package app.ui3;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.tasks.TaskBase;

/**
 * Row with a caption and, when an action is set, an arrow marker; every touch runs the action.
 */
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
        // Fixed height of eight line-height units.
        super.bounds.height = GameEngine.lineHeight * 8;
        this.action = action;
    }

    @Override
    public void drawBackground(final CanvasPainter canvasPainter) {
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
            final int n = super.bounds.x + super.bounds.width - lineHeight * 6;
            final int n2 = super.bounds.y + lineHeight * 2;
            // The chevron runs from (n, n2+lh) to (n+1.5lh, n2+2lh) and back to (n, n2+3lh), with
            // stroke lh/2+1. With lh 4 it is 6 wide and 8 tall, with stroke 3.
            PathDrawer.drawPolyline(canvasPainter, new int[][] { { n + 0, n + lineHeight * 3 / 2, n + 0 }, { n2 + lineHeight, n2 + lineHeight * 2, n2 + lineHeight * 4 - lineHeight } }, 3, lineHeight / 2 + 1);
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
    public boolean isOutside(final int n, final int n2) {
        // The action runs synchronously before base handling, on every touch; it must also be a
        // Runnable, because it is cast to one.
        if (this.action != null) {
            ((Runnable)this.action).run();
        }
        return super.isOutside(n, n2);
    }
}
