/*
 * Runs a text filter over a ShareTree: search stores the query as filterText, reloads the tree and
 * marks searchStarted, ignoring region. dispose destroys the tree.
 */
package app.track;

import app.GameEngine;
import app.anchor.ShareTree;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.PanelView;

public class SearchForm implements SearchListener, ResponseListener {

	ShareTree form = null;
	public boolean searchStarted = false;
	Integer selectedIndex = null;

	public SearchForm() {
		form = new ShareTree(null, null);
		form.setTitle("");
		form.setEmptyText(GameEngine.getLocalizedString(763));
	}

	public void onComplete(Request response) {
	}

	public void search(String query, String region) {
		searchStarted = true;
		form.filterText = query;
		form.reloadTree();
	}

	public PanelView getScreen() {
		return form;
	}

	public void dispose() {
		form.destroy();
	}

}
