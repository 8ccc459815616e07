/*
 * Wraps one item list screen chosen by screenType: 0 gives areas, 1 dates, 2 named markers, and
 * any other value grids. A search sets applied and passes the text to the screen as its filter,
 * which reloads the list. That reload resets the empty text to string 48, replacing the string 763
 * set here.
 */
package app.ui;

import app.GameEngine;
import app.editor.MapEditor;
import app.track.SearchListener;
import app.ui2.PanelView;

public class ListScreenHolder implements SearchListener {

	public boolean applied = false;
	
	ItemListScreen screen = null;
	Integer selectedId = null;
	
	public ListScreenHolder(String name, final MapEditor dataSourceInterface, int screenType) {
		if (screenType == 0) {
			screen = new AreaListScreen(name, dataSourceInterface);
		} 
		else if (screenType == 1) {
			screen = new DateListScreen(name, dataSourceInterface);
		} 
		else if (screenType == 2) {			
			screen = new NamedListScreen(name, dataSourceInterface);			
		} 
		else {
			screen = new GridListScreen(name, dataSourceInterface);
		} 
		screen.setFilterText("");
		screen.setEmptyText(GameEngine.getLocalizedString(763));
	}
	
	@Override
	public void search(String txt, String option) {
		applied = true;
		screen.setFilter(txt);
	}	
	
	@Override
	public PanelView getScreen() {
		return screen;
	}

}
