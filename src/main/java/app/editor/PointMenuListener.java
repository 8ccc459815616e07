/*
 * Builds and handles a popup menu at a screen position on the map. showMenu adds the full set of
 * entries, some only under a condition. showLimitedMenu adds at most the hide entry. Both place
 * the popup at the given point and show it. onEvent converts the popup's position to a geographic
 * point and dispatches the chosen entry to the MapEditor or to a screen opened through the UI
 * manager.
 */
package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.ItemListView;
import app.slot.SharedSlot;
import app.util.IntPoint;
import map.layers.LayerCache;

class PointMenuListener implements Listener {
	MenuItem openItem = new MenuItem(GameEngine.getLocalizedString(1465));
	MenuItem viewItem = new MenuItem(GameEngine.getLocalizedString(1466));
	MenuItem copyItem = new MenuItem(GameEngine.getLocalizedString(1468));
	MenuItem moveItem = new MenuItem(GameEngine.getLocalizedString(1467));
	MenuItem exportItem = new MenuItem(GameEngine.getLocalizedString(1479));
	MenuItem hideItem = new MenuItem(GameEngine.getLocalizedString(1480));
	MenuItem sendItem = new MenuItem(GameEngine.getLocalizedString(1478));
	MapEditor owner;
	private ItemListView menu = new ItemListView();

	public PointMenuListener(MapEditor owner) {
		this.owner = owner;
	}

	public void showMenu(int x, int y) {
		this.menu.setViewMode(1);
		this.menu.setListener(this);
		MenuItem root = this.menu.getRootItem();
		// Shown only while the shared slot holds something to paste. This entry, like the one added below, is given
		// the owner rather than this listener.
		if (!SharedSlot.isEmpty()) {
			root.addItemWithAction( 133, GameEngine.getLocalizedString(1481), this.owner);
		}

		root.appendItem(this.openItem);
		root.appendItem(this.viewItem);
		root.appendItem(this.copyItem);
		root.appendItem(this.moveItem);
		// This owner-handled entry appears only when the input state's active name differs from
		// the editor's name.
		if (!GameEngine.inputState.getActiveName().equals(this.owner.getName())) {
			root.addItemWithAction( 111,  GameEngine.getLocalizedString(635), this.owner);
		}

		// The hide entry is left out on touch screens, in both menus.
		if (!GameEngine.isTouchScreen()) {
			root.appendItem(this.hideItem);
		}

		// Export is offered only when the network manager has one of the two named layers, or the
		// layer cache holds a layer under "TRACK_WAY/".
		if (GameEngine.getNetworkManager().hasLayer("TRACK_GOOGLE") || GameEngine.getNetworkManager().hasLayer("TRACK_MYSELF_GOOGLE")
				|| LayerCache.findLayer("TRACK_WAY/") != null) {
			root.appendItem(this.exportItem);
		}

		this.menu.setPositionFrom(new IntPoint(x, y));
		GameEngine.uiManager.showPopup(this.menu, true);
		GameEngine.requestRepaint();
	}

	public void showLimitedMenu(int x, int y) {
		this.menu.setViewMode(1);
		this.menu.setListener(this);
		MenuItem root = this.menu.getRootItem();
		if (!GameEngine.isTouchScreen()) {
			root.appendItem(this.hideItem);
		}

		this.menu.setPositionFrom(new IntPoint(x, y));
		GameEngine.uiManager.showPopup(this.menu, true);
		GameEngine.requestRepaint();
	}

	@Override
	public void onEvent(NamedItem source) {
		// Every entry acts on the point where the popup was opened, converted from screen to
		// geographic coordinates before dispatch.
		IntPoint origin = this.menu.getPosition();
		GeoPoint point = GameEngine.getNetworkManager().screenToGeo(origin.x, origin.y);
		if (source == this.openItem) {
			this.owner.openWaypointScreen(point);
		} else if (source == this.sendItem) {
			GameEngine.uiManager.openScreen(35, point);
		} else if (source == this.viewItem) {
			GameEngine.uiManager.openScreen(33, point);
			this.owner.currentGroup().fullRedraw = true;
		} else if (source == this.hideItem) {
			// Flips the current visibility of the map controls.
			GameEngine.getNetworkManager().setControlsVisible(!GameEngine.getNetworkManager().areControlsVisible());
		} else if (source == this.copyItem) {
			this.owner.openRoutePanel(point);
		} else if (source == this.moveItem) {
			this.owner.addGraphWithPoint(point);
		} else if (source == this.exportItem) {
			// Export receives the raw screen origin, not the converted geographic point.
			GameEngine.uiManager.openScreen(34, origin);
		}

	}
}
