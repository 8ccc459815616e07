/*
 * Lists every theme from ThemeManager and marks the one whose id equals the "DMLTTI" setting. That
 * row gets an icon that opens ConfigEditScreen for its theme. Tapping a row applies that theme and
 * stores its id. The menu button opens the editor for a new theme. The screen registers as a
 * ThemeManager listener in the constructor and removes itself in onDestroyed, and every theme
 * change rebuilds the list.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.hillshade2.HillshadeTheme;
import app.hillshade2.ThemeManager;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.util.FileUtil;
import ui.ClickListener;
import ui.dialog.OptionList;

public class ConfigListScreen extends OptionList implements ThemeManager.ThemeListener {

	BitmapHolder thumbnail;
	MenuItem settingsButton;

	public ConfigListScreen() {
		super(GameEngine.inputState.lookup18());
		thumbnail = GameEngine.loadImage(GameEngine.inputState.lookup122());
		thumbnail = FileUtil.scaleImage(thumbnail, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
		settingsButton = new MenuItem(GameEngine.getLocalizedString(47));
		reloadList();
		listMode = 1;
		addMenuItem(settingsButton);
		ThemeManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroyed() {
		ThemeManager.getInstance().removeListener(this);
		super.onDestroyed();
	}

	@Override
	public void onThemesChanged() {
		reloadList();
	}

	@Override
	public void onEvent(NamedItem c_) {
		if (c_ == settingsButton) {
			// A null theme makes the editor create and register a new one on first save.
			GameEngine.registerScene(new ConfigEditScreen(ConfigListScreen.this, null));
		} else {
			super.onEvent(c_);
		}
	}

	/**
	 * Applies the tapped theme, persists its id as the current one, and attaches the edit icon to
	 * the tapped node.
	 */
	@Override
	public void activateSelected(int x, int y) {
		TreeNode hititem = this.getSelectedNode();
		HillshadeTheme config = (HillshadeTheme) hititem.userData;
		ThemeManager.getInstance().applySettings(config);
		GameEngine.saveLongSetting("DMLTTI", config.themeId);
		for (int i = 0; i < getVisibleNodeCount(); i++) {
			getVisibleNode(i).setText("SettingBtn");
		}
		hititem.addIcon("SettingBtn", 768, 2, thumbnail, 5, false, GameEngine.lineHeight * 7, GameEngine.lineHeight * 6)
				.setClickListener(new ConfigClickListener(config));
	}

	/**
	 * The tree is cleared and rebuilt. An exception while iterating is logged, and the empty text
	 * is still set.
	 */
	void reloadList() {
		this.resetTree();
		try {
			for (HillshadeTheme config : ThemeManager.getInstance().getThemes()) {
				boolean selected = false;
				// The stored id defaults to 0 when unset, so no theme is marked until one has been
				// chosen.
				if (config.themeId == GameEngine.getLongSetting("DMLTTI", 0L)) {
					selected = true;
				}
				TreeNode node = this.addItem(config.name, config, selected);
				if (selected) {
					node.addIcon("SettingBtn", 256, 2, thumbnail, 5, false, GameEngine.lineHeight * 5,
							GameEngine.lineHeight * 6).setClickListener(new ConfigClickListener(config));
				}
			}
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		this.setEmptyText(GameEngine.getLocalizedString(48));
	}

	class ConfigClickListener implements ClickListener {

		HillshadeTheme config;

		ConfigClickListener(HillshadeTheme c) {
			this.config = c;
		}

		@Override
		public boolean onClick(int px, int py) {
			GameEngine.registerScene(new ConfigEditScreen(ConfigListScreen.this, config));
			return true;
		}

	}

}
