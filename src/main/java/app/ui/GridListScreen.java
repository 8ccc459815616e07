/*
 * Lists the editor's grid annotations as pinned tree items keyed by grid id. A grid with blank
 * text is titled "Grid". Titles are filtered by substring exactly as in the other list screens.
 */
package app.ui;

import app.GameEngine;
import app.chart.GridAnnotation;
import app.editor.MapEditor;

import java.util.Vector;

public class GridListScreen extends ItemListScreen {

	public GridListScreen(String title, MapEditor held) {
		super(title, held);
	}

	@Override
	protected void loadItems() {
		resetTree();
		try {
			Vector items = new Vector();
			for (GridAnnotation grid : dataSource.getGridAnnotations()) {
				String title = grid.getText();
				if ((title == null) || (title.trim().equals(""))) {
					title = "Grid";
				}
				if ((filter != null) && (title.indexOf(filter) < 0)) {
					continue;
				}
				TreeItem t = new TreeItem(grid.getId(), title, grid.getName(), title, grid);
				t.pinned = true;
				items.add(t);					
			}
			super.setItems(items);
		}
		catch (Exception e) {
			GameEngine.logException(e);
		}
		setEmptyText(GameEngine.getLocalizedString(48));
	}

}
