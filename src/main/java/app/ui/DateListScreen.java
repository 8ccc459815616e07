/*
 * Lists the editor's routes as pinned tree items with id -1. The label is the title followed by
 * the formatted distance. A route with a blank title gets its track count times 1000, formatted as
 * "Y-m-d h:m", as its title, and the same fallback is reused when an item is retitled.
 */
package app.ui;

import app.chart.RouteLayer;
import app.editor.MapEditor;
import app.util.DateUtil;
import app.util.FileUtil;

import java.util.Vector;

import app.GameEngine;

public class DateListScreen extends ItemListScreen {

	public DateListScreen(String title, MapEditor held) {
		super(title, held);
	}

	@Override
	protected void loadItems() {
		resetTree();
		try {				
			Vector items = new Vector();
			for (RouteLayer item : dataSource.getRoutes()) {
				String title = item.getTitle();
				if ((title == null) || (title.trim().equals(""))) {
					// The product is computed as a long, so a large count does not overflow int.
					long time = item.getTrackCount() * 1000L;
					title = DateUtil.formatWithPattern(time, "Y-m-d h:m");
				}
				if ((filter != null) && (title.indexOf(filter) < 0)) {
					continue;
				}
				TreeItem t = new TreeItem(-1L, title, item.getDescription(), title + " " + FileUtil.formatDistance(item.getDistance()), item);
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

	/**
	 * Mirrors the title fallback and label format in loadItems, so a retitled or moved item looks
	 * like a freshly loaded one.
	 */
	@Override
	protected void setItemTitle(TreeItem item, String title) {
		RouteLayer layer = (RouteLayer)item.data;
		if ((title == null) || (title.trim().equals(""))) {
			title = DateUtil.formatWithPattern(layer.getTrackCount() * 1000L, "Y-m-d h:m");
		}
		item.name = title;
		item.label = title +  " " + FileUtil.formatDistance(layer.getDistance());
	}	
	
}
