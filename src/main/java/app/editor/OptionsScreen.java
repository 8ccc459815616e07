/*
 * Shows nine fixed labels as a single-choice list for a Waypoint and pre-marks the one equal to
 * its current name. Confirming writes the chosen label into the waypoint's name, or, for the last
 * label, has the MapEditor delete the marker instead. Either way the screen then closes.
 */
package app.editor;

import app.GameEngine;
import app.ui2.Listener;
import app.ui3.PagedScreen;
import app.waypoint.Waypoint;
import ui.dialog.SelectionListener2;

public class OptionsScreen extends PagedScreen implements Listener {
	public static final String[] optionLabels = new String[]{
			GameEngine.getLocalizedString(552),
			GameEngine.getLocalizedString(548),
			GameEngine.getLocalizedString(553),
			GameEngine.getLocalizedString(547),
			GameEngine.getLocalizedString(954),
			GameEngine.getLocalizedString(841),
			GameEngine.getLocalizedString(578),
			GameEngine.getLocalizedString(956),
			GameEngine.getLocalizedString(1451)
	};
	Waypoint target;
	MapEditor owner;

	public OptionsScreen(MapEditor owner, Waypoint target) {
		super(GameEngine.getLocalizedString(541));
		this.target = target;
		this.owner = owner;

		for (int optionIndex = 0; optionIndex < optionLabels.length; ++optionIndex) {
			String label = optionLabels[optionIndex];
			// Only an exact match with the waypoint's name is marked, so a name outside the list
			// marks nothing.
			this.appendItem(label, (Object) null, label.equals(target.name));
		}

		this.commitItems();
		this.setSelectionListener(new SelectionListener2() {
			@Override
			public void onClosed(int selectedIndex) {
			}

			@Override
			public boolean onConfirmed(int selectedIndex, int totalCount, Object context) {
				// This label is an action, not a name: choosing it deletes the waypoint and leaves
				// the name unchanged.
				if (OptionsScreen.this.getCurrentName().equals(GameEngine.getLocalizedString(1451))) {
					OptionsScreen.this.owner.deleteMarker(OptionsScreen.this.target);
				} else {
					OptionsScreen.this.target.name = OptionsScreen.this.getCurrentName();
				}

				OptionsScreen.this.close();
				return false;
			}
		}, 0);
		this.setMultiSelect(false);
	}
}
