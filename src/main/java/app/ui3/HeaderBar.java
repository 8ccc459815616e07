/*
 * Draws a horizontal separator through the vertical middle of its bounds, or a centred title with
 * the line split around it. The stroke width scales with GameEngine.lineHeight. The constructors
 * only set height, border and title. All but the default one make the bar non-selectable.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing.PathDrawer;

public class HeaderBar extends BaseContainer {
    boolean showBorder;
    String title;

    public HeaderBar() {
        showBorder = true;
        title = null;
        // A one-pixel height makes the default bar a thin separator.
        bounds.height = 1;
    }

    public HeaderBar(int height) {
        showBorder = true;
        title = null;
        selectable = false;
        bounds.height = height;
    }

    public HeaderBar(int height, boolean border) {
        showBorder = true;
        title = null;
        selectable = false;
        bounds.height = height;
        showBorder = border;
    }

    public HeaderBar(int height, boolean border, String title) {
        showBorder = true;
        this.title = null;
        selectable = false;
        bounds.height = height;
        showBorder = border;
        this.title = title;
    }

    @Override
    public void drawBackground(CanvasPainter c) {
        // A title is drawn even when showBorder is false, because the border flag is only checked
        // when there is no title.
        if(title != null) {
            c.setTextStyle(GameEngine.defaultFont);
            c.setFillColor(GameEngine.skin.listFontColor);

            c.drawTextAligned(title, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 3);
            int w;
            // Each line segment stops one line height short of the text. Example: width 200, text
            // width 60, lineHeight 4: the left line ends at x+66 and the right one starts at
            // x+134.
            PathDrawer.drawLine(c, bounds.x, bounds.y + bounds.height / 2, bounds.x + (bounds.width - (w = GameEngine.defaultFont.stringWidth(title))) / 2 - GameEngine.lineHeight, bounds.y + bounds.height / 2, GameEngine.lineHeight / 4 + 1);
            PathDrawer.drawLine(c, bounds.x + (bounds.width + w) / 2 + GameEngine.lineHeight, bounds.y + bounds.height / 2, bounds.x + bounds.width, bounds.y + bounds.height / 2, GameEngine.lineHeight / 4 + 1);
        } else if(showBorder) {
            c.setFillColor(GameEngine.skin.listFontColor);
            PathDrawer.drawLine(c, bounds.x, bounds.y + bounds.height / 2, bounds.x + bounds.width, bounds.y + bounds.height / 2, GameEngine.lineHeight / 4 + 1);
        }
        super.drawBackground(c);
    }
}
