/*
 * The contract for search forms: run a query, and return the panel that shows the results.
 */
package app.track;

import app.ui2.PanelView;

public interface SearchListener {

	void search(String query, String region);

	PanelView getScreen();

}
