/*
 * Presents the shared TrackBrowser instance as a search screen. search marks the form started and
 * forwards only the query, ignoring place, while pause, resume and stop switch the browser between
 * its filter-all, saved and loaded lists. dispose destroys the shared instance itself.
 */
package app.track;

import app.GameEngine;
import app.footprint.TrackBrowser;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.PanelView;

public class PlaceForm implements SearchListener, ResponseListener {

	TrackBrowser screen = null;
	public boolean started = false;

	public PlaceForm() {
		screen = TrackBrowser.getInstance();
		screen.setTitle("");
		screen.setEmptyText(GameEngine.getLocalizedString(48));
	}

	public void onComplete(Request response) {
	}

	public void search(String query, String place) {
		started = true;
		screen.search(query);
	}

	public PanelView getScreen() {
		return screen;
	}

	public void dispose() {
		screen.destroy();
	}

	public void pause() {
		screen.setFilterAll();
	}

	public void resume() {
		screen.showSaved();
	}

	public void stop() {
		screen.showLoaded();
	}
}
