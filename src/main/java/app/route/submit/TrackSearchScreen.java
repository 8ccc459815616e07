/*
 * Runs a track search screen with a keyword field above a result list, the TrackListPanel from
 * app.track. search sends ApiService.searchTrack with this screen as listener, onComplete parses
 * the reply, and showResults fills the list. In nearby mode the query is the area under the map
 * cursor. In keyword mode the text is stored under "current_track_word" and restored when the
 * screen is built. getInstance keeps one screen and builds a fresh one once the old one is
 * destroyed.
 */
package app.route.submit;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.track.TrackListPanel;
import app.ui2.NamedItem;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.IntRect;
import ui.dialog.ConfirmListener;
import ui.dialog.SelectionListener2;

public class TrackSearchScreen extends ItemListView implements ResponseListener, SelectionListener2 {
	TrackListPanel resultList;
	TextField searchBox;
	public boolean nearbyMode;
	static volatile TrackSearchScreen instance;

	private TrackSearchScreen(Dismissable parent) {
		super(GameEngine.getLocalizedString(807), parent);
		nearbyMode = false;
		searchBox = new TextField(GameEngine.getLocalizedString(223), "", 20, 8);
		resultList = new TrackListPanel();
		addItem(searchBox);
		searchBox.setHint(GameEngine.getLocalizedString(1594));
		setListener(this);
		String word = ConfigStore.get("current_track_word");
		if (word != null) {
			searchBox.applyText(word);
		}

		// Both the field's command and its confirm action start a search.
		searchBox.addCommand(GameEngine.getLocalizedString(724), new Runnable() {
			@Override
			public void run() {
				search(true);
			}
		});

		searchBox.setConfirmListener(new ConfirmListener() {
			@Override
			public boolean onConfirm(int id, String value, Object context) {
				search(true);
				return true;
			}
		});
		resultList.setFilterText("");
		resultList.setEmptyText(GameEngine.getLocalizedString(777));
		resultList.addSubscriber(this);
		resultList.draggable = false;
		addItem(resultList);
		setExpanded(false);
	}

	public static TrackSearchScreen getInstance() {
		// A destroyed screen is never handed out again; a new one takes its place.
		if (instance == null || instance.destroyed) {
			instance = new TrackSearchScreen(null);
		}

		return instance;
	}

	@Override
	public void applyDocks() {
		// The secondary title is cleared unless this is the top panel, and the search box gets
		// focus before the base layout runs.
		if (getTopPanel() != this) {
			setTitle2("");
		}

		setFocusTo(searchBox);
		super.applyDocks();
	}

	@Override
	public void onClosed(int id) {
		GameEngine.registerScene(this);
	}

	@Override
	public void onHide() {
		// The field starts one pixel in and spans the content width less six pixels, and the list
		// fills the height below it; content 300 wide gives both a width of 294.
		int fieldX = contentBounds.x + 1;
		int fieldWidth = contentBounds.width - 5 - 1;
		searchBox.setBounds(fieldX, contentBounds.y + 0, fieldWidth, searchBox.getHeight());
		int listY = 0 + searchBox.getHeight();
		if (resultList != null) {
			resultList.setBounds(fieldX, contentBounds.y + listY, fieldWidth, contentBounds.height - listY);
		}
	}

	void showResults(JsonItem data) {
		resultList.resetTree();
		for (int i = 0; i < data.size2(); i++) {
			resultList.addTrackRow(data.getItem(i));
		}

		resultList.invalidateTree();
		GameEngine.showMessage(null);
	}

	public void search(boolean manual) {
		// An empty keyword only warns; the request below is still sent.
		if (searchBox.getText().equals("")) {
			if (!nearbyMode) {
				FileUtil.showToast(GameEngine.getLocalizedString(1595));
			}
		}

		if (!nearbyMode) {
			ConfigStore.put("current_track_word", searchBox.getText());
		}

		searchBox.getText();

		if (!GameEngine.isEnabled()) {
			FileUtil.showToast(GameEngine.inputState.getOfflineMessage());
		} else {
			resultList.resetTree();
			int minx = 0;
			int miny = 0;
			int maxx = 0;
			int maxy = 0;
			// Sends the rectangle's first corner and its size, not two corners: converted corners
			// (100,200) and (160,260) give 100, 200, 60, 60. In keyword mode all four values stay
			// 0.
			if (nearbyMode) {
				IntRect rect = GameEngine.getNetworkManager().getCursor();
				GeoPoint p1 = new GeoPoint(rect.x, rect.y, GameEngine.getNetworkManager().getMode2());

				p1.convertTo((byte) 2);

				GeoPoint p2 = new GeoPoint(rect.x + rect.width, rect.y + rect.height, GameEngine.getNetworkManager().getMode2());

				p2.convertTo((byte) 2);
				minx = p1.x;
				miny = p1.y;
				maxx = p2.x - p1.x;
				maxy = p2.y - p1.y;
			}

			ApiService.searchTrack(1L,
					searchBox.getText(), -1, minx, miny, maxx, maxy,
					GameEngine.getNetworkManager().getCount(), 0, 50, this);

			// Set after sending, so the list shows a different placeholder than before the search.
			resultList.setEmptyText(GameEngine.getLocalizedString(1540));
		}
	}

	public void setNearbyMode(boolean _nearby) {
		nearbyMode = _nearby;

		// Nearby mode clears the keyword and turns off saveTracks on the list; keyword mode turns
		// it back on.
		if (nearbyMode) {
			setTitle2(GameEngine.getLocalizedString(808));
			searchBox.applyText("");
			resultList.saveTracks = false;
		} else {
			resultList.saveTracks = true;
			setTitle2(GameEngine.getLocalizedString(807));
		}
	}

	@Override
	public void onComplete(Request request) {
		// An unsent request only raises the failure toast. Ids 1 and 2 are handled the same way: a
		// positive "count" fills the list from "data", otherwise the no-result text is shown. Any
		// exception while parsing is logged.
		if (request.sent) {
			if (request.id == 0L) {
				request.parseResponse().getIntAt(0);
			} else {
				try {
					if (request.id == 1L) {
						if (!request.sent) {
							return;
						}

						JsonItem result = request.parseResponse();
						if (result.getIntByKey("count") > 0) {
							showResults(result.findItem("data"));
						} else {
							resultList.setEmptyText(
									GameEngine.getLocalizedString(792));
						}
					} else if (request.id == 2L) {
						if (!request.sent) {
							return;
						}

						JsonItem result = request.parseResponse();
						if (result.getIntByKey("count") > 0) {
							showResults(result.findItem("data"));
						} else {
							resultList.setEmptyText(
									GameEngine.getLocalizedString(792));
						}
					}
				} catch (Exception e) {
					GameEngine.logError(-1202, e);
				}
			}
		} else {
			FileUtil.showToast(GameEngine.inputState.getRequestFailedMessage());
		}
	}

	@Override
	public void onEvent(NamedItem command) {
		super.onEvent(command);
	}

	/**
	 * source must be a String, or the cast throws ClassCastException; it replaces the search text.
	 */
	@Override
	public boolean onConfirmed(int id, int subId, Object source) {
		GameEngine.registerScene(this);
		searchBox.applyText((String) source);
		return true;
	}
}
