/*
 * Arranges child views in a grid with a fixed number of columns, filling each row left to right.
 * onHide does the layout and is rerun by setBounds, moveBy and addItems, so items follow whenever
 * the grid moves, resizes or grows, and it sets the grid's own height to fit its rows.
 * drawBackground uses the row ends that layout stores to draw guide lines.
 */
package app.ui3;

import app.drawing2.CanvasPainter;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import java.util.Vector;

public class ColumnLayout extends BaseContainer {
	Vector<PanelView> items = new Vector<PanelView>();
	/**
	 * rowEnds holds each row's bottom as an offset from bounds.y; it stays null until a layout
	 * runs with columns above zero.
	 */
	int columns=0, rowEnds[];
	/**
	 * A value of -1 turns the background fill off.
	 */
	int backgroundColor = 0x00f0f0f0;
	boolean showGridLines=true;
	public ColumnLayout() {
		super("");
		selectable=false;
	}
	public void drawBackground(CanvasPainter g) {
		super.drawBackground(g);
		if (backgroundColor!=-1) {
			g.setFillColor(backgroundColor);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		if (showGridLines&&rowEnds!=null) {
			int n=rowEnds.length;
			for (int i=0;i<=n;i++) {
				int y = bounds.y+(i==0?0:rowEnds[i-1]);
				g.setFillColor(0x00ff8000);
				g.drawLine(bounds.x, y, bounds.x+bounds.width, y);
				g.setFillColor(0x00ff0000);
				g.drawLine(bounds.x, y+1, bounds.x+bounds.width, y+1);
			}
			int w=bounds.width/columns;
			for (int i=0;i<=columns;i++) {
				g.setFillColor(0x00ff8000);
				g.drawLine(bounds.x+i*w, bounds.y, bounds.x+i*w, bounds.y+bounds.height);
				g.setFillColor(0x00ff0000);
				g.drawLine(bounds.x+i*w+1, bounds.y, bounds.x+i*w+1, bounds.y+bounds.height);
			}
		}
	}
	public void onHide() {
		// The row count is the item count divided by columns, rounded up: 7 items in 3 columns
		// gives 2, then 6 < 7 raises it to 3. Each row is as tall as its tallest item, and every
		// cell is bounds.width/columns wide.
		if (columns>0) {
			int rows=items.size()/columns;
			if (rows*columns<items.size()) rows++;
			rowEnds=new int[rows];
			int y=0;
			for (int i=0;i<rows;i++) {
				int h=0;
				for (int j=0;j<columns;j++) {
					if (i*columns+j<items.size()) {
						PanelView p=items.get(i*columns+j);
						if (p.bounds.height>h) h=p.bounds.height;
						p.setPosition(bounds.x+bounds.width*j/columns, bounds.y+y);
						p.bounds.width=bounds.width/columns;
					}
					else
						break;
				}
				y+=h;
				rowEnds[i]=y;
			}
			bounds.height=y;
			
		}
		super.onHide();
	}
	public void onEvent(NamedItem item) {
		if (getParentView()!=null)
			getParentView().onEvent(item);
	}
	public void setBounds(int x, int y, int rx, int by) {
		super.setBounds(x, y, rx, by);
		onHide();
	}
	public void addItems(PanelView[] items) {
		if (items==null) return;
		for (int i=0;i<items.length;i++) {
			this.items.add(items[i]);
			attachView(items[i], true);
		}
		onHide();
	}
	public void setColumns(int num) {
		this.columns=num;
	}
	public void moveBy(int x, int y) {
		super.moveBy(x, y);
		onHide();
	}
	/**
	 * Any point inside consumes the event and passes this grid to the parent's onEvent.
	 */
	public boolean isOutside(int x, int y) {
		if (selectable)
			setFocusTo(this);
		getParentView().onEvent(this);
		return true;
	}
}
