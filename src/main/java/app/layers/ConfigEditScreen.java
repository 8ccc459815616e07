/*
 * Edits one HillshadeTheme through a form: colour table, background colour, overlay, tile, contour
 * mode and two contour colours. A null theme creates a new one whose id is the current time and
 * marks it isNew. loadFromConfig copies the theme into the widgets, and saveToConfig writes the
 * widgets back into it. saveToConfig runs on save, close and cancel. Built-in themes hide the name
 * field and colour-table list, and show only a save button.
 */
package app.layers;

import app.GameEngine;
import app.hillshade2.HillshadeTheme;
import app.hillshade2.ThemeManager;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.ColorSwatch;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil;
import app.util.RecordStore;

import java.io.File;

import ui.dialog.SelectionListener2;

class ConfigEditScreen extends ItemListView {

	TextField nameField;
	ChoiceBox cptList;
	ColorSwatch transparencySlider;
	ChoiceBox overlayList;
	ChoiceBox tileList;
	ChoiceBox modeList;
	ColorSwatch colorBarA;
	ColorSwatch colorBarB;
	TextButton saveButton;
	TextButton cancelButton;
	TextButton shareButton;

	boolean isNew;
	ConfigListScreen parentList;
	HillshadeTheme config;

	public ConfigEditScreen(ConfigListScreen parent, HillshadeTheme config) {
		super(GameEngine.inputState.lookup18());

		nameField = new TextField(GameEngine.getLocalizedString(27), "", 16, 8);
		cptList = new ChoiceBox(GameEngine.inputState.lookup7(), 1);
		transparencySlider = new ColorSwatch(GameEngine.inputState.lookup9(), 0, 0);
		overlayList = new ChoiceBox(GameEngine.inputState.lookup10(), 1);
		tileList = new ChoiceBox(GameEngine.inputState.lookup12(), 1);
		modeList = new ChoiceBox(GameEngine.inputState.lookup38(), 1);
		colorBarA = new ColorSwatch(GameEngine.inputState.lookup15(), 0, 0x40);
		colorBarB = new ColorSwatch(GameEngine.inputState.lookup16(), 0, 0x40);
		saveButton = new TextButton(GameEngine.getLocalizedString(262), false);
		cancelButton = new TextButton(GameEngine.getLocalizedString(7), false);
		shareButton = new TextButton(GameEngine.getLocalizedString(6), false);

		isNew = false;
		parentList = parent;

		// built-in themes (id <= 10) have a fixed name and colour table
		if (config == null || config.themeId > 10)
			addItem(nameField);
		transparencySlider.setInitialColor(0x00FFFFFF);
		addItem(transparencySlider);
		// The localized list must hold at least eight '|'-separated built-in names, because
		// indices 0 to 7 are read directly below. Found .cpt files are appended after those names.
		String cfs = GameEngine.inputState.lookup8();
		// The scan goes one directory level deep. A top-level "a.cpt" becomes "a.cpt", and
		// "alps/b.cpt" becomes "alps/b.cpt". Deeper files are ignored, and a missing directory
		// (null from listFiles) leaves only the built-in entries.
		File[] files = new File(GameEngine.getImageCacheDir() + "HILLSHADE/cpts/").listFiles();
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File[] files2 = files[i].listFiles();
					if (files2 != null)
						for (File f : files2) {
							if (f.isFile() && f.getName().endsWith(".cpt")) {
								cfs += "|" + files[i].getName() + "/" + f.getName();
							}
						}
				} else {
					if (files[i].getName().endsWith(".cpt"))
						cfs += "|" + files[i].getName();
				}
			}
		String[] cptnames = FileUtil.split(cfs, '|');
		// Built-ins are stored with values "0" to "7". Scanned files use their relative path as
		// the value, which lets selectByValue and saveToConfig round-trip config.colorModel.
		cptList.addItemWithValue(cptnames[0], null, "0");
		cptList.addItemWithValue(cptnames[1], null, "1");
		cptList.addItemWithValue(cptnames[2], null, "2");
		cptList.addItemWithValue(cptnames[3], null, "3");
		cptList.addItemWithValue(cptnames[4], null, "4");
		cptList.addItemWithValue(cptnames[5], null, "5");
		cptList.addItemWithValue(cptnames[6], null, "6");
		cptList.addItemWithValue(cptnames[7], null, "7");
		for (int i = 8; i < cptnames.length; i++)
			cptList.addItemWithValue(cptnames[i], null, cptnames[i]);
		if (config == null || config.themeId > 10)
			addItem(cptList);
		String[] overlayNames = FileUtil.split(GameEngine.inputState.lookup11(), '|');
		for (String s : overlayNames)
			overlayList.addItem(s, null);
		addItem(overlayList);
		String[] tileNames = FileUtil.split(GameEngine.inputState.lookup13(), '|');
		for (String s : tileNames)
			tileList.addItem(s, null);
		addItem(tileList);
		String[] modeNames = FileUtil.split(GameEngine.inputState.lookup14(), '|');
		for (String s : modeNames)
			modeList.addItem(s, null);
		addItem(modeList);
		// The two contour colour swatches are shown only for contour type 2. This matches
		// loadFromConfig, and onHide follows each visibility change in both places.
		modeList.setListener(new SelectionListener2() {

			@Override
			public void onClosed(int id) {

			}

			@Override
			public boolean onConfirmed(int id, int type, Object v) {
				if (type == 2) {
					colorBarA.setVisible2(true);
					colorBarB.setVisible2(true);
				} else {
					colorBarA.setVisible2(false);
					colorBarB.setVisible2(false);
				}
				onHide();
				return true;
			}

		}, 0);
		colorBarA.setInitialColor(0xA0FFFFFF);
		addItem(colorBarA);
		colorBarB.setInitialColor(0x60FFFFFF);
		addItem(colorBarB);
		cancelButton.highlighted5 = true;
		shareButton.highlighted5 = true;
		// A checked spacer of two line heights is added above the buttons.
		addCheckedItem(GameEngine.lineHeight * 2, false);
		if (config == null || config.themeId > 10) {
			ButtonRow buttons = new ButtonRow();
			buttons.addButton(cancelButton);
			buttons.addButton(shareButton);
			buttons.addButton(saveButton);
			addItem(buttons);
		} else {
			addItem(saveButton);
		}

		if (config == null) {
			isNew = true;
			// The id doubles as the "DMLTTI" setting saved on first save, so the new theme becomes
			// the stored current one.
			config = new HillshadeTheme(System.currentTimeMillis(), "", "0", 0x00FFFFFF, 0x03, 0, 1, 0xC0FFFFFF, 0x60FFFFFF, false);
		}
		this.config = config;
		loadFromConfig();
	}

	/**
	 * Both cancel and close persist the form, so leaving the screen never discards edits.
	 */
	@Override
	public boolean canCancel() {
		saveToConfig();
		return true;
	}

	@Override
	public boolean canClose() {
		saveToConfig();
		return true;
	}

	void loadFromConfig() {
		nameField.applyText(config.name);
		cptList.selectByValue(config.colorModel);
		tileList.setSelection(config.brightness);
		transparencySlider.setColor(config.bgColor);
		overlayList.setSelection(config.shadeLevel);
		modeList.setSelection(config.contourType);
		colorBarA.setVisible2(config.contourType == 2);
		colorBarB.setVisible2(config.contourType == 2);
		onHide();
		colorBarA.setColor(config.contourMainColor);
		colorBarB.setColor(config.contourSubColor);
	}

	/**
	 * Any exception is printed and swallowed. Fields assigned before the failure stay changed in
	 * config.
	 */
	void saveToConfig() {
		try {
			config.name = nameField.getText();
			config.colorModel = (String) cptList.getSelectedValue();
			config.bgColor = transparencySlider.getColor();
			config.shadeLevel = overlayList.getSelectedIndex();
			config.brightness = tileList.getSelectedIndex();
			config.contourType = modeList.getSelectedIndex();
			config.contourMainColor = colorBarA.getColor();
			config.contourSubColor = colorBarB.getColor();
			// isNew is cleared after the first add, so later saves (save button, then close) do
			// not add the theme to the list a second time.
			if (isNew) {
				GameEngine.saveLongSetting("DMLTTI", config.themeId);
				ThemeManager.getInstance().getThemes().add(config);
				isNew = false;
			}
			// The parent list is reloaded directly, after saving and notifying ThemeManager
			// listeners.
			ThemeManager.getInstance().saveAndNotify();
			if (parentList != null)
				parentList.reloadList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the theme as KML to a file under temp/, with the theme name between bracket
	 * characters in the filename. It then opens a "share:" URI made from the image cache dir plus
	 * the same relative path.
	 */
	void shareConfig() {
		try {
			String xml = config.toKml();
			RecordStore mbtSettings = GameEngine.getLocalStorage();
			String path = "temp/" + GameEngine.getLocalizedString(1570) 
					+ "\u3010" + config.name + "\u3011" + GameEngine.inputState.lookup18() + ".kml";
			mbtSettings.createFile(path, true);
			// Truncating clears any older, longer content left by a previous share with the same
			// name.
			mbtSettings.truncate(0L);
			mbtSettings.writeString(xml);
			mbtSettings.close();
			GameEngine.midlet.openUri("share:" + GameEngine.getImageCacheDir() + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEvent(NamedItem c_) {
		if (c_ == saveButton) {
			saveToConfig();
		} else if (c_ == cancelButton) {
			// Cancel removes the theme by id from ThemeManager before closing, and the parent list
			// is rebuilt to match.
			ThemeManager.getInstance().removeTheme(config.themeId);
			if (parentList != null)
				parentList.reloadList();
			this.cancel();
		} else if (c_ == shareButton) {
			shareConfig();
		}
	}

}
