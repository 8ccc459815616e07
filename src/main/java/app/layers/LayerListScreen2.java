/*
 * Shows the current base layer's group in a title choice box whose menu is a MapSourceListView for
 * picking another source. A button beside the title opens settings specific to the current layer.
 * Below sits a LayerSettingsPanel. The screen subscribes to "FRESH_LAYER_LIST" so that other code
 * can force a reload, and it unsubscribes in onDestroyed. The menu offers a display-mode dialog
 * and a Polyline screen.
 */
package app.layers;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.map4.LayerRegistry.Layer;
import app.map4.TileLayer;
import app.ui2.Icons;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.AlertDialog2;
import app.ui3.CallbackButton;
import app.ui3.ChoiceBox;
import app.ui3.ColorListener;
import app.ui3.ColorPicker;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.ItemStrip2;
import app.util.ConfigStore;
import app.events.EventBus;
import map.tiles.MapTileSource;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;

public class LayerListScreen2 extends ItemListView implements EventBus.EventListener {

	LayerSettingsPanel tileSettings;
	MapSourceListView mapSourceList = null;
	ChoiceBox titleLabel;
	MenuItem displayModeButton;
	MenuItem configButton;
	CallbackButton visibilityToggle;

	public LayerListScreen2() {

		super(GameEngine.inputState.lookup26(), null);
		titleLabel = new ChoiceBox(GameEngine.inputState.lookup32() + " :", 1);
		tileSettings = null;
		displayModeButton = new MenuItem(GameEngine.inputState.lookup29());
		configButton = new MenuItem(GameEngine.inputState.lookup31());
		EventBus.getInstance().subscribe("FRESH_LAYER_LIST", this);
		mapSourceList = new MapSourceListView(this);
		mapSourceList.showHeader = false;
		mapSourceList.dimBehind = false;
		titleLabel.setMenu(mapSourceList);
		titleLabel.setAlignment(0);

		titleLabel.addItem(LayerRegistry.getLayerById(GameEngine.getNetworkManager().getCurrentLayer().getName()).getGroup(), null);
		ItemStrip2 strip = new ItemStrip2(titleLabel);
		addItem(strip);
		// Chooses what to open from the current layer at tap time: the map theme menu, a colour
		// picker, the hillshade theme list, or a key dialog. Other layers do nothing, and
		// isOnlineLayer shows a blank icon for them.
		Listener listener = new Listener() {

			@Override
			public void onEvent(NamedItem c_) {
				Layer layer = LayerRegistry.getLayerById(GameEngine.getNetworkManager().getCurrentLayer().getName());
				if (layer.isMap()) {
					((MapTileSource) (((TileLayer) GameEngine.getNetworkManager().getLayer(layer.key)).cache)).showThemeMenu();
				} else if (layer.key.equals("GOOGLE_WHITE")) {
					ColorPicker picker = new ColorPicker(new ColorListener() {

						@Override
						public void onColorChanged(int color) {
							// When the layer is already added, applyLayer and then createLayer run
							// so that it is rebuilt with the new background colour.
							GameEngine.applySetting("DMBC", color);
							if (layer.isAdded()) {
								layer.applyLayer();
								layer.createLayer();
							}
						}
					}, false);
					picker.selectColour(GameEngine.getIntSetting("DMBC", 0xFFFFFF));
					GameEngine.registerScene(picker);
				} else if (layer.key.equals("HILLSHADE")) {
					GameEngine.registerScene(new ConfigListScreen());
				} else if (layer.key.equals("TIANDITU") || layer.key.equals("SATELLITE_CH")) {
					ConfirmDialog c = //
							new ConfirmDialog(GameEngine.getLocalizedString(80), //
									GameEngine.getStringSetting("KEY_TIANDITU", ""), null, new ConfirmListener() {
										@Override
										public boolean onConfirm(int id, String text, Object data) {
											// A blank or whitespace-only entry removes the stored
											// key. Any other entry is saved trimmed.
											if (text == null || "".equals(text.trim())) {
												ConfigStore.remove("KEY_TIANDITU");
											} else {
												GameEngine.saveStringSetting("KEY_TIANDITU", text.trim());
											}
											return true;
										}
									}, 0);
					GameEngine.registerScene(c);
				}
			}
		};
		visibilityToggle = new CallbackButton(isOnlineLayer() ? Icons.defaultIcon : Icons.blankIcon, listener);
		strip.addItem(visibilityToggle);
		// setupLayout runs before tileSettings is created, and tileSettings is the last list item.
		setupLayout();
		tileSettings = new LayerSettingsPanel();
		tileSettings.setTitleVisible(false);
		tileSettings.draggable = false;
		tileSettings.addSubscriber(LayerListScreen2.this);
		addItem(tileSettings);
		addMenuItem(displayModeButton);
		addMenuItem(configButton);
	}

	@Override
	public void onDestroyed() {
		titleLabel.destroy();
		EventBus.getInstance().unsubscribe("FRESH_LAYER_LIST", this);
		super.onDestroyed();
	}

	@Override
	public void onHide() {
		int labelSize = titleLabel.getHeight();
		// The panel fills whatever the title strip and one line height leave. For example, a
		// height of 800, a label height of 60 and a line height of 40 give 700.
		tileSettings.setHeight(bounds.height - labelSize - GameEngine.lineHeight);
		super.onHide();
	}

	void reload() {
		mapSourceList.reloadSources();
		updateLayerTitle();
	}

	void updateLayerTitle() {
		tileSettings.refresh3();
		titleLabel.setItemText(0, LayerRegistry.getLayerById(GameEngine.getNetworkManager().getCurrentLayer().getName()).getGroup());
		visibilityToggle.setImage(isOnlineLayer() ? Icons.defaultIcon : Icons.blankIcon);
	}

	/**
	 * Returns true for exactly the layers the title button's listener handles, so the icon signals
	 * whether tapping it does anything.
	 */
	boolean isOnlineLayer() {

		Layer layer;
		layer = LayerRegistry.getLayerById(GameEngine.getNetworkManager().getCurrentLayer().getName());
		return layer.isMap() || (layer.key.equals("GOOGLE_WHITE")) || layer.key.equals("HILLSHADE") || layer.key.equals("TIANDITU")
				|| layer.key.equals("SATELLITE_CH");
	}

	@Override
	public void onMessage(String key, Object value) {
		if (key.equals("FRESH_LAYER_LIST"))
			reload();
	}

	@Override
	public void onEvent(NamedItem c_) {
		Dismissable u = null;

		if (c_ == displayModeButton) {
			AlertDialog2 menu = new AlertDialog2(null);//
			// The saved mode defaults to 1. The matching entry among the four modes is shown as
			// selected.
			int mode = GameEngine.getIntSetting("DCMS", 1);
			menu.addTitled(GameEngine.getLocalizedString(220),
					new LayerListScreen(null, 0), //
					mode == 0);
			menu.addTitled(GameEngine.getLocalizedString(46),
					new LayerListScreen(null, 1), //
					mode == 1);
			menu.addTitled(GameEngine.getLocalizedString(86),
					new LayerListScreen(null, 2), //
					mode == 2);
			menu.addTitled("MBT", //
					new LayerListScreen(null, 3), //
					mode == 3);
			u = menu;
		} else if (c_ == configButton) {
			u = new Polyline(this);
		} else {
			super.onEvent(c_);
			return;
		}
		GameEngine.registerScene(u);
	}

}
