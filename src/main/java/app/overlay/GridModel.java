package app.overlay;

/**
 * Data of a grid drawn over the map (GridAnnotation): its start corner in 1/100000 degree units
 * (x latitude, y longitude), the cell spacing in metres, the row and column counts, the line and
 * label colours, and the name, text and visibility an editor element carries.
 */
public class GridModel {
    public long id;
    public String name;
    public String text;
    public boolean visible = true;
    public int startX;
    public int startY;
    public int spacing;
    public int rows;
    public int cols;
    public int color;
    public int labelColor;

    public GridModel(int startX, int startY, int spacing, int rows, int cols, int color, int labelColor) {
        this.id = System.currentTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.spacing = spacing;
        this.rows = rows;
        this.cols = cols;
        this.color = color;
        this.labelColor = labelColor;
    }
}
