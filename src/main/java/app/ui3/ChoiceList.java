/*
 * Shows a full-screen vertical strip of option cells that the user picks from by dragging and then
 * releasing. A drag recomputes the selected index from the vertical distance moved. A release
 * reports that index to the ChoiceListener only when it differs from the starting one, and a touch
 * outside just dismisses. placeAnchored sizes and positions the strip, and the cell layout is
 * drawn from those bounds.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.PanelView;

public class ChoiceList extends PanelView {
    String[] items;
    /**
     * Cell height and gap both equal two line heights, fixed when the object is created, so with
     * lineHeight 10 each row takes 40 pixels.
     */
    int pad = GameEngine.lineHeight * 2;
    int cellHeight = GameEngine.lineHeight * 2;
    int cellWidth = cellHeight * 2;
    int firstVisible;
    int selected = 0;
    ChoiceListener listener;

    public ChoiceList(String[] items, int firstVisible, ChoiceListener listener) {
        this.items = items;
        fullScreen = true;
        focusable = false;
        this.firstVisible = firstVisible;
        selected = firstVisible;
        this.listener = listener;
    }

    @Override
    public boolean isOutside(int x, int y) {
        dismiss();
        return true;
    }

    @Override
    public void drawBackground(CanvasPainter g) {
        int i;
        // Rows run top-down. The first items.length - selected - 1 rows are grey with an outline
        // and the rest are filled in a second colour, so with 5 items and selected 1, rows 0 to 2
        // are grey and rows 3 and 4 are filled.
        for (i = 0; i < (items.length - selected) - 1; i++) {
            g.setFillColor(0xe0e0e0);
            g.fillRoundRect(bounds.x, bounds.y + pad / 2 + i * (pad + cellHeight), cellWidth, cellHeight, GameEngine.lineHeight / 2, GameEngine.lineHeight / 2);
            g.setFillColor(0x808080);
            g.strokeRoundRect(bounds.x, bounds.y + pad / 2 + i * (pad + cellHeight), cellWidth, cellHeight, GameEngine.lineHeight / 2, GameEngine.lineHeight / 2);
        }
        g.setFillColor(0xe000);
        for (i = (items.length - selected) - 1; i < items.length; i++) {
            g.fillRoundRect(bounds.x, bounds.y + pad / 2 + i * (pad + cellHeight), cellWidth, cellHeight, GameEngine.lineHeight / 2, GameEngine.lineHeight / 2);
        }
    }

    @Override
    public boolean isBeyond(int x, int y) {
        // Integer division truncates, so with 40 pixels per row a drag up of 85 pixels adds 2 to
        // firstVisible; setSelected ignores results outside the item range.
        setSelected(firstVisible + (touchDownY - y) / (cellHeight + pad));
        return true;
    }

    public void setSelected(int selected) {
        if (selected != this.selected && selected >= 0 && selected < items.length) {
            this.selected = selected;
            invalidate();
        }
    }

    @Override
    public boolean isRightOf(int x, int y) {
        return true;
    }

    @Override
    public boolean isWithin(int x, int y) {
        if (listener != null && firstVisible != selected) {
            listener.onChoice(selected);
        }
        dismiss();
        return true;
    }

    public void placeAnchored(int x, int y, int flags) {
        // Flag 4 wins over flag 8; with neither flag, bounds.x keeps its old value, while y is
        // centred on the anchor in every case.
        bounds.width = GameEngine.lineHeight * 12;
        bounds.height = items.length * (cellHeight + pad);
        // flag 4 puts the right edge at x, flag 8 the left edge
        if ((flags & 4) != 0) {
            x -= bounds.width;
            bounds.x = x;
        } else if ((flags & 8) != 0) {
            bounds.x = x;
        }
        bounds.y = y - bounds.height / 2;
    }

    ;

    public interface ChoiceListener {
        void onChoice(int n);
    }
}
