/*
 * Lists the editor's markers as pinned tree items keyed by marker id. The title is the marker
 * item's name, or its catalog when the name is blank. When the title is still null, the filter
 * check is skipped, so such markers are always listed.
 */
package app.ui;

import app.GameEngine;
import app.chart.MarkerAnnotation;
import app.editor.MapEditor;

import java.util.Vector;

public class NamedListScreen extends ItemListScreen {

	public NamedListScreen(String title, MapEditor held) {
		super(title, held);
	}

	@Override
	protected void loadItems() {
		resetTree();
		try {
			Vector items = new Vector();
			for (MarkerAnnotation item : dataSource.getMarkers()) {
				String title = item.item.name;
				if ((title == null) || (title.trim().equals(""))) {
					title = item.item.catalog;
				} else {
					title = item.item.name;
				}				
				// The null check avoids calling indexOf on a missing title; those items bypass the
				// filter.
				if ((filter != null) && (title != null) && (title.indexOf(filter) < 0)) {
					continue;
				}
				TreeItem t = new TreeItem(item.getId(), title, item.getName(), title, item);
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
