/*
 * Lets the user edit a RouteLayer's track in a form. The constructor builds the name, color, type
 * and level controls, and bind copies the track's current values into them. When the apply button
 * fires, onEvent compares each control with the track, records the old value in a change object,
 * then writes the new one. A non-empty change set is handed to the MapEditor through pushAction.
 * The type and level index mappings in bind and onEvent must stay inverse to each other.
 */
package app.editor;

import app.GameEngine;
import app.chart.RouteLayer;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ColorSwatch;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;

class EditItemPanel extends ItemListView {
	TextField nameField = new TextField(GameEngine.getLocalizedString(27), "", 20, 8);
	ColorSwatch colorField = new ColorSwatch(GameEngine.inputState.getColorLabel(), 0, 64);
	ChoiceBox typeChoice = new ChoiceBox(GameEngine.getLocalizedString(150), 1);
	ChoiceBox levelChoice = new ChoiceBox(GameEngine.inputState.getLevelLabel(), 1);
	TextButton applyButton = new TextButton(GameEngine.getLocalizedString(115), false);
	RouteLayer item = null;
	MapEditor owner;

	public EditItemPanel(RouteLayer item, MapEditor owner) {
		super(GameEngine.getLocalizedString(644), null);
		addItem(typeChoice);

		addItem(nameField);
		addItem(colorField);
		addItem(levelChoice);
		colorField.setInitialColor(-1);
		levelChoice.addItem(GameEngine.getLocalizedString(835), null);
		levelChoice.addItem(GameEngine.getLocalizedString(1681), null);
		levelChoice.addItem(GameEngine.getLocalizedString(1680), null);
		levelChoice.addItem(GameEngine.getLocalizedString(1679), null);
		levelChoice.addItem(GameEngine.getLocalizedString(1678), null);
		typeChoice.addItem(GameEngine.getLocalizedString(1674), null);
		typeChoice.addItem(GameEngine.getLocalizedString(1675), null);
		typeChoice.addItem(GameEngine.getLocalizedString(1676), null);
		typeChoice.addItem(GameEngine.getLocalizedString(1677), null);
		// item must be non-null here, because bind reads its track straight away.
		this.bind(item, owner);
		addItem(applyButton);
		setListener(this);
	}

	/**
	 * owner is replaced only when a non-null one is passed, so a later bind to another item keeps
	 * the current editor.
	 */
	public void bind(RouteLayer item, MapEditor owner) {
		if (owner != null) {
			this.owner = owner;
		}

		this.item = item;
		colorField.setColor(this.item.track.color);
		// Level -1 takes the first entry, so the index is level + 1; for example, level 2 selects
		// index 3. onEvent subtracts 1 to get the level back.
		levelChoice.setSelection(this.item.track.level + 1);
		nameField.applyText(String.valueOf(this.item.track.getName() == null ? "" : this.item.track.getName()));
		int typeSelection;
		// Type 0 is shown last (index 3), and types 1 to 3 move down to indices 0 to 2; any other
		// type falls back to index 0.
		switch (this.item.track.type) {
			case 0:
				typeSelection = 3;
				break;
			case 1:
				typeSelection = 0;
				break;
			case 2:
				typeSelection = 1;
				break;
			case 3:
				typeSelection = 2;
				break;
			default:
				typeSelection = 0;
		}

		typeChoice.setSelection(typeSelection);
	}

	@Override
	public void onEvent(NamedItem source) {
		if (source == applyButton) {
			int type;
			ChangeSet changes = new ChangeSet();
			String name = nameField.getText().trim();
			// Each block stores the track's old value in its change object before overwriting the
			// field.
			if (!name.equals(this.item.track.getName())) {
				changes.add(
						new NameChange(this.item, this.item.track.getName()));
				this.item.track.setName(name);
			}

			// The local named type holds the color here and the track type further down.
			type = colorField.getColor();
			if (this.item.track.color != type) {
				changes.add(
						new ValueChange(this.item, this.item.track.color, 0));
				this.item.track.color = type;
			}

			// Reverses the mapping in bind: for example, index 1 becomes type 2, and index 3
			// becomes type 0.
			switch (typeChoice.getSelectedIndex()) {
				case 0:
				case 1:
				case 2:
					type = typeChoice.getSelectedIndex() + 1;
					break;
				case 3:
					type = 0;
					break;
				default:
					type = 0;
			}

			if (this.item.track.type != type) {
				changes.add(new TypeChange(this.item, this.item.track.type));
				this.item.track.type = type;
			}

			int level = levelChoice.getSelectedIndex() - 1;
			if (level != this.item.track.level) {
				changes.add(new LevelChange(this.item, this.item.track.level));
				this.item.track.level = level;
			}

			// When no field changed, nothing is pushed and the owner is not marked dirty. The
			// status message and close still happen.
			if (changes.size() > 0) {
				this.owner.pushAction(changes);
				this.owner.markDirty();
			}

			GameEngine.showMessage(GameEngine.inputState.getStatusText());
			close();
		} else {
			super.onEvent(source);
		}
	}
}
