/*
 * Draws and drives a vertical step selector: a plus box on top, a column of row marks and a minus
 * box below, with cursorRow marking the chosen row between minRow and maxRow. Rows are laid out
 * with maxRow at the top, so paint, handleClick and the layout methods convert between row and y
 * offset using maxRow minus the row. Box positions are relative to originX and originY, which
 * setOrigin sets and which painting adds and hit testing subtracts.
 */
package app.map4;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.util.IntRect;

public class SliderWidget {
    /**
     * Side of the plus and minus boxes and width of the list; setCompact switches it between 17
     * and 9.
     */
    int cellWidth = 17;
    /**
     * Vertical pitch per row, 8 normally and 4 in the compact layout.
     */
    int rowHeight = 8;

    // IDs from top to bottom
    private int cursorRow = 7;// selected row
    private int maxRow = 15, minRow = 0;// selector range
    boolean visible = true;

    IntRect headerBox = new IntRect(0, 0, 0, 0),
            footerBox = new IntRect(0, 0, 0, 0),
            listBox = new IntRect(0, 0, 0, 0);

    // compact layout with smaller cells
    boolean compact = false;

    int originY = 0, originX = 0;

    public int getCursorRow() {
        return cursorRow;
    }

    /**
     * With the defaults the list starts at y 18 and is 8 × 16 = 128 tall, ending at 146. The
     * footer at 148 therefore leaves the same two-pixel gap that setCompact and setRange compute.
     */
    public SliderWidget(int totalHeight) {
        headerBox.setPosition(0, 0);
        headerBox.setSize(cellWidth, cellWidth);

        listBox.setPosition(0, 0 + cellWidth + 1);
        listBox.setSize(cellWidth, rowHeight * (maxRow - minRow + 1));

        footerBox.setPosition(0, 148);
        footerBox.setSize(cellWidth, cellWidth);
    }

    /**
     * Takes coordinates already relative to the origin; a hidden widget hits nothing.
     */
    boolean hitsBox(int x, int y) {
        return visible
                && (footerBox.containsPoint(x, y) || headerBox.containsPoint(x, y)
                || listBox.containsPoint(x, y));
    }

    public void paint(CanvasPainter painter) {
        // Nothing is drawn while GameEngine reports idle.
        if(GameEngine.isIdle())return;

        if (visible) {
            painter.setFillColor(0xffffff);
            painter.fillRect(originX + headerBox.x + 1,
                    originY + headerBox.y + 1,
                    headerBox.width - 1,
                    headerBox.height - 1);

            painter.setFillColor(0);
            // header
            painter.strokeRect(originX + headerBox.x,
                    originY + headerBox.y,
                    headerBox.width - 1,
                    headerBox.height - 1);
            // up..
            painter.drawLine(
                    originX + headerBox.x + headerBox.width / 8,
                    originY + headerBox.y + headerBox.height / 2,
                    originX + headerBox.x + headerBox.width - headerBox.width / 8 - 1,
                    originY + headerBox.y + headerBox.height / 2);
            // This vertical stroke turns the header's horizontal stroke into a plus sign; the
            // footer later gets only the horizontal stroke, a minus.
            painter.drawLine(originX + headerBox.x + headerBox.width / 2,
                    originY + headerBox.y + headerBox.height / 8,
                    originX + headerBox.x + headerBox.width / 2,
                    originY + headerBox.y + headerBox.height - headerBox.height / 8 - 1);

            // draw list
            int x = originX + listBox.width / 2 - (compact ? 1 : 2);
            int y = originY + listBox.y - 2;

            // paint background
            painter.setFillColor(0xffffff);
            painter.fillRect(x + 1, y + 1, compact ? 1 : 3,
                    listBox.height + 2);
            painter.setFillColor(0);
            // border
            painter.strokeRect(x, y, 2 + (compact ? 0 : 2),
                    listBox.height + 4);

            // paint buttons at each mark
            for (int i = 0; i < maxRow - minRow + 1; i++) {
                painter.setFillColor(0);
                x = originX + listBox.x + listBox.width / 2 + 2;
                y = originY + listBox.y + rowHeight * i - 1;
                painter.fillRect(x,
                        y + rowHeight / 2,
                        listBox.width / 2,
                        2 + 1);
                painter.setFillColor(0xffffff);
                painter.drawLine(x, y + 1 + rowHeight / 2,
                        x + listBox.width / 2 - 2,
                        y + 1 + rowHeight / 2);
            }

            // paint selector
            // bordered rectangle
            x = originX + listBox.x;
            // Row maxRow sits at the top of the list: with the defaults and cursorRow 7, the
            // selector is 8 × 8 = 64 pixels below the list top.
            y = originY + listBox.y + rowHeight * (maxRow - cursorRow);
            painter.setFillColor(0xffffff);
            painter.fillRect(x+1, y+1,
                    listBox.width-2,
                    2+(compact ? 2 : 6)-1);
            painter.setFillColor(0);
            painter.strokeRect(x, y,
                    listBox.width - 3+2,
                    2+(compact ? 2 : 6));
            if(!compact)painter.drawLine(x + 2, y + 4,
                    x + listBox.width - 4,
                    y + +4);

            // footer
            x = originX + footerBox.x;
            y = originY + footerBox.y;
            painter.setFillColor(0xffffff);
            painter.fillRect(x + 1,
                    y + 1,
                    footerBox.width - 1,
                    footerBox.height - 1);
            painter.setFillColor(0);
            painter.strokeRect(x,
                    y,
                    footerBox.width - 1,
                    footerBox.height - 1);
            painter.drawLine(x + footerBox.width / 8,
                    y + footerBox.height / 2,
                    x + footerBox.width - footerBox.width / 8,
                    y + footerBox.height / 2);
        }
    }

    /**
     * Returns false only when the widget is hidden or the point misses every box, so callers can
     * pass such clicks on; any hit is consumed.
     */
    public boolean handleClick(int x, int y) {
        if (!hitsBox(x - originX, y - originY)) {
            return false;
        }

        x -= originX;
        y -= originY;

        if (footerBox.containsPoint(x, y)) {
            // The minus box steps down and clamps at minRow; the plus box below mirrors this at
            // maxRow.
            if (--cursorRow < minRow) {
                cursorRow = minRow;
            }
            return true;
        } else if (headerBox.containsPoint(x, y)) {
            if (++cursorRow > maxRow) {
                cursorRow = maxRow;
            }
            return true;
        } else if (listBox.containsPoint(x, y)) {
            // Inverse of the paint mapping: with rowHeight 8 and the list at y 18, a click at y 42
            // gives 24 / 8 = 3 and selects row 15 − 3 = 12.
            cursorRow = maxRow - (y - listBox.y) / rowHeight;
        }
        return true;
    }

    /// Makes widget take half the width
    public void setCompact(boolean b) {
        // In compact mode the list starts at y 10 and, for 16 rows, is 64 tall, which moves the
        // footer to 76; the header keeps its position and only shrinks.
        this.compact = b;
        rowHeight = compact ? 4 : 8;
        cellWidth = compact ? 9 : 17;

        headerBox.setSize(cellWidth, cellWidth);

        listBox.setPosition(0, 0 + cellWidth + 1);
        listBox.setSize(cellWidth, rowHeight * (maxRow - minRow + 1));

        footerBox.setPosition(0, listBox.y + listBox.height + 2);
        footerBox.setSize(cellWidth, cellWidth);
    }

    /**
     * Sets the row directly, without clamping to minRow and maxRow.
     */
    void setCursorRow(int i) {
        cursorRow = i;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Resizes the list for max − min + 1 rows at the current rowHeight and moves the footer below
     * it. cursorRow is left unchanged, even when it falls outside the new range.
     */
    void setRange(int min, int max) {
        maxRow = max;
        minRow = min;
        listBox.height = rowHeight * (max - min + 1);
        footerBox.setPosition(0, listBox.y + listBox.height + 2);
    }
}
