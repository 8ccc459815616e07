/*
 * A colour chooser panel that lays a fixed palette out as a scrollable grid of swatches and can
 * show a transparency slider above it. Grid slot 0 is a custom colour and slots 1 to 7 are filled
 * from recently used colours that are persisted in the "SRC" setting. Layout values are computed
 * in setBounds. Drawing, key handling and tap handling all read them, so setBounds must run before
 * the grid is drawn or navigated. Taps and arrow keys move selectedIndex and alpha. Closing passes
 * the result to the listener through applyPreview.
 */
package app.ui3;

import java.util.LinkedList;
import java.util.Queue;
import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.util.FileUtil;
import app.util.KeyMapConfig;

public class ColorPicker extends ScrollPanel implements Dismissable {

    // entry 0 is the custom colour, entries 1..recentLimit hold the recently used colours
    int[] palette;
    int selectedIndex;
    ColorListener colourListener;
    int columns, rows;
    int paletteSize;
    int cellWidth, cellHeight;
    int columnPitch, rowPitch;
    Queue<Integer> recentColours;
    /**
     * This is also the number of grid slots after slot 0 that are reserved for recent colours, so
     * fixed palette cells start at index recentLimit + 1.
     */
    final int recentLimit = 7;
    /**
     * Kept in the range 1 to 255 by setAlpha and the slider code. It is only applied to the output
     * when showAlpha or singleColour is set.
     */
    int alpha;
    public boolean showAlpha;
    /**
     * In this mode no grid is laid out, and only the slider remains useful. The listener then
     * receives just the alpha in the top byte.
     */
    public boolean singleColour;

    public ColorPicker(ColorListener listener, int colour, boolean showAlpha, boolean singleColour) {
        super(GameEngine.getLocalizedString(singleColour ? 993 : 833));

        this.palette = new int[] {
            -1, 0, 0, 0, 0, 0, 0, 0, 16758465, 16761035, 14423100, 16773365, 14381203, 16738740,
            16716947, 13047173, 14315734, 14204888, 14524637, 15631086, 16711935, 9109643, 8388736, 12211667,
            9699539, 10040012, 4915330, 9055202, 9662683, 8087790, 6970061, 4734347, 15132410, 16316671, 255, 205,
            1644912, 139, 128, 4286945, 6591981, 11584734, 7833753, 7372944, 2003199, 15792383, 4620980, 8900346,
            8900331, 49151, 11393254, 11591910, 6266528, 15794175, 14745599, 11529966, 65535, 52945, 3100495, 35723,
            32896, 4772300, 2142890, 4251856, 8388564, 6737322, 64154, 16121850, 65407, 3978097, 3050327, 15794160,
            9498256, 10025880, 9419919, 3329330, 65280, 2263842, 32768, 25600, 8388352, 8190976, 11403055, 5597999,
            10145074, 7048739, 15333583, 16119260, 16448210, 16777200, 16777184, 16776960, 8421376, 12433259,
            16775885, 15657130, 15787660, 16766720, 16775388, 14329120, 12092939, 16775920, 16643558, 16113331,
            16770229, 16753920, 16773077, 16772045, 16768685, 16444375, 13808780, 14596231, 16770244, 16747520,
            16445670, 13468991, 16767673, 16032864, 13789470, 9127187, 16774638, 10506797, 16752762, 16744272,
            16729344, 15308410, 16737095, 16770273, 16416882, 16775930, 15761536, 12357519, 13458524, 16711680,
            10824234, 11674146, 9109504, 8388608, 16777215, 16119285, 14474460, 13882323, 12632256, 11119017,
            8421504, 6908265, 0
        };

        selectedIndex = 0;
        colourListener = null;
        columns = rows = 0;
        paletteSize = palette.length;
        cellWidth = 8 * GameEngine.lineHeight;
        cellHeight = 4 * GameEngine.lineHeight;
        columnPitch = rowPitch = 0;

        recentColours = new LinkedList<>();
        this.showAlpha = showAlpha;
        this.singleColour = singleColour;
        this.alpha = 255;
        colourListener = listener;
        if(!singleColour) {
            // The setting holds colours joined by '|', oldest first, as written by saveRecent.
            // Integer.parseInt throws NumberFormatException on any entry that is not a number.
            String recents = GameEngine.getStringSetting("SRC", null);

            if(recents != null && !recents.equals("")) {
                String[] arr = FileUtil.split(recents, '|');
                int n = arr.length;

                // Walks from the newest stored entry backwards and takes at most 7. Each value
                // goes to the front of the queue, so the queue keeps the stored order. The palette
                // slots, by contrast, go newest first. Example: "a|b|c" gives queue a,b,c and
                // palette[1]=c, palette[2]=b, palette[3]=a.
                for(int i = n - 1, idx = 1; i >= 0 && idx <= recentLimit; --i, ++idx) {
                    int c = Integer.parseInt(arr[i]);

                    ((LinkedList<Integer>) recentColours).addFirst(c);
                    palette[idx] = c;
                }
            }
        }
        selectColour(colour);
    }

    /**
     * This variant always shows the grid with recent colours. It does not call selectColour, so
     * selectedIndex stays at 0 (the custom slot) and alpha stays 255.
     */
    public ColorPicker(ColorListener listener, boolean showAlpha) {
        super(GameEngine.getLocalizedString(833));
        this.palette = new int[] {
            -1, 0, 0, 0, 0, 0, 0, 0, 16758465, 16761035, 14423100, 16773365, 14381203, 16738740,
            16716947, 13047173, 14315734, 14204888, 14524637, 15631086, 16711935, 9109643, 8388736, 12211667,
            9699539, 10040012, 4915330, 9055202, 9662683, 8087790, 6970061, 4734347, 15132410, 16316671, 255, 205,
            1644912, 139, 128, 4286945, 6591981, 11584734, 7833753, 7372944, 2003199, 15792383, 4620980, 8900346,
            8900331, 49151, 11393254, 11591910, 6266528, 15794175, 14745599, 11529966, 65535, 52945, 3100495, 35723,
            32896, 4772300, 2142890, 4251856, 8388564, 6737322, 64154, 16121850, 65407, 3978097, 3050327, 15794160,
            9498256, 10025880, 9419919, 3329330, 65280, 2263842, 32768, 25600, 8388352, 8190976, 11403055, 5597999,
            10145074, 7048739, 15333583, 16119260, 16448210, 16777200, 16777184, 16776960, 8421376, 12433259,
            16775885, 15657130, 15787660, 16766720, 16775388, 14329120, 12092939, 16775920, 16643558, 16113331,
            16770229, 16753920, 16773077, 16772045, 16768685, 16444375, 13808780, 14596231, 16770244, 16747520,
            16445670, 13468991, 16767673, 16032864, 13789470, 9127187, 16774638, 10506797, 16752762, 16744272,
            16729344, 15308410, 16737095, 16770273, 16416882, 16775930, 15761536, 12357519, 13458524, 16711680,
            10824234, 11674146, 9109504, 8388608, 16777215, 16119285, 14474460, 13882323, 12632256, 11119017,
            8421504, 6908265, 0
        };
        selectedIndex = 0;
        colourListener = null;
        columns = rows = 0;
        paletteSize = palette.length;
        cellWidth = 8 * GameEngine.lineHeight;
        cellHeight = 4 * GameEngine.lineHeight;
        columnPitch = rowPitch = 0;
        recentColours = new LinkedList<>();
        singleColour = false;
        alpha = 255;
        this.showAlpha = showAlpha;
        colourListener = listener;
        String recents = GameEngine.getStringSetting("SRC", null);

        if(recents != null && !recents.equals("")) {
            String[] arr = FileUtil.split(recents, '|');
            int n = arr.length;

            for (int i = n - 1, idx = 1; i >= 0 && idx <= recentLimit; --i, ++idx) {
                int c = Integer.parseInt(arr[i]);

                ((LinkedList<Integer>) recentColours).addFirst(c);
                palette[idx] = c;
            }
        }
    }

    public boolean isCancellable() {
        return true;
    }

    public boolean applyPreview() {
        if(selectedIndex != -1 && colourListener != null) {
            // Example with showAlpha: a palette entry 0x123456 and alpha 128 give 0x80123456,
            // which is negative as an int. Without showAlpha the top byte is 0.
            colourListener.onColorChanged(singleColour ? (alpha << 24) : ((palette[selectedIndex] & 0xffffff) | (showAlpha ? (alpha << 24) : 0)));
        }
        return true;
    }

    void saveRecent() {
        String recents = "";

        // The queue is left intact by the save. An empty queue is stored as
        // "".
        for (int c : recentColours) {
            if (!recents.equals("")) {
                recents = recents + "|";
            }
            recents = recents + c;
        }
        GameEngine.saveStringSetting("SRC", recents);
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    void setAlpha(int c) {
        if(showAlpha) {
            // A top byte of 0 is treated as fully opaque, so a plain 24-bit colour passed in does
            // not become invisible. When showAlpha is false, alpha is left unchanged.
            this.alpha = (c >> 24) & 0xff;

            if(this.alpha == 0) {
                this.alpha = 255;
            }
        }
    }

    public void selectColour(int col) {
        setAlpha(col);
        if(!singleColour) {
            col &= 0xffffff;

            // Scans from the last index downwards, so a colour present both in a recent slot and
            // in the fixed palette selects the fixed cell. If nothing matches, selectedIndex is
            // left as it was.
            for (int i = palette.length - 1; i >= 0; --i) {
                if (col == palette[i]) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * The full value, including its top byte, is stored in slot 0. The selection does not move.
     */
    public void setCustomColour(int col) {
        setAlpha(col);
        palette[0] = col;
    }

    @Override
    public void drawBackground(CanvasPainter c) {
        super.drawBackground(c);
        // When the slider is shown it takes one rowPitch of height above the grid, and every grid
        // row is pushed down by that gap.
        int gap = showAlpha ? rowPitch : 0;

        if(showAlpha) {
            int labelWidth = GameEngine.defaultFont.stringWidth(GameEngine.getLocalizedString(834));
            int w = (bounds.width - GameEngine.lineHeight * 2 - labelWidth - GameEngine.lineHeight * 6);
            int startY = bounds.y + GameEngine.lineHeight - getScrollOffsetY() + headerHeight;
            // The fill always covers at least the knob width gap/2 and grows linearly to w at
            // alpha 255. Example: w=200, gap=40 gives 20 at alpha 1 and 200 at alpha 255.
            int fillWidth = gap / 2 + ((w - gap / 2) * alpha / 255);

            c.setFillColor((alpha << 24) | palette[selectedIndex]);
            c.fillRoundRect(bounds.x + GameEngine.lineHeight * 2 + labelWidth, startY, fillWidth, gap / 2, gap / 2, gap / 2);
            c.setFillColor(0x808080);
            c.strokeRoundRect(bounds.x + GameEngine.lineHeight * 2 + labelWidth, startY, w, gap / 2 ,gap / 2, gap / 2);
            c.setFillColor(palette[selectedIndex]);
            // The knob's left edge is set to fillWidth - gap/2, so its right edge meets the end of
            // the filled bar.
            c.fillArc(bounds.x + GameEngine.lineHeight * 2 + labelWidth + fillWidth - gap /2, startY, gap / 2, gap / 2, 0, 360);
            c.setFillColor(0x808080);
            c.drawArc(bounds.x + GameEngine.lineHeight * 2 + labelWidth + fillWidth - gap /2, startY, gap / 2, gap / 2, 0, 360);

            c.setTextStyle(GameEngine.defaultFont);
            c.drawTextAligned(GameEngine.getLocalizedString(834), bounds.x + GameEngine.lineHeight, startY + rowPitch / 4, 6);
            c.drawTextAligned(String.valueOf(this.alpha), bounds.x + bounds.width - GameEngine.lineHeight, startY + rowPitch / 4, 10);
        }

        c.setFillColor(0xff0000);
        for (int r = 0; r < rows; r++) {
            // Only rows that overlap the visible area below the header are drawn: the row's top
            // must be above the visible height and its bottom below zero, both after scrolling.
            if ((rowPitch * r) - getScrollOffsetY() < bounds.height - headerHeight && ((r + 1) * rowPitch) - getScrollOffsetY() > 0) {
                // The second test stops the last, partly filled row at paletteSize.
                for (int co = 0; co < columns && (r * columns + co) < paletteSize; co++) {
                    int idx = (r * columns) + co;
                    int col = palette[idx];
                    int x = bounds.x + (columnPitch * co) + GameEngine.lineHeight;
                    int y = bounds.y + (rowPitch * r) + GameEngine.lineHeight - getScrollOffsetY() + headerHeight + gap;

                    c.setFillColor(col);
                    c.fillRect(x, y, cellWidth, cellHeight);

                    if (idx == 0) {
                        c.setTextStyle(GameEngine.titleFont);
                        // The caption colour is the bitwise inverse of the swatch's low 24 bits,
                        // so it contrasts with whatever custom colour is shown.
                        c.setFillColor((col ^ 0xffffff) & 0xffffff);
                        c.drawTextAligned(GameEngine.getLocalizedString(835), x + cellWidth / 2, y + cellHeight / 2, 3);
                    }
                    c.setFillColor(0x808080);
                    c.strokeRect(x, y, cellWidth, cellHeight);
                    // Recent-colour slots get a grey double outline. The selection outline below
                    // is drawn afterwards in red at the same offsets, so it covers this one.
                    if (idx > 0 && idx < recentLimit + 1) {
                        c.strokeRect(x - 2, y - 2, cellWidth + 4, cellHeight + 4);
                        c.strokeRect(x - 3, y - 3, cellWidth + 6, cellHeight + 6);
                    }

                    if (idx == selectedIndex) {
                        c.setFillColor(0xff0000);
                        c.strokeRect(x - 2, y - 2, cellWidth + 4, cellHeight + 4);
                        c.strokeRect(x - 3, y - 3, cellWidth + 6, cellHeight + 6);
                    }
                }
            }
        }
    }

    @Override
    public final void cancel() {
        // isCancellable always returns true here. destroy calls close while the view is still
        // attached, and close goes through applyPreview, so cancelling still reports the current
        // selection to the listener.
        if(isCancellable()) {
            destroy();
        }
    }

    @Override
    public final void close() {
        // applyPreview always returns true, so the panel always closes after reporting.
        if(applyPreview()) {
            super.close();
        }
    }

    @Override
    public void destroy() {
        if(getRootView() != null) {
            close();
        }
        super.destroy();
    }

    @Override
    public boolean isBeyond(int x, int y) {
        int gap = showAlpha ? rowPitch : 0;
        int labelWidth = GameEngine.defaultFont.stringWidth(GameEngine.getLocalizedString(834));
        int w = (bounds.width - GameEngine.lineHeight * 2 - labelWidth - GameEngine.lineHeight * 6);
        int startX = bounds.x + GameEngine.lineHeight * 2 + labelWidth;

        if(showAlpha && y > (bounds.y + headerHeight) && y < (bounds.y + headerHeight) + gap) {
            // Subtracting gap/4 (the knob radius) centres the knob under the finger. The result is
            // clamped to 1..255. Example: startX=100, gap=40, w=200: x=110 gives 0, clamped to 1;
            // x=290 gives 255.
            this.alpha = (((x - startX - gap / 4) * 255) / (w - gap / 2));

            if(this.alpha < 1) {
                this.alpha = 1;
            } else if(this.alpha > 255) {
                this.alpha = 255;
            }
            return true;
        } else {
            return super.isBeyond(x, y);
        }
    }

    @Override
    public int getIdleTime() {
        // Returns the largest int, the longest idle time the method can report.
        return Integer.MAX_VALUE;
    }

    @Override
    public void setBounds(int l, int t, int w, int h) {
        super.setBounds(l, t, w, h);

        rowPitch = cellHeight + GameEngine.lineHeight * 2;
        if(!singleColour) {
            // The 5-pixel margin is taken off before dividing by the cell width plus two line
            // heights. columnPitch then spreads the leftover width evenly. Example: w=245 with
            // cells of 40 pixels including margins gives 6 columns at a pitch of 40.
            columns = (w - 5) / (cellWidth + GameEngine.lineHeight * 2);
            columnPitch = w / columns;
            // Ceiling division, so a partial last row still counts. For example, 20 entries in 6
            // columns give 4 rows.
            rows = paletteSize / columns + ((paletteSize % columns) == 0 ? 0 : 1);
            contentHeight = (rows * rowPitch) + (showAlpha ? rowPitch : 0);
        } else {
            rows = columns = 0;
            contentHeight = rowPitch;
        }
        // Called after the grid size is known, so a preselected colour is scrolled into view.
        scrollToSelection();
    }

    @Override
    public boolean isEnabledIndex(int index) {
        // The soft keys and Enter all close the panel, which applies the selection through
        // applyPreview.
        if(index == KeyMapConfig.LEFT_MENU_KEY || index == KeyMapConfig.ENTER_KEY_CODE || index == KeyMapConfig.RIGHT_MENU_KEY) {
            close();
        } else {
            if (singleColour) {
                return super.isEnabledIndex(index);
            }
            if (index == KeyMapConfig.LEFT_KEY) {
                if(selectedIndex == -1) {
                    selectedIndex = 0;
                }
                // Stays in the same row and stops at column 0. Example with 6 columns: 13 goes to
                // 12, and 12 stays 12.
                selectedIndex = (selectedIndex / columns) * columns + (((selectedIndex % columns) - 1) < 0 ? 0 : ((selectedIndex % columns) - 1));
            } else if(index == KeyMapConfig.RIGHT_KEY_CODE) {
                if(selectedIndex == -1) {
                    selectedIndex = 0;
                }
                // Stops at the last column. The move is dropped if it would go past the end of a
                // partial last row.
                int next = (selectedIndex / columns) * columns + (((selectedIndex % columns) + 1) >= columns ? (columns - 1) : ((selectedIndex % columns) + 1));
                if (next < paletteSize) {
                    selectedIndex = next;
                }
            } else if(index == KeyMapConfig.UP_KEY) {
                if(selectedIndex == -1) {
                    selectedIndex = 0;
                }
                // Keeps the column and stops at row 0, so any index in the first row stays where
                // it is.
                selectedIndex = ((selectedIndex / columns) - 1 < 0 ? 0 : ((selectedIndex / columns) - 1)) * columns + (selectedIndex % columns);
            } else if(index == KeyMapConfig.DOWN_KEY ) {
                if(selectedIndex == -1) {
                    selectedIndex = 0;
                }
                // Stops at the last row. The move is dropped when the target column does not exist
                // in the partial last row.
                int next = ((selectedIndex / columns) + 1 >= rows ? (rows - 1): ((selectedIndex / columns) + 1)) * columns + (selectedIndex % columns);
                if (next < paletteSize) {
                    selectedIndex = next;
                }
            } else {
                return super.isEnabledIndex(index);
            }
            scrollToSelection();
        }
        // Landing on the custom slot adopts that colour's own alpha, which setCustomColour may
        // have stored in the top byte.
        if(selectedIndex == 0 && showAlpha) {
            setAlpha(palette[0]);
        }
        invalidate();
        return true;
    }

    @Override
    public boolean isOutside(int x, int y) {
        int gap = showAlpha ? rowPitch : 0;

        if(y > bounds.y + headerHeight + gap) {
            // Converts the tap to content coordinates: relative to the panel, below the header,
            // after scrolling, and with the slider gap removed.
            y = y - headerHeight - bounds.y + getScrollOffsetY();
            x = x - bounds.x;
            y -= gap;

            if(!singleColour) {
                int row = y / rowPitch;
                int col = x / columnPitch;
                int newIndex = (row * columns + col);

                if (newIndex < paletteSize) {
                    selectedIndex = newIndex;
                    // Only fixed palette cells are added to the recent list. The oldest entries
                    // are dropped beyond recentLimit, and the list is saved at once. The recent
                    // slots in the grid are not refilled until a new picker is built.
                    if (newIndex >= recentLimit + 1) {
                        recentColours.add(palette[newIndex]);
                        while (recentColours.size() > recentLimit) {
                            recentColours.poll();
                        }
                        saveRecent();
                    }
                    if (newIndex == 0 && showAlpha) {
                        setAlpha(palette[0]);
                    }

                    // Without the slider a single tap both selects and closes. With it, the panel
                    // stays open so alpha can still be adjusted.
                    if (!showAlpha) {
                        close();
                    }
                }
            }
            return true;
        } else if(y > bounds.y + headerHeight && y < bounds.y + headerHeight + gap) {
            // touch on the transparency slider row
            int labelWidth = GameEngine.defaultFont.stringWidth(GameEngine.getLocalizedString(834));
            int w = (bounds.width - GameEngine.lineHeight * 2 - labelWidth - GameEngine.lineHeight * 6);
            int startX = bounds.x + GameEngine.lineHeight * 2 + labelWidth;
            int startY = bounds.y + GameEngine.lineHeight - getScrollOffsetY() + headerHeight;
            int newAlpha = (((w - gap / 2) * alpha) / 255);

            // Same mapping and clamping as in isBeyond. Here the x position is compared with the
            // bar's left edge.
            this.alpha = (((x - startX - gap / 4) * 255) / (w - gap / 2));
            if(this.alpha < 1) {
                this.alpha = 1;
            } else if(this.alpha > 255) {
                this.alpha = 255;
            }
            return true;
        }
        return super.isOutside(x, y);
    }

    void scrollToSelection() {
        if(!singleColour) {
            // Scrolls by the smallest amount that brings the selected row fully into view.
            // Example: rowPitch 24, visible height 100, offset 0, row 4: endY=120, so the offset
            // becomes 20.
            int row = selectedIndex / columns;
            int col = selectedIndex % columns;
            int startY = rowPitch * row - getScrollOffsetY();
            int endY = (row + 1) * rowPitch - getScrollOffsetY();

            if (endY > this.bounds.height - this.headerHeight) {
                setScrollOffsetY(getScrollOffsetY() + endY - this.bounds.height + this.headerHeight);
            } else if (startY < 0) {
                setScrollOffsetY(getScrollOffsetY() + startY);
            }
        }
    }
}
