/*
 * Lists Anchor search results and links them to DeviceView markers on GameEngine's network
 * manager. appendItem builds each row from a name plus optional phone and address lines. OK
 * focuses the map on the selected anchor and adds a marker if none exists, and back highlights
 * markers for all items and passes their points to the map. Markers created here are kept so they
 * can be detached on hide or after a chosen item is accepted. With a listener, a close command
 * hands the selection to it; without one, a navigation menu is attached.
 */
package app.track;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.anchor.ItemChosenListener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map.NavigationLauncher;
import app.poi.SceneHost;
import app.poi.Widget;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.overlay.InfoPopup;
import app.util.FileUtil;
import app.view.DeviceView;

public class ResultListScreen extends OptionDialog implements Listener, ResponseListener {
	final MenuItem selectCommand = new MenuItem(GameEngine.getLocalizedString(51));
	final MenuItem okCommand = new MenuItem(GameEngine.getLocalizedString(104));
	final MenuItem backCommand = new MenuItem(GameEngine.getLocalizedString(8));
	final MenuItem closeCommand = new MenuItem(GameEngine.getLocalizedString(12));
	/**
	 * Holds only markers this screen created, so clearMarkers detaches those and leaves alone
	 * widgets it merely found with findWidget.
	 */
	Vector markers = new Vector();
	ItemChosenListener listener = null;

	public ResultListScreen(ItemChosenListener listener) {
		super(GameEngine.getLocalizedString(748));
		dismissable = false;
		addCommand(okCommand);
		this.listener = listener;
		if (listener == null) {
			// The navigation menu is added only when runState is not 2; its point source reads the
			// selected item when asked, not when the screen is built.
			if (GameEngine.runState != 2)
				NavigationLauncher.showNavMenu(getActionMenuRoot(), new NavigationLauncher.PointSource() {
					public GeoPoint getPoint() {
						return ((Anchor) getSelectedItem().userData).location.clone();
					}
				});
		} else {
			addCommand(closeCommand);
			setDefaultCommand(closeCommand);
		}
	}

	public void onComplete(Request response) {
		// The pending message is cleared first; on success the second JSON value is shown as a
		// notice.
		GameEngine.showMessage(null);
		if (response.sent) {
			JsonItem json = response.parseResponse();
			FileUtil.showNotice(json.getStringAt(1));
		} else {
			FileUtil.showAlert(GameEngine.getLocalizedString(749));
		}
	}

	public void onHide() {
		clearMarkers();
		super.onHide();
	}

	public void onEvent(NamedItem widget) {
		if (widget == okCommand) {
			// An empty list has no selected item, so OK and back return early.
			if (getItemCount() <= 0)
				return;
			Anchor anchor = (Anchor) getSelectedItem().userData;
			if (GameEngine.getNetworkManager().isHidden())
				GameEngine.getNetworkManager().setVisible(false);
			InfoPopup overlay = (InfoPopup) GameEngine.getPanelManager().getViewOfType(InfoPopup.class);
			if (overlay.isShowing())
				overlay.setContent(null);
			GameEngine.getNetworkManager().focusItem(anchor.location);
			// Looking up type 3 by anchorId reuses an existing marker instead of adding a
			// duplicate.
			DeviceView marker = (DeviceView) GameEngine.getNetworkManager().findWidget(anchor.anchorId, 3);
			if (marker == null) {
				marker = new DeviceView(anchor);
				marker.setHighlighted(true);
				marker.setCaptionEnabled(true);
				marker.updateLayout();
				marker.zOrder = 100;
				GameEngine.getNetworkManager().addWidget(marker);
				markers.addElement(marker);
			}
			// With no owner the marker stays highlighted; otherwise it is unhighlighted and owned
			// by this screen.
			if (owner == null)
				marker.setHighlighted(true);
			else {
				marker.setHighlighted(false);
				marker.owner = this;
			}
		} else if (widget == backCommand) {
			if (getItemCount() <= 0)
				return;
			showMarkers(true);
		} else if (widget == closeCommand) {
			if (getItemCount() > 0) {
				Anchor anchor = (Anchor) getSelectedItem().userData;
				// Markers are cleared only if the listener accepts the choice, but the screen
				// closes either way once there are items.
				if (listener.onItemChosen(anchor.anchorId, anchor.name, anchor.location))
					clearMarkers();
				close();
			}
			return;
		} else {
			super.onEvent(widget);
			return;
		}
		// Reached only after OK or back with a non-empty list.
		GameEngine.registerUiManager();
	}

	public boolean canCancel() {
		return true;
	}

	public void appendItem(Anchor anchor) {
		TreeNode item = new TreeNode();
		item.addItemAt(null, 0, anchor.name, 0, -1, -1, true);
		// Null or empty phone and address are left out; present ones are drawn in grey 0x808080.
		if (anchor.tel != null && !"".equals(anchor.tel))
			item.addItemAt(null, 1, GameEngine.getLocalizedString(205) + "：" + anchor.tel, 0, 0x808080, -1, true);
		if (anchor.addr != null && !"".equals(anchor.addr))
			item.addItemAt(null, 1, GameEngine.getLocalizedString(28) + "：" + anchor.addr, 0, 0x808080, -1, true);
		item.deselect();
		// The commands and the navigation point source read the Anchor back from userData.
		item.userData = anchor;
		addItem(item);
	}

	void clearMarkers() {
		SceneHost host = GameEngine.getNetworkManager();
		for (int i = 0; i < markers.size(); i++) {
			host.detachWidget((Widget) markers.elementAt(i));
		}
		markers.removeAllElements();
	}

	public void showMarkers(boolean ensure) {
		if (ensure) {
			// points matches the item order, so setItems receives one location per listed anchor.
			GeoPoint[] points = new GeoPoint[getItemCount()];
			for (int i = 0; i < getItemCount(); i++) {
				Anchor anchor = (Anchor) getItemAt(i).userData;
				DeviceView marker = (DeviceView) GameEngine.getNetworkManager().findWidget(anchor.anchorId, 3);
				if (marker == null) {
					marker = new DeviceView(anchor);
					marker.setCaptionEnabled(true);
					marker.updateLayout();
					marker.setHighlighted(true);
					marker.zOrder = 100;
					markers.addElement(marker);
					GameEngine.getNetworkManager().addWidget(marker);
				}
				// Existing markers are highlighted too, not just new ones.
				marker.setHighlighted(true);
				points[i] = anchor.location;
			}
			GameEngine.getNetworkManager().setItems(points);
		} else
			clearMarkers();
		GameEngine.requestRepaint();
	}

}
