/*
 * Searches places into a ResultListScreen. When enabled, search sends a remote place search for
 * the map's region. Otherwise it builds a box around the map selection, fills the list from the
 * local village cache and, if GameEngine.isEnabled, also requests nearby places. Replies reach
 * onComplete, which adds the entries through showResults. setEnabledState switches mode and reruns
 * the last query.
 */
package app.track;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import map.layers.FeatureList;
import map.layers.LayerCache;
import app.ui2.PanelView;
import app.util.ApiService;
import app.util.FileUtil;
import geometry.Rect2;

public class SearchResultsForm implements SearchListener, ResponseListener {
	ResultListScreen view = null;
	boolean enabled = false;
	String lastQuery = null;
	String lastPlace = null;

	public SearchResultsForm() {
		view = new ResultListScreen(null);
		view.setTitle("");
		view.setEmptyText(GameEngine.getLocalizedString(764));
	}

	public void onComplete(Request response) {
		if (response.sent) {
			if (response.id == 0) {
				response.parseResponse().getIntAt(0);
			} else if (response.sent) {
				try {
					JsonItem json = response.parseResponse();
					int status = json.getIntAt(0);
					// A negative status marks an error whose text is the second value.
					if (status >= 0) {
						showResults(json.getValues(0, json.size2()));
					} else {
						FileUtil.showAlert(json.getStringAt(1));
					}
				} catch (Exception e) {
					GameEngine.logError(-1202, e);
				}
			}
		} else {
			FileUtil.showAlert(GameEngine.inputState.getErrorMessage());
		}
	}

	public void search(String query, String region) {
		lastQuery = query;
		lastPlace = region;
		view.removeAllItems();
		if (enabled) {
			ApiService.searchPlace(1, GameEngine.getNetworkManager().getRegionName(), query, this);
			view.setEmptyText(GameEngine.getLocalizedString(1540));
		} else {
			byte mode = GameEngine.getNetworkManager().getMode2();
			GeoPoint sel = GameEngine.getNetworkManager().getSelection().clone();
			// The box is computed in mode 1 and its corners are then converted into the map's
			// current mode.
			sel.convertTo((byte) 1);
			// Each half-size is 2000000 divided by the arc distance of one unit, so both axes span
			// the same distance; longitude uses the selection's latitude, taken as y / 100000.0.
			int dlat = (int) (1 / GeoPoint.latitudeArcDistance(0, 1) * 2000000);
			int dlng = (int) (1 / GeoPoint.longitudeArcDistance(sel.y / 100000.0, 0, 1) * 2000000);
			GeoPoint min = new GeoPoint(sel.x - dlng, sel.y - dlat, (byte) 1);
			GeoPoint max = new GeoPoint(sel.x + dlng, sel.y + dlat, (byte) 1);
			min = min.clone();
			min.convertTo(mode);
			max = max.clone();
			max.convertTo(mode);
			view.setEmptyText(GameEngine.getLocalizedString(1540));
			int count = 0;
			// "*" means no name filter, so null is passed to the cache search.
			if (query.equals("*"))
				query = null;
			FeatureList items = LayerCache.findVillages(query, new Rect2(min.x, min.y, max.x - min.x, max.y
					- min.y), 18);
			if ((count = items.size()) > 0) {
				GameEngine.getNetworkManager().invalidate();
				for (int i = 0; i < count; i++) {
					Anchor anchor = new Anchor();
					FeatureList.Place n = items.get(i);
					anchor.name = n.getName();
					// Cache coordinates are stored in the map's mode, the same mode as the box.
					anchor.location = new GeoPoint(n.getX(), n.getY(), mode);
					view.appendItem(anchor);
				}
			}
			if (GameEngine.isEnabled())
				ApiService.searchNearPlace(1, query + "`" + region, min.x, min.y, max.x - min.x,
						max.y - min.y, this);
			else if (count <= 0) {
				view.setEmptyText(GameEngine.getLocalizedString(747));
				GameEngine.showMessage(null);
			}
		}
	}

	public PanelView getScreen() {
		return view;
	}

	void showResults(Vector data) {
		// The reply's values hold the count at index 1 and one string per entry from index 2, each
		// parsed by Anchor.of.
		int count = (Integer) data.elementAt(1);
		if (count <= 0) {
			view.setEmptyText(GameEngine.getLocalizedString(747));
			return;
		}
		GameEngine.getNetworkManager().invalidate();
		for (int i = 0; i < count; i++)
			view.appendItem(Anchor.of(0, (String) data.elementAt(i + 2)));
		GameEngine.showMessage(null);
	}

	public void reset() {
		view.clear();
	}

	public void setEnabledState(boolean state) {
		this.enabled = state;
		view.setEmptyText(GameEngine.getLocalizedString(state ? 765 : 764));
		// A search is rerun only if one has already been made, so the list reflects the new mode.
		if (lastQuery != null)
			search(lastQuery, lastPlace);
	}

}
