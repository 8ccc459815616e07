package app.gps.overlay;

import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.util.FileUtil;

/**
 * A value label queued while a track is drawn and painted after its markers, as a bubble in the
 * given font and colours.
 */
class LabelEntry {
    final int index;
    final int x;
    final int y;
    final int anchor;
    final String text;
    final int textColor;
    final int backColor;
    final int shadowColor;
    final FontCache font;

    LabelEntry(int index, int x, int y, int anchor, String text, int textColor, int backColor, int shadowColor, FontCache font) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
        this.text = text;
        this.textColor = textColor;
        this.backColor = backColor;
        this.shadowColor = shadowColor;
        this.font = font;
    }

    void draw(CanvasPainter canvas) {
        canvas.setFont(font);
        FileUtil.drawBubble(canvas, x, y, text, textColor, backColor, shadowColor, anchor);
    }
}
