/*
 * Base for text labels with an optional icon. It works out the text's width and height up front,
 * from the selected font when one is given and otherwise from the normal font. Besides the box
 * test of OverlayItem, two labels with equal text closer than 200 units collide. equals and
 * hashCode add the text to priority and position.
 */
package map.label;

import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.graphics.Paint;

import app.model.Point;

public abstract class TextOverlayItem extends OverlayItem {
    public final String text;
    public final ImageOverlayItem icon;
    public final Paint font;
    public final Paint selectedFont;
    public final Position style;
    public final int width;
    public final int height;
    public final boolean outlined;
    public final int textHeight;

    protected TextOverlayItem(Point position, Display visibility, int priority,
                              String text, Paint font, Paint selectedFont, ImageOverlayItem icon,
                              Position style, int textHeight) {
        super(position, visibility, priority);

        this.textHeight = textHeight;
        this.text = text;
        this.icon = icon;
        this.font = font;
        this.selectedFont = selectedFont;
        this.style = style;

        // The selected font takes priority for the size, so the stored width and height match that
        // font when it is present.
        if (selectedFont != null) {
            this.width = selectedFont.getTextWidth(text);
            this.height = selectedFont.getTextHeight(text);
        } else {
            this.width = font.getTextWidth(text);
            this.height = font.getTextHeight(text);
        }

        // outlined when the normal or the selected font is not plain
        outlined = (!font.isTransparent()) || (selectedFont != null && !selectedFont.isTransparent());
    }

    @Override
    public boolean collidesWith(OverlayItem other) {
        // An ALWAYS item skips the box test in super but can still collide below through matching
        // text.
        if (super.collidesWith(other)) {
            return true;
        } else if (!(other instanceof TextOverlayItem)) {
            return false;
        } else {
            TextOverlayItem otherTextOverlayItem = (TextOverlayItem) other;
            // Two "Main St" labels 150 units apart collide even if their boxes do not touch; at
            // 200 or more they do not.
            if (this.text.equals(otherTextOverlayItem.text)
                // items with the same text that are close to each other are treated as colliding
                && this.position.distanceTo(otherTextOverlayItem.position) < 200.0D) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        } else if (!(other instanceof TextOverlayItem)) {
            return false;
        }

        // The icon and fonts are not compared; only the text is added to the base fields.
        TextOverlayItem o = (TextOverlayItem) other;
        if (!this.text.equals(o.text)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the text hash so that labels equal by equals also hash the same.
        result = 31 * result + text.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + ", text=" + text;
    }
}
