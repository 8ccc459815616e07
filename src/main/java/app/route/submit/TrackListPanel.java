/*
 * Shows a floating list of the map editors and route-editor tracks found in the network manager's
 * items, one row per entry, with icon buttons on the right. applyDocks rebuilds the rows and sizes
 * the panel, drawBackground paints the labels with selectedIndex highlighted, and isOutside turns
 * a touch into a row and button through rowAt and then carries out that button's action. items and
 * labels are parallel vectors: every add and remove touches both at the same index. Drawing,
 * sizing and hit-testing all assume rows lineHeight*6 tall.
 */
package app.route.submit;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.editor.MapEditor;
import app.map4.RouteEditorScreen;
import app.poi.SceneItem;
import app.ui2.PanelView;
import app.util.FileUtil;
import app.util.IntRect;

import java.util.Vector;

public class TrackListPanel extends PanelView {
	/**
	 * Holds MapEditor or WaypointSlot objects; labels.get(i) is the text for items.get(i).
	 */
	Vector items = new Vector();
	Vector<String> labels = new Vector<>();
	int selectedIndex = 0;
	/**
	 * Compared with the low byte from rowAt, which is 0 for the rightmost button column, 1 for the
	 * next one and 4 for any touch further left.
	 */
	final int actionEdit = 0;
	final int actionEditNote = 1;
	final int actionShow = 2;
	final int actionHide = 3;
	final int actionFit = 4;

	BitmapHolder editIcon;
	BitmapHolder editNoteIcon;
	BitmapHolder whiteCloseIcon;

	BitmapHolder eyeIcon;
	BitmapHolder eyeOffIcon;
	BitmapHolder fitIcon;

	public TrackListPanel() {
		// Icons are scaled to squares five line heights wide, the same width rowAt uses for each
		// button column.
		int buttonSize = GameEngine.lineHeight * 5;

		// If one image fails to load, the stack trace is printed and that icon and every icon
		// after it in this block stay null.
		try {
			editIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/editS.png"),
					buttonSize, buttonSize);

			editNoteIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/editSN.png"),
					buttonSize, buttonSize);

			whiteCloseIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/close_white.png"),
					buttonSize, buttonSize);

			eyeIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/eye.png"),
					buttonSize, buttonSize);

			eyeOffIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/eye_no.png"),
					buttonSize, buttonSize);

			fitIcon = FileUtil.scaleImage(GameEngine.loadImage("/res/images/fit.png"),
					buttonSize, buttonSize);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void applyDocks() {
		// Rebuilding first puts the new rows and the bounds from setBounds in place before the
		// base class handles docking.
		rebuildList();
		super.applyDocks();
	}

	@Override
	public void drawBackground(CanvasPainter g) {
		FileUtil.drawPanelBackground(g, bounds.x, bounds.y, bounds.width, bounds.height);

		int curX = bounds.x + GameEngine.lineHeight;
		int curY = bounds.y + GameEngine.lineHeight;
		g.setTextStyle(GameEngine.bodyFont);
		g.setFillColor(0xc0c0c0);

		// Separator thickness is a third of a line height but at least one pixel, so a line height
		// of 2 still gives 1.
		int lineDy = GameEngine.lineHeight / 3;
		if (lineDy < 1) {
			lineDy = 1;
		}

		for (int row = 0; row < labels.size(); row++) {
			if (row == selectedIndex) {
				g.setFillColor(0xff8080);
			} else {
				g.setFillColor(0xc0c0c0);
			}

			g.saveCanvas();
			// Clipping 12 line heights short of the panel width keeps long labels from running
			// under the button icons.
			g.clipRect(curX, curY, bounds.width - GameEngine.lineHeight * 12, bounds.height);
			g.drawTextAligned(labels.get(row), curX, curY, 0);
			g.restoreCanvas();

			items.get(row);

			int btnSize = GameEngine.lineHeight;
			int pad = btnSize / 2;

			g.drawBitmap(fitIcon, bounds.x + bounds.width - GameEngine.lineHeight * 11 + pad, curY - GameEngine.lineHeight / 2, 0);

			g.drawBitmap(whiteCloseIcon, bounds.x + bounds.width - GameEngine.lineHeight * 6 + pad, curY - GameEngine.lineHeight / 2,
					0);

			curY += GameEngine.lineHeight * 6;
			g.setFillColor(0x404040);

			// Separators go only between rows, none after the last.
			if (row != labels.size() - 1) {
				g.fillRect(curX - GameEngine.lineHeight, curY - GameEngine.lineHeight - lineDy / 2, bounds.width
						- GameEngine.lineHeight * 2, lineDy);
			}
		}

		super.drawBackground(g);
	}

	@Override
	public void dispose() {
		dismiss();
	}

	/**
	 * Walks the network items from last to first, adding one row per MapEditor and one per track
	 * of each RouteEditorScreen, then fits the panel to the widest label. With screen width 1000
	 * and lineHeight 20, labels are capped at 1000 - 40 - 200 = 760. A widest label of 300 then
	 * gives a panel 540 wide, centred on the screen, with 120 pixels per row.
	 */
	void rebuildList() {
		selectedIndex = 0;
		items.clear();
		labels.clear();
		IntRect screenRect = GameEngine.getNetworkManager().getOrigin();
		int overhead = GameEngine.lineHeight * 2;
		int maxExtent = screenRect.width - overhead;
		maxExtent -= GameEngine.lineHeight * 5 * 2;
		FontCache font = GameEngine.bodyFont;
		Vector<SceneItem> componentList = GameEngine.getNetworkManager().getItems();
		int maxWidth = 0;

		String currentLabel;

		for (int i = componentList.size() - 1; i >= 0; i--) {
			currentLabel = null;
			SceneItem candidate = componentList.get(i);

			if (candidate instanceof MapEditor) {
				MapEditor editor = (MapEditor) candidate;
				items.add(editor);
				currentLabel = editor.getName();
				labels.add(currentLabel);
			} else if (candidate instanceof RouteEditorScreen) {
				RouteEditorScreen panel = (RouteEditorScreen) candidate;

				Vector<WaypointSlot> slotList = panel.getTracks();

				for (int row = 0; row < slotList.size(); row++) {
					WaypointSlot slot = slotList.get(row);
					currentLabel = slot.title;
					items.add(slot);
					labels.add(currentLabel);
					int slotWidth = Math.min(font.measureString(currentLabel), maxExtent);
					if (slotWidth > maxWidth) {
						maxWidth = slotWidth;
					}
				}
			}

			// Only the last label set in this pass is checked here; route-screen tracks were
			// already measured one by one above.
			if (currentLabel != null) {
				int width = font.measureString(currentLabel);
				if (width > maxWidth) {
					if (width <= maxExtent) {
						maxWidth = width;
					} else {
						maxWidth = maxExtent;
					}
				}
			}
		}

		int panelWidth = maxWidth + GameEngine.lineHeight * 2 + GameEngine.lineHeight * 5 * 2;
		int panelHeight = items.size() * GameEngine.lineHeight * 6;
		int panelX = screenRect.x + screenRect.width / 2 - panelWidth / 2;
		int panelY = screenRect.y + GameEngine.gameView.getHeight() + GameEngine.lineHeight * 5;
		setBounds(panelX, panelY, panelWidth, panelHeight);
	}

	// Packs the row in the high bits and the clicked button column in the low byte
	int rowAt(int offsetX, int offsetY) {
		int localY = offsetY - bounds.y;
		// With lineHeight 20, a touch 150 below the top gives (150 - 20) / 120 = 1. Touches inside
		// the top line still give row 0, because integer division rounds toward zero.
		int row = (localY - GameEngine.lineHeight) / (GameEngine.lineHeight * 6);
		int action = 4;
		int distToRight = bounds.x + bounds.width - GameEngine.lineHeight / 2 - offsetX;
		int buttonsWidth = GameEngine.lineHeight * 5;
		// distToRight counts from half a line inside the right edge. With lineHeight 20, a
		// distance of 40 gives column 0, 140 gives column 1, and 200 or more keeps action 4.
		int actionIndex = distToRight / buttonsWidth;
		if (actionIndex <= 1) {
			action = actionIndex;
		}

		int routeIndex = action | row << 8;
		return routeIndex;
	}

	@Override
	public boolean isOutside(int offsetX, int offsetY) {
		// The base class answer is always returned; the row action runs as a side effect of the
		// touch.
		int routeIndex = rowAt(offsetX, offsetY);
		int index = routeIndex >> 8;
		int action = routeIndex & 0xff;
		if (index < 0 || index >= items.size()) {
			return super.isOutside(offsetX, offsetY);
		}
		Object item = items.get(index);

		// A touch left of the button columns detaches the editor (or the palette, for a track) and
		// selects the row.
		if (action == actionFit) {
			if (item instanceof MapEditor) {
				GameEngine.getNetworkManager().detachItem((MapEditor) item);
			} else {
				GameEngine.getNetworkManager().detachItem(GameEngine.getNetworkManager().getPalette());
			}

			selectedIndex = index;
		} else if (action != actionHide) {
			// Second column from the right: centres the map on the editor, or on the track's
			// bounds, then hides the network manager.
			if (action == actionEditNote) {
				if (item instanceof MapEditor) {
					((MapEditor) item).centerOnAll();
				} else if (item instanceof WaypointSlot) {
					((WaypointSlot) item).showBounds(true);
				}

				GameEngine.getNetworkManager().setVisible(false);
			} else if (action == actionEdit) {
				if (item instanceof MapEditor) {
					MapEditor editor = (MapEditor) item;

					// The editor whose name matches the current track is kept: the message is
					// shown and no row is removed.
					if (editor.getName().equals(GameEngine.inputState.getCurrentTrackName())) {
						GameEngine.showMessage(GameEngine.getLocalizedString(403));
						return super.isOutside(offsetX, offsetY);
					} else {
						GameEngine.getNetworkManager().removeItem(editor);
					}
				} else if (item instanceof WaypointSlot) {
					((RouteEditorScreen) GameEngine.getNetworkManager()
							.getPalette())
							.setCurrentTrack((WaypointSlot) item);
				}

				// Reached for the rightmost column once the editor was removed or the track made
				// current; the row leaves both vectors together.
				items.remove(index);
				labels.remove(index);

				if (items.size() == 0) {
					dismiss();
				} else {
					// If the removed row was selected, selection moves to the label matching the
					// last MapEditor or WaypointSlot in the network items. If no label matches it
					// falls back to row 0, and the break below means only that one component is
					// checked.
					if (selectedIndex == index) {
						selectedIndex = 0;
						Vector<SceneItem> itemList = GameEngine.getNetworkManager().getItems();

						for (int i = itemList.size() - 1; i >= 0; i--) {
							SceneItem component = itemList.get(i);

							if (component instanceof MapEditor || component instanceof WaypointSlot) {
								String editorName = component.getName();

								for (int k = 0; k < labels.size(); k++) {
									if (editorName.equals(labels.get(k))) {
										selectedIndex = k;
										break;
									}
								}
								break;
							}
						}
					} else if (selectedIndex > index) {
						// A selection below the removed row shifts up by one, so removing row 1
						// moves selection 3 to 2.
						selectedIndex--;
					}

					setBounds(bounds.x, bounds.y, bounds.width, bounds.height - GameEngine.lineHeight * 6);
				}
			}
		} else {
			// The hide action only selects the row.
			selectedIndex = index;
		}

		return super.isOutside(offsetX, offsetY);
	}
}
