/*
 * Map widget that shows one Anchor: its caption text is the anchor name, its image, font and
 * colors come from settings looked up by the anchor's catalogId, and its position starts at the
 * anchor location. Pressing it writes the widget's current item back into that location and flags
 * the settings as dirty, while the extra menu item opens the waypoint screen for the anchor.
 */
package app.view;

import app.GameEngine;

import app.anchor.Anchor;

import app.anchor.WaypointScreen;

import app.drawing2.FontCache;

import app.poi.Widget;

import app.ui2.MenuItem;

import app.ui2.NamedItem;

public class DeviceView extends Widget {

	public Anchor settings;
	protected MenuItem actionItem = new MenuItem(GameEngine.getLocalizedString(51));

	public boolean selected2 = false;
	/** The list screen that placed this marker on the map, or null. */
	public app.ui2.PanelView owner = null;

	public DeviceView(Anchor settings) {
		super(settings.anchorId);

		this.settings = settings;

		mode3 = 3;
		autoSelectSingle = true;
		centered = true;

		applyLabel();

		initSettings();

		setAlignment(9);
		setTextAnchor(1);

		setText(settings.name);
		setCaptionEnabled(false);

		setItem(settings.location);

		addMenuItem2(actionItem);
	}

	// Stored indices are one-based; 0 means "use the default setting".
	public static FontCache findEntry(int featureId) {
		// Ids above 0xff are keyed by bits 8 to 15, so 0x1234 uses "12"; smaller ids use their own
		// hex, as 0x5a gives "5a".
		String key = Integer.toHexString(featureId > 0xff ? (featureId >> 8) & 0xff : featureId);
		int id = GameEngine.getIntSetting("DAFB_" + key, 0);
		if (0 == id)
			id = GameEngine.getIntSetting("DAFB", 1);
		else
			id--;
		int style = GameEngine.getIntSetting("DAFS_" + key, 0);
		if (0 == style)
			style = GameEngine.getIntSetting("DAFS", 1);
		else
			style--;
		// A feature value of 3 selects row 2; a generic DAFB or DAFS value is used as stored.
		return (GameEngine.fontTable[id][style]);
	}

	public static int[] findOffsets(int featureId) {
		String key = Integer.toHexString(featureId > 0xff ? (featureId >> 8) & 0xff : featureId);
		// Order matters to applyOffsets: two foreground values, then two fallback values.
		int[] offsets = {
			GameEngine.getIntSetting("DAFC_" + key + "_0", -1),
			GameEngine.getIntSetting("DAFC_" + key + "_1", -1),
			GameEngine.getIntSetting("DAFSC_" + key + "_0", -1),
			GameEngine.getIntSetting("DAFSC_" + key + "_1", -1),
		};
		// missing feature-specific values fall back to the generic ones
		for (int i = 0; i < offsets.length; i++)
			if (-1 == offsets[i])
				offsets[i] = GameEngine.getIntSetting(i < 2 ? "DAFC_" + (i & 0x1) : "DAFSC_" + (i & 0x1), -1);
		return offsets;
	}

	public void applyHeight() {
		setText(settings.name);
	}

	public void refreshAll() {
		applyHeight();
		applyLabel();
	}

	public void initSettings() {
		applyEntry();
		applyOffsets();
	}

	public void applyOffsets() {
		int[] offsets = findOffsets(settings.catalogId);
		setForegroundColor(offsets[0], offsets[1]);
		setFallbackColor(offsets[2], offsets[3]);
	}

	public void applyEntry() {
		setFont(findEntry(settings.catalogId));
	}


	public void applyLabel() {
		setImage(Anchor.resolveStyle(settings.catalogId));
	}

	@Override
	public void onEvent(NamedItem event) {
		if (event == actionItem)
			WaypointScreen.show(settings);
		else
			super.onEvent(event);
	}

	@Override
	protected void onPressed() {
		super.onPressed();
		// Runs after the superclass handling, so the location saved is the item as the widget
		// holds it at that point.
		settings.location.copyFrom(getItem());
		settings.dirty = 1;
	}
}
