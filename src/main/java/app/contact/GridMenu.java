/*
 * A scrollable grid picker of face icons. The constructor loads 78 images named by their index,
 * and setBounds derives the columns, cell size and row count from the panel width. drawBackground
 * paints only the rows in view and outlines the selected cell, while arrow keys or taps change
 * selectedIndex. Closing runs confirmSelection, which applies the chosen icon to the owner's
 * selected item and sends the face change; cancel sets the selection to -1 first, so nothing is
 * applied. setBounds must run before any key or tap handling, because columns starts at 0 and is
 * used as a divisor.
 */
package app.contact;

import java.util.Vector;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.KeyMapConfig;
import app.ui3.AbstractTreePanel;
import app.ui3.Dismissable;
import app.ui3.ScrollPanel;

public class GridMenu extends ScrollPanel implements Dismissable {

	/**
	 * Either -1, meaning no choice, or an index into faceIcons laid out row by row, so the row is
	 * index / columns and the column is index % columns.
	 */
	int selectedIndex = 0;
    ContactListPage owner = null;
    /**
     * cellSize is the icon side in pixels and the size of the selection outline; each cell adds
     * GameEngine.lineHeight of padding on every side.
     */
    int columns = 0, rowCount = 0, itemCount = 78, cellSize = 44;
    int cellWidth = 0, cellHeight = 0;
    Vector faceIcons = new Vector();

	public GridMenu(int selectedIndex, ContactListPage owner) {
		super(GameEngine.getLocalizedString(123));
		this.selectedIndex = selectedIndex;
		this.owner = owner;
		// An incoming index past the last icon becomes "no selection", so confirmSelection never
		// reads faceIcons out of range.
		if (selectedIndex >= itemCount)
			this.selectedIndex = -1;
		// Icons are looked up by the decimal strings "0" to "77", so the faceId later sent is the
		// same string as the grid index.
		for (int i = 0; i < itemCount; i++)
			faceIcons.addElement(GameEngine.getFaceImageByName(String.valueOf(i)));
	}

	public boolean canCancel() {
		return true;
	}

	public boolean confirmSelection() {
		if (selectedIndex != -1) {
			// In one chain this sets the owner's item icon, writes the index string into the
			// ContactEntry faceId, and sends it; the profile refreshes only if the request went
			// out.
			owner.getSelectedItem().setIcon((BitmapHolder) faceIcons.elementAt(selectedIndex));
			ApiService.changeFace(0, ((ContactEntry) ((AbstractTreePanel.TreeItem) owner.getSelectedItem().userData).data).faceId = String.valueOf(selectedIndex),
					new ResponseListener() {
						public void onComplete(Request response) {
							if (response.sent) {
								GameEngine.getProfile().refresh();
							}
						}
					});
		}
		return true;
	}

	public boolean isDismissable() {
		return true;
	}

	public void drawBackground(CanvasPainter g) {
		super.drawBackground(g);
		g.setFillColor(0xff0000);
		for (int i = 0; i < rowCount; i++) {
			// A row is drawn only if its top is above the visible bottom (height minus header) and
			// its bottom is below the scroll offset. With cellHeight 60 and scroll 100, row 0 ends
			// at -40 and is skipped, and row 1 ends at 20 and is drawn.
			if ((cellHeight * i - getScrollOffsetY()) < bounds.height - headerHeight && (i + 1) * cellHeight - getScrollOffsetY() > 0) {
				for (int j = 0; j < columns; j++)
					if (i * columns + j < itemCount) {
						BitmapHolder icon = (BitmapHolder) faceIcons.elementAt(i * columns + j);
						g.drawBitmap(icon, bounds.x + cellWidth * j + GameEngine.lineHeight,
								bounds.y + cellHeight * i + GameEngine.lineHeight - getScrollOffsetY() + headerHeight, 20);
						if (columns * i + j == selectedIndex) {
							g.strokeRect(bounds.x + cellWidth * j + GameEngine.lineHeight,
									bounds.y + cellHeight * i + GameEngine.lineHeight - getScrollOffsetY() + headerHeight, cellSize, cellSize);
						}
					}
			}
		}
	}

	public final void cancel() {
		if (canCancel()) {
			// Clearing the selection before destroy means the close that destroy may trigger finds
			// -1 and changes nothing.
			selectedIndex = -1;
			destroy();
		}
	}

	public final void close() {
		if (confirmSelection())
			super.close();
	}

	public void destroy() {
		// Only a panel still attached to the root view is closed, which runs confirmSelection
		// before teardown.
		if (getRootView() != null)
			close();
		super.destroy();
	}

	public int getIdleTime() {
		return Integer.MAX_VALUE;
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Example with width 300 and lineHeight 8: (295) / 60 gives 4 columns, cellWidth 75,
		// cellHeight 60, and 78 / 4 = 19 with remainder 2, so there are 20 rows and contentHeight
		// is 1200.
		columns = (w - 5) / (cellSize + GameEngine.lineHeight * 2);
		cellWidth = w / columns;
		cellHeight = cellSize + GameEngine.lineHeight * 2;
		rowCount = itemCount / columns;
		if (itemCount % columns > 0)
			rowCount++;
		contentHeight = cellHeight * rowCount;
		ensureSelectionVisible();
	}

	public boolean isEnabledIndex(int key) {
		// Both soft keys and enter close the panel, which confirms the current selection.
		if (key == KeyMapConfig.LEFT_MENU_KEY || key == KeyMapConfig.ENTER_KEY_CODE || key == KeyMapConfig.RIGHT_MENU_KEY) {
			close();
		} else {
			if (key == KeyMapConfig.LEFT_KEY) {
				// A -1 selection starts at the first icon. Left stops at column 0 without
				// wrapping: with 4 columns, index 8 gives j = -1 and stays at 8.
				if (selectedIndex == -1)
					selectedIndex = 0;
				int i = selectedIndex / columns;
				int j = selectedIndex % columns - 1;
				selectedIndex = i * columns + (j >= 0 ? j : 0);
			} else if (key == KeyMapConfig.UP_KEY) {
				if (selectedIndex == -1)
					selectedIndex = 0;
				int i = selectedIndex / columns - 1;
				int j = selectedIndex % columns;
				// Up stops at row 0 and keeps the column.
				selectedIndex = (i >= 0 ? i : 0) * columns + j;
			} else if (key == KeyMapConfig.RIGHT_KEY_CODE) {
				if (selectedIndex == -1)
					selectedIndex = 0;
				int i = selectedIndex / columns;
				int j = selectedIndex % columns + 1;
				// Right stops at the last column and at the last icon: with 4 columns, index 77
				// gives 78, which is clamped to 77.
				selectedIndex = Math.min(i * columns + (j < columns ? j : (columns - 1)), itemCount - 1);
			} else if (key == KeyMapConfig.DOWN_KEY) {
				if (selectedIndex == -1)
					selectedIndex = 0;
				int i = selectedIndex / columns + 1;
				int j = selectedIndex % columns;
				// Down stops at the last row, then at the last icon: with 4 columns, index 75
				// gives 79, which is clamped to 77 in the partial last row.
				selectedIndex = Math.min((i < rowCount ? i : (rowCount - 1)) * columns + j, itemCount - 1);
			} else {
				// Other keys go to the parent, skipping the scroll and repaint below.
				return super.isEnabledIndex(key);
			}
			ensureSelectionVisible();
		}
		invalidate();
		return true;
	}

	public boolean isBelow(int x, int y) {
		// Taps below the header are turned into content coordinates by removing the header and
		// panel origin and adding the scroll offset, then mapped to a cell. A tap past the last
		// icon in the partial row is still consumed but selects nothing.
		if (y > bounds.y + headerHeight) {
			y = y - headerHeight - bounds.y + getScrollOffsetY();
			x -= bounds.x;
			int index = y / cellHeight * columns + x / cellWidth;

			if (index < itemCount) {
				selectedIndex = index;
				close();
			}
			return true;
		} else {
			return super.isBelow(x, y);
		}
	}

	void ensureSelectionVisible() {
		// Here x is the selected row; y, the column, is not used.
		int x = selectedIndex / columns;
		int y = selectedIndex % columns;
		int a = cellHeight * x - getScrollOffsetY(), b = (x + 1) * cellHeight - getScrollOffsetY();
		// If the row's bottom is past the visible area, scroll down by the overshoot; if its top
		// is above, scroll up by that negative amount.
		if (b > bounds.height - headerHeight) {
			setScrollOffsetY(getScrollOffsetY() + b - bounds.height + headerHeight);
		} else if (a < 0) {
			setScrollOffsetY(getScrollOffsetY() + a);
		}
	}
}
