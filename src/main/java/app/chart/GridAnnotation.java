/*
 * Draws an editable, labelled square grid over the map and lets a selected grid be resized with
 * four edge handles. GridModel keeps the layout with startX/startY as the grid centre in mode-1
 * coordinates; updateGeometry turns that into an origin, cell size and bounds in the map's current
 * mode, and updatePoints projects the corners to screen points before each draw. A resize runs
 * onPress to grab a handle, onDrag to move it and onRelease to turn the handle spans back into row
 * and column counts and a new centre, write them to the model, rebuild geometry and mark the owner
 * dirty. intersects and hitTest work in map coordinates, draw in screen pixels.
 */
package app.chart;

import app.GameEngine;
import app.GeoPoint;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.editor.MapEditor;
import app.poi.SceneHost;
import app.util.IntPoint;
import app.util.IntRect;
import app.overlay.GridModel;
import geometry.Rect2;
import geometry.Segment;

public class GridAnnotation extends AbstractAnnotation {
    SceneHost map;
    /**
     * Four squares of 4*lineHeight; updatePoints centres 0 and 2 on the edges at startPoint.x and
     * endPoint.x, and 1 and 3 on the edges at cornerPoint.y and startPoint.y.
     */
    IntRect[] handles;
    final int leftIndex = 0;
    final int topIndex = 1;
    final int rightIndex = 2;
    final int bottomIndex = 3;
    /**
     * Index of the handle grabbed in onPress, or -1 when none; while set, updatePoints leaves that
     * handle where onDrag put it.
     */
    int activeHandle = -1;
    /**
     * Top-left corner of the grid in current-mode map coordinates, derived from the model centre
     * by updateGeometry.
     */
    int originX;
    int originY;
    /**
     * Edge length of one cell in current-mode units; cells are square because the same value
     * serves both axes.
     */
    double cellSize;
    /**
     * cellSize divided by map.getRotation(); onRelease divides pixel spans by it, so it acts as
     * the on-screen cell length, and draw picks its label levels from it.
     */
    double scaleFactor;
    IntRect bounds;
    /**
     * Screen positions of the origin, of the point cols cells along x and of the point rows cells
     * along y; every grid line in draw is built from these three.
     */
    IntPoint startPoint;
    IntPoint endPoint;
    IntPoint cornerPoint;
    /**
     * Map mode captured by the last updateGeometry; intersects rebuilds geometry when the map
     * reports a different one.
     */
    byte mode;
    GridModel model;

    public GridAnnotation(MapEditor owner, int startX, int startY, int spacing, int rows, int cols, int lineColor, int labelColor) {
        this(owner, new GridModel(startX, startY, spacing, rows, cols, lineColor, labelColor));
    }

    public GridAnnotation(MapEditor owner, GridModel model) {
        super(owner);
        this.handles = new IntRect[]{new IntRect(0, 0, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4), new IntRect(0, 0, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4), new IntRect(0, 0, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4), new IntRect(0, 0, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4)};
        this.map = GameEngine.getNetworkManager();
        this.handleSize = 20;
        this.model = model;
        // Must run before intersects or draw, which both read bounds.
        this.updateGeometry();
    }

    // Column index as base-26 letters (A = 0) followed by the row number.
    String formatLabel(int column, int row) {
        // Example: column 2, row 5 gives "C5"; column 26 gives "BA" because every digit maps 0 to
        // A, and column 0 needs the explicit A since the loop does not run for it.
        String prefix = "";
        if (column == 0) {
            prefix = "A";
        }

        for(int index = column; index > 0; index /= 26) {
            char letter = (char)(index % 26 + 65);
            prefix = letter + prefix;
        }

        return prefix + row;
    }

    void updatePoints() {
        // draw steps along start→end and start→corner as vectors, so it does not assume the
        // projected edges are horizontal or vertical.
        this.startPoint = this.map.getPosition(new GeoPoint(this.originX, this.originY, this.map.getMode2()));
        this.endPoint = this.map.getPosition(new GeoPoint((int)((double)this.originX + this.cellSize * (double)this.model.cols), this.originY, this.map.getMode2()));
        this.cornerPoint = this.map.getPosition(new GeoPoint(this.originX, (int)((double)this.originY + this.cellSize * (double)this.model.rows), this.map.getMode2()));
        this.scaleFactor = this.cellSize / this.map.getRotation();
        // Handles are placed only for a selected grid while the network manager is inactive, the
        // same check draw and onPress use; the grabbed handle is skipped so it stays under the
        // pointer.
        if (this.selected && !GameEngine.getNetworkManager().isActive()) {
            // Half a handle's size, so each handle is centred on its edge midpoint, e.g. handle
            // 0's centre lands on startPoint.x.
            int halfHandle = GameEngine.lineHeight * 2;
            if (this.activeHandle != 0) {
                this.handles[0].setPosition(this.startPoint.x - halfHandle, (this.startPoint.y + this.cornerPoint.y) / 2 - halfHandle);
            }

            if (this.activeHandle != 1) {
                this.handles[1].setPosition((this.startPoint.x + this.endPoint.x) / 2 - halfHandle, this.cornerPoint.y - halfHandle);
            }

            if (this.activeHandle != 2) {
                this.handles[2].setPosition(this.endPoint.x - halfHandle, (this.startPoint.y + this.cornerPoint.y) / 2 - halfHandle);
            }

            if (this.activeHandle != 3) {
                this.handles[3].setPosition((this.startPoint.x + this.endPoint.x) / 2 - halfHandle, this.startPoint.y - halfHandle);
            }
        }

    }

    @Override
    public void setName(String name) {
        // Stored in model.text, which getText reads back.
        this.getOwner().markDirty();
        this.model.text = name;
    }

    @Override
    public IntRect getBounds() {
        // Only a 1x1 rectangle at the origin; intersects and hitTest in this class use the full
        // bounds field instead.
        return new IntRect(this.originX, this.originY, 1, 1);
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean intersects(IntRect rect) {
        // bounds is in the coordinates of the mode captured by updateGeometry, so a mode change
        // must refresh it before comparing.
        if (this.mode != this.map.getMode2()) {
            this.updateGeometry();
        }

        if (rect.overlaps(this.bounds)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEditable() {
        // True only between a handle press and its release.
        return this.activeHandle >= 0;
    }

    @Override
    public boolean onRelease(int x, int y) {
        // A release with no grabbed handle changes nothing.
        if (this.activeHandle >= 0) {
            // Midpoints between opposite handle centres give the cross-axis position of the new
            // centre passed to pickObjectAt.
            int middleX = (this.handles[0].getCenterX() + this.handles[2].getCenterX()) / 2;
            int middleY = (this.handles[1].getCenterY() + this.handles[3].getCenterY()) / 2;
            GeoPoint gridAnchor;
            switch(this.activeHandle) {
                case 0:
                    // Handle 0 moved: the column count is the pixel span to the fixed handle 2 in
                    // whole cells, and the centre lies half that width inside handle 2, e.g.
                    // handle 2 at 500, handle 0 dragged to 180, scaleFactor 40 gives 8 columns and
                    // centre x 340.
                    int horizontalSpan = this.handles[2].getCenterX() - this.handles[0].getCenterX();
                    this.model.cols = (int)Math.round((double)horizontalSpan / this.scaleFactor);
                    int rightEdge = (int)((double)this.handles[2].getCenterX() - (double)this.model.cols * this.scaleFactor / (double)2.0F);
                    // The screen point is mapped back to a map point and converted to mode 1, the
                    // system the model keeps its centre in.
                    gridAnchor = this.map.pickObjectAt(rightEdge, middleY);
                    gridAnchor.convertTo((byte)1);
                    this.model.startX = gridAnchor.x;
                    break;
                case 1:
                    // Handle 1 moved: rows come from the span to the fixed handle 3, and the
                    // centre sits half the new height before handle 3.
                    int verticalSpan = this.handles[3].getCenterY() - this.handles[1].getCenterY();
                    this.model.rows = (int)Math.round((double)verticalSpan / this.scaleFactor);
                    int bottomEdge = (int)((double)this.handles[3].getCenterY() - (double)this.model.rows * this.scaleFactor / (double)2.0F);
                    gridAnchor = this.map.pickObjectAt(middleX, bottomEdge);
                    gridAnchor.convertTo((byte)1);
                    this.model.startY = gridAnchor.y;
                    break;
                case 2:
                    // Handle 2 moved: same rounding, with the centre measured forward from the
                    // fixed handle 0.
                    int spanHorizontal = this.handles[2].getCenterX() - this.handles[0].getCenterX();
                    this.model.cols = (int)Math.round((double)spanHorizontal / this.scaleFactor);
                    int leftEdge = (int)((double)this.handles[0].getCenterX() + (double)this.model.cols * this.scaleFactor / (double)2.0F);
                    int anchorX = (this.startPoint.x + this.endPoint.x) / 2;
                    gridAnchor = this.map.pickObjectAt(leftEdge, middleY);
                    gridAnchor.convertTo((byte)1);
                    this.model.startX = gridAnchor.x;
                    break;
                case 3:
                    // Handle 3 moved: rows from the span, centre measured forward from the fixed
                    // handle 1.
                    int spanVertical = this.handles[3].getCenterY() - this.handles[1].getCenterY();
                    this.model.rows = (int)Math.round((double)spanVertical / this.scaleFactor);
                    int topEdge = (int)((double)this.handles[1].getCenterY() + (double)this.model.rows * this.scaleFactor / (double)2.0F);
                    gridAnchor = this.map.pickObjectAt(middleX, topEdge);
                    gridAnchor.convertTo((byte)1);
                    this.model.startY = gridAnchor.y;
            }

            // Geometry is rebuilt from the updated model before activeHandle is cleared, so the
            // next updatePoints snaps all handles to the rounded grid edges.
            this.updateGeometry();
            this.activeHandle = -1;
            this.getOwner().markDirty();
        }

        return false;
    }

    @Override
    public boolean isVisible() {
        return this.model.visible;
    }

    @Override
    public Object getModel() {
        return this.model;
    }

    @Override
    public void setText(String text) {
        this.getOwner().markDirty();
        this.model.name = text;
    }

    @Override
    public void draw(CanvasPainter g, boolean focused, boolean hovered) {
        IntRect cursor = this.map.getCursor();
        // Nothing is drawn, and the screen points are not refreshed, when the rectangle from
        // map.getCursor() misses the grid bounds.
        if (cursor.overlaps(this.bounds)) {
            this.updatePoints();
            int gridColor = this.model.color;
            // A colour of 0 means none was set; a default is chosen by RenderState.level, and
            // label colours follow the same rule below.
            if (gridColor == 0) {
                gridColor = GameEngine.RenderState.level == 0 ? -4194304 : -1593901056;
            }

            g.setFillColor(gridColor);
            int lineWidth = 1 + GameEngine.lineHeight / 4;
            int patternLength = 2;
            // Screen step from one row line to the next, e.g. rows 4 and a 200-pixel
            // start-to-corner span in y give 50.
            float rowStepX = (float)(this.cornerPoint.x - this.startPoint.x) / (float)this.model.rows;
            float rowStepY = (float)(this.cornerPoint.y - this.startPoint.y) / (float)this.model.rows;
            // Lines are clipped to this rectangle; clipSegment gives null for a segment wholly
            // outside it, which is skipped.
            Rect2 viewArea = new Rect2(this.map.getOrigin());

            // rows+1 lines, so both outer edges are drawn; each runs parallel to start→end.
            for(int rowIndex = 0; rowIndex <= this.model.rows; ++rowIndex) {
                int x1 = (int)((float)this.startPoint.x + (float)rowIndex * rowStepX);
                int y1 = (int)((float)this.startPoint.y + (float)rowIndex * rowStepY);
                int x2 = (int)((float)this.endPoint.x + (float)rowIndex * rowStepX);
                int y2 = (int)((float)this.endPoint.y + (float)rowIndex * rowStepY);
                Segment clipped = viewArea.clipSegment(x1, y1, x2, y2);
                if (clipped != null) {
                    PathDrawer.drawDashedLine(g, clipped.start.x, clipped.start.y, clipped.end.x, clipped.end.y, lineWidth, patternLength);
                }
            }

            float columnStepX = (float)(this.endPoint.x - this.startPoint.x) / (float)this.model.cols;
            float columnStepY = (float)(this.endPoint.y - this.startPoint.y) / (float)this.model.cols;

            // cols+1 lines, each parallel to start→corner.
            for(int colIndex = 0; colIndex <= this.model.cols; ++colIndex) {
                int cx1 = (int)((float)this.startPoint.x + (float)colIndex * columnStepX);
                int cy1 = (int)((float)this.startPoint.y + (float)colIndex * columnStepY);
                int cx2 = (int)((float)this.cornerPoint.x + (float)colIndex * columnStepX);
                int cy2 = (int)((float)this.cornerPoint.y + (float)colIndex * columnStepY);
                Segment clippedCol = viewArea.clipSegment(cx1, cy1, cx2, cy2);
                if (clippedCol != null) {
                    PathDrawer.drawDashedLine(g, clippedCol.start.x, clippedCol.start.y, clippedCol.end.x, clippedCol.end.y, lineWidth, patternLength);
                }
            }

            // Selection frame through the handle centres, then a 2*lineHeight square in the middle
            // of each 4*lineHeight handle.
            if (this.selected && !GameEngine.getNetworkManager().isActive()) {
                g.setFillColor(16711680);
                g.setStroke(0, GameEngine.lineHeight / 2);
                g.drawLine(this.handles[0].getCenterX(), this.handles[1].getCenterY(), this.handles[0].getCenterX(), this.handles[3].getCenterY());
                g.drawLine(this.handles[0].getCenterX(), this.handles[1].getCenterY(), this.handles[2].getCenterX(), this.handles[1].getCenterY());
                g.drawLine(this.handles[2].getCenterX(), this.handles[1].getCenterY(), this.handles[2].getCenterX(), this.handles[3].getCenterY());
                g.drawLine(this.handles[0].getCenterX(), this.handles[3].getCenterY(), this.handles[2].getCenterX(), this.handles[3].getCenterY());

                for(IntRect handle : this.handles) {
                    g.fillRect(handle.x +  GameEngine.lineHeight,
                            handle.y +  GameEngine.lineHeight,
                            2 * GameEngine.lineHeight, 2 * GameEngine.lineHeight);
                }
            }

            boolean hasHighlight = false;
            int highlightCol = -1;
            int highlightRow = -1;
            // At high zoom the cell under the selection is split into 3x3 labelled sub-cells.
            if (this.scaleFactor > (double) (GameEngine.lineHeight * 32)) {
                IntPoint selection = this.map.getSelection();
                if (this.bounds.containsPoint(selection.x, selection.y)) {
                    // Dividing the offset by cellSize gives the cell under the selection, e.g.
                    // originX 1000, cellSize 250, selection x 1600 gives column 2.
                    highlightCol = (int)(((double)selection.x - (double)this.originX) / this.cellSize);
                    highlightRow = (int)(((double)selection.y - (double)this.originY) / this.cellSize);
                    hasHighlight = true;
                    g.setFillColor(gridColor);
                    // Screen corner of that cell, reached by highlightCol column steps and
                    // highlightRow row steps from startPoint.
                    int originPixelX = this.startPoint.x + (int)((float)highlightCol * columnStepX + (float)highlightRow * rowStepX);
                    int originPixelY = this.startPoint.y + (int)((float)highlightCol * columnStepY + (float)highlightRow * rowStepY);
                    int cellRowStep = (int)(rowStepX / 3.0F);
                    int cellRowStepY = (int)(rowStepY / 3.0F);
                    int cellColStep = (int)(columnStepX / 3.0F);
                    int cellColStepY = (int)(columnStepY / 3.0F);

                    // Two lines per direction, at one and two thirds, split the cell into a 3x3
                    // block.
                    for(int divisionIndex = 1; divisionIndex < 3; ++divisionIndex) {
                        int horizontalOffsetX = cellRowStep * divisionIndex;
                        int horizontalOffsetY = cellRowStepY * divisionIndex;
                        PathDrawer.drawDashedLine(g, originPixelX + horizontalOffsetX, originPixelY + horizontalOffsetY, (int)((float)originPixelX + columnStepX + (float)horizontalOffsetX), (int)((float)originPixelY + columnStepY + (float)horizontalOffsetY), lineWidth, patternLength);
                        int verticalOffsetX = cellColStep * divisionIndex;
                        int verticalOffsetY = cellColStepY * divisionIndex;
                        PathDrawer.drawDashedLine(g, originPixelX + verticalOffsetX, originPixelY + verticalOffsetY, (int)((float)originPixelX + rowStepX + (float)verticalOffsetX), (int)((float)originPixelY + rowStepY + (float)verticalOffsetY), lineWidth, patternLength);
                    }

                    int focusHighlightColor = GameEngine.RenderState.isZero() ? 1090519039 : 1073741824;
                    int labelTextColor = focusHighlightColor;
                    g.setTextStyle(GameEngine.fontSelectedOutline);
                    int fontSize = GameEngine.fontSelectedLarge.getLineHeight();
                    int textFillColor = this.model.labelColor;
                    if (textFillColor == 0) {
                        textFillColor = GameEngine.RenderState.level == 0 ? 2105376 : 14737632;
                    }

                    // Sub-cells are numbered row by row from 1 to 9 after the cell label, e.g.
                    // "C2.1" to "C2.9", each placed at the centre of its third along both steps.
                    for(int row = 0; row < 3; ++row) {
                        for(int col = 0; col < 3; ++col) {
                            String cellLabel = this.formatLabel(highlightCol, highlightRow) + "." + (row * 3 + col + 1);
                            PathDrawer.drawPlainText(g, cellLabel, labelTextColor, textFillColor, fontSize / 10 + 1, (int)((double)originPixelX + (double)cellRowStep * ((double)row + 0.5) + (double)cellColStep * ((double)col + 0.5)), (int)((double)originPixelY + (double)cellRowStepY * ((double)row + 0.5) + (double)cellColStepY * ((double)col + 0.5)), 3);
                        }
                    }
                }
            }

            label: {
                // Cell labels appear only once a cell is wider than 8*lineHeight on screen; at
                // exactly 32*lineHeight every cell is labelled but no 3x3 block is drawn, as both
                // checks are strict.
                if (!(this.scaleFactor > (double) (GameEngine.lineHeight * 8))) {
                    break label;
                }

                int backgroundColor = GameEngine.RenderState.isZero() ? 1090519039 : 1073741824;
                g.setTextStyle(GameEngine.fontSelectedOutline);
                int fontSize = GameEngine.fontSelectedLarge.getLineHeight();
                int textFillColor = this.model.labelColor;
                if (textFillColor == 0) {
                    textFillColor = GameEngine.RenderState.level == 0 ? 2105376 : 14737632;
                }

                // The outer index walks columns and the inner one rows, matching formatLabel's
                // column-then-row order.
                for(int row = 0; row < this.model.cols; ++row) {
                    // With this offset the skip keeps cells whose column plus row is even, e.g.
                    // (0,0) and (1,1) but not (0,1).
                    int offset = row % 2;

                    for(int col = 0; col < this.model.rows; ++col) {
                        // Below the high zoom level only every other cell gets a label.
                        if ((offset + col) % 2 == 1 && this.scaleFactor < (double) (GameEngine.lineHeight * 32)) {
                            continue;
                        }

                        // The highlighted cell is skipped because it already carries its nine
                        // sub-labels.
                        if (!hasHighlight || row != highlightCol || col != highlightRow) {
                            int labelX = (int)((double)this.startPoint.x + (double)columnStepX * ((double)row + 0.5) + (double)rowStepX * ((double)col + 0.5));
                            int labelY = (int)((double)this.startPoint.y + (double)columnStepY * ((double)row + 0.5) + (double)rowStepY * ((double)col + 0.5));
                            // Labels whose centre falls outside the view rectangle are not drawn.
                            if (viewArea.contains(labelX, labelY)) {
                                String label = this.formatLabel(row, col);
                                PathDrawer.drawPlainText(g, label, backgroundColor, textFillColor, fontSize / 10 + 1, labelX, labelY, 3);
                            }
                        }
                    }
                }
            }

            // Restores the body font after the label styles set above.
            g.setTextStyle(GameEngine.bodyFont);
        }
    }

    @Override
    public boolean onPress(int x, int y) {
        // Handles can be grabbed only under the same condition that draws them; the first handle
        // in index order containing the point wins, and the press is reported as consumed.
        if (this.selected && !GameEngine.getNetworkManager().isActive()) {
            for(int handleIndex = 0; handleIndex < this.handles.length; ++handleIndex) {
                if (this.handles[handleIndex].containsPoint(x, y)) {
                    this.activeHandle = handleIndex;
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDrag(int pointX, int pointY) {
        if (this.activeHandle >= 0) {
            // Centres the grabbed handle on the pointer; the model is untouched until onRelease.
            this.handles[this.activeHandle].setPosition(pointX - GameEngine.lineHeight * 2, pointY - GameEngine.lineHeight * 2);
        }

        return false;
    }

    public String getName() {
        return this.model.name;
    }

    @Override
    public void setVisible(boolean visible) {
        this.model.visible = visible;
    }

    public long getId() {
        return this.model.id;
    }

    public String getText() {
        return this.model.text;
    }

    public boolean hitTest(int pointX, int pointY) {
        // Works in map coordinates: the screen point is picked into the map, and the tolerance is
        // getRotation() times 2*lineHeight.
        IntPoint selection = this.map.pickObjectAt(pointX, pointY);
        int margin = (int)((double)this.map.getRotation() * (double) GameEngine.lineHeight * 2.0);
        IntRect area = this.bounds.clone();
        area.x -= margin;
        area.y -= margin;
        area.width += margin * 2;
        area.height += margin * 2;
        // Points outside the bounds grown by the margin on every side are rejected first, so the
        // line checks below need not test the extent.
        if (!area.containsPoint(selection.x, selection.y)) {
            return false;
        } else {
            // Any row or column line strictly within the margin is a hit, e.g. originY 1000,
            // cellSize 250, margin 20 gives lines at 1000, 1250, 1500, and y 1260 hits.
            for(int rowIndex = 0; rowIndex <= this.model.rows; ++rowIndex) {
                int lineY = (int)((double)this.originY + (double)rowIndex * this.cellSize);
                if (lineY > selection.y - margin && lineY < selection.y + margin) {
                    return true;
                }
            }

            for(int colIndex = 0; colIndex <= this.model.cols; ++colIndex) {
                int lineX = (int)((double)this.originX + (double)colIndex * this.cellSize);
                if (lineX > selection.x - margin && lineX < selection.x + margin) {
                    return true;
                }
            }

            return false;
        }
    }

    void updateGeometry() {
        this.mode = this.map.getMode2();
        // The model keeps the grid centre in mode-1 coordinates.
        GeoPoint start = new GeoPoint(this.model.startX, this.model.startY, (byte)1);
        // Distance covered by a 1000-unit step along x at the centre; spacing divided by it and
        // truncated gives the cell width in mode-1 units, e.g. spacing 500 and distance 2.0 give
        // 250.
        double distance = GeoPoint.scaledDistance(start.y, start.x, start.y, start.x + 1000);
        this.cellSize = (double)((int)((double)this.model.spacing / distance));
        GeoPoint end = new GeoPoint((int)((double)this.model.startX + this.cellSize), this.model.startY, (byte)1);
        // Converting both ends to the current mode and taking their x difference turns the width
        // into current-mode units.
        end.convertTo(this.mode);
        start.convertTo(this.mode);
        this.cellSize = (double)(end.x - start.x);
        // The centre moves back by half the grid size on each axis to give the top-left origin.
        this.originX = (int)((double)start.x - (double)this.model.cols * this.cellSize / (double)2.0F);
        this.originY = (int)((double)start.y - (double)this.model.rows * this.cellSize / (double)2.0F);
        this.bounds = new IntRect(this.originX, this.originY, (double)this.model.cols * this.cellSize, (double)this.model.rows * this.cellSize);
    }

    /**
     * Replaces the whole layout and rebuilds the derived geometry; colours are kept.
     */
    public void setGrid(int startX, int startY, int spacing, int rows, int cols) {
        this.model.startX = startX;
        this.model.startY = startY;
        this.model.spacing = spacing;
        this.model.rows = rows;
        this.model.cols = cols;
        this.updateGeometry();
    }

    /**
     * Colour setters need no geometry update; 0 selects the default colours in draw.
     */
    public void setColor(int color) {
        this.model.color = color;
    }

    public void setLabelColor(int labelColor) {
        this.model.labelColor = labelColor;
    }
}
