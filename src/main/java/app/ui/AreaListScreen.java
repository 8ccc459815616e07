/*
 * Lists the editor's graphs as pinned tree items keyed by their timestamp. A graph with blank text
 * is titled "Area". When a filter is set, only titles containing it as a case-sensitive substring
 * are kept.
 */
package app.ui;

import app.GameEngine;
import app.chart.GraphView;
import app.editor.MapEditor;

import java.util.Vector;

public class AreaListScreen extends ItemListScreen {

	public AreaListScreen(String title, MapEditor held) {
		super(title, held);
	}

	@Override
	protected void loadItems() {
		resetTree();
		try {
			Vector items = new Vector();
			for (GraphView graph : dataSource.getGraphs()) {
				String title = graph.getText();
				if ((title == null) || (title.trim().equals(""))) {
					title = "Area";
				}
				// For example, with filter "Lake", a graph titled "Area" is skipped.
				if ((filter != null) && (title.indexOf(filter) < 0)) {
					continue;
				}
				TreeItem t = new TreeItem(graph.getTimestamp(), title, graph.getName(), title, graph);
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
