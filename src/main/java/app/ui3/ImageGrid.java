/*
 * Scrollable dialog that lays out bitmaps in a grid of fixed-size cells and outlines the selected
 * one. setBounds derives the column count, row count and content height from the width, and must
 * run before drawing, key handling or taps, since those divide by columns. Arrow keys move the
 * selection within the grid and scrollToSelection keeps its row in view. The soft keys, Enter and
 * a tap on an item close the grid, and closing passes the selected index and the grid's tag to the
 * SelectionListener; destroy also closes while the grid is attached, so cancel reports too.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.util.KeyMapConfig;

public class ImageGrid
  extends ScrollPanel
  implements Dismissable
{
  int columns = 0;
  int rowCount = 0;
  int itemCount = 0;
  int cellWidth = 44;
  int cellHeight = 44;
  /**
   * columnWidth is an even share of the width per column; rowHeight is the cell height plus
   * lineHeight of padding above and below.
   */
  int columnWidth = 0;
  int rowHeight = 0;
  
  BitmapHolder[] images;
  int gridTag;
  /**
   * -1 means no cell is selected, and nothing is reported on close.
   */
  int selectedIndex;
  SelectionListener selectionListener;
  
  public ImageGrid(int tag, String title, int startIndex, BitmapHolder[] imgs, int cellWidth, int cellHeight, SelectionListener listener)
  {
    super(title);
    this.gridTag = tag;
    this.selectedIndex = startIndex;
    this.selectionListener = listener;
    this.images = imgs;
    this.itemCount = imgs.length;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    // A start index past the last image means no selection.
    if (startIndex >= this.itemCount) {
      this.selectedIndex = -1;
    }
  }
  
  public boolean canCancel()
  {
    return true;
  }
  
  public boolean canCloseGrid()
  {
    // The selection is reported before the close goes ahead, so the listener must be non-null
    // whenever a cell is selected.
    if (this.selectedIndex != -1) {
      this.selectionListener.onSelect(this.selectedIndex, this.gridTag);
    }
    return true;
  }
  
  public boolean isDismissable()
  {
    return true;
  }
  
  public void drawBackground(CanvasPainter paint)
  {
    super.drawBackground(paint);
    
    paint.setFillColor(16711680);
    for (int row = 0; row < this.rowCount; row++) {
      // Only rows that overlap the viewport are drawn: with rowHeight 60, offset 100 and view
      // height 200, row 0 (-100..-40) is skipped and row 1 (-40..20) is drawn.
      if ((this.rowHeight * row - getScrollOffsetY() < this.viewBounds.height) && ((row + 1) * this.rowHeight - getScrollOffsetY() > 0)) {
        // Stopping at itemCount leaves the last row short when the item count is not a multiple of
        // columns.
        for (int column = 0; (column < this.columns) && (row * this.columns + column < this.itemCount); column++)
        {
          BitmapHolder bmap = this.images[(row * this.columns + column)];
          // Each bitmap is centred in its cell, and the cell sits lineHeight in from its column's
          // left edge and its row's top.
          paint.drawBitmap(bmap, this.viewBounds.x + this.columnWidth * column + GameEngine.lineHeight + (this.cellWidth - bmap.getWidth()) / 2, this.viewBounds.y + this.rowHeight * row + GameEngine.lineHeight - getScrollOffsetY() + (this.cellHeight - bmap.getHeight()) / 2, 20);
          if (row * this.columns + column == this.selectedIndex) {
            paint.strokeRect(this.viewBounds.x + this.columnWidth * column + GameEngine.lineHeight, this.viewBounds.y + this.rowHeight * row + GameEngine.lineHeight - getScrollOffsetY(), this.cellWidth, this.cellHeight);
          }
        }
      }
    }
  }
  
  public final void cancel()
  {
    if (canCancel()) {
      destroy();
    }
  }
  
  public final void close()
  {
    if (canCloseGrid()) {
      super.close();
    }
  }
  
  public void destroy()
  {
    // Closing first while attached means destroy, and so cancel, still reports the selection
    // through canCloseGrid.
    if (getRootView() != null) {
      close();
    }
    super.destroy();
  }
  
  public int getIdleTime()
  {
    return Integer.MAX_VALUE;
  }
  
  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    // Example: w 200, cellWidth 44, lineHeight 4 gives 195 / 52 = 3 columns of width 66. The width
    // must fit at least one padded cell, otherwise columns is 0 and the next division throws
    // ArithmeticException.
    this.columns = ((w - 5) / (this.cellWidth + GameEngine.lineHeight * 2));
    this.columnWidth = (w / this.columns);
    this.rowHeight = (this.cellHeight + GameEngine.lineHeight * 2);
    // Rounds up: 10 items in 3 columns give 3 + 1 = 4 rows.
    this.rowCount = (this.itemCount / this.columns + (this.itemCount % this.columns == 0 ? 0 : 1));
    this.contentHeight = (this.rowCount * this.rowHeight);
    // Scrolling runs after the layout because it needs the new columns and rowHeight.
    scrollToSelection();
  }
  
  public boolean isEnabledIndex(int index)
  {
    // The two soft keys and Enter fall through to the close at the end of the method.
    if ((index != KeyMapConfig.LEFT_MENU_KEY) && (index != KeyMapConfig.ENTER_KEY_CODE) && (index != KeyMapConfig.RIGHT_MENU_KEY))
    {
      if (index == KeyMapConfig.LEFT_KEY)
      {
        if (this.selectedIndex == -1) {
          this.selectedIndex = 0;
        }
        // Left moves one column left within the same row and stays at column 0: with 3 columns,
        // index 7 (row 2, column 1) becomes 6.
        this.selectedIndex = ((this.selectedIndex % this.columns - 1 >= 0 ? this.selectedIndex % this.columns - 1 : 0) + this.selectedIndex / this.columns * this.columns);
        
        scrollToSelection();
      }
      else if (index == KeyMapConfig.UP_KEY)
      {
        if (this.selectedIndex == -1) {
          this.selectedIndex = 0;
        }
        // Up moves one row up in the same column and stays on row 0: with 3 columns, index 7
        // becomes 4.
        this.selectedIndex = ((this.selectedIndex / this.columns - 1 >= 0 ? this.selectedIndex / this.columns - 1 : 0) * this.columns + this.selectedIndex % this.columns);
        
        scrollToSelection();
      }
      else if (index == KeyMapConfig.RIGHT_KEY_CODE)
      {
        if (this.selectedIndex == -1) {
          this.selectedIndex = 0;
        }
        // Right stops at the last column of the row, or at the last item.
        this.selectedIndex = ((this.selectedIndex % this.columns + 1 < this.columns ? this.selectedIndex % this.columns + 1 : this.columns - 1) + this.selectedIndex / this.columns * this.columns);
        // Example: 10 items in 3 columns, index 9 sits in column 0 of row 3; Right gives 10, which
        // is clamped to 9.
        if (this.selectedIndex >= this.itemCount) {
          this.selectedIndex = this.itemCount - 1;
        }
        
        scrollToSelection();
      }
      else
      {
        if (index == KeyMapConfig.DOWN_KEY)
        {
          if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
          }
          // Down stops at the last row and keeps the column, but never passes the last item.
          this.selectedIndex = ((this.selectedIndex / this.columns + 1 < this.rowCount ? this.selectedIndex / this.columns + 1 : this.rowCount - 1) * this.columns + this.selectedIndex % this.columns);
          // Example: 10 items in 3 columns, index 8 moves down to 11 and is clamped to 9.
          if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
          }
          
          scrollToSelection();
          invalidate();
          // Down returns here, while Left, Up and Right share the invalidate and return below.
          return true;
        }
        // Keys the grid does not handle go to the scroll panel.
        return super.isEnabledIndex(index);
      }
      
      invalidate();
      return true;
    }
    close();
    invalidate();
    
    return true;
  }
  
  public boolean isOutside(int x, int y)
  {
    // Any touch below the view's top is taken as a grid tap and consumed, even on an empty cell.
    // Example: with rowHeight 60, columnWidth 66 and 3 columns, a touch 130 px down (offset
    // included) and 70 px right hits row 2, column 1, index 7.
    if (y > this.viewBounds.y)
    {
      int touchedRow = (y - this.viewBounds.y + getScrollOffsetY()) / this.rowHeight;
      int touchedColumn = (x - this.viewBounds.x) / this.columnWidth;
      
      int touchedIndex = touchedRow * this.columns + touchedColumn;
      if (touchedIndex < this.itemCount)
      {
        this.selectedIndex = touchedIndex;
        close();
      }
      return true;
    }
    return super.isOutside(x, y);
  }
  
  void scrollToSelection()
  {
    int rowIndex = this.selectedIndex / this.columns;
    int columnIndex = this.selectedIndex % this.columns;
    
    // When the row's bottom falls below the visible height (bounds height minus header), the
    // offset becomes (row + 1) * rowHeight - height + header: row 4, rowHeight 60, height 200,
    // header 20 gives 120.
    if ((rowIndex + 1) * this.rowHeight - getScrollOffsetY() > this.bounds.height - this.headerHeight) {
      setScrollOffsetY(getScrollOffsetY() + (rowIndex + 1) * this.rowHeight - getScrollOffsetY() - this.bounds.height + this.headerHeight);
    } else if (rowIndex * this.rowHeight - getScrollOffsetY() < 0) {
      setScrollOffsetY(getScrollOffsetY() + (rowIndex * this.rowHeight - getScrollOffsetY()));
    }
  }
}
